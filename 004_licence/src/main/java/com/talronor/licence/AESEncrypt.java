package com.talronor.licence;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to generate a encrypted key with an MAC or IP adress
 */
public final class AESEncrypt {

	private final static String MODUL_USTVA = "UStVA";
	private final static String MODUL_EBILANZ = "eBilanz";
	private final static String MODUL_EINVOICE = "eRechnung";

	private static final Logger log = LoggerFactory.getLogger(WorkMac.class);
	/**
	 * This method creates or encrypts a hashed String from a given MAC- or
	 * IP-address by using the AES-Method.
	 *
	 * @param sUnencrypted
	 * @param sModul
	 * @param sky
	 * @return
	 * @throws Exception
	 */
	protected final String createAESKey(String sUnencrypted, String sModul, String sky) throws Exception {
		log.debug("createAESKey: param  = " + sUnencrypted + " / " + sModul + " / " + sky);
		GregorianCalendar cal = new GregorianCalendar();
		String sCurDate = " " + cal.get(Calendar.YEAR) + (cal.get(Calendar.MONTH) + 1) + cal.get(Calendar.DAY_OF_MONTH)
				+ cal.get(Calendar.DAY_OF_WEEK);
		String sCrtKy = "c" + sCurDate.substring(0, 2) + "m" + sCurDate.substring(2, 4) + "ag"
				+ sCurDate.substring(4, sCurDate.length()) + "y#";
		if (!sCrtKy.equals(sky))
			return ("b334a96995727d10b8571cd8f7f0323abc123456789abcebf8f7f59e845388dc8443003f2e0cf607");
		String sUnencr = sUnencrypted;
		sUnencr = sUnencr.replace("-", "");
		log.debug("createAESKey: Vor PrpMacAdr  = " + sUnencr);
		sUnencr = PrpMacAdr(sModul, sUnencr);
		log.debug("createAESKey: Nach PrpMacAdr");
		String sKey = "PlaceholderKey16";
		sKey = sKey.substring(0, 2) + sUnencr.substring(12, 16) + sKey.substring(5, 9) + sUnencr.substring(9, 11)
		+ sUnencr.substring(6, 8) + sKey.substring(9, 11);
		log.debug("createAESKey: Key 1");
		byte[] raw = sKey.getBytes(); // fine if key data is text
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		log.debug("createAESKey: Key 2");
		Cipher cipher = Cipher.getInstance("AES");
		log.debug("createAESKey: Key 3");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		log.debug("createAESKey: Key 4");
		byte[] encrypted = cipher.doFinal(sUnencr.getBytes());
		log.debug("createAESKey: Key 5");
		String sAESCode = asHex(encrypted);
		log.debug("createAESKey: Key 6");
		sAESCode = PrpLicKey(sModul, sAESCode);
		log.debug("createAESKey: Key 7");
		return sAESCode;
	}

	/**
	 * <h4>This method creates or encrypts a hashed String from a given requested MAC- or
	 * IP-address AND a given additional ID by using the AES-Method.</h4>
	 *
	 * @param sUnencrypted
	 * @param additionalID additional ID appended before encryption
	 * @param sModul
	 * @param sky
	 * @return
	 * @throws Exception
	 */
	protected final String createAESKeyLong(String sUnencrypted, String additionalID, String sModul, String sky) throws Exception {
		log.debug("createAESKey: param  = " + sUnencrypted + " / " + sModul + " / " + sky);
		GregorianCalendar cal = new GregorianCalendar();
		String sCurDate = " " + cal.get(Calendar.YEAR) + (cal.get(Calendar.MONTH) + 1) + cal.get(Calendar.DAY_OF_MONTH)
				+ cal.get(Calendar.DAY_OF_WEEK);
		String sCrtKy = "c" + sCurDate.substring(0, 2) + "m" + sCurDate.substring(2, 4) + "ag"
				+ sCurDate.substring(4, sCurDate.length()) + "y#";
		if (!sCrtKy.equals(sky))
			return ("b334a96995727d10b8571cd8f7f0323abc123456789abcebf8f7f59e845388dc8443003f2e0cf607");
		String sUnencr = sUnencrypted;
		sUnencr = sUnencr.replace("-", "");
		log.debug("createAESKey: Vor PrpMacAdr  = " + sUnencr);
		sUnencr = PrpMacAdr(sModul, sUnencr);
		log.debug("createAESKey: Nach PrpMacAdr");
		String sKey = "PlaceholderKey16";
		sKey = sKey.substring(0, 2) + sUnencr.substring(12, 16) + sKey.substring(5, 9) + sUnencr.substring(9, 11)
		+ sUnencr.substring(6, 8) + sKey.substring(9, 11);
		log.debug("createAESKey: Key 1");
		byte[] raw = sKey.getBytes(); // fine if key data is text
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		log.debug("createAESKey: Key 2");
		Cipher cipher = Cipher.getInstance("AES");
		log.debug("createAESKey: Key 3");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		log.debug("createAESKey: Key 4");
		String value4Encryption = sUnencr+ additionalID.trim();
		byte[] encrypted = cipher.doFinal(value4Encryption.getBytes());
		log.debug("createAESKey: Key 5");
		String sAESCode = asHex(encrypted);
		log.debug("createAESKey: Key 6");
		sAESCode = PrpLicKey(sModul, sAESCode);
		log.debug("createAESKey: Key 7");
		return sAESCode;
	}

