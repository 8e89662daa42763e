/*
 * Turns a response body into DataRows. parse reads a JSON body at a pointer path given in the
 * params, flattens each item's nested objects into dotted column names and adds extra fields read
 * from the root. parseCsv maps each CSV record to a row by its header names.
 */
package CalreRio;

import java.io.*;
import java.util.ArrayList;
import org.apache.commons.csv.*;
import org.json.*;

class StripeRequestHandler
{
	ArrayList<DataRow> parse(String body, Params params)
	{
		JSONObject root = new JSONObject(body);
		Object data = root.optQuery(pointer(params.get("repeatelementxpath")));
		ArrayList<DataRow> rows = new ArrayList<>();
		// A single value that is not an array is wrapped so it yields one row; each item must be a
		// JSON object, or the cast fails.
		for (Object item : data instanceof JSONArray ? (JSONArray)data : new JSONArray().put(data))
		{
			DataRow row = new DataRow();
			flatten(row, "", (JSONObject)item);
			// Extra fields are read as numbered pairs elementpath#n and elementname#n until a path
			// is missing, and JSON nulls are skipped.
			for (int n = 1; params.get("elementpath#" + n) != null; n++)
			{
				Object extra = root.optQuery(pointer(params.get("elementpath#" + n)));
				if (!JSONObject.NULL.equals(extra))
					row.set(params.get("elementname#" + n), extra);
			}
			rows.add(row);
		}
		return rows;
	}

	ArrayList<DataRow> parseCsv(String body) throws IOException
	{
		ArrayList<DataRow> rows = new ArrayList<>();
		for (CSVRecord record : CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get().parse(new StringReader(body)))
		{
			DataRow row = new DataRow();
			record.toMap().forEach(row::set);
			rows.add(row);
		}
		return rows;
	}

	private static String pointer(String path)
	{
		// Strips a leading /json and a lone trailing slash, so /json/data becomes /data and /json/
		// becomes empty, which points at the root.
		return path.replaceFirst("^(/json)?(/$)?", "");
	}

	private static void flatten(DataRow row, String prefix, JSONObject object)
	{
		// A nested object adds its key and a dot to the prefix, so {"address":{"city":"x"}} gives
		// address.city; arrays stay as values, and nulls are dropped.
		for (String key : object.keySet())
		{
			Object value = object.get(key);
			if (value instanceof JSONObject)
				flatten(row, prefix + key + ".", (JSONObject)value);
			else if (value != JSONObject.NULL)
				row.set(prefix + key, value);
		}
	}
}
