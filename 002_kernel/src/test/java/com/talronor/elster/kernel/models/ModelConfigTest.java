/*
 * Runs the shared ModelConfig singleton against a properties file in a temp directory. The tests
 * store and reload options, validate paths, check the license requirement, keep the proxy when the
 * options dialog reports errors, and split ERiC value|name lists. Because the instance is shared,
 * each test first loads its temp file and then resets the changed settings before and after
 * running.
 */
package com.talronor.elster.kernel.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talronor.elster.kernel.enums.Modul;
import com.talronor.elster.kernel.helpers.JComboboxHelper;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.elster.kernel.views.GUIConfig;
import com.talronor.elster.kernel.views.ModaleMeldung;
import com.talronor.proxy.models.Proxy;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Einstellungen: Speichern und Laden über die Datei, Prüfung der Pfade und der Lizenz.
 */
class ModelConfigTest {

    @TempDir
    Path tmp;

    /**
     * The same singleton across all tests; only the loaded file and the settings change between
     * them.
     */
    private final ModelConfig cfg = ModelConfig.getInstance();
    private Path cfgFile;
    private String daten;
    private String sicherung;

    @BeforeEach
    void laden() throws Exception {
        // Each test gets its own config file plus existing data and backup directories that path
        // validation can accept.
        cfgFile = tmp.resolve("app.properties");
        daten = Files.createDirectory(tmp.resolve("ustva")).toString();
        sicherung = Files.createDirectory(tmp.resolve("sicherung")).toString();
        // Loading binds the singleton to the temp file, so a later store() writes there, which the
        // reload in the first test relies on.
        ModelConfig.loadFromFile(cfgFile.toString());
        // Reset straight after loading, since keys set by an earlier test survive load().
        zuruecksetzen();
    }

    /** Das Singleton behält Schlüssel über load() hinaus: geänderte Werte zurücksetzen. */
    @AfterEach
    void zuruecksetzen() throws Exception {
        cfg.setUStVAPath("");
        cfg.setUStVABackupPath("");
        cfg.setElsterProxy(new Proxy());
        cfg.setCertificateType("0");
        cfg.setCertificateComputerPin("");
        cfg.setActiveModul(Modul.USTVA);
    }

    @Test
    void optionenWerdenGespeichertUndGelesen() throws Exception {
        cfg.setUStVAPath(daten);
        cfg.setUStVABackupPath(sicherung);
        Proxy proxy = new Proxy();
        proxy.setWithProxy(true);
        proxy.setHost("proxy.example");
        proxy.setPort("3128");
        cfg.setElsterProxy(proxy);
        cfg.setCertificateType("1");
        cfg.setCertificateComputerPin("geheim123");
        cfg.store();

        // Werte im Speicher überschreiben, damit das Laden sie aus der Datei holen muss
        cfg.setUStVAPath("anders");
        cfg.setElsterProxyHost("anders");
        cfg.setCertificateComputerPin("anders99");
        ModelConfig.loadFromFile(cfgFile.toString());

        assertEquals(daten, cfg.getUStVAPath());
        assertEquals(sicherung, cfg.getUStVABackupPath());
        assertTrue(cfg.getElsterProxy().isWithProxy());
        assertEquals("proxy.example", cfg.getElsterProxyHost());
        assertEquals("3128", cfg.getElsterProxyPort());
        // The PIN stored for certificate type 1 must come back decrypted, yet the file itself must
        // not contain it in plain text.
        assertEquals("geheim123", cfg.getCurrentCertificatePin());
        assertFalse(Files.readString(cfgFile).contains("geheim123"), "PIN im Klartext gespeichert");
    }

