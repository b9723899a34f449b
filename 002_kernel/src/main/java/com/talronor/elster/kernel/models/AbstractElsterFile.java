/*
 * Base implementation of ElsterFile. It ties a main file in a directory to three companions: the
 * prepared XML (.xml), the server response (.result.xml) and the protocol (.result.pdf), each
 * named by appending a suffix to the main name. Validation, preview and send each open an Elster
 * handle from EricHelper and apply a test date if one is in use. Each then passes the prepared XML
 * with its data type version, so the .xml companion must exist first. Subclasses supply
 * prepareData, the backup path and the backup prefix.
 */
package com.talronor.elster.kernel.models;

import com.talronor.elster.eric.Elster;
import com.talronor.elster.eric.ServerAnswer;
import com.talronor.elster.ericapi.parameters.EricDruckParameter;
import com.talronor.elster.ericapi.parameters.EricVerschluesselungsParameter;
import com.talronor.elster.kernel.elsterxml.ustva.UStVADocument;
import com.talronor.elster.kernel.helpers.ElsterFileHelper;
import com.talronor.elster.kernel.helpers.EricHelper;
import com.talronor.elster.kernel.helpers.FileHelper;
import com.talronor.elster.kernel.helpers.TestDateHelper;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.elster.kernel.services.ElsterXmlService;
import com.talronor.elster.kernel.services.FileService;
import com.talronor.proxy.models.Proxy;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractElsterFile implements ElsterFile {

    private static final Logger log = LoggerFactory.getLogger(AbstractElsterFile.class);

    /**
     * Formatters are held per instance because SimpleDateFormat keeps mutable state; sdfDisplay
     * fills dateOfMainFile.
     */
    protected SimpleDateFormat sdfDisplay = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss");
    protected SimpleDateFormat sdfBackup = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * path and mainFileName are the only location state. Every companion name and full path is
     * derived from them on each call, so moveToBackup only needs to reassign these two.
     */
    protected String path = "";
    protected String mainFileName = "";
    /**
     * Cache for the display date; a blank value means it has not been computed yet.
     */
    protected String dateOfMainFile = "";
    protected final ElsterXmlService elsterXmlService = new ElsterXmlService();

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getMainFileName() {
        return mainFileName;
    }

    @Override
    public String getFullPath() {
        File f = new File(path,mainFileName);
        return f.toString();
    }

    @Override
    public String getElsterXmlFileName() {
        return getMainFileName() + ".xml";
    }

    @Override
    public String getFullPathOfElsterXmlFile() {
        File f = new File(path,getElsterXmlFileName());
        return f.toString();
    }

    @Override
    public String getSendResultName() {
        return getMainFileName() + ".result.xml";
    }

    @Override
    public String getSendProtokollName() {
        return getMainFileName()+ ".result.pdf";
    }


    /**
     * Returns four names in fixed order: main file, prepared XML, server result XML and PDF
     * protocol. Example: for main name "a.csv" they are a.csv, a.csv.xml, a.csv.result.xml and
     * a.csv.result.pdf. moveToBackup moves exactly these.
     */
    @Override
    public List<String> getContainingFiles() {
        List<String> result = new ArrayList<>();
        result.add(getMainFileName());
        result.add(getElsterXmlFileName());
        result.add(getSendResultName());
        result.add(getSendProtokollName());
        return result;
    }

    /**
     * Computed once from the main file's modification time and then cached, so later changes to
     * the file, or a move to backup, do not refresh it. If the file is missing, lastModified
     * returns 0 and the epoch instant is formatted rather than an empty string.
     */
    protected String getDateOfMainFile() {
        if (StringUtils.isBlank(dateOfMainFile)) {
            File f = new File(getFullPath());
            dateOfMainFile = sdfDisplay.format(new Date(f.lastModified()));
        }
        return dateOfMainFile.trim();
    }

    @Override
    public String toString() {
        if (getDateOfMainFile().isEmpty()) {
            return getMainFileName();
        }
        else {
            return getMainFileName() + " [" + getDateOfMainFile() + "]";
        }
    }

    /**
     * Reads the prepared .xml companion; validation, send, preview and getDataTypeVersion all
     * depend on it, so it must exist before they run.
     */
    protected String getElsterXml() throws Exception {
        return FileService.readInternalElsterXml(new File(getPath(),getElsterXmlFileName()));
    }

    /**
     * A file counts as a real submission when no prepared XML exists, when the Testmerker element
     * is absent or empty, or when its value is "0" or "000000000"; any other value marks a test
     * case. The elements are looked up in the fixed v11 Elster namespace.
     */
    @Override
    public boolean isEchtfall() throws Exception {
        String testmerker = "";
        File elsterXml = new File(getFullPathOfElsterXmlFile());
        if (elsterXml.exists()) {
            Namespace ns = Namespace.getNamespace("http://www.elster.de/elsterxml/schema/v11");
            SAXBuilder parser = newSAXBuilder();
            Document doc = parser.build(new StringReader(FileHelper.readContent(elsterXml)));
            Element merker = doc.getRootElement()
                    .getChild("TransferHeader", ns)
                    .getChild("Testmerker", ns);
            if (merker != null) {
                testmerker = merker.getText();
            }
        }
        return testmerker.isEmpty() || "0".equals(testmerker) || "000000000".equals(testmerker);
    }

    /**
     * Checks the main file through FileService, not the prepared companion.
     */
    @Override
    public boolean isAlreadyElsterXml() throws Exception {
        return FileService.externalFileContainsElsterXml(new File(getFullPath()));
    }

    /**
     * Validates the prepared XML against the data type version read from that same XML.
     */
    @Override
    public void validateElsterXml() throws Exception {
        log.debug("Validierung des ElsterXml von {}",getMainFileName());
        try (Elster elster = EricHelper.getElster()) {
            TestDateHelper.withTestDateIfInUse(elster);
            elster.validiere(getElsterXml(), getDataTypeVersion());
        }
    }


    @Override
    public void send() throws Exception {
        log.debug("Senden des ElsterXml von {}",getMainFileName());
        // Proxy settings are copied field by field from the current ModelConfig on each call, so
        // configuration changes apply to the next send.
        ModelConfig cfg = ModelConfig.getInstance();
        Proxy proxy = new Proxy();
        proxy.setWithProxy(cfg.isElsterProxyUsed());
        proxy.setHost(cfg.getElsterProxyHost());
        proxy.setPort(cfg.getElsterProxyPort());
        proxy.setWithAuthentication(cfg.isElsterProxyAuth());
        proxy.setUser(cfg.getElsterProxyUser());
        proxy.setPassword(cfg.getElsterProxyPwd());

        try (Elster elster = EricHelper.getElster()) {
            elster.setProxy(proxy);

            EricVerschluesselungsParameter cert = null;
            // When no certificate is configured, null is passed to transfer.
            if (cfg.isWithCertificate()) {
                cert = elster.getHandleToCertificate(cfg.getCurrentCertificatePath(), cfg.getCurrentCertificatePin());
            }

            EricDruckParameter pdf = new EricDruckParameter();
            pdf.vorschau = 0;
            pdf.ersteSeite = 0;
            // The protocol PDF is written directly to the .result.pdf companion beside the main
            // file.
            pdf.pdfName = new File(getPath(),getSendProtokollName()).toString();
            pdf.fussText = "" ;
           

            TestDateHelper.withTestDateIfInUse(elster);
            String resultXml = elster.transfer(getElsterXml(), getDataTypeVersion() , pdf, cert);
            // The server response is saved before its return code is checked, so the .result.xml
            // companion exists even when the exception below is thrown.
            FileService.writeResponseElsterXml(new File(getPath(),getSendResultName()),resultXml);
            
            ServerAnswer answer = elster.parseServerAnswerXml(resultXml);
            // A transfer header return code other than "0" becomes an exception carrying the code
            // and error text, so callers see the send as failed.
            if (!answer.getReturncodeTransferheader().equals("0")) {
                throw new Exception(Message.localize("text.eric.error", answer.getReturncodeTransferheader(), answer.getErrormessageTransferheader()));
            }
            log.debug("Senden war erfolgreich");
        }
    }

    @Override
    public void showPreview() throws Exception {
        try (Elster elster = EricHelper.getElster()) {
            // The preview goes to a new temporary file named after the XML companion's base name
            // and is then opened in the system's default application.
            File preview = File.createTempFile(FileHelper.basename(getElsterXmlFileName()),".pdf");
            TestDateHelper.withTestDateIfInUse(elster);
            elster.generatePDF(getElsterXml(), getDataTypeVersion(), true, preview.toString());
            FileHelper.showFileInStandardApplication(preview);
        }
    }

    @Override
    public void showResultAsPDF() throws Exception {
        FileHelper.showFileInStandardApplication(new File(getPath(),getSendProtokollName()));
    }

    /**
     * Returns the ElsterInfo text from the Zusatz block of the saved server response, or an empty
     * string when the response file or Zusatz is missing. getChildText returns null when Zusatz
     * exists without ElsterInfo.
     */
    @Override
    public String getInfoFromElsterResult() throws Exception {
        File result = new File(getPath(),getSendResultName());
        if (result.exists()) {
            Namespace ns = Namespace.getNamespace("http://www.elster.de/elsterxml/schema/v11");
            SAXBuilder parser = newSAXBuilder();
            Document doc = parser.build(new StringReader(FileHelper.readContent(result)));
            Element zusatz = doc.getRootElement()
                    .getChild("TransferHeader", ns)
                    .getChild("Zusatz", ns);
            if (zusatz != null) {
                return zusatz.getChildText("ElsterInfo",ns);
            }
        }
        return "";
    }
    
      
    /**
     * Every companion that exists is moved with one shared prefix, so they stay grouped in the
     * backup. Missing ones are only logged. Afterwards this object refers to the backup copy. A move
     * to another drive copies; if a move fails, the exception leaves the old paths in place.
     */
    @Override
    public void moveToBackup() throws Exception {
        log.debug("Verschiebung ins Backupverzeichnis der Dateien zu {}",getMainFileName());
        // The prefix is fetched once before the loop, so every companion gets the same one.
        String prefix = getPrefixBackupFilename();
        
        for (String packfile : getContainingFiles()) {
            File src = new File(getPath(),packfile);
            if (src.exists()) {
                // Destination files go into ElsterFileHelper.getBackupPath(). Files.move without
                // options fails if a file with the target name already exists there.
                File dest = new File(ElsterFileHelper.getBackupPath(), prefix+packfile);
                Files.move(src.toPath(), dest.toPath());
            }
            else {
                log.warn("Datei {} nicht vorhanden, daher kein Verschieben ins Backupverzeichnis möglich", packfile);
            }
        }

        // neue Pfade beim bestehenden Dateiobjekt übernehmen
        mainFileName = prefix+getMainFileName();
        // mainFileName was prefixed just above, from the old name, which matches the names given
        // to the moved files; only then is the directory switched.
        path = getBackupPath();
    }

    @Override
    public void deletePreparedFiles() {
        log.debug("Löschen der aufgereiteten Dateien zu {}",getMainFileName());
        
        File f = new File(getFullPathOfElsterXmlFile());
        if (f.exists()) {
            f.delete();
        }
    }
    
    /**
     * Plain holder for header values; each field stays an empty string when its element is
     * missing.
     */
    public static class ElsterXmlFields {
        String dataType         = "";
        String testmerker       = "";
        String datenLieferant   = "";
        String herstellerId     = "";
        String herstellerIdInKz09 = "";
    }
    
    /**
     * Reads the main file, not the prepared XML, and uses the root element's own namespace, so
     * headers are found whatever namespace the external file uses. herstellerIdInKz09 is filled
     * through UStVADocument.getKz09 only when DatenArt equals UStVA, ignoring case.
     */
    public ElsterXmlFields getElsterXmlFields() throws Exception {
        ElsterXmlFields result = new ElsterXmlFields();
        
        Document doc = FileService.readExternalFileToDoc(new File(getFullPath()));
        Namespace ns = doc.getRootElement().getNamespace();
        
        Element elem;
        Element transferHeader = doc.getRootElement().getChild("TransferHeader", ns);
        if (transferHeader != null) {
            elem = transferHeader.getChild("DatenArt", ns);
            if (elem != null) {
                result.dataType = elem.getText();
            }
            elem = transferHeader.getChild("Testmerker", ns);
            if (elem != null) {
                result.testmerker = elem.getText();
            }
            elem = transferHeader.getChild("DatenLieferant", ns);
            if (elem != null) {
                result.datenLieferant = elem.getText();
            }
            elem = transferHeader.getChild("HerstellerID", ns);
            if (elem != null) {
                result.herstellerId = elem.getText();
            }
        }
        
        if ("UStVA".equalsIgnoreCase(result.dataType)) {
            UStVADocument ustvaDoc = new UStVADocument(doc);
            result.herstellerIdInKz09 = ustvaDoc.getKz09();
        }
        
        return result;
    }

    /**
     * Read from the prepared XML on every call; nothing is cached.
     */
    protected String getDataTypeVersion() throws Exception {
        return elsterXmlService.getDataTypeVersion(getElsterXml());
    }

    /**
     * Same builder settings as in XmlHelper: no external entities or external DTD are loaded, and
     * entity references are not expanded.
     */
    private static SAXBuilder newSAXBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder.setExpandEntities(false);
        return builder;
    }
}
