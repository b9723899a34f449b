/*
 * Wraps a native ERiC library loaded through JNA and exposes its functions as Java methods that
 * throw EricException on failure. The constructor loads and initialises the library, and every
 * other method needs that loaded instance. close() ends the library and drops the reference. Most
 * calls follow one pattern: create a return buffer, pass its handle to the native function, read
 * the buffer as a String and free it. Only after that is a non-zero result turned into an
 * exception through evalRC. XML returned by the library is parsed with JDOM into version maps,
 * validation errors, hints, states and tax offices.
 */
package com.talronor.elster.eric;

import com.talronor.elster.eric.resources.Message;
import com.talronor.elster.ericapi.EricApiLibrary;
import com.talronor.elster.ericapi.errors.EricValidationError;
import com.talronor.elster.ericapi.exceptions.EricException;
import com.talronor.elster.ericapi.exceptions.EricValidationException;
import com.talronor.elster.ericapi.parameters.EricDruckParameter;
import com.talronor.elster.ericapi.parameters.EricVerschluesselungsParameter;
import com.talronor.elster.ericapi.types.EricBearbeitungFlag;
import com.talronor.proxy.models.Proxy;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;

public class Elster implements Closeable {
	
	/**
	 * Compared against the version XML in getVersionOfAllAsMap, and returned by getVersion when no
	 * ericapi.dll entry is found.
	 */
	public static final String VERSION_UNKNOWN = "unbekannt";

	/**
	 * Set once by loadEricapi and cleared by close. Every public method other than close
	 * dereferences it, so none of them may be called after close.
	 */
	private EricApiLibrary ericapiLib;

	/**
	 * ericPath is the folder holding the library file. It is also passed to the library's
	 * initialisation together with logPath.
	 */
	public Elster(String ericPath, String logPath) throws EricException {

		// JNA muss UTF-8 verwenden; ein bereits gesetztes anderes Encoding ist ein Fehler
		final String NEW_ENCODING = "UTF-8";
		// setProperty returns the earlier value, so one call both sets UTF-8 and reveals whether
		// another encoding was already configured. A previous null, or UTF-8 in any letter case,
		// is accepted.
		String prevEncoding = System.setProperty("jna.encoding", NEW_ENCODING);
		if (prevEncoding != null && !prevEncoding.equalsIgnoreCase(NEW_ENCODING)) {
			throw new EricException(Message.localize("error.jna.encoding.used.with.different.encoding", prevEncoding));
		}
		
		// Both JNA properties are set before loadEricapi so they are in place when Native.load
		// runs. jna.nosys keeps JNA from using a system-installed copy of its native dispatch
		// library.
		System.setProperty("jna.nosys", "true");
		loadEricapi(ericPath, logPath);
	}
	
	private void loadEricapi(String ericPath, String logPath) throws EricException {
		// OsHelper supplies the file name for the current platform, resolved inside ericPath. A
		// missing file therefore fails early with a localized message naming the file and folder,
		// instead of a link error.
		String libraryName = OsHelper.getOsSharedLibraryName("ericapi");
		File ericapiPath = new File(ericPath, libraryName);
		if (!ericapiPath.exists()) {
			throw new EricException(Message.localize("error.library.not.in.folder.found", libraryName, ericPath));
		}
		
		// No extra load options are passed; the map stays empty.
		Map<String, String> options = new HashMap<>();
		try {
			// Passing the absolute path makes JNA load exactly this file rather than searching
			// library paths.
			ericapiLib = Native.load(ericapiPath.getAbsolutePath(), EricApiLibrary.class, options);
		} catch (UnsatisfiedLinkError e) {
			// The link error is wrapped so callers of the constructor only need to handle
			// EricException.
			throw new EricException(Message.localize("error.unsatisfied.link.error"), e);
		}
		if (ericapiLib == null) {
			throw new EricException(Message.localize("error.loading.jna.wrapper.object"));
		}

		// Api initialisieren
		// parameter: ericPath - Programmverzeichnis der Bibliothek
		//            logPath - Logverzeichnis
		int result = ericapiLib.EricInitialisiere(ericPath, logPath);
		// Only these four initialisation codes become exceptions, each with its own localized
		// message.
		if (result == EricApiLibrary.ERIC_GLOBAL_MEHRFACHE_INITIALISIERUNG) {
			throw new EricException(Message.localize("eric.error.610001082"));
		}
		if (result == EricApiLibrary.ERIC_GLOBAL_FEHLER_INITIALISIERUNG) {
			throw new EricException(Message.localize("eric.error.610001083"));
		}
		if (result == EricApiLibrary.ERIC_GLOBAL_LOG_EXCEPTION) {
			throw new EricException(Message.localize("eric.error.610001046"));
		}
		if (result == EricApiLibrary.ERIC_GLOBAL_EINSTELLUNG_WERT_UNGUELTIG) {
			throw new EricException(Message.localize("eric.error.610001861"));
		}

	}

