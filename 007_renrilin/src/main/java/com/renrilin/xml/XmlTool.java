package com.renrilin.xml;

import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers. A named value is a child element holding the value as text, e.g.
 * &lt;port&gt;4242&lt;/port&gt;; null values are not written, and a missing element reads as null
 * (or false / 0 for the primitive getters). Only direct children are searched.
 */
public final class XmlTool {
	private static final Logger log = Logger.getLogger(XmlTool.class.getName());

	/** Attribute limiting an element to some operating systems, e.g. os="Windows,Linux". */
	public static final String OS_ATTRIBUTE = "os";

	private static final String JDK_DOCUMENT_BUILDER_FACTORY = "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl";

	private XmlTool() {
	}

	/**
	 * Makes the JDK's own parser the one used, whatever other parsers are on the class path.
	 */
	public static void useInternalDocumentBuilderFactory() {
		System.setProperty(DocumentBuilderFactory.class.getName(), JDK_DOCUMENT_BUILDER_FACTORY);
	}

	/**
	 * Logs the XML parser and transformer implementations in use.
	 */
	public static void log() {
		log.config("XML DocumentBuilderFactory=" + DocumentBuilderFactory.newInstance().getClass().getName() + ", TransformerFactory="
				+ TransformerFactory.newInstance().getClass().getName());
	}

	public static Document newDocument() throws ParserConfigurationException {
		return builder().newDocument();
	}

	public static Document parse(String xml) throws Exception {
		return builder().parse(new InputSource(new StringReader(xml)));
	}

	public static Document parse(File file) throws Exception {
		return builder().parse(file);
	}

	public static String toString(Document doc) throws Exception {
		StringWriter out = new StringWriter();
		transformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	public static void write(Document doc, File file) throws Exception {
		transformer().transform(new DOMSource(doc), new StreamResult(file));
	}

	private static DocumentBuilder builder() throws ParserConfigurationException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder();
	}

	private static Transformer transformer() throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		return t;
	}

	/**
	 * Appends a new child element.
	 */
	public static Element add(Document doc, Node parent, String name) {
		Element e = doc.createElement(name);
		parent.appendChild(e);
		return e;
	}

	/**
	 * The first direct child element with the name, or null.
	 */
	public static Element getElement(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	public static List<Element> getElements(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * False when the element has an os attribute that does not name the running OS.
	 */
	public static boolean isValidForOS(Element e) {
		String os = e.getAttribute(OS_ATTRIBUTE);
		if (os == null || os.trim().isEmpty()) {
			return true;
		}
		for (String name : os.split("[,;| ]+")) {
			if (name.equalsIgnoreCase(SystemProperties.getOs().name())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The text of the named child element, or null when there is none.
	 */
	public static String get(Element parent, String name) {
		Element e = getElement(parent, name);
		return e != null ? e.getTextContent() : null;
	}

	/**
	 * Adds a child element holding the value; a null value adds nothing.
	 */
	public static void set(Element parent, String name, String value) {
		if (value != null) {
			Element e = add(parent.getOwnerDocument(), parent, name);
			e.setTextContent(value);
		}
	}

	public static boolean getBoolean(Element parent, String name) {
		String v = get(parent, name);
		return v != null && Boolean.parseBoolean(v.trim());
	}

	public static void setBoolean(Element parent, String name, boolean value) {
		set(parent, name, String.valueOf(value));
	}

	/**
	 * @return the value, or 0 when missing
	 */
	public static int getInt(Element parent, String name) {
		Integer v = getIntOptional(parent, name);
		return v != null ? v : 0;
	}

	public static Integer getIntOptional(Element parent, String name) {
		String v = get(parent, name);
		return v != null && !v.trim().isEmpty() ? Integer.valueOf(v.trim()) : null;
	}

	public static void setInt(Element parent, String name, Integer value) {
		if (value != null) {
			set(parent, name, value.toString());
		}
	}

	/**
	 * @return the value, or null when missing
	 */
	public static Long getLong(Element parent, String name) {
		return getLongOptional(parent, name);
	}

	public static Long getLongOptional(Element parent, String name) {
		String v = get(parent, name);
		return v != null && !v.trim().isEmpty() ? Long.valueOf(v.trim()) : null;
	}

	public static void setLong(Element parent, String name, Long value) {
		if (value != null) {
			set(parent, name, value.toString());
		}
	}
}
