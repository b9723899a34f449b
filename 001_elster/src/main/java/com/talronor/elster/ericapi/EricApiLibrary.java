package com.talronor.elster.ericapi;

import com.talronor.elster.ericapi.parameters.EricDruckParameter;
import com.talronor.elster.ericapi.parameters.EricVerschluesselungsParameter;
import com.sun.jna.Library;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Schnittstelle für ERiC-API.
 */
public interface EricApiLibrary extends Library {

  /**
   * Success code. Any other value returned by the int-returning calls is an error or status code,
   * such as the ones below.
   */
  int ERIC_OK = 0;

  /**
   * Zugriffskonflikt auf einen Puffer.
   */
  int ERIC_GLOBAL_PUFFER_ZUGRIFFSKONFLIKT = 610001040;

  /**
   * Ungültiger Parameter.
   */
  int ERIC_GLOBAL_UNGUELTIGER_PARAMETER = 610001222;

  /**
   * Details zum Fehler sind nicht vorhanden.
   */
  int ERIC_GLOBAL_FEHLERMELDUNG_NICHT_VORHANDEN = 610001007;

  /**
   * Es liegen zu prüfende Hinweise vor.
   */
  int ERIC_GLOBAL_HINWEISE = 610001003;

  /**
   * Fehler in der inhaltlichen Prüfung.
   */
  int ERIC_GLOBAL_PRUEF_FEHLER = 610001002;

  int ERIC_TRANSFER_ERR_XML_THEADER = 610101210;

  int ERIC_TRANSFER_ERR_XML_NHEADER = 610101292;

  /**
   * Mehrfache Initialisierung.
   */
  int ERIC_GLOBAL_MEHRFACHE_INITIALISIERUNG = 610001082;

  /**
   * Fehler bei der Initialisierung.
   */
  int ERIC_GLOBAL_FEHLER_INITIALISIERUNG = 610001083;

  /**
   * Fehler beim Logging.
   */
  int ERIC_GLOBAL_LOG_EXCEPTION = 610001046;

  /**
   * Ungültiger Wert für eine Einstellung.
   */
  int ERIC_GLOBAL_EINSTELLUNG_WERT_UNGUELTIG = 610001861;

  /**
   * Zurücksetzen aller Einstellungen.
   *
   * @return Fehlercode
   */
  int EricEinstellungAlleZuruecksetzen();

  /**
   * Setzen einer ERiC-Einstellung.
   *
   * @param name Name der zu setzenden Einstellung.
   * @param wert Wert der Einstellung.
   * @return Fehlercode.
   */
  int EricEinstellungSetzen(String name, String wert);

  /**
   * Zurücksetzen einer einzelnen Einstellung.
   *
   * @param name Einstellung, die zurückgesetzt werden soll.
   * @return Fehlercode.
   */
  int EricEinstellungZuruecksetzen(String name);

  /**
   * Holt einen Handle auf ein Zertifikat mit dem ERiC.
   *
   * @param zertHandle    Zertifikat-Handle. Handle-Referenz, die später im ERiC verwendet wird.
   * @param pinStatus     PIN-Status des Zertifikats.
   * @param pfad          Dateipfad zum Zertifikat.
   * @return Fehlercode.
   */
  int EricGetHandleToCertificate(LongByReference zertHandle, IntByReference pinStatus, String pfad);

  /**
   * Schliesst Handle auf das Zertifikat, das im EricApi verwendet wurde.
   *
   * @param zertHandle Zertifikat-Handle
   * @return Fehlercode.
   */
  int EricCloseHandleToCertificate(long zertHandle);

  /**
   * Erzeugt einen Rückgabepuffer und liefert einen Pointer darauf,
   * mit dem dieser wieder angesprochen werden kann.
   *
   * @return Puffer
   */
  PointerByReference EricRueckgabepufferErzeugen();

  /**
   * Bestimmt den Inhalt des Rückgabepuffers.
   *
   * @param puffer Rückgabepuffer
   * @return Puffer-String
   */
  String EricRueckgabepufferInhalt(PointerByReference puffer);

  /**
   * Bestimmt die Länge des Rückgabepuffers.
   *
   * @param puffer Rückgabepuffer
   * @return Puffer-Länge
   */
  int EricRueckgabepufferLaenge(PointerByReference puffer);

  /**
   * Gibt den Platz im Puffer wieder frei.
   *
   * @param puffer Rückgabepuffer
   */
  int EricRueckgabepufferFreigeben(PointerByReference puffer);

  /**
   * Calls taking a PointerByReference write their XML or text result into that buffer. It is made
   * with EricRueckgabepufferErzeugen, read with EricRueckgabepufferInhalt and must be given back
   * with EricRueckgabepufferFreigeben.
   */
  int EricVersion(PointerByReference xml);

  /**
   * errorCode is a code returned by another call. Its text is written into the buffer.
   */
  int EricHoleFehlerText(int errorCode, PointerByReference xml);

  int EricHoleFinanzamtLandNummern(PointerByReference xml);

  int EricHoleFinanzaemter(String land, PointerByReference xml);

  int EricMakeElsterStnr(String steuernrBescheid, String landesnr, String finanzamtsnr, PointerByReference xml);

  int EricPruefeSteuernummer(String steuernummer);

  int EricCheckXML(String inhalt, String inhaltsArt, PointerByReference xml);

  /**
   * druck and verschluessel are JNA Structures, so their fields are written to native memory in
   * getFieldOrder order before the call. transferHandle receives a value from the native side.
   * rueckgabeXml and serverantwortXml are return buffers.
   */
  int EricBearbeiteVorgang(String inhalt, String inhaltsArt, int bearbeitungsFlags, EricDruckParameter druck, EricVerschluesselungsParameter verschluessel,
                           IntByReference transferHandle, PointerByReference rueckgabeXml,  PointerByReference serverantwortXml);

  int EricGetErrormessagesFromXMLAnswer(String xml, PointerByReference transferticket, PointerByReference returncodeTH, PointerByReference fehlertextTH, PointerByReference returncodesUndFehlertexteNDH);

  /**
   * Builds a transfer header from the given values into the th buffer. All values are passed
   * positionally as strings, so swapped arguments still compile.
   */
  int EricCreateTH(String xml, String verfahren, String datenart, String vorgang, String
      testmerker, String herstellerId, String datenLieferant, String versionClient, String publicKey, PointerByReference th);

  /**
   * Reads the current value of the named setting into returnValue.
   */
  int EricEinstellungLesen(String name, PointerByReference returnValue);

  int EricEntladePlugins();

  /**
   * Returns ERIC_OK on success. Any other value means initialisation did not complete.
   */
  int EricInitialisiere(String pluginPfad, String logPfad);

  int EricBeende();
}
