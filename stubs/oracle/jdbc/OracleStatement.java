// Stand-in for the driver's oracle.jdbc type of this name (not the driver): only the members this
// library and its example call. StandInConnection does the work behind it.
package oracle.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

public interface OracleStatement extends Statement
{
  // Keeps the statement open in its connection's cache under key instead of closing it.
  void closeWithKey(String key) throws SQLException;
}
