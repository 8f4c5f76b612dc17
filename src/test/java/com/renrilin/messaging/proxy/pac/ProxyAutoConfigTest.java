/*
 * Writes PAC scripts to temporary files and asks ProxyAutoConfig for the proxies of one location.
 * The tests run only when the GraalVM JavaScript language is present and are skipped otherwise.
 */
package com.renrilin.messaging.proxy.pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.messaging.Location;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.graalvm.polyglot.Engine;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ProxyAutoConfig evaluates a PAC file: DIRECT for one host, proxies for another, and an empty list
 * when the script is bad.
 */
public class ProxyAutoConfigTest {

	/**
	 * Plain host names and hosts under .intranet.test get DIRECT, hosts matching *.example.test
	 * get two proxies and then DIRECT, and everything else gets DIRECT.
	 */
	static final String SCRIPT = "function FindProxyForURL(url, host) {\n"
			+ "  if (isPlainHostName(host) || dnsDomainIs(host, \".intranet.test\")) return \"DIRECT\";\n"
			+ "  if (shExpMatch(host, \"*.example.test\")) return \"PROXY proxy1.test:8080; PROXY proxy2.test:3128; DIRECT\";\n"
			+ "  return \"DIRECT\";\n" + "}\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The PAC parser runs scripts in the GraalVM sandbox, which needs the GraalVM JavaScript
	 * language on the class path.
	 */
	@Before
	public void needsGraalJavaScript() {
		boolean js;
		// The engine is closed by try-with-resources, and a RuntimeException from creating it
		// counts as no JavaScript.
		try (Engine engine = Engine.create()) {
			js = engine.getLanguages().containsKey("js");
		} catch (RuntimeException e) {
			js = false;
		}
		// A false assumption marks the test skipped rather than failed.
		Assume.assumeTrue("GraalVM JavaScript is not on the class path", js);
	}

	private ProxyAutoConfig pac(String script) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
		return new ProxyAutoConfig(file);
	}

	@Test
	public void directForOneHostProxiesForAnother() throws Exception {
		ProxyAutoConfig pac = pac(SCRIPT);
		// DIRECT yields an empty list. The proxy entries come back in script order without their
		// "PROXY " prefix, and the trailing DIRECT is dropped.
		assertTrue(pac.getProxies(new Location("files.intranet.test", 443)).isEmpty());
		assertEquals(Arrays.asList("proxy1.test:8080", "proxy2.test:3128"),
				pac.getProxies(new Location("www.example.test", 4242)));
	}

	@Test
	public void badScriptGivesNoProxies() throws Exception {
		// The stray "+;" is a syntax error, and getProxies must answer with an empty list rather
		// than throw.
		ProxyAutoConfig pac = pac("function FindProxyForURL(url, host) { return \"PROXY a.test:1\" +; }");
		assertTrue(pac.getProxies(new Location("www.example.test", 4242)).isEmpty());
	}
}
