/*
 * Reads the entrepreneur, adviser and client blocks of one record line, each in fixed 1-based
 * inclusive column ranges. The ranges follow one another without gaps from column 25 to column
 * 1150, and every value is stored untrimmed under a "Block#Field" key. A line shorter than 1150
 * characters throws StringIndexOutOfBoundsException.
 */
package com.talronor.elster.kernel.parsers;

import com.talronor.elster.kernel.models.ElsterDataEntry;

import java.util.Map;

public class ElsterDatarow4Parser extends ElsterDatarowBasicParser {

    public ElsterDatarow4Parser(String line) {
        super(line);
    }

    public Map<String, ElsterDataEntry> parse() {
        // Entrepreneur block, columns 25 to 517. The name is 60 characters wide and the email 70.
        createEntry(25, 74, "Unternehmer#Bezeichnung");
        createEntry(75, 94, "Unternehmer#Namensvorsatz");
        createEntry(95, 114, "Unternehmer#Namenszusatz");
        createEntry(115, 174, "Unternehmer#Name");
        createEntry(175, 204, "Unternehmer#Vorname");
        createEntry(205, 237, "Unternehmer#Str");
        createEntry(238, 246, "Unternehmer#Hausnummer");
        createEntry(247, 261, "Unternehmer#HNrZusatz");
        createEntry(262, 301, "Unternehmer#AnschriftenZusatz");
        createEntry(302, 335, "Unternehmer#Ort");
        createEntry(336, 340, "Unternehmer#PLZ");
        createEntry(341, 353, "Unternehmer#AuslandsPLZ");
        createEntry(354, 373, "Unternehmer#Land");
        createEntry(374, 407, "Unternehmer#PostfachOrt");
        createEntry(408, 417, "Unternehmer#Postfach");
        createEntry(418, 422, "Unternehmer#PostfachPLZ");
        createEntry(423, 427, "Unternehmer#GKPLZ");
        createEntry(428, 447, "Unternehmer#Telefon");
        createEntry(448, 517, "Unternehmer#Email");
        // Adviser block, columns 518 to 980, with the same fields as the entrepreneur block. Only
        // its designation is narrower, at 20 characters instead of 50.
        createEntry(518, 537, "Berater#Bezeichnung");
        createEntry(538, 557, "Berater#Namensvorsatz");
        createEntry(558, 577, "Berater#Namenszusatz");
        createEntry(578, 637, "Berater#Name");
        createEntry(638, 667, "Berater#Vorname");
        createEntry(668, 700, "Berater#Str");
        createEntry(701, 709, "Berater#Hausnummer");
        createEntry(710, 724, "Berater#HNrZusatz");
        createEntry(725, 764, "Berater#AnschriftenZusatz");
        createEntry(765, 798, "Berater#Ort");
        createEntry(799, 803, "Berater#PLZ");
        createEntry(804, 816, "Berater#AuslandsPLZ");
        createEntry(817, 836, "Berater#Land");
        createEntry(837, 870, "Berater#PostfachOrt");
        createEntry(871, 880, "Berater#Postfach");
        createEntry(881, 885, "Berater#PostfachPLZ");
        createEntry(886, 890, "Berater#GKPLZ");
        createEntry(891, 910, "Berater#Telefon");
        createEntry(911, 980, "Berater#Email");
        // Client block, columns 981 to 1150: name, first name, client number and clerk code.
        createEntry(981, 1040, "Mandant#Name");
        createEntry(1041, 1070, "Mandant#Vorname");
        createEntry(1071, 1130, "Mandant#MandantenNr");
        createEntry(1131, 1150, "Mandant#Bearbeiterkennzeichen");
        return entries;
    }

}
