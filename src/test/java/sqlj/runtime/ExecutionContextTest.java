/*
 * Each test gets its own database and contexts from setUp: table t, procedures two_results, nested
 * and plus_one, and m_cc, m_ec and m_oc over the connection wrapped by StandInConnection.wrap. The
 * helpers update and keyedAdd drive the profile and keyed paths the way generated code does. rows
 * reads t outside the contexts, so only what reached the database is seen. The tests cover
 * updates, queries read after release, several results, batching with and without a limit, cancel,
 * settings and their inheritance, keyed caching, calls, commit, rollback, savepoints and close.
 */
package sqlj.runtime;

import static org.junit.Assert.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.StandInConnection;

import org.junit.Before;
import org.junit.Test;

import sqlj.runtime.profile.RTResultSet;
import sqlj.runtime.ref.ConnectionContextImpl;

/**
 * Runs what ExecutionContext does through ConnectionContextImpl over the stand-in driver on an
 * in-memory HSQLDB.
 */
public class ExecutionContextTest
{
  private static final String INSERT = "INSERT INTO t VALUES (?)";
  private static final String SELECT = "SELECT n FROM t ORDER BY n";
  /**
   * Statement numbers index this array: 0 insert, 1 select, 2 delete, 3 two-result call, 4 nested
   * call, 5 COMMIT.
   */
  private static final String[] PROFILE =
    { INSERT, SELECT, "DELETE FROM t WHERE n = ?", "CALL two_results()", "CALL nested(?)", "COMMIT" };

  /**
   * Appended to the database name so each test starts on an empty database.
   */
  private static int s_db = 0;
  /**
   * Set in setUp so the static procedure nested can reach the running test's contexts.
   */
  private static ExecutionContextTest s_current;

  private Connection m_conn;
  private ConnectionContextImpl m_cc;
  private ExecutionContext m_ec;
  private ExecutionContext.OracleContext m_oc;

  @Before
  public void setUp() throws SQLException
  {
    // Allows HSQLDB to call Java methods of this class from SQL, which the nested procedure needs.
    System.setProperty("hsqldb.method_class_names", "sqlj.runtime.ExecutionContextTest.*");
    m_conn = StandInConnection.wrap(DriverManager.getConnection("jdbc:hsqldb:mem:t" + s_db++, "SA", ""));
    m_conn.createStatement().execute("CREATE TABLE t (n INT)");
    // two_results returns two result sets, the rows with n = 1 and then those with n = 2, which
    // severalResults reads in turn.
    m_conn.createStatement().execute("CREATE PROCEDURE two_results() READS SQL DATA DYNAMIC RESULT SETS 2 "
      + "BEGIN ATOMIC DECLARE a CURSOR WITH RETURN FOR SELECT n FROM t WHERE n = 1; "
      + "DECLARE b CURSOR WITH RETURN FOR SELECT n FROM t WHERE n = 2; OPEN a; OPEN b; END");
    m_conn.createStatement().execute("CREATE PROCEDURE nested(IN v INT) MODIFIES SQL DATA LANGUAGE JAVA "
      + "EXTERNAL NAME 'CLASSPATH:sqlj.runtime.ExecutionContextTest.nested'");
    m_conn.createStatement().execute("CREATE PROCEDURE plus_one(IN a INT, OUT b INT) BEGIN ATOMIC SET b = a + 1; END");
    m_cc = new ConnectionContextImpl(m_conn);
    m_ec = m_cc.getExecutionContext();
    m_oc = m_ec.getOracleContext();
    s_current = this;
  }

  // The Java procedure behind CALL nested(?): runs an insert on the same context while the CALL runs.
  public static void nested(int v) throws SQLException
  {
    s_current.update(0, v);
  }

  // Registers, binds, runs and releases a profile statement, as a compiled program does.
  private int update(int stmtNumber, Object value) throws SQLException
  {
    try
    {
      m_ec.registerStatement(m_cc, PROFILE, stmtNumber).setObject(1, value);
      return m_ec.executeUpdate();
    }
    finally
    {
      m_ec.releaseStatement();
    }
  }

  // Adds a row through the keyed batchable statement.
  private void keyedAdd(String key, int value) throws SQLException
  {
    m_oc.prepareOracleBatchableStatement(m_cc, key, INSERT).setInt(1, value);
    // With batching on, the row joins or starts the keyed batch; with it off, the row runs at
    // once.
    m_oc.oracleExecuteBatchableUpdate();
  }

  private List<Integer> rows() throws SQLException
  {
    // Reads t through a new plain statement, so pending batch rows do not show.
    return read(m_conn.createStatement().executeQuery(SELECT));
  }

