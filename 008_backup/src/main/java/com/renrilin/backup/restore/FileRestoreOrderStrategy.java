package com.renrilin.backup.restore;

import com.renrilin.setting.SettingDefinition;

/**
 * The order a restore sends files in, stored in the settings by id.
 */
public enum FileRestoreOrderStrategy {
	/** The order of the archive's manifest: folders before their children. */
	MANIFEST_ORDER(0);

	/** The setting that holds the id of the strategy of a restore asked for over the network. */
	public static final SettingDefinition<Integer> REMOTE_RESTORE_STRATEGY = new SettingDefinition<Integer>(
			"restore.remoteRestoreStrategy", MANIFEST_ORDER.id) {
		@Override
		public Integer parse(String text) {
			try {
				return Integer.valueOf(text.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	};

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
