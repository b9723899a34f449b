/*
 * Accepts any non-directory file whose lowercased base name contains "_test_cmag", whatever its
 * extension.
 */
package com.talronor.elster.kernel.filefilters;

import com.talronor.elster.kernel.helpers.FileHelper;

import java.io.File;
import java.io.FileFilter;

public class ElsterTestFileFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return false;
        }

        String name = FileHelper.basename(f).toLowerCase();

        return name.contains("_test_cmag");
    }
}
