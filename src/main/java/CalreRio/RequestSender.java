package CalreRio;

interface RequestSender
{
	void prepareRequest(CrawlSession c) throws CrawlException;

	void requestReport() throws CrawlException;
}
