/*
 * Wraps a parsed ELSTER XML advance VAT return and reads or writes values at fixed element paths:
 * TransferHeader, DatenTeil/Nutzdatenblock/NutzdatenHeader, the Anmeldungssteuern element, and the
 * Umsatzsteuervoranmeldung inside its Steuerfall. The private locators resolve these paths again
 * on every call, so each accessor follows whatever tree upgradeXml puts into the inherited
 * document field. upgradeXml moves an old document into the v11 namespace and stamps versions
 * picked from Jahr and Zeitraum. It then orders the return's children and, for the years the
 * namespace helper maps, moves Anmeldungssteuern into a per-year namespace. Static helpers map
 * Jahr and Zeitraum to a version, a schema file, a namespace and a structure format.
 */
package com.talronor.elster.kernel.elsterxml.ustva;

import com.talronor.elster.kernel.elsterxml.ElsterXmlDocumentBasic;
import com.talronor.elster.kernel.helpers.RangeUtils;
import com.talronor.functionalstandards.jdom2.DocumentUtils;
import com.talronor.functionalstandards.jdom2.ElementUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.output.Format;

public class UStVADocument extends ElsterXmlDocumentBasic {
    public UStVADocument(Document document) {
        super(document);
    }

    /**
     * Falls back to "0" when the path yields no element; that value matches none of the exact
     * years in the static helpers, so determinateVersion gives "2024" for it.
     */
    public String jahr() {
        Optional<Element> node = ElementUtils.nodeOfPath(umsatzsteuervoranmeldung(), "Jahr");
        return ElementUtils.textOf(node, "0");
    }

    /**
     * Falls back to an empty string when no Zeitraum element is found.
     */
    public String zeitraum() {
        Optional<Element> node = ElementUtils.nodeOfPath(umsatzsteuervoranmeldung(), "Zeitraum");
        return ElementUtils.textOf(node, "");
    }

    /**
     * Reads the version attribute that upgradeXml sets on Anmeldungssteuern; returns an empty
     * string when the element or the attribute is absent.
     */
    public String getVersionAnmeldungssteuern() {
        Optional<Element> node = anmeldungssteuern();
        return ElementUtils.attributeOf(node, "version", "");
    }

    private Optional<Element> anmeldungssteuern() {
        return ElementUtils.nodeOfPath(document.getRootElement(), "DatenTeil/Nutzdatenblock/Nutzdaten/Anmeldungssteuern");
    }

    /**
     * Resolved relative to Anmeldungssteuern, so every accessor for values of the return depends
     * on that element being found first.
     */
    private Optional<Element> umsatzsteuervoranmeldung() {
        return ElementUtils.nodeOfPath(anmeldungssteuern(), "Steuerfall/Umsatzsteuervoranmeldung");
    }

    /**
     * Writes the same value to the TransferHeader HerstellerID and to the return's Kz09; a missing
     * element is skipped, never created.
     */
    public void setHerstellerId(String herstellerId) {
        ElementUtils.nodeOfPath(document.getRootElement(), "TransferHeader/HerstellerID").ifPresent(node -> node.setText(herstellerId));
        ElementUtils.nodeOfPath(umsatzsteuervoranmeldung(), "Kz09").ifPresent(node -> node.setText(herstellerId));
    }

