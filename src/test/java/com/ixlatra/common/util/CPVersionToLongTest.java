/*
 * Checks the exit code and printed output of the version tool, once for a valid build date and
 * once for a call with too many arguments.
 */
package com.ixlatra.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPVersion;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the command line tool in its own JVM, since a wrong call ends with System.exit(1).
 */
public class CPVersionToLongTest {

    /**
     * Starts the tool with the running JVM's java binary and class path, and merges its error
     * stream into the output. Returns the exit code and the whole output as two strings. A run
     * longer than 20 seconds fails the test.
     */
    private static String[] run(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("java.class.path"), CPVersionToLong.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        assertTrue("tool did not end", p.waitFor(20, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(p.exitValue()), out };
    }

    @Test
    public void printsTheVersionOfABuildDate() throws Exception {
        String[] result = run("2008-12-22T23:13:12:002+0000");
        // The output must equal the number exactly, so the tool may print nothing else, not even a
        // line break.
        assertEquals("0", result[0]);
        // the same date is the version this build reports
        assertEquals(String.valueOf(CPVersion.getVersion()), result[1]);
    }

    @Test
    public void wrongArgumentsPrintUsage() throws Exception {
        String[] result = run("2008-12-22", "extra");
        assertEquals("1", result[0]);
        assertTrue(result[1], result[1].startsWith("Usage: java " + CPVersionToLong.class.getName()));
    }
}
