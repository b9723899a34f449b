/*
 * Builds the path change dialog from a model, lays it out without showing it, and checks that four
 * input fields each get at least 100 pixels of width and that the file selection button ends
 * inside its parent.
 */
package com.talronor.util.core.pathchange;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

/**
 * Der Dialog hat eine feste Größe: Alle Eingabefelder müssen darin sichtbar breit sein.
 */
class PathChangeViewTest {

    @Test
    void eingabefelderPassenInDenFestenDialog() {
        PathChangeModel model = new PathChangeModel();
        model.setFieldCaption("Treiber-DLL");
        PathChangeView view = new PathChangeView(null, model);
        // addNotify creates the native peer so that validate actually runs the layout managers;
        // without a peer the children keep zero size.
        view.addNotify();
        view.validate();
        try {
            for (JComponent input : new JComponent[] { view.textCurrentValue, view.comboChangeDriveTo,
                    view.textResultValue, view.comboKnownValue }) {
                assertTrue(input.getWidth() >= 100, input.getName() + " ist nur " + input.getWidth() + " Pixel breit");
            }
            // The button's right edge, x plus width, must not pass the parent's width.
            assertTrue(view.buttonFileSelection.getX() + view.buttonFileSelection.getWidth()
                    <= view.buttonFileSelection.getParent().getWidth(), "Durchsuchen... ist abgeschnitten");
        }
        finally {
            view.dispose();
        }
    }
}