  private static List<Integer> read(ResultSet rs) throws SQLException
  {
    List<Integer> rows = new ArrayList<Integer>();
    while (rs.next()) rows.add(rs.getInt(1));
    return rows;
  }

  private static List<Integer> list(Integer... values)
  {
    return Arrays.asList(values);
  }

  // Profile path

  @Test
  public void profileUpdate() throws SQLException
  {
    assertEquals(1, update(0, 7));
    assertEquals(1, m_ec.getUpdateCount());
    assertNull(m_ec.getWarnings());
    assertEquals(list(7), rows());
  }

  @Test
  public void profileQueryIsReadableAfterReleaseUntilClose() throws SQLException
  {
    update(0, 1);
    update(0, 2);
    m_ec.registerStatement(m_cc, PROFILE, 1);
    RTResultSet result = m_ec.executeQuery();
    m_ec.releaseStatement();
    // A query reports QUERY_COUNT as its update count, not a row count.
    assertEquals(ExecutionContext.QUERY_COUNT, m_ec.getUpdateCount());
    // The rows are still readable after releaseStatement because a query's statement stays open
    // until result.close.
    assertEquals(list(1, 2), read(result.getJDBCResultSet()));
    result.close();
    assertTrue(result.getJDBCResultSet().isClosed());
  }

  @Test
  public void severalResults() throws SQLException
  {
    update(0, 1);
    update(0, 2);
    m_ec.registerStatement(m_cc, PROFILE, 3);
    assertTrue(m_ec.execute());
    m_ec.releaseStatement();  // holds the statement while results remain
    assertEquals(list(1), read(m_ec.getNextResultSet()));
    assertEquals(list(2), read(m_ec.getNextResultSet()));
    assertNull(m_ec.getNextResultSet());
  }

  @Test
  public void profileBatching() throws SQLException
  {
    m_ec.setBatching(true);
    // With batching on, the first insert starts a batch and the second joins it. Neither row
    // reaches t until executeBatch.
    assertEquals(ExecutionContext.NEW_BATCH_COUNT, update(0, 1));
    assertEquals(ExecutionContext.ADD_BATCH_COUNT, update(0, 2));
    assertEquals(list(), rows());
    assertArrayEquals(new int[] { 1, 1 }, m_ec.executeBatch());
    assertArrayEquals(new int[] { 1, 1 }, m_ec.getBatchUpdateCounts());
    assertEquals(ExecutionContext.EXEC_BATCH_COUNT, m_ec.getUpdateCount());
    assertEquals(list(1, 2), rows());

    // The batch that has run is not run again when the next one starts.
    assertEquals(ExecutionContext.NEW_BATCH_COUNT, update(0, 3));
    // The counts of the batch that ran are still reported while the new one is pending.
    assertArrayEquals(new int[] { 1, 1 }, m_ec.getBatchUpdateCounts());
    // Another statement, a non-batchable statement and a query each run the pending rows first.
    assertEquals(ExecutionContext.NEW_BATCH_COUNT, update(2, 1));
    // The delete is batchable too, so it sends the pending 3, starts its own batch and has not yet
    // removed 1.
    assertEquals(list(1, 2, 3), rows());
    update(0, 4);
    // COMMIT is not batchable, so the pending insert of 4 runs first. The delete already ran when
    // insert 4 started its batch.
    m_ec.registerStatement(m_cc, PROFILE, 5);
    m_ec.executeUpdate();
    m_ec.releaseStatement();
    assertEquals(list(2, 3, 4), rows());
    update(0, 5);
    m_ec.registerStatement(m_cc, PROFILE, 1);
    // The query sends the pending insert of 5 before it runs, so its rows include 5.
    assertEquals(list(2, 3, 4, 5), read(m_ec.executeQuery().getJDBCResultSet()));
    m_ec.releaseStatement();
  }

  @Test
  public void profileBatchLimitRunsTheRowsTwoAtATime() throws SQLException
  {
    m_ec.setBatching(true);
    m_ec.setBatchLimit(2);
    update(0, 1);
    // With a limit of 2, the first row waits and the second sends both.
    assertEquals(list(), rows());
    update(0, 2);
    assertEquals(list(1, 2), rows());
    // The batch that reached its limit has run and closed, so the third row starts a new one.
    assertEquals(ExecutionContext.NEW_BATCH_COUNT, update(0, 3));
    assertEquals(list(1, 2), rows());
    update(0, 4);
    assertEquals(list(1, 2, 3, 4), rows());
  }

