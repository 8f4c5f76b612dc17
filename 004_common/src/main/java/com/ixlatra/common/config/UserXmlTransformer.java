/*
 * Converts a User to and from a DOM element named by Xml.USER, writing each scalar field under a
 * name from Xml and passing the user's Properties to PropertiesXmlTransformer on the same element.
 * fromXml accepts either the user element itself or a parent that contains one, and always returns
 * a new User, which stays unfilled when no user element is found. toXml appends a new user element
 * to the given parent, but only when the source is a User. The nested Xml interface holds the
 * names that UsersXmlTransformer also uses.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.User;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.PropertiesXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.Properties;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UserXmlTransformer implements IXmlTransformer {

    private static final Logger log = Logger.getLogger(UserXmlTransformer.class.getName());

    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        User user = new User();
        // The incoming target is ignored, so the result is always a freshly created User.
        target = user;
        Element userElem = null;
        Element pe = (Element) parent;
        // Callers may pass either the user element itself or its parent; for a parent,
        // XmlTool.getElement looks up the user element beneath it.
        if (Xml.USER.equals(pe.getNodeName())) {
            userElem = pe;
        } else {
            userElem = XmlTool.getElement((Element) parent, Xml.USER);
        }
        if (userElem != null) {
            userFromXml(user, userElem);
        } else {
            // Even with no user element, the empty User is still returned, so callers get default
            // field values rather than null.
            log.warning("fromXml: INVALID parent node, no matching element. parent=" + parent);
        }
        return target;
    }

    @Override
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        if (source instanceof User) {
            User user = (User) source;
            userToXml(user, doc, (Element) parent);
        } else {
            log.warning("toXml: INVALID source object type. source=" + source);
        }
    }

    private void userFromXml(User user, Element e) throws Exception {
        user.setUserId(XmlTool.getInt(e, Xml.USER_ID));
        user.setFirstName(XmlTool.get(e, Xml.FIRST_NAME));
        user.setLastName(XmlTool.get(e, Xml.LAST_NAME));
        user.setEmail(XmlTool.get(e, Xml.EMAIL));
        user.setOrgName(XmlTool.get(e, Xml.ORG_NAME));
        // orgId, parentOrgId and offeredBytes are optional: when one is absent its setter is
        // skipped and the User keeps the value it was created with.
        Integer orgId = XmlTool.getIntOptional(e, Xml.ORG_ID);
        if (orgId != null) {
            user.setOrgId(orgId);
        }
        Integer parentOrgId = XmlTool.getIntOptional(e, Xml.PARENT_ORG_ID);
        if (parentOrgId != null) {
            user.setParentOrgId(parentOrgId);
        }
        user.setFriendshipStatus(XmlTool.get(e, Xml.FRIENDSHIP_STATUS));
        user.setOffered(XmlTool.getBoolean(e, Xml.OFFERED));
        Long oBytes = XmlTool.getLongOptional(e, Xml.OFFERED_BYTES);
        if (oBytes != null) {
            user.setOfferedBytes(oBytes);
        }
        // Properties are read from the same element as the scalar values, into the User's own
        // Properties object.
        new PropertiesXmlTransformer().fromXml(user.getProperties(), e);
    }

    private void userToXml(User user, Document doc, Element parent) throws Exception {
        Element e = XmlTool.add(doc, parent, Xml.USER);

        XmlTool.setInt(e, Xml.USER_ID, user.getUserId());
        XmlTool.set(e, Xml.FIRST_NAME, user.getFirstName());
        XmlTool.set(e, Xml.LAST_NAME, user.getLastName());
        XmlTool.set(e, Xml.EMAIL, user.getEmail());
        XmlTool.set(e, Xml.ORG_NAME, user.getOrgName());
        XmlTool.setInt(e, Xml.ORG_ID, user.getOrgId());
        XmlTool.setInt(e, Xml.PARENT_ORG_ID, user.getParentOrgId());
        XmlTool.set(e, Xml.FRIENDSHIP_STATUS, user.getFriendshipStatus());
        XmlTool.setBoolean(e, Xml.OFFERED, user.isOffered());
        XmlTool.setLong(e, Xml.OFFERED_BYTES, user.getOfferedBytes());

        // properties
        Properties props = user.getProperties();
        // Properties are written only when there is at least one entry, so an empty or null set
        // adds nothing under the user element.
        if (props != null && props.size() > 0) {
            new PropertiesXmlTransformer().toXml(props, doc, e);
        }

    }

    /**
     * Protected so that UsersXmlTransformer inherits the same names and finds the user elements
     * this class writes.
     */
    protected interface Xml {
        String USERS = "users";
        String USER = "user";
        String USER_ID = "userId";
        String FIRST_NAME = "firstName";
        String LAST_NAME = "lastName";
        String EMAIL = "email";
        String ORG_NAME = "orgName";
        String ORG_ID = "orgId";
        String PARENT_ORG_ID = "parentOrgId";
        String FRIENDSHIP_STATUS = "friendshipStatus";
        String OFFERED = "offered";
        String OFFERED_BYTES = "offeredBytes";
    }
}
