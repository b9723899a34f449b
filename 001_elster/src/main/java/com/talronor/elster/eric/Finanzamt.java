/*
 * Holds a tax office's federal number and its name; both fields are final and are set once by the
 * constructor.
 */
package com.talronor.elster.eric;

/**
 * Finanzamt mit Bundesfinanzamtsnummer und Name.
 */
public class Finanzamt {

	private final String id;
	private final String name;

	public Finanzamt(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
