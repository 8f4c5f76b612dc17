package com.renrilin.os.mac.spotlight;

/**
 * Builds Spotlight query expressions. A value that starts with $ (a function such as $time.now) or
 * is already quoted is used as it is; any other value is put in double quotes.
 */
public final class QE
{
	private QE()
	{
	}

	public static String eq(String attribute, String value)
	{
		return compare(attribute, "==", value);
	}

	public static String notEq(String attribute, String value)
	{
		return compare(attribute, "!=", value);
	}

	public static String gt(String attribute, String value)
	{
		return compare(attribute, ">", value);
	}

	public static String and(String left, String right)
	{
		return "(" + left + ") && (" + right + ")";
	}

	private static String compare(String attribute, String operator, String value)
	{
		return attribute + " " + operator + " " + quote(value);
	}

	private static String quote(String value)
	{
		if (value.startsWith("$") || value.startsWith("'") || value.startsWith("\""))
			return value;
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
