/*
 * Reads and writes FileHandlerParams under a fileHandler child element. fromXml copies the target
 * into a fresh object, then overwrites only the settings present in the XML; the target itself is
 * only read, never changed. toXml always writes all five settings.
 */
package com.renrilin.logging;

import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * FileHandlerParams as &lt;fileHandler&gt; with pattern, limit, count, append and level children.
 * Values missing from the XML keep those of the current value.
 */
public class FileHandlerParamsXmlTransformer implements IXmlTransformer {
	private static final String FILE_HANDLER = "fileHandler";
	private static final String PATTERN = "pattern";
	private static final String LIMIT = "limit";
	private static final String COUNT = "count";
	private static final String APPEND = "append";
	private static final String LEVEL = "level";

	public Object fromXml(Object target, Node parent) throws Exception {
		// A null or foreign target falls back to the defaults: null pattern, limit 0, count 1,
		// append true, level ALL.
		FileHandlerParams current = target instanceof FileHandlerParams ? (FileHandlerParams) target : new FileHandlerParams();
		FileHandlerParams p = new FileHandlerParams(current.getPattern(), current.getLimit(), current.getCount(), current.isAppend());
		// Copied on its own because the four-argument constructor resets the level to ALL.
		p.setLevel(current.getLevel());
		Element e = XmlTool.getElement((Element) parent, FILE_HANDLER);
		// Without a fileHandler element, the copy of the current value is returned unchanged.
		if (e != null) {
			String pattern = XmlTool.get(e, PATTERN);
			if (pattern != null) {
				p.setPattern(pattern.trim());
			}
			Integer limit = XmlTool.getIntOptional(e, LIMIT);
			if (limit != null) {
				p.setLimit(limit);
			}
			Integer count = XmlTool.getIntOptional(e, COUNT);
			if (count != null) {
				p.setCount(count);
			}
			// Checked first so that an absent append child keeps the current value.
			if (XmlTool.get(e, APPEND) != null) {
				p.setAppend(XmlTool.getBoolean(e, APPEND));
			}
			String level = XmlTool.get(e, LEVEL);
			if (level != null) {
				// Level.parse accepts names such as FINE or numbers such as 500. An unknown value
				// throws IllegalArgumentException out of fromXml.
				p.setLevel(Level.parse(level.trim()));
			}
		}
		return p;
	}

	public void toXml(Object source, Document doc, Node parent) throws Exception {
		FileHandlerParams p = (FileHandlerParams) source;
		Element e = XmlTool.add(doc, parent, FILE_HANDLER);
		XmlTool.set(e, PATTERN, p.getPattern());
		XmlTool.setInt(e, LIMIT, p.getLimit());
		XmlTool.setInt(e, COUNT, p.getCount());
		XmlTool.setBoolean(e, APPEND, p.isAppend());
		// Written by level name, e.g. WARNING, the form Level.parse reads back.
		XmlTool.set(e, LEVEL, p.getLevel() != null ? p.getLevel().getName() : null);
	}
}
