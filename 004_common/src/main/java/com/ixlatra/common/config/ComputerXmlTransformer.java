/*
 * Converts a Computer to and from a computer XML element. fromXml accepts either that element
 * itself or a parent containing it, ignores the given target, and always returns a new Computer,
 * left unpopulated with a warning when no element is found. toXml appends a computer child under
 * the parent, writes every field, and nests the properties through PropertiesXmlTransformer only
 * when there are any. Both directions use the keys in the nested Xml interface.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.PropertiesXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.Properties;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ComputerXmlTransformer implements IXmlTransformer {

    private static final Logger log = Logger.getLogger(ComputerXmlTransformer.class.getName());

    // IXmlTransformer Method

    @Override
    public Object fromXml(final Object target, final Node parent) throws Exception {
        Computer computer = new Computer();
        Element computerElement = null;

        // the parent may itself be the computer element or contain it
        final Element pe = (Element) parent;
        // The node name must equal "computer" exactly; otherwise a child with that name is looked
        // up under the parent.
        if (Xml.COMPUTER.equals(pe.getNodeName())) {
            computerElement = pe;
        } else {
            computerElement = XmlTool.getElement((Element) parent, Xml.COMPUTER);
        }

        if (computerElement != null) {
            computerFromXml(computer, computerElement);
        } else {
            log.warning("fromXml: INVALID parent node, no matching element. parent=" + parent);
        }

        return computer;

    }

    @Override
    public void toXml(final Object source, final Document doc, final Node parent) throws Exception {
        if (source instanceof Computer) {
            final Computer computer = (Computer) source;
            computerToXml(computer, doc, (Element) parent);
        } else {
            log.warning("toXml: INVALID source object type. source=" + source);
        }
    }

    private void computerFromXml(final Computer computer, final Element compElem) throws Exception {
        computer.setGuid(XmlTool.getLong(compElem, Xml.GUID));
        computer.setAddress(XmlTool.get(compElem, Xml.ADDRESS));
        computer.setPort(XmlTool.getInt(compElem, Xml.PORT));
        computer.setName(XmlTool.get(compElem, Xml.NAME));
        computer.setUserId(XmlTool.getInt(compElem, Xml.USER_ID));
        computer.setSource(XmlTool.getBoolean(compElem, Xml.SOURCE));
        computer.setAvailableTarget(XmlTool.getBoolean(compElem, Xml.AVAILABLE_TARGET));
        computer.setTarget(XmlTool.getBoolean(compElem, Xml.TARGET));
        final Long offeredBytes = XmlTool.getLong(compElem, Xml.OFFERED_BYTES);
        // Offered bytes are applied only when present, so a missing value leaves the Computer's
        // own value in place.
        if (offeredBytes != null) {
            computer.setOfferedBytesOnTarget(offeredBytes);
        }
        computer.setDeleted(XmlTool.getBoolean(compElem, Xml.DELETED));
        computer.setBackupCode(XmlTool.get(compElem, Xml.BACKUP_CODE));
        (new PropertiesXmlTransformer()).fromXml(computer.getProperties(), compElem);
    }

    private void computerToXml(final Computer computer, final Document doc, final Element parent) throws Exception {
        // The new computer child is what fromXml looks for when it is given this parent.
        Element e = XmlTool.add(doc, parent, Xml.COMPUTER);
        XmlTool.setLong(e, Xml.GUID, computer.getGuid());
        XmlTool.set(e, Xml.ADDRESS, computer.getAddress());
        XmlTool.setInt(e, Xml.PORT, computer.getPort());
        XmlTool.set(e, Xml.NAME, computer.getName());
        XmlTool.setInt(e, Xml.USER_ID, computer.getUserId());
        XmlTool.setBoolean(e, Xml.SOURCE, computer.isSource());
        XmlTool.setBoolean(e, Xml.AVAILABLE_TARGET, computer.isAvailableTarget());
        XmlTool.setBoolean(e, Xml.TARGET, computer.isTarget());
        XmlTool.setLong(e, Xml.OFFERED_BYTES, computer.getOfferedBytesOnTarget());
        XmlTool.setBoolean(e, Xml.DELETED, computer.isDeleted());
        XmlTool.set(e, Xml.BACKUP_CODE, computer.getBackupCode());
        final Properties props = computer.getProperties();
        // Null or empty properties write no nested block at all.
        if (props != null && props.size() > 0) {
            (new PropertiesXmlTransformer()).toXml(props, doc, e);
        }
    }

    /**
     * Element keys shared by both directions; COMPUTER also names the element that fromXml
     * searches for.
     */
    protected interface Xml {
        String COMPUTER = "computer";
        String GUID = "guid";
        String ADDRESS = "address";
        String PORT = "port";
        String NAME = "name";
        String USER_ID = "userId";
        String SOURCE = "source";
        String AVAILABLE_TARGET = "availableTarget";
        String TARGET = "target";
        String OFFERED_BYTES = "offeredBytes";
        String DELETED = "deleted";
        String BACKUP_CODE = "backupCode";
    }
}
