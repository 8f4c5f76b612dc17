/*
 * Holds a Control and a data file for analysis. init does nothing, so an instance is ready once
 * constructed.
 */
package com.renrilin.backup.handler.context;

import com.renrilin.io.Control;

import java.io.File;
import java.io.IOException;

public class AnalyzeContext extends Context {

    protected File dataFile;

    public AnalyzeContext(Control control, File dataFile) {
        super(control);
        this.dataFile = dataFile;
    }

    public void init() throws IOException {}

    public File getDataFile() {
        return dataFile;
    }
}
