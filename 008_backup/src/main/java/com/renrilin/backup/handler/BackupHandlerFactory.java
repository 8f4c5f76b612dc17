/*
 * Maps handler ids to handler classes and filename pattern lists, and creates a new handler
 * instance on every lookup. initialize must run first: it reads className=patterns pairs from a
 * properties file, registers each one, then registers the built-in handlers, so lookups before
 * that find nothing. Filename lookup lowercases the name and returns the first entry, in
 * registration order, whose patterns match; id lookup ignores patterns. All access goes through
 * static synchronized methods.
 */
package com.renrilin.backup.handler;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PatternList;

import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class holds the mapping of file patterns to IBackupHandler types. This
 * class may be used to create instances of backup handlers based on a file
 * name, or based on a numeric id.
 */
public class BackupHandlerFactory {
	private static final Logger										log			= Logger.getLogger(BackupHandlerFactory.class.getName());
	/**
	 * Insertion order decides precedence for filename lookup: classes from the handler file are
	 * registered before the catch-all default, so their patterns are tried first.
	 */
	private static final LinkedHashMap<Short, Entry> TYPE_BY_ID  = new LinkedHashMap<Short, Entry>();

	public synchronized static void initialize(String handlerFile)
			throws Exception {
		if (LangUtils.hasValue(handlerFile)) {
			Properties props = new Properties();
			try {
				FileInputStream in = new FileInputStream(handlerFile);
				try {
					props.load(in);
				}
				finally {
					in.close();
				}
				for (Object element : props.keySet()) {
					String className = (String) element;
					String patternList = (String) props.get(className);
					Class<?> cl = Class.forName(className);
					registerHandler(cl, patternList);
				}
			}
			catch (Exception e) {
				// A bad file or class is only logged. Entries registered before the failure
				// remain, and the built-in registrations below still run.
				log.log(Level.SEVERE, "Exception loading handlers - handlerFile=" + handlerFile +
							", props=" + props, e);
			}
		}
		else {
			log.warning("handlerFile is NULL!");
		}
		// The default matches any name, including names with line breaks because of (?s). The
		// other built-ins get an empty pattern string and are registered so that
		// getHandlerInstanceById can create them.
		registerHandler(BackupHandler.class, "(?s).*");				// default
		registerHandler(SymlinkBackupHandler.class, "");			// symlinks
		registerHandler(BackupHandler128.class, "");
		registerHandler(CompressFirstBackupHandler128.class, "");
		registerHandler(NoCompressionBackupHandler128.class, "");
		registerHandler(SymlinkBackupHandler128.class, "");
	}

	private synchronized static void registerHandler(
			Class<?> classType,
			String patternList)
			throws Exception {
		// Creates a throwaway instance only to read its id, so each class needs an accessible
		// no-argument constructor and must implement IBackupHandler.
		IBackupHandler bdh = (IBackupHandler) classType.newInstance();
		String name = classType.getName();
		Short handlerId = new Short(bdh.getHandlerId());
		// Negative ids are rejected, which rules out NO_HANDLER_ID (-1).
		if (handlerId.shortValue() < 0) {
			throw new RuntimeException("Invalid handlerId=" + handlerId);
		}
		// Registering the same class again only resets its patterns; a different class with an id
		// already in use is an error.
		Entry entry = TYPE_BY_ID.get(handlerId);
		if (entry == null) {
			entry = new Entry(classType);
			TYPE_BY_ID.put(handlerId, entry);
		}
		else if (!name.equals(entry.classType.getName())) {
			throw new RuntimeException("Duplicate handlerId for different class " +
					"names!! - handlerId=" + handlerId +
					", name=" + name +
					", entry.classType=" + entry.classType);
		}
		entry.patternList.setPatterns(patternList);
	}

	public synchronized static IBackupHandler getHandlerInstanceByFilename(String filename) {
		try {
			for (Object element : TYPE_BY_ID.values()) {
				Entry entry = (Entry) element;
				// Patterns see only the lowercased name, for example 'Photo.JPG' is tested as
				// 'photo.jpg'. A null filename fails here and is rethrown as a RuntimeException.
				if (entry.patternList.match(filename.toLowerCase())) {
					return (IBackupHandler) entry.classType.newInstance();
				}
			}
		}
		catch (Exception e) {
			throw new RuntimeException("Exception getting handler" +
					" - filename=" + filename, e);
		}
		throw new RuntimeException("No valid handlers!!" +
				" - filename=" + filename);
	}

	public synchronized static IBackupHandler getHandlerInstanceById(short handlerId) {
		try {
			Entry entry = TYPE_BY_ID.get(new Short(handlerId));
			if (entry == null) {
				// This exception is caught just below and wrapped again, so callers see it as the
				// cause.
				throw new RuntimeException("Handler id DOES NOT exist!" +
						" - handlerId=" + handlerId);
			}
			return (IBackupHandler) entry.classType.newInstance();
		}
		catch (Exception e) {
			throw new RuntimeException("Exception getting handler" +
					" - handlerId=" + handlerId, e);
		}
	}

	/**
	 * Wraps class types that have handler indicators.
	 */
	private static class Entry {
		private final Class<?>	classType; // should extend IBackupHandler
		private final PatternList	patternList = new PatternList();

		public Entry(Class<?> type) {
			classType = type;
		}
	}

	/** For debugging. */
	public static void main(String[] args) {
		// Relies on test.handlers in the working directory; if it cannot be read, only the
		// built-in handlers are registered.
		try {
			// setup
			initialize("test.handlers");

			// try some mappings
			IBackupHandler handler = getHandlerInstanceByFilename("qwer.txt");
			System.out.println("handler by name=" + handler);

			handler = getHandlerInstanceByFilename("adsf.jpg");
			System.out.println("handler by name=" + handler);

			handler = getHandlerInstanceById((short) 0);
			System.out.println("handler by id=" + handler);

			handler = getHandlerInstanceById((short) 1);
			System.out.println("handler by id=" + handler);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