    public void upgradeXml() throws JDOMException, IOException {

        // convert namespace
        String xml = DocumentUtils.writeToString(document, Format.getPrettyFormat(), StandardCharsets.UTF_8);
        // Both the root's own namespace and its additional declarations are checked, since the
        // 2002 URI may be bound under a prefix in either.
        List<Namespace> nsList = new ArrayList<>();
        nsList.add(document.getRootElement().getNamespace());
        nsList.addAll(document.getRootElement().getAdditionalNamespaces());
        // A prefixed declaration of the 2002 URI is turned into a default declaration in the
        // serialized text, and the prefix is dropped from the element names, then reparsed below.
        for (Namespace namespace : nsList) {
            if (StringUtils.equals(namespace.getURI(), "http://www.elster.de/2002/XMLSchema")) {
                // Example with prefix "e": xmlns:e= becomes xmlns=, and <e:Elster and </e:Elster
                // become <Elster and </Elster.
                xml = xml.replace("xmlns:" + namespace.getPrefix() + "=", "xmlns=")
                        .replace("<" + namespace.getPrefix() + ":", "<").replace("</" + namespace.getPrefix() + ":", "</");
            }
        }

        // The field is reassigned only after parsing succeeds, so a JDOMException leaves the
        // previous tree in place; from here on all locators work on the reparsed tree.
        document = DocumentUtils.readToDocument(xml);

        Namespace ns = document.getRootElement().getNamespace();
        // Only a root still in the 2002 URI triggers the v11 move: every element, root included,
        // gets the unprefixed v11 namespace, and TransferHeader and NutzdatenHeader get version
        // 11.
        if (StringUtils.equals(ns.getURI(), "http://www.elster.de/2002/XMLSchema")) {
            ns = Namespace.getNamespace("http://www.elster.de/elsterxml/schema/v11");
            for (Element e : document.getDescendants(Filters.element())) {
                e.setNamespace(ns);
            }
            Optional<Element> th = ElementUtils.nodeOfPath(document.getRootElement(), "TransferHeader");
            th.ifPresent(node -> node.setAttribute("version", "11"));
            nutzdatenHeader().ifPresent(node -> node.setAttribute("version", "11"));
        }


        // Read once after the namespace conversion and reused for both the version attribute and
        // the choice of the per-year namespace.
        String jahr = jahr();
        String zeitraum = zeitraum();

        // Example: Jahr 2011 with Zeitraum 03 gives version 201101, Zeitraum 07 gives 201102, and
        // Jahr 2025 falls through to 2024.
        anmeldungssteuern().ifPresent(node -> node.setAttribute("version", determinateVersion(jahr, zeitraum)));


//        Achtung: Durch Sortierung der Knoten werden die Signaturdaten evtl. verfälscht!

        ToIntFunction<Element> seqOfUmsatzsteuervoranmeldungChilds = e -> {
            String name = e.getName();
            if (StringUtils.equals(name, "Jahr")) {
                return 1;
            }
            if (StringUtils.equals(name, "Zeitraum")) {
                return 2;
            }
            if (StringUtils.equals(name, "Steuernummer")) {
                return 3;
            }
            if (StringUtils.startsWith(name, "Kz")) {
                int n;
                try {
                    n = Integer.parseInt(StringUtils.substringAfter(name, "Kz"));
                    // Kz numbers below 90, plus 91 and 93, keep their own value and the rest move
                    // up by 10: Kz09 gives 9, Kz81 gives 81, Kz93 gives 93, Kz90 gives 100 and
                    // Kz92 gives 102, so 90 and 92 sort after 93.
                    if (n < 90 || n == 91 || n == 93) {
                        return n;
                    }
                } catch (NumberFormatException nfe) {
                    return 999;  // Kz ohne numerischen Rest ans Ende sortieren
                }
                return n + 10;
            }
            return 0;
        };

        umsatzsteuervoranmeldung()
            .ifPresent(node -> node.sortChildren(Comparator.comparingInt(seqOfUmsatzsteuervoranmeldungChilds)));

        // Applies only when the year maps to a namespace; the equality check leaves an
        // Anmeldungssteuern that is already in that namespace untouched, so a repeated upgrade
        // skips this block.
        namespaceForAnmeldungssteuern(jahr, zeitraum).map(Namespace::getNamespace).ifPresent(ans -> {
            anmeldungssteuern().ifPresent(anmeldungssteuern -> {
                if(! ans.equals(anmeldungssteuern.getNamespace())){
                    anmeldungssteuern.setNamespace(ans);
                    anmeldungssteuern.getDescendants(Filters.element()).forEach(e -> {
                        e.setNamespace(ans);
                    });
                    anmeldungssteuern.removeAttribute("art");
                    // Looked up with the new namespace, since the children were just moved into
                    // it.
                    Element erstellungsdatum = anmeldungssteuern.getChild("Erstellungsdatum", ans);
                    Element datenLieferant = anmeldungssteuern.getChild("DatenLieferant", ans);
                    if(erstellungsdatum != null && datenLieferant != null){
                        if(anmeldungssteuern.indexOf(erstellungsdatum) > anmeldungssteuern.indexOf(datenLieferant)){
                            // indexOf is evaluated after detach, so the insert index already
                            // accounts for the removal: with DatenLieferant at 0 and
                            // Erstellungsdatum at 1, DatenLieferant stays at 0 and
                            // Erstellungsdatum is inserted at 0, directly before it.
                            erstellungsdatum.detach();
                            anmeldungssteuern.addContent(anmeldungssteuern.indexOf(datenLieferant), erstellungsdatum);
                        }
                    }
                }
            });
        });

    }