	@Override
	public void close() {
		// The null check makes close idempotent: a second call finds the field cleared and does
		// not call EricBeende again.
		if (ericapiLib != null) {
			ericapiLib.EricBeende();
			ericapiLib = null;
		}
	}
	
	public String getVersionOfAll() throws Exception {
		// es werden von allen Bestandteilen die Versionen abgefragt
		// Rückgabe ist ein XML-Dokument

		PointerByReference handle = ericapiLib.EricRueckgabepufferErzeugen();
		// The buffer content is read and freed before the result is checked, so it is released on
		// both paths. On failure the content itself becomes the exception message; evalRC is not
		// used here.
		int returnCode = ericapiLib.EricVersion(handle);
		String content = ericapiLib.EricRueckgabepufferInhalt(handle);
		ericapiLib.EricRueckgabepufferFreigeben(handle);
		if (returnCode == 0) {
			return content;
		}
		throw new EricException(content);
	}

	public Map<String, EricVersion> getVersionOfAllAsMap() throws Exception {
		Map<String, EricVersion> result = new TreeMap<>();
		// aus dem XML-Dokument der Versionen (getVersionOfAll()) wird eine Map<Name,Version> generiert
		String versionsXml = getVersionOfAll();

		// The XML is parsed only when it differs from VERSION_UNKNOWN; otherwise the empty map is
		// returned.
		if (!versionsXml.equals(VERSION_UNKNOWN)) {
			Document doc = new SAXBuilder().build(new StringReader(versionsXml));
			Namespace ns = doc.getRootElement().getNamespace();
			for (Element bibliothek : doc.getRootElement().getChildren("Bibliothek", ns)) {
				// Each Bibliothek child of the root, in the root's namespace, gives one entry. A
				// comma plus space is rewritten, so a Produktversion of "1, 2, 3" becomes "1.2.3"
				// and the same Dateiversion becomes "1-2-3".
				EricVersion entry = new EricVersion(
						bibliothek.getChildText("Name", ns)
						, bibliothek.getChildText("Produktversion", ns).replace(", ", ".")
						, bibliothek.getChildText("Dateiversion", ns).replace(", ", "-"));
				// The TreeMap keeps entries sorted by library name; a repeated name replaces the
				// earlier entry.
				result.put(entry.getLibName(), entry);
			}
		}
		return result;
	}

	public String getVersion() throws Exception {
		String result = VERSION_UNKNOWN; // Unbekannt

		Map<String, EricVersion> map = getVersionOfAllAsMap();
		// Only the entry named exactly ericapi.dll is looked at; without it VERSION_UNKNOWN is
		// returned.
		if (map.containsKey("ericapi.dll")) {
		  result = map.get("ericapi.dll").getProductVersion(); 
		}
		return result;
	}

	public void validateXmlSchema(String xml, String datenartVersion) throws Exception {
		// schema konformität (bezogen auf die Datenart)
		PointerByReference handle = ericapiLib.EricRueckgabepufferErzeugen();
		// Checks the XML against the schema of datenartVersion only. A non-zero result throws with
		// the buffer text as message rather than going through evalRC.
		int result = ericapiLib.EricCheckXML(xml, datenartVersion, handle);
		String content = ericapiLib.EricRueckgabepufferInhalt(handle);
		ericapiLib.EricRueckgabepufferFreigeben(handle);
		if (result != 0) {
			throw new EricException(content);
		}
	}

