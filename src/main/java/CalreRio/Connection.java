/*
 * Sends one HTTP request per execute call and passes each parsed row to a RowHandler. Rows meant
 * for output are stored in results through commitRow. The current row is shared by newRow, execute
 * and commitRow, so commitRow stores whichever row was created or handled last.
 */
package CalreRio;

import java.io.IOException;
import java.net.*;
import java.util.*;
import org.json.JSONObject;

class Connection
{
	final Params settings;
	final List<Map<String, Object>> results = new ArrayList<>();
	private DataRow current = new DataRow();

	Connection(Params settings)
	{
		this.settings = settings;
	}

	void execute(StripeRequestHandler handler, Params params, RowHandler rowHandler) throws CrawlException
	{
		try
		{
			HttpURLConnection http = (HttpURLConnection)new URL(params.get("url").replace("https://api.stripe.com", StringUtil.defaultIfEmpty(settings.get("BaseURL"), "https://api.stripe.com"))).openConnection();
			http.setRequestProperty("Authorization", "Bearer " + settings.get("APIKey"));
			if (!StringUtil.isEmpty(params.get("AccountId")))
				http.setRequestProperty("Stripe-Account", params.get("AccountId"));
			if (params.get("requesttype").equalsIgnoreCase("POST"))
			{
				http.setDoOutput(true);
				http.getOutputStream().write(params.get("postdata").getBytes());
			}
			int code = http.getResponseCode();
			// Status codes of 400 and up are read from the error stream, and the error.message
			// field of that JSON body becomes the CrawlException text.
			String body = new String((code < 400 ? http.getInputStream() : http.getErrorStream()).readAllBytes(), "UTF-8");
			if (code >= 400)
				throw ErrorFactory.create(String.valueOf(code), "{0}", new JSONObject(body).optQuery("/error/message"));
			// The headerRow flag of the previous row decides whether the whole body is parsed as
			// CSV or as JSON.
			for (DataRow row : current.headerRow ? handler.parseCsv(body) : handler.parse(body, params))
			{
				current = row;
				rowHandler.handleRow(row);
			}
		}
		catch (IOException e)
		{
			throw ErrorFactory.create("500", "{0}", e.toString());
		}
	}

	DataRow newRow()
	{
		current = new DataRow();
		return current;
	}

	void commitRow()
	{
		results.add(current.getRowData());
	}
}
