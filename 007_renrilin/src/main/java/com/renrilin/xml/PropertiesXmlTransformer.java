/*
 * Writes each string property as a name/value pair under one properties element and reads such
 * pairs back into a Properties object, skipping any pair that lacks a name or a value. XmlTool
 * finds and creates the elements, so only direct children are matched.
 */
package com.renrilin.xml;

import java.util.Properties;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Properties as &lt;properties&gt;&lt;property&gt;&lt;name/&gt;&lt;value/&gt;&lt;/property&gt;...
 * below the parent. Reading adds to the given Properties (or a new one) and returns it.
 */
public class PropertiesXmlTransformer implements IXmlTransformer {
	private static final String PROPERTIES = "properties";
	private static final String PROPERTY = "property";
	private static final String NAME = "name";
	private static final String VALUE = "value";

	public Object fromXml(Object target, Node parent) throws Exception {
		Properties props = target instanceof Properties ? (Properties) target : new Properties();
		// The parent must be an Element or the cast throws; with no properties element, the given
		// or new Properties is returned unchanged.
		Element e = XmlTool.getElement((Element) parent, PROPERTIES);
		if (e != null) {
			for (Element p : XmlTool.getElements(e, PROPERTY)) {
				String name = XmlTool.get(p, NAME);
				String value = XmlTool.get(p, VALUE);
				if (name != null && value != null) {
					props.setProperty(name, value);
				}
			}
		}
		return props;
	}

	public void toXml(Object source, Document doc, Node parent) throws Exception {
		Properties props = (Properties) source;
		Element e = XmlTool.add(doc, parent, PROPERTIES);
		// Sorting the names in a TreeSet makes equal properties always give the same XML;
		// stringPropertyNames also includes defaults and leaves out non-string entries.
		for (String name : new TreeSet<String>(props.stringPropertyNames())) {
			Element p = XmlTool.add(doc, e, PROPERTY);
			XmlTool.set(p, NAME, name);
			XmlTool.set(p, VALUE, props.getProperty(name));
		}
	}
}
