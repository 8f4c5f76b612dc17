/*
 * Maps a RunWindow to and from a runWindow child element that holds always, startTimeOfDay and
 * endTimeOfDay entries, using XmlTool to read and write them. Reading ignores the passed target
 * and always returns a new RunWindow.
 */
package com.ixlatra.common.config;

import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RunWindowXmlTransformer implements IXmlTransformer {

    public Object fromXml(Object target, Node parent) throws Exception {
        RunWindow rw = new RunWindow();

        Element e = XmlTool.getElement((Element) parent, Xml.RUN_WINDOW);
        // If the parent has no runWindow element, the defaults come back: alwaysRun true and both
        // times null.
        if (e != null) {
            rw.setAlwaysRun(XmlTool.getBoolean(e, Xml.ALWAYS));
            rw.setStartTimeOfDay(XmlTool.get(e, Xml.START_TOD));
            rw.setEndTimeOfDay(XmlTool.get(e, Xml.END_TOD));
        }

        return rw;
    }

    public void toXml(Object source, Document doc, Node parent) throws Exception {
        // The source must be a RunWindow; any other type fails here with ClassCastException.
        RunWindow rw = (RunWindow) source;

        Element e = XmlTool.add(doc, parent, Xml.RUN_WINDOW);
        XmlTool.setBoolean(e, Xml.ALWAYS, rw.isAlwaysRun());
        XmlTool.set(e, Xml.START_TOD, rw.getStartTimeOfDay());
        XmlTool.set(e, Xml.END_TOD, rw.getEndTimeOfDay());
    }

    /**
     * Both directions use these names, so what toXml writes is what fromXml looks for.
     */
    private interface Xml {
        public static final String RUN_WINDOW = "runWindow";
        public static final String ALWAYS = "always";
        public static final String START_TOD = "startTimeOfDay";
        public static final String END_TOD = "endTimeOfDay";
    }
}
