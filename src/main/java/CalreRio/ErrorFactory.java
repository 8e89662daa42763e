/*
 * Builds a CrawlException whose message is the MessageFormat pattern filled with args, so "Unknown
 * table: {0}" with Nope gives "Unknown table: Nope".
 */
package CalreRio;

import java.text.MessageFormat;

class ErrorFactory
{
	static CrawlException create(String code, String pattern, Object... args)
	{
		return new CrawlException(MessageFormat.format(pattern, args));
	}
}
