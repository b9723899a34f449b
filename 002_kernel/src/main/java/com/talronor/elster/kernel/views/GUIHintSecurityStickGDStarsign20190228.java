/*
 * Builds a modal notice dialog about a security stick, with read-only hint text and a checkbox to
 * suppress the notice at start-up. The caller constructs it, calls initUI with an owner window or
 * null, and then shows the window. A null owner means start-up and adds a label saying the notice
 * can be opened from the menu. OK and the window's close button both end in closeAction, which
 * stores the checkbox state in UserSettings, reports a failed save and disposes the dialog.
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

/**
 * Info-Dialog mit Hinweisen zum Sicherheitsstick G&D Starsign Version 2019-02-28
 */
public class GUIHintSecurityStickGDStarsign20190228 {

	private static final Logger log = LoggerFactory.getLogger(GUIHintSecurityStickGDStarsign20190228.class);

	/**
	 * Created in initUI. closeAction uses it for the error message and for dispose, so initUI has
	 * to run before any close.
	 */
	public JDialog window;
	public final JLabel labelHint = new JLabel(Message.localize("hint.security.stick.gd.starsign.20190228.label"));
	public final JTextArea textHint = new JTextArea();
	public final JCheckBox checkDontShowOnStartUp = new JCheckBox(Message.localize("dont.show.security.stick.gd.starsign.20190228.at.start.label"));
	public final JButton buttonOK = new JButton(Message.localize("ok.button"));

	private boolean calledFromMenu = false;

	public GUIHintSecurityStickGDStarsign20190228() {}

	public void initUI(Window parent) {
		// Assigned before buildInfoPanel runs, because buildInfoPanel uses it to decide whether to
		// add the menu hint.
		calledFromMenu = parent != null;

		window = new JDialog(parent);
		window.setTitle(Message.localize("hint.security.stick.gd.starsign.20190228.title"));
		window.setResizable(true);
		window.setModal(true);
		// Default closing is turned off so the listener below can save the start-up choice first.
		window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeAction();
			}
		});

		GuiHelper.setWindowIcon(window);
		window.getContentPane().setLayout(new MigLayout());

		// The info panel takes the full width and height, while the button row below is fixed at
		// 80 px high.
		window.getContentPane().add(buildInfoPanel(), "w 100%, h 100%, span, wrap");
		window.getContentPane().add(buildCommandPanel(), "w 100%, h 80px, span, wrap");

		window.setPreferredSize(new Dimension(640, 480));
		window.setMinimumSize(new Dimension(520, 400));
		window.pack();

		GuiHelper.centerWindow(window);
	}

	private JPanel buildInfoPanel() {
		JPanel panel = new JPanel(new MigLayout());

		labelHint.setName("labelHint");
		panel.add(labelHint, "w 100%, wrap");

		textHint.setName("textHint");
		textHint.setEditable(false);
		textHint.setLineWrap(true);
		textHint.setWrapStyleWord(true);
		textHint.setText(Message.localize("hint.security.stick.gd.starsign.20190228.text"));

		JScrollPane scrollPane = new JScrollPane(textHint);
		panel.add(scrollPane, "w 100%, h 100%, wrap");

		checkDontShowOnStartUp.setName("checkDontShowOnStartUp");
		// Shows the stored choice, so a dialog opened from the menu shows whether the notice is
		// currently suppressed.
		checkDontShowOnStartUp.setSelected(UserSettings.load().isDontShowSecurityStickGDStarsign20190228OnStartUp());
		panel.add(checkDontShowOnStartUp, "w 100%, h 80px, wrap");

		if (!calledFromMenu) {
			JLabel labelInfoCallFromMenu = new JLabel(Message.localize("security.stick.hint.showable.from.menu.label"));
			labelInfoCallFromMenu.setName("labelInfoCallFromMenu ");
			panel.add(labelInfoCallFromMenu, "w 100%, wrap");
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
		// Skipped only if a caller has disabled the public checkbox. Otherwise the state is
		// written on every close, changed or not.
		if (checkDontShowOnStartUp.isEnabled()) {
			UserSettings userSettings = UserSettings.load();
			userSettings.setDontShowSecurityStickGDStarsign20190228OnStartUp(checkDontShowOnStartUp.isSelected());
			try {
				userSettings.save();
			}
			catch (Exception e) {
				log.error("Speicherung Benutzereinstellungen wg. Sicherheitsstick G&D Starsing 2019-02-28 beim Start nicht mehr anzeigen", e);
				JOptionPane.showMessageDialog(window, e.getLocalizedMessage(), window.getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}

		// Reached whether or not the save worked, after any error message has been closed.
		window.dispose();
	}
}
