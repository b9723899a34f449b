/*
 * Checks the ZM path: a form-server file placed in the ZM directory is picked up by ModelMain's
 * file list, turned into ELSTER XML and checked when moved to the send list, and a file that is
 * already ELSTER XML in the 2002 namespace is upgraded. The BeforeEach points the module, ZM
 * directory and ZM backup directory at fresh subfolders of a per-test temp directory. ModelMain
 * finds the samples only because these settings are made before it is built. The AfterEach reloads
 * the shared ModelConfig so later tests do not inherit these paths.
 */
package com.talronor.elster.kernel.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talronor.elster.kernel.enums.Modul;
import com.talronor.elster.kernel.helpers.XmlHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ZM-Modul: Aufbereitung und Prüfung einer Meldung, wie ModelMain.moveToFilesToSend sie ausführt
 * (ZMElsterFile.prepareData und validateElsterXml gegen den ERiC-Stand-in).
 */
class ZMElsterFileTest {

    /**
     * Every lookup in the generated XML passes this namespace, because jdom2 matches a child by
     * name and namespace together. An element left in the 2002 namespace or in no namespace would
     * come back as null.
     */
    private static final Namespace V11 = Namespace.getNamespace("http://www.elster.de/elsterxml/schema/v11");

    /**
     * JUnit creates a fresh directory for each test, so app.properties and both ZM folders start
     * empty every time.
     */
    @TempDir
    Path tmp;
    private Path zmDir;

    @BeforeEach
    void zmModulAktivieren() throws Exception {
        ModelConfig cfg = ModelConfig.loadFromFile(tmp.resolve("app.properties").toString());
        zmDir = Files.createDirectory(tmp.resolve("zm"));
        cfg.setActiveModul(Modul.ZM);
        cfg.setZMPath(zmDir.toString());
        cfg.setZMBackupPath(Files.createDirectory(tmp.resolve("zm-backup")).toString());
        cfg.setUseTestFiles(false);
    }

    @AfterEach
    void einstellungenZuruecksetzen() {
        // verwirft die Änderungen dieses Tests (Stand der letzten Ladung)
        ModelConfig.getInstance().reload();
    }

    /** Die Datei des Formularservers wird über die Dateiliste des Hauptfensters aufbereitet. */
    @Test
    void formularserverDateiWirdZurGueltigenZM() throws Exception {
        Files.copy(Path.of("src/test/resources/samples/zm_2026_q3.xml"), zmDir.resolve("zm_2026_q3.xml"));
        ModelMain main = new ModelMain();
        main.refreshFileList();
        // The directory holds only this sample, so the first queued entry is it.
        ElsterFile file = main.getFilesQueued().get(0);

        main.moveToFilesToSend(file);

        // List.of(file) holds only when the send list contains exactly this one object and nothing
        // else.
        assertEquals(List.of(file), main.getFilesToSend());
        Element root = XmlHelper.loadXml(zmDir.resolve("zm_2026_q3.elster.xml").toFile()).getRootElement();
        assertEquals("ZMDO", root.getChild("TransferHeader", V11).getChildText("DatenArt", V11));
        // nodeOfPath walks these child names downward from the root to the zm block.
        Element zm = XmlHelper.nodeOfPath(root, List.of("DatenTeil", "Nutzdatenblock", "Nutzdaten", "zm"));
        assertEquals("2026", zm.getChildText("Jahr", V11));
        assertEquals("3", zm.getChildText("Zeitraum", V11));
        List<Element> rows = zm.getChildren("Meldung", V11);
        assertEquals(2, rows.size());
        // row joins UStIdNr, Betrag and Art with "|", so these two asserts also fix the order of
        // the Meldung elements.
        assertEquals("ATU12345678|12500|L", row(rows.get(0)));
        assertEquals("FR12345678901|3400|S", row(rows.get(1)));
    }

