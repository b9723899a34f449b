package com.talronor.elster.ericapi.types;

/**
 * Each flag is a single distinct bit, so flags can be combined. For example, ERIC_VALIDIERE |
 * ERIC_SEND = 2 | 4 = 6.
 */
public class EricBearbeitungFlag {

  public static final int ERIC_VALIDIERE = 1 << 1;          //Validiert die Daten
  public static final int ERIC_SEND = 1 << 2;              //Sendet die Daten
  public static final int ERIC_DRUCKE = 1 << 5;              //Erstellt das PDF der Daten

  public static final int ERIC_PRUEFE_HINWEISE = 1 << 7;     //Prueft auf vorhandene Hinweise

}