    /**
     * Reads from NutzdatenHeader, unlike getDatenLieferantName and its siblings, which read the
     * DatenLieferant block under Anmeldungssteuern.
     */
    public String getDatenLieferantNutzdatenHeader() {
        return ElementUtils.textOf(ElementUtils.nodeOfPath(nutzdatenHeader(), "DatenLieferant"), "");
    }

    public String getEmpfaenger() {
        return ElementUtils.textOf(ElementUtils.nodeOfPath(nutzdatenHeader(), "Empfaenger"), "");
    }

    private Optional<Element> nutzdatenHeader() {
        return ElementUtils.nodeOfPath(document.getRootElement(), "DatenTeil/Nutzdatenblock/NutzdatenHeader");
    }

    public String getDatenLieferantName() {
        return ElementUtils.textOf(ElementUtils.nodeOfPath(anmeldungssteuern(), "DatenLieferant/Name"), "");
    }

    public String getDatenLieferantStrasse() {
        return ElementUtils.textOf(ElementUtils.nodeOfPath(anmeldungssteuern(), "DatenLieferant/Strasse"), "");
    }

    public String getDatenLieferantPlz() {
        return ElementUtils.textOf(ElementUtils.nodeOfPath(anmeldungssteuern(), "DatenLieferant/PLZ"), "");
    }

    public String getDatenLieferantOrt() {
        return ElementUtils.textOf(ElementUtils.nodeOfPath(anmeldungssteuern(), "DatenLieferant/Ort"), "");
    }

    public String getSteuernummer() {
        return ElementUtils.textOf(ElementUtils.nodeOfPath(umsatzsteuervoranmeldung(), "Steuernummer"), "");
    }

    public String getKz09() {
        return ElementUtils.textOf(ElementUtils.nodeOfPath(umsatzsteuervoranmeldung(), "Kz09"), "");
    }

    /**
     * Serializes with the inherited ENCODING, whereas the internal round trip in upgradeXml always
     * uses UTF-8.
     */
    public String asString() throws IOException {
        return DocumentUtils.writeToString(document, Format.getPrettyFormat(), ENCODING);
    }

    /**
     * Years 2021, 2022 and 2023 each get their own URI, and 2024 through 9999 share the v2024 one;
     * other years, such as 2020 or the "0" fallback, yield empty, and upgradeXml then leaves the
     * namespace of Anmeldungssteuern as it is.
     */
    public static Optional<String> namespaceForAnmeldungssteuern(String jahr, String zeitraum) {
        if (RangeUtils.inRange(jahr, 2021, 2021))
            return Optional.of("http://finkonsens.de/elster/elsteranmeldung/ustva/v2021");

        if (RangeUtils.inRange(jahr, 2022, 2022))
            return Optional.of("http://finkonsens.de/elster/elsteranmeldung/ustva/v2022");

        if (RangeUtils.inRange(jahr, 2023, 2023))
            return Optional.of("http://finkonsens.de/elster/elsteranmeldung/ustva/v2023");

        if (RangeUtils.inRange(jahr, 2024, 9999))
            return Optional.of("http://finkonsens.de/elster/elsteranmeldung/ustva/v2024");
        return Optional.empty();
    }

