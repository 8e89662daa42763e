/*
 * Ties one parsed query to a connection and drives paging. run lets the crawler send its first
 * request, then takes any next-page token left in the PageProvider, stores it as rows@next and
 * asks the crawler to prepare and send again, until the row count reaches the limit or no token
 * remains.
 */
package CalreRio;

import java.util.ArrayList;

class CrawlSession
{
	final Connection connection;
	final Params params = new Params();
	private final SelectQuery query;
	private final PageProvider pageProvider = new PageProvider();

	CrawlSession(Connection connection, SelectQuery query)
	{
		this.connection = connection;
		this.query = query;
	}

	SelectQuery getQuery()
	{
		return query;
	}

	Object getAttribute(String name)
	{
		return name.equals("PageProvider") ? pageProvider : null;
	}

	DataRow newRow()
	{
		return connection.newRow();
	}

	DataRow[] send(StripeRequestHandler handler, Params params) throws CrawlException
	{
		ArrayList<DataRow> rows = new ArrayList<>();
		connection.execute(handler, params, rows::add);
		return rows.toArray(new DataRow[0]);
	}

	void run(StripeReportCrawler crawler) throws CrawlException
	{
		// With no LIMIT there is no cap; a LIMIT that is not an integer gives 0, so the loop never
		// runs and the trim below clears every row.
		int limit = query.getLimit() == null ? Integer.MAX_VALUE : StringUtil.toInt(query.getLimit().getValue(), 0);
		crawler.run(this);
		String next;
		while (connection.results.size() < limit && (next = pageProvider.take()) != null)
		{
			params.set("rows@next", next);
			crawler.prepareRequest(this);
			crawler.sendRequest();
		}
		// Pages arrive whole, so rows past the limit are cut here; for example, LIMIT 3 with
		// pagesize 2 fetches 4 rows and keeps 3.
		connection.results.subList(Math.min(limit, connection.results.size()), connection.results.size()).clear();
	}
}
