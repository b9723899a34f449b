package com.talronor.elster.kernel.elsterxml;

/**
 * Unterstützung einer Klasse für ein ELforms Attribut.
 */
public class ElsterXmlAttribute {

    /**
     * Wert ist fest.
     */
    public static final int VALUETYP_FIXED = 0;

    /**
     * Wert stammt aus Eingabe.
     */
    public static final int VALUETYP_DATA = 1;

    /**
     * Namen des Attibut.
     */
    private String name = "";

    /**
     * Ermittlung des Wertes.
     */
    private int typ = VALUETYP_FIXED;

    /**
     * Wert bzw Schlüssel zum Wert.
     */
    private String value = "";


    /**
     * Einsetzen der Werte des Attribut.
     * @param newname
     * @param newtyp
     * @param newvalue
     */
    public ElsterXmlAttribute(String newname, int newtyp, String newvalue) {
        // typ is not checked. Only VALUETYP_FIXED and VALUETYP_DATA produce an attribute in
        // ElsterXmlBuilder, where DATA treats value as a key into the data map.
        this.name = newname;
        this.typ = newtyp;
        this.value = newvalue;
    }

    /**
     * Abfrage des Namen des Attributs.
     * @return
     */
    public String getName() {
        return this.name;
    }

    /**
     *  Abfrage des Wertes bzw des Schlüssels zum Wert.
     * @return
     */
    public String getValue() {
        return this.value;
    }

    /**
     * Abfrage der Art der Wertermittlung.
     * @return
     */
    public int getTyp() {
        return this.typ;
    }
}
