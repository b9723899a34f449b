package com.talronor.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * MAC-Prüfung der Lizenz (ModelConfig) und Ausgabe der Lizenzinformationen (GUILicenseInfo).
 */
class WorkMacTest {

	@Test
	void checkMacAdressErkenntFremdeUndEigeneMac() throws Exception {
		WorkMac workMac = new WorkMac();
		assertEquals("not found", workMac.checkMacAdress("00-00-5E-00-53-FF"));

		// eine MAC dieses Rechners, so geschrieben wie in der Lizenz (Großbuchstaben, mit -)
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = ni.getHardwareAddress();
			if (mac != null && mac.length > 0 && !ni.isLoopback()) {
				String eigene = HexFormat.ofDelimiter("-").withUpperCase().formatHex(mac);
				assertEquals("found", workMac.checkMacAdress(eigene), eigene);
				break;
			}
		}

		// leere MAC: Lizenzinformationen statt Ergebnis
		assertTrue(workMac.checkMacAdress("").startsWith(" ----- Anfang Lizenzinformationen UStVa"));
	}
}