	public void generatePDF(String xml, String datenartVersion, boolean asPreview, String targetPathPDF)
			throws Exception {
		// druckparameter setzen
		EricDruckParameter druckParameter = new EricDruckParameter();
		// vorschau is 1 for a preview and 0 otherwise. First page, duplex and an empty footer are
		// fixed, and the PDF target path is passed in through pdfName.
		if (asPreview) {
			druckParameter.vorschau = 1;
		}
		else {
			druckParameter.vorschau = 0;
		}
		druckParameter.ersteSeite = 0;
		druckParameter.duplexDruck = 0;
		druckParameter.pdfName = targetPathPDF;
		druckParameter.fussText = "";

		PointerByReference rueckgabeXmlPuffer = ericapiLib.EricRueckgabepufferErzeugen();
		PointerByReference serverantwortXmlPuffer = ericapiLib.EricRueckgabepufferErzeugen();
		// Bearbeitungsflag 32: nur Druck, kein Versand
		
		// der PDFDruck ohne Verschlüsselung
		int result = ericapiLib.EricBearbeiteVorgang(xml, datenartVersion, EricBearbeitungFlag.ERIC_DRUCKE, druckParameter, null, null, rueckgabeXmlPuffer, serverantwortXmlPuffer);
		// Both buffer contents are read but not used, since only the result code matters. The
		// buffers are freed before evalRC can throw.
		ericapiLib.EricRueckgabepufferInhalt(rueckgabeXmlPuffer);
		ericapiLib.EricRueckgabepufferFreigeben(rueckgabeXmlPuffer);
		ericapiLib.EricRueckgabepufferInhalt(serverantwortXmlPuffer);
		ericapiLib.EricRueckgabepufferFreigeben(serverantwortXmlPuffer);
		if (result != 0) {
			evalRC(result);
		}
		
	}

	public ServerAnswer parseServerAnswerXml(String xml) throws Exception {
		ServerAnswer resultServerAnswer = new ServerAnswer();
		PointerByReference transferticketPuffer = ericapiLib.EricRueckgabepufferErzeugen();
		PointerByReference returncodeTHPuffer = ericapiLib.EricRueckgabepufferErzeugen();
		PointerByReference fehlertextTHPuffer = ericapiLib.EricRueckgabepufferErzeugen();
		PointerByReference returncodesUndFehlertexteNDHXmlPuffer = ericapiLib.EricRueckgabepufferErzeugen();

		// XML-Server-Antwort auswerten
		int result = ericapiLib.EricGetErrormessagesFromXMLAnswer(xml, transferticketPuffer, returncodeTHPuffer,
				fehlertextTHPuffer, returncodesUndFehlertexteNDHXmlPuffer);
		// Each of the four outputs is read and its buffer freed before the result is checked, so
		// none is leaked when evalRC throws. On failure no ServerAnswer is returned at all.
		String transferticket = ericapiLib.EricRueckgabepufferInhalt(transferticketPuffer);
		ericapiLib.EricRueckgabepufferFreigeben(transferticketPuffer);
		String returncodeTH = ericapiLib.EricRueckgabepufferInhalt(returncodeTHPuffer);
		ericapiLib.EricRueckgabepufferFreigeben(returncodeTHPuffer);
		String fehlertextTH = ericapiLib.EricRueckgabepufferInhalt(fehlertextTHPuffer);
		ericapiLib.EricRueckgabepufferFreigeben(fehlertextTHPuffer);
		String returncodesUndFehlertexteNDHXml = ericapiLib.EricRueckgabepufferInhalt(returncodesUndFehlertexteNDHXmlPuffer);
		ericapiLib.EricRueckgabepufferFreigeben(returncodesUndFehlertexteNDHXmlPuffer);
		if (result != 0) {
			evalRC(result);
		}
		
		// The ServerAnswer is filled with the four strings exactly as the library returned them.
		resultServerAnswer.setTransferticket(transferticket);
		resultServerAnswer.setReturncodeTransferheader(returncodeTH);
		// JNA has already decoded the buffer as UTF-8 (jna.encoding), so the text is taken as it is.
		resultServerAnswer.setErrormessageTransferheader(fehlertextTH);
		resultServerAnswer.setReturncodesAndErrormessagesNutzdatenheader(returncodesUndFehlertexteNDHXml);
		
		return resultServerAnswer;
	}
	
