/*
 * Callback contract for receiving parsed rows in batches, followed by a completion signal for the
 * session.
 */
package CalreRio;

import java.util.ArrayList;

interface CrawlerListener
{
	String getTableName();

	void onBatch(ArrayList<DataRow> rows) throws CrawlException;

	void onComplete(CrawlSession c) throws CrawlException;
}
