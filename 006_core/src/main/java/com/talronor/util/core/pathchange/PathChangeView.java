/*
 * Builds a modal, fixed-size dialog that shows the current path and lets the user form a new one.
 * The user can swap the drive, pick a file, or choose or type a known value. Components are public
 * fields, so the controller attaches listeners and reads them directly. The dialog lays them out,
 * fills them from the model, and uses the checkbox to toggle which input group is enabled.
 * Construction clears the model's result, then builds the dialog settings, the GridBag input panel
 * and the button row, in that order.
 */
package com.talronor.util.core.pathchange;

import com.talronor.util.core.resources.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXTitledSeparator;

public class PathChangeView extends JDialog {

	private PathChangeModel model = null;

	/**
	 * Public so the controller can read these and listen on them directly.
	 */
	public JTextField textCurrentValue = new JTextField();
	public JCheckBox checkUseValidValues = new JCheckBox();
	
	/**
	 * The combos are created in initInputPanel because their items come from the model.
	 */
	public JComboBox comboChangeDriveTo = null;
	public JTextField textResultValue = new JTextField();
	public JButton buttonFileSelection = new JButton(Message.localize("button.file.selection"));
	
	public JComboBox comboKnownValue = null;
	
	public JButton buttonOk = new JButton(Message.localize("button.ok"));
	public JButton buttonCancel = new JButton(Message.localize("button.cancel"));

	public PathChangeView(Window parent, PathChangeModel model) {
		super(parent);
		this.model = model;
		// Resets the outcome before dataToUi copies it into the result field, so the field starts
		// empty.
		this.model.setResultValue("");
		initComponents();
	}
	
	private void initComponents() {
		initDialog();
		initInputPanel();
		initCommandButtons();
	}

	private void initDialog() { 
		setName("driveChangeView"); 
		setTitle(model.getViewCaption()); 
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE); 
		setSize(480, 280); 
		setResizable(false); 
		// Modal, so setVisible(true) in the controller's loop blocks until the dialog is disposed.
		setModal(true); 

