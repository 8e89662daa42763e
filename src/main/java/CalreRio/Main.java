/*
 * Command-line entry point. The first argument is a SQL-like query and the rest are name=value
 * settings. query returns the collected rows, and main prints them as CSV with a header taken from
 * the first row's keys.
 */
package CalreRio;

import java.util.*;
import org.apache.commons.csv.*;

public class Main
{
	public static void main(String[] args) throws Exception
	{
		try
		{
			List<Map<String, Object>> rows = query(args);
			CSVPrinter out = CSVFormat.DEFAULT.printer();
			for (Map<String, Object> row : rows)
			{
				// This is an identity check against the first row, so the header prints only once.
				if (row == rows.get(0))
					out.printRecord(row.keySet());
				out.printRecord(row.values());
			}
		}
		catch (CrawlException e)
		{
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	static List<Map<String, Object>> query(String[] args) throws CrawlException
	{
		Params settings = new Params();
		for (int i = 1; i < args.length; i++)
			settings.set(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
		Connection connection = new Connection(settings);
		new CrawlSession(connection, new SelectQuery(args[0])).run(new StripeReportCrawler());
		return connection.results;
	}
}
