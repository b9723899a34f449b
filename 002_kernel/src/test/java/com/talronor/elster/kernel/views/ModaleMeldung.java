package com.talronor.elster.kernel.views;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Für Tests, die eine modale Meldung auslösen: schließt sie, sobald sie angezeigt wird, wie der
 * Benutzer es mit Escape oder dem Schließfeld tut.
 */
public final class ModaleMeldung {

    private ModaleMeldung() {
    }

    /** Wartet im Hintergrund (höchstens 10 s) auf die nächste sichtbare Meldung und schließt sie. */
    public static Thread schliessen() {
        Thread t = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        SwingUtilities.invokeLater(w::dispose);
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.start();
        return t;
    }
}
