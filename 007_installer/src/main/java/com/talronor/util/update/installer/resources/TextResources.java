package com.talronor.util.update.installer.resources;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resources' message bundle class
 *
 */
public class TextResources {

	private static final String MESSAGES = "com.talronor.util.update.installer.resources.messages";
	private static ResourceBundle bundle;
	private static String status = null;
	private static Locale defaultLocale = null;

	static {
		defaultLocale = Locale.getDefault();
		bundle = ResourceBundle.getBundle(MESSAGES);
		if (bundle == null) {
			status = "Bundle not found";
		}
	}



	public static String getStatus() {
		return status;
	}

	/**
	 * Changes the bundle language
	 * @param newLocale - new locale, or null for the default one
	 * @return 	true if successful
	 */
	public static boolean changeLocale(Locale newLocale) {

		if (newLocale == null) {
			newLocale = defaultLocale;
		}
		// getBundle resolves against the JVM-wide default locale, so this switch affects the whole
		// process.
		Locale.setDefault(newLocale);
		try {
			bundle = ResourceBundle.getBundle(MESSAGES);
			return true;
		} catch (MissingResourceException ex) {
			return false;
		}
	}

	/**
	 * Gets the string from the bundle for the given KEY
	 * @param key
	 * @return   value
	 */
	public static final String getMessage(String key) {		
		return bundle.getString(key);
	}

	/**
	 * Gets the string from the bundle for the given KEY
	 * @param key
	 * @return   value
	 */
	public static final String localize(String key) {		
		// With debug.messages=1, keys are shown instead of text.
		if (System.getProperty("debug.messages", "").equals("1"))
			return key;
		try {
			return getMessage(key);
		} catch (Exception ex) {
			return key;
		}
	}

	/**
	 * Gets the string from the bundle for the given KEY and substitutes placeholders
	 * @param key
	 * @param p
	 * @return
	 */
	public static final String localize(String key, Object... p) {	 
		
		if (System.getProperty("debug.messages", "").equals("1"))
			return key + " (" + join("/", p) + ")";		
		try {			
			MessageFormat msgFmt = new MessageFormat(getMessage(key));
			return msgFmt.format(p);
		} catch (Exception ex) {
			// Missing keys or bad patterns fall back to the key plus its arguments, e.g. "k
			// (1/2)".
			return key + " (" + join("/", p) + ")";
		}
	}

	/**
	 * Gets shortcut message for the given key
	 * @param key
	 * @return	value
	 */
	public static final String localizeShort(String key) {
		String shortKey = key + ".short";
		if (System.getProperty("debug.messages", "").equals("1"))
			return shortKey;
		String text = localize(shortKey);
		// Lookup order is "key.short", then "key". If neither exists, "key.short" is returned.
		if (text.equals(shortKey)) {
			text = localize(key);
			if (text.equals(key))
				return shortKey;
			else
				return text;
		} else
			return text;
	}

	/**
	 * Concatenates strings
	 * @param delim	delimeter string
	 * @param data	array of objects
	 * @return	string	result
	 */
	private static final String join(String delim, Object... data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			sb.append(data[i]);
			// No delimiter follows the last item, e.g. join("/", a, b) gives "a/b".
			if (i >= data.length - 1)
				break;
			sb.append(delim);
		}
		return sb.toString();
	}

}
