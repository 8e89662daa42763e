/*
 * Callback that receives each parsed row; CrawlSession.send passes a list's add method.
 */
package CalreRio;

interface RowHandler
{
	void handleRow(DataRow row) throws CrawlException;
}
