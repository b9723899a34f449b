package com.talronor.elster.kernel.helpers;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class MiscHelper {

    private MiscHelper() {

    }

    /**
     * Versucht auf verschiedene Art und Weise eine Resource zu finden
     *
     *
     * @return URL if exists
     */
    public synchronized static URL getResourceURL(String name) {
        // If the name as given is not found, it retries once with the leading slash removed or
        // added.
        URL resUrl = findResourceURL(name);
        if (resUrl == null) {
            // Requires a non-empty name.
            if (name.charAt(0) == '/') {
                // ohne vorangestellten / versuchen
                resUrl = findResourceURL(name.substring(1));
            } else // mit vorangestellten / versuchen
            {
                resUrl = findResourceURL("/" + name);
            }
        }
        return resUrl;
    }

    /**
     * Search the resource in following order: 1. classloader of class MiscHelper
     * 2. via class method "getResource" 3. via system ClassLoader
     *
     * @param name resource name
     * @return return URL if found, or null
     */
    private synchronized static URL findResourceURL(String name) {
        URL resUrl = null;

        if (resUrl == null) {
            resUrl = MiscHelper.class.getClassLoader().getResource(name);
        }
        if (resUrl == null) {
            resUrl = MiscHelper.class.getResource(name);
        }
        if (resUrl == null) {
            resUrl = ClassLoader.getSystemResource(name);
        }
        return resUrl;
    }

    /**
     * A count of zero or less gives "".
     */
    public synchronized static String makeString(String str, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    public synchronized static String fmtFailureMessage(String msg) {
        if (StringUtils.isBlank(msg)) {
            return "Fehler aufgetreten!";
        } else {
            return msg;
        }
    }

    /**
     * Compares the exact class, so subclasses of causedBy do not match. Checks e itself and then
     * its whole cause chain.
     */
    public static boolean isExceptionCauseBy(Throwable e, Class causedBy) {
        Throwable check = e;
        while (check != null) {
            if (check.getClass() == causedBy) {
                return true;
            }
            check = check.getCause();
        }
        return false;
    }

}
