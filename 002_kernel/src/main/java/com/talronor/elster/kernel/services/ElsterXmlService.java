package com.talronor.elster.kernel.services;

import com.talronor.elster.kernel.app.App;
import com.talronor.elster.kernel.elsterxml.ElsterXmlBuilder;
import com.talronor.elster.kernel.elsterxml.ElsterXmlElement;
import com.talronor.elster.kernel.elsterxml.ProducerIdValues;
import com.talronor.elster.kernel.elsterxml.ustva.ElsterXmlUStDV;
import com.talronor.elster.kernel.elsterxml.ustva.ElsterXmlUStSV;
import com.talronor.elster.kernel.elsterxml.ustva.StructureFormat;
import com.talronor.elster.kernel.elsterxml.ustva.UStVADocument;
import com.talronor.elster.kernel.enums.DirectInputUStXX;
import com.talronor.elster.kernel.helpers.XmlHelper;
import com.talronor.elster.kernel.models.ElsterDataEntry;
import com.talronor.elster.kernel.views.directinput.DirectInputModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;

public class ElsterXmlService {

  /**
   * SimpleDateFormat is not thread-safe, so one instance of this service should not be used by
   * several threads at once.
   */
  protected SimpleDateFormat sdfBackup = new SimpleDateFormat("yyyyMMddHHmmss");

  protected SimpleDateFormat sdfCreationDate = new SimpleDateFormat("yyyyMMdd");

  /**
   * Extracts the re-useable items of an ElsterXML-UStVA document
   * 
   * @param ustvaFile
   *          ElsterXML-UStVA document
   * @return Re-useable items
   */
  public ReuseableUStVAData ustxxDataFrom(File ustvaFile) throws Exception {
    // Copies the reusable header fields of an archived UStVA file into a fresh holder. The data
    // supplier comes from the Nutzdaten header.
    ReuseableUStVAData result = new ReuseableUStVAData();
    Document doc = FileService.readArchivedElsterXmlToDoc(ustvaFile);
    UStVADocument ustvaDoc = new UStVADocument(doc);
    result.setDataSupplier(ustvaDoc.getDatenLieferantNutzdatenHeader());
    result.setTaxOffice(ustvaDoc.getEmpfaenger());
    result.setDataSupplierName(ustvaDoc.getDatenLieferantName());
    result.setDataSupplierStreet(ustvaDoc.getDatenLieferantStrasse());
    result.setDataSupplierZipCode(ustvaDoc.getDatenLieferantPlz());
    result.setDataSupplierCity(ustvaDoc.getDatenLieferantOrt());
    result.setTaxNumber(ustvaDoc.getSteuernummer());
    return result;
  }

  /**
   * Builds up a UStXX Elster Document (ElsterXml) using the given model and
   * returns it as a string.
   * 
   * @param model
   *          Model of the metadata fields which needs to be set for the Elster
   *          Document.
   * @param asTestCase
   *          Marker: true for test cases, otherwise false.
   * @return The ElsterXml output.
   */
  public String buildElsterXmlFor(DirectInputModel model, boolean asTestCase) throws Exception {
    Map<String, ElsterDataEntry> data = createBasicUstData();
    // The test flag switches HerstellerID and TestMerker together, and a non-test document gets an
    // empty TestMerker. The same HerstellerID is also written to Kz09.
    String herstellerId = asTestCase ? ProducerIdValues.TEST : "00539";
    String testMerker   = asTestCase ? "700000004" : "";
    // Determinate the right specification for the model's year and the zeitraum
    // january (01)
    String jahr = String.valueOf(model.getYear());
    // The period is fixed to January, so version, schema file and structure format are chosen by
    // the model's year alone.
    String zeitraum = "01";
    data.put("Xsd#Version", ElsterDataEntry.create("Xsd#Version", UStVADocument.determinateVersion(jahr, zeitraum)));
    data.put("Xsd#Filename", ElsterDataEntry.create("Xsd#Filename", UStVADocument.determinateXmlSchema(jahr, zeitraum)));
    // namespace is for Anmeldungssteuern only optional. We include it
    // in a second step.
    Optional<String> ns = UStVADocument.namespaceForAnmeldungssteuern(jahr, zeitraum);
    // The key is added only when a namespace exists for that year, so the builder must treat it as
    // optional.
    ns.ifPresent(aNameSpace -> data.put("NS#Anmeldungssteuern", ElsterDataEntry.create("NS#Anmeldungssteuern", aNameSpace)));

    data.put("HerstellerID"            , ElsterDataEntry.create("HerstellerID", herstellerId));
    data.put("TestMerker"              , ElsterDataEntry.create("TestMerker", testMerker));
    data.put("Empfaenger"              , ElsterDataEntry.create("Empfaenger", model.getTaxOffice()));
    data.put("Steuernummer"            , ElsterDataEntry.create("Steuernummer", model.getTaxNumber()));
    data.put("DatenLieferant"          , ElsterDataEntry.create("DatenLieferant", model.getDataSupplier()));
    data.put("DatenLieferant#Name"     , ElsterDataEntry.create("DatenLieferant#Name", model.getDataSupplierName()));
    data.put("DatenLieferant#Strasse"  , ElsterDataEntry.create("DatenLieferant#Strasse", model.getDataSupplierStreet()));
    data.put("DatenLieferant#PLZ"      , ElsterDataEntry.create("DatenLieferant#PLZ", model.getDataSupplierZipCode()));
    data.put("DatenLieferant#Ort"      , ElsterDataEntry.create("DatenLieferant#Ort", model.getDataSupplierCity()));
    data.put("Kz09"                    , ElsterDataEntry.create("Kz09", herstellerId));
    ElsterXmlElement root = null;
    StructureFormat sfmt = UStVADocument.determinateStructureFormat(jahr, zeitraum);
    // Only USTDV and USTSV pick a root. Each adds its own year key, and USTSV also writes Kz38 as
    // text.
    if (model.getUstType() == DirectInputUStXX.USTDV) {
      data.put("Dauerfristverlaengerung#Jahr", ElsterDataEntry.create("Dauerfristverlaengerung#Jahr", jahr));
      root = ElsterXmlUStDV.create(sfmt);
    } else if (model.getUstType() == DirectInputUStXX.USTSV) {
      data.put("Umsatzsteuersondervorauszahlung#Jahr", ElsterDataEntry.create("Umsatzsteuersondervorauszahlung#Jahr", jahr));
      data.put("Kz38", ElsterDataEntry.create("Kz38", String.valueOf(model.getKz38())));
      root = ElsterXmlUStSV.create(sfmt);
    }

    ElsterXmlBuilder builder = new ElsterXmlBuilder(data, root);
    // The builder writes to a file, so the XML goes through a temp file and is read back in the
    // internal UTF-8 encoding. The temp file is deleted also when that fails; deleteQuietly never
    // throws, so a failed delete goes unnoticed.
    File tmpFile = File.createTempFile("eConnect", ".xml");
    try {
      builder.saveTo(tmpFile);
      return FileService.readInternalElsterXml(tmpFile);
    } finally {
      FileUtils.deleteQuietly(tmpFile);
    }
    
  }

