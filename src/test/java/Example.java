/*
 * Creates two tables on an in-memory HSQLDB and inserts each command-line word twice: once through
 * profile statements 0 and 1 run by the execution context, and once through keyed statements of
 * its Oracle context. It prints each update count and reads both tables back. Every use follows
 * the same order: prepare or register, bind, run, then release or close.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.StandInConnection;

import sqlj.runtime.ExecutionContext;
import sqlj.runtime.profile.RTResultSet;
import sqlj.runtime.ref.ConnectionContextImpl;

/**
 * Does what a compiled embedded-SQL program does: inserts each word it is given through a
 * connected profile and through the keyed statements of the Oracle context, then reads them back.
 */
public class Example
{
  // The profile: the SQL text of each statement, by statement number.
  private static final String[] PROFILE =
  {
    "INSERT INTO words (word) VALUES (?)",
    "SELECT word FROM words ORDER BY word"
  };

  public static void main(String[] args) throws Exception
  {
    Connection conn = StandInConnection.wrap(DriverManager.getConnection("jdbc:hsqldb:mem:example", "SA", ""));
    conn.createStatement().execute("CREATE TABLE words (word VARCHAR(100))");
    conn.createStatement().execute("CREATE TABLE keyed_words (word VARCHAR(100))");
    ConnectionContextImpl cc = new ConnectionContextImpl(conn);
    ExecutionContext ec = cc.getExecutionContext();

    for (String word : args)
    {
      try
      {
        ec.registerStatement(cc, PROFILE, 0).setObject(1, word);
        ec.executeUpdate();
      }
      finally
      {
        // Release runs in finally so the statement is given back even when the insert throws. The
        // count printed below is read after release.
        ec.releaseStatement();
      }
      System.out.println("profile insert '" + word + "': update count " + ec.getUpdateCount());
    }
    RTResultSet rows;
    try
    {
      ec.registerStatement(cc, PROFILE, 1);
      rows = ec.executeQuery();
    }
    finally
    {
      // For a query, release leaves the statement open, so rows stays readable until rows.close
      // closes the result set and its statement.
      ec.releaseStatement();
    }
    while (rows.getJDBCResultSet().next())
      System.out.println("profile row: " + rows.getJDBCResultSet().getString(1));
    rows.close();

    ExecutionContext.OracleContext oc = ec.getOracleContext();
    for (String word : args)
    {
      // Each pass prepares under the same key, runs, then calls oracleClose, which is the order
      // the keyed calls follow.
      PreparedStatement stmt = oc.prepareOracleStatement(cc, "insert", "INSERT INTO keyed_words (word) VALUES (?)");
      stmt.setString(1, word);
      oc.oracleExecuteUpdate();
      oc.oracleClose();
      System.out.println("keyed insert '" + word + "': update count " + ec.getUpdateCount());
    }
    oc.prepareOracleStatement(cc, "select", "SELECT word FROM keyed_words ORDER BY word");
    OracleResultSet keyedRows = oc.oracleExecuteQuery();
    while (keyedRows.next())
      System.out.println("keyed row: " + keyedRows.getString(1));
    keyedRows.close();
    oc.oracleClose();
    ec.close();
    conn.close();
  }
}
