/*
 * Starts Windows command lines through JNIWrapper's native process API and reports the current
 * process id, as static helpers that share no state. execute builds a windowless, non-blocking
 * process. getProcessID falls back to 0 outside Windows or on error. main points the native loader
 * at a library folder, then runs execute once.
 */
package com.renrilin.os.win.process;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.win32.process.CurrentProcess;
import com.jniwrapper.win32.process.ProcessOptions;
import com.jniwrapper.win32.process.StartupInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessUtil
{

    private static final Logger log = Logger.getLogger(ProcessUtil.class.getName());

    /**
     * commandLine is passed with no separate application name, child is passed to the constructor
     * unchanged, and currentDir becomes the new process's working directory.
     */
    public static com.jniwrapper.win32.process.Process execute(String commandLine, boolean child, String currentDir)
    {
        ProcessOptions options = new ProcessOptions();
        options.setSynchronize(false); // doesn't wait for process to exit
        options.setNoWindow(true); // no console window created
        options.setDefaultErrorMode(true); // runs in default error mode
        com.jniwrapper.win32.process.Process p = new com.jniwrapper.win32.process.Process(null, commandLine, null, null, child,
            options, null, currentDir, new StartupInfo());
        return p;
    }

    public static long getProcessID()
    {
        // The result stays 0 when the OS is not Windows or when the native call throws.
        long pid = 0;
        if (SystemProperties.isOs(Os.Windows))
        {
            try
            {
                CurrentProcess cp = new CurrentProcess();
                pid = cp.getProcessID();
            }
            catch (Exception e)
            {
                log.log(Level.WARNING, "Exception getting process id! " + e, e);
            }
        }
        return pid;
    }

    public static void main(String[] args)
    {
        System.out.println("start");
        // This path must be added before the first JNIWrapper call in execute.
        DefaultLibraryLoader.getInstance().addPath("../com.jniwrapper.jniwrap/bin");
        try
        {
            String cmd = "cmd /c start /b test.bat arg1 > test.log";
            System.out.println("cmd=" + cmd);
            ProcessUtil.execute(cmd, false, "test");
            // Pauses 250 ms after the launch before the JVM is made to exit.
            Thread.sleep(250);
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        System.out.println("end");
        System.exit(0);
    }

}
