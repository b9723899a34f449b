/*
 * Drives the ERiC binding end to end through Elster, with each test opening its own instance in
 * try-with-resources on the library path from the jna.library.path system property and a per-test
 * temp directory. A helper wraps a minimal UStVA payload through makeElsterXml, so ERiC adds the
 * TransferHeader. The tests then validate it, render a PDF, transfer it and parse the server
 * answer. They also convert tax numbers, list states and offices, read the version, and set or
 * clear the proxy properties.
 */
package com.talronor.elster.eric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talronor.elster.ericapi.errors.EricValidationError;
import com.talronor.elster.ericapi.exceptions.EricException;
import com.talronor.elster.ericapi.exceptions.EricValidationException;
import com.talronor.elster.ericapi.parameters.EricDruckParameter;
import com.talronor.proxy.models.Proxy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Aufgaben der ERiC-Anbindung, wie das Programm sie über {@link Elster} aufruft: Prüfen,
 * Drucken, Senden, Steuernummer, Version und Proxy. Geladen wird der ERiC-Stand-in aus
 * {@code jna.library.path} (stubs/eric/build).
 */
class ElsterTest {

	/**
	 * Data type and version name handed to validiere, generatePDF and transfer together with every
	 * UStVA built here.
	 */
	private static final String DAV = "UStVA_2024";
	/**
	 * Expected 13-digit ELSTER form of the tax number; the one-digit-shorter variants used below
	 * are the ones the tests expect to be rejected.
	 */
	private static final String STNR = "2115081508150";

	@TempDir
	Path tmp;

	/**
	 * Creates a fresh Elster on each call and passes the JUnit temp directory as the second
	 * argument, so nothing placed there outlives the test.
	 */
	private Elster elster() throws EricException {
		return new Elster(System.getProperty("jna.library.path"), tmp.toString());
	}

	/** Kleinste UStVA im Aufbau von ElsterXmlUStVA (Format ab 2021), mit TransferHeader von ERiC. */
	private static String ustva(Elster elster, String steuernummer, String vorgang) throws Exception {
		// The only placeholder is %s for the tax number, filled by formatted(); everything else is
		// fixed, so callers vary only the tax number and the vorgang passed on below.
		String nutzdaten = """
				<?xml version="1.0" encoding="UTF-8"?>
				<Elster xmlns="http://www.elster.de/elsterxml/schema/v11"><DatenTeil><Nutzdatenblock>
				 <NutzdatenHeader version="11"><NutzdatenTicket>1</NutzdatenTicket><Empfaenger id="F">2115</Empfaenger>
				  <Hersteller><ProduktName>eConnect</ProduktName><ProduktVersion>1.0.0</ProduktVersion></Hersteller>
				  <DatenLieferant>Muster GmbH</DatenLieferant></NutzdatenHeader>
				 <Nutzdaten><Anmeldungssteuern xmlns="http://finkonsens.de/elster/elsteranmeldung/ustva/v2024" version="2024">
				  <Erstellungsdatum>20240205</Erstellungsdatum>
				  <DatenLieferant><Name>Muster GmbH</Name><Strasse>Hauptstrasse 1</Strasse><PLZ>24937</PLZ><Ort>Flensburg</Ort></DatenLieferant>
				  <Steuerfall><Umsatzsteuervoranmeldung><Jahr>2024</Jahr><Zeitraum>01</Zeitraum>
				   <Steuernummer>%s</Steuernummer><Kz09>74931</Kz09><Kz81>1000</Kz81><Kz83>190.00</Kz83>
				  </Umsatzsteuervoranmeldung></Steuerfall></Anmeldungssteuern></Nutzdaten>
				</Nutzdatenblock></DatenTeil></Elster>
				""".formatted(steuernummer);
		// Passes procedure, data type and vorgang followed by further header values and an empty
		// last argument; the vorgang steers the outcome the tests expect, with send-NoSig accepted
		// and send-Auth rejected.
		return elster.makeElsterXml(nutzdaten, "ElsterAnmeldung", "UStVA", vorgang, "700000004", "74931",
				"Muster GmbH", "1.0.0", "");
	}

	private static boolean istPdf(Path datei) throws Exception {
		// Checks only the four-byte magic number %PDF at the start; a file shorter than four bytes
		// makes the String constructor throw instead of returning false.
		return Files.exists(datei) && new String(Files.readAllBytes(datei), 0, 4).equals("%PDF");
	}

	@Test
	void validiereNimmtGuteUStVAAnUndNenntBeiFalscherSteuernummerDasFeld() throws Exception {
		try (Elster elster = elster()) {
			// The 13-digit number must pass without exception, while the 12-digit one must raise
			// exactly one validation error naming the Steuernummer field, whose text must also
			// appear in the exception message.
			elster.validiere(ustva(elster, STNR, "send-NoSig"), DAV);

			EricValidationException e = assertThrows(EricValidationException.class,
					() -> elster.validiere(ustva(elster, "211508150815", "send-NoSig"), DAV));
			assertEquals(1, e.getValidationErrors().size(), e.getMessage());
			EricValidationError fehler = e.getValidationErrors().get(0);
			assertEquals("Umsatzsteuervoranmeldung/Steuernummer", fehler.getFK());
			assertTrue(e.getMessage().contains(fehler.getText()), e.getMessage());
		}
	}

