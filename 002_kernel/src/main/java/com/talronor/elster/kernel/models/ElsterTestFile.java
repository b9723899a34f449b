package com.talronor.elster.kernel.models;

import java.io.File;

/**
 * Erstellt Testdateien der Dateien, so dass sie angepasst
 * die Handhabung von Testdateien erlauben
 * 
 */

public class ElsterTestFile {
    
    private ElsterTestFile() {}
    
    /**
     * Chooses the maker by active module (ZM, otherwise UStVA), creates the copy and returns it.
     */
    public static File makeTestFile(File f) throws Exception {
        ElsterTestfileMaker maker;
        
        switch (ModelConfig.getInstance().getActiveModul()) {
            case ZM:
                maker = new ZMElsterTestfileMaker(f);
                break;
            default:
                maker = new UStVaElsterTestfileMaker(f);
                break;
        }
        
        maker.copyAsTestFile();
        return maker.getTestFile();
    }

}
