/*
 * Shows a progress bar above a read-only, scrollable log, with an OK button below, sized by pack
 * and centred on screen. The three setters can be called from any thread: each wraps its Swing
 * change in invokeLater, so the updates run on the event dispatch thread in the order they were
 * posted.
 */
package com.talronor.util.update.installer.views;

import com.talronor.util.update.installer.resources.TextResources;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Fortschrittsfenster des Update-Installers mit Protokoll der einzelnen Schritte.
 * Die Aktualisierungen kommen aus dem Installationsthread und werden im Event-Dispatch-Thread
 * ausgeführt.
 */
public class ProgressView extends JFrame {

	private static final long serialVersionUID = 1L;

	public JButton buttonOk = new JButton(TextResources.localize("button.ok"));
	public JProgressBar progressBar = new JProgressBar();

	private JTextArea textLog = new JTextArea();

	public ProgressView() {
		setTitle(TextResources.localize("app.title"));
		// Closing the window through its frame does nothing, so it stays until code hides or
		// disposes it.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		textLog.setEditable(false);
		JScrollPane scrollLog = new JScrollPane(textLog);
		scrollLog.setPreferredSize(new Dimension(640, 360));

		JPanel panelButtons = new JPanel();
		panelButtons.add(buttonOk);

		getContentPane().setLayout(new BorderLayout(5, 5));
		getContentPane().add(progressBar, BorderLayout.NORTH);
		getContentPane().add(scrollLog, BorderLayout.CENTER);
		getContentPane().add(panelButtons, BorderLayout.SOUTH);
		pack();
		// Runs after pack so the centring uses the final window size.
		setLocationRelativeTo(null);
	}

	/**
	 * Hängt eine Zeile an das Protokoll an und zeigt das Ende des Protokolls.
	 */
	public void setLogEntry(String text) {
		SwingUtilities.invokeLater(() -> {
			textLog.append(text + "\n");
			// Moving the caret to the end of the document scrolls the log to the newest line.
			textLog.setCaretPosition(textLog.getDocument().getLength());
		});
	}

	public void setProgressMax(int max) {
		SwingUtilities.invokeLater(() -> progressBar.setMaximum(max));
	}

	public void setProgress(int value) {
		SwingUtilities.invokeLater(() -> progressBar.setValue(value));
	}

}
