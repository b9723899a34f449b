/*
 * Builds the modal proxy settings dialog. The center holds a grid with host, port, an
 * authentication checkbox, user and password, and the OK and Cancel buttons sit at the right of
 * the bottom strip. Controls are public so a controller can attach listeners, and their texts are
 * localized when the fields are initialized. The constructor fills the controls from the model and
 * sets their editability from its proxy and authentication flags. getInput later reads the
 * controls back into a new Proxy without changing the model.
 */
package com.talronor.proxy.views;

import com.talronor.proxy.models.Proxy;
import com.talronor.proxy.resources.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class ProxyView extends JDialog {

	private Proxy model = null;

	/**
	 * Field initializers run before the constructor body, so these texts come from whatever locale
	 * Message holds when the dialog is created.
	 */
	public JLabel labelHost = new JLabel(Message.localize("label.host"));
	public JLabel labelPort = new JLabel(Message.localize("label.port"));
	public JLabel labelUser = new JLabel(Message.localize("label.user"));
	public JLabel labelPassword = new JLabel(Message.localize("label.password"));
	
	public JTextField textHost = new JTextField();
	public JTextField textPort = new JTextField();
	public JTextField textUser = new JTextField();
	public JPasswordField textPassword = new JPasswordField();
	
	public JCheckBox checkAuthenticationOnProxy = new JCheckBox(Message.localize("label.authentication.on.proxy"));
	
	public JButton buttonOk = new JButton(Message.localize("button.ok"));
	public JButton buttonCancel = new JButton(Message.localize("button.cancel"));
	
	public ProxyView(Window owner, Proxy model) {
		super(owner);
		this.model = model;
		initComponents();
	}

	private void initComponents() {
		initDialog();
		initInputPanel();
		initCommandButtons();
		nameComponents();
		// pack runs last so the dialog is sized to all the components already added.
		pack();
	}

	private void initDialog() {
		setTitle(Message.localize("view.title.proxy.config"));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		setLayout(new BorderLayout(3, 3));
		setModal(true);
	}

	private void initInputPanel() {	
		JPanel panel = new JPanel();
		add(panel, BorderLayout.CENTER);
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		GridBagLayout gbl = new GridBagLayout();
		// The grid has three real columns plus a trailing Double.MIN_VALUE weight entry, and the
		// first column is at least 107 pixels wide. Leftover width goes 2:5 to the second and
		// third columns. Six row entries cover the five rows in use plus a trailing one.
		gbl.columnWidths = new int[] { 107, 0, 0, 0 };
		gbl.rowHeights = new int[] { 0, 0, 0, 0, 0, 0 };
		gbl.columnWeights = new double[] { 0.0, 0.2, 0.5, Double.MIN_VALUE };
		gbl.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		panel.setLayout(gbl);

		addComponent(panel, gbl, labelHost, 0, 0);
		addComponent(panel, gbl, textHost, 1, 0, 2, 1, GridBagConstraints.HORIZONTAL);
		textHost.setColumns(30);
		textHost.setText(model.getHost());
		// With no proxy, every input is read-only and the checkbox is disabled. User and password
		// also need authentication, so with a proxy but no authentication only host and port can
		// be edited.
		textHost.setEditable(model.isWithProxy());

		addComponent(panel, gbl, labelPort, 0, 1);
		addComponent(panel, gbl, textPort, 1, 1, GridBagConstraints.HORIZONTAL);
		textPort.setColumns(10);
		textPort.setText(model.getPort());
		textPort.setEditable(model.isWithProxy());
		
		addComponent(panel, gbl, checkAuthenticationOnProxy, 0, 2, 2, 1, GridBagConstraints.HORIZONTAL);
		checkAuthenticationOnProxy.setSelected(model.isWithAuthentication());
		checkAuthenticationOnProxy.setEnabled(model.isWithProxy());
		
		addComponent(panel, gbl, labelUser, 0, 3);
		addComponent(panel, gbl, textUser, 1, 3, GridBagConstraints.HORIZONTAL);
		textUser.setColumns(15);
		textUser.setText(model.getUser());
		textUser.setEditable(model.isWithProxy() && model.isWithAuthentication());
		
		addComponent(panel, gbl, labelPassword, 0, 4);
		addComponent(panel, gbl, textPassword, 1, 4, GridBagConstraints.HORIZONTAL);
		textPassword.setColumns(10);
		textPassword.setText(model.getPassword());
		textPassword.setEditable(model.isWithProxy() && model.isWithAuthentication());
	}

	private void initCommandButtons() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.add(buttonOk);
		panel.add(buttonCancel);
		add(panel, BorderLayout.SOUTH);
	}		
	
	private void nameComponents() {
		setName("proxyView");
		
		labelHost.setName("labelHost");
		// setLabelFor ties each label to its field for accessibility.
		labelHost.setLabelFor(textHost);
		textHost.setName("textHost");
		labelPort.setName("labelPort");
		labelPort.setLabelFor(textPort);
		textPort.setName("textPort");
		checkAuthenticationOnProxy.setName("checkAuthenticationOnProxy");
		labelUser.setName("labelUser");
		labelUser.setLabelFor(textUser);
		textUser.setName("textUser");
		labelPassword.setName("labelPassword");
		labelPassword.setLabelFor(textPassword);
		textPassword.setName("textPassword");
		
		buttonOk.setName("buttonOk");
		buttonCancel.setName("buttonCancel");
	}

	public Proxy getInput() {
		Proxy input = new Proxy();
		// The view has no control for whether a proxy is used, so this flag is taken from the
		// model.
		input.setWithProxy(model.isWithProxy());
		input.setHost(textHost.getText());
		input.setPort(textPort.getText());
		input.setWithAuthentication(checkAuthenticationOnProxy.isSelected());
		input.setUser(textUser.getText());
		// The password field returns a char array, which is turned into a String here.
		input.setPassword(new String(textPassword.getPassword()));
		return input;
	}

	/**
	 * Shorthand for a component that fills one cell with no stretching.
	 */
	static void addComponent(Container cont, GridBagLayout gbl, Component c, int x, int y) {
		addComponent(cont, gbl, c, x, y, 1, 1, GridBagConstraints.NONE);
	}

	static void addComponent(Container cont, GridBagLayout gbl, Component c, int x, int y, int fill) {
		addComponent(cont, gbl, c, x, y, 1, 1, fill);
	}

	/**
	 * Every component is anchored to the left of its cell with a 2-pixel margin on all sides, and
	 * width and height give the number of grid cells spanned.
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
	
}