  /**
   * Create the basic data which will be exported for all ElsterXML documents.
   * 
   * @return Basic data entries by key.
   */
  public Map<String, ElsterDataEntry> createBasicUstData() {
    // A new map is built on every call, so callers can add or replace entries without affecting
    // later documents. Erstellungsdatum is today's date as yyyyMMdd.
    Map<String, ElsterDataEntry> basic = new HashMap<>();
    basic.put("Produkt#Name", ElsterDataEntry.create("Produkt#Name", App.getName()));
    basic.put("Produkt#Version", ElsterDataEntry.create("Produkt#Version", App.getVersion()));
    basic.put("NutzdatenTicket", ElsterDataEntry.create("NutzdatenTicket", "1"));
    basic.put("Elster#Verfahren", ElsterDataEntry.create("Elster#Verfahren", "ElsterAnmeldung"));
    basic.put("Elster#Datenart", ElsterDataEntry.create("Elster#Datenart", "UStVA"));
    basic.put("Elster#Vorgang", ElsterDataEntry.create("Elster#Vorgang", "send-Auth"));
    basic.put("Erstellungsdatum", ElsterDataEntry.create("Erstellungsdatum", sdfCreationDate.format(new Date())));
    return basic;
  }

  /**
   * Creates a file name for the future datatype file by using the current
   * timestamp in format 'yyyyMMddHHmmss'.
   * 
   * @param dataType
   *          Datatype like for example UStVA, ZMDO, ESTA, USTDV, ...
   * @param test
   *          Marker: Test or normal document.
   * @return The file name prefix.
   */
  public String prefixForBackupFileName(String dataType, boolean test) {
    StringBuilder sb = new StringBuilder();
    // dataType "ZMDO" with test true gives "ZMDO", then the 14-digit timestamp, then "_test". Two
    // calls in the same second produce the same prefix.
    sb.append(dataType).append(sdfBackup.format(new Date()));
    if (test) {
      sb.append("_test");
    }
    return sb.toString();
  }

  /**
   * Extract from the Elster Document the data type and version information.
   * 
   * @param elsterXml
   *          ElsterDocument
   * @return First part: datenart (TransferHeader/Datenart) e.g. UStVA
   *         (Umsatzsteuer-Voranmeldung), ZMDO(Datenlieferant für
   *         Zusammenfassende Meldung); Specification/Version e.g. 201, 202...
   * @throws Exception
   */
  public String getDataTypeVersion(String elsterXml) throws Exception {
    Document document = XmlHelper.loadXml(elsterXml);
    List<String> pathDatenart = Arrays.asList("TransferHeader", "DatenArt");
    // Returns "" when TransferHeader/DatenArt is missing, names another data type, or the UStVA
    // version is blank. The comparison ignores case, and ZMDO carries no version.
    Element elemDatenart = XmlHelper.nodeOfPath(document.getRootElement(), pathDatenart);
    if (elemDatenart != null) {
      String datenArt = elemDatenart.getTextTrim();
      if (StringUtils.equalsIgnoreCase(datenArt, "ZMDO")) {
        return "ZMDO";
      } else if (StringUtils.equalsIgnoreCase(datenArt, "UStVA")) {
        final UStVADocument ustvaDoc = new UStVADocument(document);
        String version = ustvaDoc.getVersionAnmeldungssteuern();
        if (StringUtils.isNotBlank(version)) {
          // mid keeps the first four characters: "abcdef" becomes "UStVA_abcd", and a shorter
          // version is kept whole.
          return "UStVA_" + StringUtils.mid(version, 0, 4) ;
        }
      }
    }
    return "";
  }
  
}
