package com.talronor.elster.kernel.elsterxml;

import com.talronor.elster.kernel.helpers.XmlHelper;
import com.talronor.elster.kernel.models.ElsterDataEntry;
import com.talronor.elster.kernel.services.FileService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zusammenbau des ELspro Lieferung Datenmodells in ElsterXml-Format.
 *
 */
public class ElsterXmlBuilder {
    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(ElsterXmlBuilder.class);

    /**
     * Standard Namensraum für ELforms.
     */
    public static final String ELSTER_XML_NS = ElsterXmlDocumentBasic.ELSTER_XML_NS;

    /**
     * Liste der Runtime Fehler.
     */
    private List<String> errors = new ArrayList<String>();

    /**
     * Referenz auf das ELspro Modell der Lieferung.
     */
    private final Map<String, ElsterDataEntry> data;

    /**
     * Referenz auf die Strukturbeschreibung der ELspro Lieferung.
     */
    private final ElsterXmlElement struktur;

    /**
     * Zu erstellender XML-String.
     */
    private String xmlstr = "";

//  ################# Konstruktor ############################

    /**
     * Übergabe der Standard- bzw Ressource-Strukturbeschreibung.
     * @param newdata
     * @param newstruktur
     */
    public ElsterXmlBuilder(final Map<String, ElsterDataEntry> newdata, final ElsterXmlElement newstruktur) {
        this.data = newdata;
        this.struktur = newstruktur;
        // The whole XML is built once, here, so the XML string and the error list reflect the map
        // and structure as they stood at construction.
        this.buildXml();
    }

// ################# Pufferverwaltung ############################
    /**
     * Löschen aller Fehler im Puffer.
     */
    public void clearErrors() {
        this.errors.clear();
    }

    /**
     * Abfrage des Fehlerpuffers.
     * @return Liste aller Fehler
     */
    public List<String> getErrors() {
        return this.errors;
    }

//  ################# globale Elsterverarbeitung ############################

    /**
     * Erstellung des XML-Baums für die Elster Lieferung.
     */
    private void buildXml() {
        // Any errors from an earlier build are dropped, so getErrors only reports this run.
        this.clearErrors();
        this.xmlstr = "";

        // neuer Elster XML zusammen mit NS und Header bauen
        final Document doc = new Document();

        final Namespace stdns = Namespace.getNamespace(ELSTER_XML_NS);

        // The root gets the default ELforms namespace, and every child inherits its parent's
        // namespace unless the child overrides it.
        doc.addContent(this.buildElement(this.struktur, stdns));
        this.setXmlStr(doc);
    }

