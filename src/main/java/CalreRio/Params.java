/*
 * Case-insensitive string map. A name ending in '#' gets the first unused number appended, so
 * setting elementpath# twice stores elementpath#1 and then elementpath#2.
 */
package CalreRio;

import java.util.TreeMap;

class Params extends TreeMap<String, String>
{
	Params()
	{
		super(String.CASE_INSENSITIVE_ORDER);
	}

	void set(String name, String value)
	{
		if (name.endsWith("#"))
		{
			int n = 1;
			while (containsKey(name + n))
				n++;
			name += n;
		}
		put(name, value);
	}
}
