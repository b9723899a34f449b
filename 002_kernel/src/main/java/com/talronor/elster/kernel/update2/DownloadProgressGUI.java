/*
 * Shows a small frame with a progress bar and a fixed label while the update downloads.
 * AppUpdateHttp creates it, feeds values through setProgress and setProgressMax, and disposes it
 * when done. The user cannot close the window, and main opens it alone in indeterminate mode.
 */
package com.talronor.elster.kernel.update2;

import com.talronor.elster.kernel.helpers.GuiHelper;
import com.talronor.elster.kernel.resources.Message;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * Anzeige des Download-Fortschritts
 *
 */
public class DownloadProgressGUI
  extends JFrame
{

  /**
   * Starts with range 0..100, matching the percent values download() passes.
   */
  public JProgressBar progressBar =
  	new JProgressBar(0, 100);

  public DownloadProgressGUI() {
  	initComponents();
	}

  private void initComponents() {
  	setTitle(Message.localize("download.progress.frame.title"));
	  setResizable(true);
	  GuiHelper.setWindowIcon(this);

		// Ignoring the close button keeps the window up until the caller disposes it.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setLayout(new BorderLayout());

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.add(progressBar);
		panel.add(new JLabel(Message.localize("download.of.update.file")));
		add(panel, BorderLayout.CENTER);

		pack();
		GuiHelper.centerWindow(this);
  }

  public void setProgress(int value) {
  	progressBar.setValue(value);
  }

  public void setProgressMax(int value) {
  	progressBar.setMaximum(value);
  }

  public void startProgressLoop() {
  	progressBar.setIndeterminate(true);
  }

  public void endProgressLoop() {
  	progressBar.setIndeterminate(false);
  }

  /**
   * Preview entry point: unlike normal use, closing this window ends the JVM.
   */
  public static void main(String[] arg) {
  	DownloadProgressGUI view = new DownloadProgressGUI();
  	view.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  	view.startProgressLoop();
  	view.setVisible(true);
  }
} // DownloadProgressGUI
