/*
 * Converts between an AuthorityLocation and the child values of an XML element, normalizing values
 * on read and writing them as held. fromXml builds a fresh AuthorityLocation and returns it in
 * place of the given target, or returns the target unchanged with a warning when the node is null.
 * toXml writes into the given parent element and only logs a warning for any other source type.
 * Both directions use the same keys from the nested Xml interface, so a key rename affects reading
 * and writing alike.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.utils.LangUtils;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AuthorityLocationXmlTransformer implements IXmlTransformer {

    private static final Logger log = Logger.getLogger(AuthorityLocationXmlTransformer.class.getName());

    // IXmlTransformer Method

    @Override
    public Object fromXml(Object target, final Node parent) throws Exception {
        // A node that is not an Element throws ClassCastException here; only null reaches the
        // warning branch.
        final Element e = (Element) parent;
        if (e != null) {
            final AuthorityLocation auth = new AuthorityLocation();

            String key = XmlTool.get(e, Xml.ADDRESS);
            if (LangUtils.hasValue(key)) {// remap ip to proper value
                // Square brackets are stripped after trimming, e.g. " [fe80::1] " becomes
                // "fe80::1".
                auth.setAddress(key.trim().replaceAll("[\\[\\]]", "")); // ensure key is trimmed
            }
            key = XmlTool.get(e, Xml.USERNAME_KEY);
            if (LangUtils.hasValue(key)) {
                auth.setUsername(key.trim()); // ensure key is trimmed
            }
            key = XmlTool.get(e, Xml.PASSWORD_KEY);
            if (LangUtils.hasValue(key)) {
                auth.setPassword(key); // password is not trimmed!
            }
            key = XmlTool.get(e, Xml.REGISTRATION_KEY);
            if (LangUtils.hasValue(key)) {
                // e.g. " AB-cd-12 " becomes "abcd12".
                key = key.trim().toLowerCase().replaceAll("-", ""); // ensure key is trimmed, lowercase and without dashes
            }
            // Unlike the other fields, this is set even when the value has no content, in which
            // case it is stored as read without normalization.
            auth.setRegistrationKey(key);
            final boolean hide = XmlTool.getBoolean(e, Xml.HIDE_ADDRESS_KEY);
            auth.setHideAddress(hide);
            key = XmlTool.get(e, Xml.SECONDARY_ADDRESS);
            if (LangUtils.hasValue(key)) {
                auth.setSecondaryAddress(key.trim());
            }
            target = auth;
        } else {
            log.warning("fromXml: INVALID parent node, no matching element. parent=" + parent);
        }
        return target;
    }

    @Override
    public void toXml(final Object source, final Document doc, final Node parent) throws Exception {
        if (source instanceof AuthorityLocation) {
            final AuthorityLocation auth = (AuthorityLocation) source;
            final Element e = (Element) parent;
            if (LangUtils.hasValue(auth.getAddress())) {// Save entire string
                // Writes getFullAddress rather than getAddress, and only when an address is set;
                // every other key is written unconditionally.
                XmlTool.set(e, Xml.ADDRESS, auth.getFullAddress());
            }
            XmlTool.set(e, Xml.USERNAME_KEY, auth.getUsername());
            XmlTool.set(e, Xml.PASSWORD_KEY, auth.getPassword()); // password is not trimmed!
            XmlTool.set(e, Xml.REGISTRATION_KEY, auth.getRegistrationKey());
            XmlTool.setBoolean(e, Xml.HIDE_ADDRESS_KEY, auth.isHideAddress());
            XmlTool.set(e, Xml.SECONDARY_ADDRESS, auth.getSecondaryAddress());
        } else {
            log.warning("toXml: INVALID source object type. source=" + source);
        }
    }

    /**
     * Keys shared by fromXml and toXml, so both sides stay in step when one changes.
     */
    protected interface Xml {
        String AUTHORITY = "authority";
        String ADDRESS = "address";
        String REGISTRATION_KEY = "registrationKey";
        String USERNAME_KEY = "username";
        String PASSWORD_KEY = "password";
        String HIDE_ADDRESS_KEY = "hideAddress";
        String SECONDARY_ADDRESS = "secondaryAddress";
    }
}
