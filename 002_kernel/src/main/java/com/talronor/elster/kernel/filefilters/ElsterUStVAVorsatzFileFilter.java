/*
 * Accepts non-directory files whose lowercased base name starts with "ustva" and ends with "_v",
 * or that contain "_ustva_", end with "_send" and have the extension ".xml". Names ending
 * ".result" or ".elster" are rejected before either test.
 */
package com.talronor.elster.kernel.filefilters;

import com.talronor.elster.kernel.helpers.FileHelper;

import java.io.File;
import java.io.FileFilter;

public class ElsterUStVAVorsatzFileFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return false;
        }

        String name = FileHelper.basename(f).toLowerCase();
        String ext = FileHelper.extname(f).toLowerCase();

        if (name.endsWith(".result")) {
            return false;
        }
        if (name.endsWith(".elster")) {
            return false;
        }

        if (name.startsWith("ustva") && name.endsWith("_v")) {
            return true;
        }
        if (name.contains("_ustva_") && name.endsWith("_send") && ".xml".equals(ext)) {
            return true;
        }
        return false;
    }
}
