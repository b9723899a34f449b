/*
 * Builds a modal dialog that shows the tax office's data-privacy notice, with a checkbox to
 * suppress it at start-up. A caller creates the object and calls initUI with the owning window or
 * null. It then shows the dialog itself, because initUI only builds, packs and centres it. A null
 * parent marks the start-up case, which adds a hint that the notice can also be opened from the
 * menu. Both the OK button and the window's close button go through closeAction, which writes the
 * checkbox state to UserSettings and disposes the dialog.
 */
package com.talronor.elster.kernel.views;

import com.talronor.elster.kernel.helpers.GuiHelper;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.elster.kernel.settings.UserSettings;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIDataPrivacyPolicyFromTaxOffice {

	private static final Logger log = LoggerFactory.getLogger(GUIDataPrivacyPolicyFromTaxOffice.class);
	
	/**
	 * Set by initUI. closeAction and its error message both use it, so initUI has to run before
	 * the dialog can be closed.
	 */
	public JDialog window;
	public final JLabel labelDataPrivacyPolicy = new JLabel(Message.localize("data.privacy.policy.to.end.user.from.tax.office.label"));
	public final JTextArea textDataPrivacyPolicy = new JTextArea();
	public final JCheckBox checkDontShowOnStartUp = new JCheckBox(Message.localize("dont.show.data.privacy.policy.at.startup.label"));
	public final JLabel labelInfoCallFromMenu = new JLabel(Message.localize("data.privacy.policy.to.end.user.show.from.menu"));
	public final JButton buttonOK = new JButton(Message.localize("ok.button"));
	
	private boolean calledFromMenu = false;
	
	public GUIDataPrivacyPolicyFromTaxOffice(){}
	
	public void initUI(Window parent) {
		// Must be set before the panels are built, because buildInfoPanel reads it.
		calledFromMenu = parent != null;
		
		window = new JDialog(parent);
		window.setTitle(Message.localize("data.privacy.policy.to.end.user.from.tax.office.title"));
		window.setResizable(true);
		window.setModal(true);
		// Closing is routed to the listener below, so the title-bar close button also saves the
		// checkbox state instead of discarding it.
		window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeAction();
			}
		});
		
		GuiHelper.setWindowIcon(window);
		window.getContentPane().setLayout(new MigLayout());
		
		window.getContentPane().add(buildInfoPanel(), "w 100%, h 100%, span, wrap");
        window.getContentPane().add(buildCommandPanel(), "w 100%, h 80px, span, wrap");
        
        window.setPreferredSize(new Dimension(640, 480));
        window.setMinimumSize(new Dimension(520, 400));
		window.pack();
		
		GuiHelper.centerWindow(window);
	}
	
	private JPanel buildInfoPanel() {
		JPanel panel = new JPanel(new MigLayout());
		
		labelDataPrivacyPolicy.setName("labelDataPrivacyPolicy");
		panel.add(labelDataPrivacyPolicy, "w 100%, wrap");
		
		textDataPrivacyPolicy.setName("textDataPrivacyPolicy");
		textDataPrivacyPolicy.setEditable(false);
		textDataPrivacyPolicy.setLineWrap(true);
		textDataPrivacyPolicy.setWrapStyleWord(true);
		textDataPrivacyPolicy.setText(Message.localize("data.privacy.policy.to.end.user.from.tax.office.text"));
		
		JScrollPane scrollPane = new JScrollPane(textDataPrivacyPolicy);
		panel.add(scrollPane, "w 100%, h 100%, wrap");
		
		checkDontShowOnStartUp.setName("checkDontShowOnStartUp");
		// Pre-ticks the box from the stored setting, so reopening the notice from the menu shows
		// the current choice.
		checkDontShowOnStartUp.setSelected(UserSettings.load().isDontShowDataPrivacyPolicy2018OnStartUp());
		panel.add(checkDontShowOnStartUp, "w 100%, h 80px, wrap");
		
		if (!calledFromMenu) {
			panel.add(labelInfoCallFromMenu);
		}
		
		return panel;
	}
	
	private JPanel buildCommandPanel() {
        JPanel panel = new JPanel(new MigLayout("right, hidemode 3"));
        
        buttonOK.setName("buttonOK");
        panel.add(buttonOK);
        buttonOK.addActionListener(e -> {
        	closeAction();
        });
        
        return panel;
    }
	
	private void closeAction() {
		// The save is skipped only if a caller has disabled the public checkbox, which leaves the
		// stored setting untouched.
		if (checkDontShowOnStartUp.isEnabled()) {
			UserSettings userSettings = UserSettings.load();
			userSettings.setDontShowDataPrivacyPolicy2018OnStartUp(checkDontShowOnStartUp.isSelected());
			try {
				userSettings.save();
			}
			catch (Exception e) {
				// A failed save is logged and shown to the user, and the dialog is still closed
				// below.
				log.error("Speicherung Einstellungen wg. Datenschutzhinweis beim Start nicht mehr anzeigen", e);
				JOptionPane.showMessageDialog(window, e.getLocalizedMessage(), window.getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}
		
		window.dispose();
	}
		
}
