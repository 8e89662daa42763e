/*
 * Holds the per-query state a crawler subclass works from. initialize copies the session's
 * connection, params and settings, then loads the queried table's entry from the bundled
 * tables.json resource into tableInfo and tableSchema, and finally builds the RequestBuilder,
 * which reads these fields back. initialize must therefore run before run or anything else uses
 * them.
 */
package CalreRio;

import java.util.Properties;
import org.json.*;

abstract class BaseCrawler
{
	String tableName;
	CrawlSession queryContext;
	Connection connection;
	Params params;
	Params properties;
	Properties tableInfo;
	JSONObject tableSchema;
	String[] metadataTables = { "Customers" };
	RequestBuilder requestBuilder;

	abstract void run(CrawlSession c) throws CrawlException;

	void initialize(CrawlSession c) throws CrawlException
	{
		queryContext = c;
		connection = c.connection;
		params = c.params;
		properties = connection.settings;
		tableName = c.getQuery().tableName;
		// A table name with no entry in the resource yields a CrawlException such as "Unknown
		// table: Nope".
		JSONObject table = new JSONObject(new JSONTokener(BaseCrawler.class.getResourceAsStream("tables.json"))).optJSONObject(tableName);
		if (table == null)
			throw ErrorFactory.create("404", "Unknown table: {0}", tableName);
		tableInfo = new Properties();
		tableInfo.putAll(table.toMap());
		tableSchema = table.optJSONObject("columns", new JSONObject());
		requestBuilder = new RequestBuilder(this);
	}

	/**
	 * Overrides a single table setting after initialize, for example one that prepare later reads
	 * through tableInfo.
	 */
	void setOption(String name, String value)
	{
		tableInfo.setProperty(name, value);
	}
}
