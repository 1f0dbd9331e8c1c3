package sqlj.runtime.profile;

import java.sql.SQLException;

/**
 * Rows of one statement that are sent together.
 */
public interface BatchContext
{
  // n > 0 runs the batch once it holds n rows; 0 means no limit.
  public void setBatchLimit(int n);

  public int[] executeBatch()
    throws SQLException;

  public void clearBatch()
    throws SQLException;
}
