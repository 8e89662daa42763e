/*
 * Reads Stripe API data for one named table along one of two paths chosen in run. Report tables
 * create or fetch a Stripe report run, poll it while it is pending, then download its result file
 * and commit each file row tagged with the run id. Other tables go through prepareRequest and then
 * sendRequest, which issue a paged GET whose rows come back through handleRow. prepareRequest must
 * run first, because it sets nextUrl, elementPath, the page size and pageProvider, which
 * sendRequest and handleRow read. Both paths share resultMirror and mirrorMap: the first row
 * builds the column mirror and later rows reuse it.
 */
package CalreRio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class StripeReportCrawler extends BaseCrawler implements CrawlerListener, RequestSender, RowHandler
{
	/**
	 * A table named here takes the report path in run, so each name also needs an entry in
	 * populateReportIds, or reportIdMap.get returns null for its report type.
	 */
	public static final String[] reportNames = {
	        "BalanceChangeFromActivitySummaryReport",
	        "BalanceSummaryReport",
	        "EndingBalanceReconciliationSummaryReport",
	        "ItemizedBalanceChangeFromActivityReport",
	        "ItemizedEndingBalanceReconciliationReport",
	        "ItemizedPayoutReconciliationReport",
	        "ItemizedPayoutsReport",
	        "ItemizedReconciliationForASinglePayoutReport",
	        "PayoutsReconciliationSummaryForASinglePayoutReport",
	        "PayoutsReconciliationSummaryReport",
	        "PayoutsSummaryReport" };
	/**
	 * Taken from the rows@next parameter; when it is not empty, sendRequest uses it instead of the
	 * endpoint URL it builds.
	 */
	private String nextUrl;
	private String elementPath;
	private String recordId;
	private PageProvider pageProvider;
	/**
	 * Stays null until the first row arrives, which builds the mirror once for all later rows.
	 */
	private HashMap resultMirror = null;
	private Hashtable mirrorMap = new Hashtable();
	private int rowCount;
	/**
	 * Set when the query's LIMIT fits in one page; handleRow then queues no further pages.
	 */
	private boolean singlePage = false;
	private final Hashtable<String, String> reportIdMap = new Hashtable<>();
	
	@Override
	public void run(CrawlSession c) throws CrawlException
	{
		initialize(c);
		if (StringUtil.contains(reportNames, tableName, true))
		{
			requestBuilder.reportMode = true;
			fetchReportRows(c);
		}
		else
		{
			prepareRequest(c);
			sendRequest();
		}
	}
	
	public void prepareRequest(CrawlSession c) throws CrawlException
	{
		SelectQuery query = queryContext.getQuery();
		nextUrl = params.get("rows@next");
		elementPath = StringUtil.defaultIfEmpty(params.get("repeatElementXpath"), "/json/data");
		// Line-item tables skip the id lookup. CustomerDiscounts is keyed by customerid, and every
		// other table is keyed by id.
		if( !(StringUtil.isEqual(tableName,"PaymentLinkLineItems") || StringUtil.matches(tableName,"InvoiceLineItem",true)))
			recordId = QueryUtil.getWhereValue(query.getWhere(),StringUtil.isEqual(tableName,"CustomerDiscounts")?"customerid":"id");
		// A single record is read from the response root instead of its data array.
		if( !StringUtil.isEmpty(recordId))
		{
			params.set("isSingleRow","true");
			elementPath = "/json/";
		}
		
		int pageSize = StringUtil.toInt(properties.get("pagesize"), 100);
		// A page size outside 1..100 falls back to 100, so 250 becomes 100, 0 becomes 100, and 50
		// stays 50.
		if(pageSize != 100 && (pageSize <= 0 || pageSize > 100))
			pageSize = 100;
		requestBuilder.setPageSize(pageSize);
		if (query.getLimit() != null)
		{
			rowCount = StringUtil.toInt(query.getLimit().getValue(), 0);
			// For example, LIMIT 20 with a page size of 100 makes a single page of 20 rows, while
			// LIMIT 500 keeps paging on.
			if (rowCount <= pageSize)
			{
				singlePage = true;
				requestBuilder.setPageSize(rowCount);
			}
		}
		setOption("other:internalname", elementPath);
		pageProvider = (PageProvider)c.getAttribute("PageProvider");
		// The MetadataAggregate value is run as its own query, and its columns are joined into one
		// filter: columns a=1 and b=2 give metadata["a"]:"1" and metadata["b"]:"2".
		if(StringUtil.contains(metadataTables, tableName, true)){
			String metadataJson = QueryUtil.getWhereValue(query.getWhere(),"MetadataAggregate");
			if(!StringUtil.isEmpty(metadataJson)){
				QueryExecutor mQuery = new QueryExecutor(connection);
				mQuery.setListener(this);
				mQuery.execute(metadataJson, "/json");
				ArrayList<DataRow> arr = mQuery.getResults();
				StringBuilder metadata = new StringBuilder();
				for(DataRow ele : arr ){
					for(String key : ele.getColumns()){
						if(!StringUtil.isEqual(key,"json:repeatelementorder"))
							metadata.append(metadata.length() ==0 ? "":" and ").append("metadata").append("[\"").append(key).append("\"]:\"").append(ele.get(key)).append("\"");
					}
				}
				requestBuilder.addParam("metadata",metadata.toString());
			}
		}
	}
	
	public void sendRequest() throws CrawlException
	{
		requestBuilder.prepare();
		String url = "https://api.stripe.com/v1/" + requestBuilder.getEndpoint();
		url = StringUtil.defaultIfEmpty(nextUrl, url);
		params.set("pagesize", "100");
		params.set("query:table", tableName);
		params.set("repeatElementXpath", elementPath);
		params.set("url", url);
		params.set("urlparam", "stating_after");
		params.set("requesttype", "get");
		// Only list requests ask for has_more and next_page, which handleRow reads as the hasmore
		// and next_page columns.
		if (!requestBuilder.isSingleRecord())
		{
			params.set("elementpath#", "/json/has_more");
			params.set("elementname#", "hasmore");
			params.set("elementpath#", "/json/next_page");
			params.set("elementname#", "next_page");
		}
		// An account id set on the request builder takes precedence over an accountid value in the
		// WHERE clause.
		if(!StringUtil.isEmpty(requestBuilder.getAccountId()))
			params.set("AccountId",requestBuilder.getAccountId());
		else if(!StringUtil.isEmpty(QueryUtil.getWhereValue(queryContext.getQuery().getWhere(),"accountid")))
			params.set("AccountId",QueryUtil.getWhereValue(queryContext.getQuery().getWhere(),"accountid"));
		// Result rows are delivered one at a time to handleRow through this listener.
		connection.execute(new StripeRequestHandler(), params, this);
	}
	@Override
	public String getTableName()
	{
		return null;
	}

	@Override
	public void onBatch(ArrayList<DataRow> alist) throws CrawlException
	{
	}

	@Override
	public void onComplete(CrawlSession c) throws CrawlException
	{
	}
	
	public void fetchReportRows(CrawlSession c) throws CrawlException
	{
		requestBuilder.prepare();
		populateReportIds();
		String reportId = QueryUtil.getWhereValue(queryContext.getQuery().getWhere(), "id");
		DataRow reportRuns[] = null;
		if(StringUtil.isEmpty(reportId))
		{
			// Without an id, every column listed in RequiredColumns must have a WHERE value, or
			// the query fails with an error naming those columns.
			boolean isRequired = true;
			requestBuilder.reportType = reportIdMap.get(tableName);
			String reqColumns[] = StringUtil.split(tableInfo.getProperty("RequiredColumns"), ",");
			for(String col : reqColumns)
			{
				if(StringUtil.isEmpty(QueryUtil.getWhereValue(queryContext.getQuery().getWhere(), col)))
				{
					isRequired = false;
					break;
				}
			}
			if(!isRequired)
				throw ErrorFactory.create("500","To query {0} either specify the Id OR mentioned columns: {1}.",tableName,tableInfo.getProperty("RequiredColumns"));
			// Without an id, a new report run is created by POST and then polled while it
			// is pending.
			params.set("url", "https://api.stripe.com/v1/reporting/report_runs");
			params.set("postdata", requestBuilder.getEndpointWithParams());
			params.set("requesttype", "POST");
			params.set("query:table","Reports");
			params.set("repeatelementxpath","/");
			DataRow created[] = c.send(new StripeRequestHandler(), params);
			// Only the first returned row is read for the new run's id and status.
			reportId = created[0].get("id");
			String status = created[0].get("status");
			// poll the report run while it is pending
			while(StringUtil.isEqual(status, "pending"))
			{
				reportRuns = pollReportRun(c, reportId);
				// An empty poll response ends the loop with the status unchanged; reportRuns then holds
				// no rows, so no file is downloaded.
				if(reportRuns.length > 0)
					status = reportRuns[0].get("status");
				else 
					break;
			}
		}else{
			reportRuns = pollReportRun(c, reportId);
		}
		// If the new run is already past pending when created, the loop never polls, so reportRuns
		// stays null and no file is downloaded.
		if(reportRuns != null)
		{
			for(DataRow reportRun : reportRuns)
			{
				String fileUrl = reportRun.get("result.url");
				reportId = reportRun.get("id");
				if(!StringUtil.isEmpty(fileUrl))
				{
					// pollReportRun overwrote the shared url, requesttype and table parameters, so
					// they are reset here before the file download.
					params.set("url",fileUrl);
					params.set("requesttype", "GET");
					params.set("query:table",tableName);
					c.newRow().setHeaderRow(true);
					DataRow result[] = c.send(new StripeRequestHandler(), params);
					if(result != null)
					{
						for(DataRow row : result)
						{
							DataRow record = c.newRow();
							for(String key : row.getColumns())
								record.set(key, row.get(key));
							// Each file row carries the report run id, so a later query by id can
							// fetch the same run again.
							record.set("Id", reportId);

							if(resultMirror == null)
							{
								QueryUtil.buildMirror(record.getValues(), tableSchema, queryContext.getQuery(), mirrorMap, "other:mirror");
								QueryUtil.markColumns(record.getValues(), tableSchema, "other:internalname", true);
								resultMirror = record.getValues();
							}
							QueryUtil.applyMirror(record.getValues(), record.getRowData(), mirrorMap);
							connection.commitRow();
						}
					}
				}
			}
		}
	}
	
	// maps table names to Stripe report types
	private void populateReportIds()
	{
		reportIdMap.put("BalanceChangeFromActivitySummaryReport","balance_change_from_activity.summary.1");
		reportIdMap.put("BalanceSummaryReport","balance.summary.1");
		reportIdMap.put("EndingBalanceReconciliationSummaryReport","ending_balance_reconciliation.summary.1");
		reportIdMap.put("ItemizedBalanceChangeFromActivityReport","balance_change_from_activity.itemized.3");
		reportIdMap.put("ItemizedEndingBalanceReconciliationReport","ending_balance_reconciliation.itemized.4");
		reportIdMap.put("ItemizedPayoutReconciliationReport","payout_reconciliation.itemized.4");
		reportIdMap.put("ItemizedPayoutsReport","payouts.itemized.3");
		reportIdMap.put("ItemizedReconciliationForASinglePayoutReport","payout_reconciliation.by_id.itemized.4");
		reportIdMap.put("PayoutsReconciliationSummaryForASinglePayoutReport","payout_reconciliation.by_id.summary.1");
		reportIdMap.put("PayoutsReconciliationSummaryReport","payout_reconciliation.summary.1");
		reportIdMap.put("PayoutsSummaryReport","payouts.summary.1");
	}
	
	@Override
	public void handleRow(DataRow record) throws CrawlException
	{
		// A value of -1 means no next-page column is configured. Otherwise the column's value is
		// cast to int.
		int nextPageValue = -1;
		if(!StringUtil.isEmpty(tableInfo.getProperty("other:nextpagecolumn")))
			nextPageValue = (int)record.getValues().get(tableInfo.getProperty("other:nextpagecolumn"));
		
		if(resultMirror == null)
		{
			QueryUtil.buildMirror(record.getValues(), tableSchema, queryContext.getQuery(), mirrorMap, "other:mirror");
			QueryUtil.markColumns(record.getValues(), tableSchema, "other:internalname", true);
			resultMirror = record.getValues();
		}
		QueryUtil.applyMirror(record.getValues(), record.getRowData(), mirrorMap);
		
		// The next-page value is written into the mirror after the mirror is applied, so this
		// row's value is kept.
		if(nextPageValue != -1)
			resultMirror.put(tableInfo.getProperty("other:nextpagecolumn"), nextPageValue);
		if(!singlePage)
		{
			// When more pages exist, a next_page token is preferred. Otherwise starting_after is
			// set to the row's next-page column, or to its id, and that URL is queued with
			// pageProvider.
			if(StringUtil.toBoolean(record.get("hasmore"), false))
			{
				if(!StringUtil.isEmpty(record.get("next_page")))
					requestBuilder.setNextPage(record.get("next_page"));
				else
					requestBuilder.addParam("starting_after", record.get(!StringUtil.isEmpty(tableInfo.getProperty("other:nextpagecolumn")) ? tableInfo.getProperty("other:nextpagecolumn") : "id"));
				pageProvider.addPage("https://api.stripe.com/v1/" + requestBuilder.getEndpointWithParams());
			}
		}
		// With a next-page column configured, a row without an id is not committed.
		if(nextPageValue != -1)
		{
			if(StringUtil.isEmpty(record.get("id")))
				return;
		}
		connection.commitRow();
	}
	/**
	 * Fetches one report run by id. It overwrites the shared url, requesttype, table and
	 * repeat-element parameters, so callers must reset them before sending another request.
	 */
	private DataRow[] pollReportRun(CrawlSession c, String reportRunId) throws CrawlException{
		params.set("url", "https://api.stripe.com/v1/reporting/report_runs/" + reportRunId);
		params.set("requesttype", "GET");
		params.set("query:table","Reports");
		params.set("repeatelementxpath","/");
		return c.send(new StripeRequestHandler(), params);
	}
}