    /**
     * Erstellung eines XML-Element mit allen notwendigen Daten.
     *
     * @param entry
     * @param ns
     * @return
     */
    private Element buildElement(final ElsterXmlElement entry, final Namespace ns) {
        Element elem = null;

        log.debug("Erstellung des Elements {}", entry.getName());

        Namespace newns = ns;
        // getNamespace holds a data key, not a URI. The URI comes from the map. If it is missing
        // or blank, this only logs, adds nothing to errors, and keeps the parent namespace.
        if (StringUtils.isNotBlank(entry.getNamespace())) {
            final String nsValue = this.getInfo(entry.getNamespace());
            if (StringUtils.isBlank(nsValue)) {
                log.error(" Kein abweichender Namespace zu Angabe {} vorhanden.", entry.getNamespace());
            } else {
                log.debug(" Verwendung von abweichenden Namespace {}", nsValue);
                newns = Namespace.getNamespace(nsValue);
            }
        }

        elem = new Element(entry.getName(), newns);

        if (entry.getAttr() != null) {
            for (ElsterXmlAttribute attr : entry.getAttr()) {
                // FIXED writes the value literally. DATA treats the value as a map key and writes
                // an empty attribute if the key is missing. Any other typ adds no attribute.
                if (attr.getTyp() == ElsterXmlAttribute.VALUETYP_FIXED) {
                    elem.setAttribute(attr.getName(), attr.getValue());
                } else if (attr.getTyp() == ElsterXmlAttribute.VALUETYP_DATA) {
                    elem.setAttribute(attr.getName(), this.getInfo(attr.getValue()));
                }
            }
        }

        // An empty srcValue means a pure container element with no text of its own.
        if (!entry.getSrcValue().isEmpty()) {
            if (data.containsKey(entry.getSrcValue())) {
                log.debug("Setzen von Wert (Schlüssel {})", entry.getSrcValue());
                boolean addEntry = true;
                // Only optional elements are dropped when empty. NUM is checked with isEmptyNum,
                // and every other type with isEmptyAlphaNum. A dropped element loses its
                // attributes and subelements too.
                if (entry.isOptional()) {
                    if (entry.getDataTyp() == ElsterXmlElement.NUM) {
                        if (data.get(entry.getSrcValue()).isEmptyNum()) {
                            addEntry = false;
                        }
                    } else {
                        if (data.get(entry.getSrcValue()).isEmptyAlphaNum()) {
                            addEntry = false;
                        }
                    }
                }

                if (!addEntry) {
                    return null;
                }

                elem.setText(data.get(entry.getSrcValue()).getValue());
            } else {
                // fehlender Wert
                // aber, wenn keine Unterelemente vorhanden oder Unterelemente leere Werte besitzen,
                // wird dieses Elternlemenet verworfen.
                if (entry.isOptional() && ((entry.getSubElements() == null) || !this.hasSubEntryWithValue(entry))) {
                    log.debug("Verwerfung des Elements (keine Werte): {}", entry.getName());
                    return null;
                }
                errors.add("Wert " + entry.getSrcValue() + "fehlt!");
            }
        }

        if (entry.getSubElements() != null) {
            // An optional container whose subtree has no value is dropped. A required one is
            // always emitted, even if it ends up empty.
            if (entry.isOptional() && !this.hasSubEntryWithValue(entry)) {
                log.debug("Verwerfung des Elements (Unterelemente haben keine Werte): {}", entry.getName());
                return null;
            }

            log.debug("Hinzufügen von Unterelementen");
            Element child = null;
            for (final ElsterXmlElement subentry : entry.getSubElements()) {
                // Children get newns, so a namespace override applies to the whole subtree.
                child = this.buildElement(subentry, newns);
                // null means the child was dropped by the optional rules.
                if (child != null) {
                    elem.addContent(child);
                }
            }
        }

        log.debug("Abschliessen des Elements {}", entry.getName());
        return elem;
    }

    /**
     * Feststellung, ob ein Element Werte besitzt.
     *
     * @param entry
     * @return
     */
    private boolean hasSubEntryWithValue(final ElsterXmlElement entry) {
        // A subelement with a key counts when the key is present and it is either required or
        // non-empty by its type. A subelement without a key counts when any of its descendants
        // does. A keyed subelement whose key is missing is not searched further. A null or empty
        // list gives false.
        if (entry.getSubElements() != null) {
            for (final ElsterXmlElement sub : entry.getSubElements()) {
                if (!sub.getSrcValue().isEmpty()) {
                    if (data.containsKey(sub.getSrcValue())) {
                        if (sub.isOptional()) {
                            if (sub.getDataTyp() == ElsterXmlElement.NUM) {
                                if (!data.get(sub.getSrcValue()).isEmptyNum()) {
                                    return true;
                                }
                            } else if (!data.get(sub.getSrcValue()).isEmptyAlphaNum()) {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    }
                    // fehlender Wert: weitere Unterelemente prüfen
                } else if (this.hasSubEntryWithValue(sub)) { // Element hat mindestens ein Unterelement
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Erstellung der XML-Zeichenkette.
     *
     * @param doc
     */
    private void setXmlStr(final Document doc) {
        try {

            // On failure the exception text goes to errors and xmlstr keeps the empty string set
            // in buildXml.
            xmlstr = XmlHelper.makeElsterXml(doc, data);
        } catch (Exception e) {
            errors.add("Erstellung Xml-String: " + e.getLocalizedMessage());
        }
    }

    /**
     * Abfrage des Wertes für einen Schlüssel.
     *
     * @param key Schlüssel
     * @return Wert oder leere Aufgabe
     */
    private String getInfo(final String key) {
        // A missing key yields "", never null from this method.
        if (data.containsKey(key)) {
            return data.get(key).getValue();
        }
        return "";
    }

//  ################# Ressourceverarbeitung ############################
    /**
     * Speichern der erstellten XML-Zeichenkette in eine Datei.
     *
     * @param dest Zieldatei
     * @throws Exception bei Schreibfehlern
     */
    public void saveTo(final File dest) throws Exception {
        // Writes the string built at construction, which is empty if building failed.
        FileService.writeInteralElsterXml(dest, this.xmlstr);
    }
}
