/*
 * Converts between a map of Computer objects keyed by guid and a run of computer XML elements. For
 * each entry it reuses the single-computer conversion inherited from ComputerXmlTransformer.
 * Reading always builds a fresh HashMap. Writing appends one element per map value under the given
 * parent, and logs a warning instead of writing when the source is not a Map.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.renrilin.xml.XmlTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ComputersXmlTransformer extends ComputerXmlTransformer {
    private static final Logger log = Logger.getLogger(ComputersXmlTransformer.class.getName());

    @SuppressWarnings("unchecked")
    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        Map<Long, Computer> computers = new HashMap<Long, Computer>();
        // The target passed in is discarded, so the caller always gets a new map back.
        target = computers;
        List<Element> computerElements = XmlTool.getElements((Element) parent, "computer");
        Computer computer;
        for (Element compElem : computerElements) {
            computer = (Computer) super.fromXml(null, compElem);
            // Elements with the same guid overwrite each other, so the last one read wins.
            computers.put(computer.getGuid(), computer);
        }

        return target;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        if (source instanceof Map) {
            Map<Long, Computer> computers = (Map<Long, Computer>) source;

            for (Computer computer : computers.values()) {
                super.toXml(computer, doc, parent);
            }
        } else {
            log.warning("toXml: INVALID source object type. source=" + source);
        }
    }

}
