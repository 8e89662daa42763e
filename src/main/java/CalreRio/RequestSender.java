/*
 * Two-step contract: prepareRequest builds the next request from the session, then sendRequest
 * sends it, and CrawlSession calls them in that order for each page.
 */
package CalreRio;

interface RequestSender
{
	void prepareRequest(CrawlSession c) throws CrawlException;

	void sendRequest() throws CrawlException;
}
