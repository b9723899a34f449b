/*
 * Tests the unpacking and deleting steps of UpdateInstaller against a JUnit temporary folder. Each
 * test builds an update zip with the zip helper. unpack then creates an installer from a parameter
 * map, injects a hidden ProgressView into its view field and calls unpackUpdateZip. The cases are
 * a zip with directory entries and a version file, files in subfolders that have no entries of
 * their own, a run without deleteFilesWith, and the rejection of a broken zip and of an entry that
 * leaves the target folder.
 */
package com.talronor.util.update.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talronor.util.update.installer.views.ProgressView;

import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Entpacken des Update-Zips in den Anwendungspfad, wie der Update-Server-Stand-in es liefert
 * (Verzeichniseinträge vor ihren Dateien, version.properties, Jar der App).
 */
class UpdateInstallerTest {

    @TempDir
    Path tmp;

    @Test
    void updateZipWirdEntpacktUndVersionUebernommen() throws Exception {
        Path target = Files.createDirectory(tmp.resolve("app"));
        // The existing version file holds a key the update does not carry; the asserts below show
        // that the update's kernel.version replaces the old value while that key is kept.
        Files.writeString(target.resolve("version.properties"), "kernel.version=1.0.0\nmodus4update.state=get-all\n");
        // Arguments alternate between entry name and content; the directory entry, with empty
        // content, comes before the file stored in it.
        Path zip = zip("plugins2/", "", "plugins2/finanzaemter.txt", "2115 Flensburg",
                "version.properties", "kernel.version=1.0.0.1\ninstaller.version=1.0.0\n", "cmageConnApp.jar", "app");

        unpack(zip, target);

        assertEquals("app", Files.readString(target.resolve("cmageConnApp.jar")));
        assertEquals("2115 Flensburg", Files.readString(target.resolve("plugins2/finanzaemter.txt")));
        Properties versions = new Properties();
        try (Reader r = Files.newBufferedReader(target.resolve("version.properties"), StandardCharsets.ISO_8859_1)) {
            versions.load(r);
        }
        assertEquals("1.0.0.1", versions.getProperty("kernel.version"));
        assertEquals("get-all", versions.getProperty("modus4update.state"));
    }

    /** Ein Zip ohne eigene Einträge für seine (neuen) Unterordner. */
    @Test
    void dateienInNeuenUnterordnern() throws Exception {
        Path target = Files.createDirectory(tmp.resolve("app"));

        // There are no directory entries here, so unpacking has to create the missing parent
        // folders itself.
        unpack(zip("plugins2/neu/finanzaemter.txt", "2115 Flensburg"), target);

        assertEquals("2115 Flensburg", Files.readString(target.resolve("plugins2/neu/finanzaemter.txt")));
    }

    /** Ohne den freiwilligen Parameter deleteFilesWith bleiben die Dateien des Anwendungspfads. */
    @Test
    void ohneDeleteFilesWithWirdNichtsGeloescht() throws Exception {
        Path target = Files.createDirectory(tmp.resolve("app"));
        Files.writeString(target.resolve("cmageConnApp.jar"), "app");
        // The map has no deleteFilesWith entry, and deleteFilesInAppDir, which is not public, is
        // reached through reflection.
        UpdateInstaller installer = new UpdateInstaller(
                Map.of("update", "update.zip", "target", target.toString(), "app", "cmageConnApp.jar"));
        Method delete = UpdateInstaller.class.getDeclaredMethod("deleteFilesInAppDir");
        delete.setAccessible(true);

        delete.invoke(installer);

        assertTrue(Files.exists(target.resolve("cmageConnApp.jar")));
    }

    /** Ein beschädigtes Zip und Einträge außerhalb des Zielordners brechen ab, ohne zu schreiben. */
    @Test
    void unzulaessigesUpdateWirdAbgewiesen() throws Exception {
        Path target = Files.createDirectory(tmp.resolve("app"));
        Path kaputt = Files.writeString(tmp.resolve("kaputt.zip"), "kein zip");

        assertThrows(Exception.class, () -> unpack(kaputt, target));
        // The entry would resolve to a sibling of the target folder; the exact message is checked,
        // and no file may appear there.
        Exception e = assertThrows(Exception.class, () -> unpack(zip("../boese.jar", "x"), target));
        assertEquals("Zip entry is outside of the target directory: ../boese.jar", e.getMessage());
        assertFalse(Files.exists(tmp.resolve("boese.jar")));
    }

    private Path zip(String... namesAndContents) throws Exception {
        Path zip = Files.createTempFile(tmp, "update", ".zip");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Steps two at a time over name and content pairs; an odd number of arguments fails
            // when it reads the missing content.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndContents[i]));
                z.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return zip;
    }

    /** Ruft unpackUpdateZip mit dem Fortschrittsfenster auf, das sonst execute() anlegt (nicht sichtbar). */
    private static void unpack(Path zip, Path target) throws Exception {
        UpdateInstaller installer = new UpdateInstaller(
                Map.of("update", zip.toString(), "target", target.toString(), "app", "cmageConnApp.jar"));
        ProgressView view = new ProgressView();
        Field field = UpdateInstaller.class.getDeclaredField("view");
        field.setAccessible(true);
        // The window is injected before the call because unpackUpdateZip runs here without
        // execute().
        field.set(installer, view);
        try {
            installer.unpackUpdateZip();
        } finally {
            // Disposed in finally so the window is also released when unpacking throws, as the
            // rejection test expects.
            view.dispose();
        }
    }
}
