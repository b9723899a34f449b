package com.talronor.elster.kernel.helpers;

import java.awt.Window;
import java.net.URL;

import javax.swing.ImageIcon;

public class GuiHelper {

    private GuiHelper() {

    }

    /**
     * Zentriert das Fenster auf dem Bildschirm.
     */
    public static void centerWindow(Window window) {
        window.setLocationRelativeTo(null);
    }

    /**
     * Setzt das Anwendungslogo als Fenstersymbol; fehlt das Bild, bleibt das Standardsymbol.
     */
    public static void setWindowIcon(Window window) {
        URL url = MiscHelper.getResourceURL("images/TalronorLogo.png");
        if (url != null) {
            window.setIconImage(new ImageIcon(url).getImage());
        }
    }
}