	/**
	 * This method converts the given bytes into a lowercase hex string
	 *
	 * @param buf
	 * @return
	 */
	public static String asHex(byte buf[]) {
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;
		log.debug("createAESKey: Key 5b =" + buf.length);
		for (i = 0; i < buf.length; i++) {
			if (((int) buf[i] & 0xff) < 0x10)
				strbuf.append("0");
			strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
		}
		return strbuf.toString();
	}

	/**
	 * This method pads the address to 12 characters and inserts module specific characters
	 *
	 * @param sModul
	 * @param sUnencrMacAdr
	 * @return
	 */
	private String PrpMacAdr(String sModul, String sUnencrMacAdr) {
		if (sUnencrMacAdr.length() < 12)
			sUnencrMacAdr = sUnencrMacAdr + "#<§5eABCDFGHIJ123456".substring(0, 12 - sUnencrMacAdr.length());
		if (sModul.equals(MODUL_USTVA))
			sUnencrMacAdr = sUnencrMacAdr.substring(0, 2) 
			+ "V" + sUnencrMacAdr.substring(2, 4) 
			+ "o" + sUnencrMacAdr.substring(4, 6) 
			+ "r" + sUnencrMacAdr.substring(6, 8) 
			+ "A" + sUnencrMacAdr.substring(8, 10) 
			+ sUnencrMacAdr.substring(10, 12);

		else if (sModul.equals(MODUL_EBILANZ))
			sUnencrMacAdr = sUnencrMacAdr.substring(0, 3) 
			+ "e" + sUnencrMacAdr.substring(3, 4) 
			+ "#" + sUnencrMacAdr.substring(4, 6) 
			+ "B" + sUnencrMacAdr.substring(6, 8) 
			+ "i" + sUnencrMacAdr.substring(8, 10) 
			+ sUnencrMacAdr.substring(10, 12);
		else if (sModul.equals(MODUL_EINVOICE))
			sUnencrMacAdr = sUnencrMacAdr.substring(0, 3) 
			+ "r" + sUnencrMacAdr.substring(3, 4) 
			+ "&" + sUnencrMacAdr.substring(4, 6) 
			+ "g" + sUnencrMacAdr.substring(6, 8) 
			+ "e" + sUnencrMacAdr.substring(8, 10) 
			+ sUnencrMacAdr.substring(10, 12);
		else if (sModul.equals("anderes Modul"))
			;
		return sUnencrMacAdr;
	}

