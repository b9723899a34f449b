package com.talronor.elster.kernel.elsterxml;

public class ProducerIdValues {
    /**
     * Hersteller ID des Produkts.
     */
    public static final String TALRONOR = "<HERSTELLER_ID>";

    /**
     * Test Hersteller ID.
     */
    public static final String TEST = "74931";

    /**
     * Constants only, not instantiable.
     */
    private ProducerIdValues() {
    }
}
