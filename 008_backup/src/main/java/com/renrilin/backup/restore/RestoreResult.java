/*
 * Carries the outcome of one file restore: the requested output path, the path actually written if
 * one is set, and problem flags. The restore worker reports a file as done only when isOk is true.
 * Each problem setter also clears ok and nothing sets it back, so any recorded problem makes the
 * result a failure; ok can also start false through the two-argument constructor with every flag
 * clear.
 */
package com.renrilin.backup.restore;

/**
 * Simple result class for restore returns.  Used to set various flags of interest.
 */
public class RestoreResult {
    /**
     * Starts true; only the constructor and the problem setters change it.
     */
    private boolean ok = true;
    private final String outputPath;
    private String actualOutputPath; // May not necessarily be the same as the outputPath

    // Problem flags
    private boolean skippingUnsupportedFile;
    private boolean problemChecksumFailed;
    private boolean problemUnableToReplaceOriginal;
    private boolean problemUnknown;

    /**
     * A successful result with no problem flags set.
     */
    public RestoreResult(String outputPath) {
        this(true, outputPath);
    }
    
    public RestoreResult(boolean ok, String outputPath) {
        this.ok = ok;
        this.outputPath = outputPath;
    }

    public boolean isOk() {
        return ok;
    }


    /**
     * Returns the desired outputPath.  Not always the actualOutputPath.
     */
    public String getOutputPath()
    {
        return outputPath;
    }

    /**
     * Returns the actual outputPath used.
     */
    public String getActualOutputPath()
    {
        // Null until setActualOutputPath is called.
        return actualOutputPath;
    }

    /**
     * Sets the actual outputPath used.
     */
    public void setActualOutputPath( String actualOutputPath )
    {
        this.actualOutputPath = actualOutputPath;
    }
    
    public boolean isSkippingUnsupportedFile() {
        return skippingUnsupportedFile;
    }

    public void setSkippingUnsupportedFile() {
        // Clearing ok means a skipped unsupported file is reported as a failed restore.
        ok = false;
        skippingUnsupportedFile = true;
    }

    public boolean isProblemChecksumFailed() {
        return problemChecksumFailed;
    }

    public void setProblemChecksumFailed() {
        ok = false;
        problemChecksumFailed = true;
    }

    public boolean isProblemUnableToReplaceOriginal() {
        return problemUnableToReplaceOriginal;
    }

    public void setProblemUnableToReplaceOriginal() {
        ok = false;
        problemUnableToReplaceOriginal = true;
    }

    public boolean isProblemUnknown() {
        return problemUnknown;
    }

    public void setProblemUnknown() {
        ok = false;
        problemUnknown = true;
    }

    @Override
    public String toString() {
        // Lists every field, so unset paths appear as null.
        StringBuilder b = new StringBuilder();
        b.append("RestoreResult[");
        b.append("ok = ").append(ok);
        b.append(", outputPath = ").append(outputPath);
        b.append(", actualOutputPath = ").append(actualOutputPath);
        b.append(", skippingUnsupportedFile = ").append(skippingUnsupportedFile);
        b.append(", problemChecksumFailed = ").append(problemChecksumFailed);
        b.append(", problemUnableToReplaceOriginal = ").append(problemUnableToReplaceOriginal);
        b.append(", problemUnknown = ").append(problemUnknown);
        b.append("]");
        return b.toString();
    }
}
