/*
 * Builds the list of main files to process in the configured directory for the active module,
 * optionally replacing each with a test copy first, and wraps each one in an ElsterFile through
 * ElsterFileHelper.
 */
package com.talronor.elster.kernel.models;

import com.talronor.elster.kernel.filefilters.ElsterUStVAVorsatzFileFilter;
import com.talronor.elster.kernel.filefilters.ElsterZMFileFilter;
import com.talronor.elster.kernel.helpers.ElsterFileHelper;
import com.talronor.elster.kernel.helpers.FileHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Erzeugt Liste der zu bearbeitenden Hauptdateien im Verzeichnis:
 *  - vom aktiven Elster Modul abhängig, daher je nach Elster Modul die passenden Hauptdateien
 *  - erzeugt Testdateien der Hauptdateien, falls UseTestFiles angekreuzt
 */

public class ElsterFileLister {

    private static final Logger log = LoggerFactory.getLogger(ElsterFileLister.class);
    
    private ElsterFileLister() {}

    /**
     * In both branches, work files in the directory are deleted before listing. ZM uses the ZM
     * filter; every other module falls through to the UStVA/Vorsatz filter.
     */
    public static Vector<ElsterFile> readFiles() {
        Vector<ElsterFile> result = new Vector<>();
        String path = ElsterFileHelper.getPath();
        
        switch (ModelConfig.getInstance().getActiveModul()) {
            case ZM:
                FileHelper.deleteWorkfiles(path);
                result.addAll(readFiles(path, new ElsterZMFileFilter()));
                break;
            default:
                FileHelper.deleteWorkfiles(path);
                result.addAll(readFiles(path, new ElsterUStVAVorsatzFileFilter()));
                break;
        }
        
        return result;
    }
    
    public static Vector<ElsterFile> readFiles(String path, FileFilter only) {
        Vector<ElsterFile> fileList = new Vector<>();

        File dir = new File(path);
        // listFiles returns null when the path is not a readable directory, and the result is then
        // an empty list.
        File[] primaryFiles = dir.listFiles(only);
        if (primaryFiles != null) {
            // Read once per call, so every file in one listing is handled the same way.
            boolean asTestFile = ModelConfig.getInstance().isUseTestFiles();
            
            File testfile;
            for (File file : primaryFiles) {
                try {
                    if (asTestFile) {
                        // The test copy takes the original's place in the list; its own name and
                        // directory are used for the ElsterFile.
                        testfile = ElsterTestFile.makeTestFile(file);
                        fileList.add(ElsterFileHelper.buildElsterFile(testfile.getName(), testfile.getParent()));
                    }
                    else {
                        fileList.add(ElsterFileHelper.buildElsterFile(file.getName(), file.getParent()));
                    }
                } catch (Exception e) {
                    log.error("Datei '"+file.getPath()+"' konnte nicht in Auflistung aufgenommen werden: ", e);
                }
            }
        }

        return fileList;
    }
}
