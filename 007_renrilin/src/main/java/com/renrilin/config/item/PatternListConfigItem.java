/*
 * Holds a PatternList as a config value and forwards adding, clearing, replacing and matching
 * patterns to it. Every method is synchronized on the item, so edits and matches made through one
 * item run one at a time, and every edit first marks the item overwritten.
 */
package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.PatternList;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Wrapper config item that handles {@link PatternList}'s.
 */
public class PatternListConfigItem extends ConfigItem<PatternList> {
	private static final long serialVersionUID = -1351890166859743386L;

	public PatternListConfigItem() {
		super(new PatternList());
	}

	synchronized public void addPattern(Pattern pattern) {
		super.setOverwritten(true);
		super.getValue().addPattern(pattern);
	}

	synchronized public void addPattern(String regex) {
		super.setOverwritten(true);
		super.getValue().addPattern(regex);
	}

	synchronized public void addPatterns(PatternList another) {
		super.setOverwritten(true);
		super.getValue().addPatterns(another);
	}

	synchronized public void clear() {
		super.setOverwritten(true);
		super.getValue().clear();
	}

	/**
	 * Matching only reads the list, so unlike the edit methods it leaves the overwritten flag as
	 * it is.
	 */
	synchronized public boolean match(File file) {
		return super.getValue().match(file);
	}

	synchronized public boolean match(String str) {
		return super.getValue().match(str);
	}

	synchronized public void setPatterns(String patternList) {
		super.setOverwritten(true);
		super.getValue().setPatterns(patternList);
	}
	
	synchronized public void setPatterns(String[] patterns) {
		super.setOverwritten(true);
		super.getValue().setPatterns(patterns);
	}
}
