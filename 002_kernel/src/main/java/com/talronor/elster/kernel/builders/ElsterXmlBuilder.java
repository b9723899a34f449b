/*
 * Wraps an already built payload element into the ELSTER envelope and lets XmlHelper.makeElsterXml
 * add the TransferHeader. build assembles the NutzdatenHeader from the ElsterParameter fields and
 * moves the payload under Nutzdaten. It then hands the document to makeElsterXml together with a
 * map of procedure, data type, vorgang, test marker, producer id and data supplier.
 */
package com.talronor.elster.kernel.builders;

import com.talronor.elster.kernel.elsterxml.ElsterXmlDocumentBasic;
import com.talronor.elster.kernel.helpers.XmlHelper;
import com.talronor.elster.kernel.models.ElsterDataEntry;
import com.talronor.elster.kernel.parameters.ElsterParameter;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Erstellt das vollständige Elster-Dokument um fertige Nutzdaten (z.B. der ZM). Der TransferHeader
 * wird wie bei der UStVA über ERiC erzeugt (XmlHelper.makeElsterXml).
 */
public class ElsterXmlBuilder {

    private final ElsterParameter param;
    private final Element nutzdaten;
    /**
     * Every envelope element is created in this namespace through element(), so no child ends up
     * in the empty namespace.
     */
    private final Namespace ns = Namespace.getNamespace(ElsterXmlDocumentBasic.ELSTER_XML_NS);

    public ElsterXmlBuilder(ElsterParameter param, Element nutzdaten) {
        this.param = param;
        this.nutzdaten = nutzdaten;
    }

    public String build() throws Exception {
        // Children are added in this sequence and are written to the XML in the same order.
        Element ndh = new Element("NutzdatenHeader", ns).setAttribute("version", "11");
        ndh.addContent(element("NutzdatenTicket", param.ticket));
        ndh.addContent(element("Empfaenger", param.empfaengerZiel).setAttribute("id", param.empfaengerId));
        Element hersteller = new Element("Hersteller", ns);
        hersteller.addContent(element("ProduktName", param.productName));
        hersteller.addContent(element("ProduktVersion", param.productVersion));
        ndh.addContent(hersteller);
        ndh.addContent(element("DatenLieferant", param.datenLieferant));

        Element ndb = new Element("Nutzdatenblock", ns);
        ndb.addContent(ndh);
        // detach takes the payload out of any current parent, since JDOM rejects adding an element
        // that already has one; a second build therefore moves it out of the earlier result.
        ndb.addContent(new Element("Nutzdaten", ns).addContent(nutzdaten.detach()));

        Element elster = new Element("Elster", ns);
        elster.addContent(new Element("DatenTeil", ns).addContent(ndb));

        // ElsterDataEntry.create trims each value and turns null into an empty string, so a
        // parameter left unset becomes an empty entry rather than a null.
        Map<String, ElsterDataEntry> data = new HashMap<>();
        data.put("Elster#Verfahren", ElsterDataEntry.create("Elster#Verfahren", param.verfahren));
        data.put("Elster#Datenart", ElsterDataEntry.create("Elster#Datenart", param.datenArt));
        data.put("Elster#Vorgang", ElsterDataEntry.create("Elster#Vorgang", param.vorgang));
        data.put("TestMerker", ElsterDataEntry.create("TestMerker", param.testmerker));
        data.put("HerstellerID", ElsterDataEntry.create("HerstellerID", param.producerId));
        data.put("DatenLieferant", ElsterDataEntry.create("DatenLieferant", param.datenLieferant));
        return XmlHelper.makeElsterXml(new Document(elster), data);
    }

    private Element element(String name, String value) {
        // setText stores the value as character content, so JDOM escapes markup characters when
        // the document is written.
        return new Element(name, ns).setText(value);
    }
}
