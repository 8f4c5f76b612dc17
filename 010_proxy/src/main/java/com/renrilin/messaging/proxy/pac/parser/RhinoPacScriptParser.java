/*
 * Runs a PAC script's FindProxyForURL in Rhino. The script text is read once, from its source, in
 * the constructor. Each evaluate call builds a fresh scope and binds every PacScriptMethods helper
 * as a PacFunction. It then runs the whole script and calls the function with the url and host.
 * PacFunction converts the values passed between JavaScript and the Java helpers.
 */
package com.renrilin.messaging.proxy.pac.parser;

import com.lorbetec.net.proxy.pac.parser.PacScriptMethods;
import com.lorbetec.net.proxy.pac.parser.PacScriptParser;
import com.lorbetec.net.proxy.pac.parser.ProxyEvaluationException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.IOException;

/**
 * Evaluates a PAC script with Rhino, with the PAC helper functions of PacScriptMethods defined.
 */
public class RhinoPacScriptParser implements PacScriptParser {

	private static final String PROXY_FUNCTION_NAME = "FindProxyForURL";

	private final String source;

	public RhinoPacScriptParser(PacScriptSource source) throws IOException {
		// The text is read only here, so later changes to the source are not seen by this parser.
		this.source = source.getScriptContent();
	}

	public String evaluate(String url, String host) throws ProxyEvaluationException {
		Context cx = Context.enter();
		try {
			// A new scope per call keeps globals set by one evaluation out of the next.
			ScriptableObject scope = cx.initSafeStandardObjects();
			for (String name : PacScriptMethods.NAMES) {
				// DONTENUM keeps the helpers out of for-in enumeration of the global scope.
				scope.defineProperty(name, new PacFunction(name), ScriptableObject.DONTENUM);
			}
			cx.evaluateString(scope, source, "pac", 1, null);
			Object f = scope.get(PROXY_FUNCTION_NAME, scope);
			// This also catches a script that never defines the name, where Rhino returns
			// NOT_FOUND.
			if (!(f instanceof org.mozilla.javascript.Function)) {
				throw new ProxyEvaluationException("Script source is missing function " + PROXY_FUNCTION_NAME + "(url, host)");
			}
			Object result = ((org.mozilla.javascript.Function) f).call(cx, scope, scope, new Object[] { url, host });
			return Context.toString(result);
		} catch (RhinoException e) {
			throw new ProxyEvaluationException("Error while executing PAC script: " + e.getMessage(), e);
		} finally {
			Context.exit();
		}
	}

	public String getScriptSource() {
		return source;
	}

	@Override
	public String toString() {
		return "RhinoPacScriptParser [source=" + source + "]";
	}

	/**
	 * A PAC helper function for Rhino; JavaScript values are passed on as String, Double or
	 * Boolean.
	 */
	private static final class PacFunction extends BaseFunction {
		private static final long serialVersionUID = 1L;

		private final String name;

		PacFunction(String name) {
			this.name = name;
		}

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			Object[] javaArgs = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				Object a = args[i];
				// Numbers and booleans pass through unchanged; anything else, including undefined,
				// is passed as its JavaScript string form.
				javaArgs[i] = (a instanceof Number || a instanceof Boolean) ? a : Context.toString(a);
			}
			Object result = PacScriptMethods.call(name, javaArgs);
			// Integer results are handed back as Double, the number type Rhino uses, so 3 comes
			// back as 3.0.
			return result instanceof Integer ? Double.valueOf(((Integer) result).doubleValue()) : result;
		}

		@Override
		public String getFunctionName() {
			return name;
		}
	}
}
