/*
 * Supplies a hint about proxy settings or server maintenance for messages containing both
 * "<datenteil>" and "nicht gefunden", each matched ignoring case.
 */
package com.talronor.elster.kernel.hints;

public class DatenTeilNotFoundHint implements IHint {

    @Override
    public boolean canHandleMessage(String message) {
        return    message.toLowerCase().contains("<datenteil>")
               && message.toLowerCase().contains("nicht gefunden");
    }
    
    @Override
    public String getHint() {
        return "Mögliche Ursachen:\n"
              +"\nDie Proxy-Einstellungen für UStVA können möglicherweise inkorrekt sein."
              + "\nBitte überprüfen Sie diese!"
              + "\n\nZurzeit könnten Wartungsarbeiten auf den Elster-Server durchgeführt werden."
              + "\nVersuchen Sie es nach einiger Zeit erneut!";
    }

}