  @Test
  public void cancelDropsThePendingProfileBatch() throws SQLException
  {
    m_ec.setBatching(true);
    update(0, 1);
    update(0, 2);
    m_ec.cancel();
    // executeBatch is expected to return null once cancel has dropped the rows.
    assertNull(m_ec.executeBatch());
    assertEquals(list(), rows());
  }

  @Test
  public void settingsReachTheStatementAndAreInherited() throws SQLException
  {
    update(0, 1);
    update(0, 2);
    m_ec.setMaxRows(1);
    m_ec.registerStatement(m_cc, PROFILE, 1);
    RTResultSet result = m_ec.executeQuery();
    m_ec.releaseStatement();
    // setMaxRows(1) reached the statement, so only the first of the two rows comes back.
    assertEquals(list(1), read(result.getJDBCResultSet()));

    m_ec.setBatching(true);
    // A context built from m_cc takes over the settings of m_cc's execution context, m_ec.
    ExecutionContext child = new ExecutionContext(m_cc);
    assertEquals(1, child.getMaxRows());
    assertTrue(child.isBatching());

    assertThrows(SQLException.class, () -> m_ec.setFetchSize(-1));
    // 2 is over the max rows of 1 set above, and JDBC limits a fetch size to between 0 and max
    // rows.
    assertThrows(SQLException.class, () -> m_ec.setFetchSize(2));
    assertThrows(SQLException.class, () -> m_ec.setFetchDirection(12345));
  }

  @Test
  public void nestedCallIsNotBatchedAndKeepsTheOuterCount() throws SQLException
  {
    m_ec.setBatching(true);
    // Statement 4 calls nested, whose insert runs on the same context while the call is
    // registered.
    int outer = update(4, 5);
    assertEquals(list(5), rows());
    // The count stays the CALL's own rather than the nested insert's 1, and the nested insert ran
    // at once rather than being batched.
    assertEquals(outer, m_ec.getUpdateCount());
    assertNotEquals(1, outer);
  }

  // Keyed statements of the Oracle context

  @Test
  public void keyedUpdateReturnsTheStatementToTheCache() throws SQLException
  {
    m_oc.prepareOracleStatement(m_cc, "ins", INSERT).setInt(1, 1);
    // The first prepare under a key makes a new statement; after oracleClose, the same key gives
    // back the cached one.
    assertTrue(m_oc.isNew());
    m_oc.oracleExecuteUpdate();
    assertEquals(1, m_ec.getUpdateCount());
    m_oc.oracleClose();

    m_ec.setMaxRows(0);
    PreparedStatement stmt = m_oc.prepareOracleStatement(m_cc, "ins", INSERT);
    assertFalse(m_oc.isNew());
    stmt.setInt(1, 2);
    m_oc.oracleExecuteUpdate();
    m_oc.oracleClose();
    assertEquals(list(1, 2), rows());

    // A cached statement takes the current settings, a maxRows set back to 0 included.
    m_ec.setMaxRows(5);
    m_oc.prepareOracleStatement(m_cc, "sel", SELECT);
    m_oc.oracleClose();
    m_ec.setMaxRows(0);
    assertEquals(0, m_oc.prepareOracleStatement(m_cc, "sel", SELECT).getMaxRows());
    assertFalse(m_oc.isNew());
  }

  @Test
  public void keyedQueryIsReadableAfterCloseQuery() throws SQLException
  {
    update(0, 1);
    update(0, 2);
    m_oc = m_ec.getOracleContext();
    m_oc.prepareOracleStatement(m_cc, "sel", SELECT);
    OracleResultSet rs = m_oc.oracleExecuteQuery();
    assertEquals(ExecutionContext.QUERY_COUNT, m_ec.getUpdateCount());
    m_oc.oracleCloseQuery();
    // rs is read after oracleCloseQuery, so that call must leave the result set open.
    assertEquals(list(1, 2), read(rs));
  }

