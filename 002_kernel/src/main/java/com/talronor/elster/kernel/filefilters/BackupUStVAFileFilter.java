/*
 * Accepts non-directory files whose lowercased name from FileHelper.basename starts with "uv".
 * Names ending ".elster" or ".result" are rejected first. The rest pass if they end with "_v",
 * whatever the extension, or if they contain "_ustva_", end with "_send" and have the extension
 * ".xml".
 */
package com.talronor.elster.kernel.filefilters;

import com.talronor.elster.kernel.helpers.FileHelper;

import java.io.File;
import java.io.FileFilter;

public class BackupUStVAFileFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return false;
        }
        String name = FileHelper.basename(f).toLowerCase();
        String ext = FileHelper.extname(f).toLowerCase();

        if (name.startsWith("uv")) {
            if (name.endsWith(".elster")) {
                return false;
            }
            if (name.endsWith(".result")) {
                return false;
            }

            if (name.endsWith("_v")) {
                return true;
            }
            if (name.contains("_ustva_") && name.endsWith("_send") && ".xml".equals(ext)) {
                return true;
            }
            return false;

        }
        return false;
    }
}
