package com.renrilin.io.path;

import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A PathSet as &lt;pathSet cleared="true"?&gt; holding one &lt;path selected=".." type=".."&gt;
 * element per path, whose text is the compare path (a trailing '/' marks a directory). Path
 * elements may be limited to operating systems with an os attribute. Reading always gives a new
 * set.
 */
public class PathSetXmlTransformer implements IXmlTransformer {
	private static final String PATH_SET = "pathSet";
	private static final String PATH = "path";
	private static final String SELECTED = "selected";
	private static final String TYPE = "type";
	private static final String CLEARED = "cleared";

	public Object fromXml(Object target, Node parent) throws Exception {
		PathSet pathSet = new PathSet();
		Element e = XmlTool.getElement((Element) parent, PATH_SET);
		if (e != null) {
			for (Element pe : XmlTool.getElements(e, PATH)) {
				if (!XmlTool.isValidForOS(pe)) {
					continue;
				}
				String text = pe.getTextContent().trim();
				if (text.isEmpty()) {
					continue;
				}
				Path path = new Path(text, text.endsWith("/"));
				path.setSelected(!"false".equals(pe.getAttribute(SELECTED)));
				if (pe.hasAttribute(TYPE)) {
					path.setType(pe.getAttribute(TYPE));
				}
				pathSet.addPath(path);
			}
			pathSet.setCleared("true".equals(e.getAttribute(CLEARED)));
		}
		return pathSet;
	}

	public void toXml(Object source, Document doc, Node parent) throws Exception {
		PathSet pathSet = (PathSet) source;
		Element e = XmlTool.add(doc, parent, PATH_SET);
		if (pathSet.isCleared()) {
			e.setAttribute(CLEARED, "true");
		}
		for (Path path : pathSet.getAllPaths()) {
			Element pe = XmlTool.add(doc, e, PATH);
			pe.setAttribute(SELECTED, String.valueOf(path.isSelected()));
			pe.setAttribute(TYPE, path.getType());
			pe.setTextContent(path.getComparePath());
		}
	}
}
