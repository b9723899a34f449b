package com.talronor.elster.crypt;

import com.talronor.util.core.crypt.TextCoder;

/**
 * Verschlüsselung der in den Einstellungen gespeicherten Kennwörter (PINs, Proxy-Kennwörter).
 */
public class PasswordCoder {

    private static final String STD_KEY = "eConnect.app.properties";

    private static PasswordCoder stdInstance = null;

    private final TextCoder coder;

    private PasswordCoder(String key) throws Exception {
        coder = new TextCoder(key);
    }

    /**
     * @return Instanz mit dem Standardschlüssel der Anwendung
     */
    public static synchronized PasswordCoder getStdInstance() throws Exception {
        if (stdInstance == null) {
            stdInstance = new PasswordCoder(STD_KEY);
        }
        return stdInstance;
    }

    public String encode(String password) throws Exception {
        return coder.encode(password);
    }

    /**
     * Ein leerer Wert wird als leeres Kennwort geliefert.
     */
    public String decode(String encodedPassword) throws Exception {
        if (encodedPassword.trim().isEmpty()) {
            return "";
        }
        return coder.decode(encodedPassword);
    }
}
