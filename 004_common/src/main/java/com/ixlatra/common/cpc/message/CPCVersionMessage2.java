/*
 * Carries a version number and string properties between peers, encoded by hand with Java
 * serialization. toBytes writes the version as a raw long followed by the Properties object, and
 * fromBytes reads them back in that same order, so the two methods must change together. Decoding
 * goes through an ObjectInputStream that resolves only the class names in SERIALIZED_CLASSES and
 * rejects any other class found in the stream.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;
import com.renrilin.utils.LangUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CPCVersionMessage2 extends PeerMessage implements ICPCMessage, ISecureMessage {

    private static final long serialVersionUID = -8411545339692804744L;
    private static final Logger log = Logger.getLogger(CPCVersionMessage2.class.getName());
    /**
     * Hashtable is listed with Properties because deserializing a Properties object resolves the
     * descriptor of each serializable class in its hierarchy. Strings and the raw long never pass
     * through resolveClass, so they need no entry.
     */
    private static final Set<String> SERIALIZED_CLASSES = new HashSet<String>(Arrays.asList(Properties.class.getName(),
            Hashtable.class.getName()));

    private long version;
    /**
     * Starts empty so setProperty works at once, and fromBytes replaces it with the decoded
     * object.
     */
    private Properties properties = new Properties();

    public CPCVersionMessage2() {
    }

    public CPCVersionMessage2(long version) {
        this.version = version;
    }

    public long getVersion() {
        return this.version;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public void setProperty(String name, String value) {
        this.properties.setProperty(name, value);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(bos));

            serOut.writeLong(this.version);
            serOut.writeObject(this.properties);

            // Closing flushes the BufferedOutputStream into bos; calling toByteArray before this
            // would miss the buffered bytes.
            serOut.close();
            return bos.toByteArray();
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to serialize " + LangUtils.getClassShortName(getClass()) + ". e=" + e.getMessage(), e, new Object[] { this });
        }
    }

    public void fromBytes(byte[] bytes) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream serIn = createObjectInputStream(new BufferedInputStream(bis));

            this.version = serIn.readLong();
            this.properties = (Properties) serIn.readObject();

            serIn.close();
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to deserialize CPCVersionMessage " + LangUtils.getClassShortName(getClass()) + ", likely an old client. e="
                    + e.getMessage());
        }
    }

    private static ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Throwing here aborts readObject, and fromBytes then reports the failure through
                // its warning.
                if (!SERIALIZED_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in version message");
                }
                return super.resolveClass(desc);
            }
        };
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("version=").append(this.version);
        buffer.append(", ").append(this.properties);
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * Key names for setProperty, matching the standard Java system property names.
     */
    public interface Property {
        public static final String OS_NAME = "os.name";
        public static final String OS_VERSION = "os.version";
        public static final String OS_ARCH = "os.arch";
        public static final String JAVA_VERSION = "java.version";
    }

}
