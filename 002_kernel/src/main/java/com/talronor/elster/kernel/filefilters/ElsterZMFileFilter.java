/*
 * Accepts by exclusion: any non-directory file passes unless its lowercased base name starts with
 * "ustva", contains "_ustva_" while ending with "_send", or ends with ".result" or ".elster"; no
 * extension is checked.
 */
package com.talronor.elster.kernel.filefilters;

import com.talronor.elster.kernel.helpers.FileHelper;

import java.io.File;
import java.io.FileFilter;

public class ElsterZMFileFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return false;
        }

        String name = FileHelper.basename(f).toLowerCase();

        if (name.startsWith("ustva")) {
            return false;
        }

        if (name.contains("_ustva_") && name.endsWith("_send")) {
            return false;
        }

        if (name.endsWith(".result")) {
            return false;
        }

        if (name.endsWith(".elster")) {
            return false;
        }

        return true;
    }
}
