/*
 * Builds a modal dialog about data protection under the DSGVO. It holds an explanatory text, a
 * button that opens a PDF from the application folder, a confirmation step and a checkbox to
 * suppress the dialog at start-up. The caller runs initUI with an owner window, or with null at
 * start-up, and then shows the dialog. Confirmation and the start-up choice reach UserSettings by
 * two separate paths. The confirm button saves the settings object loaded when the panel was
 * built, while closeAction loads and saves its own instance.
 */
package com.talronor.elster.kernel.views;

import com.talronor.elster.basic.AppPath;
import com.talronor.elster.kernel.helpers.FileHelper;
import com.talronor.elster.kernel.helpers.GuiHelper;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.elster.kernel.settings.UserSettings;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIEUDataPrivacyPolicyDsgvo {

	private static final Logger log = LoggerFactory.getLogger(GUIEUDataPrivacyPolicyDsgvo.class);
	
	/**
	 * File name that displayPdf resolves against the application directory, so the file has to be
	 * present there for the display button to work.
	 */
	private static final String DSGVO_PDF = "2018-05-01-Allgemeine-Informationen-Datenschutz-Grundverordnung-Steuerverwaltung.pdf";
	
	public JDialog window;
	public final JCheckBox checkDontShowOnStartUp = new JCheckBox(Message.localize("dont.show.eu.data.privacy.policy.dsgvo.at.start.label"));
	public final JButton buttonOK = new JButton(Message.localize("ok.button"));
	
	/**
	 * True when initUI received a parent window. False means start-up, which adds the hint that
	 * the dialog is also reachable from the menu.
	 */
	private boolean calledFromMenu = false;
	
	public GUIEUDataPrivacyPolicyDsgvo(){}
	
	public void initUI(Window parent) {
		calledFromMenu = parent != null;
		
		window = new JDialog(parent);
		window.setTitle(Message.localize("data.privacy.protection.for.end.user.by.financial.administration.title"));
		window.setResizable(true);
		window.setModal(true);
		// Title-bar closing goes through closeAction, so the start-up choice is saved the same way
		// as with OK.
		window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeAction();
			}
		});
		
		GuiHelper.setWindowIcon(window);
		window.getContentPane().setLayout(new MigLayout());
		
		window.getContentPane().add(buildInfoPanel(), "w 100%, wrap");
        window.getContentPane().add(buildCommandPanel(), "w 100%, wrap");
        
        window.setPreferredSize(new Dimension(660, 520));
        window.setMinimumSize(new Dimension(620, 420));
		window.pack();
		
		GuiHelper.centerWindow(window);
	}
	
	private JPanel buildInfoPanel() {
		JPanel panel = new JPanel(new MigLayout());
		
		// Loaded once here and captured by the confirm button's listener, so the confirmation is
		// written through this instance.
		UserSettings userSettings = UserSettings.load();
		
		//Hinweis
		JLabel labelHint = new JLabel(Message.localize("eu.data.privacy.policy.dsgvo.for.end.user.by.financial.administration.label"));
		labelHint.setName("labelHint");
		panel.add(labelHint, "w 100%, wrap");
		
		JTextArea textHint = new JTextArea();
		textHint.setName("textHint");
		textHint.setWrapStyleWord(true);
		textHint.setLineWrap(true);
		textHint.setEditable(false);
		// Styled to read as a label: read-only, not focusable, with the label background and font,
		// and scrollable for long text.
		textHint.setFocusable(false);
		textHint.setBackground(UIManager.getColor("Label.background"));
		textHint.setFont(UIManager.getFont("Label.font"));
		textHint.setText(Message.localize("data.privacy.protection.for.end.user.by.financial.administration.text"));
		JScrollPane scrollHint = new JScrollPane(textHint);
		// h 70% gives the explanation most of the panel's height, leaving the rest for the PDF,
		// confirmation and start-up rows.
		panel.add(scrollHint, "w 100%, h 70%, wrap");
		
		//Button PDF anzeigen
		JTextArea textDisplayPdf = new JTextArea(Message.localize("display.eu.data.privacy.policy.dsgvo.label"));
		textDisplayPdf.setName("textDisplayPdf");
		textDisplayPdf.setWrapStyleWord(true);
		textDisplayPdf.setLineWrap(true);
		textDisplayPdf.setEditable(false);
		textDisplayPdf.setFocusable(false);
		textDisplayPdf.setBackground(UIManager.getColor("Label.background"));
		textDisplayPdf.setFont(UIManager.getFont("Label.font"));
		textDisplayPdf.setText(Message.localize("display.eu.data.privacy.policy.dsgvo.label"));
		// Has no border, so the wrapping text area reads as plain text above its button.
		textDisplayPdf.setBorder(null);
		panel.add(textDisplayPdf, "w 100%, gaptop 30, wrap");
		JButton buttonDisplayPdf = new JButton(Message.localize("display.eu.data.privacy.policy.dsgvo.button"));
		buttonDisplayPdf.setName("buttonDisplayPdf");
		buttonDisplayPdf.addActionListener(e -> {displayPdf();});
		panel.add(buttonDisplayPdf, "right, gapright 15px, wrap");
		
		//Button PDF bestätigen
		JLabel confirmLabel = new JLabel(Message.localize("confirm.eu.data.privacy.policy.dsgvo.label"));
		confirmLabel.setName("confirmLabel");
		panel.add(confirmLabel, "w 100%, gaptop 30, wrap");
		JCheckBox checkConfirmed = new JCheckBox(Message.localize("eu.data.privacy.policy.dsgvo.confirmed.label"));
		checkConfirmed.setName("checkConfirmed");
		// Disabled so the user cannot tick it directly. It shows the stored confirmation and
		// changes only through the confirm button below.
		checkConfirmed.setEnabled(false);
		checkConfirmed.setSelected(userSettings.isDsgvoInfoLetterConfirmed());
		// split 2 puts this checkbox and the confirm button in the same cell, side by side.
		panel.add(checkConfirmed, "split 2");
		
		JButton buttonConfirm = new JButton(Message.localize("confirm.information.button"));
		buttonConfirm.setName("buttonConfirm");
		buttonConfirm.addActionListener(e -> {
			int rc = JOptionPane.showConfirmDialog(window,  
										Message.localize("ask.for.confirm.of.eu.data.privacy.policy.dsgvo"),
										Message.localize("data.privacy.protection.for.end.user.by.financial.administration.title"),  
										JOptionPane.OK_CANCEL_OPTION);
			// Cancel, or closing the question, leaves the settings unchanged.
			if (rc == JOptionPane.OK_OPTION){
				userSettings.setDsgvoInfoLetterConfirmed(true);
				try {
					userSettings.save();
					
					// Ticked only after the save has succeeded, so the box shows a confirmation
					// only once it is stored.
					checkConfirmed.setSelected(true);
				}
				catch (IOException ioe) {
					log.error("Speicherung Benutzereinstellung aufgrund Bestätigung DSGVO", ioe);
					JOptionPane.showMessageDialog(window,  
							Message.localize("error.message", ioe.getLocalizedMessage()),
							Message.localize("data.privacy.protection.for.end.user.by.financial.administration.title"),  
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		panel.add(buttonConfirm, "wrap");

		//CheckBox 'Nicht mehr anzeigen'
		checkDontShowOnStartUp.setName("checkDontShowOnStartUp");
		checkDontShowOnStartUp.setSelected(userSettings.isDontShowDsgvoInfoLetterOnStartUp());
		panel.add(checkDontShowOnStartUp, "gaptop 30, w 100%, wrap");
		
		if (!calledFromMenu) {
			JLabel labelInfoCallFromMenu = new JLabel(Message.localize("data.privacy.policy.to.end.user.show.from.menu"));
			labelInfoCallFromMenu.setName("labelInfoCallFromMenu ");
			panel.add(labelInfoCallFromMenu, "w 100%, wrap");
		}
		
		return panel;
	}
	
	private JPanel buildCommandPanel() {
        JPanel panel = new JPanel(new MigLayout("right, hidemode 3"));
        
        buttonOK.setName("buttonOK");
        panel.add(buttonOK, "gapright 15px");
        buttonOK.addActionListener(e -> {
        	closeAction();
        });
        
        return panel;
    }
	
	private void closeAction() {
		// Skipped only if a caller has disabled the public checkbox. Otherwise the box state is
		// written on every close, whether or not it changed.
		if (checkDontShowOnStartUp.isEnabled()) {
			UserSettings userSettings = UserSettings.load();
			userSettings.setDontShowDsgvoInfoLetterOnStartUp(checkDontShowOnStartUp.isSelected());
			try {
				userSettings.save();
			}
			catch (Exception e) {
				log.error("Speicherung Benutzereinstellungen wg. Datenschutz-Grundverordnung (DSGVO) beim Start nicht mehr anzeigen", e);
				JOptionPane.showMessageDialog(window, e.getLocalizedMessage(), window.getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}
		
		// Disposed even when saving failed, after the user has acknowledged the error message.
		window.dispose();
	}
	
	/**
	 * Public, so it can be triggered from outside the dialog as well. The PDF is opened in the
	 * system's default application through FileHelper, and any exception is logged and reported in
	 * an error message.
	 */
	public void displayPdf() {
		File pdf = new File(AppPath.getAppPath(), DSGVO_PDF);
		try {
			FileHelper.showFileInStandardApplication(pdf);
		}
		catch (Exception e) {
			log.error("Anzeige PDF Datenschutz-Grundverordnung (DSGVO) in der Steuerverwaltung", e);
			JOptionPane.showMessageDialog(window,  
					Message.localize("error.message", e.getLocalizedMessage()),
					Message.localize("data.privacy.protection.for.end.user.by.financial.administration.title"),  
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
