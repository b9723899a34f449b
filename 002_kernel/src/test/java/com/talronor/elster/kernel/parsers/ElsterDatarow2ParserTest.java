package com.talronor.elster.kernel.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talronor.elster.kernel.models.ElsterDataEntry;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Datensatz 2 der UStVA-Rohdaten: feste Positionen und Kennzahl-Blöcke ab Position 36.
 */
class ElsterDatarow2ParserTest {

    /** Positionen 1-35: Satzart, Steuernummer (10-22), Jahr (25-26), Zeitraum (27-28). */
    private static final String KOPF = "2        2115081508150  2601       ";

    @Test
    void liestPositionenUndKennzahlen() throws Exception {
        // Kz81 ohne Cent, Kz66 in Cent
        Map<String, ElsterDataEntry> d = new ElsterDatarow2Parser(KOPF + "08811000" + "096612345").parse();

        assertEquals("2115", d.get("Empfaenger").getValue());
        assertEquals("2115081508150", d.get("Steuernummer").getValue());
        assertEquals("2026", d.get("Steueranmeldung#Jahr").getValue());
        assertEquals("01", d.get("Steueranmeldung#Zeitraum").getValue());
        assertEquals("1000", d.get("Kz81").getValue());
        assertEquals("123.45", d.get("Kz66").getValue());
    }

    @Test
    void kaputterBlockWirdGemeldet() {
        // Länge 09 verlangt fünf Ziffern, es folgen nur drei
        Exception e = assertThrows(Exception.class, () -> new ElsterDatarow2Parser(KOPF + "0966123").parse());
        assertTrue(e.getMessage().contains("Kz66"), e.getMessage());

        // unlesbare Länge: Fehler statt Endlosschleife
        assertThrows(Exception.class, () -> new ElsterDatarow2Parser(KOPF + "xx661234").parse());
    }
}
