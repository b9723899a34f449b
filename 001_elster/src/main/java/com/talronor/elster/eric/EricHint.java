/*
 * Immutable holder for the eight string values that together describe one hint, from
 * nutzdatenticket and feldidentifikator through fachlicheHinweisId to a free text. The constructor
 * takes every value once, and the getters only hand them back, so an instance never changes after
 * it is built. dump renders all eight values as one line of text.
 */
package com.talronor.elster.eric;

public class EricHint {
    private final String nutzdatenticket;
    private final String feldidentifikator;
    private final String mehrfachzeilenindex;
    private final String lfdNrVordruck;
    private final String untersachbereich;
    private final String regelName;
    private final String fachlicheHinweisId;
    private final String text;

    /**
     * Every parameter is a String, so two swapped arguments still compile; callers must pass them
     * in the declaration order of the fields. Each value, null included, is stored as given.
     */
    public EricHint(String nutzdatenticket,
                    String feldidentifikator,
                    String mehrfachzeilenindex,
                    String lfdNrVordruck,
                    String untersachbereich,
                    String regelName,
                    String fachlicheHinweisId,
                    String text) {
        this.nutzdatenticket = nutzdatenticket;
        this.feldidentifikator = feldidentifikator;
        this.mehrfachzeilenindex = mehrfachzeilenindex;
        this.lfdNrVordruck = lfdNrVordruck;
        this.untersachbereich = untersachbereich;
        this.regelName = regelName;
        this.fachlicheHinweisId = fachlicheHinweisId;
        this.text = text;
    }

    public String getNutzdatenticket() {
        return nutzdatenticket;
    }

    public String getFeldidentifikator() {
        return feldidentifikator;
    }

    public String getMehrfachzeilenindex() {
        return mehrfachzeilenindex;
    }

    public String getLfdNrVordruck() {
        return lfdNrVordruck;
    }

    public String getUntersachbereich() {
        return untersachbereich;
    }

    public String getRegelName() {
        return regelName;
    }

    public String getFachlicheHinweisId() {
        return fachlicheHinweisId;
    }

    public String getText() {
        return text;
    }

    /**
     * Builds one line of the form <EricHint nutzdatenticket=..., ..., text=...> with all eight
     * fields in declaration order. A null field appears as the word null, because
     * StringBuilder.append writes it that way.
     */
    public String dump() {
        StringBuilder sb = new StringBuilder();

        sb.append("<EricHint");
        sb.append(" nutzdatenticket=").append(nutzdatenticket);
        sb.append(", feldidentifikator=").append(feldidentifikator);
        sb.append(", mehrfachzeilenindex=").append(mehrfachzeilenindex);
        sb.append(", lfdNrVordruck=").append(lfdNrVordruck);
        sb.append(", untersachbereich=").append(untersachbereich);
        sb.append(", regelName=").append(regelName);
        sb.append(", fachlicheHinweisId=").append(fachlicheHinweisId);
        sb.append(", text=").append(text);
        sb.append(">");

        return sb.toString();
    }
}
