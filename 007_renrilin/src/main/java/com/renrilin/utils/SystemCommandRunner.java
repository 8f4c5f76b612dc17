package com.renrilin.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Runs an operating system command. Unless async, start waits for it to end and gathers its
 * standard output and error into the given buffers.
 */
public class SystemCommandRunner {
	private final String[] command;
	private boolean clearEnv;
	private File directory;
	private boolean async;
	private Appendable stdOut;
	private Appendable stdErr;

	public SystemCommandRunner(String[] command) {
		this.command = command;
	}

	/**
	 * The command line is split at whitespace; clearEnv starts the command with an empty environment.
	 */
	public SystemCommandRunner(String command, boolean clearEnv) {
		StringTokenizer st = new StringTokenizer(command);
		this.command = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			this.command[i] = st.nextToken();
		}
		this.clearEnv = clearEnv;
	}

	public SystemCommandRunner directory(File directory) {
		this.directory = directory;
		return this;
	}

	public SystemCommandRunner async(boolean async) {
		this.async = async;
		return this;
	}

	public SystemCommandRunner stdOut(Appendable stdOut) {
		this.stdOut = stdOut;
		return this;
	}

	public SystemCommandRunner stdErr(Appendable stdErr) {
		this.stdErr = stdErr;
		return this;
	}

	/**
	 * @return the exit code, or 0 for an async command (which is left running)
	 */
	public int start() throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(command);
		if (directory != null) {
			pb.directory(directory);
		}
		if (clearEnv) {
			pb.environment().clear();
		}
		if (async) {
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
			pb.start();
			return 0;
		}
		Process p = pb.start();
		p.getOutputStream().close();
		Thread err = new Thread(() -> gather(p.getErrorStream(), stdErr), "SystemCommandRunner-err");
		err.setDaemon(true);
		err.start();
		gather(p.getInputStream(), stdOut);
		int rc = p.waitFor();
		err.join();
		return rc;
	}

	private static void gather(InputStream in, Appendable out) {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (out != null) {
					synchronized (out) {
						out.append(line).append('\n');
					}
				}
			}
		} catch (IOException e) {
			// the stream closes when the process ends
		}
	}
}
