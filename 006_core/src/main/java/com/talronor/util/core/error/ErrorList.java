package com.talronor.util.core.error;

import java.util.ArrayList;

/**
 * Clase contenedora/auxiliar con una lista de errores que deberá tener la lista de mensajes de errores,
 * la clase en sí misma únicamente proporcional métodos útiles para consultar y trabajar sobre los mensajes
 * contenidos.
 */
public class ErrorList extends ArrayList<ErrorInfo> {

	/**
	 * Devuelve el nivel con mayor prioridad
	 */
	public ErrorLevel getHighestLevel() {
		ErrorLevel highestLevel = ErrorLevel.NONE; 
		for(ErrorInfo message : this) {
			if(highestLevel.compareTo(message.getLevel()) < 0) {
				highestLevel = message.getLevel();
			}
		}
		
		return highestLevel;
	}
	
	public boolean hasErrorWith(ErrorLevel level) {
		for (ErrorInfo item : this) {
			if(item.getLevel().equals(level)) {
				return true;
			}
		}
		
		return false;
	}
}
