/*
 * Implements the PAC helper functions in Java for two kinds of caller: call(name, args) maps a
 * function name to its static method, turning missing or null arguments into empty strings, and
 * the PacFunction subclasses turn Graal Values into plain Java objects before going through call.
 * The host functions resolve through InetAddress, shExpMatch turns a glob into a regex, and the
 * three range functions read the clock, local or GMT when the last argument says so, and compare
 * with wrap-around.
 */
package com.lorbetec.net.proxy.pac.parser;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * The helper functions a PAC script may call (isPlainHostName, dnsDomainIs, shExpMatch, isInNet,
 * dateRange...). Each nested class is one function for the Graal sandbox; call(name, args) serves
 * any other script engine.
 */
public final class PacScriptMethods {

	/** The names of all the helper functions. */
	public static final List<String> NAMES = Arrays.asList("dateRange", "dnsDomainIs", "dnsDomainLevels",
			"dnsResolve", "isInNet", "isPlainHostName", "isResolvable", "localHostOrDomainIs", "myIpAddress",
			"shExpMatch", "timeRange", "weekdayRange");

	/**
	 * Index 0 is Sunday so it lines up with Calendar.DAY_OF_WEEK minus one.
	 */
	private static final List<String> DAYS = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");

	/**
	 * Index 0 is January, matching the zero-based Calendar.MONTH.
	 */
	private static final List<String> MONTHS = Arrays.asList("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL",
			"AUG", "SEP", "OCT", "NOV", "DEC");

	private PacScriptMethods() {
	}

	/**
	 * Calls the helper function of that name with plain Java arguments (String, Number, Boolean).
	 */
	public static Object call(String name, Object[] args) {
		// Arity is not checked: str pads absent arguments with an empty string and extra arguments
		// are ignored.
		switch (name) {
		case "isPlainHostName":
			return isPlainHostName(str(args, 0));
		case "dnsDomainIs":
			return dnsDomainIs(str(args, 0), str(args, 1));
		case "localHostOrDomainIs":
			return localHostOrDomainIs(str(args, 0), str(args, 1));
		case "isResolvable":
			return isResolvable(str(args, 0));
		case "isInNet":
			return isInNet(str(args, 0), str(args, 1), str(args, 2));
		case "dnsResolve":
			return dnsResolve(str(args, 0));
		case "myIpAddress":
			return myIpAddress();
		case "dnsDomainLevels":
			return dnsDomainLevels(str(args, 0));
		case "shExpMatch":
			return shExpMatch(str(args, 0), str(args, 1));
		case "weekdayRange":
			return weekdayRange(args);
		case "dateRange":
			return dateRange(args);
		case "timeRange":
			return timeRange(args);
		default:
			throw new IllegalArgumentException("Unknown PAC function " + name);
		}
	}

	private static String str(Object[] args, int i) {
		return (i < args.length && args[i] != null) ? args[i].toString() : "";
	}

	public static boolean isPlainHostName(String host) {
		return host.indexOf('.') < 0;
	}

	public static boolean dnsDomainIs(String host, String domain) {
		// A plain case-insensitive suffix test: dnsDomainIs("a.example.com", ".example.com") is
		// true, as is any host ending in those characters.
		return host.toLowerCase(Locale.ROOT).endsWith(domain.toLowerCase(Locale.ROOT));
	}

	public static boolean localHostOrDomainIs(String host, String hostDomain) {
		String h = host.toLowerCase(Locale.ROOT);
		String hd = hostDomain.toLowerCase(Locale.ROOT);
		return h.equals(hd) || (isPlainHostName(h) && hd.startsWith(h + "."));
	}

	public static boolean isResolvable(String host) {
		return dnsResolve(host) != null;
	}

