/*
 * Answers a version message with a version, a flag saying whether patching is required, a list of
 * patch files and string properties. toBytes writes version, flag, patch list and properties in
 * that order with Java serialization. fromBytes reads them back in the same order through a stream
 * that resolves only whitelisted classes. A field added to one method must be added to the other,
 * and any new serialized class must join SERIALIZED_CLASSES.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.CPVersion;
import com.renrilin.crypto.MD5Value;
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Response message to a CPCVersionMessage.
 */
public class CPCVersionResponseMessage2 extends PeerMessage implements ICPCSourceMessage, ISecureMessage {

    private static final long serialVersionUID = -5795313247234236037L;
    private static final Logger log = Logger.getLogger(CPCVersionResponseMessage2.class.getName());
    /**
     * Covers every class met while decoding: the ArrayList of patches, each PatchFile, its byte[]
     * MD5, and Properties with its superclass Hashtable. Replacing the list with another List
     * type, or giving PatchFile a field of a new class type, would make fromBytes reject the
     * stream.
     */
    private static final Set<String> SERIALIZED_CLASSES = new HashSet<String>(Arrays.asList(ArrayList.class.getName(),
            PatchFile.class.getName(), byte[].class.getName(), Properties.class.getName(), Hashtable.class.getName()));

    private long version;
    private boolean patchRequired;

    /**
     * Serializable record of one patch's version, URL, MD5 bytes and size. Changing its
     * serialVersionUID makes streams written with the old value fail to decode.
     */
    public static class PatchFile implements Serializable {
        private static final long serialVersionUID = 3740304822476639967L;

        private final long version;
        private final String url;
        private final byte[] md5;
        private final long size;

        public PatchFile(long version, String url, byte[] md5, long size) {
            this.version = version;
            this.url = url;
            this.md5 = md5;
            this.size = size;
        }

        public long getVersion() {
            return this.version;
        }

        public long getSize() {
            return this.size;
        }

        public String getUrl() {
            return this.url;
        }

        /**
         * Returns the stored array itself, so changes made by the caller alter this patch.
         */
        public byte[] getMd5Bytes() {
            return this.md5;
        }

        @Override
        public String toString() {
            // Shows only the version, formatted by CPVersion.asString, so the message's toString
            // lists patch versions.
            return CPVersion.asString(this.version);
        }
    }

    private List<PatchFile> patches = new ArrayList<PatchFile>();
    private Properties properties = new Properties();

    public CPCVersionResponseMessage2() {
    }

    public CPCVersionResponseMessage2(long version) {
        this.version = version;
    }

    public long getVersion() {
        return this.version;
    }

    public boolean isPatchRequired() {
        return this.patchRequired;
    }

    public void setPatchRequired(boolean patchRequired) {
        this.patchRequired = patchRequired;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public void setProperty(String name, String value) {
        this.properties.setProperty(name, value);
    }

    /**
     * Returns the live list, so additions made through it bypass the version assertion in
     * addPatchFile.
     */
    public List<PatchFile> getPatchFiles() {
        return this.patches;
    }

    public void addPatchFile(long version, String url, MD5Value md5, long size) {
        // With assertions enabled, a version above CPVersion.getVersion() fails here; with
        // assertions disabled, any version is added.
        assert CPVersion.getVersion() >= version : "Attempt to add a patch newer than the current.";
        PatchFile pf = new PatchFile(version, url, md5.array(), size);
        this.patches.add(pf);
    }

    public void addPatchFile(PatchFile patch) {
        assert CPVersion.getVersion() >= patch.getVersion() : "Attempt to add a patch newer than the current.";
        this.patches.add(patch);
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
            serOut.writeBoolean(this.patchRequired);
            serOut.writeObject(this.patches);
            serOut.writeObject(this.properties);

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
            this.patchRequired = serIn.readBoolean();
            // The cast is unchecked, so element types are limited only by the class whitelist and
            // not by the generic type.
            this.patches = (List<PatchFile>) serIn.readObject();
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
                if (!SERIALIZED_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in version response message");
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
        buffer.append(", required=").append(this.patchRequired);
        buffer.append(", patches=").append(this.patches);
        buffer.append(", properties=").append(this.properties);
        buffer.append(" ]");
        return buffer.toString();
    }

}
