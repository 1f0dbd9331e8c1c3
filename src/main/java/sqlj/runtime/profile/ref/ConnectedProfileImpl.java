package sqlj.runtime.profile.ref;

import java.sql.Connection;
import java.sql.SQLException;

import sqlj.runtime.profile.BatchContext;
import sqlj.runtime.profile.ConnectedProfile;
import sqlj.runtime.profile.RTStatement;

/**
 * A profile, the SQL text of each statement indexed by statement number, over a connection.
 */
public class ConnectedProfileImpl implements ConnectedProfile
{
  private Connection m_conn;
  private String[]   m_profile;

  public ConnectedProfileImpl(Connection conn, String[] profile)
  {
    m_conn    = conn;
    m_profile = profile;
  }

  public RTStatement getStatement(int stmtNumber)
    throws SQLException
  {
    return new RTStatementImpl(m_profile, stmtNumber, m_conn.prepareStatement(m_profile[stmtNumber]), null);
  }

  public RTStatement getStatement(int stmtNumber, BatchContext batch)
    throws SQLException
  {
    // Only a batch of this very statement that can still take rows is joined.
    if (batch instanceof BatchContextImpl && ((BatchContextImpl)batch).canAdd(m_profile, stmtNumber))
      return new RTStatementImpl(m_profile, stmtNumber, ((BatchContextImpl)batch).getStatement(),
                                 (BatchContextImpl)batch);
    return getStatement(stmtNumber);
  }
}
