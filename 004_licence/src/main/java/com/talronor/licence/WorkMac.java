package com.talronor.licence;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkMac {

	private static final Logger log = LoggerFactory.getLogger(WorkMac.class);
	/**
	 * This method checks the MAC adress
	 *
	 * @param sMacInFull
	 * @return
	 * @throws Exception
	 */
	public String checkMacAdress(String sMacInFull) throws Exception {
		String sModulBez = "UStVa";
		return checkMacAdress(sMacInFull, sModulBez, false, "");
	}

	/**
	 * This method checks the MAC adress
	 *
	 * @param sMacInFull
	 * @param sModulBez.    Name of the module used in createing the licence
	 * @param withLocalIP.  Local IP to be added in licence information
	 * @param proxyIP.      Proxy adress to to be added in licence information
	 * @return
	 * @throws Exception
	 */
	public String checkMacAdress(String sMacInFull, String sModulBez, boolean withLocalIP, String proxyIP)
			throws Exception {
		log.debug("checkMacAdress: param  = " + sMacInFull);
		String result = "";
		String sglResult = "";
		 String sLizenzInfo = ""; 
		String sMacIn = sMacInFull.replace("-", "");
		boolean bOutPrt = sMacIn.trim().isEmpty();
		if (bOutPrt)
			sLizenzInfo = LicInfo(" ----- Anfang Lizenzinformationen " + sModulBez + "------", true, sLizenzInfo);
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				log.debug("checkMacAdress: For NetworkInterfaces:" + ni.getName());
				if (bOutPrt)
					sLizenzInfo = LicInfo(ni.getName() + " // " + ni.getDisplayName() + " // "
							+ ni.getHardwareAddress() + " // " + ni.isLoopback(), true,sLizenzInfo);
				byte[] hardwareAddress = ni.getHardwareAddress();
				sglResult = "";
				for (Enumeration<InetAddress> addresses = ni.getInetAddresses(); addresses.hasMoreElements();) {
					InetAddress address = addresses.nextElement();
					log.debug("checkMacAdress: addresses_hasMoreElements:" + address.getHostAddress());

						if (bOutPrt) {
								sLizenzInfo = LicInfo(String.format("- %s",address.getHostAddress()), false,sLizenzInfo);
						}
				}
				if (hardwareAddress != null) {
					log.debug("checkMacAdress: hardwareAddress:" + hardwareAddress.toString());
					for (int i = 0; i < hardwareAddress.length; i++) {
						sglResult += String.format((i == 0 ? "" : "") + "%02X", hardwareAddress[i]);
					}
					result += sglResult;
					if ((sglResult.length() > 0) && (ni.isLoopback() != true)) {
						if (bOutPrt)
							sLizenzInfo = LicInfo(" / " + sglResult, false,sLizenzInfo);
						if (sglResult.equals(sMacIn.trim())) {
							log.debug("checkMacAdress: hardwareAddress found");
							result = "found";
							return result;
						}
					} else {
						if (bOutPrt)
							sLizenzInfo = LicInfo("   Loopback", false,sLizenzInfo);
					}
				} else {
					if (bOutPrt)
						sLizenzInfo = LicInfo(" --  ", false,sLizenzInfo);
				}
				if (bOutPrt)
					sLizenzInfo = LicInfo("", true,sLizenzInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();

			log.debug("checkMacAdress: Exception Notworkinterfaces:" + e.toString());
		}
		log.debug("checkMacAdress: Vor NOTFOUND");
		if (bOutPrt) {
			// Hole IP adresse
			if (withLocalIP) {
				String localIP = Inet4Address.getLocalHost().getHostAddress();
				sLizenzInfo = LicInfo("Local_IP //" + localIP, true,sLizenzInfo);
			}
			if ((proxyIP != null) && (!proxyIP.trim().equals("")))
				sLizenzInfo = LicInfo("Porxy_IP //" + proxyIP, true,sLizenzInfo);
		}
		if (bOutPrt) {
			sLizenzInfo = LicInfo(" ----- Ende Lizenzinformationen ------", true,sLizenzInfo);
			return (sLizenzInfo);
		}
		return ("not found");
	}

	/**
	 * Prints the result of the MAC check for the first argument
	 * @param args.			The input arguments
	 */
	public static void main(String[] args) {
		WorkMac oWrkMac = new WorkMac();
		String sMac = "not found";
		try {
			sMac = oWrkMac.checkMacAdress(args[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(sMac);
	}

	private String LicInfo(String sNewInfo, boolean bNextIsNewLine, String sCurrentInfo) {
		String LicInfo = "";
		if (bNextIsNewLine)
			LicInfo = sCurrentInfo + sNewInfo + "\r\n";
		else
			LicInfo = sCurrentInfo + sNewInfo;
		if ("Systemausgabe".equals("nicht")) {
			if (bNextIsNewLine)
				System.out.println(sNewInfo);
			else
				System.out.print(sNewInfo);
		}
		return LicInfo;
	}
	/**
	 * This method checks the module licence
	 *
	 * @param sModul
	 * @param sMacAdr
	 * @param sLicCode
	 * @return
	 */
	protected String checkModulLicence(String sModul, String sMacAdr, String sLicCode) {
		log.debug("checkModulLicence: param:" + sModul  +" / " + sMacAdr + " / " + sLicCode);
		// 1. Prüfen, ob Rechner diese MAC hat
		String sFoundMac;
		try {
			sFoundMac = checkMacAdress(sMacAdr);
			log.debug("checkModulLicence: checkMacAdress =" + sFoundMac);
		} catch (Exception e1) {
			e1.printStackTrace();
			log.debug("checkModulLicence: e1=" + e1.toString());
			sFoundMac = "ERROR";
		}
		if (!sFoundMac.equals("found")) {
			log.debug("checkModulLicence: MAC-Adresse ist falsch");
			return ("Physikalische Adress (MAC-Adresse) ist falsch.");
		}
		// 2. Prüfen auf richtige Lizenznummer
		String sLicGen;
		log.debug("checkModulLicence: Prüfen Key");

		AESEncrypt oAESE = new AESEncrypt();
		try {
			sLicGen = oAESE.createAESKey(sMacAdr, sModul, "");
			log.debug("checkModulLicence: nach Prüfen Key");
		} catch (Exception e) {
			e.printStackTrace();
			sLicGen = "ERROR";
			log.debug("checkModulLicence: e=" + e.toString());
		}
		log.debug("checkModulLicence: Prüfen Key fertig");
		if (sLicGen.equals(sLicCode)) {
			return ("OK");
		}

		return ("Lizenzcode ist ungültig.");
	}

	/**
	 * <h4>This method checks the module licence with additional ID such as IP</h4>
	 *
	 * @param sModul used Licence type
	 * @param sMacAdr requested MAC adress
	 * @param additionalID if IP is used
	 * @param sLicCode found in user licence file
	 * @return "OK" or an error message
	 */
	protected String checkModulLicence(String sModul, String sMacAdr, String additionalID, String sLicCode) {
		log.debug("checkModulLicence: param:" + sModul  +" / " + sMacAdr + " / " + additionalID+  " / " + sLicCode);
		// 1. Prüfen, ob Rechner diese MAC hat
		String sFoundMac;
		try {
			sFoundMac = checkMacAdress(sMacAdr);
			log.debug("checkModulLicence: checkMacAdress =" + sFoundMac);
		} catch (Exception e1) {
			e1.printStackTrace();
			log.debug("checkModulLicence: e1=" + e1.toString());
			sFoundMac = "ERROR";
		}
		if (!sFoundMac.equals("found")) {
			log.debug("checkModulLicence: MAC-Adresse ist falsch");
			return ("Physikalische Adress (MAC-Adresse) ist falsch.");
		}
		// 2. Prüfen auf richtige Lizenznummer
		String sLicGen;
		log.debug("checkModulLicence: Prüfen Key");

		AESEncrypt oAESE = new AESEncrypt();
		try {
			sLicGen = oAESE.createAESKeyLong(sMacAdr, additionalID, sModul, "");
			log.debug("checkModulLicence: nach Prüfen Key");
		} catch (Exception e) {
			e.printStackTrace();
			sLicGen = "ERROR";
			log.debug("checkModulLicence: e=" + e.toString());
		}
		log.debug("checkModulLicence: Prüfen Key fertig");

		if (sLicGen.equals(sLicCode)) {
			return ("OK");
		}

		return ("Lizenzcode ist ungültig.");
	}

}
