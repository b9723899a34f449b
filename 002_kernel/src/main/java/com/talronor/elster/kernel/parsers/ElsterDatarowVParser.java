package com.talronor.elster.kernel.parsers;

import com.talronor.elster.kernel.models.ElsterDataEntry;

import java.util.Map;

public class ElsterDatarowVParser extends ElsterDatarowBasicParser {

    public ElsterDatarowVParser(String line) {
        super(line);
    }

    public Map<String, ElsterDataEntry> parse() {
        createEntry(83, 87, "HerstellerID");

        // The four parts are trimmed and joined with "; ". The form-server parser joins with ";"
        // and no space.
        String value = getValue(88, 132).trim() + "; " + getValue(133, 162).trim() + "; " + getValue(163, 167).trim() + "; " + getValue(168, 196).trim();
        addEntry("DatenLieferant", value);

        createEntry(257, 265, "TestMerker");

        return entries;
    }

}
