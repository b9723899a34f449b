/*
 * Builds, in a single static call, a template tree of ElsterXmlElement nodes for an
 * Umsatzsteuervoranmeldung message and returns its root element, Elster. The tree is built
 * bottom-up. Leaf elements get a key string, mostly in Section#Field form, and are grouped under a
 * parent through setSubElements. Each filled parent is then added to its own parent, up the chain
 * Nutzdaten, Nutzdatenblock, DatenTeil, Elster. The StructureFormat argument is the only input,
 * and it decides the namespace, the attributes and the order of the first children of
 * Anmeldungssteuern. Nothing is kept between calls, so each call returns a newly built tree.
 */
package com.talronor.elster.kernel.elsterxml.ustva;

import com.talronor.elster.kernel.elsterxml.ElsterXmlAttribute;
import com.talronor.elster.kernel.elsterxml.ElsterXmlElement;

import java.util.ArrayList;

/** Struktura XML zprávy pro Umsatzsteuervoranmeldung */
public class ElsterXmlUStVA {    
    
    /**
     * The constructor is private, so the tree can only be obtained through create.
     */
    private ElsterXmlUStVA() {};
    
    /** Vrátí kompletní nastavení struktury XML souboru
     * @param sfmt zvolený formát struktury zprávy
     */
    public static ElsterXmlElement create(StructureFormat sfmt) {
        // Both variables get a fresh ArrayList before each group is filled. Every parent therefore
        // receives its own list, and a later add never lands in a list already handed to an
        // earlier element.
        ArrayList<ElsterXmlElement> subelem = null;
        ArrayList<ElsterXmlAttribute> attr = null;
        
        // Berater odpovednost za data
        ElsterXmlElement berater = new ElsterXmlElement("Berater", true); //optional!
            subelem = new ArrayList<>();
            subelem.add(new ElsterXmlElement("Bezeichnung", "Berater#Bezeichnung", true));
            subelem.add(new ElsterXmlElement("Name", "Berater#Name", true));
            subelem.add(new ElsterXmlElement("Vorname", "Berater#Vorname", true));
            subelem.add(new ElsterXmlElement("Namensvorsatz", "Berater#Namensvorsatz", true)); //"v." od
            subelem.add(new ElsterXmlElement("Namenszusatz", "Berater#Namenszusatz", true)); //"d"
            subelem.add(new ElsterXmlElement("Str", "Berater#Str", true));
            subelem.add(new ElsterXmlElement("Hausnummer", "Berater#Hausnummer", true, ElsterXmlElement.NUM));
            subelem.add(new ElsterXmlElement("HNrZusatz", "Berater#HNrZusatz", true)); //"36b"
            subelem.add(new ElsterXmlElement("AnschriftenZusatz", "Berater#AnschriftenZusatz", true));
            subelem.add(new ElsterXmlElement("Ort", "Berater#Ort", true));
            subelem.add(new ElsterXmlElement("PLZ", "Berater#PLZ", true, ElsterXmlElement.NUM));
            subelem.add(new ElsterXmlElement("AuslandsPLZ", "Berater#AuslandsPLZ", true)); 
            subelem.add(new ElsterXmlElement("Land", "Berater#Land", true)); 
            subelem.add(new ElsterXmlElement("PostfachOrt", "Berater#PostfachOrt", true));
            subelem.add(new ElsterXmlElement("Postfach", "Berater#Postfach", true));
            subelem.add(new ElsterXmlElement("PostfachPLZ", "Berater#PostfachPLZ", true, ElsterXmlElement.NUM));
            subelem.add(new ElsterXmlElement("GKPLZ", "Berater#GKPLZ", true, ElsterXmlElement.NUM));
            subelem.add(new ElsterXmlElement("Telefon", "Berater#Telefon", true));
            subelem.add(new ElsterXmlElement("Email", "Berater#Email", true));
            berater.setSubElements(subelem);
 
            // Mandant
            ElsterXmlElement mandant = new ElsterXmlElement("Mandant", true); //optional
            subelem = new ArrayList<>();
            subelem.add(new ElsterXmlElement("Name", "Mandant#Name", true));
            subelem.add(new ElsterXmlElement("Vorname", "Mandant#Vorname", true));
            subelem.add(new ElsterXmlElement("MandantenNr", "Mandant#MandantenNr", true));
            subelem.add(new ElsterXmlElement("Bearbeiterkennzeichen", "Mandant#Bearbeiterkennzeichen", true));
            mandant.setSubElements(subelem);

        // Unternehmer
        ElsterXmlElement unternehmer = new ElsterXmlElement("Unternehmer", true); //optional
            subelem = new ArrayList<>();
            subelem.add(new ElsterXmlElement("Bezeichnung", "Unternehmer#Bezeichnung", true));
            subelem.add(new ElsterXmlElement("Name", "Unternehmer#Name", true));
            subelem.add(new ElsterXmlElement("Vorname", "Unternehmer#Vorname", true));
            subelem.add(new ElsterXmlElement("Namensvorsatz", "Unternehmer#Namensvorsatz", true));
            subelem.add(new ElsterXmlElement("Namenszusatz", "Unternehmer#Namenszusatz", true));
            subelem.add(new ElsterXmlElement("Str", "Unternehmer#Str", true));
            subelem.add(new ElsterXmlElement("Hausnummer", "Unternehmer#Hausnummer", true, ElsterXmlElement.NUM));
            subelem.add(new ElsterXmlElement("HNrZusatz", "Unternehmer#HNrZusatz", true));
            subelem.add(new ElsterXmlElement("AnschriftenZusatz", "Unternehmer#AnschriftenZusatz", true));
            subelem.add(new ElsterXmlElement("Ort", "Unternehmer#Ort", true));
            subelem.add(new ElsterXmlElement("PLZ", "Unternehmer#PLZ", true, ElsterXmlElement.NUM));
            subelem.add(new ElsterXmlElement("AuslandsPLZ", "Unternehmer#AuslandsPLZ", true));
            subelem.add(new ElsterXmlElement("Land", "Unternehmer#Land", true));
            subelem.add(new ElsterXmlElement("PostfachOrt", "Unternehmer#PostfachOrt", true));
            subelem.add(new ElsterXmlElement("Postfach", "Unternehmer#Postfach", true));
            subelem.add(new ElsterXmlElement("PostfachPLZ", "Unternehmer#PostfachPLZ", true, ElsterXmlElement.NUM));
            subelem.add(new ElsterXmlElement("GKPLZ", "Unternehmer#GKPLZ", true, ElsterXmlElement.NUM));
            subelem.add(new ElsterXmlElement("Telefon", "Unternehmer#Telefon", true));
            subelem.add(new ElsterXmlElement("Email", "Unternehmer#Email", true));
            unternehmer.setSubElements(subelem);
 
        // UMSATZSTEUERVORANMELDUNG
        ElsterXmlElement ustva = new ElsterXmlElement("Umsatzsteuervoranmeldung");
            subelem = new ArrayList<>();

            // These first four children are built without the trailing true, unlike every other
            // child of this element. They are the only entries here not marked the way the
            // optional ones are.
            subelem.add(new ElsterXmlElement("Jahr", "Steueranmeldung#Jahr"));
            subelem.add(new ElsterXmlElement("Zeitraum", "Steueranmeldung#Zeitraum"));
            subelem.add(new ElsterXmlElement("Steuernummer", "Steuernummer"));
            subelem.add(new ElsterXmlElement("Kz09", "Kz09"));
            
            subelem.add(new ElsterXmlElement("Kz10", "Kz10", true)); //optional

            //VARIABILNI kody
            subelem.add(new ElsterXmlElement("Kz21", "Kz21", true));
            subelem.add(new ElsterXmlElement("Kz22", "Kz22", true));
            subelem.add(new ElsterXmlElement("Kz26", "Kz26", true));
            subelem.add(new ElsterXmlElement("Kz29", "Kz29", true));
            subelem.add(new ElsterXmlElement("Kz35", "Kz35", true));
            subelem.add(new ElsterXmlElement("Kz36", "Kz36", true));
            subelem.add(new ElsterXmlElement("Kz37", "Kz37", true));
            subelem.add(new ElsterXmlElement("Kz39", "Kz39", true));
            subelem.add(new ElsterXmlElement("Kz41", "Kz41", true));
            subelem.add(new ElsterXmlElement("Kz42", "Kz42", true));
            subelem.add(new ElsterXmlElement("Kz43", "Kz43", true));
            subelem.add(new ElsterXmlElement("Kz44", "Kz44", true));
            subelem.add(new ElsterXmlElement("Kz45", "Kz45", true));
            subelem.add(new ElsterXmlElement("Kz46", "Kz46", true));
            subelem.add(new ElsterXmlElement("Kz47", "Kz47", true));
            subelem.add(new ElsterXmlElement("Kz48", "Kz48", true));
            subelem.add(new ElsterXmlElement("Kz49", "Kz49", true));
            subelem.add(new ElsterXmlElement("Kz50", "Kz50", true));
            subelem.add(new ElsterXmlElement("Kz52", "Kz52", true));
            subelem.add(new ElsterXmlElement("Kz53", "Kz53", true));
            subelem.add(new ElsterXmlElement("Kz59", "Kz59", true));
            subelem.add(new ElsterXmlElement("Kz60", "Kz60", true));
            subelem.add(new ElsterXmlElement("Kz61", "Kz61", true));
            subelem.add(new ElsterXmlElement("Kz62", "Kz62", true));
            subelem.add(new ElsterXmlElement("Kz63", "Kz63", true));
            subelem.add(new ElsterXmlElement("Kz64", "Kz64", true));
            subelem.add(new ElsterXmlElement("Kz65", "Kz65", true));
            subelem.add(new ElsterXmlElement("Kz66", "Kz66", true));
            subelem.add(new ElsterXmlElement("Kz67", "Kz67", true));
            subelem.add(new ElsterXmlElement("Kz68", "Kz68", true));
            subelem.add(new ElsterXmlElement("Kz69", "Kz69", true));
            subelem.add(new ElsterXmlElement("Kz73", "Kz73", true));
            subelem.add(new ElsterXmlElement("Kz74", "Kz74", true));
            subelem.add(new ElsterXmlElement("Kz76", "Kz76", true));
            subelem.add(new ElsterXmlElement("Kz77", "Kz77", true));
            subelem.add(new ElsterXmlElement("Kz78", "Kz78", true));
            subelem.add(new ElsterXmlElement("Kz79", "Kz79", true));
            subelem.add(new ElsterXmlElement("Kz80", "Kz80", true));
            subelem.add(new ElsterXmlElement("Kz81", "Kz81", true));
            subelem.add(new ElsterXmlElement("Kz83", "Kz83", true));
            subelem.add(new ElsterXmlElement("Kz84", "Kz84", true));
            subelem.add(new ElsterXmlElement("Kz85", "Kz85", true));
            subelem.add(new ElsterXmlElement("Kz86", "Kz86", true));
            subelem.add(new ElsterXmlElement("Kz87", "Kz87", true));
            subelem.add(new ElsterXmlElement("Kz89", "Kz89", true));
            subelem.add(new ElsterXmlElement("Kz91", "Kz91", true));
            subelem.add(new ElsterXmlElement("Kz93", "Kz93", true));
            subelem.add(new ElsterXmlElement("Kz90", "Kz90", true)); //optional
            subelem.add(new ElsterXmlElement("Kz94", "Kz94", true)); //optional
            subelem.add(new ElsterXmlElement("Kz95", "Kz95", true)); //optional
            subelem.add(new ElsterXmlElement("Kz96", "Kz96", true)); //optional
            subelem.add(new ElsterXmlElement("Kz98", "Kz98", true)); //optional

            // The list must be complete before this call, because ustva is attached to Steuerfall
            // further down and is not touched again.
            ustva.setSubElements(subelem);

        // AnmeldstDat lieferant   
        ElsterXmlElement anmeldstDatenlief = new ElsterXmlElement("DatenLieferant");
            subelem = new ArrayList<>();
            subelem.add(new ElsterXmlElement("Name", "DatenLieferant#Name"));
            subelem.add(new ElsterXmlElement("Strasse", "DatenLieferant#Strasse"));
            subelem.add(new ElsterXmlElement("PLZ", "DatenLieferant#PLZ"));
            subelem.add(new ElsterXmlElement("Ort", "DatenLieferant#Ort"));
            subelem.add(new ElsterXmlElement("Telefon", "DatenLieferant#Telefon", true));
            subelem.add(new ElsterXmlElement("Email", "DatenLieferant#Email", true));
            anmeldstDatenlief.setSubElements(subelem);


        // Steuerfall
        ElsterXmlElement steuerfall = new ElsterXmlElement("Steuerfall");
            // Steuerfall holds the four blocks in the order Berater, Mandant, Unternehmer,
            // Umsatzsteuervoranmeldung.
            subelem = new ArrayList<>();
            subelem.add(berater);
            subelem.add(mandant);
            subelem.add(unternehmer);
            subelem.add(ustva);
            steuerfall.setSubElements(subelem);

        // Anmeldungssteuern
        ElsterXmlElement erstellungsdatum = new ElsterXmlElement("Erstellungsdatum", "Erstellungsdatum");
        ElsterXmlElement anmeldst = new ElsterXmlElement("Anmeldungssteuern");
        
            //format zavisly na verzi 
            if (sfmt == StructureFormat.FORMAT_2021) {
                anmeldst.setNamespace("NS#Anmeldungssteuern");
            }

            attr = new ArrayList<>();
            // The version attribute is added for every format, and its value comes from the
            // Xsd#Version key rather than a literal.
            attr.add(new ElsterXmlAttribute("version", ElsterXmlAttribute.VALUETYP_DATA, "Xsd#Version"));
            // The art attribute exists only for FORMAT_UNTIL_2020, so under FORMAT_2021
            // Anmeldungssteuern carries version alone.
            if (sfmt == StructureFormat.FORMAT_UNTIL_2020) {
                attr.add(new ElsterXmlAttribute("art", ElsterXmlAttribute.VALUETYP_DATA, "Elster#Datenart"));
            }
            anmeldst.setAttr(attr);
            
            //poradi vnorenych elementu zavisle na verzi 
            subelem = new ArrayList<>();
            // For FORMAT_UNTIL_2020 the children are DatenLieferant, Erstellungsdatum, Steuerfall.
            // For FORMAT_2021 they are Erstellungsdatum, DatenLieferant, Steuerfall. A null sfmt
            // matches neither branch, so Anmeldungssteuern would hold only Steuerfall, with only
            // the version attribute and no namespace.
            if (sfmt == StructureFormat.FORMAT_UNTIL_2020) { 
                subelem.add(anmeldstDatenlief);
                subelem.add(erstellungsdatum);
            }
            else if (sfmt == StructureFormat.FORMAT_2021) {
                subelem.add(erstellungsdatum);
                subelem.add(anmeldstDatenlief);
            }
            
            // Steuerfall is added after the branch in every case, so it is always the last child,
            // whatever the format.
            subelem.add(steuerfall);
            anmeldst.setSubElements(subelem);

        // Nutzdaten: anmeldung vats
        ElsterXmlElement nd = new ElsterXmlElement("Nutzdaten");
            subelem = new ArrayList<>();
            // Nutzdaten wraps exactly one child, the format-dependent Anmeldungssteuern built
            // above.
            subelem.add(anmeldst);
            nd.setSubElements(subelem);

        // Empfanger
        ElsterXmlElement empfaenger = new ElsterXmlElement("Empfaenger", "Empfaenger");
            attr = new ArrayList<>();
            // The VALUETYP_DATA attributes above take a Section#Field key such as Xsd#Version as
            // their third argument. This one passes a bare value with VALUETYP_FIXED, and
            // Empfaenger also has its own Empfaenger key.
            attr.add(new ElsterXmlAttribute("id", ElsterXmlAttribute.VALUETYP_FIXED, "F"));
            empfaenger.setAttr(attr);

        // Hersteller
        ElsterXmlElement hersteller = new ElsterXmlElement("Hersteller");
            subelem = new ArrayList<>();
            // Hersteller has two children whose values come from Produkt#Name and Produkt#Version.
            subelem.add(new ElsterXmlElement("ProduktName", "Produkt#Name"));
            subelem.add(new ElsterXmlElement("ProduktVersion", "Produkt#Version"));
            hersteller.setSubElements(subelem);

        // NutzdatenHeader
        ElsterXmlElement ndh = new ElsterXmlElement("NutzdatenHeader");
            attr = new ArrayList<>();
            // This header version is fixed and does not change with sfmt, unlike the
            // Anmeldungssteuern version, which comes from a key.
            attr.add(new ElsterXmlAttribute("version", ElsterXmlAttribute.VALUETYP_FIXED, "11"));
            ndh.setAttr(attr);
        
            subelem = new ArrayList<>();
            // The header children are, in order, NutzdatenTicket, Empfaenger, Hersteller and a
            // DatenLieferant leaf. The leaf is a different object from the structured
            // DatenLieferant inside Anmeldungssteuern.
            subelem.add(new ElsterXmlElement("NutzdatenTicket", "NutzdatenTicket"));
            subelem.add(empfaenger);
            subelem.add(hersteller);
            subelem.add(new ElsterXmlElement("DatenLieferant", "DatenLieferant"));
            ndh.setSubElements(subelem);

        // Nutzdatenblock
        ElsterXmlElement ndb = new ElsterXmlElement("Nutzdatenblock");
            subelem = new ArrayList<>();
            // The header is added before Nutzdaten, so it is the first child of Nutzdatenblock.
            subelem.add(ndh);
            subelem.add(nd);
            ndb.setSubElements(subelem);

        // DatenTeil
        ElsterXmlElement datenteil = new ElsterXmlElement("DatenTeil");
            subelem = new ArrayList<>();
            subelem.add(ndb);
            datenteil.setSubElements(subelem);

        // Elster (element)
        ElsterXmlElement xml = new ElsterXmlElement("Elster");
            subelem = new ArrayList<>();
            subelem.add(datenteil);
            xml.setSubElements(subelem);
        
        // Only the root is returned. Every other element, including the format-dependent part, is
        // reachable only by walking down from Elster through DatenTeil.
        return xml;
    }    

}
