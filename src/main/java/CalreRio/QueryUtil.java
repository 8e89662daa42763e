/*
 * Helpers that match query columns to parsed field names and copy values between row maps.
 */
package CalreRio;

import java.util.*;
import org.json.JSONObject;

class QueryUtil
{
	static String getWhereValue(WhereClause where, String column)
	{
		for (String name : where.keySet())
			if (name.equalsIgnoreCase(column))
				return where.get(name);
		return null;
	}

	/**
	 * Output columns come from the query's list, otherwise from the schema, otherwise from the
	 * values. Each column's source key is the schema's attribute entry if there is one, else the
	 * column itself, and it then takes the casing of any matching value key. For example, column
	 * Id with no schema entry and value key id maps Id to id.
	 */
	static void buildMirror(Map<String, Object> values, JSONObject schema, SelectQuery query, Map<String, String> mirrorMap, String attribute)
	{
		for (String column : !query.columns.isEmpty() ? query.columns : !schema.isEmpty() ? schema.keySet() : values.keySet())
		{
			String key = String.valueOf(Objects.requireNonNullElse(schema.optQuery("/" + column + "/" + attribute), column));
			for (String name : values.keySet())
				if (name.equalsIgnoreCase(key))
					key = name;
			mirrorMap.put(column, key);
		}
	}

	/**
	 * Sets attribute on every schema column to true only when mark is true and values contains
	 * that column.
	 */
	static void markColumns(Map<String, Object> values, JSONObject schema, String attribute, boolean mark)
	{
		for (String column : schema.keySet())
			schema.getJSONObject(column).put(attribute, mark && values.containsKey(column));
	}

	/**
	 * Copies each mapped value into rowData under its column name; a key absent from values stores
	 * null.
	 */
	static void applyMirror(Map<String, Object> values, Map<String, Object> rowData, Map<String, String> mirrorMap)
	{
		mirrorMap.forEach((column, key) -> rowData.put(column, values.get(key)));
	}
}
