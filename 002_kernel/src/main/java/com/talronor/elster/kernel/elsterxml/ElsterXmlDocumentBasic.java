package com.talronor.elster.kernel.elsterxml;

import com.talronor.functionalstandards.jdom2.ElementUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jdom2.Document;

/**
 * Gemeinsame Klasse für alle Elster-Dokumentklassen (Anmeldung, Rückmeldung, ...).
 *
 */
public class ElsterXmlDocumentBasic {

    /**
     * Standardnamensraum für die Anmeldung.
     */
    public static final String ELSTER_XML_NS = "http://www.elster.de/elsterxml/schema/v11";

    /**
     * Alter Namensraum.
     */
    public static final String ELSTER_XML_NS_OLD = "http://www.elster.de/2002/XMLSchema";

    /**
     * Codierung der Zeichen in einer Textdatei.
     */
    public static final Charset ENCODING = StandardCharsets.UTF_8;

    /**
     * Zugrundeliegendes XML Dokument.
     */
    protected Document document;

//  ################## Konstruktor #################

    /**
     * Konstruktor mit Übergabe des Dokumentobjekts.
     *
     * @param newdoc Dokumentobjekt
     */
    public ElsterXmlDocumentBasic(final Document newdoc) {
        // No null check here. Every getter below dereferences document and its root element.
        this.document = newdoc;
    }

//  ################## Abfragen #################

    /**
     * Abfrage des zugrundeliegenden Dokuments.
     *
     * @return Dokument
     */
    public Document getDocument() {
        return this.document;
    }

    /**
     * Abfrage der DatenArt aus TransferHeader.
     *
     * @return String
     */
    public String getDatenArt() {
        // The path is relative to the root element, and "" is passed as the default text for a
        // missing node.
        return ElementUtils.textOf(ElementUtils.nodeOfPath(this.document.getRootElement(), "TransferHeader/DatenArt"), "");
    }

    /**
     * Abfrage des Testmerkers aus TransferHeader.
     *
     * @return Testmerker
     */
    public String getTestmerker() {
        // The same path lookup as getDatenArt, with "" as the default text.
        return ElementUtils.textOf(ElementUtils.nodeOfPath(this.document.getRootElement(), "TransferHeader/Testmerker"), "");
    }

    /**
     * Abfrage des DatenLieferant aus TransferHeader.
     *
     * @return DatenLieferant
     */
    public String getDatenLieferantTransferHeader() {
        // This reads the DatenLieferant element under TransferHeader, not a map key.
        return ElementUtils.textOf(
                ElementUtils.nodeOfPath(this.document.getRootElement(), "TransferHeader/DatenLieferant"), "");
    }

    /**
     * Abfrage des Hersteller Id.
     *
     * @return Hersteller Id
     */
    public String getHerstellerIDTransferHeader() {
        // The same lookup pattern, with "" as the default text.
        return ElementUtils.textOf(
                ElementUtils.nodeOfPath(this.document.getRootElement(), "TransferHeader/HerstellerID"), "");
    }
}
