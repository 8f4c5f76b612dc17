package com.renrilin.bplusj;

import java.io.IOException;

/**
 * Thrown by open when the index file was found unusable (not committed or damaged) and was cleared; the index is
 * empty and open after this, and its owner must rebuild what it held.
 */
public class BplusTreeCleared extends IOException {
    private static final long serialVersionUID = -6004418932281049533L;

    public BplusTreeCleared(String message) {
        super(message);
    }
}
