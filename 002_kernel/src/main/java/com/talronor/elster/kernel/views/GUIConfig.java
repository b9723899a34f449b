/*
 * Builds a modal settings dialog whose tabs cover data and backup directories, proxy use and
 * update timeout, certificate source with path and PIN, backup file age, test flags and licence
 * data. Fields are filled from the shared ModelConfig singleton while the tabs are built. OK
 * copies the fields back into that model, validates, and shows the error list. The dialog then
 * either stores the model and closes, or clears the errors and stays open. Cancel and the window
 * close button both reload the model and dispose. The proxy buttons edit the model's Proxy objects
 * at once through a nested modal dialog, so those edits reach the model before OK.
 */
package com.talronor.elster.kernel.views;

import com.talronor.elster.kernel.app.App;
import com.talronor.elster.kernel.helpers.GuiHelper;
import com.talronor.elster.kernel.helpers.JComboboxHelper;
import com.talronor.elster.kernel.helpers.MiscHelper;
import com.talronor.elster.kernel.models.ModelConfig;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.proxy.controllers.ProxyController;
import com.talronor.proxy.models.Proxy;
import com.talronor.proxy.views.ProxyView;
import com.talronor.util.core.error.SimpleErrorDialog;
import com.talronor.util.core.pathchange.PathChangeController;
import com.talronor.util.core.pathchange.PathChangeModel;
import com.talronor.util.core.pathchange.PathChangeView;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each widget is kept as a field because updateModelAttributes, updateCertificateInput and the
 * listeners read them after the tabs have been built.
 */
