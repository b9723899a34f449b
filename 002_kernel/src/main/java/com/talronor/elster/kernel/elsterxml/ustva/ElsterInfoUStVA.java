package com.talronor.elster.kernel.elsterxml.ustva;

/**
 * Allgemeine Informationen der USt. Voranmeldung
 *
 *
 */
public class ElsterInfoUStVA {

    /**
     * Schlüssel Empfänger
     */
    public static final String EMPFAENGER = "Empfaenger";

    /**
     * Schlüssel HerstellerID
     */
    public static final String HERSTELLER_ID = "HerstellerID";

    /**
     * Schlüssel Datenlieferant
     */
    public static final String DATENLIEFERANT = "DatenLieferant";

    /**
     * Schlüssel Testmerker
     */
    public static final String TESTMERKER = "TestMerker";

    /**
     * Schlüssel Name im Datenlieferant.
     */
    public static final String DATENLIEFERANT_NAME = DATENLIEFERANT + "#" + "Name";

    /**
     * Schlüssel Strasse im Datenlieferant
     */
    public static final String DATENLIEFERANT_STRASSE = DATENLIEFERANT + "#" + "Strasse";

    /**
     * Schlüssel PLZ im Datenlieferant.
     */
    public static final String DATENLIEFERANT_PLZ = DATENLIEFERANT + "#" + "PLZ";

    /**
     * Schlüssel Ort im Datenlieferant.
     */
    public static final String DATENLIEFERANT_ORT = DATENLIEFERANT + "#" + "Ort";

    /**
     * Schlüssel Telefon
     */
    public static final String DATENLIEFERANT_TELEFON = DATENLIEFERANT + "#" + "Telefon";

    /**
     * Schlüssel Email
     */
    public static final String DATENLIEFERANT_EMAIL = DATENLIEFERANT + "#" + "Email";

    /**
     * Schlüssel Erstellungsdatum
     */
    public static final String ERSTELLUNGSDATUM = "Erstellungsdatum";

    /**
     * Schlüssel Steuernummer
     */
    public static final String STEUERNUMMER = "Steuernummer";

    /**
     * Schlüssel Jahr der Steueranmeldung
     */
    public static final String STEUERANMELDUNG_JAHR = "Steueranmeldung#Jahr";

    /**
     * Schlüssel Zeitraum der Steueranmeldung
     */
    public static final String STEUERANMELDUNG_ZEITRAUM = "Steueranmeldung#Zeitraum";

    // Kennzahlen im Formular
    public static final String KZ09 = "Kz09";
    /**
     * Each Kennzahl key is "Kz" plus the form number, for example KZ81 = "Kz81". The numbers are
     * not contiguous, and only the listed Kennzahlen have keys. These are case-sensitive data map
     * keys. A misspelt key reads as missing: an optional element is dropped, and a required one
     * records a "fehlt" error.
     */
    public static final String KZ10 = "Kz10";
    public static final String KZ21 = "Kz21";
    public static final String KZ22 = "Kz22";
    public static final String KZ26 = "Kz26";
    public static final String KZ29 = "Kz29";
    public static final String KZ35 = "Kz35";
    public static final String KZ36 = "Kz36";
    public static final String KZ37 = "Kz37";
    public static final String KZ39 = "Kz39";
    public static final String KZ41 = "Kz41";
    public static final String KZ42 = "Kz42";
    public static final String KZ43 = "Kz43";
    public static final String KZ44 = "Kz44";
    public static final String KZ45 = "Kz45";
    public static final String KZ46 = "Kz46";
    public static final String KZ47 = "Kz47";
    public static final String KZ48 = "Kz48";
    public static final String KZ49 = "Kz49";
    public static final String KZ50 = "Kz50";
    public static final String KZ52 = "Kz52";
    public static final String KZ53 = "Kz53";
    public static final String KZ59 = "Kz59";
    public static final String KZ60 = "Kz60";
    public static final String KZ61 = "Kz61";
    public static final String KZ62 = "Kz62";
    public static final String KZ63 = "Kz63";
    public static final String KZ64 = "Kz64";
    public static final String KZ65 = "Kz65";
    public static final String KZ66 = "Kz66";
    public static final String KZ67 = "Kz67";
    public static final String KZ68 = "Kz68";
    public static final String KZ69 = "Kz69";
    public static final String KZ73 = "Kz73";
    public static final String KZ74 = "Kz74";
    public static final String KZ76 = "Kz76";
    public static final String KZ77 = "Kz77";
    public static final String KZ78 = "Kz78";
    public static final String KZ79 = "Kz79";
    public static final String KZ80 = "Kz80";
    public static final String KZ81 = "Kz81";
    public static final String KZ83 = "Kz83";
    public static final String KZ84 = "Kz84";
    public static final String KZ85 = "Kz85";
    public static final String KZ86 = "Kz86";
    public static final String KZ87 = "Kz87";
    public static final String KZ89 = "Kz89";
    public static final String KZ90 = "Kz90";
    public static final String KZ91 = "Kz91";
    public static final String KZ93 = "Kz93";
    public static final String KZ94 = "Kz94";
    public static final String KZ95 = "Kz95";
    public static final String KZ96 = "Kz96";
    public static final String KZ98 = "Kz98";

