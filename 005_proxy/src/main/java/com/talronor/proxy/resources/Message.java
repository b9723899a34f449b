/*
 * Supplies localized texts from one resource bundle held in static state, loaded at class
 * initialization under the locale current at that moment. Changing the locale replaces the JVM
 * default locale and reloads the bundle. Lookups return the key itself when debugging is on or
 * when the lookup fails.
 */
package com.talronor.proxy.resources;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Message {

    private static final String MESSAGES = "com.talronor.proxy.resources.messages";

    private static String status = null;
    private static Locale defaultLocale = null;
    private static ResourceBundle bundle = null;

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

	public static boolean changeLocale(Locale newLocale) {
		// A null argument restores the locale recorded when the class was first loaded.
		if (newLocale == null) newLocale = defaultLocale;
		Locale.setDefault(newLocale);
        try {
            bundle = ResourceBundle.getBundle(MESSAGES);
            return true;
        } catch (MissingResourceException e) {
        	return false;
        }
	}
	
	public static final String getMessage(String msgCode) {
		return bundle.getString(msgCode);
	}
	
	public static final String localize(String msgCode) {
		// Setting the system property debug.messages to 1 makes every text show its raw key.
		if (System.getProperty("debug.messages", "").equals("1"))
			return msgCode;
		try {
			return getMessage(msgCode);
		}
		catch (Exception e) {			
			return msgCode;
		}
	}
	
}
