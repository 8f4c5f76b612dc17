/*
 * Builds RhinoPacScriptParser instances over inline script strings and calls evaluate with a URL
 * and host. The results show which branch of each script was taken, and bad scripts must throw
 * ProxyEvaluationException.
 */
package com.renrilin.messaging.proxy.pac.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lorbetec.net.proxy.pac.parser.ProxyEvaluationException;

import org.junit.Test;

/**
 * The Rhino parser runs a PAC script with the PAC helper functions, and reports a bad script as a
 * ProxyEvaluationException.
 */
public class RhinoPacScriptParserTest {

	private static RhinoPacScriptParser parser(final String script) throws Exception {
		// The source just hands back the script string it closes over.
		return new RhinoPacScriptParser(new PacScriptSource() {
			public String getScriptContent() {
				return script;
			}
		});
	}

	@Test
	public void helperFunctionsDecide() throws Exception {
		RhinoPacScriptParser p = parser("function FindProxyForURL(url, host) {\n"
				+ "  if (localHostOrDomainIs(host, \"www.intranet.test\") && isInNet(\"10.1.2.3\", \"10.0.0.0\", \"255.0.0.0\")"
				+ " && dnsDomainLevels(host) == 0) return \"DIRECT\";\n"
				+ "  if (shExpMatch(url, \"*.example.test:?43\")) return \"PROXY p.test:3128\";\n"
				+ "  return \"PROXY q.test:1\";\n}");
		assertEquals("DIRECT", p.evaluate("www:80", "www"));
		// In "*.example.test:?43" the ? takes the single "4" of port 443.
		assertEquals("PROXY p.test:3128", p.evaluate("a.example.test:443", "a.example.test"));
		// Port 80 cannot match ":?43", so evaluation falls through to the last return.
		assertEquals("PROXY q.test:1", p.evaluate("a.example.test:80", "a.example.test"));
	}

	@Test
	public void dateRangeOrdersYearThenMonthThenDay() throws Exception {
		RhinoPacScriptParser p = parser("function FindProxyForURL(url, host) {\n"
				+ "  return dateRange(31, \"DEC\", 1990, 1, \"JAN\", 2090) ? \"DIRECT\" : \"PROXY p.test:1\";\n}");
		assertEquals("DIRECT", p.evaluate("a.test:80", "a.test"));
	}

	@Test
	public void badScriptThrows() throws Exception {
		try {
			// A syntax error must throw.
			parser("function FindProxyForURL(url, host) { return ( ; }").evaluate("a.test:80", "a.test");
			fail("no exception");
		} catch (ProxyEvaluationException e) {
			// expected
		}
		try {
			// A script that parses but defines no FindProxyForURL must throw too.
			parser("var x = 1;").evaluate("a.test:80", "a.test");
			fail("no exception");
		} catch (ProxyEvaluationException e) {
			// expected
		}
	}
}
