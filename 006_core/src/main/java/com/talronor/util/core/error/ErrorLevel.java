package com.talronor.util.core.error;

/**
 * Clases ENUM para especificar los niveles que se consideran en un error negativo de validación o de caracter genérico 
 * desde lo menos importante a lo más importante.
 */
public enum ErrorLevel {
	NONE, INFO, HINT, WARN, ERROR, EXCEPTION
}
