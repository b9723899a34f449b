/*
 * Turns a form-server document into the zm payload element of a recapitulative statement. Head
 * fields from the parser fill year, quarter, VAT id, the three flags and the company address. Each
 * data row becomes one Meldung carrying VAT id, amount and kind. The parser is created once in the
 * constructor and is read only by build.
 */
package com.talronor.elster.kernel.builders;

import com.talronor.elster.kernel.elsterxml.ElsterXmlDocumentBasic;
import com.talronor.elster.kernel.parsers.ZMFormularServerFormatParser;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Erstellt aus einem Dokument im Format des Formularservers die Nutzdaten der Zusammenfassenden
 * Meldung (Element zm).
 */
public class ZMPartBuilder {

    private final ZMFormularServerFormatParser parser;
    private final Namespace ns = Namespace.getNamespace(ElsterXmlDocumentBasic.ELSTER_XML_NS);

    public ZMPartBuilder(Document doc) {
        this.parser = new ZMFormularServerFormatParser(doc);
    }

    public Element build() {
        // Elements are appended in this sequence and keep that order when the document is written.
        Element zm = new Element("zm", ns);
        zm.setAttribute("version", "000005");
        zm.addContent(element("Jahr", parser.getHeadEntry("jahr")));
        // The form's quarter field is what fills Zeitraum.
        zm.addContent(element("Zeitraum", parser.getHeadEntry("quartal")));
        zm.addContent(element("UStIdNr", parser.getHeadEntry("ustidnr")));
        zm.addContent(element("Berichtigung", parser.getHeadEntry("berichtigung")));
        zm.addContent(element("Anzeige", parser.getHeadEntry("anzeige")));
        zm.addContent(element("Widerruf", parser.getHeadEntry("widerruf")));

        Element unternehmer = new Element("Unternehmer", ns);
        unternehmer.addContent(element("Name", parser.getHeadEntry("Uname")));
        unternehmer.addContent(element("Strasse", parser.getHeadEntry("Ustrasse")));
        unternehmer.addContent(element("Hausnummer", parser.getHeadEntry("Uhausnr")));
        unternehmer.addContent(element("PLZ", parser.getHeadEntry("Uplz")));
        unternehmer.addContent(element("Ort", parser.getHeadEntry("Uort")));
        zm.addContent(unternehmer);

        // je Zeile des Formulars eine Meldung
        for (Element datarow : parser.getEntries()) {
            // Rows are taken in the order getEntries returns them; an empty row list yields a zm
            // element with only the head fields and the Unternehmer block.
            Element meldung = new Element("Meldung", ns);
            meldung.addContent(element("UStIdNr", parser.getEntry(datarow, "ustidnr")));
            meldung.addContent(element("Betrag", parser.getEntry(datarow, "betrag")));
            meldung.addContent(element("Art", parser.getEntry(datarow, "umsatz_art")));
            zm.addContent(meldung);
        }
        // Returned without a parent, so a caller can place it under Nutzdaten, as ElsterXmlBuilder
        // does after detaching it.
        return zm;
    }

    private Element element(String name, String value) {
        // Same namespace as zm, so child elements do not fall into the empty namespace.
        return new Element(name, ns).setText(value);
    }
}
