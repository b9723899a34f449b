/*
 * Shows, in a modal, fixed-size dialog, read-only text gathered by WorkMac for licence generation,
 * with buttons to copy it to the system clipboard and to close. The constructor stores the licence
 * kind before initComponents builds the title, text area and buttons. The text is fetched once,
 * while the area is created, so a failure message can appear before this dialog is shown.
 */
package com.talronor.elster.kernel.views;

import com.talronor.elster.kernel.helpers.GuiHelper;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.licence.WorkMac;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUILicenseInfo extends JDialog {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(GUILicenseInfo.class);

	public static final int LICENSE_USTVA = 1;

	// Liste der Lizensen

	private int _license = 0;

	private JLabel _labelLicenseInfo = null;

	private JTextArea _textLicenseInfo = null;
	private JScrollPane _scrollLicenseInfo = null;

	private JButton _btnCopyToClipboard = null;
	private JButton _btnOK = null;

	/**
	 * The licence kind must be stored before initComponents runs, because the title is built from
	 * it.
	 */
	public GUILicenseInfo(int license) {
		_license = license;
		initComponents();
	}

	private void initComponents() {
		setTitle(Message.localize("info.for.licence.generation.title", getLizenzName()));
		setSize(600, 400);
		setResizable(false);
		setModal(true);
		setLayout(new MigLayout());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		initLicenseInfo();
		initCommandButtons();

		GuiHelper.setWindowIcon(this);
		GuiHelper.centerWindow(this);
	}

	/**
	 * The kind only picks the title name: LICENSE_USTVA (1) gives the USt/ZM name, and any other
	 * value, such as the default 0, gives the unknown name.
	 */
	private String getLizenzName() {

		if (_license == LICENSE_USTVA) {
			return Message.localize("ustva.and.zm.text");
		}
		return Message.localize("unknown.text");
	}

	private void initLicenseInfo() {
		_labelLicenseInfo = new JLabel(Message.localize("info.for.licence.generation.label"));
		_textLicenseInfo = new JTextArea(getInfo4LicenseCreate());
		_textLicenseInfo.setEditable(false);
		_scrollLicenseInfo = new JScrollPane(_textLicenseInfo);

		add(_labelLicenseInfo, "wrap");
		add(_scrollLicenseInfo, "h 100%, w 100%, wrap");
	}

	private void initCommandButtons() {
		_btnCopyToClipboard = new JButton(Message.localize("copy.text.button"));
		_btnCopyToClipboard.addActionListener(e -> copyInfoToClipboard());
		// "split 2" shares this cell with the OK button, which "span, align right" pushes to the
		// right edge.
		add(_btnCopyToClipboard, "split 2");

		_btnOK = new JButton(Message.localize("ok.button"));
		_btnOK.addActionListener(e -> dispose());
		add(_btnOK, "tag ok, span, align right");
	}

	/**
	 * Any exception is logged and reported, and an empty string is returned, so the dialog still
	 * opens with an empty text area.
	 */
	private String getInfo4LicenseCreate() {
		try {
			WorkMac oWrkMac = new WorkMac();
			return oWrkMac.checkMacAdress("");
		} catch (Exception e) {
			log.error("Ermittlung Lizenzinformationen", e);
			JOptionPane.showMessageDialog(this, Message.localize("determination.of.infos.for.licence.generation.not.possible.error", e.getMessage()), getTitle(),
					JOptionPane.ERROR_MESSAGE);
		}
		return "";
	}

	private void copyInfoToClipboard() {
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection stringSelection = new StringSelection(_textLicenseInfo.getText());
			// Copies whatever the area holds, possibly empty; the null owner means nothing is
			// notified when the clipboard is later overwritten.
			clipboard.setContents(stringSelection, null);
		} catch (Exception e) {
			log.error("Kopieren in Zwischenablage", e);
			JOptionPane.showMessageDialog(this, Message.localize("copying.to.clipboard.error", e.getMessage()), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}

}