    // Unternehmer
    /**
     * Schlüssel Bezeichnung beim Unternehmer
     */
    public static final String UNTERNEHMER_BEZEICHNUNG = "Unternehmer#Bezeichnung";

    /**
     * Schlüssel Namensvorsatz beim Unternehmer.
     */
    public static final String UNTERNEHMER_NAMENSVORSATZ = "Unternehmer#Namensvorsatz";

    /**
     * Schlüssel Namenszusatz beim Unternehmer.
     */
    public static final String UNTERNEHMER_NAMENSZUSATZ = "Unternehmer#Namenszusatz";

    /**
     * Schlüssel Name beim Unternehmer.
     */
    public static final String UNTERNEHMER_NAME = "Unternehmer#Name";

    /**
     * Schlüssel Vorname beim Unternehmer.
     */
    public static final String UNTERNEHMER_VORNAME = "Unternehmer#Vorname";

    /**
     * Schlüssel Straße beim Unternehmer.
     */
    public static final String UNTERNEHMER_STR = "Unternehmer#Str";

    /**
     * Schlüssel Hausnummer beim Unternehmer.
     */
    public static final String UNTERNEHMER_HAUSNUMMER = "Unternehmer#Hausnummer";

    /**
     * Schlüssel Hausnummernzusatz beim Unternehmer.
     */
    public static final String UNTERNEHMER_HNRZUSATZ = "Unternehmer#HNrZusatz";

    /**
     * Schlüssel AnschriftenZusatz beim Unternehmer.
     */
    public static final String UNTERNEHMER_ANSCHRIFTENZUSATZ = "Unternehmer#AnschriftenZusatz";

    /**
     * Schlüssel Ort beim Unternehmer.
     */
    public static final String UNTERNEHMER_ORT = "Unternehmer#Ort";

    /**
     * Schlüssel PLZ beim Unternehmer.
     */
    public static final String UNTERNEHMER_PLZ = "Unternehmer#PLZ";

    /**
     * Schlüssel AuslandsPLZ beim Unternehmer.
     */
    public static final String UNTERNEHMER_AUSLANDSPLZ = "Unternehmer#AuslandsPLZ";

    /**
     * Schlüssel Land beim Unternehmer.
     */
    public static final String UNTERNEHMER_LAND = "Unternehmer#Land";

    /**
     * Schlüssel PostfachOrt beim Unternehmer.
     */
    public static final String UNTERNEHMER_POSTFACHORT = "Unternehmer#PostfachOrt";

    /**
     * Schlüssel Postfach beim Unternehmer.
     */
    public static final String UNTERNEHMER_POSTFACH = "Unternehmer#Postfach";

    /**
     * Schlüssel PostfachPLZ beim Unternehmer.
     */
    public static final String UNTERNEHMER_POSTFACHPLZ = "Unternehmer#PostfachPLZ";

    /**
     * Schlüssel GKPLZ beim Unternehmer.
     */
    public static final String UNTERNEHMER_GKPLZ = "Unternehmer#GKPLZ";

    /**
     * Schlüssel Telefon beim Unternehmer.
     */
    public static final String UNTERNEHMER_TELEFON = "Unternehmer#Telefon";

    /**
     * Schlüssel Email beim Unternehmer.
     */
    public static final String UNTERNEHMER_EMAIL = "Unternehmer#Email";

    // Berater
    /**
     * Schlüssel Bezeichnung beim Berater
     */
    public static final String BERATER_BEZEICHNUNG = "Berater#Bezeichnung";

    /**
     * Schlüssel Namensvorsatz beim Berater.
     */
    public static final String BERATER_NAMENSVORSATZ = "Berater#Namensvorsatz";

    /**
     * Schlüssel Namenszusatz beim Berater.
     */
    public static final String BERATER_NAMENSZUSATZ = "Berater#Namenszusatz";

    /**
     * Schlüssel Name beim Berater.
     */
    public static final String BERATER_NAME = "Berater#Name";

    /**
     * Schlüssel Vorname beim Berater.
     */
    public static final String BERATER_VORNAME = "Berater#Vorname";

