/*
 * Base for handler contexts. It keeps one Control, fixed at construction and readable only by
 * subclasses, and leaves init to them.
 */
package com.renrilin.backup.handler.context;

import com.renrilin.io.Control;

import java.io.IOException;

public abstract class Context {

    private final Control control;

    public Context(Control control) {
        this.control = control;
    }

    protected final Control getControl() {
        return control;
    }

    public abstract void init() throws IOException;

}
