package com.talronor.util.core.resources;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Message {

    private static final String MESSAGES = "com.talronor.util.core.resources.messages";
    private static String status = null;
    private static Locale defaultLocale = null;
    private static ResourceBundle bundle = null;

    static {
        // Captured once at class load so changeLocale(null) can restore the locale the JVM started
        // with.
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
        if (newLocale == null) {
            newLocale = defaultLocale;
        }
        // getBundle(String) looks up the JVM default locale, so the default must be set first;
        // this changes the default for the whole JVM, not just messages.
        Locale.setDefault(newLocale);
        try {
            bundle = ResourceBundle.getBundle(MESSAGES);
            return true;
        } catch (MissingResourceException mre) {

        }
        return false;
    }

    public static final String getMessage(String key) {
        return bundle.getString(key);
    }

    public static final String localize(String key) {
        // With -Ddebug.messages=1 keys come back unlocalized, showing which key each text came
        // from.
        if (System.getProperty("debug.messages", "").equals("1"))
            return key;
        else
            try {
                return getMessage(key);
            } catch (Exception e) {
                return key;
            }
    }

    public static final String localize(String key, Object... objects) {
        if (System.getProperty("debug.messages", "").equals("1"))
            return key + " (" + join("/", objects) + ")";
        else
            try {
                // A missing key or an invalid pattern lands in the catch and yields the key plus
                // its arguments, e.g. "err.x (5/abc)".
                MessageFormat msgFmt = new MessageFormat(getMessage(key));
                return msgFmt.format(objects);
            } catch (Exception e) {
                return key + " (" + join("/", objects) + ")"; // zwraca komunikat i wartości w przypadku błędu
            }
    }

    /**
     * Joins the given values into one string.
     *
     * @param delim delimiter to join all values, like ',' or ', ' or "AND"
     * @param data data to join
     * @return 'data' separated by 'delim', like 'val1, val2, val3' or 'val1 and val2 and val3'
     */
    private static final String join(String delim, Object... data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i ++) {
            // A null element is written as "null", also when called from the catch in localize.
            sb.append(data[i]);
            if (i < data.length - 1) {
                sb.append(delim);
            } else
                break;
        }
        return sb.toString();
    }
}
