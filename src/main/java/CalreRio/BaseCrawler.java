package CalreRio;

import java.util.Properties;
import org.json.*;

abstract class BaseCrawler
{
	protected String tableName;
	protected CrawlSession queryContext;
	protected Connection connection;
	protected Params params;
	protected Params properties;
	protected Properties tableInfo;
	protected JSONObject tableSchema;
	protected String[] metadataTables = { "Customers" };
	protected RequestBuilder requestBuilder;

	abstract void run(CrawlSession c) throws CrawlException;

	protected void initialize(CrawlSession c) throws CrawlException
	{
		queryContext = c;
		connection = c.connection;
		params = c.params;
		properties = connection.settings;
		tableName = c.getQuery().tableName;
		JSONObject table = new JSONObject(new JSONTokener(BaseCrawler.class.getResourceAsStream("tables.json"))).optJSONObject(tableName);
		if (table == null)
			throw ErrorFactory.create("404", "Unknown table: {0}", tableName);
		tableInfo = new Properties();
		tableInfo.putAll(table.toMap());
		tableSchema = table.optJSONObject("columns", new JSONObject());
		requestBuilder = new RequestBuilder(this);
	}

	protected void setOption(String name, String value)
	{
		tableInfo.setProperty(name, value);
	}
}
