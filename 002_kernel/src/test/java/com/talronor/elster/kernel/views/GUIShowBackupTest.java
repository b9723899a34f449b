/*
 * Creates empty files named like UStVA and ZM backups in one temp directory and points both backup
 * paths of a configuration loaded there at it. It then builds GUIShowBackup on the Swing event
 * thread and reads its table, first for the USTVA module and then for ZM. The module is switched
 * before each tabelle call because the dialog fills its table when constructed. The AfterEach
 * reloads the shared ModelConfig.
 */
package com.talronor.elster.kernel.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talronor.elster.kernel.enums.Modul;
import com.talronor.elster.kernel.models.ModelConfig;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tabelle des Sicherungsverzeichnisses: Auswahl der Dateien je Modul (Backup*FileFilter) und die
 * Spaltenwerte (BackupFilesTableFormat), so wie der Dialog sie anzeigt.
 */
class GUIShowBackupTest {

    @TempDir
    Path backup;

    @AfterEach
    void einstellungenZuruecksetzen() {
        ModelConfig.getInstance().reload();
    }

    @Test
    void sicherungenJeModul() throws Exception {
        // The names carry the two-letter prefix and 14-digit send time that the table decodes. The
        // files stay empty because only their names are read here.
        for (String name : new String[] {"UV20260205120000ustva_2026_01_v.txt", "UV20260205120000ustva_2026_01.txt.result.xml",
                "DV20260110093000_test.xml", "SV20260110093500.xml", "SV20260110093500.result.xml",
                "ZM20261001120000zm_2026_q3.xml", "ZM20261001120000zm_2026_q3.elster.xml",
                "ZM20261001120000zm_2026_q3.xml.result.xml"}) {
            Files.createFile(backup.resolve(name));
        }
        ModelConfig cfg = ModelConfig.loadFromFile(backup.resolve("app.properties").toString());
        cfg.setUStVABackupPath(backup.toString());
        cfg.setZMBackupPath(backup.toString());

        cfg.setActiveModul(Modul.USTVA);
        // Under USTVA, only the DV, SV and UV files show up, while .result.xml files and ZM files
        // are left out. The time digits appear as day.month.year - hour:minute:second, and only
        // the UV row carries an info text.
        assertEquals(Map.of(
                "DV20260110093000_test.xml", "Dauerfristverlängerung (UStDV)|10.01.2026 - 09:30:00|",
                "SV20260110093500.xml", "Sondervorauszahlung (UStSV)|10.01.2026 - 09:35:00|",
                "UV20260205120000ustva_2026_01_v.txt",
                "Umsatzsteuer-Voranmeldung (UStVA)|05.02.2026 - 12:00:00|Zugehörige Datendatei fehlt"), tabelle());

        cfg.setActiveModul(Modul.ZM);
        // Under ZM, the .elster.xml and .result.xml companions are hidden, and only the plain ZM
        // file is listed.
        assertEquals(Map.of("ZM20261001120000zm_2026_q3.xml", "Zusammenfassende Meldung (ZM)|01.10.2026 - 12:00:00|"),
                tabelle());
    }

    /** Zeilen der Tabelle des Dialogs: Name → Steuerart|Sendedatum|Info. */
    private static Map<String, String> tabelle() throws Exception {
        // The map is filled inside the invokeAndWait call and read after it returns, which is safe
        // because invokeAndWait blocks until the task is done.
        Map<String, String> rows = new TreeMap<>();
        SwingUtilities.invokeAndWait(() -> {
            GUIShowBackup dialog = new GUIShowBackup();
            JTable table = find(dialog.getContentPane());
            for (int r = 0; r < table.getRowCount(); r++) {
                // Columns 0, 1, 2 and 4 are joined. Column 3 is not part of the comparison.
                rows.put((String) table.getValueAt(r, 0),
                        table.getValueAt(r, 1) + "|" + table.getValueAt(r, 2) + "|" + table.getValueAt(r, 4));
            }
            // Disposed so that each call leaves no dialog open.
            dialog.dispose();
        });
        return rows;
    }

    /**
     * A depth-first search returns the first JTable found. It returns null when there is none, and
     * tabelle would then fail on getRowCount.
     */
    private static JTable find(Container c) {
        for (Component child : c.getComponents()) {
            JTable t = child instanceof JTable ? (JTable) child
                    : child instanceof Container ? find((Container) child) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
