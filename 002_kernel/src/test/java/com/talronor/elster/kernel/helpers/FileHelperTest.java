/*
 * Runs deleteOldBackupFiles on a temp directory with two files. One file is back-dated three
 * months and must survive a limit of 0 months, which deletes nothing, but must be removed with a
 * limit of 2. The other file keeps its creation time and must remain.
 */
package com.talronor.elster.kernel.helpers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Löschen alter Sicherungsdateien nach Alter in Monaten.
 */
class FileHelperTest {

    @TempDir
    Path tmp;

    @Test
    void alteSicherungenWerdenNachAlterGeloescht() throws Exception {
        File alt = Files.createFile(tmp.resolve("UV20250101_alt_v.txt")).toFile();
        File neu = Files.createFile(tmp.resolve("UV20261201_neu_v.txt")).toFile();
        // Three months back lies beyond the 2-month limit used below, while the other file keeps
        // its current modification time.
        alt.setLastModified(ZonedDateTime.now().minusMonths(3).toInstant().toEpochMilli());

        // 0 Monate: nichts löschen
        FileHelper.deleteOldBackupFiles(tmp.toString(), "0");
        assertTrue(alt.exists());

        // Limit 2 months: the back-dated file goes and the fresh one stays.
        FileHelper.deleteOldBackupFiles(tmp.toString(), "2");
        assertFalse(alt.exists());
        assertTrue(neu.exists());
    }
}
