package com.renrilin.backup.restore;

/**
 * The order a restore sends files in, stored in the settings by id.
 */
public enum FileRestoreOrderStrategy {
	/** The order of the archive's manifest: folders before their children. */
	MANIFEST_ORDER(0);

	private final int id;

	private FileRestoreOrderStrategy(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * The strategy with the id; MANIFEST_ORDER for null or an unknown id.
	 */
	public static FileRestoreOrderStrategy fromId(Integer id) {
		if (id != null) {
			for (FileRestoreOrderStrategy s : values()) {
				if (s.id == id.intValue()) {
					return s;
				}
			}
		}
		return MANIFEST_ORDER;
	}
}
