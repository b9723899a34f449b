package com.talronor.elster.kernel.update2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talronor.elster.kernel.views.ModaleMeldung;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Update-Prüfung gegen version.properties, wie der Stand-in des Update-Servers sie schreibt
 * (stubs/update-server/serve.sh). Die lokale Datei liegt im Anwendungspfad (user.dir).
 */
class UpdateCheckerTest {

    @TempDir
    Path app;
    private String userDir;

    @BeforeEach
    void anwendungspfadSetzen() throws Exception {
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", app.toString());
        Files.writeString(app.resolve("version.properties"), "kernel.version=1.0.0\ninstaller.version=1.0.0\n");
    }

    @AfterEach
    void anwendungspfadZuruecksetzen() {
        System.setProperty("user.dir", userDir);
    }

    @Test
    void updateNurBeiNeuererFreigegebenerVersion() throws Exception {
        assertTrue(checker("1.0.0.1", "").isAppUpdateAvailable());
        assertFalse(checker("1.0.0", "").isAppUpdateAvailable());
        assertFalse(checker("1.0.0.1", "modus.state=test\n").isAppUpdateAvailable());
        // Test-Updates nur mit lokalem modus4update.state=get-all
        Files.writeString(app.resolve("version.properties"), "kernel.version=1.0.0\nmodus4update.state=get-all\n");
        assertTrue(checker("1.0.0.1", "modus.state=test\n").isAppUpdateAvailable());
    }

    /**
     * Voraussetzungen des Updates: Der Installer wird nur geladen, wenn er im Anwendungspfad fehlt
     * oder neuer angeboten wird; das laufende Java 17 genügt min.java64.version=17.
     */
    @Test
    void installerUndJavaVersion() throws Exception {
        assertTrue(checker("1.0.0.1", "").isUpdateInstallerToDownload());
        Files.createFile(app.resolve(UpdateConstants.INSTALLER));
        assertFalse(checker("1.0.0.1", "").isUpdateInstallerToDownload());
        assertFalse(checker("1.0.0.1", "").needNewerJavaVersion());
    }

    /**
     * Schließt der Benutzer die Rückfrage zum Update (Escape oder Fenster schließen) statt "Nein"
     * zu wählen, wird nichts geladen: es erscheint kein Fortschrittsfenster.
     */
    @Test
    void geschlosseneRueckfrageLaedtKeinUpdate() throws Exception {
        Path site = Files.createDirectory(app.resolve("site"));
        serverDatei(site.resolve("version.properties"), "1.0.0.1", "");
        System.setProperty("econnect.update.host", site.toUri().toString());
        Thread rueckfrage = ModaleMeldung.schliessen();

        new AppUpdateHttp(null, AppUpdateHttp.Origin.MENU).execute();
        rueckfrage.join();

        assertTrue(Arrays.stream(Frame.getFrames()).noneMatch(f -> f instanceof DownloadProgressGUI));
    }

    /** Schreibt die Datei des Update-Servers wie serve.sh (angebotene kernel.version, Build 1.0.0). */
    private UpdateChecker checker(String offered, String extra) throws Exception {
        File server = Files.createTempFile(app, "server", ".properties").toFile();
        serverDatei(server.toPath(), offered, extra);
        return new UpdateChecker(server);
    }

    private static void serverDatei(Path datei, String offered, String extra) throws Exception {
        Files.writeString(datei, "kernel.version=" + offered + "\ninstaller.version=1.0.0\n"
                + "last.mandatory.update.version=1.0.0\nmin.java64.version=17\n" + extra);
    }
}
