package com.ixlatra.service.ui.http;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The auth tokens handed to the local UIs, each with the time it was last used. Kept in the
 * service model; when full, the token used longest ago is dropped.
 */
public class LRUTokenMap implements Serializable {

    private static final long serialVersionUID = -3527408735118815937L;

    public static final int MAX_TOKENS = 64;

    private final Tokens tokens = new Tokens();

    /**
     * Token to the time it was last used, in the order of use.
     */
    private static final class Tokens extends LinkedHashMap<String, Long> {
        private static final long serialVersionUID = 6069716436245046343L;

        Tokens() {
            super(16, 0.75f, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MAX_TOKENS;
        }
    }

    public synchronized void put(String token, long now) {
        tokens.put(token, now);
    }

    /**
     * @return true if the token is known; it then counts as used now
     */
    public synchronized boolean touch(String token, long now) {
        if (token == null || !tokens.containsKey(token)) {
            return false;
        }
        tokens.put(token, now);
        return true;
    }

    public synchronized boolean remove(String token) {
        return tokens.remove(token) != null;
    }

    public synchronized int size() {
        return tokens.size();
    }
}
