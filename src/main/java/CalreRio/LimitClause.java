/*
 * Holds the raw LIMIT text of a query; CrawlSession converts it to an int and falls back to 0.
 */
package CalreRio;

class LimitClause
{
	private final String value;

	LimitClause(String value)
	{
		this.value = value;
	}

	String getValue()
	{
		return value;
	}
}
