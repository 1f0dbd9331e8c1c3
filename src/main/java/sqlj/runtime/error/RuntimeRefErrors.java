package sqlj.runtime.error;

import java.sql.SQLException;

/**
 * Errors raised by the runtime.
 */
public class RuntimeRefErrors
{
  public static void raise_NULL_EXEC_CTX()
    throws SQLException
  {
    throw new SQLException("The execution context is null");
  }
}