  @Test
  public void fiveArgumentPrepareClosesItsOwnStatement() throws SQLException
  {
    m_oc.prepareOracleStatement(m_cc, "a", INSERT).setInt(1, 1);
    m_oc.oracleExecuteUpdate();
    m_oc.oracleClose();
    for (int i = 0; i < 2; i++)
    {
      // The five-argument form asks for a scrollable, read-only result set, and its statement is
      // cached under b like the others.
      m_oc.prepareOracleStatement(m_cc, "b", SELECT, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      assertEquals(i == 0, m_oc.isNew());
      OracleResultSet rs = m_oc.oracleExecuteQuery();
      // last works only on a scrollable result set; t holds the single row 1.
      assertTrue(rs.last());
      assertEquals(1, rs.getInt(1));
      m_oc.oracleClose();
    }
  }

  @Test
  public void keyedBatching() throws SQLException
  {
    m_ec.setBatching(true);
    m_ec.setBatchLimit(3);
    int[] codes = new int[3];
    for (int i = 0; i < 3; i++)
    {
      keyedAdd("ins", i);
      // codes keeps the update count reported after each of the three adds.
      codes[i] = m_ec.getUpdateCount();
    }
    assertArrayEquals(new int[] { ExecutionContext.NEW_BATCH_COUNT, ExecutionContext.ADD_BATCH_COUNT,
                                  ExecutionContext.EXEC_BATCH_COUNT }, codes);
    assertEquals(list(), rows());
    keyedAdd("ins", 3);                 // the limit flushes
    assertEquals(list(0, 1, 2), rows());
    keyedAdd("other", 4);               // another key flushes
    // The new key sends the pending 3 and starts a batch holding 4.
    assertEquals(4, rows().size());
    assertArrayEquals(new int[] { 1 }, m_ec.executeBatch());
    assertEquals(5, rows().size());
    keyedAdd("ins", 5);
    m_ec.registerStatement(m_cc, PROFILE, 1);  // the profile path flushes
    m_ec.releaseStatement();
    assertEquals(6, rows().size());

    m_ec.setBatching(false);
    // A fresh Oracle context is taken after batching is turned off, and the add then runs at once
    // with count 1.
    m_oc = m_ec.getOracleContext();
    keyedAdd("ins", 6);
    assertEquals(1, m_ec.getUpdateCount());
    assertEquals(7, rows().size());
  }

  @Test
  public void keyedCallReadsTheOutParameter() throws SQLException
  {
    // prepareOracleCall gives a CallableStatement, so OUT parameters can be registered and read
    // back after the run.
    CallableStatement call = m_oc.prepareOracleCall(m_cc, "call", "{call plus_one(?, ?)}");
    call.setInt(1, 41);
    call.registerOutParameter(2, Types.INTEGER);
    m_oc.oracleExecuteUpdate();
    // plus_one sets b = a + 1, so 41 comes back as 42.
    assertEquals(42, call.getInt(2));
  }

  @Test
  public void commitAndRollbackSendThePendingRowsFirst() throws SQLException
  {
    m_conn.setAutoCommit(false);
    m_ec.setBatching(true);
    keyedAdd("ins", 1);
    // Commit sends the pending 1 before committing. Rollback sends 2 and then undoes it, so the
    // later executeBatch finds nothing and t holds only 1.
    m_oc.oracleCommit(m_cc);
    keyedAdd("ins", 2);
    m_oc.oracleRollback(m_cc);
    m_ec.executeBatch();
    assertEquals(list(1), rows());
  }

  @Test
  public void savepoints() throws SQLException
  {
    m_conn.setAutoCommit(false);
    update(0, 1);
    Object sp = m_oc.oracleSetSavepoint(m_cc, "s1");
    update(0, 2);
    m_oc = m_ec.getOracleContext();
    // Rolling back to s1 undoes the insert of 2 but keeps 1.
    m_oc.oracleRollbackToSavepoint(m_cc, sp);
    assertEquals(list(1), rows());

    sp = m_oc.oracleSetSavepoint(m_cc, "s2");
    m_oc.oracleReleaseSavepoint(m_cc, sp);
    Object gone = sp;
    // Releasing the same savepoint a second time must fail with SQLException.
    SQLException e = assertThrows(SQLException.class, () -> m_oc.oracleReleaseSavepoint(m_cc, gone));
    assertTrue(e.getMessage(), e.getMessage().startsWith("java.sql.SQL"));
  }

  @Test
  public void cancelCloseAndNullContext() throws SQLException
  {
    m_ec.setBatching(true);
    keyedAdd("ins", 1);
    keyedAdd("ins", 2);
    // cancel drops both pending keyed rows, so the executeBatch after it adds nothing to t.
    m_ec.cancel();
    m_ec.executeBatch();
    assertEquals(list(), rows());

    m_oc.prepareOracleStatement(m_cc, "sel", SELECT);
    m_ec.close();
    m_ec.getOracleContext().prepareOracleStatement(m_cc, "sel", SELECT);
    // isNew is false, so close left the statement cached under sel in place.
    assertFalse(m_ec.getOracleContext().isNew());

    assertThrows(SQLException.class, () -> ExecutionContext.raiseNullExecCtx());
  }
}
