// Stand-in for the driver's oracle.jdbc type of this name (not the driver): only the members this
// library and its example call. StandInConnection does the work behind it.
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  // Keyed statement cache: each takes the statement cached under key back out, or returns null.
  PreparedStatement getStatementWithKey(String key) throws SQLException;
  CallableStatement getCallWithKey(String key) throws SQLException;
  PreparedStatement prepareStatementWithKey(String key) throws SQLException;
  CallableStatement prepareCallWithKey(String key) throws SQLException;
  int getStmtCacheSize();

  OracleSavepoint oracleSetSavepoint(String name) throws SQLException;
  void oracleRollback(OracleSavepoint savepoint) throws SQLException;
  void oracleReleaseSavepoint(OracleSavepoint savepoint) throws SQLException;
}
