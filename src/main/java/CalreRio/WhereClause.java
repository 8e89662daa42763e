/*
 * Map of WHERE column names to their quoted values, kept in statement order.
 */
package CalreRio;

import java.util.LinkedHashMap;

class WhereClause extends LinkedHashMap<String, String>
{
}
