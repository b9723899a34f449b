/*
 * Base for the fixed-width record parsers. A subclass takes one line and fills a key-to-entry map
 * through createEntry and addEntry, reading columns by 1-based inclusive positions. The base parse
 * throws, so a subclass must override it to produce entries.
 */
package com.talronor.elster.kernel.parsers;

import com.talronor.elster.kernel.models.ElsterDataEntry;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElsterDatarowBasicParser {
    private static final Logger log = LoggerFactory.getLogger(ElsterDatarowBasicParser.class);

    /**
     * The record line that every position refers to; it is set once by the constructor.
     */
    protected String line = "";
    /**
     * Entries are keyed by name, so adding the same key twice keeps only the later value.
     */
    protected Map<String, ElsterDataEntry> entries = new HashMap<String, ElsterDataEntry>();

    /**
     * Private, so a parser cannot be created without a line.
     */
    @SuppressWarnings("unused")
    private ElsterDatarowBasicParser() {
    }

    public ElsterDatarowBasicParser(String line) {
        this.line = line;
    }

    public Map<String, ElsterDataEntry> parse() throws Exception {
        throw new Exception("Keine Datenextrahierung realisiert.");
    }

    /**
     * Stores the untrimmed text between the two positions under the given key.
     */
    protected void createEntry(int posBegin, int posEnd, String key) {
        String value = getValue(posBegin, posEnd);
        addEntry(key, value);
    }

    /**
     * ElsterDataEntry.create builds the entry from the key and value, and the entry replaces any
     * earlier one with the same key.
     */
    protected void addEntry(String key, String value) {
        ElsterDataEntry entry = ElsterDataEntry.create(key, value);
        entries.put(key, entry);
        log.debug("Eintrag {} hinzugefügt.", entry);
    }

    /**
     * Positions are 1-based and inclusive: (16, 60) reads indices 15 to 59, which is 45
     * characters. If posEnd is past the line's end or before posBegin-1, substring throws
     * StringIndexOutOfBoundsException.
     */
    protected String getValue(int posBegin, int posEnd) {
        String value = line.substring(posBegin - 1, posEnd);
        log.debug("Wert '{}' von Position {}->{} geholt: {}", new Object[]{value, posBegin, posEnd, line});
        return value;
    }

    /**
     * Removes exactly one trailing "X"; a string without one is returned as is.
     */
    protected String removeXAtEnd(String str) {
        if (str.endsWith("X")) {
            return str.substring(0, str.length() - 1);
        }
        return str;
    }


}