	public void validiere(String xml, String datenartVersion) throws Exception {
		// nur validieren, werte werden geprüft, nicht aber übertragen

		PointerByReference rueckgabeXmlPuffer = ericapiLib.EricRueckgabepufferErzeugen();
		PointerByReference serverantwortXmlPuffer = ericapiLib.EricRueckgabepufferErzeugen();
		// ein Vorgang wird nur validiert (Bearbeitungsflag 2), ohne Zertifikat
		int result = ericapiLib.EricBearbeiteVorgang(xml, datenartVersion, EricBearbeitungFlag.ERIC_VALIDIERE, null, null, null, rueckgabeXmlPuffer, serverantwortXmlPuffer);
		// The returned XML is kept because a content validation failure lists its rule errors
		// there. The server answer buffer is read only so it can be freed.
		String rueckgabeXml = ericapiLib.EricRueckgabepufferInhalt(rueckgabeXmlPuffer);
		ericapiLib.EricRueckgabepufferFreigeben(rueckgabeXmlPuffer);
		ericapiLib.EricRueckgabepufferInhalt(serverantwortXmlPuffer);
		ericapiLib.EricRueckgabepufferFreigeben(serverantwortXmlPuffer);
		// Text/Fehlermessage analysieren
		if (result == EricApiLibrary.ERIC_GLOBAL_PRUEF_FEHLER) {
			// Fehler bei Inhaltsvalidierung
			throw new EricValidationException(parseValidationErrors(rueckgabeXml));
		}
		else if (result != 0) {
			// Any other non-zero code throws through evalRC; zero returns normally.
			evalRC(result);
		}
	}
	
	/**
	 * Collects each FehlerRegelpruefung child of the root into an EricValidationError and ignores
	 * other elements. A root without such children gives an empty list, and missing fields become
	 * empty strings through safeEntry.
	 */
	private List<EricValidationError> parseValidationErrors(String rueckgabeXml) throws Exception {
		List<EricValidationError> result = new ArrayList<>();
		Document doc = new SAXBuilder().build(new StringReader(rueckgabeXml));
		Namespace ns = doc.getRootElement().getNamespace();
		for (Element error : doc.getRootElement().getChildren("FehlerRegelpruefung", ns)) {
			result.add(new EricValidationError(
					safeEntry(error, "Nutzdatenticket")
					, safeEntry(error, "Feldidentifikator")
					, safeEntry(error, "Untersachbereich")
					, safeEntry(error, "Mehrfachzeilenindex")
					, safeEntry(error, "LfdNrVordruck")
					, safeEntry(error, "PrivateKennnummer")
					, safeEntry(error, "RegelName")
					, safeEntry(error, "FachlicheFehlerId")
					, safeEntry(error, "Text")
			));
		}
		return result;
	}

	/**
	 * Reads the Hinweis children of the root the same way parseValidationErrors reads error
	 * entries. This lets one return XML be parsed by both to separate hints from errors.
	 */
	private List<EricHint> parseHints(String rueckgabeXml) throws Exception {
		List<EricHint> result = new ArrayList<>();
		Document doc = new SAXBuilder().build(new StringReader(rueckgabeXml));
		Namespace ns = doc.getRootElement().getNamespace();
		for (Element child : doc.getRootElement().getChildren("Hinweis", ns)) {
			result.add(new EricHint(
					safeEntry(child, "Nutzdatenticket")
					, safeEntry(child, "Feldidentifikator")
					, safeEntry(child, "Mehrfachzeilenindex")
					, safeEntry(child, "LfdNrVordruck")
					, safeEntry(child, "Untersachbereich")
					, safeEntry(child, "RegelName")
					, safeEntry(child, "FachlicheHinweisId")
					, safeEntry(child, "Text")
			));
		}
		return result;
	}

	
	/**
	 * Looks up the child in elem's own namespace and maps a missing child to "", so callers never
	 * receive null for an absent field.
	 */
	private String safeEntry(Element elem, String entry) {
		String value = elem.getChildText(entry, elem.getNamespace());
		return (value == null) ? "" : value;
	}

	public String makeElsterXml(String xml, String verfahren, String datenart, String vorgang, String testmerker
			, String herstellerid, String datenLieferant, String publicKey) throws Exception {
		// Delegates to the full overload with versionClient set to null.
		return makeElsterXml(xml, verfahren, datenart, vorgang, testmerker, herstellerid, datenLieferant, null, publicKey);
	}
	
