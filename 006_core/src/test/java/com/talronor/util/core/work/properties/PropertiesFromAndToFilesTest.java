/*
 * Writes a small property file into a JUnit temporary folder and reads it back through
 * readPropertyFile2HashTable, checking how values with equals signs and empty values come out.
 */
package com.talronor.util.core.work.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lesen einer Property-Datei: Der Wert ist alles nach dem ersten Gleichheitszeichen.
 */
class PropertiesFromAndToFilesTest {

    @TempDir
    Path tmp;

    @Test
    void wertMitGleichheitszeichen() throws Exception {
        Path datei = tmp.resolve("update.properties");
        // The content holds a comment line, a key with spaces around its equals sign whose value
        // contains more equals signs, and a key with nothing after its equals sign.
        Files.writeString(datei, "# Server\nupdate.url = http://updates.example/app?modus=test&id=1\nleer=\n",
                StandardCharsets.ISO_8859_1);

        Hashtable<String, String> werte = PropertiesFromAndToFiles.readPropertyFile2HashTable(datei.toString());

        assertEquals("http://updates.example/app?modus=test&id=1", werte.get("update.url"));
        // An empty value is stored as the empty string rather than left out of the table.
        assertEquals("", werte.get("leer"));
    }
}
