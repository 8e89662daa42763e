/*
 * Parses a minimal SELECT statement with regexes into columns, a table name, equality filters and
 * a LIMIT.
 */
package CalreRio;

import java.util.*;
import java.util.regex.*;

class SelectQuery
{
	final List<String> columns = new ArrayList<>();
	final String tableName;
	private final WhereClause where = new WhereClause();
	private LimitClause limit;

	SelectQuery(String sql)
	{
		// For example, SELECT Id, Email FROM Customers LIMIT 3 gives columns Id and Email, table
		// Customers and limit 3; SELECT * leaves columns empty.
		Matcher m = Pattern.compile("(?is)SELECT\\s+(.+?)\\s+FROM\\s+(\\w+).*?(?:\\s+LIMIT\\s+(\\S+))?\\s*").matcher(sql);
		// When the statement does not match, the group call below throws IllegalStateException.
		m.matches();
		if (!m.group(1).equals("*"))
			columns.addAll(List.of(m.group(1).split("\\s*,\\s*")));
		tableName = m.group(2);
		// Every name = 'value' pair anywhere in the text becomes a filter, whatever joins them; a
		// quoted value cannot contain a quote.
		Matcher c = Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'").matcher(sql);
		while (c.find())
			where.put(c.group(1), c.group(2));
		if (m.group(3) != null)
			limit = new LimitClause(m.group(3));
	}

	WhereClause getWhere()
	{
		return where;
	}

	LimitClause getLimit()
	{
		return limit;
	}
}
