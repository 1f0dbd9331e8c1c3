package sqlj.runtime.profile;

import java.sql.SQLException;

/**
 * A profile bound to a connection: it gives the statements of the profile by number.
 */
public interface ConnectedProfile
{
  public RTStatement getStatement(int stmtNumber)
    throws SQLException;

  /**
   * The statement joins batch when batch can take it; otherwise a fresh statement is given.
   */
  public RTStatement getStatement(int stmtNumber, BatchContext batch)
    throws SQLException;
}
