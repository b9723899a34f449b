/*
 * Wraps an error message with user hints. The constructor runs every registered IHint against the
 * message and keeps the texts of those that match, in registration order. getMessage then adds a
 * pointer to the hints, and showHints displays them.
 */
package com.talronor.elster.kernel.hints;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HintToMessage {

    private static final Logger log = LoggerFactory.getLogger(HintToMessage.class);
    private String errorMessage = "";
    private List<String> hintsFound = new ArrayList<>();
    
    public HintToMessage(String message) {
        this.errorMessage = message;
        findHints();
    }
    
    /**
     * A handler that throws, including on a null message through toLowerCase, is logged and
     * skipped, so the remaining handlers still run.
     */
    private void findHints() {
        for (IHint hint : getHintHandlers()) {
            try {
                if (hint.canHandleMessage(errorMessage)) {
                    hintsFound.add(hint.getHint());
                }
            } catch (Exception e) {
                log.error("findHints - handler "+hint.getClass().getName(), e);
            }
        }
    }
    
    private List<IHint> getHintHandlers() {
        List<IHint> hintClasses = new ArrayList<>();
        
        hintClasses.add(new DatenTeilNotFoundHint());
        hintClasses.add(new EricOldVersionHint());
        
        return hintClasses;
    }
    
    public String getMessage() {
        if (hintsFound.isEmpty()) {
            return errorMessage;
        }
        else {
            // Example: "Fehler X" with one matching hint becomes "Fehler X\nggf. nachfolgende
            // Hinweise beachten\n".
            return errorMessage + "\nggf. nachfolgende Hinweise beachten\n";
        }
    }

    public void showHints(Component parentComponent, String title) {
        for (String hint : hintsFound) {
            // One modal information dialog per hint, shown one after another; nothing appears when
            // no hint matched.
            JOptionPane.showMessageDialog(parentComponent, hint, 
                    title+" - Hinweis zu Problem", JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
}
