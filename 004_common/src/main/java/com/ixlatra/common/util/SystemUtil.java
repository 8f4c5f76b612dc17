/*
 * Reports this machine's name and launches external commands, logging problems instead of throwing
 * them. getComputerName takes the COMPUTERNAME environment variable first, then the local host
 * name, then "Unknown". executeCommand hands the command to cmd on Windows and to
 * SystemCommandRunner on other systems, and its boolean tells whether the launch finished without
 * an exception.
 */
package com.ixlatra.common.util;

import com.renrilin.io.FileUtility;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemUtil {

    private final static Logger log = Logger.getLogger(SystemUtil.class.getName());

    /**
     * When COMPUTERNAME holds a value it is returned as is, so on Windows the host name lookup is
     * never reached.
     */
    public static String getComputerName() {
        String name = System.getenv("COMPUTERNAME");
        if (!LangUtils.hasValue(name)) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                // A failed lookup is only logged, so the "Unknown" fallback below still applies.
                log.warning("Unable to determine host name. " + e.toString());
            }
            if (!LangUtils.hasValue(name)) {
                name = "Unknown";
            }
        }
        assert (name != null);
        return name;
    }

    /**
     * Execute the command with clearEnv set to true.
     * 
     * @param command
     * @param workingDir
     * @param async
     * @return status of command execution
     */
    public static boolean executeCommand(String command, File workingDir, boolean async) {
        return executeCommand(command, workingDir, async, true);
    }

    /**
     * Run the specified command in the specified working directory.
     * 
     * @param command
     * @param workingDir
     * @param async
     * @param clearEnv
     * @return true if the command was started, false if an exception occurred
     */
    public static boolean executeCommand(String command, File workingDir, boolean async, boolean clearEnv) {
        try {
            if (SystemProperties.isOs(Os.Windows)) {
                String path = ".";
                if (workingDir != null) {
                    path = workingDir.getAbsolutePath();
                }
                // "start /b" runs the command without opening a new console window; the async and
                // clearEnv flags play no part on this path, and the process handle is closed at
                // once, so true means only that the launch succeeded.
                com.jniwrapper.win32.process.Process p = ProcessUtil.execute("cmd /c start /b " + command, false, path);
                p.close();
                return true;
            } else {
                // Only relative commands are prefixed, for example "run.sh" with working directory
                // /opt/app becomes "/opt/app/run.sh".
                if (!command.startsWith("/")) {
                    // prefix relative commands with the working directory
                    if (workingDir != null) {
                        command = FileUtility.fixSeparators(workingDir.getAbsolutePath()) + "/" + command;
                    }
                }
                log.fine(command);
                if (async) {
                    new SystemCommandRunner(command, clearEnv).directory(workingDir).async(true).start();
                } else {
                    StringBuffer stdOut = new StringBuffer();
                    StringBuffer stdErr = new StringBuffer();
                    new SystemCommandRunner(command, clearEnv).directory(workingDir).stdOut(stdOut).stdErr(stdErr)
                        .start();
                    // The captured output is read once start returns, with stdout logged at info
                    // level and stderr at warning level.
                    String result = stdOut.toString();
                    if (LangUtils.hasValue(result)) {
                        log.info(command + "  (stdout)\n" + result);
                    }
                    result = stdErr.toString();
                    if (LangUtils.hasValue(result)) {
                        log.warning(command + "  (stderr)\n" + result);
                    }
                }
                return true;
            }
        } catch (Throwable e) {
            // Catching Throwable turns every failure, errors included, into a logged warning and a
            // false result.
            log.log(Level.WARNING, "Exception running command=" + command + ", " + e, e);
        }
        return false;
    }
}
