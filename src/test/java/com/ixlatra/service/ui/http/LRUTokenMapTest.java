package com.ixlatra.service.ui.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LRUTokenMapTest {

    @Test
    public void dropsTheTokenUsedLongestAgoNotTheOldest() {
        LRUTokenMap map = new LRUTokenMap();
        for (int i = 0; i < LRUTokenMap.MAX_TOKENS; i++) {
            map.put("t" + i, i);
        }
        // the first token is still in use, so the second one is the least recently used
        assertTrue(map.touch("t0", 100));
        map.put("new", 101);
        assertTrue(map.touch("t0", 102));
        assertFalse(map.touch("t1", 103));
        assertTrue(map.touch("new", 104));
        assertTrue(map.remove("new"));
        assertFalse(map.touch("new", 105));
    }
}
