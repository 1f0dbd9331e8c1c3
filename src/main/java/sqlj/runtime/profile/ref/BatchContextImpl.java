package sqlj.runtime.profile.ref;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import sqlj.runtime.profile.BatchContext;

/**
 * The batched rows of one profile statement. Once the batch has run or been cleared it takes no
 * more rows, and its statement is closed.
 */
public class BatchContextImpl implements BatchContext
{
  private String[]          m_profile;
  private int               m_stmtNumber;
  private PreparedStatement m_stmt;
  private int               m_batchLimit = 0;
  private int               m_count      = 0;

  public BatchContextImpl(String[] profile, int stmtNumber, PreparedStatement stmt)
  {
    m_profile    = profile;
    m_stmtNumber = stmtNumber;
    m_stmt       = stmt;
  }

  boolean canAdd(String[] profile, int stmtNumber)
  {
    return m_stmt != null && m_profile == profile && m_stmtNumber == stmtNumber;
  }

  PreparedStatement getStatement()
  {
    return m_stmt;
  }

  /**
   * Adds the row bound on the statement; a batch that reaches its limit runs.
   */
  void addBatch()
    throws SQLException
  {
    m_stmt.addBatch();
    m_count++;
    if (m_batchLimit > 0 && m_count >= m_batchLimit) executeBatch();
  }

  public void setBatchLimit(int n)
  {
    m_batchLimit = n;
  }

  public int[] executeBatch()
    throws SQLException
  {
    if (m_stmt == null) return new int[0];
    try
    {
      return m_stmt.executeBatch();
    }
    finally
    {
      close();
    }
  }

  public void clearBatch()
    throws SQLException
  {
    if (m_stmt == null) return;
    try
    {
      m_stmt.clearBatch();
    }
    finally
    {
      close();
    }
  }

  private void close()
    throws SQLException
  {
    PreparedStatement stmt = m_stmt;
    m_stmt  = null;
    m_count = 0;
    stmt.close();
  }
}
