/*
 * Declares what an execution context does with one profile statement: applying settings, binding
 * by parameter index, running it and reading its results, releasing it through executeComplete,
 * and the batch checks. RTStatementImpl implements it over a JDBC prepared statement.
 */
package sqlj.runtime.profile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * A statement of a connected profile, as the execution context runs it.
 */
public interface RTStatement
{
  public void setMaxRows(int max) throws SQLException;
  public void setMaxFieldSize(int max) throws SQLException;
  public void setQueryTimeout(int seconds) throws SQLException;
  public void setFetchSize(int rows) throws SQLException;
  public void setFetchDirection(int direction) throws SQLException;

  public void setObject(int parameterIndex, Object x) throws SQLException;

  public boolean execute() throws SQLException;
  public int executeUpdate() throws SQLException;
  public RTResultSet executeRTQuery() throws SQLException;
  public int getUpdateCount() throws SQLException;
  public boolean getMoreResults() throws SQLException;
  public ResultSet getResultSet() throws SQLException;
  public SQLWarning getWarnings() throws SQLException;
  public void cancel() throws SQLException;

  /**
   * Called when the execution context releases the statement.
   */
  public void executeComplete() throws SQLException;

  /**
   * In RTStatementImpl, isBatchable tests the SQL text for a leading INSERT, UPDATE, DELETE or
   * MERGE, and isBatchCompatible holds only for a statement that joined a batch.
   */
  public boolean isBatchable();
  public boolean isBatchCompatible();
  public BatchContext getBatchContext() throws SQLException;
}
