/*
 * Drives a form for two kinds of tax declaration whose state lives in a DirectInputModel. It fills
 * the form from a chosen UStVA backup, checks it, and then either shows a PDF preview or sends it
 * through ERiC. Sending runs isInputValid, then canSend, then builds the XML with ElsterXmlService
 * and transfers it. After an accepted transfer the sent XML and the server answer are stored under
 * the UStVA backup path, next to the result PDF, all sharing one base name. setModel must be
 * called before init or any action, because every method reads the model. Failures are logged and
 * shown in dialogs, and Exceptions raised while sending are also added to the main window's
 * message list.
 */
package com.talronor.elster.kernel.views.directinput;

import com.talronor.elster.eric.Elster;
import com.talronor.elster.eric.ServerAnswer;
import com.talronor.elster.ericapi.parameters.EricDruckParameter;
import com.talronor.elster.ericapi.parameters.EricVerschluesselungsParameter;
import com.talronor.elster.kernel.enums.DirectInputUStXX;
import com.talronor.elster.kernel.filefilters.BackupUStVAFileFilter;
import com.talronor.elster.kernel.helpers.ElsterFileHelper;
import com.talronor.elster.kernel.helpers.EricHelper;
import com.talronor.elster.kernel.helpers.ExceptionHelper;
import com.talronor.elster.kernel.helpers.FileHelper;
import com.talronor.elster.kernel.helpers.TestDateHelper;
import com.talronor.elster.kernel.models.ModelConfig;
import com.talronor.elster.kernel.models.UStVaElsterFile;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.elster.kernel.services.ElsterXmlService;
import com.talronor.elster.kernel.services.FileService;
import com.talronor.elster.kernel.services.ReuseableUStVAData;
import com.talronor.elster.kernel.settings.UserSettings;
import com.talronor.proxy.models.Proxy;
import com.talronor.util.core.error.SimpleErrorDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JOptionPane;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectInputController {

    private static final Logger log = LoggerFactory.getLogger(DirectInputController.class);

    /**
     * Formats the timestamp that appears in the success message after a transfer.
     */
    private SimpleDateFormat sdfDisplay = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss");
    private ElsterXmlService elsterXmlService = new ElsterXmlService();

    /**
     * Shared with the view and set through setModel; every action reads it, so it must not be null
     * when they run.
     */
    private DirectInputModel model;

    public void setModel(DirectInputModel model) {
        this.model = model;
    }

    /**
     * Prüft die Eingaben, sendet die Anmeldung über ERiC und legt
     * XML und PDF im Verzeichnis der Datensicherung ab.
     * Fehler werden im Hauptfenster und in einem Dialog angezeigt.
     */
    public void sendAction() {
        // Built before the try so that the catch block can label the main window's error entry
        // with the same base name.
        String baseName = buildBaseFileName();
        try {
            // The short-circuit matters: canSend, with its consent check and confirmation dialogs,
            // runs only when validation reported no error.
            if (isInputValid() && canSend()) {
                TestDateHelper.showInfoTestDateInUseIfActive(null);
                model.getParent().clearMessage();

                // The base path has no extension; send appends ".xml", ".result.xml" and
                // ".result.pdf" to it.
                final String basePathName = FilenameUtils.concat(
                        ModelConfig.getInstance().getUStVABackupPath(),
                        baseName
                );
                model.getParent().addMessage(
                        Message.localize("create.xml.for.type.and.send", model.getTitle(), baseName)
                );
                // Passes the same test-files flag from the configuration that buildBaseFileName
                // and canSend consult.
                final String xml = elsterXmlService.buildElsterXmlFor(model, ModelConfig.getInstance().isUseTestFiles());
                // send throws when the transfer header return code is not "0", so the success
                // message and the opening of the PDF below run only after an accepted transfer.
                send(xml, basePathName);

                model.getParent().addMessage(
                        Message.localize("transfer.successful.moved.to.backup.message", sdfDisplay.format(new Date()))
                );

                // öffnet das PDF in der Standardanwendung des Systems.
                FileHelper.showFileInStandardApplication(new File(basePathName + ".result.pdf"));
            }
        } catch (Exception e) {
            log.error("send action", e);
            // Only Exceptions reach the main window's message list; other Throwables below get
            // just the log entry and the dialog.
            model.getParent().addErrMessage(baseName, e);
            JOptionPane.showMessageDialog(null, ExceptionHelper.prepareMessage(e), model.getTitle(), JOptionPane.ERROR_MESSAGE);
        } catch (Throwable e) {
            log.error("send action", e);
            JOptionPane.showMessageDialog(null, ExceptionHelper.prepareMessage(e), model.getTitle(), JOptionPane.ERROR_MESSAGE);
        }

    }

    private boolean isInputValid() throws Exception {
        DirectInputValidator validator = new DirectInputValidator(model);
        validator.validate();
        // All collected messages are shown together in one dialog, and its return code decides
        // whether the caller may go on.
        int result = SimpleErrorDialog.showMessageDialog(null, validator.getMessages(), model.getTitle());

        // Nur ERR (Meldungen der Stufe ERROR oder EXCEPTION) bricht ab; nach Warnungen oder ohne
        // Meldungen geht das Senden bzw. die Vorschau weiter.
        return result != SimpleErrorDialog.ERR;
    }

    /**
     * Returns true only if the data-protection notice is confirmed in the user settings and the
     * user agrees to the question for the current mode. In real mode that question is skipped when
     * the configuration turns the warning off.
     */
    private boolean canSend() {
        // DSGVO Info zugestimmt ?
        if (!UserSettings.load().isDsgvoInfoLetterConfirmed()) {
            JOptionPane.showMessageDialog(
                    null,
                    Message.localize("error.dsgvo.must.be.confirmed.before.sending"),
                    model.getTitle(),
                    JOptionPane.ERROR_MESSAGE
            );
            return false;
        }

        ModelConfig cfg = ModelConfig.getInstance();

        // In test mode only the test question is asked, and the real-case setting below is never
        // consulted.
        if (cfg.isUseTestFiles()) {
            String msg = Message.localize("ask.send.test.case.for", model.getTitle());
            int rc = JOptionPane.showConfirmDialog(null, msg, model.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);

            return rc == JOptionPane.YES_OPTION;
        }

        if (cfg.isNoWarnOnRealCase()) {
            return true;
        }

        String msg = Message.localize("ask.send.real.case.for", model.getTitle());
        int rc = JOptionPane.showConfirmDialog(null, msg, model.getTitle(), JOptionPane.YES_NO_OPTION);

        return rc == JOptionPane.YES_OPTION;
    }

    /**
     * Senden einer Elster-Nachricht
     */
    private void send(String elsterXml, String baseSaveTo) throws Exception {
        // Proxy host, port and credentials are read from the configuration again on each send.
        final ModelConfig cfg = ModelConfig.getInstance();
        Proxy proxy = new Proxy();
        proxy.setWithProxy(cfg.isElsterProxyUsed());
        proxy.setHost(cfg.getElsterProxyHost());
        proxy.setPort(cfg.getElsterProxyPort());
        proxy.setWithAuthentication(cfg.isElsterProxyAuth());
        proxy.setUser(cfg.getElsterProxyUser());
        proxy.setPassword(cfg.getElsterProxyPwd());

        // try-with-resources closes the Elster instance once the transfer and the file writes
        // finish or fail.
        try (Elster elster = EricHelper.getElster()) {
            elster.setProxy(proxy);

            // Certificate handle loaded from the configured path and PIN; it is passed to transfer
            // together with the print settings.
            final EricVerschluesselungsParameter cert = elster.getHandleToCertificate(
                    cfg.getCurrentCertificatePath(), cfg.getCurrentCertificatePin());
            final EricDruckParameter pdf = new EricDruckParameter();

            pdf.vorschau = 0;
            pdf.ersteSeite = 0;
            // This PDF name is the same path that sendAction opens after a successful send.
            pdf.pdfName = baseSaveTo + ".result.pdf";
            pdf.fussText = "";

            // Applies the test date to this instance before the transfer, as previewAction does.
            TestDateHelper.withTestDateIfInUse(elster);

            // The data type version is read from the XML itself, so the XML must be complete at
            // this point.
            final String resultXml = elster.transfer(elsterXml, elsterXmlService.getDataTypeVersion(elsterXml), pdf, cert);
            final ServerAnswer answer = elster.parseServerAnswerXml(resultXml);

            //Verarbeitung des Transferheaders - Abhandlung der Fehlerfälle:
            if (!answer.getReturncodeTransferheader().equals("0")) {
                // Any code other than "0" aborts with both the code and the server's message text.
                throw new Exception(Message.localize(
                        "text.eric.error",
                        answer.getReturncodeTransferheader(),
                        answer.getErrormessageTransferheader()));
            }
            log.debug("Senden war erfolgreich");
            // Both XML files are written only after the return code check, so a rejected transfer
            // leaves neither of them in the backup directory.
            FileService.writeInteralElsterXml(new File(baseSaveTo + ".xml"), elsterXml);
            FileService.writeResponseElsterXml(new File(baseSaveTo + ".result.xml"), resultXml);
        }
    }


    /**
     * Erstellt einen Basisnamen für die zu speichernden XML- und PDF-Dateien.
     */
    private String buildBaseFileName() {
        final boolean asTestCase = ModelConfig.getInstance().isUseTestFiles();

        // USTDV gives the prefix "DV", USTSV gives "SV", and any other kind, including null, gives
        // "XX"; the test flag is passed on to prefixForBackupFileName.
        if (model.getUstType() == DirectInputUStXX.USTDV) {
            return elsterXmlService.prefixForBackupFileName("DV", asTestCase);
        } else if (model.getUstType() == DirectInputUStXX.USTSV) {
            return elsterXmlService.prefixForBackupFileName("SV", asTestCase);
        } else {
            return elsterXmlService.prefixForBackupFileName("XX", asTestCase);
        }
    }

    public void init() {
        // A null selection clears the seven tax and supplier fields, a File fills them from that
        // backup, and any other value type is ignored.
        model.addPropertyChangeListener(DirectInputModel.PROPERTY_SELECTED_USTVA_FILE,
                event -> {
                    if (event.getNewValue() == null) {
                        initDataFromUstVA();
                    } else if (event.getNewValue() instanceof File) {
                        fillDataFromUstVA((File) event.getNewValue());
                    }
                });

        refreshAction();
    }

    /**
     * Resets the fields to empty strings rather than null, matching the model's initial values.
     */
    private void initDataFromUstVA() {
        model.setTaxNumber("");
        model.setDataSupplierName("");
        model.setDataSupplierStreet("");
        model.setDataSupplierZipCode("");
        model.setDataSupplierCity("");
        model.setDataSupplier("");
        model.setTaxOffice("");
    }

    private void fillDataFromUstVA(File ustvaFile) {
        try {
            // The backup is located from its file name and parent directory; the XML that is read
            // is the one getFullPathOfElsterXmlFile resolves from them.
            final UStVaElsterFile elsterFile = new UStVaElsterFile(ustvaFile.getName(), ustvaFile.getParent());
            ReuseableUStVAData data = elsterXmlService.ustxxDataFrom(
                    new File(elsterFile.getFullPathOfElsterXmlFile()));

            // All setters run after ustxxDataFrom returns, so if reading fails no field changes
            // and only the error dialog appears.
            model.setTaxNumber(data.getTaxNumber());
            model.setDataSupplierName(data.getDataSupplierName());
            model.setDataSupplierStreet(data.getDataSupplierStreet());
            model.setDataSupplierZipCode(data.getDataSupplierZipCode());
            model.setDataSupplierCity(data.getDataSupplierCity());
            model.setDataSupplier(data.getDataSupplier());
            model.setTaxOffice(data.getTaxOffice());
        } catch (Exception e) {
            log.error("reading data from elster-xml-file: " + ustvaFile.getName(), e);
            JOptionPane.showMessageDialog(null, e.getMessage(), model.getTitle(), JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Aktualisiert die Liste der UStVA-Datensicherungen aus dem Basisverzeichnis für
     * Datensicherungen.
     */
    public void refreshAction() {
        // A blank backup path leaves the current list untouched; otherwise the list is cleared
        // first so that entries are not duplicated across refreshes.
        String backupPath = ElsterFileHelper.getBackupPath();

        if (StringUtils.isNotBlank(backupPath)) {
            model.getUstvaFiles().clear();
            File backupDirectory = new File(backupPath);
            File[] bkfs = backupDirectory.listFiles(new BackupUStVAFileFilter());
            // listFiles returns null when the path is not a readable directory; the list then
            // stays empty.
            if (bkfs != null) {
                model.getUstvaFiles().addAll(Arrays.asList(bkfs));
            }
        }
    }

    /**
     * Erstellt eine PDF-Vorschau durch den ERiC.
     */
    public void previewAction() {
        try {
            // Preview skips canSend, so neither the consent check nor the send confirmation
            // applies here.
            if (isInputValid()) {
                final String xml = elsterXmlService.buildElsterXmlFor(model, ModelConfig.getInstance().isUseTestFiles());
                try (Elster elster = EricHelper.getElster()) {

                    // The temporary file is named after the declaration kind, for example "USTSV"
                    // followed by generated digits and ".pdf".
                    File preview = File.createTempFile(model.getUstType().name(), ".pdf");
                    TestDateHelper.withTestDateIfInUse(elster);
                    elster.generatePDF(
                            xml, elsterXmlService.getDataTypeVersion(xml),
                            true,
                            preview.toString());

                    // öffnet das PDF in der Standardanwendung des Systems.
                    FileHelper.showFileInStandardApplication(preview);
                }
            }
        } catch (Throwable e) {
            // Every Throwable ends here and only produces a log entry and a dialog; nothing is
            // added to the main window's message list.
            log.error("preview action", e);
            JOptionPane.showMessageDialog(null, ExceptionHelper.prepareMessage(e), model.getTitle(), JOptionPane.ERROR_MESSAGE);
        }

    }
}
