package com.lorbetec.net.proxy.pac.parser;

import java.util.Map;

/**
 * Runs a JavaScript source with the given globals, within limits.
 */
public interface JavaScriptSandbox {

	/**
	 * @return the value of the script's last expression, as a string
	 */
	String evaluate(String scriptSource, Map<String, Object> bindings);
}
