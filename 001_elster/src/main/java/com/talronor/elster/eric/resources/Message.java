/*
 * Loads the messages resource bundle once in a static block and serves strings from that shared
 * bundle. changeLocale swaps the bundle by changing the JVM default locale and reloading. The
 * localize methods never throw: if debug.messages equals 1, or a lookup or format fails, they
 * return the key itself, and the formatting variant adds the arguments in parentheses.
 */
package com.talronor.elster.eric.resources;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Message {
    private static final String MESSAGES = "com.talronor.elster.eric.resources.messages";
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

    private Message() {
    }

    public static String getStatus() {
        return status;
    }

    /**
     * A null argument restores the locale captured at class load. The default is changed first
     * because getBundle without a locale uses it. If the bundle is missing, false is returned and
     * the previous bundle stays.
     */
    public static boolean changeLocale(Locale newLocale) {
        if (newLocale == null) {
            newLocale = defaultLocale;
        }

        Locale.setDefault(newLocale);

        try {
            bundle = ResourceBundle.getBundle(MESSAGES);
        } catch (MissingResourceException e) {
            return false;
        }

        return true;
    }

    public final static String getMessage(String key) {
        return bundle.getString(key);
    }

    public final static String localize(String key) {
        if (System.getProperty("debug.messages", "").equals("1")) {
            return key;
        }

        try {
            return getMessage(key);
        } catch (Exception e) {
            return key;
        }
    }

    public final static String localize(String key, Object... values) {
        if (System.getProperty("debug.messages", "").equals("1")) {
            return key + " (" + join("/", values) + ")";
        }

        try {
            MessageFormat msgFmt = new MessageFormat(getMessage(key));
            return msgFmt.format(values);
        } catch (Exception e) {
            return key + " (" + join("/", values) + ")";
        }
    }

    /**
     * Puts delim between values but not after the last; for example, join("/", "07", "Mitte")
     * gives 07/Mitte, and an empty array gives "".
     */
    private final static String join(String delim, Object... data) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < data.length; ++i) {
            sb.append(data[i]);

            if (i >= data.length - 1) {
                break;
            }

            sb.append(delim);
        }

        return sb.toString();
    }
}