    @Test
    void pruefungVerweigertFehlendesDatenverzeichnis() throws Exception {
        cfg.setUStVABackupPath(sicherung);
        cfg.setUStVAPath(daten);
        // Both directories exist, so the basic requirement holds; the error list is shown if it
        // does not.
        assertTrue(cfg.validForRequirement(ModelConfig.REQUIREMENT_VALIDCFG), cfg.getErrors().toString());

        String fehlt = tmp.resolve("fehlt").toString();
        // A path that was never created must fail both validForRequirement and valid(true), and
        // one error message must name that path.
        cfg.setUStVAPath(fehlt);
        assertFalse(cfg.validForRequirement(ModelConfig.REQUIREMENT_VALIDCFG));
        assertFalse(cfg.valid(true));
        assertTrue(cfg.getErrors().stream().anyMatch(e -> e.getMessage().contains(fehlt)));
    }

    @Test
    void modulwechselWirdGespeichert() throws Exception {
        cfg.setActiveModul(Modul.ZM);
        cfg.store();
        cfg.setActiveModul(Modul.USTVA);

        ModelConfig.loadFromFile(cfgFile.toString());

        // The active module must survive store and reload, and a new ModelMain must report it as
        // its current module.
        assertEquals(Modul.ZM, cfg.getActiveModul());
        assertEquals(Modul.ZM, new ModelMain().getCurrentModul());
    }

    /** Die Lizenzprüfung bleibt in Kraft: ohne Schlüssel kein Senden. */
    @Test
    void sendenOhneLizenzschluesselWirdVerweigert() throws Exception {
        cfg.setUStVAPath(daten);
        cfg.setUStVABackupPath(sicherung);
        assertTrue(cfg.validForRequirement(ModelConfig.REQUIREMENT_VALIDCFG));

        // With valid paths but no license key, the UStVA license requirement fails, and the
        // localized license message must be among the errors.
        assertFalse(cfg.validForRequirement(ModelConfig.REQUIREMENT_LICENSE_USTVA));
        String lizenz = Message.localize("valid.licence.modul.ustva.zm.error");
        assertTrue(cfg.getErrors().stream().anyMatch(e -> e.getMessage().equals(lizenz)), cfg.getErrors().toString());
    }

    /**
     * Optionen mit Fehlern (Pfade fehlen): Der Dialog bleibt zum Korrigieren offen, und der über
     * "Bearbeiten" schon gesetzte Proxy bleibt im Modell, bis OK ihn speichert.
     */
    @Test
    void korrigierenBehaeltDenProxy() throws Exception {
        // The dialog opens on the empty paths left by the reset, so OK runs into validation
        // errors.
        GUIConfig dialog = new GUIConfig();
        Proxy proxy = new Proxy();
        proxy.setHost("proxy.example");
        proxy.setPort("3128");
        cfg.setElsterProxy(proxy);
        // _btnOK is private, so reflection is used to reach it and simulate the click.
        Field ok = GUIConfig.class.getDeclaredField("_btnOK");
        ok.setAccessible(true);

        // The thread from ModaleMeldung.schliessen is obtained before doClick, which runs
        // synchronously, and is joined afterwards so the assertions run only once it has ended.
        Thread meldung = ModaleMeldung.schliessen();
        ((JButton) ok.get(dialog)).doClick();
        meldung.join();

        // The proxy set before OK must still be in the model after the failed confirmation.
        assertEquals("proxy.example", cfg.getElsterProxyHost());
        assertEquals("3128", cfg.getElsterProxyPort());
        // dispose releases the dialog's window so it does not linger into later tests.
        dialog.dispose();
    }

    /** Wert|Anzeigename-Listen von ERiC; ein leerer letzter Name fällt beim Teilen nicht weg. */
    @Test
    void comboAusPufferliste() {
        // Pairs are value|name: 1|A|2| gives two entries because the empty trailing name is kept,
        // while 1|A|2 lacks a name for 2 and yields one.
        assertEquals(2, JComboboxHelper.buildFromEricBufferList("1|A|2|").getSize());
        assertEquals(1, JComboboxHelper.buildFromEricBufferList("1|A|2").getSize());
    }
}
