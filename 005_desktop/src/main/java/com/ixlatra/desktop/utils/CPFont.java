/*
 * Builds one shared JFace FontRegistry of named SWT fonts for the process and exposes the results
 * as static Font fields and lookup methods. loadFonts must run first: the getters dereference
 * fontRegistry, and the public fields stay null until it finishes. For each key, addFont takes a
 * spec string "family,size[,bold]" from the Properties override or else the per-OS default, parses
 * it, and registers its FontData. Bold and italic variants come from the registry, while
 * bold-italic ones are built lazily under the same lock that guards loading.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.AppTimer;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Logger;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class CPFont {

	private static final Logger log = Logger.getLogger(CPFont.class.getName());

	/**
	 * These keys are used both to look up overrides in the Properties passed to loadFonts and as
	 * FontRegistry keys for getFont and the other getters.
	 */
	public interface Name {
		public static final String SMALL = "font.small";
		public static final String DEFAULT = "font.default";
		public static final String DEFAULT_TITLE = "font.default.title";
		public static final String TASK = "font.task";
		public static final String DESTINATION_TITLE = "font.destination.title";
		public static final String DESTINATION_NAME = "font.destination.name";
		public static final String ADD_DESTINATION = "font.add.destination";
		public static final String MESSAGE_HEADER = "font.message.header";
		public static final String MESSAGE_BODY = "font.message.body";
		public static final String PORTLET_TITLE = "font.portlet.title";
		public static final String LOGIN_TITLE = "font.login.title";
		public static final String LOGIN_SAFE_HEADER = "font.login.safeHeader";
	}

	/**
	 * Windows defaults. addFont reads only the literal word "bold" (any case) as the third field;
	 * any other third field, such as a number, leaves the style normal.
	 */
	private interface WinDefault {
		public static final String SMALL = "Lucida Sans Unicode,8";
		public static final String DEFAULT = "Arial,10";
		public static final String DEFAULT_TITLE = "Arial,9,bold"; // Font style: 0=normal 1=bold 2=italic 3=bold|italic
		public static final String TASK = "Lucida Sans Unicode,13";
		public static final String DESTINATION_TITLE = "Lucida Sans Unicode,11";
		public static final String DESTINATION_NAME = "Lucida Sans Unicode,11";
		public static final String ADD_DESTINATION = "Lucida Sans Unicode,8,bold";
		public static final String MESSAGE_BODY = "Lucida Sans Unicode,11";
		public static final String MESSAGE_HEADER = "Lucida Sans Unicode,12";
		public static final String PORTLET_TITLE = "Lucida Sans Unicode,10";
		public static final String LOGIN_TITLE = "Arial,21";
		public static final String LOGIN_SAFE_HEADER = "Arial,12";
	}

	/**
	 * Defaults used when SystemProperties reports Macintosh.
	 */
	private interface MacDefault {
		public static final String SMALL = "LucidaGrande,11";
		public static final String DEFAULT = "Arial,13";
		public static final String DEFAULT_TITLE = "Arial,12,bold";
		public static final String TASK = "LucidaGrande,16";
		public static final String DESTINATION_TITLE = "LucidaGrande,14";
		public static final String DESTINATION_NAME = "LucidaGrande,14";
		public static final String ADD_DESTINATION = "LucidaGrande,11,bold";
		public static final String MESSAGE_BODY = "LucidaGrande,14";
		public static final String MESSAGE_HEADER = "LucidaGrande,15";
		public static final String PORTLET_TITLE = "LucidaGrande,13";
		public static final String LOGIN_TITLE = "Arial,30";
		public static final String LOGIN_SAFE_HEADER = "Arial,15";
	}

	/**
	 * Defaults for every OS that is neither Windows nor Macintosh, since loadFonts picks these in
	 * its final else branch.
	 */
	private interface LinuxDefault {
		public static final String SMALL = "Nimbus Sans L,9";
		public static final String DEFAULT = "Nimbus Sans L,10";
		public static final String DEFAULT_TITLE = "Nimbus Sans L,9,bold";
		public static final String TASK = "Nimbus Sans L,14";
		public static final String DESTINATION_TITLE = "Nimbus Sans L,11";
		public static final String DESTINATION_NAME = "Nimbus Sans L,11";
		public static final String ADD_DESTINATION = "Nimbus Sans L,9,bold";
		public static final String MESSAGE_BODY = "Nimbus Sans L,11";
		public static final String MESSAGE_HEADER = "Nimbus Sans L,12";
		public static final String PORTLET_TITLE = "Nimbus Sans L,11";
		public static final String LOGIN_TITLE = "Nimbus Sans L,22";
		public static final String LOGIN_SAFE_HEADER = "Nimbus Sans L,12";
	}

	/**
	 * These fields are null until loadFonts assigns them. MESSAGE_BODY has no field and is
	 * reachable only through getFont(Name.MESSAGE_BODY).
	 */
	static public Font SMALL;
	static public Font DEFAULT;
	static public Font DEFAULT_TITLE;
	static public Font TASK_TAB;
	static public Font DESTINATION_TITLE;
	static public Font DESTINATION_NAME;
	static public Font ADD_DESTINATION;
	static public Font PORTLET_TITLE;
	static public Font LOGIN_TITLE;
	static public Font MESSAGE_HEADER;
	static public Font LOGIN_SAFE_HEADER;

	private static FontRegistry fontRegistry;
	/**
	 * Registry keys (descriptor + "_bolditalic") that getBoldItalic has already put into the
	 * registry, so each one is built once.
	 */
	private static HashSet<String> loadedBoldItalics = new HashSet<String>();
	/**
	 * The zero-length array serves only as the lock object. It is shared by loadFonts and
	 * getBoldItalic, so registry creation and lazy bold-italic registration don't interleave.
	 */
	private static Object[] repositoryMonitor = new Object[0];

	public static void loadFonts(Display display, Properties props) {
		synchronized (repositoryMonitor) {
			// A non-null registry means fonts are already loaded, so any later call returns here
			// and its display and props are ignored.
			if (fontRegistry != null) {
				return;
			}
			AppTimer.begin("LoadFonts");
			// TODO: does it matter what the classloader is for a font resource?
			ClassLoader loader = FontRegistry.class.getClassLoader();
			// The registry is bound to the display passed to the first call, and every later
			// lookup creates fonts from it.
			fontRegistry = new FontRegistry(display);

			log.config("Adding fonts..");
			// Exactly one of the three default tables is applied, but a value in props still
			// overrides each default key by key.
			if (SystemProperties.isOs(Os.Windows)) {
				addFont(Name.SMALL, WinDefault.SMALL, display, props);
				addFont(Name.DEFAULT, WinDefault.DEFAULT, display, props);
				addFont(Name.DEFAULT_TITLE, WinDefault.DEFAULT_TITLE, display, props);
				addFont(Name.TASK, WinDefault.TASK, display, props);
				addFont(Name.DESTINATION_TITLE, WinDefault.DESTINATION_TITLE, display, props);
				addFont(Name.DESTINATION_NAME, WinDefault.DESTINATION_NAME, display, props);
				addFont(Name.ADD_DESTINATION, WinDefault.ADD_DESTINATION, display, props);
				addFont(Name.MESSAGE_BODY, WinDefault.MESSAGE_BODY, display, props);
				addFont(Name.MESSAGE_HEADER, WinDefault.MESSAGE_HEADER, display, props);
				addFont(Name.PORTLET_TITLE, WinDefault.PORTLET_TITLE, display, props);
				addFont(Name.LOGIN_TITLE, WinDefault.LOGIN_TITLE, display, props);
				addFont(Name.LOGIN_SAFE_HEADER, WinDefault.LOGIN_SAFE_HEADER, display, props);
			} else if (SystemProperties.isOs(Os.Macintosh)) {
				addFont(Name.SMALL, MacDefault.SMALL, display, props);
				addFont(Name.DEFAULT, MacDefault.DEFAULT, display, props);
				addFont(Name.DEFAULT_TITLE, MacDefault.DEFAULT_TITLE, display, props);
				addFont(Name.TASK, MacDefault.TASK, display, props);
				addFont(Name.DESTINATION_TITLE, MacDefault.DESTINATION_TITLE, display, props);
				addFont(Name.DESTINATION_NAME, MacDefault.DESTINATION_NAME, display, props);
				addFont(Name.ADD_DESTINATION, MacDefault.ADD_DESTINATION, display, props);
				addFont(Name.MESSAGE_BODY, MacDefault.MESSAGE_BODY, display, props);
				addFont(Name.MESSAGE_HEADER, MacDefault.MESSAGE_HEADER, display, props);
				addFont(Name.PORTLET_TITLE, MacDefault.PORTLET_TITLE, display, props);
				addFont(Name.LOGIN_TITLE, MacDefault.LOGIN_TITLE, display, props);
				addFont(Name.LOGIN_SAFE_HEADER, MacDefault.LOGIN_SAFE_HEADER, display, props);
			} else {
				addFont(Name.SMALL, LinuxDefault.SMALL, display, props);
				addFont(Name.DEFAULT, LinuxDefault.DEFAULT, display, props);
				addFont(Name.DEFAULT_TITLE, LinuxDefault.DEFAULT_TITLE, display, props);
				addFont(Name.TASK, LinuxDefault.TASK, display, props);
				addFont(Name.DESTINATION_TITLE, LinuxDefault.DESTINATION_TITLE, display, props);
				addFont(Name.DESTINATION_NAME, LinuxDefault.DESTINATION_NAME, display, props);
				addFont(Name.ADD_DESTINATION, LinuxDefault.ADD_DESTINATION, display, props);
				addFont(Name.MESSAGE_BODY, LinuxDefault.MESSAGE_BODY, display, props);
				addFont(Name.MESSAGE_HEADER, LinuxDefault.MESSAGE_HEADER, display, props);
				addFont(Name.PORTLET_TITLE, LinuxDefault.PORTLET_TITLE, display, props);
				addFont(Name.LOGIN_TITLE, LinuxDefault.LOGIN_TITLE, display, props);
				addFont(Name.LOGIN_SAFE_HEADER, LinuxDefault.LOGIN_SAFE_HEADER, display, props);
			}

			// The fields are read back only after every addFont call has filled the registry.
			// ADD_DESTINATION is taken through getBold, so it is bold even if an override spec
			// leaves out "bold".
			SMALL = getFont(Name.SMALL);
			DEFAULT = getFont(Name.DEFAULT);
			DEFAULT_TITLE = getFont(Name.DEFAULT_TITLE);
			TASK_TAB = getFont(Name.TASK);
			DESTINATION_TITLE = getFont(Name.DESTINATION_TITLE);
			DESTINATION_NAME = getFont(Name.DESTINATION_NAME);
			ADD_DESTINATION = getBold(Name.ADD_DESTINATION);
			PORTLET_TITLE = getFont(Name.PORTLET_TITLE);
			LOGIN_TITLE = getFont(Name.LOGIN_TITLE);
			MESSAGE_HEADER = getFont(Name.MESSAGE_HEADER);
			LOGIN_SAFE_HEADER = getFont(Name.LOGIN_SAFE_HEADER);
		}
		AppTimer.end("LoadFonts");
	}

	private static void addFont(String name, String defaultFontStyle, Display display, Properties props) {
		// Precedence is a non-empty property value, then the OS default, then "Sans,8" as a last
		// resort.
		String style = props.getProperty(name);
		if (!LangUtils.hasValue(style)) {
			style = defaultFontStyle;
		}
		if (!LangUtils.hasValue(style)) {
			log.warning("Unable to load font, name=" + name);
			style = "Sans,8";
		}
		// Commas, semicolons and colons all separate fields. For example, "Arial;12;bold" splits
		// to ["Arial","12","bold"] and gives Arial, 12, BOLD.
		String[] fontStyles = style.split("[,;:]");
		String fontName = "Arial";
		if (fontStyles.length >= 1) {
			fontName = fontStyles[0];
		}
		// If the size field is missing or not an integer, the size stays 8. For example,
		// "Arial,big" logs a warning and yields Arial 8.
		int fontSize = 8;
		if (fontStyles.length >= 2) {
			try {
				fontSize = Integer.parseInt(fontStyles[1]);
			} catch (NumberFormatException e) {
				log.warning("Invalid font size, size=" + fontStyles[1]);
			}
		}
		// Only BOLD or NONE can come from a spec. Italic variants come from getItalic or
		// getBoldItalic.
		int fontStyle = SWT.NONE; // 0=normal 1=bold 2=italic 3=bold|italic
		if (fontStyles.length >= 3 && fontStyles[2].equalsIgnoreCase("bold")) {
			fontStyle = SWT.BOLD;
		}

		log.config("  " + name + "=" + fontName + "," + fontSize);
		// The temporary Font exists only to produce FontData for the registry. The registry
		// creates its own Font from that data, so this one is disposed straight away.
		Font font = new Font(display, fontName, fontSize, fontStyle);
		fontRegistry.put(name, font.getFontData());
		font.dispose();
	}

	/**
	 * Returns the registry's Font for the key. It throws NullPointerException if loadFonts has not
	 * run, because fontRegistry is still null.
	 */
	public static Font getFont(final String descriptor) {
		return fontRegistry.get(descriptor);
	}

	/**
	 * The registry derives the bold variant from the FontData stored under the key.
	 */
	public static Font getBold(final String descriptor) {
		return fontRegistry.getBold(descriptor);
	}

	public static Font getItalic(final String descriptor) {
		return fontRegistry.getItalic(descriptor);
	}

	/**
	 * On the first request for a descriptor, this reads the name and height from the first
	 * FontData of the normal font. It builds a BOLD|ITALIC font on Display.getCurrent() (so it is
	 * meant for the UI thread) and registers that font's data under descriptor + "_bolditalic".
	 * Later requests skip straight to the registry lookup. For example, getBoldItalic("font.task")
	 * registers "font.task_bolditalic".
	 */
	public static Font getBoldItalic(final String descriptor) {
		Font boldItalic = null;
		synchronized (repositoryMonitor) {
			if (!loadedBoldItalics.contains(descriptor + "_bolditalic")) {
				final Font normal = fontRegistry.get(descriptor);
				final FontData fontData = normal.getFontData()[0];
				boldItalic = new Font(Display.getCurrent(), fontData.getName(), fontData.getHeight(), SWT.BOLD | SWT.ITALIC);
				fontRegistry.put(descriptor + "_bolditalic", boldItalic.getFontData());
				// As in addFont, the registry keeps only the FontData, so the temporary font is
				// disposed once its data is stored.
				boldItalic.dispose();
				loadedBoldItalics.add(descriptor + "_bolditalic");
			}
		}
		// The lookup runs outside the lock because the entry is always registered by this point,
		// whether by this call or an earlier one.
		return fontRegistry.get(descriptor + "_bolditalic");
	}

}
