/*
 * Accepts non-directory files whose lowercased base name starts with "sv" and whose extension is
 * "xml", unless the base name ends with ".elster" or ".result".
 */
package com.talronor.elster.kernel.filefilters;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FilenameUtils;

public class BackupUStSVFileFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return false;
        }

        // getBaseName drops only the last extension, so sv01.elster.xml keeps ".elster" in its
        // base name and is rejected, while sv01.xml passes.
        String name = FilenameUtils.getBaseName(f.getAbsolutePath()).toLowerCase();
        String ext = FilenameUtils.getExtension(f.getName()).toLowerCase();

        if (name.startsWith("sv")) {
            if (name.endsWith(".elster")) {
                return false;
            }
            if (name.endsWith(".result")) {
                return false;
            }

            if ("xml".equals(ext)) {
                return true;
            }
            return false;

        }
        return false;
    }
}
