/*
 * Reads one record line: the tax number with its leading recipient part, year, period, and then a
 * run of self-describing Kennzahl fields from column 36 to the end of the line. Each field holds
 * its own total length, so the loop steps through them one at a time. Keys from the cent list are
 * turned from integer cents into decimal strings.
 */
package com.talronor.elster.kernel.parsers;

import com.talronor.elster.kernel.models.ElsterDataEntry;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElsterDatarow2Parser extends ElsterDatarowBasicParser {
    private static final Logger log = LoggerFactory.getLogger(ElsterDatarow2Parser.class);

    public ElsterDatarow2Parser(String line) {
        super(line);
    }
    @Override
    public Map<String, ElsterDataEntry> parse() throws Exception {
        // Both ranges start at column 10, so the recipient is the first four characters of the
        // thirteen-character tax number.
        createEntry(10, 13, "Empfaenger");
        createEntry(10, 22, "Steuernummer");
        // Columns 25 to 26 hold a two-digit year that formatJahr4Stellig expands to four digits.
        String jahr = formatJahr4Stellig(getValue(25, 26));
        addEntry("Steueranmeldung#Jahr", jahr);
        createEntry(27, 28, "Steueranmeldung#Zeitraum");

        // Values of these keys are stored in cents in the line and are divided by 100 before
        // storing.
        List<String> kzMitCent = Arrays.asList("Kz36", "Kz37", "Kz39", "Kz47", "Kz53",
                "Kz59", "Kz61", "Kz62", "Kz63", "Kz64", "Kz65", "Kz66", "Kz67",
                "Kz69", "Kz74", "Kz79", "Kz80", "Kz83", "Kz85", "Kz96", "Kz98");
        // Field layout: two-digit total length, two-digit number, then the value. For example,
        // "1036001234" at column 36 has length 10 and key Kz36, and its value "001234" becomes
        // "12.34"; the next field then starts at column 46.
        int beginKennZahl = 36;
        while (beginKennZahl < line.length()) {
            int len = 0;
            // A length that is not numeric leaves len at 0. The value range is then inverted,
            // substring throws, and the record is reported as corrupt below.
            try {
                len = Integer.parseInt(getValue(beginKennZahl, beginKennZahl + 1));
            } catch (Exception e) {
            }
            String key = "Kz" + getValue(beginKennZahl + 2, beginKennZahl + 3);
            try {
                // The value ends at begin+len-1 because the length counts the four header
                // characters as well.
                String value = getValue(beginKennZahl + 4, beginKennZahl + len - 1);
                if (kzMitCent.contains(key)) {
                    value = formatAsCent(value, 2);
                }
                addEntry(key, value);
                beginKennZahl = beginKennZahl + len;
            } catch (StringIndexOutOfBoundsException sioobe) {
                log.error("Fehler bei Parsen von " + key + ": " + line.substring(beginKennZahl), sioobe);
                throw new Exception("Datensatz 2 korrupt: Wert zu " + key + " kann nicht ermittelt werden!");
            }
        }
        
        return entries;
    }
    
    /**
     * "05" becomes "2005" and "85" becomes "1985"; years 70 to 99 map to the 1900s and lower ones
     * to the 2000s. Text that does not parse is returned unchanged.
     */
    private String formatJahr4Stellig(String value) {
        try {
            int jahr = Integer.parseInt(value);
            if (jahr > 99) {
                return value;
            }
            if (jahr >= 70 && jahr <= 99) {
                return "19" + value.trim(); 
            }
            return "20" + value.trim();            
        } catch (Exception e) {
            return value;
        }
    }
    
    /**
     * For example, "001234" with two decimals gives 12.34, formatted as "12.34". String.format
     * follows the default locale, so a comma separator is replaced with a point.
     */
    private String formatAsCent(String value, int numOfDecimals) {
        if (numOfDecimals > 0) {
            double numValue = Double.parseDouble(value) / Math.pow(10, numOfDecimals);
            return String.format("%." + numOfDecimals + "f", numValue).replace(",", ".");
        }
        return value;
    }
}
