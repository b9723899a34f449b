/*
 * Contract for one submission file and its companions. It covers naming the main, prepared XML,
 * result and protocol files, and the steps of preparing, checking, validating, sending, previewing
 * and backing up, with the backup path and prefix left to implementations.
 */
package com.talronor.elster.kernel.models;

import java.util.List;

public interface ElsterFile {
    
    String getPath();
    String getMainFileName();
    String getFullPath();
    String getElsterXmlFileName();
    String getFullPathOfElsterXmlFile();
    String getSendResultName();
    String getSendProtokollName();
    String getBackupPath();
    String getPrefixBackupFilename();

    List<String> getContainingFiles();

    void prepareData() throws Exception;
    boolean isEchtfall() throws Exception;
    boolean isAlreadyElsterXml() throws Exception;
    void validateElsterXml() throws Exception;
    void deletePreparedFiles();
    void send() throws Exception;
    void moveToBackup() throws Exception;
    void showPreview() throws Exception;
    void showResultAsPDF() throws Exception;
    String getInfoFromElsterResult() throws Exception;
}
