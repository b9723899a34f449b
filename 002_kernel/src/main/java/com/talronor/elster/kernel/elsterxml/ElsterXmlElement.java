package com.talronor.elster.kernel.elsterxml;

import java.util.List;

/**
 * Unterstützungsklasse für ein ELforms XML-Element.
 *
 *
 */
public class ElsterXmlElement {

    /**
     * AlphaNummerischer Datentyp.
     */
    public static final int ALPHANUM = 1;

    /**
     * Nummerischer Datentyp.
     */
    public static final int NUM = 2;

    /**
     * abweichender Namensraum.
     */
    private String srcNamespace = "";

    /**
     * Name des Elements.
     */
    private String name = "";

    /**
     * Wert enthalten oder nur Name und Unterelemente.
     */
    private String srcValue = "";

    /**
     * Feld darf leer sein.
     */
    private boolean optional = false;

    /**
     * Art des Datentyps
     */
    private int datatyp = ALPHANUM;

    /**
     * Attribute des Elements. Default ist kein Attribut vorhanden.
     */
    private List<ElsterXmlAttribute> attr = null;

    /**
     * Unterelemente von diesem Element. Default ist kein Unterelement vorhanden.
     */
    private List<ElsterXmlElement> subElem = null;

    /**
     * Besetzen eines Elements.
     *
     * @param newname Elementname
     */
    public ElsterXmlElement(final String newname) {
        // An element without a value key: a required container for subelements.
        this(newname, "");
    }

    /**
     * Besetzen eines Elements ohne Wert.
     *
     * @param newname Elementname
     * @param newOpt  Element darf leer sein
     */
    public ElsterXmlElement(final String newname, final boolean newOpt) {
        // An optional container. ElsterXmlBuilder drops it when no subelement has a value.
        this(newname, "", newOpt);
    }

    /**
     * Besetzen eines Elements.
     *
     * @param newname     Elementname
     * @param newsrcvalue Schlüssel für Elementwert
     */
    public ElsterXmlElement(final String newname, final String newsrcvalue) {
        this(newname, newsrcvalue, false);
    }

    /**
     * Besetzen eines Elements mit Typ bezogenen Wert.
     *
     * @param newname     Elementname
     * @param newsrcvalue Schlüssel für Elementwert
     * @param typ         Typangabe für den Datentyp.
     */
    public ElsterXmlElement(final String newname, final String newsrcvalue, final int typ) {
        // The type only affects the emptiness check, and that check only applies to optional
        // elements.
        this(newname, newsrcvalue, false, typ);
    }

    /**
     * Besetzen eines Elements.
     *
     * @param newname     Elementname
     * @param newsrcvalue Schlüssel für Elementwert
     * @param newopt      Element darf leer sein
     */
    public ElsterXmlElement(final String newname, final String newsrcvalue, final boolean newopt) {
        // Defaults to ALPHANUM, so emptiness is tested with isEmptyAlphaNum.
        this(newname, newsrcvalue, newopt, ALPHANUM);
    }

    /**
     * Besetzen eines Elements mit Typ bezogenen Wert.
     *
     * @param newname     Elementname
     * @param newsrcvalue Schlüssel für Elementwert
     * @param newopt      Element darf leer sein
     * @param typ         Typangabe für den Datentyp.
     */
    public ElsterXmlElement(final String newname, final String newsrcvalue, final boolean newopt, final int typ) {
        // All constructors end here. The defaults are srcValue "", optional false and datatyp
        // ALPHANUM.
        this.name = newname;
        this.srcValue = newsrcvalue;
        this.optional = newopt;
        // null means no attributes and no subelements. ElsterXmlBuilder checks for null before
        // iterating.
        this.attr = null;
        this.subElem = null;
        this.datatyp = typ;
    }

    /**
     * Abfrage des Namen.
     *
     * @return Name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Abfrage des Attributnamens bei der Werteauswahl.
     *
     * @return Wert
     */
    public String getSrcValue() {
        return this.srcValue;
    }

    /**
     * Abfrage der Optional-Eigenschaft.
     *
     * @return Optional
     */
    public boolean isOptional() {
        return this.optional;
    }

    /**
     * Ermittlung des Datentyps. Standard ist Alphanum.
     *
     * @return Datentyp
     */
    public int getDataTyp() {
        // ElsterXmlBuilder only compares against NUM, so any other value behaves like ALPHANUM.
        return this.datatyp;
    }

    /**
     * Abfrage aller Attribute bei diesem Element.
     *
     * @return Liste der Attribute oder null
     */
    public List<ElsterXmlAttribute> getAttr() {
        return this.attr;
    }

    /**
     * Setzen der Attribute dieses Elements.
     *
     * @param newattr Liste der Attribute
     */
    public void setAttr(final List<ElsterXmlAttribute> newattr) {
        // The list is stored as passed. Later changes to it show up in this element.
        this.attr = newattr;
    }

    /**
     * Abfrage der Unterelemente dieses Elements.
     *
     * @return Liste der Unterelemente
     */
    public List<ElsterXmlElement> getSubElements() {
        return this.subElem;
    }

    /**
     * Setzen der Unterelemente bei diesem Element.
     *
     * @param newsub Liste aller Unterelemente
     */
    public void setSubElements(final List<ElsterXmlElement> newsub) {
        // The list is stored as passed. null means no subelements.
        this.subElem = newsub;
    }

    /**
     * Abfrage des abweichenden Namensraum.
     *
     * @return Namensraum
     */
    public String getNamespace() {
        return this.srcNamespace;
    }

    /**
     * Setzen des abweichenden Namensraum.
     *
     * @param newNamespace Namensraum
     */
    public void setNamespace(String newNamespace) {
        // The value is a data key that ElsterXmlBuilder resolves to a URI, not the URI itself.
        this.srcNamespace = newNamespace;
    }
}
