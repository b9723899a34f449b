/*
 * Runs ModelMain against UStVA and ZM directories filled from sample files in a temp folder. The
 * tests cover listing the active module's queue, test-mode copies, moving files between the
 * waiting and sending lists, and sending into the backup directory. They also cover a failed
 * backup, error-line parsing, ELSTER XML input and rejected raw data. Setup loads a fresh config
 * file into the shared ModelConfig and points its paths at the temp folders. Teardown clears those
 * paths and resets the module and test mode, so the singleton does not carry them on.
 */
package com.talronor.elster.kernel.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talronor.elster.kernel.enums.Modul;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hauptmodell: Dateiliste des aktiven Moduls und Wechsel zwischen Warte- und Sendeliste
 * (Aufbereitung und Prüfung durch den ERiC-Stand-in).
 */
class ModelMainTest {

    /**
     * Raw UStVA data comes as this pair plus DATEN, and only the VORSATZ file is listed as the
     * main file.
     */
    private static final String VORSATZ = "ustva_2026_01_v.txt";
    private static final String DATEN = "ustva_2026_01.txt";
    private static final String ZM = "zm_2026_q3.xml";

    @TempDir
    Path tmp;

    private final ModelConfig cfg = ModelConfig.getInstance();
    private Path ustva;
    private Path zm;
    private final ModelMain model = new ModelMain();

    @BeforeEach
    void einrichten() throws Exception {
        ModelConfig.loadFromFile(tmp.resolve("app.properties").toString());
        ustva = Files.createDirectory(tmp.resolve("ustva"));
        zm = Files.createDirectory(tmp.resolve("zm"));
        cfg.setUStVAPath(ustva.toString());
        cfg.setUStVABackupPath(Files.createDirectory(tmp.resolve("ustva_bak")).toString());
        cfg.setZMPath(zm.toString());
        cfg.setZMBackupPath(Files.createDirectory(tmp.resolve("zm_bak")).toString());
        cfg.setActiveModul(Modul.USTVA);
        // Test mode starts off; only one test turns it on.
        cfg.setUseTestFiles(false);
        // The raw pair is also copied into the ZM folder, so the ZM listing test shows that those
        // files are not listed there.
        for (String name : new String[] { VORSATZ, DATEN }) {
            Files.copy(sample(name), ustva.resolve(name));
            Files.copy(sample(name), zm.resolve(name));
        }
        Files.copy(sample(ZM), zm.resolve(ZM));
    }

    @AfterEach
    void zuruecksetzen() {
        cfg.setUseTestFiles(false);
        cfg.setActiveModul(Modul.USTVA);
        cfg.setUStVAPath("");
        cfg.setUStVABackupPath("");
        cfg.setZMPath("");
        cfg.setZMBackupPath("");
    }

    private static Path sample(String name) {
        // Relative path, resolved against the working directory, so the tests must run from the
        // module directory.
        return Paths.get("src/test/resources/samples", name);
    }

    private List<String> gelistet() {
        // Refreshes first so each call reflects the current directory and config, then maps queued
        // files to their main file names.
        model.refreshFileList();
        return model.getFilesQueued().stream().map(ElsterFile::getMainFileName).collect(Collectors.toList());
    }

    @Test
    void dateilisteFolgtDemAktivenModul() {
        assertEquals(List.of(VORSATZ), gelistet());

        cfg.setActiveModul(Modul.ZM);
        // Switching the module in the config alone changes what the model lists.
        assertEquals(List.of(ZM), gelistet());
    }

    @Test
    void testmodusListetKopieMitTestmerker() throws Exception {
        cfg.setUseTestFiles(true);

        // With test files on, the listing shows a generated _test_cmag copy instead of the
        // original, and the nine characters at offsets 256 to 264 of that copy must read
        // 700000004.
        assertEquals(List.of("ustva_2026_01_test_cmag_v.txt"), gelistet());
        // ISO-8859-1 maps every byte to one char, so string offsets match byte positions in the
        // fixed-length record.
        String vorsatz = Files.readString(ustva.resolve("ustva_2026_01_test_cmag_v.txt"), StandardCharsets.ISO_8859_1);
        assertEquals("700000004", vorsatz.substring(256, 265));
        assertTrue(Files.exists(ustva.resolve("ustva_2026_01_test_cmag.txt")));
    }

    @Test
    void rohdatenZurSendelisteUndZurueck() throws Exception {
        model.refreshFileList();
        ElsterFile file = model.getFilesQueued().get(0);

        // Moving to the send list creates the XML file, which must exist and carry the tax number
        // from the raw data; moving back must delete it again.
        model.moveToFilesToSend(file);
        File xml = new File(file.getFullPathOfElsterXmlFile());
        assertTrue(xml.exists());
        assertTrue(Files.readString(xml.toPath()).contains("2115081508150"));
        assertEquals(List.of(file), model.getFilesToSend());
        assertTrue(model.getFilesQueued().isEmpty());

        model.moveToFilesToQueued(file);
        assertFalse(xml.exists());
        assertEquals(List.of(file), model.getFilesQueued());
        assertTrue(model.getFilesToSend().isEmpty());
    }