	public String makeElsterXml(String xml, String verfahren, String datenart, String vorgang, String testmerker
			, String herstellerid, String datenLieferant, String versionClient, String publicKey) throws Exception {
		// Transferheader erzeugen
		
		PointerByReference xmlRueckgabePuffer = ericapiLib.EricRueckgabepufferErzeugen();
		// The library builds the transfer header around xml. The resulting document is read from
		// the buffer and returned only when the result is zero.
		int result = ericapiLib.EricCreateTH(xml, verfahren, datenart, vorgang, testmerker, herstellerid, datenLieferant, versionClient, publicKey, xmlRueckgabePuffer);
		String xmlRueckgabe = ericapiLib.EricRueckgabepufferInhalt(xmlRueckgabePuffer);
		ericapiLib.EricRueckgabepufferFreigeben(xmlRueckgabePuffer);
		
		if (result != 0) {
			evalRC(result);
		}
		return xmlRueckgabe;
	}

	public boolean resetAllProperties() {
		// Unlike the other property methods, this one reports failure as false instead of
		// throwing.
		int result = ericapiLib.EricEinstellungAlleZuruecksetzen();
		return result == 0;
		
	}
	
	public String getProperty(String name) throws Exception {
		PointerByReference rueckgabePuffer = ericapiLib.EricRueckgabepufferErzeugen();
		// The value is read and the buffer freed before evalRC may throw.
		int result = ericapiLib.EricEinstellungLesen(name, rueckgabePuffer);
		String rueckgabe = ericapiLib.EricRueckgabepufferInhalt(rueckgabePuffer);
		ericapiLib.EricRueckgabepufferFreigeben(rueckgabePuffer);
		if (result != 0) {
			evalRC(result);
		}
		return rueckgabe;
	}

	public void setProperty(String name, String wert) throws Exception {
		int result = ericapiLib.EricEinstellungSetzen(name, wert);
		if (result != 0) {
			evalRC(result);
		}
	}

	public void resetProperty(String name) throws Exception {
		int result = ericapiLib.EricEinstellungZuruecksetzen(name);
		if (result != 0) {
			evalRC(result);
		}
	}

	public String transfer(String xml, String datenartVersion) throws Exception {
		// The shorter overloads pass null for the missing print or certificate parameter, and all
		// of them end in the four-argument version.
		return transfer(xml, datenartVersion, null, null);
	}

	public String transfer(String xml, String datenartVersion, EricDruckParameter protokoll) throws Exception {
		return transfer(xml, datenartVersion, protokoll, null);
	}

	public String transfer(String xml, String datenartVersion, EricVerschluesselungsParameter certificate) throws Exception {
		return transfer(xml, datenartVersion, null , certificate);
	}

	public String transfer(String xml, String datenartVersion, EricDruckParameter protokoll, EricVerschluesselungsParameter certificate) throws Exception {

		// Flags are added together: validation always, printing only when protokoll is given, and
		// sending always. Addition combines them correctly as long as each flag is a distinct bit
		// and appears once.
		int bearbeitungsFlags = EricBearbeitungFlag.ERIC_VALIDIERE; // validieren
		if (protokoll != null) {
			bearbeitungsFlags += EricBearbeitungFlag.ERIC_DRUCKE; // drucken
		}
		bearbeitungsFlags += EricBearbeitungFlag.ERIC_SEND; // senden
		
		PointerByReference rueckgabeXmlPuffer = ericapiLib.EricRueckgabepufferErzeugen();
		PointerByReference serverantwortXmlPuffer = ericapiLib.EricRueckgabepufferErzeugen();
		// ein Vorgang wird validiert und anschliessend übertragen
		// mit Protokoll wird zusätzlich gedruckt
		int result = ericapiLib.EricBearbeiteVorgang(xml, datenartVersion, bearbeitungsFlags, protokoll, certificate, null, rueckgabeXmlPuffer, serverantwortXmlPuffer);
		
		// Both buffers are read and freed first, since the return XML holds validation errors and
		// the server answer is this method's result.
		String rueckgabeXml = ericapiLib.EricRueckgabepufferInhalt(rueckgabeXmlPuffer);
		ericapiLib.EricRueckgabepufferFreigeben(rueckgabeXmlPuffer);
		String serverantwortXml = ericapiLib.EricRueckgabepufferInhalt(serverantwortXmlPuffer);
		ericapiLib.EricRueckgabepufferFreigeben(serverantwortXmlPuffer);
		
		// On a content validation failure, the certificate handle is closed before the
		// EricValidationException is thrown.
		if (result == EricApiLibrary.ERIC_GLOBAL_PRUEF_FEHLER) {
			// Fehler bei Inhaltsvalidierung
			List<EricValidationError> error= parseValidationErrors(rueckgabeXml);
			closeHandleToCertificate(certificate);
			throw new EricValidationException(error);
		}
		
		// Closes the handle passed in after the call, so a handle from getHandleToCertificate is
		// used up by one transfer; a null certificate is skipped.
		closeHandleToCertificate(certificate);

		// bei Fehlern vom Server wird die Serverantwort zurückgegeben
		boolean errorFromServer = (result == EricApiLibrary.ERIC_TRANSFER_ERR_XML_THEADER || result == EricApiLibrary.ERIC_TRANSFER_ERR_XML_NHEADER);
		if (result != 0 && !errorFromServer) {
			evalRC(result);
		}

		return serverantwortXml;
	}

