/*
 * Accepts any non-directory file whose lowercased base name starts with "zm", except names ending
 * with ".elster" or ".result"; no extension is checked at all.
 */
package com.talronor.elster.kernel.filefilters;

import com.talronor.elster.kernel.helpers.FileHelper;

import java.io.File;
import java.io.FileFilter;

public class BackupZMFileFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return false;
        }
        String name = FileHelper.basename(f).toLowerCase();

        if (name.startsWith("zm")) {
            if (name.endsWith(".elster")) {
                return false;
            }
            if (name.endsWith(".result")) {
                return false;
            }
            return true;

        }
        return false;
    }
}
