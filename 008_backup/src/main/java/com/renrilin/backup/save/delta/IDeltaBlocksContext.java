package com.renrilin.backup.save.delta;

import com.renrilin.backup.save.Duration;
import com.renrilin.io.Control;

/**
 * What a save hands its delta stream: the data of the file being saved (for the block handler), a
 * check that stops the save once its queue stops, and where the delta time is counted.
 */
public interface IDeltaBlocksContext extends Control {

	Object getData();

	Duration getDeltaDuration();
}
