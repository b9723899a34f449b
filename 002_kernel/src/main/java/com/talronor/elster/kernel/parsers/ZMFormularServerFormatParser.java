/*
 * Reads values from a ZM form-server document, whose elements all share the root element's
 * namespace. Header values come from instance/datarow and the row list from
 * instance/dataset/datarow. Every value is looked up by the id attribute of an element child and
 * passed through ZMFormularserverValueConverter. getDatenLieferant joins five header values into
 * the data supplier string.
 */
package com.talronor.elster.kernel.parsers;

import com.talronor.elster.kernel.converters.ZMFormularserverValueConverter;

import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class ZMFormularServerFormatParser {

    /**
     * Each lookup passes the key with the value, so the conversion can depend on the field.
     */
    private ZMFormularserverValueConverter converter = new ZMFormularserverValueConverter(); 
    private Document doc = null;
    
    public ZMFormularServerFormatParser(Document doc) {
        this.doc = doc;
    }
    
    /**
     * The instance element and its direct datarow child must both exist, because getChild returns
     * null when they are absent.
     */
    public String getHeadEntry(String key) {
        return getEntry(doc.getRootElement().getChild("instance", getOriginalNamespace()).getChild("datarow", getOriginalNamespace()), key);
    }
    
    /**
     * Returns JDOM's live child list, so changes to it change the document.
     */
    public List<Element> getEntries() {
        return doc.getRootElement()
                    .getChild("instance", getOriginalNamespace())
                    .getChild("dataset", getOriginalNamespace())
                    .getChildren("datarow", getOriginalNamespace());        
    }
    
    /**
     * The first element whose id equals the key, ignoring case, supplies the trimmed text. If none
     * matches, the converter receives an empty string instead of null.
     */
    public String getEntry(Element datarow, String key) {
        for (Element item: datarow.getChildren("element", getOriginalNamespace())) {
            String id = item.getAttributeValue("id");
            if (key.equalsIgnoreCase(id)) {
                String value = item.getTextTrim();
                return converter.convert(key, value);
            }
        }       
        return converter.convert(key, "");
    }    

    /**
     * Taken from the root each time, so the lookups work whatever namespace the document declares.
     */
    private Namespace getOriginalNamespace() {
        return doc.getRootElement().getNamespace();
    }
    
    /**
     * For example, with name "A", street "B", house number "1", postcode "12345" and city "C", the
     * result is "A;B;1;12345;C", with no separator after the last value.
     */
    public String getDatenLieferant() {
        StringBuilder sb = new StringBuilder();

        sb.append(getHeadEntry("Uname")).append(';');
        sb.append(getHeadEntry("Ustrasse")).append(';');
        sb.append(getHeadEntry("Uhausnr")).append(';');
        sb.append(getHeadEntry("Uplz")).append(';');
        sb.append(getHeadEntry("Uort"));
        
        return sb.toString();
    }
}
