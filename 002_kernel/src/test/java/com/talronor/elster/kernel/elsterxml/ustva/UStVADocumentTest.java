package com.talronor.elster.kernel.elsterxml.ustva;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talronor.functionalstandards.jdom2.DocumentUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.junit.jupiter.api.Test;

/**
 * Anhebung alter UStVA-Dokumente (Namensraum 2002) auf ELSTER v11 und die Anmeldungssteuern des
 * Jahres.
 */
class UStVADocumentTest {

    private static final String ALT = "<Elster xmlns=\"http://www.elster.de/2002/XMLSchema\">"
            + "<TransferHeader version=\"8\"><DatenArt>UStVA</DatenArt></TransferHeader>"
            + "<DatenTeil><Nutzdatenblock><NutzdatenHeader version=\"9\"><NutzdatenTicket>1</NutzdatenTicket></NutzdatenHeader>"
            + "<Nutzdaten><Anmeldungssteuern art=\"UStVA\" version=\"200701\">"
            + "<DatenLieferant><Name>Muster GmbH</Name></DatenLieferant><Erstellungsdatum>20220210</Erstellungsdatum>"
            + "<Steuerfall><Umsatzsteuervoranmeldung><Kz90>1</Kz90><Kz81>1000</Kz81><Steuernummer>2115081508150</Steuernummer>"
            + "<Jahr>2022</Jahr><Zeitraum>01</Zeitraum></Umsatzsteuervoranmeldung></Steuerfall>"
            + "</Anmeldungssteuern></Nutzdaten></Nutzdatenblock></DatenTeil></Elster>";

    @Test
    void altesDokumentWirdAufV11UndJahresversionAngehoben() throws Exception {
        UStVADocument doc = new UStVADocument(DocumentUtils.readToDocument(ALT));

        doc.upgradeXml();

        Document d = doc.getDocument();
        Namespace v11 = Namespace.getNamespace("http://www.elster.de/elsterxml/schema/v11");
        Namespace v2022 = Namespace.getNamespace("http://finkonsens.de/elster/elsteranmeldung/ustva/v2022");
        Element root = d.getRootElement();
        assertEquals(v11, root.getNamespace());
        assertEquals("11", root.getChild("TransferHeader", v11).getAttributeValue("version"));
        Element ndb = root.getChild("DatenTeil", v11).getChild("Nutzdatenblock", v11);
        assertEquals("11", ndb.getChild("NutzdatenHeader", v11).getAttributeValue("version"));

        Element anm = ndb.getChild("Nutzdaten", v11).getChild("Anmeldungssteuern", v2022);
        assertEquals("2022", anm.getAttributeValue("version"));
        assertNull(anm.getAttribute("art"));
        assertEquals(List.of("Erstellungsdatum", "DatenLieferant", "Steuerfall"), namen(anm));
        Element ustva = anm.getChild("Steuerfall", v2022).getChild("Umsatzsteuervoranmeldung", v2022);
        assertEquals(List.of("Jahr", "Zeitraum", "Steuernummer", "Kz81", "Kz90"), namen(ustva));
    }

    /** Dasselbe Dokument mit Präfix e: für den Namensraum 2002 an allen Elementen. */
    @Test
    void dokumentMitPraefixWirdAngehoben() throws Exception {
        String mitPraefix = ALT.replace("</", "\u0000").replace("<", "<e:").replace("\u0000", "</e:")
                .replace("xmlns=", "xmlns:e=");
        UStVADocument doc = new UStVADocument(DocumentUtils.readToDocument(mitPraefix));

        doc.upgradeXml();

        Namespace v11 = Namespace.getNamespace("http://www.elster.de/elsterxml/schema/v11");
        Element root = doc.getDocument().getRootElement();
        assertEquals(v11, root.getNamespace());
        assertEquals("11", root.getChild("TransferHeader", v11).getAttributeValue("version"));
    }

    private static List<String> namen(Element e) {
        return e.getChildren().stream().map(Element::getName).collect(Collectors.toList());
    }
}
