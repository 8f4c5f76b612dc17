package com.renrilin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PatternListTest {

	@Test
	public void listIsSplitWithTheDelimiterGivenToTheConstructor() {
		PatternList list = new PatternList(".*/my docs/.*|.*\\.tmp", "\\|");
		assertEquals(Arrays.asList(".*/my docs/.*", ".*\\.tmp"), list.getPatternStrings());
		assertTrue(list.match("/home/me/my docs/a.txt"));
	}
}