	public EricVerschluesselungsParameter getHandleToCertificate(String pathToKeyStore, String pin) throws Exception {
		
		// The library writes a token and a PIN support value into these out-parameters. On a
		// non-zero result evalRC throws before any parameter object is built.
		LongByReference token = new LongByReference();
		IntByReference pinSupport = new IntByReference();
		
		int result = ericapiLib.EricGetHandleToCertificate(token, pinSupport, pathToKeyStore);
		if (result != 0) {
			evalRC(result);
		}
		// The token and PIN state are stored alongside the key store path and pin; transfer closes
		// this handle after use.
		EricVerschluesselungsParameter cert = new EricVerschluesselungsParameter(pathToKeyStore, pin);
		cert.setToken(token.getValue());
		cert.setPinState(pinSupport.getValue());
		return cert;
	}
	
	public void closeHandleToCertificate(EricVerschluesselungsParameter handle) throws Exception {
		if (handle != null) {
			// A null parameter or a zero token means there is no open handle, so the library is
			// not called.
			if (handle.getToken() != 0L) {
				int result = ericapiLib.EricCloseHandleToCertificate(handle.getToken());
				if (result != 0) {
					evalRC(result);
				}
			}
		}
	}
	
	public void setProxy(Proxy proxy) throws Exception {
		// bei proxy == null wird nicht mit Proxy gearbeitet
		if (proxy == null) {
			// A null proxy and a proxy without isWithProxy both clear all five proxy settings.
			resetProxy();
		}
		else if (!proxy.isWithProxy()) {
			resetProxy();
		}
		else { // proxy != null
			// Host and port are set and http.proxy_auth is always reset. Each call may throw
			// through evalRC, which leaves the settings made before it in place.
			setProperty("http.proxy_host", proxy.getHost());
			setProperty("http.proxy_port", proxy.getPort());
			resetProperty("http.proxy_auth");
			// Without authentication, user name and password are reset so values from an earlier
			// call do not remain.
			if (proxy.isWithAuthentication()) {
				setProperty("http.proxy_username", proxy.getUser());
				setProperty("http.proxy_password", proxy.getPassword());
			}
			else {
				resetProperty("http.proxy_username");
				resetProperty("http.proxy_password");
			}
		}
		
	}
	
	public void resetProxy() throws Exception {
		resetProperty("http.proxy_host");
		resetProperty("http.proxy_port");
		resetProperty("http.proxy_auth");
		resetProperty("http.proxy_username");
		resetProperty("http.proxy_password");
	}
	
	/**
	 * Holds the hints and validation errors of hintCheckAndValidate, turning null lists into empty
	 * ones. The given lists are wrapped as read-only views rather than copied, so later changes
	 * the caller makes to them still show through.
	 */
	public static class HintCheckValidationResult {
		private final List<EricHint> hints;
		private final List<EricValidationError> errors;

		public HintCheckValidationResult(List<EricHint> hints, List<EricValidationError> errors) {
			this.hints = Collections.unmodifiableList(hints == null ? new ArrayList<EricHint>() : hints);
			this.errors = Collections.unmodifiableList(errors == null ? new ArrayList<EricValidationError>() : errors);
		}

