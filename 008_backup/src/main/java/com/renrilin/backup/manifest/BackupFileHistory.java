/*
 * Pairs a SecureBackupFile with an optional FileHistory and turns the pair into one byte array and
 * back. toBytes writes the file's bytes, then the history's bytes. The ByteBuffer constructor
 * reads the file first and treats whatever bytes are left as the history. A row with no trailing
 * bytes has a null history.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Represents a 'row' of data - a SBF and an optional FH.
 */
public class BackupFileHistory implements Serializable
{
	private static final long serialVersionUID = -5836679468960720591L;

	private final SecureBackupFile backupFile;
	private final FileHistory fileHistory;
	
	public BackupFileHistory(SecureBackupFile backupFile, FileHistory fileHistory)
	{
		this.backupFile = backupFile;
		this.fileHistory = fileHistory;
	}
	
	public BackupFileHistory(ByteBuffer buf) throws Exception
	{
		this.backupFile = new SecureBackupFile(buf);
		// The bytes the SecureBackupFile constructor leaves unread are the FileHistory, matching
		// the file-then-history layout that toBytes writes.
		int remaining = buf.remaining();
		if ( remaining > 0 )
		{
			byte[] fhdata = new byte[remaining];
			buf.get( fhdata );
			this.fileHistory = new FileHistory(fhdata);
		}
		else
		{
			// With no trailing bytes there is no history. This assertion runs only when assertions
			// are enabled, and it expects only a removed file to be stored that way.
			assert (backupFile.isRemoved());
			fileHistory = null;
		}
	}

	public SecureBackupFile getBackupFile()
	{
		return backupFile;
	}

	public FileHistory getFileHistory()
	{
		return fileHistory;
	}
	
	public byte[] toBytes() throws IOException
	{
		byte[] bfBytes = backupFile.toBytes();
		// A null history adds an empty buffer, so the row is just the file bytes and reads back
		// with a null history.
		ByteBuffer fhBytes = fileHistory != null ? fileHistory.toBytes() : ByteBuffer.allocate(0);
		// SBF + FH
		ByteBuffer buf = ByteBuffer.allocate(bfBytes.length + fhBytes.remaining());
		buf.put(bfBytes).put(fhBytes);
		return buf.array();
	}
	
	public static void main(String[] args) throws Exception
	{
		// Round-trips a removed-file row that has no history through toBytes and the ByteBuffer
		// constructor.
		SecureBackupFile s = new SecureBackupFile(IBackupFile.REMOVED_FILE_ID, IBackupFile.REMOVED_FILE_ID, (byte)1, new byte[0]);
		BackupFileHistory bfh = new BackupFileHistory(s, null);
		byte[] bytes = bfh.toBytes();
		BackupFileHistory after = new BackupFileHistory(ByteBuffer.wrap(bytes));
		System.out.println("after=" + after);
	}
}
