package sqlj.runtime.ref;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

import sqlj.runtime.ConnectionContext;
import sqlj.runtime.ExecutionContext;
import sqlj.runtime.profile.ConnectedProfile;
import sqlj.runtime.profile.ref.ConnectedProfileImpl;

/**
 * A connection context over one JDBC connection, with an execution context of its own.
 */
public class ConnectionContextImpl implements ConnectionContext
{
  private Connection       m_conn;
  private ExecutionContext m_execCtx = new ExecutionContext();

  public ConnectionContextImpl(Connection conn)
  {
    m_conn = conn;
  }

  public ExecutionContext getExecutionContext()
  {
    return m_execCtx;
  }

  /**
   * The key is the profile: the SQL text of each statement, indexed by statement number.
   */
  public ConnectedProfile getConnectedProfile(Object key)
    throws SQLException
  {
    return new ConnectedProfileImpl(m_conn, (String[])key);
  }

  public OracleConnection getOracleConnection()
  {
    return (OracleConnection)m_conn;
  }
}
