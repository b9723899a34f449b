/*
 * Accepts non-directory files whose lowercased extension from FileHelper.extname ends with ".xml"
 * and whose base name either starts with "ustva" or ends with ".elster"; every other file is
 * rejected.
 */
package com.talronor.elster.kernel.filefilters;

import com.talronor.elster.kernel.helpers.FileHelper;

import java.io.File;
import java.io.FileFilter;

public class ElsterPreparedFileFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return false;
        }

        String name = FileHelper.basename(f).toLowerCase();
        String ext = FileHelper.extname(f).toLowerCase();

        if (name.startsWith("ustva") && ext.endsWith(".xml")) {
            return true;
        }

        if (name.endsWith(".elster") && ext.endsWith(".xml")) {
            return true;
        }

        return false;
    }
}