		public List<EricHint> getHints() {
			return hints;
		}

		public List<EricValidationError> getErrors() {
			return errors;
		}
	}
	
	public HintCheckValidationResult hintCheckAndValidate(String xml, String datenartVersion) throws Exception {
		HintCheckValidationResult ret;
		PointerByReference rueckgabeXmlPuffer = ericapiLib.EricRueckgabepufferErzeugen();
		PointerByReference serverantwortXmlPuffer = ericapiLib.EricRueckgabepufferErzeugen();

		int flags = EricBearbeitungFlag.ERIC_PRUEFE_HINWEISE + EricBearbeitungFlag.ERIC_VALIDIERE; // Hinweisprüfung (128) + Validierung (2)
		int result = ericapiLib.EricBearbeiteVorgang(xml, datenartVersion, flags, null, null, null, rueckgabeXmlPuffer, serverantwortXmlPuffer);
		// The return XML carries both Hinweis and FehlerRegelpruefung elements, so it is kept for
		// parsing after the buffers are freed.
		String rueckgabeXml = ericapiLib.EricRueckgabepufferInhalt(rueckgabeXmlPuffer);
		ericapiLib.EricRueckgabepufferFreigeben(rueckgabeXmlPuffer);
		ericapiLib.EricRueckgabepufferInhalt(serverantwortXmlPuffer);
		ericapiLib.EricRueckgabepufferFreigeben(serverantwortXmlPuffer);
		// Text/Fehlermessage analysieren
		if (result == EricApiLibrary.ERIC_GLOBAL_PRUEF_FEHLER) {
			// Fehler bei Inhaltsvalidierung
			List<EricHint> hints = parseHints(rueckgabeXml);
			// With a content validation failure, both lists are parsed from the same XML. With
			// ERIC_GLOBAL_HINWEISE only hints are returned and the error list stays empty.
			List<EricValidationError> errors = parseValidationErrors(rueckgabeXml);
			ret = new HintCheckValidationResult(hints, errors);
		} else if (result == EricApiLibrary.ERIC_GLOBAL_HINWEISE) {
			// Hinweise bei Inhaltsvalidierung
			List<EricHint> hints = parseHints(rueckgabeXml);
			ret = new HintCheckValidationResult(hints, null);
		} else if (result != 0) {
			// Other non-zero codes throw through evalRC; zero gives a result with two empty lists.
			evalRC(result);
			ret = new HintCheckValidationResult(null, null);

		} else {
			ret = new HintCheckValidationResult(null, null);
		}
	
		return ret;
		
	}

	
	
	public void unloadPlugins() {
		// es werden alle geladenen Plugins entladen
		ericapiLib.EricEntladePlugins();
	}

	/**
	 * Does nothing for zero and always throws for any other code. The message starts as a generic
	 * text naming the code. It is replaced by one including the library's own text when
	 * EricHoleFehlerText succeeds, or by specific texts for an invalid parameter or a missing
	 * message. Any other lookup result keeps the generic text.
	 */
	public void evalRC(int returnCode) throws EricException {
		if (returnCode != 0) {
			String text = Message.localize("text.error.number", String.valueOf(returnCode));
			// gibt es eine Message für den mitgegebenen Code
			PointerByReference handle = ericapiLib.EricRueckgabepufferErzeugen();
			int result = ericapiLib.EricHoleFehlerText(returnCode, handle);
			String content = ericapiLib.EricRueckgabepufferInhalt(handle);
			// The lookup buffer is freed before the exception is thrown.
			ericapiLib.EricRueckgabepufferFreigeben(handle);
			if (result == 0) {
				text = Message.localize("text.message.for.error.number", String.valueOf(returnCode), content);
			}
			else if (result == EricApiLibrary.ERIC_GLOBAL_UNGUELTIGER_PARAMETER) {
				text = Message.localize("text.invalid.parameter.by.determination.message.for.error.number", String.valueOf(returnCode));
			}
			else if (result == EricApiLibrary.ERIC_GLOBAL_FEHLERMELDUNG_NICHT_VORHANDEN) {
				text = Message.localize("text.no.message.for.error.number", String.valueOf(returnCode));
			}
			throw new EricException(text);
		}
	}

