/*
 * One record held in two maps. values keeps the raw parsed fields by name, and rowData, sorted by
 * column name, keeps the output columns that Connection.commitRow collects.
 */
package CalreRio;

import java.util.*;

class DataRow
{
	private final HashMap<String, Object> values = new HashMap<>();
	private final Map<String, Object> rowData = new TreeMap<>();
	/**
	 * When the last row handled has this flag set, Connection.execute parses the next response
	 * body as CSV.
	 */
	boolean headerRow;

	HashMap<String, Object> getValues()
	{
		return values;
	}

	Map<String, Object> getRowData()
	{
		return rowData;
	}

	String get(String name)
	{
		return Objects.toString(values.get(name), null);
	}

	void set(String name, Object value)
	{
		values.put(name, value);
	}

	Set<String> getColumns()
	{
		return values.keySet();
	}

	void setHeaderRow(boolean headerRow)
	{
		this.headerRow = headerRow;
	}
}