public class GUIConfig extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(GUIConfig.class);

	/**
	 * Column count for the four read-only directory fields; the certificate path fields use 30
	 * columns instead.
	 */
	private static final int PATH_LENGTH = 40;

	/**
	 * The shared configuration model that every tab reads its initial values from; proxy edits are
	 * written into it while the dialog is still open, so discarding changes relies on reload().
	 */
	private ModelConfig _model = null;

	// Controls
	private JTabbedPane _tab = null;
	private JPanel _tabpageDirs = null;
	private JPanel _tabpageCommunication = null;
	private JPanel _tabpageMisc = null;
	private JPanel _tabpageLicense = null;
	private JPanel _tabpageCertifacate = null;

	/**
	 * The tab pane gets a fixed 500x440 size and sits in this scroll pane, so a smaller dialog
	 * scrolls the tabs instead of squeezing them.
	 */
	private JScrollPane scrollPane4Tabs;

	private JLabel _labelPathUStVA = null;
	private JLabel _labelPathUStVABackup = null;
	private JLabel _labelPathZM = null;
	private JLabel _labelPathZMBackup = null;
	private JLabel _labelTimeoutUpdate = null;
	private JLabel _labelMACUStVA = null;
	private JLabel _labelLicenseKeyUStVA_ZM = null;
	private JLabel _labelCertificateType = null;
	private JLabel _labelCertComputerPath = null;
	private JLabel _labelCertComputerPin = null;
	private JLabel _labelCertStickPath = null;
	private JLabel _labelCertStickPin = null;
	private JLabel _labelCertCardPath = null;
	private JLabel _labelCertCardPin = null;

	private JTextField _textPathUStVA = null;
	private JTextField _textPathUStVABackup = null;
	private JTextField _textPathZM = null;
	private JTextField _textPathZMBackup = null;
	private JTextField _textTimeoutUpdate = null;
	private JTextField _textMACUStVA = null;
	private JTextField _textLicenseKeyUStVA_ZM = null;
	private JTextField _textCertComputerPath = null;
	private JTextField _textCertStickPath = null;
	private JTextField _textCertCardPath = null;
	
	private JPasswordField _textCertComputerPin = null;
	private JPasswordField _textCertStickPin = null;
	private JPasswordField _textCertCardPin = null;

	private JCheckBox _checkProxyElster = null;
	private JCheckBox _checkProxyUpdate = null;
	private JCheckBox _checkNoWarnOnCase = null;
	private JCheckBox _checkCertStickWithNoDll = null;
	private JCheckBox _checkCertCardWithNoDll = null;
	private JCheckBox _checkUseTestFiles = null;

	private JComboBox<?> _comboBackupFileAge = null;
	private JComboBox<?> _comboCertificateType = null;

	private JButton _btnPathUStVA = null;
	private JButton _btnPathUStVABackup = null;
	private JButton _btnPathZM = null;
	private JButton _btnPathZMBackup = null;
	private JButton _btnProxyElster = null;
	private JButton _btnProxyUpdate = null;
	private JButton _btnLicenseInfoUStVA_ZM = null;
	private JButton _btnCertComputerPath = null;
	private JButton _btnCertStickPath = null;
	private JButton _btnCertCardPath = null;

	private JButton _btnOK = null;
	private JButton _btnCancel = null;

	/**
	 * constructor
	 */
	public GUIConfig() throws Exception {

		// The model must be set before initComponents, because each tab initialiser reads its
		// starting values from it.
		_model = ModelConfig.getInstance();

		initComponents();

	}

	/**
	 * initialise components
	 */
	private void initComponents() throws Exception {

		setTitle("Einstellungen");
		setPreferredSize(new Dimension(550, 480));
		setMinimumSize(new Dimension(550, 480));
		setResizable(true);
		setModal(true);
		// The window is not disposed directly on close; the listener routes the close button
		// through clickBtnCancel, so a close also reloads the model and drops proxy edits already
		// written into it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				clickBtnCancel();
			}
		});
		setLayout(new MigLayout());

		_tab = new JTabbedPane();
		_tab.setPreferredSize(new Dimension(500, 440));
		_tab.setMinimumSize(new Dimension(500, 440));
		
		scrollPane4Tabs = new JScrollPane();
		scrollPane4Tabs.setViewportView(_tab);
		add(scrollPane4Tabs, "center, w 100%, h 100%, wrap");
		
		// Tabs appear in the order these calls add them: directories, communication, certificate,
		// misc, licence.
		initTabPageDirs();
		initTabPageCommunication();
		initTabPageCertificate();
		initTabPageMisc();
		initTabPageLicense();
		// The buttons go in after the scroll pane, whose constraint ends with wrap, so they form a
		// row below the tabs.
		initCommandButtons();
		
		GuiHelper.setWindowIcon(this);
		GuiHelper.centerWindow(this);
	}

	/**
	 * initialise tab 'Directories'
	 */
	private void initTabPageDirs() {
		_tabpageDirs = new JPanel(new MigLayout());

		// ustva: directories
		JPanel panelUStVa = new JPanel(new MigLayout("wrap 3", "[]10[]20[]"));
		// The layout places label, read-only path field and selection button in three columns,
		// wrapping after every third component.
		panelUStVa.setBorder(BorderFactory.createTitledBorder(Message.localize("ustva.frame")));
		_labelPathUStVA = new JLabel(Message.localize("data.directory.label"));
		// The field is not editable, so the button below is the only way to change the path; the
		// tooltip repeats the text because a long path may not fit the 40 columns.
		_textPathUStVA = new JTextField(_model.getUStVAPath(), PATH_LENGTH);
		_textPathUStVA.setToolTipText(_textPathUStVA.getText());
		_textPathUStVA.setHorizontalAlignment(JTextField.LEADING);
		_textPathUStVA.setEditable(false);
		_labelPathUStVA.setLabelFor(_textPathUStVA);
		_btnPathUStVA = new JButton(Message.localize("file.selection.button"));
		_btnPathUStVA.addActionListener( (e) -> {
			// selectPath returns the old text when the chooser is cancelled, so this setText then
			// leaves the field unchanged; the tooltip is refreshed to match.
			_textPathUStVA.setText(selectPath(_labelPathUStVA.getText(), _textPathUStVA.getText()));
			_textPathUStVA.setToolTipText(_textPathUStVA.getText());
		});
		panelUStVa.add(_labelPathUStVA);
		panelUStVa.add(_textPathUStVA);
		panelUStVa.add(_btnPathUStVA);

		_labelPathUStVABackup = new JLabel(Message.localize("backup.label"));
		_textPathUStVABackup = new JTextField(_model.getUStVABackupPath(), PATH_LENGTH);
		_textPathUStVABackup.setToolTipText(_textPathUStVABackup.getText());
		_textPathUStVABackup.setHorizontalAlignment(JTextField.LEADING);
		_textPathUStVABackup.setEditable(false);
		_labelPathUStVABackup.setLabelFor(_textPathUStVABackup);
		_btnPathUStVABackup = new JButton(Message.localize("file.selection.button"));
		_btnPathUStVABackup.addActionListener( (e) -> {
			_textPathUStVABackup.setText(selectPath(_labelPathUStVABackup.getText(), _textPathUStVABackup.getText()));
			_textPathUStVABackup.setToolTipText(_textPathUStVABackup.getText());
		});
		panelUStVa.add(_labelPathUStVABackup);
		panelUStVa.add(_textPathUStVABackup);
		panelUStVa.add(_btnPathUStVABackup);

		_tabpageDirs.add(panelUStVa, "w 100%, wrap");

		// zm: directories
		JPanel panelZM = new JPanel(new MigLayout("wrap 3", "[]10[]20[]"));
		panelZM.setBorder(BorderFactory.createTitledBorder(Message.localize("zm.frame")));
		_labelPathZM = new JLabel(Message.localize("data.directory.label"));
		_textPathZM = new JTextField(_model.getZMPath(), PATH_LENGTH);
		_textPathZM.setToolTipText(_textPathZM.getText());
		_textPathZM.setHorizontalAlignment(JTextField.LEADING);
		_textPathZM.setEditable(false);
		_labelPathZM.setLabelFor(_textPathZM);
		_btnPathZM = new JButton(Message.localize("file.selection.button"));
		_btnPathZM.addActionListener( (e) -> {
			_textPathZM.setText(selectPath(_labelPathZM.getText(), _textPathZM.getText()));
			_textPathZM.setToolTipText(_textPathZM.getText());
		});
		panelZM.add(_labelPathZM);
		panelZM.add(_textPathZM);
		panelZM.add(_btnPathZM);

		_labelPathZMBackup = new JLabel(Message.localize("backup.label"));
		_textPathZMBackup = new JTextField(_model.getZMBackupPath(), PATH_LENGTH);
		_textPathZMBackup.setToolTipText(_textPathZMBackup.getText());
		_textPathZMBackup.setHorizontalAlignment(JTextField.LEADING);
		_textPathZMBackup.setEditable(false);
		_labelPathZMBackup.setLabelFor(_textPathZMBackup);
		_btnPathZMBackup = new JButton(Message.localize("file.selection.button"));
		_btnPathZMBackup.addActionListener( (e) -> {
			_textPathZMBackup.setText(selectPath(_labelPathZMBackup.getText(), _textPathZMBackup.getText()));
			_textPathZMBackup.setToolTipText(_textPathZMBackup.getText());
		});
		panelZM.add(_labelPathZMBackup);
		panelZM.add(_textPathZMBackup);
		panelZM.add(_btnPathZMBackup);

		_tabpageDirs.add(panelZM, "w 100%, wrap");

		_tab.add(Message.localize("directories.tab"), _tabpageDirs);

	}

	/**
	 * initialise tab 'Certificate'
	 */
	private void initTabPageCertificate() throws Exception {

		_tabpageCertifacate = new JPanel();
		_tabpageCertifacate.setLayout(new MigLayout());

		// certificate type
		JPanel panelCertificateType = new JPanel(new MigLayout());

		_labelCertificateType = new JLabel(Message.localize("certificate.type.label"));
		// The listener calls updateCertificateInput, which touches the path buttons and PIN fields
		// created further down; the stored type is therefore applied only at the end of this
		// method, after those widgets exist.
		_comboCertificateType = new JComboBox<Object>(JComboboxHelper.getEntries4CertificateType());
		_comboCertificateType.addActionListener( (e) -> updateCertificateInput());
		panelCertificateType.add(_labelCertificateType, "w 30%");
		panelCertificateType.add(_comboCertificateType, "w 60%");
		panelCertificateType.add(new JLabel(" "), "w 10%, wrap");
		_tabpageCertifacate.add(panelCertificateType, "w 100%, wrap");
		
		// computer
		JPanel panelCertComputer = new JPanel(new MigLayout());
		panelCertComputer.setBorder(BorderFactory.createTitledBorder(Message.localize("computer.frame")));

		_labelCertComputerPath = new JLabel(Message.localize("certificate.pfx.label"));
		// Starts empty; the stored path is filled in at the end of this method, once the enable
		// state has been set.
		_textCertComputerPath = new JTextField((String)null, 30);

		_textCertComputerPath.setEditable(false);
		_textCertComputerPath.setHorizontalAlignment(JTextField.LEADING);
		_btnCertComputerPath = new JButton(Message.localize("file.selection.button"));
		_btnCertComputerPath.addActionListener( (e) -> {
			// Restricts the chooser to .pfx files; on cancel selectFile returns the current text,
			// so the field keeps its value.
			_textCertComputerPath.setText(selectFile(Message.localize("certificate.as.file.on.computer.text"), _textCertComputerPath.getText(), new FileNameExtensionFilter(Message.localize("certificate.pfx.filefilter"), "pfx")));
		});
		panelCertComputer.add(_labelCertComputerPath, "w 30%");
		panelCertComputer.add(_textCertComputerPath, "w 60%");
		panelCertComputer.add(_btnCertComputerPath, "w 10%, wrap");

		_labelCertComputerPin = new JLabel(Message.localize("pin.label"));
		// The PIN is masked and loaded from the model at the end of this method; its enabled state
		// follows the path button.
		_textCertComputerPin = new JPasswordField(10);

		panelCertComputer.add(_labelCertComputerPin, "w 30%");
		panelCertComputer.add(_textCertComputerPin, "w 30%, wrap");
		_tabpageCertifacate.add(panelCertComputer, "w 100%, wrap");

		// security stick
		JPanel panelCertStick = new JPanel(new MigLayout());
		panelCertStick.setBorder(BorderFactory.createTitledBorder(Message.localize("security.stick.frame")));

		_labelCertStickPath = new JLabel(Message.localize("certificate.dll.label"));
		_textCertStickPath = new JTextField((String)null, 30);

		_textCertStickPath.setEditable(false);
		_textCertStickPath.setHorizontalAlignment(JTextField.LEADING);
		_checkCertStickWithNoDll = new JCheckBox(Message.localize("label.certificate.with.no.installed.dll"));
		_checkCertStickWithNoDll.setName("checkCertStickWithNoDll");
		_btnCertStickPath = new JButton(Message.localize("file.selection.button"));
		// For the stick, the known-value choice is limited to the one driver name in this list;
		// the signature card below passes null here instead.
		_btnCertStickPath.addActionListener((event) -> selectFileWithDriveChange(
				Message.localize("certificate.on.security.stick.text"),
				Message.localize("certificate.label"),
				_textCertStickPath,
				_checkCertStickWithNoDll,
				Arrays.asList("aetpkss1.dll"),
				new FileNameExtensionFilter(Message.localize("certificate.dll.filefilter"), "dll")
			));
		panelCertStick.add(_labelCertStickPath, "w 30%");
		panelCertStick.add(_textCertStickPath, "w 60%");
		panelCertStick.add(_btnCertStickPath, "w 10%, wrap");

		_labelCertStickPin = new JLabel(Message.localize("pin.label"));
		_textCertStickPin = new JPasswordField(10);

		panelCertStick.add(_labelCertStickPin, "w 30%");
		panelCertStick.add(_textCertStickPin, "w 30%, wrap");

		_tabpageCertifacate.add(panelCertStick, "w 100%, wrap");

		// signature card
		JPanel panelCertCard = new JPanel(new MigLayout());
		panelCertCard.setBorder(BorderFactory.createTitledBorder(Message.localize("signature.card.frame")));

		_labelCertCardPath = new JLabel(Message.localize("certificate.dll.label"));
		_textCertCardPath = new JTextField((String)null, 30);

		_textCertCardPath.setEditable(false);
		_textCertCardPath.setHorizontalAlignment(JTextField.LEADING);
		_checkCertCardWithNoDll = new JCheckBox(Message.localize("label.certificate.with.no.installed.dll"));
		_checkCertCardWithNoDll.setName("checkCertCardWithNoDll");
		_btnCertCardPath = new JButton(Message.localize("file.selection.button"));
		// Same flow as the stick, but with no list of selectable known values.
		_btnCertCardPath.addActionListener((event) -> selectFileWithDriveChange(
				Message.localize("certificate.on.signature.card.text"),
				Message.localize("certificate.label"),
				_textCertCardPath,
				_checkCertCardWithNoDll,
				null,
				new FileNameExtensionFilter(Message.localize("certificate.dll.filefilter"), "dll")
			));
		panelCertCard.add(_labelCertCardPath, "w 30%");
		panelCertCard.add(_textCertCardPath, "w 60%");
		panelCertCard.add(_btnCertCardPath, "w 10%, wrap");

		_labelCertCardPin = new JLabel(Message.localize("pin.label"));
		_textCertCardPin = new JPasswordField(10);

		panelCertCard.add(_labelCertCardPin, "w 30%");
		panelCertCard.add(_textCertCardPin, "w 30%, wrap");

		_tabpageCertifacate.add(panelCertCard, "w 100%, wrap");

		_tab.add(Message.localize("certificate.tab"), _tabpageCertifacate);

		// Restores the stored certificate type once every certificate widget exists.
		JComboboxHelper.setJComboboxValue(_comboCertificateType, _model.getCertificateType());

		// Called explicitly so the enabled state of the buttons and PIN fields matches the
		// restored type, whether or not the helper triggered the combo's action listener.
		updateCertificateInput();

		_textCertComputerPath.setText(_model.getCertificateComputerPath());
		_textCertComputerPath.setToolTipText(_textCertComputerPath.getText());
		// PINs are loaded even into disabled fields, so switching the type later shows the stored
		// value.
		_textCertComputerPin.setText(_model.getCertificateComputerPin());

		_textCertStickPath.setText(_model.getCertificateStickPath());
		_textCertStickPath.setToolTipText(_textCertStickPath.getText());
		_textCertStickPin.setText(_model.getCertificateStickPin());
		_checkCertStickWithNoDll.setSelected(_model.isCertificateStickWithNoDll());

		_textCertCardPath.setText(_model.getCertificateCardPath());
		_textCertCardPath.setToolTipText(_textCertCardPath.getText());
		_textCertCardPin.setText(_model.getCertificateCardPin());
		_checkCertCardWithNoDll.setSelected(_model.isCertificateCardWithNoDll());
	}

	/**
	 * initialise tab 'Communication'
	 */
	private void initTabPageCommunication() {

		_tabpageCommunication = new JPanel();
		_tabpageCommunication.setLayout(new MigLayout());

		// ustva proxy
		JPanel panelUStVAProxy = new JPanel(new MigLayout());
		panelUStVAProxy.setBorder(BorderFactory.createTitledBorder(Message.localize("elster.frame")));
		_checkProxyElster = new JCheckBox(Message.localize("using.proxy.server.label"));
		_btnProxyElster = new JButton(Message.localize("proxy.selection.button"));
		// Keeps the proxy settings button enabled only while the checkbox is ticked.
		_checkProxyElster.addChangeListener( (e) -> {
			boolean enabled = ((JCheckBox)e.getSource()).isSelected();
			_btnProxyElster.setEnabled(enabled);
		});
		_btnProxyElster.addActionListener((evt) -> {
			try {
				// The model's Proxy object is flagged from the checkbox, edited in place by the
				// modal proxy dialog, and set back on the model. The change is therefore in the
				// model before OK is pressed; only Cancel's reload drops it.
				Proxy proxy = _model.getElsterProxy();
				proxy.setWithProxy(_checkProxyElster.isSelected());
				showProxyConfig(Message.localize("proxy.server.for.elster.title"), proxy);
				_model.setElsterProxy(proxy);
			} catch (Exception e) {
				log.error("Anzeige Proxy-Einstellungen für Elster", e);
				JOptionPane.showMessageDialog(getContentPane(), MiscHelper.fmtFailureMessage(e.getMessage()), getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		});
		panelUStVAProxy.add(_checkProxyElster);
		panelUStVAProxy.add(new JLabel(Message.localize("options.proxy.server.label")), "gapleft 20");
		panelUStVAProxy.add(_btnProxyElster);
		_tabpageCommunication.add(panelUStVAProxy, "span, w 100%, wrap");

		// update proxy
		JPanel panelUpdateProxy = new JPanel(new MigLayout());
		// The frame title is localised with the application name as an argument, as is the update
		// proxy dialog title below.
		panelUpdateProxy.setBorder(BorderFactory.createTitledBorder(Message.localize("update.frame", App.getName())));
		_checkProxyUpdate = new JCheckBox(Message.localize("using.proxy.server.label"));
		_btnProxyUpdate = new JButton(Message.localize("proxy.selection.button"));
		_labelTimeoutUpdate = new JLabel(Message.localize("timeout.in.seconds.label"));
		// Three-column field; its text goes to the model unparsed as a string in
		// updateModelAttributes.
		_textTimeoutUpdate = new JTextField(3);
		_labelTimeoutUpdate.setLabelFor(_textTimeoutUpdate);
		_checkProxyUpdate.addChangeListener( (e) -> {
			boolean enabled = ((JCheckBox)e.getSource()).isSelected();
			_btnProxyUpdate.setEnabled(enabled);
		});
		_btnProxyUpdate.addActionListener((evt) -> {
			try {
				// Same in-place edit as for the Elster proxy, but on the update proxy object.
				Proxy proxy = _model.getUpdateProxy();
				proxy.setWithProxy(_checkProxyUpdate.isSelected());
				showProxyConfig(Message.localize("proxy.server.for.update.title", App.getName()), proxy);
				_model.setUpdateProxy(proxy);
			} catch (Exception e) {
				log.error("Anzeige Proxy-Einstellungen für Update", e);
				JOptionPane.showMessageDialog(getContentPane(), MiscHelper.fmtFailureMessage(e.getMessage()), getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		});
		panelUpdateProxy.add(_checkProxyUpdate);
		panelUpdateProxy.add(new JLabel(Message.localize("options.proxy.server.label")), "gapleft 20");
		panelUpdateProxy.add(_btnProxyUpdate,"wrap");
		panelUpdateProxy.add(_labelTimeoutUpdate);
		panelUpdateProxy.add(_textTimeoutUpdate);

		_tabpageCommunication.add(panelUpdateProxy, "span, w 100%, wrap");

		_tab.add(Message.localize("communication.tab"), _tabpageCommunication);

		// toggle first so the change listeners always fire and set the button state
		_checkProxyElster.setSelected(!_model.isElsterProxyUsed());
		_checkProxyElster.setSelected(_model.isElsterProxyUsed());
		_checkProxyUpdate.setSelected(!_model.isUpdateProxyUsed());
		_checkProxyUpdate.setSelected(_model.isUpdateProxyUsed());
		// The timeout is loaded as a string, just as it is written back.
		_textTimeoutUpdate.setText(_model.getTimeoutUpdate());
			
	}

	/**
	 * initialise tab 'Misc'
	 */
	private void initTabPageMisc() {

		_tabpageMisc = new JPanel(new MigLayout());

		JPanel panelBackup = new JPanel(new MigLayout());
		panelBackup.setBorder(BorderFactory.createTitledBorder(Message.localize("backup.frame")));

		// Entries come from the helper, and the stored age is selected by its string value through
		// setJComboboxValue.
		_comboBackupFileAge = new JComboBox<Object>(JComboboxHelper.getEntries4MaxFileAgeOfBackupFiles());
		panelBackup.add(new JLabel(Message.localize("deletion.backup.files.label")));
		panelBackup.add(_comboBackupFileAge, "span");
		JComboboxHelper.setJComboboxValue(_comboBackupFileAge, _model.getDeleteAgeBackupFiles());

		_tabpageMisc.add(panelBackup, "span, w 100%, wrap");

		// testing
		JPanel panelTesting = new JPanel(new MigLayout());
		// Untitled etched border grouping the two test-related checkboxes.
		panelTesting.setBorder(BorderFactory.createEtchedBorder());

		_checkNoWarnOnCase = new JCheckBox(Message.localize("no.display.case.info.label"));
		_checkUseTestFiles = new JCheckBox(Message.localize("prepare.as.testcase.label"));

		panelTesting.add(_checkNoWarnOnCase, "w 100%, wrap");
		panelTesting.add(_checkUseTestFiles, "w 100%, wrap");

		_checkNoWarnOnCase.setSelected(_model.isNoWarnOnRealCase());
		// The use-test-files flag is shown from the model, but clickBtnOk writes it back only
		// after store(), through updateModelAttributesOnlyMemory.
		_checkUseTestFiles.setSelected(_model.isUseTestFiles());

		_tabpageMisc.add(panelTesting, "span, w 100%");

		_tab.add(Message.localize("misc.tab"), _tabpageMisc);

	}

	/**
	 * initialise tab 'Licence'
	 */
	private void initTabPageLicense() {

		_tabpageLicense = new JPanel(new MigLayout());

		// ustva and zm
		JPanel panelLicenseUStVA = new JPanel(new MigLayout());
		panelLicenseUStVA.setBorder(BorderFactory.createTitledBorder(Message.localize("licence.ustva.and.zm.frame")));
		_labelMACUStVA = new JLabel(Message.localize("mac.address.label"));
		// MAC address and licence key are plain editable fields whose text is copied to the model
		// unchanged on OK.
		_textMACUStVA = new JTextField(_model.getMACUStVA(), 30);
		_labelLicenseKeyUStVA_ZM = new JLabel(Message.localize("licence.key.label"));
		_textLicenseKeyUStVA_ZM = new JTextField(_model.getLicenseKeyUStVA(), 60);
		_btnLicenseInfoUStVA_ZM = new JButton(Message.localize("info.for.licence.generation.button"));
		// Opens the licence info window with the argument 1; this tab offers no other choice.
		_btnLicenseInfoUStVA_ZM.addActionListener((e) -> { clickBtnLicenseInfo(1); });
		panelLicenseUStVA.add(_labelMACUStVA);
		panelLicenseUStVA.add(_textMACUStVA, "wrap");
		panelLicenseUStVA.add(_labelLicenseKeyUStVA_ZM);
		panelLicenseUStVA.add(_textLicenseKeyUStVA_ZM, "wrap");
		panelLicenseUStVA.add(_btnLicenseInfoUStVA_ZM, "span, align right");
		_tabpageLicense.add(panelLicenseUStVA, "span, w 100%");

		_tab.add(Message.localize("licence.tab"), _tabpageLicense);

	}

	/**
	 * initialise command buttons
	 */
	private void initCommandButtons() {

		// command buttons
		_btnOK = new JButton(Message.localize("ok.button"));
		_btnOK.addActionListener( (e) -> clickBtnOk() );
		// The MigLayout tags ok and cancel mark the button roles; split 2 puts both buttons in one
		// right-aligned cell.
		add(_btnOK, "tag ok, split 2, align right");
		_btnCancel = new JButton(Message.localize("cancel.button"));
		_btnCancel.addActionListener( (e) -> clickBtnCancel() );
		add(_btnCancel, "tag cancel");

	}

	/**
	 * SLOT, click OK button
	 */
	private void clickBtnOk() {

		// Catches Throwable, so any failure while copying, validating or storing is logged and
		// shown, and the dialog stays open.
		try {
			
			// Copies every field except the use-test-files flag into the model before validation,
			// so valid() checks what is on screen.
			updateModelAttributes();
			
			// valid(true) fills the model's error list, and that list is shown before deciding
			// between store and correcting.
			_model.valid(true);

			// The user's choice in the error dialog decides whether to store or correct. The error
			// list comes from the valid() call above.
			int result = SimpleErrorDialog.showMessageDialog(this, _model.getErrors(), getTitle());
			// Result ERR only clears the errors and leaves this dialog open, so the typed values stay
			// in the fields and the proxies already set on the model stay too, and all can be
			// confirmed again. Any other result stores the model and closes.
			if (result == SimpleErrorDialog.ERR) {
				_model.clearErrors();
			} else {
				_model.store();
				// This runs after store(), so the store in this call does not see the new
				// use-test-files value. On the correcting branch the value is not applied yet.
				updateModelAttributesOnlyMemory();
				dispose();
			}

		} catch (Throwable e) {
			log.error("Klick OK-Button", e);
			JOptionPane.showMessageDialog(this, MiscHelper.fmtFailureMessage(e.getMessage()), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * SLOT, click CANCEL button
	 */
	private void clickBtnCancel() {

		// Reload discards all unsaved model changes, including proxy objects already edited
		// through the proxy dialogs, before the dialog closes.
		_model.reload();
		dispose();

	}

	/**
	 * SLOT, click 'info for licence generation' button
	 */
	private void clickBtnLicenseInfo(int license) {
	
		// The licence selector is passed straight through from the button's listener.
		GUILicenseInfo li = new GUILicenseInfo(license);
		li.setVisible(true);
		
	}

	/**
	 * selection of path name
	 * @param title title of input dialog
	 * @param defaultPath default path name
	 * @return path name
	 */
	private String selectPath(String title, String defaultPath) {

		// Returns the chosen directory as a string, or defaultPath unchanged when the chooser is
		// not approved.
		JFileChooser jfc = new JFileChooser();

		jfc.setDialogTitle(Message.localize("directory.selection.title", title));
		jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// A blank default, such as "" or "  ", leaves the chooser at its own starting directory;
		// otherwise it opens at the stored path.
		if (!defaultPath.trim().isEmpty()) {
			jfc.setCurrentDirectory(new File(defaultPath));
		}
		// With DIRECTORIES_ONLY mode and no accept-all filter, only folders can be picked.
		jfc.setAcceptAllFileFilterUsed(false);

		int retVal = jfc.showDialog(this, Message.localize("select.button"));
		if (retVal == JFileChooser.APPROVE_OPTION) {
			// The selected File's toString gives the path that the caller puts into the field.
			return jfc.getSelectedFile().toString();
		}

		// Cancel or close returns the old value, so the caller's setText keeps the field as it
		// was.
		return defaultPath;
		
	}

	/**
	 * selection of file name
	 * @param title title of input dialog
	 * @param defaultPath default path name
	 * @param filter optional FileNameExtensionFilter
	 * @return path name
	 */
	private String selectFile(String title, String defaultPath, FileNameExtensionFilter filter) {

		// Works like selectPath, but for a single file and with an optional extension filter.
		JFileChooser jfc = new JFileChooser();

		jfc.setDialogTitle(title);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (!defaultPath.trim().isEmpty()) {
			// For a stored path such as /certs/a.pfx, the chooser opens in /certs with a.pfx
			// preselected.
			jfc.setCurrentDirectory(new File(defaultPath).getParentFile());
			jfc.setSelectedFile(new File(defaultPath));
		}
		if (filter != null) {
			// With a filter set and accept-all turned off below, only matching files such as .pfx
			// are listed.
			jfc.setFileFilter(filter);
		}
		jfc.setAcceptAllFileFilterUsed(false);

		int retVal = jfc.showDialog(this, Message.localize("select.button"));
		if (retVal == JFileChooser.APPROVE_OPTION) {
			return jfc.getSelectedFile().toString();
		}

		return defaultPath;
		
	}

	/**
	 * selection of file name with drivers changes
	 * @param viewTitle title of input dialog
	 * @param fieldCaption caption of selection field
	 * @param field selected file
	 * @param withNoDll use a known value instead of a selected file
	 * @param onlyDriverNames list of selectable driver names
	 * @param extFilter FileNameExtensionFilter for the file selection
	 */
	private void selectFileWithDriveChange(
			final String viewTitle,
			final String fieldCaption,
			final JTextField field,
			final JCheckBox withNoDll,
			final List<String> onlyDriverNames,
			final FileNameExtensionFilter extFilter
	) {
		// Seeds the path change dialog with the field's current text, the checkbox's known-value
		// flag, the extension filter and the optional list of allowed known names.
		PathChangeModel pathChangeModel = new PathChangeModel();
		pathChangeModel.setViewCaption(viewTitle);
		pathChangeModel.setFieldCaption(fieldCaption);
		pathChangeModel.setCurrentValue(field.getText());
		pathChangeModel.setFileSelectionFilter(extFilter);
		pathChangeModel.setUseKnownValue(withNoDll.isSelected());
		pathChangeModel.setSelectableKnownValues(onlyDriverNames);
		PathChangeView pathChangeView = new PathChangeView(this, pathChangeModel);
		PathChangeController pathChangeController = new PathChangeController(pathChangeModel, pathChangeView);
		// The result is read from pathChangeModel after loop() returns.
		pathChangeController.loop();
		// Nothing changes unless the user leaves the dialog with OK.
		if ( pathChangeModel.isLeaveOK() ) {
			// The result is trimmed, and a blank result keeps the old field text. The known-value
			// flag is still copied back; for example, a result of "  " becomes "", so the field
			// stays as it was but the checkbox takes the model's flag.
			String newCertPath = StringUtils.trimToEmpty(pathChangeModel.getResultValue());
			if (StringUtils.isNotBlank(newCertPath)) {
				field.setText(newCertPath);
				field.setToolTipText(newCertPath);
			}
			withNoDll.setSelected(pathChangeModel.isUseKnownValue());
		}
	}

	/**
	 * update input components for the certificate
	 */
	private void updateCertificateInput() {

		// The combo value picks one certificate source: "1" enables the computer file button and
		// PIN, "2" the stick, and "3" the card. Any other value disables all three. For example,
		// "2" enables only the stick path button and stick PIN. The path text fields themselves
		// stay read-only in every case.
		String value = JComboboxHelper.getJComboboxValue(_comboCertificateType);

		_btnCertComputerPath.setEnabled("1".equalsIgnoreCase(value));
		// Each PIN field follows its path button, so only the selected source can take a PIN.
		_textCertComputerPin.setEnabled(_btnCertComputerPath.isEnabled());
		_btnCertStickPath.setEnabled("2".equalsIgnoreCase(value));
		_textCertStickPin.setEnabled(_btnCertStickPath.isEnabled());
		_btnCertCardPath.setEnabled("3".equalsIgnoreCase(value));
		_textCertCardPin.setEnabled(_btnCertCardPath.isEnabled());
	}

	/**
	 * update model from input fields
	 */
	private void updateModelAttributes() throws Exception {
		
		// Writes the fields into the model without checking them; clickBtnOk checks them
		// afterwards through valid(true).
		_model.setUStVAPath(_textPathUStVA.getText());
		_model.setUStVABackupPath(_textPathUStVABackup.getText());
		_model.setZMPath(_textPathZM.getText());
		_model.setZMBackupPath(_textPathZMBackup.getText());
		
		// proxy server
		_model.setElsterProxyUsed(_checkProxyElster.isSelected());
		_model.setUpdateProxyUsed(_checkProxyUpdate.isSelected());
		// timeout update
		_model.setTimeoutUpdate(_textTimeoutUpdate.getText());

		_model.setDeleteAgeBackupFiles(JComboboxHelper.getJComboboxValue(_comboBackupFileAge));

		// no warning on working with real cases
		_model.setNoWarnOnRealCase(_checkNoWarnOnCase.isSelected());

		// mac address and licence key
		_model.setMACUStVA(_textMACUStVA.getText());
		_model.setLicenseKeyUStVA(_textLicenseKeyUStVA_ZM.getText());

		// certificate
		_model.setCertificateType(JComboboxHelper.getJComboboxValue(_comboCertificateType));
		_model.setCertificateComputerPath(_textCertComputerPath.getText());
		// The PIN is passed as the char array from getPassword, not as a String.
		_model.setCertificateComputerPin(_textCertComputerPin.getPassword());
		_model.setCertificateStickPath(_textCertStickPath.getText());
		_model.setCertificateStickPin(_textCertStickPin.getPassword());
		_model.setCertificateStickWithNoDll(_checkCertStickWithNoDll.isSelected());
		_model.setCertificateCardPath(_textCertCardPath.getText());
		_model.setCertificateCardPin(_textCertCardPin.getPassword());
		_model.setCertificateCardWithNoDll(_checkCertCardWithNoDll.isSelected());

	}

	/**
	 * update model from text fields only in memory
	 */
	private void updateModelAttributesOnlyMemory() {

		// use test files
		_model.setUseTestFiles(_checkUseTestFiles.isSelected());

	}

	/**
	 * Anzeige des Dialogs zur Eingabe der Proxyeinstellungen
	 * @param title Titel des Dialogs
	 * @param proxy Objekt mit den Proxyeinstellungen
	 */
	private void showProxyConfig(final String title, final Proxy proxy) {
		// The view edits the same Proxy instance that the caller passes in, so the caller reads
		// the result from that object after loop() returns.
		ProxyView proxyView = new ProxyView(this, proxy);
		proxyView.setTitle(title);
		proxyView.setModal(true);
		GuiHelper.setWindowIcon(proxyView);
		GuiHelper.centerWindow(proxyView);
		// The controller drives the modal proxy view until the user leaves it.
		ProxyController proxyController = new ProxyController(proxy, proxyView);
		proxyController.loop();
	}

}
