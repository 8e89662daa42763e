/*
 * Holds at most one pending next-page token; take returns it and clears it, so each token is used
 * only once.
 */
package CalreRio;

class PageProvider
{
	private String next;

	void addPage(String url)
	{
		next = url;
	}

	String take()
	{
		String url = next;
		next = null;
		return url;
	}
}
