package com.talronor.util.core.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Texte mit Argumenten: Fehlt der Schlüssel, kommen der Schlüssel und die Werte zurück.
 */
class MessageTest {

    @Test
    void fehlenderSchluesselMitLeeremWert() {
        assertEquals("gibt.es.nicht (a/null)", Message.localize("gibt.es.nicht", "a", null));
    }
}
