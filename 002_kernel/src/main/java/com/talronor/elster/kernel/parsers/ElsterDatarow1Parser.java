/*
 * Reads data supplier name, street, postcode, city, creation date, phone and email from fixed
 * 1-based inclusive column ranges of one record line. A line shorter than 358 characters throws
 * StringIndexOutOfBoundsException.
 */
package com.talronor.elster.kernel.parsers;

import com.talronor.elster.kernel.models.ElsterDataEntry;

import java.util.Map;

public class ElsterDatarow1Parser extends ElsterDatarowBasicParser {

    public ElsterDatarow1Parser(String line) {
        super(line);
    }

    public Map<String, ElsterDataEntry> parse() {
        createEntry(16, 60, "DatenLieferant#Name");
        createEntry(61, 90, "DatenLieferant#Strasse");
        createEntry(91, 102, "DatenLieferant#PLZ");
        createEntry(103, 132, "DatenLieferant#Ort");
        createEntry(246, 253, "Erstellungsdatum");
        createEntry(269, 288, "DatenLieferant#Telefon");
        createEntry(289, 358, "DatenLieferant#Email");
        return entries;
    }

}
