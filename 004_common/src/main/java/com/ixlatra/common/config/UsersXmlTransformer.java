/*
 * Extends the single-user transformer to a collection. fromXml builds a HashMap from every user
 * element under the parent, keyed by user id, and toXml writes one user element per map value
 * through the inherited toXml.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.User;
import com.renrilin.xml.XmlTool;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UsersXmlTransformer extends UserXmlTransformer {

    private static final Logger log = Logger.getLogger(UsersXmlTransformer.class.getName());

    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        Map<Integer, User> users = new HashMap<Integer, User>();
        target = users;
        for (Element userElem : XmlTool.getElements((Element) parent, Xml.USER)) {
            User user = (User) super.fromXml(null, userElem);
            // Users that share an id overwrite one another, so the last element with a given id
            // wins.
            users.put(user.getUserId(), user);
        }
        return target;
    }

    @Override
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        if (source instanceof Map) {
            Map<Integer, User> users = (Map<Integer, User>) source;
            // Map keys are not written; on reading back, each entry is keyed again by its user id.
            for (User user : users.values()) {
                super.toXml(user, doc, parent);
            }
        } else {
            log.warning("toXml: INVALID source object type. source=" + source);
        }
    }
}
