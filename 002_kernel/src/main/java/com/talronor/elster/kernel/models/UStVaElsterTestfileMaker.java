/*
 * Makes test copies of a UStVA submission beside the original. ElsterXML input is copied whole
 * under a name with "_send." replaced by "_test_cmag_send.". Raw input is handled as two files:
 * the header file is copied with the test marker written into it, and the companion data file is
 * copied unchanged, each name gaining "_test_cmag". getTestFile makes the same choice, so it names
 * the header copy.
 */
package com.talronor.elster.kernel.models;

import com.talronor.elster.kernel.helpers.ElsterFileHelper;
import com.talronor.elster.kernel.services.FileService;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class UStVaElsterTestfileMaker implements ElsterTestfileMaker {

    private File orgFile = null;

    public UStVaElsterTestfileMaker(File orgFile) {
        this.orgFile = orgFile;
    }

    @Override
    public void copyAsTestFile() throws Exception {

        if (ElsterFileHelper.isAlreadyElsterXml(orgFile)) {
            copyElsterXmlAsTest();
        } else {
            copyVorsatzAsTest();
            copyDatenAsTest();
        }
    }

    @Override
    public File getTestFile() throws Exception {
        if (ElsterFileHelper.isAlreadyElsterXml(orgFile)) {
            String newName = orgFile.getName().replaceFirst("(?i)_send\\.", "_test_cmag_send.");
            return new File(orgFile.getParent(), newName);
        } else {
            // "x_v.txt" becomes "x_test_cmag_v.txt".
            return new File(orgFile.getParent(), orgFile.getName().replaceFirst("(?i)_v\\.", "_test_cmag_v."));
        }
    }

    private File getDataFile() {
        // Same rule as UStVaElsterFile.getDataName: "x_v.txt" becomes "x.txt".
        return new File(orgFile.getParent(), orgFile.getName().replaceFirst("(?i)_v\\.", "."));
    }

    private File getTestDataFile() {
        return new File(orgFile.getParent(), orgFile.getName().replaceFirst("(?i)_v\\.", "_test_cmag."));
    }

    private void copyVorsatzAsTest() throws Exception {
        String vorsatzContent = FileService.readExternalDataFileToString(orgFile);
        StringBuilder sb = new StringBuilder(vorsatzContent);
        // Overwrites the nine characters at offsets 256 to 264 with the nine-character marker;
        // content shorter than 256 characters throws StringIndexOutOfBoundsException.
        sb.replace(256, 265, "700000004");
        FileService.writeExternalDataFile(this.getTestFile(), sb.toString());
    }

    private void copyDatenAsTest() throws Exception {
        FileUtils.copyFile(getDataFile(), getTestDataFile());
    }

    private void copyElsterXmlAsTest() throws Exception {
        FileUtils.copyFile(orgFile, getTestFile());
    }

}
