package com.renrilin.io;

/**
 * A {@link Control} that is also told of each unit of work done.
 */
public interface ProgressControl extends Control {

    public void increment() throws ControlException;
}
