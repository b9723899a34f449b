/*
 * Removes, in one call, all children that ElementUtils.childrenOf returns for one name, and leaves
 * the other children in place.
 */
package com.talronor.functionalstandards.jdom2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

/**
 * Entfernen von Elementen: Die Kindliste aus childrenOf lässt sich als Ganzes entfernen.
 */
class ElementUtilsTest {

    @Test
    void kinderAusChildrenOfEntfernen() throws Exception {
        Element root = DocumentUtils.readToDocument("<zm><Meldung/><Meldung/><Zeitraum/></zm>").getRootElement();

        // Both Meldung children go and Zeitraum stays, so three children become one.
        ElementUtils.remove(ElementUtils.childrenOf(Optional.of(root), "Meldung"));

        assertEquals(1, root.getChildren().size());
        assertEquals("Zeitraum", root.getChildren().get(0).getName());
    }
}
