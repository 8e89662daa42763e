/*
 * Checked exception for crawl failures; Main prints its message to stderr and exits with status 1.
 */
package CalreRio;

class CrawlException extends Exception
{
	CrawlException(String message)
	{
		super(message);
	}
}