    /** Fehlende Pflichtangaben der Formularserver-Datei meldet die Prüfung des ERiC. */
    @Test
    void fehlendeAngabenScheiternAnDerPruefung() throws Exception {
        // Blanking the own USt-IdNr and the first row's amount leaves empty values, which the
        // messages below quote as ''.
        String xml = Files.readString(Path.of("src/test/resources/samples/zm_2026_q3.xml"))
                .replace("<element id=\"ustidnr\">DE123456789</element>", "")
                .replace("<element id=\"betrag\">12500</element>", "");
        Files.writeString(zmDir.resolve("zm_2026_q3.xml"), xml);
        ModelMain main = new ModelMain();
        main.refreshFileList();
        ElsterFile file = main.getFilesQueued().get(0);

        // Both messages must appear in one exception, so the check reports every failing field
        // instead of stopping at the first.
        Exception e = assertThrows(Exception.class, () -> main.moveToFilesToSend(file));

        assertTrue(e.getMessage().contains("Die eigene USt-IdNr. '' ist ungültig"), e.getMessage());
        assertTrue(e.getMessage().contains("Zeile 1: Der Betrag '' ist ungültig"), e.getMessage());
        // A failed check leaves the file out of the send list.
        assertTrue(main.getFilesToSend().isEmpty());
    }

    /** Eine ZM, die schon ELSTER-XML im alten Namensraum von 2002 ist, wird umgestellt und geprüft. */
    @Test
    void elsterXmlIm2002FormatWirdAktualisiert() throws Exception {
        String alt = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Elster xmlns=\"http://www.elster.de/2002/XMLSchema\"><TransferHeader version=\"8\">"
                + "<Verfahren>ElsterExtern</Verfahren><DatenArt>ZMDO</DatenArt><Vorgang>send-Auth</Vorgang>"
                + "<HerstellerID>00539</HerstellerID><DatenLieferant>Muster GmbH</DatenLieferant></TransferHeader>"
                + "<DatenTeil><Nutzdatenblock><NutzdatenHeader version=\"9\"><NutzdatenTicket>1</NutzdatenTicket>"
                + "<Empfaenger id=\"L\">BZ</Empfaenger><Hersteller><ProduktName>Formularserver</ProduktName>"
                + "<ProduktVersion>1</ProduktVersion></Hersteller></NutzdatenHeader><Nutzdaten>"
                + "<zm version=\"000004\"><Jahr>2026</Jahr><Zeitraum>3</Zeitraum><UStIdNr>DE123456789</UStIdNr>"
                + "<Unternehmer><Name>Muster GmbH</Name></Unternehmer>"
                + "<Meldung><UStIdNr>ATU12345678</UStIdNr><Betrag>12500</Betrag><Art>L</Art></Meldung>"
                + "</zm></Nutzdaten></Nutzdatenblock></DatenTeil></Elster>\n";
        Files.writeString(zmDir.resolve("zm_alt.xml"), alt, StandardCharsets.UTF_8);
        // Built directly, without ModelMain, from a file name and its directory.
        ZMElsterFile file = new ZMElsterFile("zm_alt.xml", zmDir.toString());

        // Called in the same order as moveToFilesToSend uses, and validateElsterXml runs after the
        // prepared file exists.
        file.prepareData();
        file.validateElsterXml();

        Element root = XmlHelper.loadXml(new File(file.getFullPathOfElsterXmlFile())).getRootElement();
        assertEquals(V11, root.getNamespace());
        Element zm = XmlHelper.nodeOfPath(root, List.of("DatenTeil", "Nutzdatenblock", "Nutzdaten", "zm"));
        // The input says version 000004, so prepareData also raises the zm version while it moves
        // the document to the v11 namespace.
        assertEquals("000005", zm.getAttributeValue("version"));
    }

    /**
     * getChildText returns null for a missing child, which shows up as "null" in the joined text
     * and makes the assert message point to the gap.
     */
    private static String row(Element meldung) {
        return meldung.getChildText("UStIdNr", V11) + "|" + meldung.getChildText("Betrag", V11) + "|"
                + meldung.getChildText("Art", V11);
    }
}
