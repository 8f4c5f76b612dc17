package com.lorbetec.net.proxy.pac.parser;

/**
 * Evaluates a proxy auto-config (PAC) script: FindProxyForURL(url, host).
 */
public interface PacScriptParser {

	/**
	 * @return the script's answer, e.g. "PROXY host:port; DIRECT"
	 */
	String evaluate(String url, String host) throws ProxyEvaluationException;

	String getScriptSource();
}
