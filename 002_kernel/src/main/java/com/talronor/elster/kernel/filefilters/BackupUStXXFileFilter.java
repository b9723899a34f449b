/*
 * Accepts a file when any of the UStVA, UStDV or UStSV backup filters accepts it, trying them in
 * that order and stopping at the first match.
 */
package com.talronor.elster.kernel.filefilters;

import java.io.File;
import java.io.FileFilter;

public class BackupUStXXFileFilter implements FileFilter {

    FileFilter ustva = new BackupUStVAFileFilter();
    FileFilter ustdv = new BackupUStDVFileFilter();
    FileFilter ustsv = new BackupUStSVFileFilter();

    @Override
    public boolean accept(File f) {
        return ustva.accept(f) || ustdv.accept(f) || ustsv.accept(f);
    }
}