	/**
	 * Builds one Bundesland per FinanzamtLand child of the root, taking its number and name. The
	 * buffer is freed before evalRC, so a failure does not leak it.
	 */
	public List<Bundesland> getBundeslaender() throws EricException, JDOMException, IOException {
		List<Bundesland> result = new ArrayList<>();
		
		PointerByReference handle = ericapiLib.EricRueckgabepufferErzeugen();
		int returnCode = ericapiLib.EricHoleFinanzamtLandNummern(handle);
		String content = ericapiLib.EricRueckgabepufferInhalt(handle);
		ericapiLib.EricRueckgabepufferFreigeben(handle);
		evalRC(returnCode);

		Document doc = new SAXBuilder().build(new StringReader(content));
		Namespace ns = doc.getRootElement().getNamespace();
		for (Element finanzamtLand : doc.getRootElement().getChildren("FinanzamtLand", ns)) {
			result.add(new Bundesland(
					finanzamtLand.getChildText("FinanzamtLandNummer", ns)
					, finanzamtLand.getChildText("Name", ns)
				));
		}
		
		return result;
	}
	
	/**
	 * Fetches the full list from the library again on each call and compares ids ignoring case;
	 * returns null when none matches.
	 */
	public Bundesland getBundeslandById(String id) throws EricException, JDOMException, IOException {
		for (Bundesland item : getBundeslaender()) {
			if (item.getId().equalsIgnoreCase(id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Same pattern as getBundeslaender for one state number, turning each Finanzamt child into its
	 * BuFaNummer and name.
	 */
	public List<Finanzamt> getFinanzaemter(String landesnr) throws EricException, JDOMException, IOException {
		List<Finanzamt> result = new ArrayList<>();
		
		PointerByReference handle = ericapiLib.EricRueckgabepufferErzeugen();
		int returnCode = ericapiLib.EricHoleFinanzaemter(landesnr, handle);
		String content = ericapiLib.EricRueckgabepufferInhalt(handle);
		ericapiLib.EricRueckgabepufferFreigeben(handle);
		evalRC(returnCode);

		Document doc = new SAXBuilder().build(new StringReader(content));
		Namespace ns = doc.getRootElement().getNamespace();
		for (Element finanzamt : doc.getRootElement().getChildren("Finanzamt", ns)) {
			result.add(new Finanzamt(
					finanzamt.getChildText("BuFaNummer", ns)
					, finanzamt.getChildText("Name", ns)
				));
		}
		
		return result;
	}

	/**
	 * Makes one library call for the state list and one more per state, concatenating the results
	 * in state order.
	 */
	public List<Finanzamt> getFinanzaemter() throws EricException, JDOMException, IOException {
		List<Finanzamt> result = new ArrayList<>();
		for (Bundesland item : getBundeslaender()) {
			result.addAll(getFinanzaemter(item.getId()));
		}
		return result;
	}
	
	/**
	 * Rebuilds the complete office list from the library on every lookup. Returns the first id
	 * match, ignoring case, or null.
	 */
	public Finanzamt getFinanzamtById(String id) throws EricException, JDOMException, IOException {
		for (Finanzamt item : getFinanzaemter()) {
			if (item.getId().equalsIgnoreCase(id)) {
				return item;
			}
		}
		return null;
	}

	public String formatAsElsterSteuerNr(String steuernrBescheid, String landesnr, String finanzamtsnr) throws Exception {
		PointerByReference steuernrPuffer = ericapiLib.EricRueckgabepufferErzeugen();
		// Combines the tax number from the notice with the state and office numbers. The buffer is
		// freed before evalRC.
		int returnCode = ericapiLib.EricMakeElsterStnr(steuernrBescheid, landesnr, finanzamtsnr, steuernrPuffer);
		String steuernr = ericapiLib.EricRueckgabepufferInhalt(steuernrPuffer);
		ericapiLib.EricRueckgabepufferFreigeben(steuernrPuffer);
		evalRC(returnCode);
		return steuernr;
	}
	
	
    /**
     * Reports instead of throwing: returns "" when the library accepts the number, otherwise the
     * message evalRC built for the result code.
     */
    public String checkSteuernummer(String steuernummer) {
        int returnCode = ericapiLib.EricPruefeSteuernummer(steuernummer);
        String result = "";
        try {
            evalRC(returnCode);
        } catch (Exception e) {
           result = e.getMessage();
        }
        return result;
    }
}
