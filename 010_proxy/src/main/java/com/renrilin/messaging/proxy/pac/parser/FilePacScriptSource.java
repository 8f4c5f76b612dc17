/*
 * Supplies PAC script text from a file. The whole file is reread on each getScriptContent call, so
 * the next caller sees later edits.
 */
package com.renrilin.messaging.proxy.pac.parser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A PAC script read from a file, on each call.
 */
public class FilePacScriptSource implements PacScriptSource {

	private final File scriptFile;

	public FilePacScriptSource(File scriptFile) {
		this.scriptFile = scriptFile;
	}

	public String getScriptContent() throws IOException {
		// Bytes are decoded as UTF-8. A missing or unreadable file throws IOException.
		return new String(Files.readAllBytes(scriptFile.toPath()), StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return "FilePacScriptSource[" + scriptFile + "]";
	}
}
