package com.renrilin.os.win.vss;

import java.io.File;
import java.util.Collection;
import java.util.Set;

/**
 * A set of Windows shadow copies (one per volume) taken at one moment, through which files in use
 * can be read. Paths map into the shadows only while the set is open.
 */
public interface IVolumeShadowSet
{
	public boolean isAvailable();

	/**
	 * Takes shadow copies of the given volumes (e.g. "C:\\").
	 * 
	 * @return true when at least one volume is shadowed
	 */
	public boolean open(String... volumes);

	public boolean open(Collection<String> volumes);

	public boolean isOpen();

	/**
	 * @return the time the set was opened, 0 while closed
	 */
	public long getTimestamp();

	/**
	 * Deletes the set's shadow copies.
	 */
	public void close();

	/**
	 * Deletes the shadow copies with the given ids.
	 */
	public void deleteShadowCopies(Set<String> guids);

	/**
	 * @return the device of the shadow of the path's drive, or null
	 */
	public String getShadowVolume(String path);

	/**
	 * @return the path of the file inside the shadow, or null when its drive isn't shadowed
	 */
	public String getPath(String file);

	public File getFile(File file);

	public VolumeShadowFile getVolumeShadowFile(File file);
}
