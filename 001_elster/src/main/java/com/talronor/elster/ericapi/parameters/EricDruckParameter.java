package com.talronor.elster.ericapi.parameters;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * EricDruckParameterT
 *
 * <pre>
 *
 * int version;
        int vorschau;
        int ersteSeite;
        int duplexDruck;
        char* pdfName;
        char* fussText;
</pre>
 */
public class EricDruckParameter extends Structure {

  /**
   * Defaults to 2. The fields must stay in the same order as the native struct, as listed in
   * getFieldOrder.
   */
  public int version = 2;
  public int vorschau;    //Vorschau ohne Druck erzeugen
  public int ersteSeite;  //Falls Vorschau nur die erste Seite erstellen
  /**
   * Only 0 (off) and 1 (on) are described for this field.
   */
  public int duplexDruck;  //Duplex Druck 0 = aus, 1 = an
  public String pdfName;  //Name der zu erzeugenden PDF Datei.
  public String fussText;  //Fusstext auf jeder Seite

  public EricDruckParameter() {
    super();
  }

  // version wird nicht übernommen; es bleibt der Standardwert.
  public EricDruckParameter(short version, short preview, short firstPageOnly, short duplexPrint, String pdfName, String footerText) {
    super();
    setPreview(preview);
    setFirstPageOnly(firstPageOnly);
    setDuplexPrint(duplexPrint);
    setPdfName(pdfName);
    setFooterText(footerText);
  }

  /**
   * Marker subclass, so JNA passes this struct as a pointer.
   */
  public static class ByReference extends EricDruckParameter implements Structure.ByReference {
  }

  /**
   * Marker subclass, so JNA passes this struct by value.
   */
  public static class ByValue extends EricDruckParameter implements Structure.ByValue {
  }

  public int getVersion() {
    return version;
  }

  /**
   * Setters take short but store int, so every short value widens without loss. setDuplexPrint
   * takes int directly.
   */
  public void setVersion(short version) {
    this.version = version;
  }

  public int isPreview() {
    return vorschau;
  }

  public void setPreview(short preview) {
    this.vorschau = preview;
  }

  public int isFirstPageOnly() {
    return ersteSeite;
  }

  public void setFirstPageOnly(short firstPageOnly) {
    this.ersteSeite = firstPageOnly;
  }

  public int getDuplexPrint() {
    return duplexDruck;
  }

  public void setDuplexPrint(int duplexPrint) {
    this.duplexDruck = duplexPrint;
  }

  public String getPdfName() {
    return pdfName;
  }

  public void setPdfName(String pdfName) {
    this.pdfName = pdfName;
  }

  public String getFooterText() {
    return fussText;
  }

  public void setFooterText(String footerText) {
    this.fussText = footerText;
  }

  /**
   * Each name must match a public field exactly and follow the native layout. Otherwise JNA fails
   * when it builds the struct.
   */
  protected List getFieldOrder() {
    return Arrays.asList("version", "vorschau", "ersteSeite", "duplexDruck", "pdfName", "fussText");
  }

}
