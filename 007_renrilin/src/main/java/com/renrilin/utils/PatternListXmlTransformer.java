/*
 * Converts a PatternList to and from XML. fromXml looks for a patternList child of the given node
 * and compiles the regex of each pattern child into a new list. toXml adds a patternList element
 * holding one pattern element with a regex value per stored pattern string. Both directions use
 * the names in Xml, so changing one breaks reading back what was written.
 */
package com.renrilin.utils;

import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The PatternListXmlTransformer class
 */
public class PatternListXmlTransformer implements IXmlTransformer {

	private static final Logger log = Logger.getLogger(PatternListXmlTransformer.class.getName());
    
    public Object fromXml(Object object, Node node) throws Exception {
        PatternList patternList = new PatternList();
        
        Element e = XmlTool.getElement((Element)node, Xml.PATTERN_LIST);
        if (e != null) {
            for (Element pattern : XmlTool.getElements(e, "pattern")) {
            	// Patterns not valid for the current OS are skipped entirely.
            	if (XmlTool.isValidForOS(pattern)) {
	                String regex = XmlTool.get(pattern, "regex");
	                if (regex != null) {
	                    // A regex that fails to compile is logged and skipped, so the remaining
	                    // patterns still load.
	                    try {
	                        patternList.addPattern(regex);
	                    } catch (Exception ex) {
	                        log.log(Level.WARNING, "Exception adding pattern - regex=" + regex + ", " + ex, e);
	                    }
	                }
            	}
            }
        }            
        
        return patternList;
    }
    
    public void toXml(Object object, Document doc, Node node) throws Exception {
        PatternList patternList = (PatternList) object; 
        
        Element e = XmlTool.add(doc, node, Xml.PATTERN_LIST);
        
        // Patterns are written in the list's insertion order.
        for (String pattern : patternList.getPatternStrings()) {
            addPatternToXml(doc, e, pattern);
        }
    }
    
    private void addPatternToXml(Document doc, Element node, String pattern) {
        Element e = XmlTool.add(doc, node, Xml.PATTERN);
        XmlTool.set(e, Xml.REGEX, pattern);
    }

    private interface Xml {
        public static final String PATTERN_LIST = "patternList";
        public static final String PATTERN = "pattern";
        public static final String REGEX = "regex";
    }
}
