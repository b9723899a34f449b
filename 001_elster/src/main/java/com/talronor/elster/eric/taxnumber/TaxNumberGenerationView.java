/*
 * Builds the modal, non-resizable dialog used to generate a formatted tax number. An input panel
 * holds the raw number plus Bundesland and Finanzamt combos. A result panel holds a read-only
 * output field, the clipboard checkbox and Generate, and Cancel sits at the bottom. The widgets
 * are public fields, so a controller attaches listeners and reads values directly; the dialog adds
 * no behaviour of its own. The two display flags must be set before initComponents, which each
 * constructor calls last.
 */
package com.talronor.elster.eric.taxnumber;

import com.talronor.elster.eric.Bundesland;
import com.talronor.elster.eric.Finanzamt;
import com.talronor.elster.eric.cellrenderers.StateListCellRenderer;
import com.talronor.elster.eric.cellrenderers.TaxOfficeListCellRenderer;
import com.talronor.elster.eric.resources.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class TaxNumberGenerationView extends JDialog {
	/**
	 * Read only when buildInputPanel creates the renderers, so the combos keep whatever setting
	 * was in force at construction.
	 */
	private boolean displayStateWithId = false;
	private boolean displayTaxOfficeWithId = false;

	/**
	 * Field initializers run before the constructor body, so the labels take the texts Message
	 * returns at creation. A later changeLocale does not relabel an existing dialog.
	 */
	public JLabel labelTaxNumber = new JLabel(Message.localize("label.tax.number"));
	public JLabel labelState = new JLabel(Message.localize("label.state"));
	public JLabel labelTaxOffice = new JLabel(Message.localize("label.tax.office"));
	public JLabel labelElsterTaxNumber = new JLabel(Message.localize("label.elster.tax.number"));
	
	public JTextField textTaxNumber = new JTextField(14);
	public JTextField textElsterTaxNumber = new JTextField(20);
	
	public JComboBox<Bundesland> comboState = new JComboBox<Bundesland>();
	public JComboBox<Finanzamt> comboTaxOffice = new JComboBox<Finanzamt>();
	
	public JCheckBox checkToClipboard = new JCheckBox(Message.localize("label.to.clipboard"));
	public JButton buttonGenerate = new JButton(Message.localize("button.generate"));

	public JButton buttonCancel = new JButton(Message.localize("button.cancel"));

	/**
	 * Keeps both flags false, so both combos show names only.
	 */
	public TaxNumberGenerationView(Window parent) {
		super(parent);
		initComponents();
	}

	public TaxNumberGenerationView(Window parent, boolean displayStateWithId, boolean displayTaxOfficeWithId) {
		super(parent);
		this.displayStateWithId = displayStateWithId;
		this.displayTaxOfficeWithId = displayTaxOfficeWithId;
		initComponents();
	}
	
	/**
	 * Panels are added before naming, and pack comes last, because pack sizes the dialog from the
	 * components already present.
	 */
	private void initComponents() {
		initFrame();
		initMainPanel();
		initCommandButtons();
		nameComponents();
		pack();
	}

	private void initFrame() {
		setTitle(Message.localize("view.title.elster.tax.number.generate"));
		// DISPOSE_ON_CLOSE releases the dialog when its window is closed.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setLayout(new BorderLayout(3, 3));
		// Because the dialog is modal, setVisible(true) blocks the caller until the dialog closes.
		setModal(true);
		setResizable(false);
	}

	private void initMainPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));

		panel.add(buildInputPanel());
		panel.add(buildResultPanel());
		
		add(panel, BorderLayout.CENTER);
	}

	private Component buildInputPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEtchedBorder());
		GridBagLayout gbl = new GridBagLayout();
		// Column widths of 160 and 280 are minimums, and weights 0 and 1 give all extra width to
		// the field column. Row heights of 0 let each row take its component's preferred height.
		gbl.columnWidths = new int[] { 160, 280 };
		gbl.rowHeights = new int[] { 0, 0, 0 };
		gbl.columnWeights = new double[] { 0, 1 };
		gbl.rowWeights = new double[] { 0, 0, 0 };
		panel.setLayout(gbl);

		addComponent(panel, gbl, labelTaxNumber, 0, 0);
		addComponent(panel, gbl, textTaxNumber, 1, 0, GridBagConstraints.HORIZONTAL);
		textTaxNumber.setText("");

		addComponent(panel, gbl, labelState, 0, 1);
		addComponent(panel, gbl, comboState, 1, 1, GridBagConstraints.HORIZONTAL);
		comboState.setRenderer(new StateListCellRenderer(displayStateWithId));

		addComponent(panel, gbl, labelTaxOffice, 0, 2);
		addComponent(panel, gbl, comboTaxOffice, 1, 2, GridBagConstraints.HORIZONTAL);
		comboTaxOffice.setRenderer(new TaxOfficeListCellRenderer(displayTaxOfficeWithId));

		return panel;
	}

	private Component buildResultPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEtchedBorder());
		GridBagLayout gbl = new GridBagLayout();
		gbl.columnWidths = new int[] { 160, 280 };
		gbl.rowHeights = new int[] { 0, 0 };
		gbl.columnWeights = new double[] { 0, 1 };
		gbl.rowWeights = new double[] { 0, 0 };
		panel.setLayout(gbl);

		addComponent(panel, gbl, labelElsterTaxNumber, 0, 0);
		addComponent(panel, gbl, textElsterTaxNumber, 1, 0, GridBagConstraints.HORIZONTAL);
		// Output only; users can select and copy the result but cannot type into the field.
		textElsterTaxNumber.setEditable(false);

		addComponent(panel, gbl, checkToClipboard, 0, 1);
		addComponent(panel, gbl, buttonGenerate, 1, 1);
		// Clipboard copying starts switched on.
		checkToClipboard.setSelected(true);

		return panel;
	}

	private void initCommandButtons() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.add(buttonCancel);

		add(panel, BorderLayout.SOUTH);
	}

	/**
	 * Gives each component a fixed name so it can be found by name. setLabelFor ties each label to
	 * its input for label mnemonics and accessibility.
	 */
	private void nameComponents() {
		setName("dialogTaxNumberGeneration");
		
		labelTaxNumber.setName("labelTaxNumber");
		labelTaxNumber.setLabelFor(textTaxNumber);
		textTaxNumber.setName("textTaxNumber");

		labelState.setName("labelState");
		labelState.setLabelFor(comboState);
		comboState.setName("comboState");

		labelTaxOffice.setName("labelTaxOffice");
		labelTaxOffice.setLabelFor(comboTaxOffice);
		comboTaxOffice.setName("comboTaxOffice");

		labelElsterTaxNumber.setName("labelElsterTaxNumber");
		labelElsterTaxNumber.setLabelFor(textElsterTaxNumber);
		textElsterTaxNumber.setName("textElsterTaxNumber");

		checkToClipboard.setName("checkToClipboard");
		buttonGenerate.setName("buttonGenerate");

		buttonCancel.setName("buttonCancel");
	}

	/**
	 * Add Component without a lot of complicated constraint setting
	 */
	static void addComponent(Container cont, GridBagLayout gbl, Component c, int x, int y) {
		// Uses a 1x1 cell and fill 0, which is GridBagConstraints.NONE, so the component keeps its
		// preferred size.
		addComponent(cont, gbl, c, x, y, 1, 1, 0);
	}

	/**
	 * Add Component without a lot of complicated constraint setting
	 */
	static void addComponent(Container cont, GridBagLayout gbl, Component c, int x, int y, int fill) {
		addComponent(cont, gbl, c, x, y, 1, 1, fill);
	}

	/**
	 * Add Component without a lot of complicated constraint setting
	 */
	static void addComponent(Container cont, GridBagLayout gbl, Component c, int x, int y, int width, int height,
			int fill) {
		// A new constraints object is made per call, and setConstraints keeps its own copy, so
		// nothing is shared between components. Each cell is anchored WEST with a 2-pixel inset on
		// every side.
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
}
