/*
 * Reads a PAC script from a file and evaluates it for a target location to get an ordered list of
 * proxy host:port strings. Each getProxies call reloads the file and picks a script engine:
 * javax.script when a JavaScript engine can be found, otherwise Rhino. It then evaluates the
 * script with the target's full address and address, and parses the returned text. Any exception
 * along the way yields an empty list instead of propagating.
 */
package com.renrilin.messaging.proxy.pac;

import com.lorbetec.net.proxy.pac.parser.JavaxPacScriptParser;
import com.lorbetec.net.proxy.pac.parser.PacScriptParser;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.proxy.pac.parser.FilePacScriptSource;
import com.renrilin.messaging.proxy.pac.parser.PacScriptSource;
import com.renrilin.messaging.proxy.pac.parser.RhinoPacScriptParser;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ProxyAutoConfig {

    private static final String PROXY_RULE_KEY = "PROXY";
    private static final Logger log = LoggerFactory.getLogger(ProxyAutoConfig.class);

    private final File pacFile;

    public ProxyAutoConfig(File pacFile) {
        this.pacFile = pacFile;
    }

    public List<String> getProxies(ILocation target) throws Exception  {
        try {
            PacScriptSource scriptSource = new FilePacScriptSource(this.pacFile);
            // A null parser from getScriptParser or a null result from evaluate also ends in the
            // catch below, giving an empty list.
            String result = getScriptParser(scriptSource).evaluate(target.getFullAddress(), target.getAddress());
            return parseResult(result);
        } catch (Exception ex) {
            log.error("Exception evaluating PAC file, will return empty proxy list:", ex);
            return new ArrayList<String>();
        }
    }

    /**
     * The PAC parser returns a single string with multiple proxy definitions separated by semicolon.
     * Format of a proxy definiton is:
     * PROXY <host1>:<port1>
     */
    private List<String> parseResult(String result) {
        List<String> proxyAddrs = new ArrayList<String>();

        // Example: "PROXY a:80; DIRECT; PROXY b:8080" splits into three rules; the first and third
        // yield a:80 and b:8080, while DIRECT has one token and is dropped.
        StringTokenizer rules = new StringTokenizer(result, ";");
        while(rules.hasMoreTokens()) {
            String pacRule = rules.nextToken();
            pacRule = pacRule.trim();
            StringTokenizer ruleParts = new StringTokenizer(pacRule, " ");
            //we are expecting exactly 2 parts. Right now we are only looking for the 'PROXY' definition
            if(ruleParts.countTokens() == 2) {
                String ruleType = ruleParts.nextToken();
                // The match is case-sensitive, so a lowercase keyword or another two-part type
                // such as SOCKS is ignored.
                if(ruleType.equals(PROXY_RULE_KEY)) {
                    proxyAddrs.add(ruleParts.nextToken());
                }
            }
        }
        return proxyAddrs;
    }

    /**
     * Tries javax.script first, else Rhino.
     */
    private PacScriptParser getScriptParser(PacScriptSource source) {
        try {
            if(isJavaxScriptingAvailable()) {
                log.debug("Using javax.script JavaScript engine.");
                // The javax parser receives the script text, while the Rhino parser receives the
                // source object itself.
                return new JavaxPacScriptParser(source.getScriptContent());
            }
            log.debug("Using Rhino JavaScript engine.");
            return new RhinoPacScriptParser(source);
        } catch(Exception e) {
            log.error("PAC parser error.", e);
        }
        // Returned on any construction error; getProxies then fails on the null parser and returns
        // an empty list.
        return null;
    }

    /**
     * Check for a javascript parser by class name and method. No class/method ==> Java library not available.
     */
    private boolean isJavaxScriptingAvailable() {
        Object engine = null;
        try {
            Class<?> managerClass = Class.forName("javax.script.ScriptEngineManager");
            Method m = managerClass.getMethod("getEngineByMimeType", new Class[] { String.class });
            // Looking the class up by name means engine stays null, and the method returns false,
            // when the class, the method or an engine for text/javascript is unavailable.
            engine = m.invoke(managerClass.newInstance(), "text/javascript");
        }
        catch (ClassNotFoundException e) {}
        catch (NoSuchMethodException e) {}
        catch (IllegalAccessException e) {}
        catch (InvocationTargetException e) {}
        catch (InstantiationException e) {}
        return (engine != null);
    }
}
