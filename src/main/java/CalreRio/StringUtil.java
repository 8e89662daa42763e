/*
 * String helpers that accept null.
 */
package CalreRio;

import java.util.*;

class StringUtil
{
	static boolean isEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	static String defaultIfEmpty(String s, String defaultValue)
	{
		return isEmpty(s) ? defaultValue : s;
	}

	static boolean isEqual(String a, String b)
	{
		return Objects.equals(a, b);
	}

	static boolean matches(String s, String regex, boolean ignoreCase)
	{
		// The regex is not anchored, so it may match anywhere in s.
		return s != null && s.matches((ignoreCase ? "(?i).*" : ".*") + regex + ".*");
	}

	static boolean contains(String[] list, String s, boolean ignoreCase)
	{
		return Arrays.stream(list).anyMatch(item -> ignoreCase ? item.equalsIgnoreCase(s) : item.equals(s));
	}

	static int toInt(String s, int defaultValue)
	{
		// Only an optional minus sign and up to nine digits are parsed, so the result always fits
		// an int; null or "10000000000" gives the default.
		return s != null && s.matches("-?\\d{1,9}") ? Integer.parseInt(s) : defaultValue;
	}

	static boolean toBoolean(String s, boolean defaultValue)
	{
		// Null or empty gives the default; any other text except true, in any case, gives false.
		return isEmpty(s) ? defaultValue : Boolean.parseBoolean(s);
	}

	static String[] split(String s, String separator)
	{
		return s.split(separator);
	}
}
