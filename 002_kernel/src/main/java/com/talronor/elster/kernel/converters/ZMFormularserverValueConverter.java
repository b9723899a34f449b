/*
 * Translates values coming from the form server into the codes written into domel.xml. convert
 * matches the field key without regard to case and passes the value to one private converter per
 * known key. Unknown keys, including null, return the value unchanged. Each converter has its own
 * fallback: an empty string for unrecognised berichtigung or umsatz_art values, "false" for blank
 * anzeige or widerruf, and the unchanged text for unknown quartal values. The class holds no
 * state, and the quartal table is rebuilt on every call.
 */
package com.talronor.elster.kernel.converters;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Hilfsklasse, um Werte aus dem Formularserver, die lokal anders benötigt werden, umzuwandeln.
 * 
 *
 */
public class ZMFormularserverValueConverter {

    /**
     * A null key matches none of the branches, so the value is returned as given.
     */
    public String convert(String key, String value) {
        if ("berichtigung".equalsIgnoreCase(key)) {
            return convertBerichtigung(value);
        }
        else if ("anzeige".equalsIgnoreCase(key)) {
            return convertAnzeige(value);
        }
        else if ("widerruf".equalsIgnoreCase(key)) {
            return convertWiderruf(value);
        }
        else if ("quartal".equalsIgnoreCase(key)) {
            return convertQuartal(value);
        }
        else if ("umsatz_art".equalsIgnoreCase(key)) {
    		return convertUmsatzArt(value);
    	}
        
        return value;
    }

    /**
     * Wandelt den Wert von 'berichtigung'.
     * 
     * @param value Wert von berichtigung.
     * @return Berichtigung als String für domel.xml 
     */
    private String convertBerichtigung(String value) {
        // Case-insensitive: "TRUE" gives "11" and "false" gives "10". Null or any other text, such
        // as "ja", gives "".
        if ("false".equalsIgnoreCase(value)) {
            return "10";
        }
        else if ("true".equalsIgnoreCase(value)) {
            return "11";
        }
        return "";
    }

    /**
     * Wandelt den Wert von 'anzeige'.
     * 
     * @param value Wert von anzeige.
     * @return Anzeige als String für domel.xml
     */
    private String convertAnzeige(String value) {
        // Null, "" or whitespace-only input becomes "false". Every other value passes through
        // unchanged, including "true" or arbitrary text.
        return StringUtils.defaultIfBlank(value, "false");
    }

    /**
     * Wandelt den Wert von 'widerruf'.
     * 
     * @param value Wert von widerruf.
     * @return Widerruf als String für domel.xml
     */
    private String convertWiderruf(String value) {
         // Same rule as for anzeige: a blank value becomes "false", and anything else is kept.
         return StringUtils.defaultIfBlank(value, "false");
    }

    /**
     * Wandelt den Wert von 'quartal'.
     * 
     * @param value Wert von quartal.
     * @return Quartal als String für domel.xml
     */
    private String convertQuartal(String value) {
        // The table maps the spellings the form server may send to codes: quarters to 1–4, the
        // yearly report to 5, two-month periods to 11–14 and single months to 21–32. Variants with
        // a leading space are listed separately because the lookup does not trim.
        Map<String,String> table = new TreeMap<>();
        table.put("Quartal 1",          "1");
        table.put("1. Quartal",         "1");
        table.put("01. Quartal",        "1");
        table.put(" 1. Quartal",        "1");
        table.put("Quartal 2",          "2");
        table.put("2. Quartal", 	    "2");
        table.put("02. Quartal", 	    "2");
        table.put(" 2. Quartal", 	    "2");
        table.put("Quartal 3",          "3");
        table.put("3. Quartal",         "3");
        table.put("03. Quartal",        "3");
        table.put(" 3. Quartal",        "3");
        table.put("Quartal 4",          "4");
        table.put("4. Quartal",         "4");
        table.put("04. Quartal",        "4");
        table.put(" 4. Quartal",        "4");
        table.put("Jahresmeldung",      "5");
        table.put("Kalenderjahr",       "5");
        table.put("2-Monat-ZM Jan-Feb",    "11");
        table.put("Jan-Feb",            "11");
        table.put("Jan/Feb",            "11");
        table.put("2-Monat-ZM April-Mai",   "12");
        table.put("April-Mai",          "12");
        table.put("April/Mai",          "12");
        table.put("2-Monat-ZM Juli-Aug",    "13");
        table.put("Juli-Aug",           "13");
        table.put("Juli/Aug",           "13");
        table.put("2-Monat-ZM Okt-Nov",    "14");
        table.put("Okt-Nov",            "14");
        table.put("Okt/Nov",            "14");
        table.put("Monats-ZM Januar",         "21");
        table.put("Januar",             "21");
        table.put("Monats-ZM Februar",        "22");
        table.put("Februar",            "22");
        table.put("Monats-ZM März",           "23");
        table.put("März",               "23");
        table.put("Maerz",              "23");
        table.put("Monats-ZM April",          "24");
        table.put("April",              "24");
        table.put("Monats-ZM Mai",            "25");
        table.put("Mai",                "25");
        table.put("Monats-ZM Juni",           "26");
        table.put("Juni",               "26");
        table.put("Monats-ZM Juli",           "27");
        table.put("Juli",               "27");
        table.put("Monats-ZM August",         "28");
        table.put("August",             "28");
        table.put("Monats-ZM September",      "29");
        table.put("September",          "29");
        table.put("Monats-ZM Oktober",        "30");
        table.put("Oktober",            "30");
        table.put("Monats-ZM November",       "31");
        table.put("November",           "31");
        table.put("Monats-ZM Dezember",       "32");
        table.put("Dezember",           "32");
        
        // Suche ohne Beachtung der Groß-/Kleinschreibung
        for (Map.Entry<String,String> entry: table.entrySet()) {
            // Linear scan with equalsIgnoreCase, so "2. quartal" gives "2" and "MAERZ" gives "23".
            // A null value matches nothing.
            if (entry.getKey().equalsIgnoreCase(value)) {
                return entry.getValue();
            }
        }
        // Unmatched text such as "Q1" is returned as given rather than rejected.
        return value;
    }

    /**
     * Wandelt den Wert von 'Umsatz-Art'.
     * 
     * @param value Wert von umsatz_art.
     * @return Art als String für domel.xml.
     */
    private String convertUmsatzArt(String value) {
        // Only the exact strings "0", "1" and "2" map, to "L", "S" and "D". " 1", null or any
        // other input yields "".
        if ("0".equalsIgnoreCase(value)) {
            return "L";
        } else if ("1".equalsIgnoreCase(value)) {
            return "S";
        } else if ("2".equalsIgnoreCase(value)) {
            return "D";
        }
        return "";
    }

}
