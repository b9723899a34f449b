/*
 * Picks module-specific paths and file objects from the active module in the shared ModelConfig
 * singleton: ZM gets its own paths and a ZMElsterFile, and every other module value falls to the
 * UStVA choice. It also tells whether a file's text already contains an Elster root element.
 */
package com.talronor.elster.kernel.helpers;

import com.talronor.elster.kernel.models.ElsterFile;
import com.talronor.elster.kernel.models.ModelConfig;
import com.talronor.elster.kernel.models.UStVaElsterFile;
import com.talronor.elster.kernel.models.ZMElsterFile;

import java.io.File;

public class ElsterFileHelper {

    private ElsterFileHelper() {
    }

    /**
     * Each call reads the active module again, so a module switch in ModelConfig takes effect on
     * the next call; nothing is cached.
     */
    public static String getPath() {
        String result = "";
        switch (ModelConfig.getInstance().getActiveModul()) {
            case ZM:
                result = ModelConfig.getInstance().getZMPath();
                break;
            default:
                result = ModelConfig.getInstance().getUStVAPath();
        }
        return result;
    }

    public static String getBackupPath() {
        String result = "";
        switch (ModelConfig.getInstance().getActiveModul()) {
            case ZM:
                result = ModelConfig.getInstance().getZMBackupPath();
                break;
            default:
                result = ModelConfig.getInstance().getUStVABackupPath();
        }
        return result;
    }

    /**
     * The default branch covers any module other than ZM, not only UStVA, so each of those yields
     * a UStVaElsterFile.
     */
    public static ElsterFile buildElsterFile(String filename, String path) {
        ElsterFile result = null;
        switch (ModelConfig.getInstance().getActiveModul()) {
            case ZM:
                result = new ZMElsterFile(filename, path);
                break;
            default:
                result = new UStVaElsterFile(filename, path);
        }
        return result;
    }

    public static ElsterFile buildElsterFile(File file) {
        // getParent is null for a bare name such as "a.xml", so the built file then gets a null
        // path.
        return buildElsterFile(file.getName(), file.getParent());
    }

    public static boolean isAlreadyElsterXml(String file) throws Exception {
        return isAlreadyElsterXml(new File(file));
    }

    public static boolean isAlreadyElsterXml(File file) throws Exception {
        String content = FileHelper.readContent(file);
        // A plain substring test on the whole text; the trailing space is required, so a bare
        // "<Elster>" tag does not match.
        return content.contains("<Elster ");
    }

}
