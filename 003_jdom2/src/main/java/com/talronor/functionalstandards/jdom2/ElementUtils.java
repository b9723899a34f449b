package com.talronor.functionalstandards.jdom2;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.output.Format;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

public class ElementUtils {

    private ElementUtils() {
    }

    /**
     * Convert element to string with given charset and output format.
     *
     * @param element element to convert
     * @return element as string of some error occurres
     */
    public static String writeToString(Element element) throws IOException {
        // Defaults are pretty printing and UTF-8, with no XML declaration in the result.
        return writeToString(element, Format.getPrettyFormat(), StandardCharsets.UTF_8);
    }

    /**
     * Convert element to string with given charset and output format.
     *
     * @param element element to convert
     * @param format  the output format
     * @param charset the used charset
     * @return element as string of some error occurres
     */
    public static String writeToString(Element element, Format format, Charset charset) throws IOException {
        Objects.requireNonNull(element, "'element' must not be null");
        try (StringWriter stringio = new StringWriter()) {
            // The element is cloned so it stays in its own tree. A Document only accepts a root
            // that has no parent, which is why the clone is detached.
            Element elementCopy = element.clone();
            elementCopy.detach();
            Document document = new Document(elementCopy);
            // omit xml declaration
            Format formatCopy = format.clone();
            // Output holds only the element markup, with no XML declaration.
            formatCopy.setOmitDeclaration(true);
            formatCopy.setOmitEncoding(true);
            DocumentUtils.writeToWriter(document, formatCopy, charset, stringio);
            return stringio.toString();
        }
    }

    /**
     * Removes given element, if not null or have not parent.
     *
     * @param elem elem to remove
     */
    public static void remove(Element elem) {
        if (elem != null) {
            // The root element of a Document has no parent element, so removing it does nothing.
            // An element that is already detached is also left as it is.
            Element parent = elem.getParentElement();
            if (parent != null) {
                parent.removeContent(elem);
            }
        }
    }

    /**
     * Removes given nodes.
     *
     * @param elem elem to remove
     */
    public static void remove(Optional<Element> elem) {
        if (elem != null && elem.isPresent()) {
            remove(elem.get());
        }
    }

    /**
     * Removes given elements. The list may be the live child list of childrenOf, so a copy is
     * iterated.
     *
     * @param elems elems to remove
     */
    public static void remove(Collection<Element> elems) {
        for (Element item : new ArrayList<>(elems)) {
            remove(item);
        }
    }

    public static boolean hasChild(Element e, String cname) {
        if (e == null) {
            return false;
        }
        // Matches only a child in no namespace, comparing the name case-sensitively.
        return e.getChild(cname) != null;
    }

    public static boolean hasAttribute(Element e, String aname) {
        // e must not be null, unlike in hasChild.
        return e.getAttribute(aname) != null;
    }

    /**
     * A null element counts as not having "no children", so the predicate gives false for null.
     */
    public static final Predicate<Element> hasNoChildren = input -> {
        if (input == null) {
            return false;
        }
        return input.getChildren().isEmpty();
    };

    public static Predicate<Element> hasTagName(final String tagName) {
        return input -> {
            if (input == null) {
                return false;
            }
            // Names are compared case-insensitively by local name, so the prefix and namespace are
            // ignored. A null tagName throws only when the predicate is tested.
            return tagName.equalsIgnoreCase(input.getName());
        };
    }

    public static Map<String, String> attributesToMap(Element e) {
        Map<String, String> result = new HashMap<>();
        if (e != null) {
            for (Attribute attr : e.getAttributes()) {
                // Keys are local names, so attributes with the same name in different namespaces
                // collapse to one entry and the last one wins. A null element gives an empty map.
                result.put(attr.getName(), attr.getValue());
            }
        }
        return result;
    }

