/*
 * Collects query-string parameters and turns the crawler's table endpoint and the WHERE values
 * into a request path. prepare must run after the parameters are added and before getEndpoint,
 * because it reads crawler.tableInfo and the query map and sets path and singleRecord.
 */
package CalreRio;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

class RequestBuilder
{
	boolean reportMode;
	String reportType;
	private final LinkedHashMap<String, String> query = new LinkedHashMap<>();
	private final BaseCrawler crawler;
	private String path;
	private boolean singleRecord;

	RequestBuilder(BaseCrawler crawler)
	{
		this.crawler = crawler;
	}

	void setPageSize(int pageSize)
	{
		query.put("limit", String.valueOf(pageSize));
	}

	void addParam(String name, String value)
	{
		query.put(name, value);
	}

	void setNextPage(String page)
	{
		query.put("page", page);
	}

	void prepare()
	{
		WhereClause where = crawler.queryContext.getQuery().getWhere();
		// In report mode each WHERE pair becomes parameters[name]=value, and no path is built.
		if (reportMode)
		{
			where.forEach((name, value) -> query.put("parameters[" + name + "]", value));
			return;
		}
		path = crawler.tableInfo.getProperty("endpoint");
		// A plain endpoint with an Id filter becomes a single-record path; for example,
		// /v1/customers with Id = 'cus_3' becomes /v1/customers/cus_3.
		if (!path.contains("{") && QueryUtil.getWhereValue(where, "Id") != null)
			path += "/{Id}";
		// This is checked before substitution, so any endpoint ending in a placeholder counts as
		// one record, and getEndpoint then leaves off the query string.
		singleRecord = path.endsWith("}");
		where.forEach((name, value) -> path = path.replaceAll("(?i)\\{" + name + "}", value));
		// A metadata parameter moves the request to the search endpoint and is sent there as
		// query.
		if (query.containsKey("metadata"))
		{
			path += "/search";
			query.put("query", query.remove("metadata"));
		}
	}

	boolean isSingleRecord()
	{
		return singleRecord;
	}

	String getEndpoint()
	{
		return singleRecord ? path : path + "?" + queryString();
	}

	String getEndpointWithParams()
	{
		return reportMode ? "report_type=" + reportType + "&" + queryString() : getEndpoint();
	}

	String getAccountId()
	{
		return crawler.properties.get("AccountId");
	}

	private String queryString()
	{
		StringJoiner s = new StringJoiner("&");
		// Values are URL-encoded as UTF-8 but names are not, and the parameters keep the order
		// they were added in.
		query.forEach((name, value) -> s.add(name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)));
		return s.toString();
	}
}
