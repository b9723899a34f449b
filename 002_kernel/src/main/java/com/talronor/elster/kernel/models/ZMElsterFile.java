/*
 * Turns a ZM submission file into the internal Elster XML file that is sent later, by one of two
 * paths chosen in prepareData. A form-server document is rebuilt from scratch: the ElsterParameter
 * header values plus a ZM part built from the document go through ElsterXmlBuilder. An existing
 * Elster XML is first checked for data type and test/production consistency. Its namespaces,
 * versions and recipient are then rewritten, and its header is regenerated through the ERiC
 * wrapper. Both paths write to getFullPathOfElsterXmlFile, and the test-file switch in ModelConfig
 * decides the producer id and test marker.
 */
package com.talronor.elster.kernel.models;

import com.talronor.elster.eric.Elster;
import com.talronor.elster.kernel.app.App;
import com.talronor.elster.kernel.builders.ElsterXmlBuilder;
import com.talronor.elster.kernel.builders.ZMPartBuilder;
import com.talronor.elster.kernel.elsterxml.ProducerIdValues;
import com.talronor.elster.kernel.helpers.EricHelper;
import com.talronor.elster.kernel.helpers.FileHelper;
import com.talronor.elster.kernel.helpers.XmlHelper;
import com.talronor.elster.kernel.parameters.ElsterParameter;
import com.talronor.elster.kernel.parsers.ZMFormularServerFormatParser;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.elster.kernel.services.FileService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZMElsterFile extends AbstractElsterFile {
    private static final Logger log = LoggerFactory.getLogger(ZMElsterFile.class);
    
    /**
     * Only stores the name and directory in the inherited fields; no file is read until
     * prepareData runs.
     */
    public ZMElsterFile(String filename, String path) {
        mainFileName = filename;
        this.path = path;        
    }

    /**
     * The output name appends ".elster.xml" to the main file's basename as FileHelper returns it.
     */
    public String getElsterXmlFileName() {
        return FileHelper.basename(getMainFileName()) + ".elster.xml";
    }    

    public String getBackupPath() {
        return ModelConfig.getInstance().getZMBackupPath();
    }    

    /**
     * Backup names start with "ZM" followed by the current time formatted with the inherited
     * sdfBackup pattern, so each call reflects the moment it is made.
     */
    public String getPrefixBackupFilename() {
        return "ZM" + sdfBackup.format(new Date());
    }    

    /**
     * Validation runs before rewriting, so a wrong data type or a test file in production mode
     * throws before anything is written.
     */
    public void prepareData() throws Exception {
        if (isAlreadyElsterXml()) {
            checkValidElsterXml();
            prepareExistingElsterXml();
        } else {
            convertToElsterXml();
        }
    }

    /**
     * Form-server path: the same parsed document feeds both the data supplier lookup and
     * ZMPartBuilder, and the generated XML replaces any earlier output file.
     */
    private void convertToElsterXml() throws Exception {
        Document doc = FileService.readExternalFileToDoc(new File(getFullPath()));
        
        // The ZM defaults fix procedure, data type, operation and ticket; the lines below only
        // fill the product, producer, recipient and supplier fields.
        ElsterParameter param = ElsterParameter.getDefaultZM();
        param.productName = App.getName();
        param.productVersion = App.getVersion();
        param.producerId = "00539";
        // In test mode the fixed producer id is replaced by the test id and a test marker is set;
        // otherwise the marker stays empty from getDefaultZM.
        if (ModelConfig.getInstance().isUseTestFiles()) {
            param.producerId = ProducerIdValues.TEST;
            param.testmerker = "700000004";
        }
        param.empfaengerId = "L";
        param.empfaengerZiel = "BF";
        // The supplier is the five header values Uname, Ustrasse, Uhausnr, Uplz and Uort joined
        // with ';'.
        param.datenLieferant = new ZMFormularServerFormatParser(doc).getDatenLieferant();
        
        Element zmPart = new ZMPartBuilder(doc).build();
        
        ElsterXmlBuilder builder = new ElsterXmlBuilder(param, zmPart); 
        String elsterXml = builder.build();        
        FileService.writeInteralElsterXml(new File(getFullPathOfElsterXmlFile()), elsterXml);
    }    
    
    /**
     * Existing-XML path: the header fields come from the inherited getElsterXmlFields, and only
     * the body is normalised here before ERiC rebuilds the complete XML.
     */
    private void prepareExistingElsterXml() throws Exception {
        log.debug("updating existing elster xml");
        ElsterXmlFields fields = getElsterXmlFields();
        // The producer id is always overwritten with the fixed value, even when the file carried
        // its own, and test mode overrides it again below.
        fields.herstellerId = "00539";

        Document doc = FileService.readExternalFileToDoc(new File(getFullPath()));
        doc = updateElsterXml(doc);
        String content = XmlHelper.docToString(doc);

        boolean asTestFile = ModelConfig.getInstance().isUseTestFiles();
        if (asTestFile) {
            fields.testmerker = "700000004";
            fields.herstellerId = ProducerIdValues.TEST;
        }

        // try-with-resources closes the ERiC handle even when makeElsterXml or the write throws.
        // The procedure, data type and operation passed here match getDefaultZM.
        try (Elster elster = EricHelper.getElster()) {
            String newContent = elster.makeElsterXml(content, "ElsterExtern", "ZMDO", "send-Auth", 
                    EricHelper.testMerkerForTH(fields.testmerker), fields.herstellerId, fields.datenLieferant, "");            
            FileService.writeInteralElsterXml(new File(getFullPathOfElsterXmlFile()), newContent);
        }
    }

    /**
     * Three steps in a fixed order: the namespace rewrite reparses the document, the zm version is
     * corrected, and only an old 2002 root namespace triggers the move to the v11 namespace and
     * the header fixes.
     */
    private Document updateElsterXml(Document doc) throws Exception {
        // ZM-Formularserver-Format: Prefix-Deklaration des Namespace http://www.elster.de/2002/XMLSchema im XML-String zur Default-Deklaration machen
        String xml = XmlHelper.docToString(doc);
        
        // The root's own namespace and its extra declarations are both checked, because the 2002
        // schema may be bound to a prefix in either place.
        List<Namespace> nsList = new ArrayList<Namespace>();
        nsList.add(doc.getRootElement().getNamespace());
        nsList.addAll(doc.getRootElement().getAdditionalNamespaces());
        for (Namespace nsSgl : nsList) {
            if (StringUtils.equals(nsSgl.getURI(), "http://www.elster.de/2002/XMLSchema")) {
                // replace affects every occurrence of this "xmlns:prefix=" text in the document,
                // not only the one on the root; element names lose the prefix the same way.
                xml = xml.replace("xmlns:" + nsSgl.getPrefix() + "=", "xmlns=")
                        .replace("<" + nsSgl.getPrefix() + ":", "<").replace("</" + nsSgl.getPrefix() + ":", "</");                
            }                              
        }        
        // The text edits take effect only once the string is reparsed, so every later lookup works
        // on the new document.
        doc = XmlHelper.loadXml(xml);
        
        // ZM-Formularserver-Format: Version bei Element <zm ...> auf '000005' setzen, falls leer oder eine Vorgängerversion
        List<String> pathToZm = Arrays.asList("DatenTeil", "Nutzdatenblock", "Nutzdaten", "zm");
        // If the zm element is absent, the version step is skipped and the other steps still run.
        Element node = XmlHelper.nodeOfPath(doc.getRootElement(), pathToZm);            
        if (node == null) {
            log.debug("Element zm not found: update of attribute version to '000005' not possible");
        } else {
            String version = node.getAttributeValue("version");
            // For example, version "000003" or a missing attribute becomes "000005"; "000005" or
            // any other value stays unchanged.
            if (isPreviousZMVersion(version)) {
                node.setAttribute("version", "000005");
                log.debug("Element zm: attribute version to '000005' updated");            
            }            
        }
        
        // ZM-Formularserver-Format: alle Elemente in den Namespace http://www.elster.de/elsterxml/schema/v11 verschieben
        Namespace ns = doc.getRootElement().getNamespace();            
        // Comparing the root namespace after reparsing means this block runs only when the 2002
        // schema became the default namespace of the root.
        if (StringUtils.equals(ns.getURI(), "http://www.elster.de/2002/XMLSchema")) {
            ns = Namespace.getNamespace("http://www.elster.de/elsterxml/schema/v11");
            // The document's descendants include the root, so every element, the root among them,
            // ends up in the v11 namespace.
            for (Element element : doc.getDescendants(Filters.element())) {
                element.setNamespace(ns);
            }
                
            // sonstige notwendige Korrekturen
            // TransferHeader/@version und NutzdatenHeader/@version auf '11', NutzdatenHeader/Empfaenger auf 'BF'
            Element th = doc.getRootElement().getChild("TransferHeader", ns);
            // The header lookups use the new namespace, so they find elements only because the
            // move above has already happened.
            if (th != null) {
                th.setAttribute("version", "11");
            }        
            List<String> pathToNDH = Arrays.asList("DatenTeil", "Nutzdatenblock", "NutzdatenHeader");
            Element ndh = XmlHelper.nodeOfPath(doc.getRootElement(), pathToNDH);            
            if (ndh != null) {
                ndh.setAttribute("version", "11");
            }
            List<String> pathToEmpf = Arrays.asList("DatenTeil", "Nutzdatenblock", "NutzdatenHeader", "Empfaenger");
            Element empfaenger = XmlHelper.nodeOfPath(doc.getRootElement(), pathToEmpf);            
            if (empfaenger != null) {
                empfaenger.setText("BF");
            }                
        }            

        return doc;
    }

    /**
     * A blank value and the three listed versions count as older; a null version is also treated
     * as blank.
     */
    private boolean isPreviousZMVersion(String version) {
        return StringUtils.isBlank(version) ||
               StringUtils.equals(version, "000004") ||
               StringUtils.equals(version, "000003") ||
               StringUtils.equals(version, "000002");
    }
    
    /**
     * Rejects the file with a localized message unless its data type is ZMDO, ignoring case. When
     * the type is UStVA, a second line about mixed data types is added.
     */
    private void checkValidElsterXml() throws Exception {
        ElsterXmlFields fields = getElsterXmlFields();
        // darf nur Formularart ZMDO enthalten
        if (!"ZMDO".equalsIgnoreCase(fields.dataType)) {
            StringBuilder sb = new StringBuilder();
            sb.append(Message.localize("error.wrong.data.type.format", "ZM", mainFileName));
            if ("UStVA".equalsIgnoreCase(fields.dataType)) {
                sb.append('\n');                
                sb.append(Message.localize("error.files.for.data.types.mixed", "UStVA"));
            }
            throw new Exception(sb.toString());
        }
        
        // Prüfung Echt-Produktionsmodus
        boolean asTestFile = ModelConfig.getInstance().isUseTestFiles();
        // In production mode a file is refused if either the test marker or the test producer id
        // is present; in test mode this check is skipped.
        if (!asTestFile && ("700000004".equals(fields.testmerker) || ProducerIdValues.TEST.equals(fields.herstellerId))) {
            throw new Exception(Message.localize("error.file.is.generated.as.test.cant.send.in.real.mode", "ZM"));
        }
    }
}
