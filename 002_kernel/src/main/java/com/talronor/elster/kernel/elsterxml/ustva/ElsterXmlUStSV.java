/*
 * Builds the element tree for an Umsatzsteuersondervorauszahlung submission: nested
 * ElsterXmlElement and ElsterXmlAttribute objects tied to key strings. The party groups Berater,
 * Mandant and Unternehmer, together with the Umsatzsteuersondervorauszahlung block (Jahr,
 * Steuernummer and Kz09, Kz10, Kz26, Kz29, Kz38), go into Steuerfall. Steuerfall is then wrapped
 * through Anmeldungssteuern, Nutzdaten, Nutzdatenblock and DatenTeil up to the Elster root. The
 * StructureFormat argument decides the Anmeldungssteuern namespace, its attribute set and the
 * order of DatenLieferant and Erstellungsdatum. Nothing is stored between calls, so each call
 * yields a fresh tree.
 */
package com.talronor.elster.kernel.elsterxml.ustva;

import com.talronor.elster.kernel.elsterxml.ElsterXmlAttribute;
import com.talronor.elster.kernel.elsterxml.ElsterXmlElement;

import java.util.ArrayList;

/**
 * Umsatzsteuersondervorauszahlung
 */
public class ElsterXmlUStSV
{
  /**
   * There are no instances and no fields; create is the only entry point.
   */
  private ElsterXmlUStSV()
  {
  }
  
