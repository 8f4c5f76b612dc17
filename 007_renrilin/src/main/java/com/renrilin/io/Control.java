package com.renrilin.io;

/**
 * Checked now and then by long work: may pause it (throttle) or stop it by throwing.
 */
public interface Control {

    public void check() throws ControlException;
}