    /**
     * Schlüssel Straße beim Berater.
     */
    public static final String BERATER_STR = "Berater#Str";

    /**
     * Schlüssel Hausnummer beim Berater.
     */
    public static final String BERATER_HAUSNUMMER = "Berater#Hausnummer";

    /**
     * Schlüssel Hausnummernzusatz beim Berater.
     */
    public static final String BERATER_HNRZUSATZ = "Berater#HNrZusatz";

    /**
     * Schlüssel AnschriftenZusatz beim Berater.
     */
    public static final String BERATER_ANSCHRIFTENZUSATZ = "Berater#AnschriftenZusatz";

    /**
     * Schlüssel Ort beim Berater.
     */
    public static final String BERATER_ORT = "Berater#Ort";

    /**
     * Schlüssel PLZ beim Berater.
     */
    public static final String BERATER_PLZ = "Berater#PLZ";

    /**
     * Schlüssel AuslandsPLZ beim Berater.
     */
    public static final String BERATER_AUSLANDSPLZ = "Berater#AuslandsPLZ";

    /**
     * Schlüssel Land beim Berater.
     */
    public static final String BERATER_LAND = "Berater#Land";

    /**
     * Schlüssel PostfachOrt beim Berater.
     */
    public static final String BERATER_POSTFACHORT = "Berater#PostfachOrt";

    /**
     * Schlüssel Postfach beim Berater.
     */
    public static final String BERATER_POSTFACH = "Berater#Postfach";

    /**
     * Schlüssel PostfachPLZ beim Berater.
     */
    public static final String BERATER_POSTFACHPLZ = "Berater#PostfachPLZ";

    /**
     * Schlüssel GKPLZ beim Berater.
     */
    public static final String BERATER_GKPLZ = "Berater#GKPLZ";

    /**
     * Schlüssel Telefon beim Berater.
     */
    public static final String BERATER_TELEFON = "Berater#Telefon";

    /**
     * Schlüssel Email beim Berater.
     */
    public static final String BERATER_EMAIL = "Berater#Email";

    /**
     * Schlüssel Namens beim Mandant.
     */
    public static final String MANDANT_NAME = "Mandant#Name";

    /**
     * Schlüssel Vorname beim Mandant.
     */
    public static final String MANDANT_VORNAME = "Mandant#Vorname";

    /**
     * Schlüssel MandantenNr beim Mandant.
     */
    public static final String MANDANT_MANDANTENNR = "Mandant#MandantenNr";

    /**
     * Schlüssel Bearbeiterkennzeichen beim Mandant.
     */
    public static final String MANDANT_BEARBEITERKENNZEICHEN = "Mandant#Bearbeiterkennzeichen";

    /**
     * Schlüssel XSD-Version
     */
    public static final String XSD_VERSION = "Xsd#Version";

    /**
     * Schlüssel XSD-Filename
     */
    public static final String XSD_FILE = "Xsd#Filename";

    /**
     * Schlüssel ELSTER DatenArt.
     */
    public static final String ELSTER_DATENART = "Elster#Datenart";

    /**
     * Schlüssel ELSTER Verfahren.
     */
    public static final String ELSTER_VERFAHREN = "Elster#Verfahren";

    /**
     * Schlüssel ELSTER Vorgang.
     */
    public static final String ELSTER_VORGANG = "Elster#Vorgang";

    /**
     * Schlüssel Nutzdatenticket.
     */
    public static final String NUTZDATENTICKET = "NutzdatenTicket";

    /**
     * Schlüssel Produktname
     */
    public static final String PRODUKT_NAME = "Produkt#Name";

    /**
     * Schlüssel Produktversion
     */
    public static final String PRODUKT_VERSION = "Produkt#Version";

    /**
     * Schlüssel Geltungsjahr der USTDV.
     */
    public static final String USTDV_JAHR = "Dauerfristverlaengerung#Jahr";

    /**
     * Schlüssel Geltungsjahr der USTSV.
     */
    public static final String USTSV_JAHR = "Umsatzsteuersondervorauszahlung#Jahr";
    
    /**
     * Same "Kz" plus number scheme as the Kennzahlen above, declared apart from them.
     */
    public static final String KZ38 = "Kz38";

    /**
     * Schlüssel NS Anmeldungssteuern.
     */
    public static final String NS_ANMELDUNGSSTEUERN = "NS#Anmeldungssteuern";

    /**
     * Holds key constants only and is never instantiated. Grouped keys join group and field with
     * "#", for example DATENLIEFERANT_NAME = "DatenLieferant#Name".
     */
    private ElsterInfoUStVA() {
    }
}
