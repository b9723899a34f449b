/*
 * Shows an ErrorList in a single JOptionPane. The static showMessageDialog builds an instance,
 * takes the icon type from the list's highest level, joins the messages into the text, and returns
 * a code telling whether any ERROR or EXCEPTION entry was present.
 */
package com.talronor.util.core.error;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Clase para generar un dialog a partir de una lista con información de errores y sus niveles.
 * 
 */
public class SimpleErrorDialog {

	/**
	 * NONE means the list was empty and no dialog appeared; SKIP means a dialog was shown without
	 * ERROR or EXCEPTION entries; ERR covers the rest.
	 */
	public static final int NONE = 0;
	public static final int SKIP = 1;
	public static final int ERR = 2;

	public static int showMessageDialog(Component parentComponent, ErrorList messages, String title) {
		if(messages.size() == 0) {
			return NONE;
		}
		
		SimpleErrorDialog displayer = new SimpleErrorDialog(messages);
		int messageType = displayer.getMessageTypOnErrorLevel();
		// The modal dialog blocks until it is closed, so the code is returned only afterward.
		JOptionPane.showMessageDialog(parentComponent, displayer.buildMessageDisplay(), title, messageType);
		if(messages.hasErrorWith(ErrorLevel.ERROR) || messages.hasErrorWith(ErrorLevel.EXCEPTION)) {
			return ERR;			
		} 
		
		return SKIP;
	}

	private ErrorList messages = null;

	public SimpleErrorDialog(ErrorList messages) {
		this.messages = messages;
	}

	protected int getMessageTypOnErrorLevel() {
		ErrorLevel highestLevel = this.messages.getHighestLevel();
		// ERROR and EXCEPTION get the error icon, WARN the warning icon, INFO and HINT the
		// information icon, and NONE a plain message.
		if (highestLevel.compareTo(ErrorLevel.WARN) > 0) {
			return JOptionPane.ERROR_MESSAGE;
		} else if (highestLevel.compareTo(ErrorLevel.WARN) == 0) {
			return JOptionPane.WARNING_MESSAGE;
		} else if (highestLevel.compareTo(ErrorLevel.WARN) < 0 && highestLevel.compareTo(ErrorLevel.NONE) > 0) {
			return JOptionPane.INFORMATION_MESSAGE;
		}
		
		return JOptionPane.PLAIN_MESSAGE;
	}

	protected String buildMessageDisplay() {
		StringBuffer sb = new StringBuffer();
		for (ErrorInfo item : messages) {
			// A blank line follows each message; detail and solutionHint are not shown.
			sb.append(item.getMessage()).append("\n\n");
		}

		return sb.toString();
	}

}
