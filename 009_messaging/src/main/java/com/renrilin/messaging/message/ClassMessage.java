package com.renrilin.messaging.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells the other end which class a remote id stands for, before the first message of that type
 * is sent. It is the one type every session knows from the start.
 */
public class ClassMessage extends Message {
	private static final long serialVersionUID = 5230911624563310386L;

	private static final Logger log = Logger.getLogger(ClassMessage.class.getName());

	private long typeId;

	private String typeName;

	public ClassMessage() {
	}

	public ClassMessage(long typeId, Class<?> type) {
		this.typeId = typeId;
		this.typeName = type.getName();
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	/**
	 * The remote id of the announced type.
	 */
	public long getTypeId() {
		return typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	/**
	 * The announced class, or null if it cannot be loaded here.
	 */
	public Class<?> getType() {
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			return Class.forName(typeName, false, loader != null ? loader : ClassMessage.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			log.log(Level.WARNING, "Unknown message class " + typeName + " for typeId " + typeId);
			return null;
		}
	}

	@Override
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeLong(typeId);
			out.writeUTF(typeName);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void fromBytes(byte[] bytes) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			typeId = in.readLong();
			typeName = in.readUTF();
		} catch (IOException e) {
			throw new IllegalArgumentException("Bad ClassMessage bytes", e);
		}
	}

	@Override
	public int length() {
		return 10 + (typeName == null ? 0 : typeName.length());
	}

	@Override
	public String toString() {
		return "ClassMessage[" + typeId + "=" + typeName + "]";
	}
}
