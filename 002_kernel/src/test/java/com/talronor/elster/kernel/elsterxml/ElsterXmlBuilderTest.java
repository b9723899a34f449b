/*
 * Writes a UStVA with the FORMAT_2021 structure through ElsterXmlBuilder and reads the file back.
 * The test checks that values lose surrounding spaces and that blank optional fields are left out.
 * Zero-valued numeric fields must be left out as well.
 */
package com.talronor.elster.kernel.elsterxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talronor.elster.kernel.elsterxml.ustva.ElsterXmlUStVA;
import com.talronor.elster.kernel.elsterxml.ustva.StructureFormat;
import com.talronor.elster.kernel.helpers.XmlHelper;
import com.talronor.elster.kernel.models.ElsterDataEntry;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die vom Builder geschriebene UStVA-XML: Werte ohne Auffüllzeichen, leere optionale Angaben
 * entfallen (Zahlenfelder auch bei Wert 0).
 */
class ElsterXmlBuilderTest {

    private static final String NS_2024 = "http://finkonsens.de/elster/elsteranmeldung/ustva/v2024";

    @TempDir
    Path tmp;

    /**
     * Fresh map for each test instance, keyed by the builder's field names, including the Elster#,
     * NS# and Xsd# prefixed keys.
     */
    private final Map<String, ElsterDataEntry> data = new HashMap<>();

    private void put(String key, String value) {
        data.put(key, ElsterDataEntry.create(key, value));
    }

    @Test
    void leereOptionaleAngabenEntfallenUndWerteSindGetrimmt() throws Exception {
        put("Elster#Verfahren", "ElsterAnmeldung");
        put("Elster#Datenart", "UStVA");
        put("Elster#Vorgang", "send-NoSig");
        put("TestMerker", "");
        put("HerstellerID", "00539");
        put("DatenLieferant", "Muster GmbH");
        put("NS#Anmeldungssteuern", NS_2024);
        put("Xsd#Version", "2024");
        // The padding around 1000 must vanish from the output, because ElsterDataEntry.create
        // trims on creation.
        put("Kz81", "   1000 ");
        // Only spaces, so the value is trimmed to empty and Kz21 must be absent.
        put("Kz21", "    ");
        put("Unternehmer#Name", " Muster GmbH   ");
        // 00000 parses as BigDecimal zero, so isEmptyNum is true and the PLZ element must be
        // omitted.
        put("Unternehmer#PLZ", "00000");

        File out = tmp.resolve("ustva.xml").toFile();
        // saveTo writes the finished XML into the temp directory, and the test reloads it with
        // XmlHelper.loadXml instead of inspecting the in-memory tree.
        new ElsterXmlBuilder(data, ElsterXmlUStVA.create(StructureFormat.FORMAT_2021)).saveTo(out);

        Namespace el = Namespace.getNamespace(ElsterXmlBuilder.ELSTER_XML_NS);
        Namespace ns = Namespace.getNamespace(NS_2024);
        // Walks root, DatenTeil, Nutzdatenblock and Nutzdaten in the ELSTER namespace, then
        // switches to the namespace given under NS#Anmeldungssteuern for the payload.
        Element steuerfall = XmlHelper.loadXml(out).getRootElement().getChild("DatenTeil", el)
                .getChild("Nutzdatenblock", el).getChild("Nutzdaten", el)
                .getChild("Anmeldungssteuern", ns).getChild("Steuerfall", ns);
        Element ustva = steuerfall.getChild("Umsatzsteuervoranmeldung", ns);
        Element unternehmer = steuerfall.getChild("Unternehmer", ns);

        assertEquals("1000", ustva.getChildText("Kz81", ns));
        assertNull(ustva.getChild("Kz21", ns));
        assertEquals("Muster GmbH", unternehmer.getChildText("Name", ns));
        assertNull(unternehmer.getChild("PLZ", ns));
        // No Berater keys were given, so that block must not be written at all.
        assertNull(steuerfall.getChild("Berater", ns));
    }
}
