package com.talronor.util.core.crypt;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;

public class TextCoder {
	private SecretKey key = null;

	@Deprecated
	public static final String KEYPREFIX = "ke§y$";


	private static final String KEYNEWPREFIX = "ke%y$"; // mismo que KEYPREFIX pero con %

	private static final String KEYPREFIX_ADD_1 = "ke?y$";

	/**
	 * Constructor
	 * @param key frase de encriptado, debería ser un token único en cada proyecto/cliente
	 * @throws Exception
	 */
	public TextCoder(String key) throws Exception {
		this.key = createSecretKey(key);
	}

	private SecretKey createSecretKey(String key) throws InvalidKeyException, UnsupportedEncodingException,
			NoSuchAlgorithmException, InvalidKeySpecException {
		DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		return keyFactory.generateSecret(keySpec);
	}

	public String encode(String plainText) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		if (plainText.trim().isEmpty()) {
			return "";
		}
		byte[] cleartext = StringUtils.getBytesUtf8(plainText);

		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, key);

		Hex hexCoder = new Hex();

		byte[] encrypedPwdBytes = hexCoder.encode(cipher.doFinal(cleartext));
		return StringUtils.newStringUtf8(encrypedPwdBytes);
	}

	/**
	 * Codifica la cadena cadena incluyendo en el resultado un prefijo de control
	 * @return El texto codificado incluyendo el prefijo de controL
	 */
	public String encodeWithPrefix(String plainText) throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
		if (plainText.trim().isEmpty()) {
			return "";
		}
		return KEYNEWPREFIX + encode(plainText);

	}

	public String decode(String encryptedText) throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, DecoderException {
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, key);

		Hex hexCoder = new Hex();

		byte[] encrypedPwdBytes = hexCoder.decode(StringUtils.getBytesUtf8(encryptedText));
		byte[] plainTextPwdBytes = cipher.doFinal(encrypedPwdBytes);
		return StringUtils.newStringUtf8(plainTextPwdBytes);
	}

	/**
	 * Decodifica un texto que se supone que viene con un prefijo KEYPREFIX o similares.
	 * Si no viene no lo decodifica y devuelve el mismo texto tal cual.
	 * <br><br>
	 * No devuelve error si no lo entiende o debería ir encriptado coomo puede dar ka equivocación de que se lo pasen pero que el texto sea "ke§y$hxxxx" e intente
	 * decodificarlo forma parte del receptor del mensaje.
	 */
	public String decodeWithPrefix(String encryptedText) throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, DecoderException {
		
		if (encryptedText.startsWith(KEYPREFIX)) {
			// Cadena codificada com ke§y en el txt
			encryptedText = encryptedText.substring(KEYPREFIX.length());			
		} else if (encryptedText.startsWith(KEYNEWPREFIX)) {
			encryptedText = encryptedText.substring(KEYNEWPREFIX.length());
		} else if (encryptedText.startsWith(KEYPREFIX_ADD_1)) {
			encryptedText = encryptedText.substring(KEYPREFIX_ADD_1.length());
		} else if (encryptedText.startsWith("ke") && encryptedText.length() >= 5) {
			// hay algún problema con la codificación de java y el carácter (invisible) se acaba creando como 0xFFFD 
			if ("y$".equals(encryptedText.substring(3,5)) 
					&& "FFFD".equals(Integer.toHexString(encryptedText.substring(2,3).charAt(0)).toUpperCase())) {
				encryptedText = encryptedText.substring(5);				
			} else {
				return encryptedText;
			}
			
		} else {
			return encryptedText;
		}
		return decode(encryptedText);
	}
	
	public boolean isWithPrefixEncoded(String text) {
		if (text == null || "".equals(text) || text.isEmpty()) {
			return false;
		}
		
		if (text.startsWith(KEYPREFIX) || text.startsWith(KEYNEWPREFIX) || text.startsWith(KEYPREFIX_ADD_1)) {
			return true;
		} else if (text.startsWith("ke") && text.length() >= 5) {
			// hay algún problema con la codificación de java y el carácter (invisible) para plasmar se acaba creando como 0xFFFD 
			if ("y$".equals(text.substring(3,5)) 
					&& "FFFD".equals(Integer.toHexString(text.substring(2,3).charAt(0)).toUpperCase())) {
				return true;								
			} else {
				return false;
			}
			
		}
		return false;
	}
}
