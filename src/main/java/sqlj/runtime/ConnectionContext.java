package sqlj.runtime;

import java.sql.SQLException;

import sqlj.runtime.profile.ConnectedProfile;

/**
 * A connection as compiled programs see it: its default execution context and its profiles.
 */
public interface ConnectionContext
{
  public ExecutionContext getExecutionContext();

  public ConnectedProfile getConnectedProfile(Object key)
    throws SQLException;
}
