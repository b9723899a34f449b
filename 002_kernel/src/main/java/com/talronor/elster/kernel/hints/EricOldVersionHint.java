/*
 * Recognises messages saying that the Elster component or ericapi is no longer current, and
 * returns a hint that another, older ericapi.dll may be loaded in preference.
 */
package com.talronor.elster.kernel.hints;

import com.talronor.elster.basic.AppPath;

public class EricOldVersionHint implements IHint {

    @Override
    public boolean canHandleMessage(String message) {
        return    (   message.toLowerCase().contains("elster-komponente")
                   || message.toLowerCase().contains("ericapi")
                  )
               && message.toLowerCase().contains("nicht mehr aktuell");
    }
    
    @Override
    public String getHint() {
        String hintMessage = "Vermutlich weitere veraltete ericapi.dll vorhanden, die bevorzugt verwendet werden.\n" +
                             "Starten Sie Talronor eConnect bitte über Talronor_eConnect.bat.";
        
        String ericHome = System.getenv("ERIC_HOME");
        // The extra sentence is added only when ERIC_HOME is set and differs from the application
        // path, compared as plain strings ignoring case only.
        if (ericHome != null && !ericHome.equalsIgnoreCase(AppPath.getAppPath())) {
            hintMessage += "\nEine Umgebungsvariable ERIC_HOME ist vorhanden, die nicht auf das Anwendungsverzeichnis verweist!";
        }
        
        return hintMessage;
    }

}
