/*
 * Parses a JSON string into rows at the given path and hands them to the listener as one batch;
 * setListener must be called before execute.
 */
package CalreRio;

import java.util.ArrayList;

class QueryExecutor
{
	private CrawlerListener listener;
	/**
	 * Holds the batch from the last execute call, returned by getResults.
	 */
	private ArrayList<DataRow> results;

	QueryExecutor(Connection connection)
	{
	}

	void setListener(CrawlerListener listener)
	{
		this.listener = listener;
	}

	void execute(String json, String path) throws CrawlException
	{
		Params params = new Params();
		params.set("repeatelementxpath", path);
		results = new StripeRequestHandler().parse(json, params);
		listener.onBatch(results);
	}

	ArrayList<DataRow> getResults()
	{
		return results;
	}
}
