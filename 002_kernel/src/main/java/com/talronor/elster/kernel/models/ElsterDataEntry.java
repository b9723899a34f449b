package com.talronor.elster.kernel.models;

import java.math.BigDecimal;

/**
 * Ein Datenwert für die ELSTER-XML. Die Werte aus den Datensätzen fester Länge werden ohne
 * Auffüllzeichen gespeichert.
 */
public class ElsterDataEntry {

    private final String key;
    private final String value;

    private ElsterDataEntry(String key, String value) {
        this.key = key;
        this.value = (value == null) ? "" : value.trim();
    }

    public static ElsterDataEntry create(String key, String value) {
        return new ElsterDataEntry(key, value);
    }

    public String getValue() {
        return value;
    }

    /**
     * @return true, wenn kein Wert oder der Zahlenwert 0 vorliegt
     */
    public boolean isEmptyNum() {
        if (value.isEmpty()) {
            return true;
        }
        try {
            return new BigDecimal(value.replace(',', '.')).signum() == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return true, wenn kein Wert vorliegt
     */
    public boolean isEmptyAlphaNum() {
        return value.isEmpty();
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
