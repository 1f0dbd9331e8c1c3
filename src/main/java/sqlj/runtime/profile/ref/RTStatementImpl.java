package sqlj.runtime.profile.ref;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

import sqlj.runtime.profile.BatchContext;
import sqlj.runtime.profile.RTResultSet;
import sqlj.runtime.profile.RTStatement;

/**
 * A profile statement over a JDBC prepared statement. A statement that joined a batch shares the
 * batch's prepared statement.
 */
public class RTStatementImpl implements RTStatement
{
  private String[]          m_profile;
  private int               m_stmtNumber;
  private PreparedStatement m_stmt;
  private BatchContextImpl  m_batch;
  private boolean           m_batchCompatible;
  private boolean           m_executed = false;
  private RTResultSet       m_result   = null;

  public RTStatementImpl(String[] profile, int stmtNumber, PreparedStatement stmt, BatchContextImpl batch)
  {
    m_profile         = profile;
    m_stmtNumber      = stmtNumber;
    m_stmt            = stmt;
    m_batch           = batch;
    m_batchCompatible = (batch != null);
  }

  public void setMaxRows(int max) throws SQLException { m_stmt.setMaxRows(max); }
  public void setMaxFieldSize(int max) throws SQLException { m_stmt.setMaxFieldSize(max); }
  public void setQueryTimeout(int seconds) throws SQLException { m_stmt.setQueryTimeout(seconds); }
  public void setFetchSize(int rows) throws SQLException { m_stmt.setFetchSize(rows); }
  public void setFetchDirection(int direction) throws SQLException { m_stmt.setFetchDirection(direction); }
  public void setObject(int parameterIndex, Object x) throws SQLException { m_stmt.setObject(parameterIndex, x); }
  public int getUpdateCount() throws SQLException { return m_stmt.getUpdateCount(); }
  public boolean getMoreResults() throws SQLException { return m_stmt.getMoreResults(); }
  public ResultSet getResultSet() throws SQLException { return m_stmt.getResultSet(); }
  public SQLWarning getWarnings() throws SQLException { return m_stmt.getWarnings(); }
  public void cancel() throws SQLException { m_stmt.cancel(); }

  public boolean execute()
    throws SQLException
  {
    m_executed = true;
    return m_stmt.execute();
  }

  public int executeUpdate()
    throws SQLException
  {
    m_executed = true;
    return m_stmt.executeUpdate();
  }

  public RTResultSet executeRTQuery()
    throws SQLException
  {
    m_executed = true;
    final ResultSet rs = m_stmt.executeQuery();
    m_result = new RTResultSet()
    {
      public ResultSet getJDBCResultSet()
      {
        return rs;
      }

      // Closing the rows closes the statement that the release kept open for them.
      public void close()
        throws SQLException
      {
        rs.close();
        m_stmt.close();
      }
    };
    return m_result;
  }

  public void executeComplete()
    throws SQLException
  {
    // A batched statement that was not run adds its row; the batch owns the statement. A query's
    // statement stays open for its rows. Any other statement is closed.
    if (m_batch != null)
    {
      if (!m_executed) m_batch.addBatch();
    }
    else if (m_result == null)
      m_stmt.close();
  }

  public boolean isBatchable()
  {
    return m_profile[m_stmtNumber].matches("(?is)\\s*(INSERT|UPDATE|DELETE|MERGE)\\b.*");
  }

  public boolean isBatchCompatible()
  {
    return m_batchCompatible;
  }

  /**
   * Starts a new batch that holds this statement.
   */
  public BatchContext getBatchContext()
  {
    m_batch = new BatchContextImpl(m_profile, m_stmtNumber, m_stmt);
    return m_batch;
  }
}
