/*
 * Holds a PathSet as a config value and marks the item overwritten before each edit made through
 * it. convertVariables arms a one-shot substitution: the next setValue on an unlocked item passes
 * the incoming set and the stored user home to PathSetVariables.replaceVariables, then disarms.
 */
package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathSetVariables;

/**
 * Wrapper config item that handles {@link PathSet}'s.  Can be set to convert variables.  See {@link #convertVariables(String)}
 */
public class PathSetConfigItem extends ConfigItem<PathSet> {
	private static final long serialVersionUID = -6756882395707728054L;
	private boolean convertVariables;
	private String userHome;

	public PathSetConfigItem() {
		super(new PathSet());
	}

	public boolean addPath(Path path) {
		super.setOverwritten(true);
		return super.getValue().addPath(path);
	}

	public boolean removePath(Path path) {
		super.setOverwritten(true);
		path.setSelected(false);
		return super.getValue().addPath(path);
	}

	public boolean isEmpty() {
		return super.getValue() == null || super.getValue().isEmpty();
	}

	public void clear() {
		super.setOverwritten(true);
		super.getValue().clear();
	}
	
	public void convertVariables(String userHome) {
		convertVariables = true;
		this.userHome = userHome;
	}

	@Override
	public ConfigItem<PathSet> setValue(PathSet value) {
		// A locked item leaves the flag and the user home armed, so the replacement waits for a
		// later unlocked setValue.
		if (convertVariables && !super.isLocked()) {
			PathSetVariables.replaceVariables(value, userHome);
			convertVariables = false;
			userHome = null;
		}
		return super.setValue(value);
	}

}