  /**
   * The format check uses ==, so a null or unlisted StructureFormat does not fail. It yields an
   * Anmeldungssteuern with only the version attribute and Steuerfall as its sole child.
   */
  public static ElsterXmlElement create(StructureFormat sfmt) {
    // Each group gets its own newly allocated list, so reusing these variables never alters a list
    // already handed to an element.
    ArrayList<ElsterXmlElement> subelem = null;
    ArrayList<ElsterXmlAttribute> attr = null;

    //
    // Steuerfall
    //
    // ==== Berater ====
    ElsterXmlElement berater = new ElsterXmlElement("Berater", true);
    subelem = new ArrayList<ElsterXmlElement>();
    // The Berater children all carry the true flag and keys prefixed with Berater#. The four
    // postcode and house-number children also pass ElsterXmlElement.NUM.
    subelem.add(new ElsterXmlElement("Bezeichnung", "Berater#Bezeichnung", true));
    subelem.add(new ElsterXmlElement("Name", "Berater#Name", true));
    subelem.add(new ElsterXmlElement("Vorname", "Berater#Vorname", true));
    subelem.add(new ElsterXmlElement("Namensvorsatz", "Berater#Namensvorsatz", true));
    subelem.add(new ElsterXmlElement("Namenszusatz", "Berater#Namenszusatz", true));
    subelem.add(new ElsterXmlElement("Str", "Berater#Str", true));
    subelem.add(new ElsterXmlElement("Hausnummer", "Berater#Hausnummer", true, ElsterXmlElement.NUM));
    subelem.add(new ElsterXmlElement("HNrZusatz", "Berater#HNrZusatz", true));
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
    
    // ==== Mandant ====
    ElsterXmlElement mandant = new ElsterXmlElement("Mandant", true);
    subelem = new ArrayList<ElsterXmlElement>();
    // Mandant's four children are all flagged true with Mandant# keys.
    subelem.add(new ElsterXmlElement("Name", "Mandant#Name", true));
    subelem.add(new ElsterXmlElement("Vorname", "Mandant#Vorname", true));
    subelem.add(new ElsterXmlElement("MandantenNr", "Mandant#MandantenNr", true));
    subelem.add(new ElsterXmlElement("Bearbeiterkennzeichen", "Mandant#Bearbeiterkennzeichen", true));
    mandant.setSubElements(subelem);

    // ==== Unternehmer ====
    ElsterXmlElement unternehmer = new ElsterXmlElement("Unternehmer", true);
    subelem = new ArrayList<ElsterXmlElement>();
    // The same nineteen children as Berater, with the same flags and NUM markers, keyed with
    // Unternehmer#.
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

    // ==== UStSV ====
    ElsterXmlElement ustsv = new ElsterXmlElement("Umsatzsteuersondervorauszahlung");
    subelem = new ArrayList<ElsterXmlElement>();
    // Only Jahr is keyed with the block name as prefix; the Steuernummer and Kz keys are plain.
    subelem.add(new ElsterXmlElement("Jahr", "Umsatzsteuersondervorauszahlung#Jahr"));
    subelem.add(new ElsterXmlElement("Steuernummer", "Steuernummer"));
    subelem.add(new ElsterXmlElement("Kz09", "Kz09"));
    // Kz10, Kz26 and Kz29 pass the true flag, while Kz09 and Kz38 use the two-argument
    // constructor.
    subelem.add(new ElsterXmlElement("Kz10", "Kz10", true));
    subelem.add(new ElsterXmlElement("Kz26", "Kz26", true));
    subelem.add(new ElsterXmlElement("Kz29", "Kz29", true));
    subelem.add(new ElsterXmlElement("Kz38", "Kz38"));
    ustsv.setSubElements(subelem); 
    
    // ====== Anmeldungsteuern
    ElsterXmlElement anmeldstDatenlief = new ElsterXmlElement("DatenLieferant");
    subelem = new ArrayList<ElsterXmlElement>();
    subelem.add(new ElsterXmlElement("Name", "DatenLieferant#Name"));
    subelem.add(new ElsterXmlElement("Strasse", "DatenLieferant#Strasse"));
    subelem.add(new ElsterXmlElement("PLZ", "DatenLieferant#PLZ"));
    subelem.add(new ElsterXmlElement("Ort", "DatenLieferant#Ort"));
    subelem.add(new ElsterXmlElement("Telefon", "DatenLieferant#Telefon", true));
    // Email and Telefon are the only flagged children of this DatenLieferant.
    subelem.add(new ElsterXmlElement("Email", "DatenLieferant#Email", true));
    anmeldstDatenlief.setSubElements(subelem);
    
    ElsterXmlElement steuerfall = new ElsterXmlElement("Steuerfall");
    subelem = new ArrayList<ElsterXmlElement>();
    subelem.add(berater);
    subelem.add(mandant);
    subelem.add(unternehmer);
    // Steuerfall children follow this order: Berater, Mandant, Unternehmer, then the
    // Umsatzsteuersondervorauszahlung block.
    subelem.add(ustsv);
    steuerfall.setSubElements(subelem);  
    
    ElsterXmlElement erstellungsdatum = new ElsterXmlElement("Erstellungsdatum", "Erstellungsdatum");

    ElsterXmlElement anmeldst = new ElsterXmlElement("Anmeldungssteuern");
    // The namespace is set only for FORMAT_2021, from the key NS#Anmeldungssteuern.
    if (sfmt == StructureFormat.FORMAT_2021) {
      anmeldst.setNamespace("NS#Anmeldungssteuern");
    }
    attr = new ArrayList<ElsterXmlAttribute>();
    attr.add(new ElsterXmlAttribute("version", ElsterXmlAttribute.VALUETYP_DATA, "Xsd#Version"));
    // For FORMAT_UNTIL_2020 the element ends up with two attributes, version and art; for
    // FORMAT_2021 it has only version.
    if (sfmt == StructureFormat.FORMAT_UNTIL_2020) {
      attr.add(new ElsterXmlAttribute("art", ElsterXmlAttribute.VALUETYP_DATA, "Elster#Datenart"));
    } 
    anmeldst.setAttr(attr);
    subelem = new ArrayList<ElsterXmlElement>();
    // The branch fixes the order of the first two children. For FORMAT_2021 the result is
    // Erstellungsdatum, DatenLieferant and then Steuerfall.
    if (sfmt == StructureFormat.FORMAT_UNTIL_2020) {
      subelem.add(anmeldstDatenlief);
      subelem.add(erstellungsdatum);
    } else if (sfmt == StructureFormat.FORMAT_2021) {
      subelem.add(erstellungsdatum);
      subelem.add(anmeldstDatenlief);
    }
    // Added after the branch, so Steuerfall is present and last for every sfmt value.
    subelem.add(steuerfall);
    anmeldst.setSubElements(subelem);
    
    ElsterXmlElement nd = new ElsterXmlElement("Nutzdaten");
    subelem = new ArrayList<ElsterXmlElement>();
    subelem.add(anmeldst);
    nd.setSubElements(subelem);
    
    // =================================================== Nutzdaten header ===================================================

    // Empfaenger
    ElsterXmlElement empfaenger = new ElsterXmlElement("Empfaenger", "Empfaenger");
    attr = new ArrayList<ElsterXmlAttribute>();
    // The id attribute is a fixed literal (VALUETYP_FIXED), unlike the data-keyed version
    // attribute of Anmeldungssteuern.
    attr.add(new ElsterXmlAttribute("id", ElsterXmlAttribute.VALUETYP_FIXED, "F"));
    empfaenger.setAttr(attr);
    
    ElsterXmlElement hersteller = new ElsterXmlElement("Hersteller");
    subelem = new ArrayList<ElsterXmlElement>();
    subelem.add(new ElsterXmlElement("ProduktName", "Produkt#Name"));
    subelem.add(new ElsterXmlElement("ProduktVersion", "Produkt#Version"));
    hersteller.setSubElements(subelem);
        
    ElsterXmlElement ndh = new ElsterXmlElement("NutzdatenHeader");
    attr = new ArrayList<ElsterXmlAttribute>();
    // The header version is the fixed literal "11" and does not depend on sfmt.
    attr.add(new ElsterXmlAttribute("version", ElsterXmlAttribute.VALUETYP_FIXED, "11"));
    ndh.setAttr(attr);
    subelem = new ArrayList<ElsterXmlElement>();
    subelem.add(new ElsterXmlElement("NutzdatenTicket", "NutzdatenTicket"));
    subelem.add(empfaenger);
    subelem.add(hersteller);
    // A keyed DatenLieferant leaf for the header, distinct from the structured DatenLieferant
    // built for Anmeldungssteuern.
    subelem.add(new ElsterXmlElement("DatenLieferant", "DatenLieferant"));
    ndh.setSubElements(subelem);
    
    ElsterXmlElement ndb = new ElsterXmlElement("Nutzdatenblock");
    subelem = new ArrayList<ElsterXmlElement>();
    // NutzdatenHeader precedes Nutzdaten inside Nutzdatenblock.
    subelem.add(ndh);
    subelem.add(nd);
    ndb.setSubElements(subelem);
    
    ElsterXmlElement datenteil = new ElsterXmlElement("DatenTeil");
    subelem = new ArrayList<ElsterXmlElement>();
    subelem.add(ndb);
    datenteil.setSubElements(subelem);
    
    ElsterXmlElement xml = new ElsterXmlElement("Elster");
    subelem = new ArrayList<ElsterXmlElement>();
    subelem.add(datenteil);
    xml.setSubElements(subelem);

    // Returns the Elster root; the rest of the tree is reached through sub-element lists from
    // here.
    return xml;
  }
}
