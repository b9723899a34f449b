/*
 * Turns a UStVA submission, given either as raw data rows or as an existing ElsterXML file, into
 * an ElsterXML file ready for transmission. prepareData first asks whether the main file is
 * already ElsterXML. If so, checkValidElsterXml rejects wrong data types and test files in live
 * mode, and prepareExistingElsterXml then upgrades the document, sets the producer id and has the
 * ERIC library rebuild it. Otherwise convertToXml parses the main file and its companion data
 * file, seeds header values, adds schema details from year and period, and writes the result with
 * ElsterXmlBuilder.
 */
package com.talronor.elster.kernel.models;

import com.talronor.elster.eric.Elster;
import com.talronor.elster.kernel.app.App;
import com.talronor.elster.kernel.elsterxml.ElsterXmlBuilder;
import com.talronor.elster.kernel.elsterxml.ProducerIdValues;
import com.talronor.elster.kernel.elsterxml.ustva.ElsterXmlUStVA;
import com.talronor.elster.kernel.elsterxml.ustva.StructureFormat;
import com.talronor.elster.kernel.elsterxml.ustva.UStVADocument;
import com.talronor.elster.kernel.helpers.EricHelper;
import com.talronor.elster.kernel.helpers.FileHelper;
import com.talronor.elster.kernel.parsers.ElsterDatarow1Parser;
import com.talronor.elster.kernel.parsers.ElsterDatarow2Parser;
import com.talronor.elster.kernel.parsers.ElsterDatarow4Parser;
import com.talronor.elster.kernel.parsers.ElsterDatarowBasicParser;
import com.talronor.elster.kernel.parsers.ElsterDatarowVParser;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.elster.kernel.services.FileService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UStVaElsterFile extends AbstractElsterFile {

    private static final Logger log = LoggerFactory.getLogger(UStVaElsterFile.class);

    public UStVaElsterFile(String filename, String path) {
        this.mainFileName = filename;
        this.path = path;
    }


    /**
     * Removes the first "_v." case-insensitively, so "ab_V.txt" becomes "ab.txt"; a name without
     * it is returned unchanged.
     */
    protected String getDataName() {
        return this.mainFileName.replaceFirst("(?i)_v\\.", ".");
    }

    @Override
    public String getElsterXmlFileName() {

        // When the check throws, the error is logged and the raw-data name is used, e.g.
        // "ab.txt.xml".
        try {
            if (this.isAlreadyElsterXml()) {
                return FileHelper.basename(getDataName()) + ".elster.xml";
            }
        } catch (Exception e) {
            log.error("filename for ElsterXml-file ", e);
        }
        return this.getDataName() + ".xml";
    }

    @Override
    public String getSendResultName() {
        return this.getDataName() + ".result.xml";
    }

    @Override
    public String getSendProtokollName() {
        return this.getDataName() + ".result.pdf";
    }

    @Override
    public String getBackupPath() {
        return ModelConfig.getInstance().getUStVABackupPath();
    }

    @Override
    public String getPrefixBackupFilename() {
        // "UV" followed by the current date as formatted by the inherited sdfBackup.
        return "UV" + sdfBackup.format(new Date());
    }

    @Override
    public List<String> getContainingFiles() {
        List<String> result = super.getContainingFiles();

        // Raw-data input consists of two files, so the data file joins the parent's list; for
        // ElsterXML input, or when the check throws, the list is only the parent's.
        try {
            if (!this.isAlreadyElsterXml()) {
                result.add(this.getDataName());
            }
        } catch (Exception e) {
            log.error("adding data name to containing files", e);
        }
        return result;
    }

    @Override
    public void prepareData() throws Exception {
        log.debug("Aufbereitung von {}", getMainFileName());
        // The validity check runs before the rewrite, so a rejected file is never written.
        if (isAlreadyElsterXml()) {
            checkValidElsterXml();
            prepareExistingElsterXml();
        } else {
            convertToXml();
        }
    }

    /**
     * Konvert Rohdaten zu XML und speichert es in Datei.
     */
    private void convertToXml() throws Exception {
        Map<String, ElsterDataEntry> data = parseData();

        String jahr = retrieveValue(data, "Steueranmeldung#Jahr", "");
        String zeitraum = retrieveValue(data, "Steueranmeldung#Zeitraum", "");
        // Year and period come from the parsed rows and default to empty strings when absent; they
        // select the structure format of the generated document.
        StructureFormat sfmt = UStVADocument.determinateStructureFormat(jahr, zeitraum);

        ElsterXmlBuilder builder = new ElsterXmlBuilder(data, ElsterXmlUStVA.create(sfmt));
        builder.saveTo(new File(getPath(), getElsterXmlFileName()));
    }

    private Map<String, ElsterDataEntry> parseData() throws Exception {
        List<String> dtarows = readDataFiles();

        ElsterDatarowBasicParser parser = null;
        //Diese Daten initial einfügen
        Map<String, ElsterDataEntry> data = createBasicData();
        // Rows from the main file come before rows from the data file, and putAll lets a later row
        // overwrite any earlier key, including the seeded basic values.
        for (String line : dtarows) {
            switch (line.charAt(0)) {
                case '1':
                    parser = new ElsterDatarow1Parser(line);
                    break;
                case '2':
                    parser = new ElsterDatarow2Parser(line);
                    break;
                case '4':
                    parser = new ElsterDatarow4Parser(line);
                    break;
                case 'V':
                    parser = new ElsterDatarowVParser(line);
                    break;
                default:
                    parser = null;
                    break;
            }
            // Rows with an unknown record type are logged and skipped instead of failing the
            // conversion.
            if (parser == null) {
                log.warn("Satzart {} nicht behandelt, da unbekannt!", line.charAt(0));
            } else {
                data.putAll(parser.parse());
            }
        }
        // Runs after all rows are parsed because the schema depends on the year and period found
        // in them.
        addSchemaToUse(data);
        return data;
    }

    private List<String> readDataFiles() throws Exception {
        List<String> lines = new ArrayList<>();
        List<String> readFiles = Arrays.asList(getMainFileName(), getDataName());
        for (String dataFile : readFiles) {
            lines.addAll(FileService.readExternalDataFileToLines(new File(getPath(), dataFile)));
        }
        return lines;
    }

    /**
     * Header values shared by every UStVA conversion, in the same "Section#Field" key form that
     * the row parsers produce.
     */
    private Map<String, ElsterDataEntry> createBasicData() throws Exception {
        Map<String, ElsterDataEntry> basic = new HashMap<>();
        basic.put("Produkt#Name", ElsterDataEntry.create("Produkt#Name", App.getName()));
        basic.put("Produkt#Version", ElsterDataEntry.create("Produkt#Version", App.getVersion()));
        basic.put("NutzdatenTicket", ElsterDataEntry.create("NutzdatenTicket", "1"));
        basic.put("Elster#Verfahren", ElsterDataEntry.create("Elster#Verfahren", "ElsterAnmeldung"));
        basic.put("Elster#Datenart", ElsterDataEntry.create("Elster#Datenart", "UStVA"));
        ModelConfig cfg = ModelConfig.getInstance();
        // With a certificate the procedure is "send-Auth", otherwise "send-NoSig";
        // prepareExistingElsterXml makes the same choice.
        if (cfg.isWithCertificate()) {
            basic.put("Elster#Vorgang", ElsterDataEntry.create("Elster#Vorgang", "send-Auth"));
        } else {
            basic.put("Elster#Vorgang", ElsterDataEntry.create("Elster#Vorgang", "send-NoSig"));
        }
        return basic;
    }

    private void addSchemaToUse(Map<String, ElsterDataEntry> data) {
        String jahr = retrieveValue(data, "Steueranmeldung#Jahr", "");
        String zeitraum = retrieveValue(data, "Steueranmeldung#Zeitraum", "");
        data.put("Xsd#Version", ElsterDataEntry.create("Xsd#Version", UStVADocument.determinateVersion(jahr, zeitraum)));
        data.put("Xsd#Filename", ElsterDataEntry.create("Xsd#Filename", UStVADocument.determinateXmlSchema(jahr, zeitraum)));

        // The namespace entry is added only when the determinator returns a value for this year
        // and period.
        UStVADocument.namespaceForAnmeldungssteuern(jahr, zeitraum)
                .ifPresent(ns -> data.put("NS#Anmeldungssteuern", ElsterDataEntry.create("NS#Anmeldungssteuern", ns)));
    }

    /**
     * Returns the stored entry's value when the key exists, otherwise the given default.
     */
    private String retrieveValue(Map<String, ElsterDataEntry> data, String key, String defaultValue) {
        if (data.containsKey(key)) {
            return data.get(key).getValue();
        }
        return defaultValue;
    }

    private void prepareExistingElsterXml() throws Exception {
        log.debug("updating existing elster xml");
        File output = new File(getFullPathOfElsterXmlFile());
        ElsterXmlFields fields = getElsterXmlFields();

        Document doc = FileService.readExternalFileToDoc(new File(getFullPath()));
        UStVADocument ustvaDoc = new UStVADocument(doc);
        // Upgrades the loaded document before the producer id is written into it.
        ustvaDoc.upgradeXml();
        // The fixed producer id applies in live mode; in test mode both the test marker and the
        // test producer id replace the values read from the file.
        fields.herstellerId = "00539";
        boolean asTestFile = ModelConfig.getInstance().isUseTestFiles();
        if (asTestFile) {
            fields.testmerker = "700000004";
            fields.herstellerId = ProducerIdValues.TEST;
        }
        ustvaDoc.setHerstellerId(fields.herstellerId);
        String content = ustvaDoc.asString();
        ModelConfig cfg = ModelConfig.getInstance();
        String vorgang = cfg.isWithCertificate() ? "send-Auth" : "send-NoSig";

        // The ERIC handle is opened per call and closed by try-with-resources; the rebuilt XML
        // overwrites the ElsterXML output file.
        try (Elster elster = EricHelper.getElster()) {

            String newContent = elster.makeElsterXml(content, "ElsterAnmeldung", "UStVA",
                    vorgang, EricHelper.testMerkerForTH(fields.testmerker), fields.herstellerId, fields.datenLieferant, "");
            FileService.writeInteralElsterXml(output, newContent);
        }
    }

    private void checkValidElsterXml() throws Exception {
        ElsterXmlFields fields = getElsterXmlFields();

        // The data type is compared case-insensitively; a ZMDO file gets an extra hint that files
        // of different data types were mixed.
        if (!"UStVA".equalsIgnoreCase(fields.dataType)) {
            StringBuilder sb = new StringBuilder();
            sb.append(Message.localize("error.wrong.data.type.format", "UStVA", mainFileName));
            if ("ZMDO".equalsIgnoreCase(fields.dataType)) {
                sb.append('\n').append(Message.localize("error.files.for.data.types.mixed", "ZM"));
            }
            throw new Exception(sb.toString());
        }

        boolean asTestFile = ModelConfig.getInstance().isUseTestFiles();
        // In live mode any one of the three test markers rejects the file; in test mode this check
        // does not apply.
        if (!asTestFile && (
                "700000004".equals(fields.testmerker)
                        || ProducerIdValues.TEST.equals(fields.herstellerId)
                        || ProducerIdValues.TEST.equals(fields.herstellerIdInKz09)
        )
        ) {
            throw new Exception(Message.localize("error.file.is.generated.as.test.cant.send.in.real.mode", "UStVA"));
        }
    }

}
