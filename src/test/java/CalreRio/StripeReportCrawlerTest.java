/*
 * Runs queries end to end through Main.query against a local stub HTTP server that is started once
 * for the class. Each query is given the stub's address as BaseURL and a fixed APIKey. Errors come
 * back as their message text, so every assertion compares strings. Rows print through
 * Map.toString, and because each row is a TreeMap, the expected strings list columns in sorted
 * order.
 */
package CalreRio;

import static org.junit.Assert.assertEquals;

import java.util.*;
import java.util.stream.*;
import org.junit.*;

public class StripeReportCrawlerTest
{
	private static String baseUrl;

	@BeforeClass
	public static void start() throws Exception
	{
		// The stub's first line of stdout is read as the port it listens on.
		Process stub = new ProcessBuilder("python3", "stubs/stripe_api.py", "0", "src/test/resources/stripe.json").start();
		// The shutdown hook stops the stub process when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		baseUrl = "BaseURL=http://127.0.0.1:" + new Scanner(stub.getInputStream()).nextLine();
	}

	private static String query(String sql, String... settings)
	{
		try
		{
			// The query comes first, then the fixed settings, then any extra settings, which
			// matches the argument order Main.query expects.
			return Main.query(Stream.concat(Stream.of(sql, "APIKey=sk_1", baseUrl), Stream.of(settings)).toArray(String[]::new)).toString();
		}
		catch (CrawlException e)
		{
			return e.getMessage();
		}
	}

	@Test
	public void listsEveryPage()
	{
		// Four rows at three per page need a second page request.
		assertEquals("[{Id=cus_1}, {Id=cus_2}, {Id=cus_3}, {Id=cus_4}]", query("SELECT Id FROM Customers", "pagesize=3"));
	}

	@Test
	public void readsOneRecordById()
	{
		assertEquals("[{Email=c, Id=cus_3}]", query("SELECT Id, Email FROM Customers WHERE Id = 'cus_3'"));
	}

	@Test
	public void keepsAtMostLimitRows()
	{
		// Two pages of two rows are fetched, and the limit cuts the fourth row.
		assertEquals("[{Id=cus_1}, {Id=cus_2}, {Id=cus_3}]", query("SELECT Id FROM Customers LIMIT 3", "pagesize=2"));
	}

	@Test
	public void readsConnectedAccount()
	{
		assertEquals("[{Id=cus_9}]", query("SELECT Id FROM Customers", "AccountId=acct_1"));
		// The connected account can be given either as a setting or as a WHERE filter.
		assertEquals("[{Id=cus_9}]", query("SELECT Id FROM Customers WHERE AccountId = 'acct_1'"));
	}

	@Test
	public void searchesMetadata()
	{
		// Two matches at one row per page check paging on a filtered query.
		assertEquals("[{Id=cus_1}, {Id=cus_3}]", query("SELECT Id FROM Customers WHERE MetadataAggregate = '{\"o\":\"6\",\"t\":\"g\"}'", "pagesize=1"));
	}

	@Test
	public void readsChildTables()
	{
		assertEquals("[{CouponId=co_1, Id=di_1}]", query("SELECT * FROM CustomerDiscounts WHERE CustomerId = 'cus_1'"));
		assertEquals("[{AmountTotal=9, Id=li_1}]", query("SELECT * FROM PaymentLinkLineItems WHERE PaymentLinkId = 'pl_1' AND Id = 'li_1'"));
	}

	@Test(timeout = 9000)
	public void runsReport()
	{
		// A description containing a comma is still one value, as the output shows.
		assertEquals("[{description=Fee, tax}, {description=Sale}]", query("SELECT description FROM PayoutsSummaryReport WHERE interval_start = '1' AND interval_end = '3'"));
		// A reversed interval gives no rows rather than an error.
		assertEquals("[]", query("SELECT * FROM PayoutsSummaryReport WHERE interval_start = '3' AND interval_end = '1'"));
	}

	@Test
	public void readsReportRunById()
	{
		String run = query("SELECT Id FROM PayoutsSummaryReport WHERE interval_start = '0' AND interval_end = '2'");
		// The output looks like [{Id=...}], so substring(5, length - 2) removes "[{Id=" and "}]"
		// to leave the bare Id.
		assertEquals(run, query("SELECT Id FROM PayoutsSummaryReport WHERE Id = '" + run.substring(5, run.length() - 2) + "'"));
	}

	@Test
	public void reportsErrors()
	{
		// Each error comes back as the plain message text from CrawlException.getMessage.
		assertEquals("Unknown table: Nope", query("SELECT * FROM Nope"));
		assertEquals("No such object: cus_0", query("SELECT * FROM Customers WHERE Id = 'cus_0'"));
		assertEquals("To query PayoutsSummaryReport either specify the Id OR mentioned columns: interval_start,interval_end.", query("SELECT * FROM PayoutsSummaryReport WHERE interval_start = '1'"));
	}
}