	/**
	 * This method pads the hex code to 64 characters and inserts module specific characters
	 *
	 * @param sModul
	 * @param sLic
	 * @return
	 */
	private String PrpLicKey(String sModul, String sLic) {
		if (sLic.length() < 64) {
			String sAdditionalValue = "76f3a5f9c1d2e4f765b1e2a0d0a1e4f5b0a234d1d2a2637784fae4d3a1f984f2";
			sLic = sLic + sAdditionalValue.substring(0, 64 - sLic.length());
		}
		if (sModul.equals(MODUL_USTVA))
			sLic = sLic.substring(0, 4) + "a" + sLic.substring(4, 10) + "2" + sLic.substring(10, 14) + "b"
			+ sLic.substring(14, 17) + "1" + sLic.substring(17, 23) + "0" + sLic.substring(23, 31) + "f"
			+ sLic.substring(31, 33) + "5" + sLic.substring(33, 37) + "5" + sLic.substring(37, 40) + "d"
			+ sLic.substring(40, 42) + "4" + sLic.substring(42, 43) + "3" + sLic.substring(43, 48) + "e"
			+ sLic.substring(48, 50) + "f" + sLic.substring(50, 57) + "1" + sLic.substring(57, 58) + "0"
			+ sLic.substring(58, 61) + "e" + sLic.substring(61, 64);
		else if (sModul.equals(MODUL_EBILANZ))
			sLic = sLic.substring(0, 5) + "b" + sLic.substring(5, 10) + "4" + sLic.substring(10, 14) + "a"
			+ sLic.substring(14, 17) + "3" + sLic.substring(17, 24) + "1" + sLic.substring(24, 31) + "e"
			+ sLic.substring(31, 33) + "4" + sLic.substring(33, 37) + "2" + sLic.substring(37, 40) + "c"
			+ sLic.substring(40, 42) + "5" + sLic.substring(42, 44) + "1" + sLic.substring(44, 48) + "d"
			+ sLic.substring(48, 50) + "e" + sLic.substring(50, 57) + "2" + sLic.substring(57, 58) + "1"
			+ sLic.substring(58, 61) + "d" + sLic.substring(61, 64);
		else if (sModul.equals(MODUL_EINVOICE)) {
			String sLic_sav = sLic;
			sLic = sLic.substring(0, 5) + "c" + sLic.substring(5, 10) + "5" + sLic.substring(10, 14) + "2"
			+ sLic.substring(14, 17) + "a" + sLic.substring(17, 24) + "3" + sLic.substring(24, 31) + "e"
			+ sLic.substring(31, 33) + "2" + sLic.substring(33, 37) + "5" + sLic.substring(37, 40) + "c"
			+ sLic.substring(40, 42) + "5" + sLic.substring(42, 44) + "6" + sLic.substring(44, 48) + "d"
			+ sLic.substring(48, 50) + "c" + sLic.substring(50, 57) + "4" + sLic.substring(57, 58) + "1"
			+ sLic.substring(58, 61) + "b" + sLic.substring(61, 64);
			if (sLic_sav.length() > 90)
				sLic = sLic + sLic_sav.substring(64, 70) + "a" + sLic_sav.substring(70, 87) + "1"
				+ sLic_sav.substring(64, 70) + "c" + sLic_sav.substring(70, 87) + "3" + sLic_sav.substring(90);
		} else if (sModul.equals("anderes Modul"))
			;
		return sLic;
	}

	/**
	 * This method checks a licence code against the generated AES Key
	 *
	 * @param sMacAdr
	 * @param sModul
	 * @param sky
	 * @param sLicCode
	 * @return
	 * @throws Exception
	 */
	public boolean chkAESKey(String sMacAdr, String sModul, String sky, String sLicCode) throws Exception {
		String sLicGen;
		if (sLicCode.trim().isEmpty())
			return false;
		try {
			sLicGen = createAESKey(sMacAdr, sModul, sky);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (sLicGen.equals(sLicCode))
			return true;
		return false;
	}

	/**
	 * <h4>This method checks a licence code against the AES Key generated with additional ID such as IP</h4>
	 *
	 * @param sMacAdr
	 * @param sModul
	 * @param additionalID if IP is used
	 * @param sky
	 * @param sLicCode
	 * @return true or false
	 * @throws Exception
	 */
	public boolean chkAESKeyLong(String sMacAdr, String additionalID, String sModul, String sky, String sLicCode) throws Exception {
		String sLicGen;
		if (sLicCode.trim().isEmpty())
			return false;
		try {
			sLicGen = createAESKeyLong(sMacAdr, additionalID, sModul, sky);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (sLicGen.equals(sLicCode))
			return true;
		return false;
	}

	public static String getModulUStVaBez(){
		return MODUL_USTVA;
	}	
}
