/*
 * Holds a federal state's ELSTER number and its name; both fields are final and are set once by
 * the constructor.
 */
package com.talronor.elster.eric;

/**
 * Bundesland (Finanzamt-Land) mit ELSTER-Landesnummer und Name.
 */
public class Bundesland {

	private final String id;
	private final String name;

	public Bundesland(String id, String name) {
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
