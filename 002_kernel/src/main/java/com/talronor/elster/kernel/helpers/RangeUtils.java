package com.talronor.elster.kernel.helpers;

/**
 * Hilfsmethoden für alles zum Thema eines Wertebereiches, zusammenfassend in einer
 * Klasse ohne public ctor und nicht "erwebar"
 *
 *
 */
public class RangeUtils {

    private RangeUtils() {

    }
    
    /**
     * Prüft ob Zahl in einem Bereich liegt.
     * 
     * @param value Zahl (String)
     * @param begin Anfang (int)
     * @param end ende (int)
     * @return true wenn begin <= value <= end
     */
    public static boolean inRange(String value, int begin, int end) {
        try {
            return inRange(Integer.parseInt(value), begin, end);
        } catch (Exception e) {
            // nicht in Bereich, Ausnahme ist ignoriert
        }
        return false;
    }

    /**
     * Prüft ob Zahl in einem Bereich liegt.
     * 
     * @param value Zahl (int)
     * @param begin Anfang (int)
     * @param end ende (int)
     * @return true wenn begin <= value <= end
     */
    public static boolean inRange(int value, int begin, int end) {
        // When begin > end nothing matches.
        if (begin <= value && value <= end) {
            return true;
        } else {
            return false;
        }
    }


}