	/**
	 * @return the IP address of the host, or null if it cannot be resolved
	 */
	public static String dnsResolve(String host) {
		try {
			// The address may be IPv6; an empty host, as str gives for a missing argument,
			// resolves to the loopback address.
			return InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public static String myIpAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			// Falls back to the loopback address so the script always gets a string.
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/**
	 * True if the host's IPv4 address, masked, equals the pattern, masked.
	 */
	public static boolean isInNet(String host, String pattern, String mask) {
		String ip = dnsResolve(host);
		if (ip == null) {
			return false;
		}
		long a = ipv4(ip);
		long p = ipv4(pattern);
		long m = ipv4(mask);
		return a >= 0 && p >= 0 && m >= 0 && (a & m) == (p & m);
	}

	private static long ipv4(String address) {
		String[] parts = address.trim().split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long value = 0;
		for (String part : parts) {
			try {
				int b = Integer.parseInt(part);
				if (b < 0 || b > 255) {
					return -1;
				}
				value = (value << 8) | b;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return value;
	}

	public static int dnsDomainLevels(String host) {
		int levels = 0;
		for (int i = 0; i < host.length(); i++) {
			if (host.charAt(i) == '.') {
				levels++;
			}
		}
		return levels;
	}

	/**
	 * Shell glob match: '*' any run of characters, '?' one character.
	 */
	public static boolean shExpMatch(String str, String shexp) {
		// Literal runs are quoted so characters such as '.' match only themselves: "*.example.com"
		// becomes .* followed by the quoted ".example.com".
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : shexp.toCharArray()) {
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			regex.append(Pattern.quote(literal.toString()));
		}
		// matches() needs the whole string to fit, and DOTALL lets '*' and '?' cross line breaks.
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(str).matches();
	}

	/**
	 * Drops a trailing "GMT" argument and says whether it was there.
	 */
	private static boolean gmt(List<Object> args) {
		// The string form is compared ignoring case, so "gmt" counts too; the caller must pass a
		// mutable copy since the entry is removed.
		if (!args.isEmpty() && "GMT".equalsIgnoreCase(String.valueOf(args.get(args.size() - 1)))) {
			args.remove(args.size() - 1);
			return true;
		}
		return false;
	}

	private static Calendar now(boolean gmt) {
		return gmt ? Calendar.getInstance(TimeZone.getTimeZone("GMT")) : Calendar.getInstance();
	}

	private static boolean inRange(int value, int from, int to) {
		// A range whose from is above its to wraps round: inRange(0, 5, 1), Sunday within
		// FRI..MON, is true.
		return from <= to ? (value >= from && value <= to) : (value >= from || value <= to);
	}

	/**
	 * weekdayRange(wd1 [, wd2] [, "GMT"]), days as "SUN".."SAT".
	 */
	public static boolean weekdayRange(Object[] rawArgs) {
		List<Object> args = new ArrayList<Object>(Arrays.asList(rawArgs));
		boolean gmt = gmt(args);
		if (args.isEmpty()) {
			return false;
		}
		int today = now(gmt).get(Calendar.DAY_OF_WEEK) - 1;
		int from = DAYS.indexOf(String.valueOf(args.get(0)).toUpperCase(Locale.ROOT));
		// With one day the range is that day alone.
		int to = args.size() > 1 ? DAYS.indexOf(String.valueOf(args.get(1)).toUpperCase(Locale.ROOT)) : from;
		// An unknown day name makes indexOf give -1, so the call is false.
		return from >= 0 && to >= 0 && inRange(today, from, to);
	}

	/**
	 * timeRange(hour), (h1, h2), (h1, m1, h2, m2) or (h1, m1, s1, h2, m2, s2) [, "GMT"].
	 */
	public static boolean timeRange(Object[] rawArgs) {
		List<Object> args = new ArrayList<Object>(Arrays.asList(rawArgs));
		boolean gmt = gmt(args);
		int[] n = new int[args.size()];
		for (int i = 0; i < n.length; i++) {
			// Values may arrive as Integer, Double or text and are truncated toward zero; a
			// non-numeric argument throws NumberFormatException.
			n[i] = (int) Double.parseDouble(String.valueOf(args.get(i)));
		}
		Calendar c = now(gmt);
		int secs = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
		switch (n.length) {
		case 1:
			// One argument matches the whole hour: timeRange(14) holds from 14:00:00 to 14:59:59.
			return c.get(Calendar.HOUR_OF_DAY) == n[0];
		case 2:
			return inRange(c.get(Calendar.HOUR_OF_DAY), n[0], n[1]);
		case 4:
			// Four arguments compare minutes of the day: (9, 30, 17, 0) tests 570..1020, so 17:00
			// is inside and 17:01 is not.
			return inRange(secs / 60, n[0] * 60 + n[1], n[2] * 60 + n[3]);
		case 6:
			return inRange(secs, n[0] * 3600 + n[1] * 60 + n[2], n[3] * 3600 + n[4] * 60 + n[5]);
		default:
			// No argument, three or five arguments give false.
			return false;
		}
	}

	/**
	 * dateRange with days (1-31), months ("JAN".."DEC") and years (4 digits): one value, or a range
	 * of two ends made of the same kinds of value [, "GMT"].
	 */
	public static boolean dateRange(Object[] rawArgs) {
		List<Object> args = new ArrayList<Object>(Arrays.asList(rawArgs));
		boolean gmt = gmt(args);
		if (args.isEmpty()) {
			return false;
		}
		Calendar c = now(gmt);
		// Ordered year, month, day so that each value's kind doubles as its index here.
		int[] today = { c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) };
		// each value is {kind, value}: kind 0 year, 1 month, 2 day, compared in that order
		int[][] values = new int[args.size()][];
		for (int i = 0; i < values.length; i++) {
			String s = String.valueOf(args.get(i)).toUpperCase(Locale.ROOT);
			int month = MONTHS.indexOf(s);
			if (month >= 0) {
				values[i] = new int[] { 1, month };
			} else {
				// Numbers above 31 are taken as years, others as days; text that is neither a
				// month nor a number throws NumberFormatException.
				int number = (int) Double.parseDouble(s);
				values[i] = new int[] { number > 31 ? 0 : 2, number };
			}
		}
		if (values.length == 1) {
			// A single value tests only that field: dateRange("DEC") becomes {1, 11} and holds all
			// through December.
			return today[values[0][0]] == values[0][1];
		}
		if (values.length % 2 != 0) {
			return false;
		}
		int half = values.length / 2;
		long from = 0;
		long to = 0;
		long now = 0;
		for (int i = 0; i < half; i++) {
			int kind = values[i][0];
			// Both ends must list the same kinds in the same order, or the call is false.
			if (values[half + i][0] != kind) {
				return false;
			}
			// Weights keep fields apart, since days stay under 10000 and months times 10000 under
			// 100000000; for (1, "JAN", 15, "MAR") from is 1 and to is 20015, and day 10 of month
			// index 1 gives now 10010, inside.
			long weight = kind == 0 ? 100000000L : kind == 1 ? 10000L : 1L;
			from += weight * values[i][1];
			to += weight * values[half + i][1];
			now += weight * today[kind];
		}
		// A from above to wraps over the year end: ("NOV", "FEB") holds from November through
		// February.
		return from <= to ? (now >= from && now <= to) : (now >= from || now <= to);
	}

	/**
	 * One helper function, callable from the Graal sandbox.
	 */
	public abstract static class PacFunction implements ProxyExecutable {
		private final String name;

		PacFunction(String name) {
			this.name = name;
		}

		/**
		 * Converts each Value to what call expects: numbers to Integer when they fit, else Double;
		 * null stays null; strings as they are; anything else by its toString.
		 */
		public Object execute(Value... arguments) {
			Object[] args = new Object[arguments.length];
			for (int i = 0; i < arguments.length; i++) {
				Value v = arguments[i];
				if (v.isNumber()) {
					args[i] = v.fitsInInt() ? Integer.valueOf(v.asInt()) : Double.valueOf(v.asDouble());
				} else if (v.isBoolean()) {
					args[i] = Boolean.valueOf(v.asBoolean());
				} else if (v.isNull()) {
					args[i] = null;
				} else {
					args[i] = v.isString() ? v.asString() : v.toString();
				}
			}
			// The result goes back to the script as call returned it: Boolean, Integer, String or
			// null.
			return call(name, args);
		}
	}

	/**
	 * Each subclass below only fixes the name given to call; a name without a case in call's
	 * switch makes execute throw IllegalArgumentException.
	 */
	public static final class DateRangeProxy extends PacFunction {
		public DateRangeProxy() {
			super("dateRange");
		}
	}

	public static final class DnsDomainIsFunction extends PacFunction {
		public DnsDomainIsFunction() {
			super("dnsDomainIs");
		}
	}

	public static final class DnsDomainLevelsFunction extends PacFunction {
		public DnsDomainLevelsFunction() {
			super("dnsDomainLevels");
		}
	}

	public static final class DnsResolveFunction extends PacFunction {
		public DnsResolveFunction() {
			super("dnsResolve");
		}
	}

	public static final class IsInNetProxy extends PacFunction {
		public IsInNetProxy() {
			super("isInNet");
		}
	}

	public static final class IsPlainHostNameFunction extends PacFunction {
		public IsPlainHostNameFunction() {
			super("isPlainHostName");
		}
	}

	public static final class IsResolvableFunction extends PacFunction {
		public IsResolvableFunction() {
			super("isResolvable");
		}
	}

	public static final class LocalHostOrDomainIsFunction extends PacFunction {
		public LocalHostOrDomainIsFunction() {
			super("localHostOrDomainIs");
		}
	}

	public static final class MyIpAddressFunction extends PacFunction {
		public MyIpAddressFunction() {
			super("myIpAddress");
		}
	}

	public static final class ShExpMatchFunction extends PacFunction {
		public ShExpMatchFunction() {
			super("shExpMatch");
		}
	}

	public static final class TimeRangeProxy extends PacFunction {
		public TimeRangeProxy() {
			super("timeRange");
		}
	}

	public static final class WeekdayRangeProxy extends PacFunction {
		public WeekdayRangeProxy() {
			super("weekdayRange");
		}
	}
}
