/*
 * Copies a submission file to a sibling file whose name adds "_test_cmag" before the extension.
 * getTestFile computes the target and copyAsTestFile writes it, overwriting an existing copy.
 */
package com.talronor.elster.kernel.models;

import com.talronor.elster.kernel.helpers.FileHelper;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class ZMElsterTestfileMaker implements ElsterTestfileMaker {
    
    private File orgFile = null;

    public ZMElsterTestfileMaker(File orgFile) {
        this.orgFile = orgFile;
    }

    @Override
    public void copyAsTestFile() throws Exception {
        FileUtils.copyFile(orgFile, getTestFile());
    }

    @Override
    public File getTestFile() {
        // For example, "zm.xml" gives a name made of FileHelper's basename of the file, then
        // "_test_cmag", then FileHelper's extension part, in the same directory.
        String newName = FileHelper.basename(orgFile) + "_test_cmag" + FileHelper.extname(orgFile);
        return new File(orgFile.getParent(), newName);
    }

}
