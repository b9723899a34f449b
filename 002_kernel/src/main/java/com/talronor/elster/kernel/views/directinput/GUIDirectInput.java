/*
 * Builds a modal Swing dialog for direct input of a tax form and keeps it in step with a
 * `DirectInputModel`. The view shows a file list sorted newest first, read-only tax number and
 * data supplier fields, editable year and Kz38 number fields, and preview, send and cancel
 * buttons. The model is the shared state: property change listeners copy model values into the
 * read-only fields and the list selection, while list selections and parsed numbers are written
 * back into the model. `setModel` and `setController` must be called before `initUI`, because the
 * panel builders read the model and the buttons call the controller.
 */
package com.talronor.elster.kernel.views.directinput;

import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.swing.DefaultEventComboBoxModel;
import ca.odell.glazedlists.swing.GlazedListsSwing;

import com.talronor.elster.kernel.enums.DirectInputUStXX;
import com.talronor.elster.kernel.helpers.GuiHelper;
import com.talronor.elster.kernel.helpers.TextHelper;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.elster.kernel.views.FileListCellRenderer;

import java.io.File;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIDirectInput {

  private static final Logger log = LoggerFactory.getLogger(GUIDirectInput.class);

  /**
   * Stays null until `initUI` creates it; `initUI` builds and packs the dialog but does not make
   * it visible.
   */
  public JDialog window;

  public final JLabel labelUStVAFiles = new JLabel(Message.localize("last.transfered.ustvas.label"));
  public final JList<File> listUStVAFiles = new JList<>();

  // UStVA data
  public final JLabel labelTaxNumber = new JLabel(Message.localize("tax.number.label"));
  public final JTextField textTaxNumber = new JTextField();

  public final JLabel labelDataSupplierName = new JLabel(Message.localize("data.supplier.name.label"));
  public final JTextField textDataSupplierName = new JTextField();

  public final JLabel labelDataSupplierStreet = new JLabel(Message.localize("data.supplier.street.label"));
  public final JTextField textDataSupplierStreet = new JTextField();

  public final JLabel labelDataSupplierZipCode = new JLabel(Message.localize("data.supplier.zip.code.label"));
  public final JTextField textDataSupplierZipCode = new JTextField();

  public final JLabel labelDataSupplierCity = new JLabel(Message.localize("data.supplier.city.label"));
  public final JTextField textDataSupplierCity = new JTextField();

  // typed input
  public final JLabel labelYear = new JLabel(Message.localize("for.year.label"));
  public final JFormattedTextField textYear = new JFormattedTextField(TextHelper.integerFormat("###0"));

  public final JLabel labelKz38 = new JLabel(Message.localize("kz38.label"));
  public final JFormattedTextField textKz38 = new JFormattedTextField(TextHelper.integerFormat("##########0"));

  // commands
  public final JButton buttonPreview = new JButton(Message.localize("preview.button"));
  public final JButton buttonSend = new JButton(Message.localize("send.button"));
  public final JButton buttonCancel = new JButton(Message.localize("cancel.button"));

  /**
   * Both references are set only through the setters and remain null until then.
   */
  private DirectInputController controller;
  private DirectInputModel model;

  public void setController(DirectInputController controller) {
    this.controller = controller;
  }

  public void setModel(DirectInputModel model) {
    this.model = model;
  }

  /**
   * Requires a model whose `getParent`, `getTitle`, `getUstType` and `getUstvaFiles` are ready.
   * The file list and the selection panel share the first layout row because only the second
   * carries `wrap`; the input and command panels then each span a full row.
   */
  public void initUI() {
    window = new JDialog(model.getParent());
    window.setTitle(model.getTitle());
    window.setResizable(false);
    window.setModal(true);
    window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    GuiHelper.setWindowIcon(window);

    // Main
    window.getContentPane().setLayout(new MigLayout("fill"));
    window.getContentPane().add(buildUStVAFiles(), "w 240px, grow");
    window.getContentPane().add(buildUStVASelectionPanel(), "w 320px, wrap");
    window.getContentPane().add(buildDataInputPanel(), "w 100%, span, wrap");
    window.getContentPane().add(buildCommandPanel(), "w 100%, span, wrap");

    // Packing first gives the dialog its final size, which centering needs.
    window.pack();
    GuiHelper.centerWindow(window);
  }

  /**
   * These fields are disabled, so the user cannot edit them; their text changes only when the
   * model fires the matching named property. Each supplier field also copies its text into its
   * tooltip, so a value wider than the field can still be read in full.
   */
  private JPanel buildUStVASelectionPanel() {

    JPanel panel = new JPanel(new MigLayout("fill"));
    TitledBorder border = BorderFactory.createTitledBorder(Message.localize("data.for.ustxx.message.frame",
            TextHelper.textOf(model.getUstType())));
    panel.setBorder(border);

    labelTaxNumber.setName("labelTaxNumber");
    panel.add(labelTaxNumber, "wrap");
    textTaxNumber.setName("textTaxNumber");
    textTaxNumber.setEnabled(false);
    model.addPropertyChangeListener("taxNumber", evt -> {
      textTaxNumber.setText(String.valueOf(evt.getNewValue()));
    });
    panel.add(textTaxNumber, "w 100%, wrap");

    labelDataSupplierName.setName("labelDataSupplierName");
    panel.add(labelDataSupplierName, "wrap");
    textDataSupplierName.setName("textDataSupplierName");
    textDataSupplierName.setEnabled(false);
    model.addPropertyChangeListener("dataSupplierName", evt -> {
      textDataSupplierName.setText(String.valueOf(evt.getNewValue()));
      textDataSupplierName.setToolTipText(textDataSupplierName.getText());
    });
    panel.add(textDataSupplierName, "w 100%, wrap");

    labelDataSupplierStreet.setName("labelDataSupplierStreet");
    panel.add(labelDataSupplierStreet, "wrap");
    textDataSupplierStreet.setName("textDataSupplierStreet");
    textDataSupplierStreet.setEnabled(false);
    model.addPropertyChangeListener("dataSupplierStreet", evt -> {
      textDataSupplierStreet.setText(String.valueOf(evt.getNewValue()));
      textDataSupplierStreet.setToolTipText(textDataSupplierStreet.getText());
    });
    panel.add(textDataSupplierStreet, "w 100%, wrap");

    labelDataSupplierZipCode.setName("labelDataSupplierZipCode");
    panel.add(labelDataSupplierZipCode, "wrap");
    textDataSupplierZipCode.setName("textDataSupplierZipCode");
    textDataSupplierZipCode.setEnabled(false);
    model.addPropertyChangeListener("dataSupplierZipCode", evt -> {
      textDataSupplierZipCode.setText(String.valueOf(evt.getNewValue()));
      textDataSupplierZipCode.setToolTipText(textDataSupplierZipCode.getText());
    });
    panel.add(textDataSupplierZipCode, "w 100%, wrap");

    labelDataSupplierCity.setName("labelDataSupplierCity");
    panel.add(labelDataSupplierCity, "wrap");
    textDataSupplierCity.setName("textDataSupplierCity");
    textDataSupplierCity.setEnabled(false);
    model.addPropertyChangeListener("dataSupplierCity", evt -> {
      textDataSupplierCity.setText(String.valueOf(evt.getNewValue()));
      textDataSupplierCity.setToolTipText(textDataSupplierCity.getText());
    });
    panel.add(textDataSupplierCity, "w 100%, wrap");

    return panel;
  }

  /**
   * The list is read-only from the user's side; picking an entry only selects a file.
   */
  private JPanel buildUStVAFiles() {
    JPanel panel = new JPanel(new MigLayout());

    labelUStVAFiles.setName("labelUStVAFiles");
    labelUStVAFiles.setLabelFor(listUStVAFiles);
    panel.add(labelUStVAFiles, "wrap, span, w 100%");

    // The comparator puts file2 before file1, which gives descending modification time. For
    // example, a file modified at 2000 ms is listed above one modified at 1000 ms. `Long.compare`
    // avoids the overflow that subtracting the two long timestamps could cause.
    SortedList<File> sortedUstvaFiles = new SortedList<>(this.model.getUstvaFiles(),
            (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));
    // The local variable named `model` shadows the field, which is why the surrounding code writes
    // `this.model` for the `DirectInputModel`. The thread proxy list lets changes made to the
    // model's file list on other threads reach the `JList` on the event dispatch thread.
    DefaultEventComboBoxModel<File> model = GlazedListsSwing.eventComboBoxModelWithThreadProxyList(sortedUstvaFiles);
    listUStVAFiles.setModel(model);
    listUStVAFiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    listUStVAFiles.setCellRenderer(new FileListCellRenderer());
    // Every selection change, including a cleared selection that yields null, is pushed to the
    // model.
    listUStVAFiles.addListSelectionListener(e -> {
      this.model.setSelectedUstVAFile(listUStVAFiles.getSelectedValue());
    });
    // The list is changed only when the model's value differs from the current selection. Without
    // that check, list and model would keep re-firing into each other. A null value clears the
    // selection without scrolling. A non-null value selects that file and scrolls it into view.
    this.model.addPropertyChangeListener("selectedUstVAFile", evt -> {
      File selectedFile = (File) evt.getNewValue();
      if (selectedFile == null && listUStVAFiles.getSelectedValue() != null) {
        listUStVAFiles.setSelectedValue(selectedFile, false);
      } else if (selectedFile != null && !selectedFile.equals(listUStVAFiles.getSelectedValue())) {
        listUStVAFiles.setSelectedValue(selectedFile, true);
      }
    });
    JScrollPane scrollPane = new JScrollPane(listUStVAFiles);
    panel.add(scrollPane, "wrap, span, w 100%, h 100%");

    return panel;
  }

  private JPanel buildDataInputPanel() {
    // `hidemode 3` makes invisible components take no space, so the Kz38 row disappears entirely
    // when it is hidden.
    JPanel panel = new JPanel(new MigLayout("hidemode 3"));
    panel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    labelYear.setName("labelYear");
    labelYear.setVisible(true);
    panel.add(labelYear, "wrap");
    textYear.setName("textYear");
    textYear.setVisible(true);
    textYear.setColumns(6);
    textYear.getDocument().addDocumentListener(new DocumentListener() {

      @Override
      public void removeUpdate(DocumentEvent e) {
        inputToModel();
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        inputToModel();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        inputToModel();
      }

      private void inputToModel() {
        // Runs once the edit is complete: the formatter replaces text as a removal followed by an
        // insertion, and the document must not be changed while it notifies its listeners.
        SwingUtilities.invokeLater(this::commitToModel);
      }

      private void commitToModel() {
        try {
          // The typed text is committed first, so getValue holds what is shown and not the value
          // of the last focus loss.
          textYear.commitEdit();
          Number value = (Number) textYear.getValue();
          // Null means the field has no parsed value yet, and the model's year is then left
          // unchanged. A `ParseException` from `commitEdit` lands in the catch, which also leaves
          // the year unchanged.
          if (value != null) {
            model.setYear(value.intValue());
          }
        } catch (Exception e) {
          log.error("year input to model", e);
        }
      }

    });
    panel.add(textYear, "w 100px, wrap");

    labelKz38.setName("labelKz38");
    // The Kz38 label and field are visible only when the form type is `USTSV`.
    labelKz38.setVisible(DirectInputUStXX.USTSV == model.getUstType());
    panel.add(labelKz38, "wrap");
    textKz38.setName("textKz38");
    textKz38.setVisible(DirectInputUStXX.USTSV == model.getUstType());
    textKz38.setColumns(12);
    textKz38.getDocument().addDocumentListener(new DocumentListener() {

      @Override
      public void removeUpdate(DocumentEvent e) {
        inputToModel();
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        inputToModel();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        inputToModel();
      }

      private void inputToModel() {
        // Deferred for the same reason as the year field: the commit must not run while the
        // document is still notifying its listeners.
        SwingUtilities.invokeLater(this::commitToModel);
      }

      private void commitToModel() {
        try {
          // The typed text is committed first, so getValue holds what is shown.
          textKz38.commitEdit();
          Number value = (Number) textKz38.getValue();
          if (value != null) {
            model.setKz38(value.longValue());
          }
        } catch (Exception e) {
          // restore the last valid model value and keep the caret near the edit position
          log.error("kz38 input to model", e);
          // The caret is read before `setValue`, because replacing the text moves it.
          int carent = textKz38.getCaretPosition();
          textKz38.setValue(model.getKz38());
          if (carent != -1) {
            // The caret moves one step right when the restored value is negative and one step left
            // otherwise. Example: the model holds 150 and the caret is at 3, so `newCarent` is 2.
            // That is inside "150" (length 3), so the caret is placed at 2. With the caret at 0
            // the result is -1, which fails the range check, so the caret is left where `setValue`
            // put it.
            int newCarent = model.getKz38() < 0 ? (carent + 1) : (carent - 1);
            if ((newCarent > -1) && (newCarent < String.valueOf(model.getKz38()).length())) {
              textKz38.setCaretPosition(newCarent);
            }
          }
          try {
            // Committing the restored value makes the field's committed value match the text the
            // user now sees.
            textKz38.commitEdit();
          } catch (ParseException pe) {
            log.error("adjusting kz38 input", pe);
          }
        }
      }

    });
    panel.add(textKz38, "wrap");

    return panel;
  }

  /**
   * Preview and send are handed to the controller, while cancel only disposes the dialog without
   * involving the controller.
   */
  private JPanel buildCommandPanel() {
    JPanel panel = new JPanel(new MigLayout("right, hidemode 3"));

    buttonPreview.setName("buttonPreview");
    panel.add(buttonPreview);
    buttonPreview.addActionListener(e -> controller.previewAction());
    buttonSend.setName("buttonSend");
    panel.add(buttonSend);
    buttonSend.addActionListener(e -> controller.sendAction());
    buttonCancel.setName("buttonCancel");
    panel.add(buttonCancel);
    buttonCancel.addActionListener(e -> window.dispose());

    return panel;
  }

}
