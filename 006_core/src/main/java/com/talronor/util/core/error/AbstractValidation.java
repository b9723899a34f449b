/*
 * Subclasses implement validate and record findings with addMessage into an ErrorList that callers
 * read through getMessages.
 */
package com.talronor.util.core.error;

/**
 * Clase abstracta para realizar validaciones.
 */
public abstract class AbstractValidation {

	protected ErrorList messages = new ErrorList();
	
	public ErrorList getMessages() {
		return messages; 
	}
	
	protected void clearMessages() {
		// Without this call, entries from earlier validate runs stay in the list.
		messages.clear();
	}
	
	protected void addMessage(ErrorLevel level, String type, String message) {
		messages.add(new ErrorInfo(level, type, message));
	}
	
	public abstract void validate() throws Exception;
	 
}