    public static Map<String, String> attributesToMap(Element e, List<String> onlyFor) {
        Map<String, String> result = new HashMap<>();
        if (e != null) {
            for (Attribute attr : e.getAttributes()) {
                // The filter is case-sensitive, unlike attributeOf.
                if (onlyFor.contains(attr.getName())) {
                    result.put(attr.getName(), attr.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Get value of the node attribute for given name.
     *
     * @param node node to work with
     * @param name name of the node attribute
     * @return first attribute of the node which matches given name
     */
    public static Optional<String> attributeOf(Element node, String name) {
        Objects.requireNonNull(node, "'node' must not be null");
        requireNonNullEmptyOrBlank(name, "name");
        for (Attribute attr : node.getAttributes()) {
            // The name is matched case-insensitively and the first match in attribute order wins.
            // An empty attribute value is returned as present.
            if (name.equalsIgnoreCase(attr.getName())) {
                return Optional.of(attr.getValue());
            }
        }
        return Optional.empty();
    }

    /**
     * Get value of the node attribute for given name.
     *
     * @param node node to work with
     * @param name name of the node attribute
     * @return first attribute of the node which matches given name
     */
    public static String attributeOf(Optional<Element> node, String name, String defaultValue) {
        // A null Optional throws. name is not validated here.
        if (!node.isPresent()) {
            return defaultValue;
        }
        for (Attribute attr : node.get().getAttributes()) {
            if (name.equalsIgnoreCase(attr.getName())) {
                return attr.getValue();
            }
        }
        return defaultValue;
    }

    /**
     * Search for the first occurrence of a child with the given name.
     *
     * @param node node to work with
     * @param tag  name of the child to find
     * @return first child node which mathces given name
     */
    public static Optional<Element> childOf(Element node, String tag) {
        // Matches case-sensitively and in no namespace only. A null node throws.
        return Optional.ofNullable(node.getChild(tag));
    }

    /**
     * Search for the first occurrence of a child with the given name.
     *
     * @param node  node to work with
     * @param cname name of the child to find
     * @return first child node which mathces given name
     */
    public static Optional<Element> childOf(Optional<Element> node, String cname) {
        Objects.requireNonNull(node, "'node' must not be null");
        if (node.isPresent()) {
            return childOf(node.get(), cname);
        }
        return Optional.empty();
    }

    /**
     * Get child nodes of given optional node. If node not present or no children have found,
     * emtpy list will be returned.
     *
     * @param node  node to work with
     * @param cname name of child elements to search
     * @return list of found children
     */
    public static List<Element> childrenOf(Optional<Element> node, String cname) {
        Objects.requireNonNull(node, "'node' must not be null");
        requireNonNullEmptyOrBlank(cname, "cname");
        // A present node returns the element's own child list, so changes to it change the tree.
        // The empty case returns an immutable list.
        return node.isPresent() ? node.get().getChildren(cname) : Collections.emptyList();
    }

    /**
     * Get all child nodes of given optional node. If node not present or no children have found,
     * emtpy list will be returned.
     *
     * @param node node to work with
     * @return list of nodes
     */
    public static List<Element> childrenOf(Optional<Element> node) {
        Objects.requireNonNull(node, "'node' must not be null");
        return node.isPresent() ? node.get().getChildren() : Collections.emptyList();
    }

    /**
     * Checks if the element list contains at least one element with given name.
     *
     * @param nodes       list of elements to search in
     * @param elementName name of element to search for
     * @return true if name has been fonud, otherwise false
     */
    public static boolean isContaining(List<Element> nodes, String elementName) {
        Objects.requireNonNull(nodes, "'nodes' must not be null");
        requireNonNullEmptyOrBlank(elementName, "elementName");

        for (Element node : nodes) {
            // The match is case-insensitive, unlike childOf and hasChild. A null entry in nodes
            // throws.
            if (elementName.equalsIgnoreCase(node.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Function to extract the name of some given element.
     *
     * @return function which provides the given extraction of the element name
     */
    public static Function<Element, String> extractElementName() {
        return input -> {
            if (input == null) {
                // A null element maps to "", so mapped streams never hold null names.
                return "";
            }
            return input.getName();
        };
    }


    public static Optional<Element> nodeOfPath(Element root, String path) {
        Optional<List<Element>> result = nodesOfPath(root, path);
        if (result.isPresent()) {
            // Only the first of several matches is returned.
            return result.get().isEmpty() ? Optional.empty() : Optional.of(result.get().get(0));
        }
        return Optional.empty();
    }

    public static Optional<Element> nodeOfPath(Optional<Element> root, String path) {
        if (root.isPresent()) {
            return nodeOfPath(root.get(), path);
        }
        return Optional.empty();
    }

    public static Optional<List<Element>> nodesOfPath(Element root, String path) {
        Objects.requireNonNull(root, "'root' must not be null");
        requireNonNullEmptyOrBlank(path, "path");

        // Example: "Order/Line" becomes ["Order", "Line"]. A leading slash or "//" produces an
        // empty segment, which elementNameWithoutNSFilter rejects with IllegalArgumentException. A
        // trailing slash is dropped by split.
        List<String> pathItems = Arrays.asList(path.split("/"));
        return nodesOfPath(root, pathItems);
    }

    public static Optional<List<Element>> nodesOfPath(Element root, List<String> path) {
        Objects.requireNonNull(root, "'root' must not be null");
        Objects.requireNonNull(path, "'path' must not be null");

        if (path.isEmpty()) {
            return Optional.empty();
        }

        String firstPath = path.get(0);
        List<String> restPath = path.subList(1, path.size());

        Predicate<Element> filter = elementNameWithoutNSFilter.apply(firstPath);
        // A matching root eats one segment and is tested again against the next one, so a path may
        // start with the root's own name or with a child's name.
        if (filter.test(root)) {
            return (restPath.isEmpty()) ? Optional.of(Arrays.asList(root)) : nodesOfPath(root, restPath);
        }

        // Example: on <a><b/><b/></a>, "a/b" gives both b elements. For a middle segment only the
        // first matching child is followed, so matches under later siblings are never reached.
        List<Element> rootChildren = root.getChildren().stream().filter(filter).collect(Collectors.toList());
        if (restPath.isEmpty()) {
            // The result is either empty or a non-empty list. It is never a present empty list.
            return rootChildren.isEmpty() ? Optional.empty() : Optional.ofNullable(rootChildren);
        }
        if (!rootChildren.isEmpty()) {
            return nodesOfPath(rootChildren.get(0), restPath);
        }

        return Optional.empty();
    }

    public static final Function<String, Predicate<Element>> elementNameWithoutNSFilter = name -> {
        requireNonNullEmptyOrBlank(name, "name");
        // Matches on local name, case-insensitively, and ignores the namespace. The name is
        // checked once, when the predicate is built.
        return input -> name.equalsIgnoreCase(input.getName());
    };


    /**
     * Get the first occurrence of a child node, related to the given node with the given name. If no
     * such child node found, a new child node will created and appended at the end of given
     * node's children.
     *
     * @param parent parent element to work with
     * @param name   name of the child element
     * @return returns the first child element with the given name or new child (if no such child has found)
     */
    public static Element getOrCreateChild(Element parent, String name) {
        return getOrCreateChild(parent, name, null);
    }

    public static Element getOrCreateChild(Element parent, String name, Map<String, String> initAttributes) {
        Objects.requireNonNull(parent, "'parent' must not be null");
        requireNonNullEmptyOrBlank(name, "name");

        Element child = parent.getChild(name);
        if (child == null) {
            // initAttributes only applies to a newly created child. An existing child keeps its
            // attributes as they are.
            child = (initAttributes == null) ? new Element(name) : create(name, initAttributes);
            // A new child is appended and created in no namespace, matching the no-namespace
            // lookup above.
            parent.addContent(child);
        }
        return child;
    }

    /**
     * Get the first occurrence of a child node, related to the given node with the given name. If no
     * such child node found, a new child node will be created at the given position.
     *
     * @param parent child node to work with
     * @param name   name of the child element
     * @param index  position where a new child node should be generated
     * @return returns the first child element with the given name or new child (if no such child has found)
     */
    public static Element getOrCreateChildAtIndex(Element parent, String name, int index) {
        Element child = parent.getChild(name);
        if (child == null) {
            child = new Element(name);
            // index counts all content, including text and whitespace, not just child elements. An
            // index outside 0..content size throws.
            parent.addContent(index, child);
        }
        return child;
    }

    /**
     * Get the first occurrence of a child node, related to the given node with the given name. If no
     * such child node found, a new child node will created after a node with given name.
     *
     * @param parent         parent element to work with
     * @param name           name of the child element
     * @param afterChildName child element name to insert mandatory node after
     * @return returns the first child element with the given name or new child (if no such child has found)
     */
    public static Element getOrCreateChildAfterChild(Element parent, String name, String afterChildName) {
        Element child = parent.getChild(name);
        if (child == null) {
            child = new Element(name);
            Element afterChild = parent.getChild(afterChildName);
            if (afterChild != null) { //try write new element after given element
                // indexOf gives the content position, so the new child goes directly after
                // afterChild, ahead of any whitespace that follows it.
                parent.addContent(parent.indexOf(afterChild) + 1, child);
            } else {
                parent.addContent(child); //write new element to end
            }
        }
        return child;
    }

    public static Element create(String name, Map<String, String> attributes) {
        Element e = new Element(name);
        // Attributes are set in the map's iteration order, in no namespace. A null map throws.
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            e.setAttribute(entry.getKey(), entry.getValue());
        }
        return e;
    }

    /**
     * Search a parent element for given element node.
     *
     * @param elem node to work with
     * @param name name of the searched element
     * @return first parent node which matches with given name or empty if no parent found with given name
     */
    public static Optional<Element> lookForParent(Element elem, String name) {
        requireNonNullEmptyOrBlank(name, "name");
        if (elem == null) {
            return Optional.empty();
        }
        // The search starts at the parent, so elem itself is never matched. Names are compared
        // case-sensitively.
        Element parent = elem.getParentElement();
        while (parent != null) {
            if (name.equals(parent.getName())) {
                return Optional.of(parent);
            }
            parent = parent.getParentElement();
        }
        return Optional.empty();
    }

    /**
     * Search a given element and all its child nodes.
     *
     * @param elem       element to work with
     * @param searchTags searched tags
     * @return <code>true</code>, if any element node with given name has been found
     */
    public static boolean hasAnySubChildOf(Element elem, List<String> searchTags) {
        // Only the names of descendants are checked, never elem's own name. An empty searchTags
        // gives false. elem must not be null.
        for (String cname : searchTags) {
            if (hasChild(elem, cname)) {
                return true;
            }
        }

        for (Element child : elem.getChildren()) {
            if (hasAnySubChildOf(child, searchTags)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copy the search node inside given doc element to the destination element inside the same doc tree.
     *
     * @param doc          document to work with
     * @param xpathToSource xpath expression to source node (for example //ShipToAddress)
     * @param dest         destination element to copy child element
     */
    public static void copyOfNode(Document doc, String xpathToSource, Element dest) {
        // The expression is compiled on every call. Filters.element() ignores matches that are not
        // elements.
        XPathExpression<Element> xpath = XPathFactory.instance().compile(xpathToSource, Filters.element());
        Element source = xpath.evaluateFirst(doc);
        if (source != null) {
            // A clone is added so the source stays in place. It is appended as the last child of
            // dest. No match leaves dest unchanged.
            dest.addContent(source.clone());
        }
    }

    /**
     * Copy child elements of the search node inside given doc element to the destination element inside the same doc tree.
     *
     * @param doc          document to work with
     * @param xpathToSource xpath expression to source node (for example //ShipToAddress)
     * @param dest         destination element to copy child element
     */
    public static void copyOfSubNode(Document doc, String xpathToSource, Element dest) {
        XPathExpression<Element> xpath = XPathFactory.instance().compile(xpathToSource, Filters.element());
        Element source = xpath.evaluateFirst(doc);
        if (source != null) {
            // All content of the source is copied, including text and comments, but not the source
            // element itself.
            dest.addContent(source.cloneContent());
        }
    }

    /**
     * Helper function to ensure that given string value is not null, empty or blank.
     *
     * @param value   value to ensure
     * @param varName variable name of value
     */
    private static void requireNonNullEmptyOrBlank(String value, String varName) {
        Objects.requireNonNull(value, "'" + varName + "' must not be null");
        if (value.isEmpty()) {
            throw new IllegalArgumentException("'" + varName + "' must not be empty");
        }
        // trim only strips characters up to U+0020, so other Unicode spaces pass as not blank.
        if (value.trim().isEmpty()) {
            throw new IllegalArgumentException("'" + varName + "' must not be blank");
        }
    }

    /**
     * Parse given node to a big decimal value.
     *
     * @param node node to parse
     * @return parsed big decimal value or zero if node is empty
     */
    public static BigDecimal toBigDecimal(Optional<Element> node) {
        if (!node.isPresent()) {
            return BigDecimal.ZERO;
        }
        String text = node.get().getTextTrim();
        // A present but empty or whitespace-only node also gives zero. Text such as "1,5" throws
        // NumberFormatException. "12.50" keeps scale 2.
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(text);
    }

    /**
     * Get the trimmed text value of a node. If node is not present,
     * the default text will be returned.
     *
     * @param node        node to extract text value
     * @param defaultText default value to replace
     * @return the text value of node.
     */
    public static String textOf(Optional<Element> node, String defaultText) {
        // A present element with no text gives "", not defaultText.
        return node.map(Element::getTextTrim).orElse(defaultText);
    }

    /**
     * Get the text value of the child of parent node.
     *
     * @param parent    parent node, whose namespace is used for the child
     * @param childName name of the child element
     * @return trimmed text of the child or null if no such child exists
     */
    public static String getChildValue(Element parent, String childName) {
        // The child is looked up in the parent's namespace, unlike childOf and hasChild, which use
        // no namespace.
        Element child = parent.getChild(childName, parent.getNamespace());

        if (child == null) {
            return null;
        }

        return child.getTextTrim();
    }

    /**
     * Adds the element after given element. If after element does not exist,
     * adding element will be added as last child.
     *
     * @param parent node to work with
     * @param after  node to place after
     */
    public static void addElementAfter(Element parent, Element adding, Element after) {
        int idx = parent.indexOf(after);
        if (idx >= 0) {
            // adding must not already have a parent, otherwise JDOM rejects the add.
            parent.addContent(idx + 1, adding);
        } else {
            // An after that is null or not a child of parent makes adding the last child.
            parent.addContent(adding);
        }
    }

    /**
     * Adds the element before given element.
     *
     * @param parent node to work with
     * @param before node to place before
     */
    public static void addElementBefore(Element parent, Element adding, Element before) {
        int idx = parent.indexOf(before);
        parent.addContent(idx, adding);
    }

    /**
     * Creates new child element with given name and text.
     *
     * @param parent    parent to create the new element
     * @param childName name of the child element
     * @param value     text of the child element
     */
    public static void createChildWithValue(Element parent, String childName, String value) {
        // The child is created in no namespace and appended as the last content.
        Element child = new Element(childName);
        child.setText(value);
        parent.addContent(child);
    }

    /**
     * Get the attribute value of the child element which has the parent's namespace.
     *
     * @param parent        parent element to work with
     * @param childName     name of the child element
     * @param attributeName name of the attribute
     * @return attribute value or null if child or attribute does not exist
     */
    public static String getAttributeOfChildWithSameNamespace(Element parent, String childName, String attributeName) {
        Element child = parent.getChild(childName, parent.getNamespace());

        if (child == null) {
            return null;
        }

        // The attribute is read in no namespace.
        return child.getAttributeValue(attributeName);
    }

    /**
     * Get or create the child element with the parent's namespace and set the attribute if it is missing.
     *
     * @param elem      parent element to work with
     * @param childName name of the child element
     */
    public static Element getOrCreateChildWithSameNamespaceAndAttribute(Element elem, String childName, String childAttributeName, String attributeValue) {
        Element child = elem.getChild(childName, elem.getNamespace());

        if (child == null) {
            // A new child takes the parent's namespace so the lookup above finds it next time.
            child = new Element(childName, elem.getNamespace());
            elem.addContent(child);
        }

        // A null or blank attribute name skips the attribute step entirely.
        if (childAttributeName != null && !childAttributeName.trim().isEmpty()) {
            Attribute attr = child.getAttribute(childAttributeName);
            // An existing attribute is never overwritten, so attributeValue only applies when the
            // attribute is missing.
            if (attr == null) {
                child.setAttribute(childAttributeName, attributeValue);
            }
        }

        return child;
    }
}
