package com.renrilin.os.metadata;

import com.renrilin.exception.DebugException;
import com.renrilin.io.TinySerializer;
import com.renrilin.os.linux.metadata.LinuxMetadataHandler;
import com.renrilin.os.linux.metadata.LinuxMetadataV1;
import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataV1;
import com.renrilin.os.solaris.metadata.SolarisMetadataHandler;
import com.renrilin.os.solaris.metadata.SolarisMetadataV1;
import com.renrilin.os.win.metadata.WindowsMetadataHandler;
import com.renrilin.os.win.metadata.WindowsMetadataV1;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetadataServices {

	private static final Logger log = Logger.getLogger(MetadataServices.class.getName());
	/**
	 * Keyed by OS family. An OS with no registered entry gets a null handler.
	 */
	private final HashMap<Os, IMetadataHandler> handlers = new HashMap<Os, IMetadataHandler>();
	private final HashMap<Short, Class<?>> types = new HashMap<Short, Class<?>>();

	/**
	 * Created lazily by getInstance and kept for the life of the class.
	 */
	private static MetadataServices instance;

	/**
	 * Registers all supported handlers.
	 */
	private MetadataServices() {
		addHandler(Os.Macintosh, new MacMetadataHandler());
		addHandler(Os.Windows, new WindowsMetadataHandler());
		addHandler(Os.Linux, new LinuxMetadataHandler());
		addHandler(Os.Solaris, new SolarisMetadataHandler());
		// register all supported metadata object types by version
		addType(new MacMetadataV1());
		addType(new WindowsMetadataV1());
		addType(new LinuxMetadataV1());
		addType(new SolarisMetadataV1());
	}

	private void addHandler(Os os, IMetadataHandler handler) {
		synchronized (handlers) {
			handlers.put(os, handler);
		}
	}

	private IMetadataHandler getHandler(Os os) {
		synchronized (handlers) {
			return handlers.get(os);
		}
	}

	private void addType(AMetadata metadata) {
		synchronized (types) {
			short id = metadata.getMetadataId();
			if (types.containsKey(id)) {
				throw new RuntimeException("Metadata type id already exists when adding metadata=" + metadata + ", id=" + id);
			}
			types.put(id, metadata.getClass());
		}
	}

	private Class<?> getType(short id) {
		synchronized (types) {
			return types.get(id);
		}
	}

	/**
	 * Synchronized on the class, so only one instance is ever built.
	 */
	public static final synchronized MetadataServices getInstance() {
		if (instance == null) {
			instance = new MetadataServices();
		}
		return instance;
	}

	/**
	 * Gets the proper MetadataHandler based upon the OS Family the system is running.
	 * 
	 * @return The proper MetadataHandler based upon the OS Family the system is running.
	 */
	public IMetadataHandler getHandler() {
		Os os = SystemProperties.getOs();
		return getHandler(os);
	}

	/**
	 * Gets the metadata for the given file.
	 * 
	 * @return The metadata for the given file.
	 */
	public AMetadata getMetadata(File sourceFile) {
		// Returns null when no handler exists for this OS or when the handler throws. The
		// exception is logged, not propagated.
		AMetadata metadata = null;
		IMetadataHandler handler = getHandler();
		if (handler != null) {
			try {
				metadata = handler.getMetadata(sourceFile);
			} catch (Exception e) {
				String msg = "Exception getting metadata for " + sourceFile + ", " + e;
				log.log(Level.WARNING, msg, new DebugException(msg, e));
			}
		} else {
			log.warning("MetadataHandler not found! - sourceFile=" + sourceFile);
		}
		return metadata;
	}

	/**
	 * Gets the metadata as a byte array for the given file.
	 * 
	 * @return The metadata as a byte array for the given file.
	 */
	public byte[] getMetadataBytes(File sourceFile) throws IOException {
		AMetadata metadata = getMetadata(sourceFile);
		if (metadata != null) {
			return flattenMetadata(metadata);
		} else {
			log.finer("Metadata not found for sourceFile=" + sourceFile);
			return null;
		}
	}

	/**
	 * Marshals an AMetadata to it's byte array format.
	 * 
	 * @return The byte array representation of the AMetadata.
	 */
	public byte[] flattenMetadata(AMetadata metadata) throws IOException {
		// Layout is a 2-byte big-endian metadata id followed by the serialized bytes. For example,
		// id 1 with 10 serialized bytes gives 12 bytes, starting with 0x00 0x01.
		byte[] bytes = TinySerializer.toByteArray(metadata);
		ByteBuffer buf = ByteBuffer.allocate(2 + bytes.length);
		buf.putShort(metadata.getMetadataId());
		buf.put(bytes);
		buf.flip();
		return buf.array();
	}

	/**
	 * Builds a metadata object from the byte array.
	 * 
	 * @return The metadata object for the specified metadata id.
	 */
	public AMetadata buildMetadata(ByteBuffer data) throws Exception {
		// Reads the id at the buffer's current position and consumes the rest of the buffer. An
		// unknown id returns null after the id bytes are consumed. Registered classes need a
		// no-argument constructor that newInstance can call.
		AMetadata metadata = null;
		short id = data.getShort();
		Class<?> cl = getType(id);
		if (cl != null) {
			metadata = (AMetadata) cl.newInstance();
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			TinySerializer.fromByteArray(metadata, bytes);
		} else {
			log.fine("No AMetadata class found for id=" + id);
		}
		return metadata;
	}
}
