package com.talronor.functionalstandards.jdom2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jdom2.Document;
import org.junit.jupiter.api.Test;

/**
 * Lesen von XML: Eine im DOCTYPE genannte DTD, die nicht mitgeliefert ist, wird nicht geladen.
 */
class DocumentUtilsTest {

    @Test
    void dtdDesDoctypeWirdNichtGeladen() throws Exception {
        Document doc = DocumentUtils.readToDocument("<!DOCTYPE Elster SYSTEM \"elster.dtd\"><Elster><Jahr>2026</Jahr></Elster>");

        assertEquals("2026", doc.getRootElement().getChildText("Jahr"));
    }
}