	@Test
	void generatePDFSchreibtVorschau() throws Exception {
		Path pdf = tmp.resolve("vorschau.pdf");
		try (Elster elster = elster()) {
			// Called with true for the boolean argument; the test only requires a real PDF at the
			// given path once the instance is closed.
			elster.generatePDF(ustva(elster, STNR, "send-NoSig"), DAV, true, pdf.toString());
		}
		assertTrue(istPdf(pdf));
	}

	@Test
	void transferLiefertAngenommeneServerantwortUndProtokoll() throws Exception {
		Path protokoll = tmp.resolve("ustva.result.pdf");
		// Print parameters with pdfName set make transfer also write the protocol PDF to that
		// path; the footer text is set to an empty string.
		EricDruckParameter druck = new EricDruckParameter();
		druck.pdfName = protokoll.toString();
		druck.fussText = "";
		try (Elster elster = elster()) {
			// An accepted transfer is recognised by return code 0 in the TransferHeader together
			// with a non-blank transfer ticket.
			String antwort = elster.transfer(ustva(elster, STNR, "send-NoSig"), DAV, druck, null);
			ServerAnswer answer = elster.parseServerAnswerXml(antwort);
			assertEquals("0", answer.getReturncodeTransferheader());
			assertFalse(answer.getTransferticket().isBlank());
		}
		// Checked after the try block, so the PDF must still be present after the Elster instance
		// has been closed.
		assertTrue(istPdf(protokoll));
	}

	/**
	 * Weist der Server ab, zeigt das Programm Code und Text aus dem TransferHeader an
	 * (AbstractElsterFile.send); der Text muss die Umlaute behalten.
	 */
	@Test
	void abgewieseneUebertragungLiefertCodeUndTextUnverfaelscht() throws Exception {
		try (Elster elster = elster()) {
			// Even with null print parameters and a null last argument, a rejection arrives as a
			// return code and message in the answer, not as an exception.
			String antwort = elster.transfer(ustva(elster, STNR, "send-Auth"), DAV, null, null);
			ServerAnswer answer = elster.parseServerAnswerXml(antwort);
			assertEquals("610101210", answer.getReturncodeTransferheader());
			// The contains check on a word with an umlaut fails if the message text went through a
			// wrong character set conversion.
			assertTrue(answer.getErrormessageTransferheader().contains("übergeben"),
					answer.getErrormessageTransferheader());
		}
	}

	@Test
	void steuernummerLaenderUndFinanzaemter() throws Exception {
		try (Elster elster = elster()) {
			// A slash-separated number plus state 21 and office 2115 must come out as STNR; one
			// digit short must throw, and callers rely on the message's prefix and its readable
			// reason.
			assertEquals(STNR, elster.formatAsElsterSteuerNr("21/815/08150", "21", "2115"));

			// TaxNumberGenerationController erkennt den Fehler am Anfang und am Text der Meldung
			EricException e = assertThrows(EricException.class,
					() -> elster.formatAsElsterSteuerNr("21/815/0815", "21", "2115"));
			assertTrue(e.getMessage().startsWith("ERiC-Fehler 610001034"), e.getMessage());
			assertTrue(e.getMessage().contains("Ungültige Steuernummer"), e.getMessage());

			// The state list must contain id 21 with its name, and the office list for that state
			// must include office 2115.
			assertTrue(elster.getBundeslaender().stream()
					.anyMatch(l -> l.getId().equals("21") && l.getName().equals("Schleswig-Holstein")));
			assertTrue(elster.getFinanzaemter("21").stream().anyMatch(f -> f.getId().equals("2115")));
		}
	}

	@Test
	void getVersionIstBekannt() throws Exception {
		try (Elster elster = elster()) {
			// VERSION_UNKNOWN is the value getVersion must not return once the library has loaded.
			assertNotEquals(Elster.VERSION_UNKNOWN, elster.getVersion());
		}
	}

	@Test
	void setProxySetztUndNullSetztZurueck() throws Exception {
		Proxy proxy = new Proxy();
		proxy.setWithProxy(true);
		proxy.setHost("proxy.example");
		proxy.setPort("3128");
		proxy.setWithAuthentication(true);
		proxy.setUser("max");
		proxy.setPassword("geheim");
		try (Elster elster = elster()) {
			// A proxy with authentication fills the http.proxy_host, http.proxy_port and
			// http.proxy_username properties; the password is not read back here.
			elster.setProxy(proxy);
			assertEquals("proxy.example", elster.getProperty("http.proxy_host"));
			assertEquals("3128", elster.getProperty("http.proxy_port"));
			assertEquals("max", elster.getProperty("http.proxy_username"));

			// Passing null must reset host and user to empty strings rather than leave the old
			// values behind.
			elster.setProxy(null);
			assertEquals("", elster.getProperty("http.proxy_host"));
			assertEquals("", elster.getProperty("http.proxy_username"));
		}
	}
}
