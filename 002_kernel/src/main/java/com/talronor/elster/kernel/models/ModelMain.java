/*
 * Holds the main view's working state: the active module, a queue of found files, a list of files
 * prepared for sending, and an optional text area for progress messages. refreshFileList empties
 * both lists and then refills the queue from ElsterFileLister. moveToFilesToSend prepares and
 * validates a file before moving it, and moveToFilesToQueued undoes that. sendFile acts only on
 * files already in the send list. Both Vectors are returned directly by their getters, so callers
 * share and can change them.
 */
package com.talronor.elster.kernel.models;

import com.talronor.elster.kernel.enums.Modul;

import java.util.Vector;

import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelMain {

    private static final Logger log = LoggerFactory.getLogger(ModelMain.class);

    /**
     * Read from the ModelConfig singleton once, when this model is constructed.
     */
    private Modul _currentModul = ModelConfig.getInstance().getActiveModul();
    private Vector<ElsterFile> _filesQueued = new Vector<ElsterFile>();
    private Vector<ElsterFile> _filesToSend = new Vector<ElsterFile>();
    private JTextArea _progessMsg = null;

    public ModelMain() {
    }

    public Modul getCurrentModul() {
        return _currentModul;
    }

    public void setCurrentModul(Modul currentModul) {
        this._currentModul = currentModul;
    }

    public Vector<ElsterFile> getFilesQueued() {
        return _filesQueued;
    }

    public Vector<ElsterFile> getFilesToSend() {
        return _filesToSend;
    }

    public void setProgessMsg(JTextArea messager) {
        this._progessMsg = messager;
    }

    /**
     * Messages are logged and shown only while a text area is set; without one they are dropped.
     */
    public void addMessage(String msg) {
        if(_progessMsg!=null) {
            log.info("ProgressMessage: {}", msg);
            _progessMsg.append(msg + "\n");
        }
    }

    public void refreshFileList() {
        clearFileList();
        _filesQueued.addAll(ElsterFileLister.readFiles());
    }

    public void clearFileList() {
        _filesQueued.clear();
        _filesToSend.clear();
    }

    /**
     * Preparation and validation run first, so if either throws, the file stays queued and is not
     * added to the send list.
     */
    public void moveToFilesToSend(ElsterFile file) throws Exception {
        file.prepareData();
        file.validateElsterXml();
        if (!_filesToSend.contains(file)) {
            _filesToSend.add(file);
        }
        _filesQueued.remove(file);
    }

    public void moveToFilesToQueued(ElsterFile file) throws Exception {
        file.deletePreparedFiles();
        _filesToSend.remove(file);
        if (!_filesQueued.contains(file)) {
            _filesQueued.add(file);
        }
    }

    /**
     * A file not in the send list is ignored; if send throws, the file is neither backed up nor
     * removed from the list.
     */
    public void sendFile(ElsterFile file) throws Exception {
        if (_filesToSend.contains(file)) {
            file.send();
            file.moveToBackup();
            _filesToSend.remove(file);
        }
    }

}
