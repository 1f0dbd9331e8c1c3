package sqlj.runtime.profile;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rows of a query; its statement stays open until close.
 */
public interface RTResultSet
{
  public ResultSet getJDBCResultSet();

  public void close()
    throws SQLException;
}