    /**
     * Matches exact year strings: 2012 to 2020 give the year followed by 01, 2021 to 2023 give the
     * bare year, and anything unmatched, whether an earlier year, a later year or "0", gives 2024.
     */
    public static String determinateVersion(String jahr, String zeitraum) {
        if ("2011".equals(jahr)) {
            if (RangeUtils.inRange(zeitraum, 1, 6) || RangeUtils.inRange(zeitraum, 41, 42))
                return "201101";

            return "201102";
        }
        if ("2012".equals(jahr))
            return "201201";

        if ("2013".equals(jahr))
            return "201301";

        if ("2014".equals(jahr))
            return "201401";

        if ("2015".equals(jahr))
            return "201501";

        if ("2016".equals(jahr))
            return "201601";

        if ("2017".equals(jahr))
            return "201701";

        if ("2018".equals(jahr))
            return "201801";

        if ("2019".equals(jahr))
            return "201901";

        if ("2020".equals(jahr))
            return "202001";

        if ("2021".equals(jahr))
            return "2021";

        if ("2022".equals(jahr))
            return "2022";

        if ("2023".equals(jahr))
            return "2023";

        return "2024"; // default
    }

    /**
     * Parallels determinateVersion but always names a file with a six-digit suffix: 2021 gives
     * elster11_UStA_202101_extern.xsd while its version is 2021, and unmatched years get the
     * 202401 file.
     */
    public static String determinateXmlSchema(String jahr, String zeitraum) {
        if ("2011".equals(jahr)) {
            // 2011: Zeitraum 1-6 und 41-42 nach Schema 201101, sonst 201102
            if (RangeUtils.inRange(zeitraum, 1, 6) || RangeUtils.inRange(zeitraum, 41, 42))
                return "elster11_UStA_201101_extern.xsd";

            return "elster11_UStA_201102_extern.xsd";
        }
        if ("2012".equals(jahr))
            return "elster11_UStA_201201_extern.xsd";

        if ("2013".equals(jahr))
            return "elster11_UStA_201301_extern.xsd";

        if ("2014".equals(jahr))
            return "elster11_UStA_201401_extern.xsd";

        if ("2015".equals(jahr))
            return "elster11_UStA_201501_extern.xsd";

        if ("2016".equals(jahr))
            return "elster11_UStA_201601_extern.xsd";

        if ("2017".equals(jahr))
            return "elster11_UStA_201701_extern.xsd";

        if ("2018".equals(jahr))
            return "elster11_UStA_201801_extern.xsd";

        if ("2019".equals(jahr))
            return "elster11_UStA_201901_extern.xsd";

        if ("2020".equals(jahr))
            return "elster11_UStA_202001_extern.xsd";

        if ("2021".equals(jahr))
            return "elster11_UStA_202101_extern.xsd";

        if ("2022".equals(jahr))
            return "elster11_UStA_202201_extern.xsd";

        if ("2023".equals(jahr))
            return "elster11_UStA_202301_extern.xsd";

        return "elster11_UStA_202401_extern.xsd"; // default
    }

    /**
     * Years that RangeUtils places in 0 through 2020 get FORMAT_UNTIL_2020; every other value,
     * including all later years, gets FORMAT_2021.
     */
    public static StructureFormat determinateStructureFormat(String jahr, String zeitraum) {
        if (RangeUtils.inRange(jahr, 0, 2020))
            return StructureFormat.FORMAT_UNTIL_2020;

        return StructureFormat.FORMAT_2021;
    }
}
