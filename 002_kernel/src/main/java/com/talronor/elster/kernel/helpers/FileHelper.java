/*
 * Provides file utilities: splitting names, reading and writing whole text files, cleaning up
 * work, test and aged backup files, and opening a file or its folder with the system's default
 * handler. Backup ages and the show mode come from the ModelConfig singleton, so they follow the
 * current settings.
 */
package com.talronor.elster.kernel.helpers;

import com.talronor.elster.kernel.filefilters.ElsterPreparedFileFilter;
import com.talronor.elster.kernel.filefilters.ElsterTestFileFilter;
import com.talronor.elster.kernel.models.ModelConfig;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHelper {

    private static final Logger log = LoggerFactory.getLogger(FileHelper.class);

    private FileHelper() {

    }

    /**
     * Cuts at the last dot of the name only, so "a.tar.gz" gives "a.tar", a name without a dot is
     * returned whole, and ".profile" gives an empty string.
     */
    public static String basename(File f) {
        int pos = f.getName().lastIndexOf(".");
        if (pos == -1) {
            return f.getName();
        }
        return f.getName().substring(0, pos);
    }

    public static String basename(String f) {
        return basename(new File(f));
    }

    /**
     * The result keeps the dot, for example ".gz" for "a.tar.gz", and is empty when the name has
     * no dot.
     */
    public static String extname(File f) {
        int pos = f.getName().lastIndexOf(".");
        if (pos == -1) {
            return "";
        }
        return f.getName().substring(pos);
    }

    public static String extname(String f) {
        return extname(new File(f));
    }

    /**
     * Blank paths and missing directories are skipped without notice; the files deleted are those
     * the prepared-file and test-file filters accept.
     */
    public static void deleteWorkfiles(String path) {
        log.debug("Lösche Arbeitsdateien in {}", path);
        if (StringUtils.isNotBlank(path)) {
            File dir = new File(path);
            if (dir.exists()) {
                // ueberfluessige Dateien loeschen
                File[] files = dir.listFiles(new ElsterPreparedFileFilter());
                if (files != null) {
                    for (File f : files) {
                        log.debug("Lösche Arbeitsdatei {}", f.getPath());
                        f.delete();
                    }
                }

                files = dir.listFiles(new ElsterTestFileFilter());
                if (files != null) {
                    for (File f : files) {
                        log.debug("Lösche Testdatei {}", f.getPath());
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Both module backup folders use the same configured age.
     */
    public static void deleteOldBackupFiles() {
        deleteOldBackupFiles(ModelConfig.getInstance().getUStVABackupPath(), ModelConfig.getInstance().getDeleteAgeBackupFiles());
        deleteOldBackupFiles(ModelConfig.getInstance().getZMBackupPath(), ModelConfig.getInstance().getDeleteAgeBackupFiles());
    }

    public static void deleteOldBackupFiles(String path, String months) {
        int intMonths = 0;
        try {
            // A null or non-numeric setting leaves zero, which the int overload treats as never
            // deleting anything.
            intMonths = Integer.parseInt(months);
        } catch (Exception e) {
        }
        deleteOldBackupFiles(path, intMonths);
    }

    public static void deleteOldBackupFiles(String path, int months) {
        if (StringUtils.isNotBlank(path)) {
            File dir = new File(path);
            if (dir.exists()) {
                // Loeschdatum ermittel
                if (months > 0) {
                    GregorianCalendar older_than = new GregorianCalendar();
                    older_than.add(GregorianCalendar.MONTH, -1 * Math.abs(months));
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.lastModified() < older_than.getTimeInMillis()) {
                                log.debug("Lösche Sicherungsdatei {}", f.getPath());
                                f.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the platform default charset. Each line is re-terminated with \n, so CRLF becomes LF
     * and the result ends with a newline unless the file is empty.
     */
    public static String readContent(File src) throws Exception {
        try (BufferedReader in = new BufferedReader(new FileReader(src))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                content.append(line).append('\n');
            }
            return content.toString();
        }
    }

    public static void writeContent(File dest, String content) throws Exception {
        // Replaces any existing content of dest.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(dest))) {
            out.write(content);
        }
    }

    public static void showInFileManagerDirectoryOf(File file) throws Exception {
        // Ordner von Datei im Dateimanager anzeigen
        FileHelper.showFileInStandardApplication(file.getParentFile());
    }

    /**
     * Only the setting "start", in any case, uses cmd start; any other value, including none, uses
     * java.awt.Desktop.
     */
    public static void showFileInStandardApplication(File file) throws Exception {
        String modus = ModelConfig.getInstance().getShowFileModus();
        if ("start".equalsIgnoreCase(modus)) {
            showFileWithStart(file);
        } else {
            showFileWithDesktop(file);
        }
    }

    private static void showFileWithDesktop(File file) throws Exception {
        // When Desktop or its OPEN action is unavailable, nothing opens and only a warning is
        // logged.
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.OPEN)) {
                log.debug("Desktop.Open of {}", file.getAbsolutePath());
                desktop.open(file);
            } else {
                log.warn("Desktop-Action OPEN is NOT supported");
            }
        } else {
            log.warn("Desktop is NOT supported");
        }
    }

    private static void showFileWithStart(File file) throws Exception {
        log.debug("start of {}", file.getAbsolutePath());
        // Argument list: cmd takes everything after /c as one command line. The path segments with
        // special characters are quoted there, so an & in a file name starts no second command.
        String[] cmd = {"cmd", "/c", "start " + preparePathForCommandStart(file)};
        log.debug("Command: {}", String.join(" ", cmd));
        Runtime rt = Runtime.getRuntime();
        // exec returns without waiting for the command to finish.
        rt.exec(cmd);
    }

    /**
     * Quotes each backslash-separated segment containing a space or another character special to
     * cmd (such as &amp;), so start gets the path in one piece. Example: C:\Program Files\a.xml
     * becomes C:\"Program Files"\a.xml.
     */
    private static String preparePathForCommandStart(File file) {
        List<String> parts = new ArrayList<>();
        for (String part : file.getAbsolutePath().split("\\\\")) {
            if (StringUtils.containsNone(part, " &()[]{}^=;!'+,`~")) {
                parts.add(part);
            } else {
                parts.add("\"" + part + "\"");
            }
        }

        // The first segment, the drive such as "C:", starts the result, and the remaining segments
        // are rejoined with backslashes; for example, D:\Data\x&y.xml becomes D:\Data\"x&y.xml". A
        // UNC path splits into two leading empty parts, which rebuild its double backslash.
        StringBuilder sb = new StringBuilder(parts.get(0));
        parts.remove(0);
        for (String part : parts) {
            sb.append('\\').append(part);
        }

        return sb.toString();
    }

}