		BorderLayout myBorderLayout = new BorderLayout(3, 3); 
		setLayout(myBorderLayout); 
	}
	
	private void initInputPanel() {
		
		JPanel panel = new JPanel();
		add(panel, BorderLayout.CENTER);
		panel.setBorder(new EmptyBorder(5,  5, 5, 5));

		
		GridBagLayout gbl = new GridBagLayout();
		// Only column 1 takes extra width. Components are placed at rows up to 8, so the grid
		// grows past these arrays; rows 1 and 2 hold nothing and take no space.
		gbl.columnWidths = new int[] { 0, 0, 0, 0 };
		gbl.rowHeights = new int[] { 0, 0, 0 };
		gbl.columnWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gbl.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		panel.setLayout(gbl);

		// ---- labelCurrentValue ----
		JLabel labelCurrentValue = new JLabel();
		labelCurrentValue.setName("labelCurrentValue");
		labelCurrentValue.setText(Message.localize("label.current.field.value", model.getFieldCaption()));
		
		// ---- textCurrentValue ----
		textCurrentValue.setName("textCurrentValue");
		textCurrentValue.setColumns(40);
		textCurrentValue.setEditable(false);
		
		addComponent(panel, gbl,  labelCurrentValue,   0, 0);
		addComponent(panel, gbl,  textCurrentValue,    1, 0, GridBagConstraints.HORIZONTAL);

		// ---- checkUseValidValues ----
		checkUseValidValues.setName("checkUseValidValues");
		checkUseValidValues.setText(Message.localize("label.use.without.dll", model.getFieldCaption()));
		// Toggling the box switches which input group is enabled.
		checkUseValidValues.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onUseValidValuesChange(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		
		addComponent(panel, gbl,  checkUseValidValues,    0, 3);

		
		// ---- sectionFieldWithDll ----
		JXTitledSeparator sectionFieldWithDll = new JXTitledSeparator(Message.localize("section.new.field.value.with.dll", model.getFieldCaption()), SwingConstants.CENTER);
		sectionFieldWithDll.setName("sectionFieldWithDll");
		// Spans all three columns as a section heading.
		addComponent(panel, gbl,  sectionFieldWithDll,    0, 4, 3, 1, GridBagConstraints.HORIZONTAL);

		
		// ---- labelChangeDriveTo ----
		JLabel labelChangeDriveTo = new JLabel(Message.localize("label.change.drive.to"));
		labelChangeDriveTo.setName("labelChangeDriveTo");
		labelChangeDriveTo.setText(Message.localize("label.change.drive.to"));
		
		// ---- comboChangeDriveTo ----
		comboChangeDriveTo = new JComboBox<>(model.getDrives().toArray());
		comboChangeDriveTo.setName("comboChangeDriveTo");
		comboChangeDriveTo.setToolTipText(Message.localize("tooltip.change.drive.to"));
		
		addComponent(panel, gbl,  labelChangeDriveTo,   0, 5);
		addComponent(panel, gbl,  comboChangeDriveTo,    1, 5, GridBagConstraints.HORIZONTAL);
		
		// ---- labelResultValue ----
		JLabel labelResultValue = new JLabel();
		labelResultValue.setName("labelResultValue");
		labelResultValue.setText(model.getFieldCaption());
		
		// ---- textResultValue ----
		textResultValue.setName("textResultValue");
		textResultValue.setColumns(40);
		textResultValue.setEditable(false);

		// ---- buttonFileSelection ----
		buttonFileSelection.setName("buttonFileSelection");

		addComponent(panel, gbl,  labelResultValue,   0, 6);
		addComponent(panel, gbl,  textResultValue,    1, 6, GridBagConstraints.HORIZONTAL);
		addComponent(panel, gbl,  buttonFileSelection,   2, 6);

		// ---- sectionFieldWithoutDll ----
		JXTitledSeparator sectionFieldWithoutDll = new JXTitledSeparator(Message.localize("section.new.field.value.without.dll", model.getFieldCaption()), SwingConstants.CENTER);
		sectionFieldWithoutDll.setName("sectionFieldWithoutDll");
		addComponent(panel, gbl,  sectionFieldWithoutDll,    0, 7, 3, 1, GridBagConstraints.HORIZONTAL);
		
		// ---- labelKnownValue ----
		JLabel labelKnownValue = new JLabel();
		labelKnownValue.setName("labelKnownValue");
		labelKnownValue.setText(model.getFieldCaption());
		
		// ---- comboKnownValue ----
		comboKnownValue = new JComboBox(model.getSelectableKnownValues().toArray());
		comboKnownValue.setName("comboKnownValue");
		comboKnownValue.setEditable(true);
		// Starts with no selection, so OK in known-value mode yields null or the typed text, never
		// an implicit first entry.
		comboKnownValue.setSelectedItem(null);

		addComponent(panel, gbl,  labelKnownValue,   0, 8, GridBagConstraints.HORIZONTAL);
		addComponent(panel, gbl,  comboKnownValue,    1, 8, GridBagConstraints.HORIZONTAL);
		
		// Must run after both combos exist, because onUseValidValuesChange uses them.
		dataToUi();
	}
	
	private void initCommandButtons() {
		JPanel panel = new JPanel();
		FlowLayout panelLayout = new FlowLayout(FlowLayout.RIGHT);
		panel.setLayout(panelLayout);

		buttonOk.setName("buttonOk");
		panel.add(buttonOk);

		buttonCancel.setName("buttonCancel");
		panel.add(buttonCancel);
		
		add(panel, BorderLayout.SOUTH);
	}
	
    static void addComponent(Container cont, GridBagLayout gbl, Component c, int x, int y) {
    	addComponent(cont, gbl, c, x, y, 1, 1, GridBagConstraints.NONE);
  	}
    
    static void addComponent(Container cont, GridBagLayout gbl, Component c, int x, int y, int fill) {
    	addComponent(cont, gbl, c, x, y, 1, 1, fill);
  	}
    
    /**
     * Every component anchors west with 2-pixel insets. The two shorter overloads pass a 1x1 span,
     * and the first also passes NONE as the fill.
     */
    static void addComponent(Container cont, GridBagLayout gbl, Component c, int x, int y, int width, int height, int fill) {
    	GridBagConstraints gbc = new GridBagConstraints();
    	gbc.anchor = GridBagConstraints.WEST;
    	gbc.gridx = x;
    	gbc.gridy = y;
    	gbc.insets = new Insets(2, 2, 2, 2);
    	gbc.gridwidth = width;
    	gbc.gridheight = height;
    	gbc.fill = fill;
    	gbl.setConstraints(c, gbc);
    	cont.add(c);
  	}
	
    private void dataToUi() {
		textCurrentValue.setText(model.getCurrentValue());
		textCurrentValue.setToolTipText(textCurrentValue.getText());
		checkUseValidValues.setSelected(model.isUseKnownValue());
		textResultValue.setText(model.getResultValue());
		textResultValue.setToolTipText(model.getResultValue());
		// Called directly because setSelected fires the item listener only when the state changes,
		// and the box starts unselected.
		onUseValidValuesChange(checkUseValidValues.isSelected());
    }

	/**
	 * True means known-value mode: the drive combo and chooser button are disabled, and the
	 * known-value combo becomes enabled and editable. False does the reverse. The result field
	 * stays read-only in both modes.
	 */
	private void onUseValidValuesChange(boolean newValue) {
		comboChangeDriveTo.setEnabled(!newValue);
		buttonFileSelection.setEnabled(!newValue);
		comboKnownValue.setEditable(newValue);
		comboKnownValue.setEnabled(newValue);
	}

}
