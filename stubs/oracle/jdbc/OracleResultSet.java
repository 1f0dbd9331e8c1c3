// Stand-in for the driver's oracle.jdbc type of this name (not the driver): only the members this
// library and its example call. StandInConnection does the work behind it.
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet
{
}
