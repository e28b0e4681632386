package com.torrotix.commons.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers. Elements are matched by local name, so a namespaced document reads the same as a
 * plain one.
 */
public final class DOMUtils {

    public static Document loadDocument(InputStream input)
            throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives elements a local name, which the child lookups below match on.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(input);
    }

    /**
     * @return the first direct child element with the name, or null when there is none
     */
    public static Element getFirstChild(Element parent, String name) {
        List<Element> children = getChildElementList(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * @return the direct child elements with the name, in document order
     */
    public static List<Element> getChildElementList(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        // Only direct children are searched; deeper descendants are not.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // The local name is null for nodes created without namespace support, so the full
                // node name is used for those.
                String nodeName = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
                if (name.equals(nodeName)) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    private DOMUtils() {
        super();
    }
}
