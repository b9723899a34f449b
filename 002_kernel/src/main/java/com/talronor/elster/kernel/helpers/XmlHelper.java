/*
 * Parses and serializes JDOM documents for the Elster XML flow, and searches elements by a path of
 * names. Every parse goes through newSAXBuilder. loadXml(File) works through a fallback chain: the
 * raw byte stream first, then ISO-8859-15 through a reader, then the platform default charset
 * through a string. Each step is taken only when the previous failure was caused by a malformed
 * byte sequence. makeElsterXml serializes a document with docToString and hands it, with header
 * values from the data map, to the Elster component.
 */
package com.talronor.elster.kernel.helpers;

import com.talronor.elster.eric.Elster;
import com.talronor.elster.kernel.app.App;
import com.talronor.elster.kernel.models.ElsterDataEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.impl.io.MalformedByteSequenceException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.JDOMParseException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class XmlHelper {

    private static final Logger log = LoggerFactory.getLogger(XmlHelper.class);
    private static final Logger logmsg = LoggerFactory.getLogger("MESSAGE");
    
    private XmlHelper() {}
    
    /**
     * Each call gets a fresh builder that loads no external general or parameter entities and no
     * external DTD, and leaves entity references unexpanded; all three loadXml overloads use it.
     */
    private static SAXBuilder newSAXBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder.setExpandEntities(false);
        return builder;
    }
    
    /**
     * Every key looked up here must be present in data: a missing key makes Map.get return null,
     * and getValue then throws NullPointerException. The TestMerker value is converted by
     * EricHelper.testMerkerForTH before use, and try-with-resources closes the Elster handle once
     * the XML is returned.
     */
    public static String makeElsterXml(Document doc, Map<String,ElsterDataEntry> data) throws Exception {
       
        try (Elster elster = EricHelper.getElster()) {
            return elster.makeElsterXml(
                    docToString(doc),  // 1. param - content of xml-file   
                    data.get("Elster#Verfahren").getValue(),// 2. param Elster Verfahren
                    data.get("Elster#Datenart").getValue(),// 3. param Elster Datenart
                    data.get("Elster#Vorgang").getValue(), // 4. param Elster Vorgang
                    EricHelper.testMerkerForTH(data.get("TestMerker").getValue()),
                    data.get("HerstellerID").getValue(),
                    data.get("DatenLieferant").getValue(), 
                    App.getVersion(),   // Softwareversion
                    ""  // Ust-ID, nicht verwendet
            );
        }
    }
    
    /**
     * The stream lets the parser take the encoding from the XML declaration. The ISO-8859-15 retry
     * happens only if malformed bytes caused the failure and the file text contains
     * encoding="utf-8", ignoring case; a declaration written with single quotes does not match.
     * Every other parse error is rethrown unchanged.
     */
    public static Document loadXml(File src) throws Exception {
        try (InputStream is = new FileInputStream(src)) {
            return newSAXBuilder().build(is);
        } catch (JDOMParseException e) {
            if (MiscHelper.isExceptionCauseBy(e, MalformedByteSequenceException.class) && FileHelper.readContent(src).toLowerCase().indexOf("encoding=\"utf-8\"") > -1) {
               logmsg.info("  LOGINFO: Angegebener UTF-8 Zeichensatz im Xml stimmt nicht mit verwendeten Zeichensatz überein. Datei wird mit Zeichensatz ISO-8859-15 gelesen.\n");
               log.warn("Failed to load xml with InputStream", e);
               log.debug("Retrying loading xml as ISO-8859-15");
               return loadXml(src, "iso-8859-15");
            }
            throw e;
        }
    }
    /**
     * Second stage of the fallback: the reader decodes with the given charset and the InputSource
     * names it too. If this also fails on malformed bytes, the whole file is read as a string in
     * Charset.defaultCharset() and parsed from that, which is the last stage; errors there
     * propagate.
     */
    private static Document loadXml(File src, String encoding) throws Exception {
        try (InputStream inputStream = new FileInputStream(src)) {
            Reader reader = new InputStreamReader(inputStream, encoding);
            InputSource is = new InputSource(reader);
            is.setEncoding(encoding);
            return newSAXBuilder().build(is);
        } catch (JDOMParseException e) {
            if (MiscHelper.isExceptionCauseBy(e, MalformedByteSequenceException.class)) {
                logmsg.info("LOGINFO: Xml als Zeichensatz {} fehlgeschlagen.\n", encoding);
                log.warn("Failed to load xml with InputSource and encoding "+encoding, e);
                log.debug("Retrying loading xml as string content (default encoding)");
                return XmlHelper.loadXml(FileUtils.readFileToString(src, Charset.defaultCharset()));
            }
            throw e;
        }
    }
    public static Document loadXml(String xml) throws Exception {
        SAXBuilder parser = newSAXBuilder();
        return parser.build(new StringReader(xml));
    }
    
    /**
     * Pretty-prints with UTF-8 named in the XML declaration, although the result is a Java String.
     * An IOException is only logged, and whatever was written so far, possibly nothing, is
     * returned.
     */
    public static String docToString(Document doc) {
        StringWriter stringio = new StringWriter();
        Format format = Format.getPrettyFormat();
        format.setEncoding("UTF-8");
        XMLOutputter out = new XMLOutputter(format);
        try {
            out.output(doc, stringio);
        } catch (IOException e) {
            log.error("Xml-Document to String", e);
        }
        return stringio.toString();
    }
    
    /**
     * Returns the first element nodesOfPath finds, or null when nothing matches or the path is
     * null or empty.
     */
    public static Element nodeOfPath(Element root, List<String> path) {
        List<Element> result = nodesOfPath(root, path);
        return (result != null)?(result.isEmpty()?null:result.get(0)):null;
    }

    /**
     * Names are compared on the local name, ignoring case and namespaces. Only the first child
     * that matches a name is descended into; all matching children are collected only at the last
     * step. Example: for path [A, B] under a root with two A children, only B elements below the
     * first A are returned.
     */
    public static List<Element> nodesOfPath(Element root, List<String> path) {
        if (path == null || path.isEmpty()) {
            return new ArrayList<>();
        }
        
        String firstPath = path.get(0);
        List<String> restPath = path.subList(1, path.size());
        
        // When the current element itself carries the name, that name is consumed and the rest of
        // the path is searched from this same element.
        if (isElementNameWithoutNSFilter(root, firstPath)) {
            return path.isEmpty()?
                    new ArrayList<>() :
                    nodesOfPath(root, restPath);
        }
        else {
            List<Element> rootChildren = new ArrayList<>();
            for (Element child : root.getChildren()) {
                if (isElementNameWithoutNSFilter(child, firstPath)) {
                    rootChildren.add(child);
                }
            }
            if (restPath.isEmpty()) {
                return rootChildren;
            }
            else if (!rootChildren.isEmpty()) {
                return nodesOfPath(rootChildren.get(0), restPath);
            }
            else {
                return new ArrayList<>();
            }
        }
    }

    private static boolean isElementNameWithoutNSFilter(Element element, String name) {
        return StringUtils.equalsIgnoreCase(element.getName(), name);
    }

}