    /**
     * Senden, wie es hinter der Lizenzprüfung des Hauptfensters abläuft: Übertragung, Antwort und
     * Protokoll landen mit der Datei in der Sicherung.
     */
    @Test
    void sendenLegtAntwortUndProtokollInDieSicherung() throws Exception {
        // The file is first moved to the send list so the XML exists before sending.
        model.refreshFileList();
        ElsterFile file = model.getFilesQueued().get(0);
        model.moveToFilesToSend(file);

        // sendFile must empty the send list, move the file into the backup path with its server
        // answer and protocol, and take VORSATZ out of the data directory.
        model.sendFile(file);

        assertTrue(model.getFilesToSend().isEmpty());
        assertEquals(cfg.getUStVABackupPath(), file.getPath());
        assertTrue(new File(file.getPath(), file.getSendResultName()).exists());
        assertTrue(new File(file.getPath(), file.getSendProtokollName()).exists());
        assertTrue(file.getInfoFromElsterResult().contains("2115081508150"), file.getInfoFromElsterResult());
        assertFalse(Files.exists(ustva.resolve(VORSATZ)));
    }

    /** Lässt sich die Datei nicht ins Sicherungsverzeichnis verschieben, bleibt sie zum Senden. */
    @Test
    void fehlgeschlageneSicherungBehaeltDieDatei() throws Exception {
        model.refreshFileList();
        ElsterFile file = model.getFilesQueued().get(0);
        model.moveToFilesToSend(file);
        // Points the backup path at a directory that was never created, so moving the file after
        // sending must fail.
        cfg.setUStVABackupPath(tmp.resolve("entfernt").toString());

        // sendFile must throw, and the file must stay on the send list with its original path and
        // data file in place.
        assertThrows(Exception.class, () -> model.sendFile(file));

        assertEquals(List.of(file), model.getFilesToSend());
        assertEquals(ustva.toString(), file.getPath());
        assertTrue(Files.exists(ustva.resolve(VORSATZ)));
    }

    /** ERiC-Fehler mit einer Zeilennummer hinter dem Ende der Datei: keine Stelle, kein Absturz. */
    @Test
    void fehlerzeileHinterDemEnde() {
        // Row 3 is read from the message although the XML has only two lines, so the tag comes
        // back empty instead of raising an index error.
        XmlErrInfo info = new XmlErrInfo("EC(610301200) in Zeile 3 in Spalte 12: value 'x' ist ungültig", "<a>\n<b/>");

        assertEquals(3, info.getRow());
        assertEquals("", info.getTag());
    }

    @Test
    void elsterXmlGehtZurSendeliste() throws Exception {
        // ELSTER-XML aus dem aufbereiteten Rohdatenpaar erzeugen, das Paar entfernen
        model.refreshFileList();
        ElsterFile roh = model.getFilesQueued().get(0);
        // prepareData writes the ELSTER XML from the raw pair; the copy under a _send.xml name
        // then serves as ready-made input once the pair is deleted.
        roh.prepareData();
        Files.copy(Paths.get(roh.getFullPathOfElsterXmlFile()), ustva.resolve("muster_ustva_2026_01_send.xml"));
        Files.delete(ustva.resolve(VORSATZ));
        Files.delete(ustva.resolve(DATEN));

        model.refreshFileList();
        ElsterFile file = model.getFilesQueued().get(0);
        assertEquals("muster_ustva_2026_01_send.xml", file.getMainFileName());
        // An XML input goes to the send list as it is, with its XML file still present.
        model.moveToFilesToSend(file);

        assertTrue(new File(file.getFullPathOfElsterXmlFile()).exists());
        assertEquals(List.of(file), model.getFilesToSend());
    }

    @Test
    void fehlerhafteRohdatenBleibenInDerWarteliste() throws Exception {
        // 12-stellige Steuernummer im Datensatz 2 (Positionen 10-22)
        Path daten = ustva.resolve(DATEN);
        // The 12-digit number plus a trailing space keeps the fixed record length unchanged.
        Files.writeString(daten, Files.readString(daten).replace("2115081508150", "211508150815 "));
        model.refreshFileList();
        ElsterFile file = model.getFilesQueued().get(0);

        // Validation fails during the move, the message quotes the trimmed number, and the file
        // must remain queued with nothing on the send list.
        Exception e = assertThrows(Exception.class, () -> model.moveToFilesToSend(file));

        assertTrue(e.getMessage().contains("Die Steuernummer '211508150815' ist ungültig"), e.getMessage());
        assertEquals(List.of(file), model.getFilesQueued());
        assertTrue(model.getFilesToSend().isEmpty());
    }
}
