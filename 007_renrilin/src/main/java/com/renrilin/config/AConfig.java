/*
 * Maps a tree of config objects to XML and back by reflection. toXml makes the versioned root and
 * fills it through writeComponent; fromXml checks the root name and fills the fields through
 * readComponent. Both walk the fields configFields picks, superclass first, and follow
 * ConfigProperties: overwritten mode writes only changed items and flags read items as
 * overwritten, while applying defaults leaves such items alone.
 */
package com.renrilin.config;

import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.annotation.ConfigSetId;
import com.renrilin.config.annotation.ConfigSystem;
import com.renrilin.utils.SystemProperties;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A configuration written to and read from XML. The root element is named after getConfigId and
 * holds one element per public field annotated with ConfigId: items as their value (text, or
 * what the field's XmlTransformer writes), components as nested elements; ConfigSetId fields as a
 * list of member elements. An item element may carry locked="true", and null="true" for a null
 * value. See ConfigProperties for the modes.
 */
public abstract class AConfig implements IConfigComponent {
	private static final String VERSION = "version";
	private static final String LOCKED = "locked";
	private static final String NULL = "null";
	private static final Logger log = Logger.getLogger(AConfig.class.getName());

	protected abstract long getVersion();

	public abstract String getConfigId();

	public Logger getLog() {
		return Logger.getLogger(getClass().getName());
	}

	/**
	 * Logs this config's description at INFO.
	 */
	public void log() {
		getLog().info(toString());
	}

	public void fromXml(String xml) throws Exception {
		fromXml(xml, new ConfigProperties());
	}

	public void fromXml(String xml, ConfigProperties props) throws Exception {
		fromXml(XmlTool.parse(xml).getDocumentElement(), props);
	}

	public void fromXml(File file, ConfigProperties props) throws Exception {
		fromXml(XmlTool.parse(file).getDocumentElement(), props);
	}

	public String toXmlString() throws Exception {
		return toXmlString(new ConfigProperties());
	}

	public String toXmlString(ConfigProperties props) throws Exception {
		return XmlTool.toString(toXml(props));
	}

	public void toXml(File file, ConfigProperties props) throws Exception {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		XmlTool.write(toXml(props), file);
	}

	private Document toXml(ConfigProperties props) throws Exception {
		Document doc = XmlTool.newDocument();
		Element root = doc.createElement(getConfigId());
		root.setAttribute(VERSION, String.valueOf(getVersion()));
		doc.appendChild(root);
		writeComponent(this, doc, root, props);
		return doc;
	}

	private void fromXml(Element root, ConfigProperties props) throws Exception {
		// Checked before any field is touched, so XML for another config leaves this one
		// unchanged.
		if (!getConfigId().equals(root.getNodeName())) {
			throw new Exception("XML is not a " + getConfigId() + " config: root element=" + root.getNodeName());
		}
		readComponent(this, root, props);
	}

	// == writing ================================================================

	/**
	 * @return true when anything was written below the element
	 */
	private static boolean writeComponent(Object component, Document doc, Element e, ConfigProperties props) throws Exception {
		boolean wrote = false;
		for (Field f : configFields(component.getClass())) {
			// Dev-only fields are skipped outside the dev environment, so their elements never
			// reach the XML there.
			if (f.isAnnotationPresent(ConfigDev.class) && !SystemProperties.isDevEnv()) {
				continue;
			}
			Object value = f.get(component);
			if (value == null) {
				continue;
			}
			ConfigSetId setId = f.getAnnotation(ConfigSetId.class);
			if (setId != null) {
				ConfigSet<?> set = (ConfigSet<?>) value;
				// In overwritten mode a set is written only if it or an item of any member
				// changed, and then whole: reading clears a set and rebuilds it from its elements,
				// so writing only changed members would lose the rest.
				if (!props.isOverwrittenMode() || set.isOverwritten() || anyOverwritten(set)) {
					Element se = XmlTool.add(doc, e, setId.id());
					// Default properties, not overwritten mode, so every item of every member is
					// written.
					ConfigProperties full = new ConfigProperties();
					for (IConfigComponent member : set.list()) {
						writeComponent(member, doc, XmlTool.add(doc, se, setId.childId()), full);
					}
					wrote = true;
				}
			} else if (value instanceof ConfigItem) {
				ConfigItem<?> item = (ConfigItem<?>) value;
				if (!props.isOverwrittenMode() || item.isOverwritten()) {
					writeItem(f, item, doc, XmlTool.add(doc, e, f.getAnnotation(ConfigId.class).value()));
					wrote = true;
				}
			} else {
				// Added before recursing and removed again in overwritten mode when nothing under
				// it was written; wrote then stays false, so an unchanged parent is pruned by its
				// own parent too.
				Element ce = XmlTool.add(doc, e, f.getAnnotation(ConfigId.class).value());
				if (writeComponent(value, doc, ce, props)) {
					wrote = true;
				} else if (props.isOverwrittenMode()) {
					e.removeChild(ce);
				}
			}
		}
		return wrote;
	}

	private static void writeItem(Field f, ConfigItem<?> item, Document doc, Element e) throws Exception {
		// Written before the null check, so a locked null item carries both attributes.
		if (item.isLocked()) {
			e.setAttribute(LOCKED, "true");
		}
		Object value = item.getValue();
		if (value == null) {
			e.setAttribute(NULL, "true");
			return;
		}
		XmlTransformer xt = f.getAnnotation(XmlTransformer.class);
		if (xt != null) {
			xt.value().getDeclaredConstructor().newInstance().toXml(value, doc, e);
		} else if (value instanceof Date) {
			// Dates as epoch milliseconds, e.g. "1000" for new Date(1000), which convert parses
			// back.
			e.setTextContent(String.valueOf(((Date) value).getTime()));
		} else if (value instanceof Enum) {
			e.setTextContent(((Enum<?>) value).name());
		} else {
			e.setTextContent(value.toString());
		}
	}

	private static boolean anyOverwritten(ConfigSet<?> set) throws Exception {
		// Looks only at direct ConfigItem fields of each member, not at components or sets nested
		// in a member.
		for (IConfigComponent member : set.list()) {
			for (Field f : configFields(member.getClass())) {
				Object v = f.get(member);
				if (v instanceof ConfigItem && ((ConfigItem<?>) v).isOverwritten()) {
					return true;
				}
			}
		}
		return false;
	}

	// == reading ================================================================

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void readComponent(Object component, Element e, ConfigProperties props) throws Exception {
		for (Field f : configFields(component.getClass())) {
			// Client-only mode skips fields marked client-only and applying defaults skips fields
			// marked to ignore defaults; either way the field keeps its value.
			if (props.isClientOnly() && f.isAnnotationPresent(ConfigClientOnly.class)) {
				continue;
			}
			if (props.isApplyingDefaults() && f.isAnnotationPresent(ConfigIgnoreDefaults.class)) {
				continue;
			}
			Object value = f.get(component);
			// Reading fills existing field objects and never creates them, except set members; a
			// null field stays null.
			if (value == null) {
				continue;
			}
			ConfigSetId setId = f.getAnnotation(ConfigSetId.class);
			if (setId != null) {
				Element se = element(e, setId.id());
				// A missing set element leaves the set as it is, while a present but empty one
				// clears it.
				if (se != null) {
					ConfigSet set = (ConfigSet) value;
					set.clear();
					for (Element me : XmlTool.getElements(se, setId.childId())) {
						if (XmlTool.isValidForOS(me)) {
							// Built through newInstance; a failure here is not caught below and
							// ends the whole read with an exception.
							Object member = newInstance(setId.type());
							readComponent(member, me, props);
							set.add((IConfigComponent) member);
						}
					}
					set.setOverwritten(props.isOverwrittenMode());
				}
				continue;
			}
			Element ce = element(e, f.getAnnotation(ConfigId.class).value());
			// No element: the item or component keeps its current value.
			if (ce == null) {
				continue;
			}
			if (value instanceof ConfigItem) {
				ConfigItem item = (ConfigItem) value;
				// While defaults are applied, an item already read in overwritten mode keeps that
				// value, whichever read ran first.
				if (props.isApplyingDefaults() && item.isOverwritten()) {
					continue;
				}
				Object read;
				try {
					read = readValue(f, item, ce, props);
				} catch (Exception ex) {
					// one unreadable value does not stop the others from being read
					log.log(Level.WARNING, "Unable to read config item " + ce.getNodeName() + ", keeping " + item.getValue() + "; " + ex, ex);
					// Lock and overwritten flags are set only after a successful read, so a failed
					// item keeps value and both flags.
					continue;
				}
				// An element without locked="true" unlocks an item even if it was locked before.
				item.setLocked("true".equals(ce.getAttribute(LOCKED)));
				item.setValue(read);
				// A read outside overwritten mode clears the flag again.
				item.setOverwritten(props.isOverwrittenMode());
				ConfigSystem system = f.getAnnotation(ConfigSystem.class);
				// A non-null value of a ConfigSystem item is also copied into that JVM system
				// property as a string; a null one leaves the property untouched.
				if (system != null && item.getValue() != null) {
					System.setProperty(system.value(), String.valueOf(item.getValue()));
				}
			} else {
				readComponent(value, ce, props);
			}
		}
	}

	private static Object readValue(Field f, ConfigItem<?> item, Element e, ConfigProperties props) throws Exception {
		if ("true".equals(e.getAttribute(NULL))) {
			return null;
		}
		XmlTransformer xt = f.getAnnotation(XmlTransformer.class);
		if (xt != null) {
			IXmlTransformer transformer = xt.value().getDeclaredConstructor().newInstance();
			return transformer.fromXml(item.getValue(), e);
		}
		Class<?> type = valueType(f);
		// With no usable generic type the current value's runtime class decides; if that value is
		// null too, convert returns the text as a String.
		if ((type == null || type == Object.class) && item.getValue() != null) {
			type = item.getValue().getClass();
		}
		// The raw text goes through props.replace before it is converted.
		return convert(props.replace(e.getTextContent()), type);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object convert(String text, Class<?> type) {
		// Non-string types parse the trimmed text, so " 42 " gives Integer 42; strings keep their
		// whitespace because text, not t, is returned.
		String t = text.trim();
		if (type == null || type == String.class || type == Object.class) {
			return text;
		} else if (type == Boolean.class) {
			return Boolean.valueOf(t);
		} else if (type == Integer.class) {
			// Bad number text throws NumberFormatException, which readComponent logs while keeping
			// the old value.
			return Integer.valueOf(t);
		} else if (type == Long.class) {
			return Long.valueOf(t);
		} else if (type == Short.class) {
			return Short.valueOf(t);
		} else if (type == Byte.class) {
			return Byte.valueOf(t);
		} else if (type == Float.class) {
			return Float.valueOf(t);
		} else if (type == Double.class) {
			return Double.valueOf(t);
		} else if (type == Date.class) {
			return new Date(Long.parseLong(t));
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<? extends Enum>) type, t);
		}
		throw new IllegalArgumentException("No XML conversion for " + type.getName() + "; an XmlTransformer is needed");
	}

	/**
	 * The value type of a ConfigItem field: the type argument of ConfigItem as the field's type
	 * (or its superclasses) fixes it, e.g. Long for ConfigItem&lt;Long&gt; and PathSet for
	 * PathSetConfigItem.
	 */
	static Class<?> valueType(Field f) {
		Type t = f.getGenericType();
		while (t != null) {
			// Walks up the generic superclass chain: for a field of class C extends
			// ConfigItem<Integer>, C is not parameterized, so t becomes ConfigItem<Integer> and
			// Integer is returned; interfaces are not searched.
			if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == ConfigItem.class) {
				// A type variable argument yields its first bound, and a wildcard as in
				// ConfigItem<?> yields null.
				return rawClass(((ParameterizedType) t).getActualTypeArguments()[0]);
			}
			Class<?> c = rawClass(t);
			if (c == null || c == ConfigItem.class || c == Object.class) {
				return null;
			}
			t = c.getGenericSuperclass();
		}
		return null;
	}

	private static Class<?> rawClass(Type t) {
		if (t instanceof Class) {
			return (Class<?>) t;
		} else if (t instanceof ParameterizedType) {
			return rawClass(((ParameterizedType) t).getRawType());
		} else if (t instanceof TypeVariable) {
			Type[] bounds = ((TypeVariable<?>) t).getBounds();
			return bounds.length > 0 ? rawClass(bounds[0]) : null;
		}
		return null;
	}

	/**
	 * The first child element with the name that applies to this OS.
	 */
	private static Element element(Element parent, String name) {
		// When several elements share the name, the first one valid for this OS wins and the rest
		// are ignored.
		for (Element c : XmlTool.getElements(parent, name)) {
			if (XmlTool.isValidForOS(c)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Public instance fields annotated with ConfigId or ConfigSetId, superclass fields first.
	 */
	private static List<Field> configFields(Class<?> c) {
		List<Field> fields = new ArrayList<Field>();
		// Superclass fields are written and read before the subclass's; within a class the order
		// is that of getDeclaredFields, which Java does not fix.
		if (c.getSuperclass() != null && c.getSuperclass() != Object.class) {
			fields.addAll(configFields(c.getSuperclass()));
		}
		for (Field f : c.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isPublic(m) && !Modifier.isStatic(m)
					&& (f.isAnnotationPresent(ConfigId.class) || f.isAnnotationPresent(ConfigSetId.class))) {
				f.setAccessible(true);
				fields.add(f);
			}
		}
		return fields;
	}

	private static Object newInstance(Class<?> type) throws Exception {
		java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
		// Allows private no-arg constructors; a class without one throws NoSuchMethodException.
		c.setAccessible(true);
		return c.newInstance();
	}
}
