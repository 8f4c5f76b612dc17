package com.renrilin.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Converts a value to and from XML below a parent node.
 */
public interface IXmlTransformer {

	/**
	 * @param target the current value, which the transformer may fill or ignore
	 * @param parent the node the value was written under
	 * @return the value read
	 */
	public Object fromXml(Object target, Node parent) throws Exception;

	/**
	 * Writes the value as children of the parent node.
	 */
	public void toXml(Object source, Document doc, Node parent) throws Exception;
}
