/*
 * Holds per-execution settings (row, field-size, timeout and fetch limits), the last update count
 * and warnings, and optional update batching for statements run on a connection. registerStatement
 * binds a profile statement to the frame of the current call level and copies the nonzero settings
 * onto it. execute, executeQuery and executeUpdate then push a call level, run or batch the
 * statement, and pop the level. StatementStack gives each nested execution its own StatementFrame
 * and restores the outer frame as nesting unwinds. OracleContext is a second path that prepares
 * driver statements directly, with key-based caching and its own batch count.
 */
package sqlj.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Stack;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sqlj.runtime.OraDynamicClosure;

import sqlj.runtime.error.RuntimeRefErrors;
import sqlj.runtime.profile.BatchContext;
import sqlj.runtime.profile.ConnectedProfile;
import sqlj.runtime.profile.RTResultSet;
import sqlj.runtime.profile.RTStatement;
import sqlj.runtime.profile.ref.OraCallableStmtWrapper;
import sqlj.runtime.profile.ref.OraPreparedStmtWrapper;
import sqlj.runtime.ref.ConnectionContextImpl;

public class ExecutionContext 
{
  /**
   * Zero means unset for each of these limits and for the fetch settings below: registerStatement
   * and the Oracle prepare methods apply only nonzero values to a new statement.
   */
  private int m_maxFieldSize    = 0;
  private int m_maxRows         = 0;
  private int m_queryTimeout    = 0;
  /**
   * Holds either the real count of the last update or one of the negative markers below, such as
   * QUERY_COUNT after a query or EXCEPTION_COUNT while a statement is bound but has not yet run
   * successfully.
   */
  private int m_updateCount     = 0;
  private SQLWarning m_warnings = null;

  /**
   * Batching state: m_batchContext is the open batch or null when none is open, and
   * m_batchUpdateCounts keeps the counts returned when the last batch ran.
   */
  private int     m_batchLimit        = 0;
  private boolean m_isBatching        = false;
  private BatchContext m_batchContext = null;
  private int [] m_batchUpdateCounts  = null;
  private int m_fetchSize             = 0;
  private int m_fetchDirection        = 0;
  
  // Statement stack accounting for reentrant calls.
  // Only one StatementFrame is created initially; additional frames are
  // instantiated only when a nested call needs one. The number of
  // currently pushed frames is tracked with a call depth counter.
  private StatementStack m_statementStack = new StatementStack();
  
  /**
   * Negative markers are stored as the update count so they never clash with a real count, which
   * is zero or more.
   */
  public final static int QUERY_COUNT        = -1;
  public final static int EXCEPTION_COUNT    = -2;
  public final static int NEW_BATCH_COUNT    = -3;
  public final static int ADD_BATCH_COUNT    = -4;
  public final static int EXEC_BATCH_COUNT   = -5;
  /**
   * A batch limit of UNLIMITED_BATCH (zero) means prepareOracleBatchableStatement never ends a
   * batch because of its size.
   */
  public final static int UNLIMITED_BATCH    =  0;
  public final static int AUTO_BATCH         = -1;
  public final static int LIMITED_BATCH      = -1;

  /**
   * Non-null while the Oracle-direct path is in use; while it is set, cancel, executeBatch and
   * getNextResultSet act on it instead of on the statement frames.
   */
  private OracleContext  m_oc                = null;

  // Class constructors
  //
  
  public ExecutionContext()
  {
  }

  /**
   * Starts from the settings of the connection's own execution context.
   */
  public ExecutionContext(ConnectionContext cc)
  { 
    this(cc.getExecutionContext());
  }

  /**
   * Copies only the settings and the batching mode; the update count, warnings and any open batch
   * are not inherited, so the new context starts with no open batch.
   */
  public ExecutionContext(ExecutionContext parentContext)
  { 
    m_maxFieldSize   = parentContext.getMaxFieldSize();
    m_maxRows        = parentContext.getMaxRows();
    m_queryTimeout   = parentContext.getQueryTimeout();
    m_isBatching     = parentContext.isBatching();
    m_batchLimit     = parentContext.getBatchLimit();
    m_fetchSize      = parentContext.getFetchSize();
    m_fetchDirection = parentContext.getFetchDirection();
  }
  
  // Public execution context interfaces
  //

  public void cancel() 
    throws SQLException
  {
    // Oracle path: a partly filled batch is cleared and its count reset before the statement is
    // cancelled, and the statement is then closed.
    if (m_oc != null)
    {
      if (m_oc.m_ops != null)
      {
        if (m_oc.m_count > 0)
        {
          m_oc.m_count = 0;
          m_updateCount = 0;
          m_oc.m_ops.clearBatch();
        }
        m_oc.m_ops.cancel();
        m_oc.oracleClose();
      }
    }
    else
    {
      // Frame path: cancels the statement of the current frame, or of the nearest outer frame when
      // the current frame holds none.
      m_statementStack.cancelCurrent();
      
      if (m_batchContext != null)
      {
        // Throw away the pending batch.
        m_batchContext.clearBatch();
        m_batchContext = null;
      }
    }
  }

  /**
   * Direct driver access for one execution context: keeps one current prepared or callable
   * statement under a cache key, counts the rows added to its batch, and reads the batching flag
   * and limit from the owning context.
   */
  public static class OracleContext
  {
    private ExecutionContext m_ec;
    private OraclePreparedStatement m_ops;
    private OracleCallableStatement m_ocs;
    private OraPreparedStmtWrapper  m_opsw;
    private OraCallableStmtWrapper  m_ocsw;
    /**
     * Cache key of the current statement; oracleClose uses it to hand the statement back to the
     * driver cache.
     */
    private String m_key;
    /**
     * Set from the connection's cache size, and only when the key-based lookup method is absent.
     */
    private boolean m_caching;
    /**
     * One-element argument array reused for each reflective savepoint call.
     */
    private Object[] m_args = new Object[1];

    /**
     * Set once by the static block when the driver offers getStatementWithKey.
     */
    private static boolean m_new_cache = false;
    /**
     * True when the last prepare created a fresh statement rather than taking one from the cache.
     */
    private boolean m_is_new = false;
    /**
     * Number of rows added to the batch of the current statement since it was prepared or flushed.
     */
    private int m_count = 0;

    private OracleContext(ExecutionContext ec)
    {
      m_ec = ec;
    }

    static
    {
      // Use the driver's key-based statement cache if it offers getStatementWithKey
      try{
          // Any failure of the lookup is swallowed and the flag stays false, so the prepare
          // methods fall back to checking the statement cache size.
          if(OraDynamicClosure.getMethodInstance(
               OracleConnection.class,
               "getStatementWithKey",
               new Class[] {String.class}
             )!=null)
          m_new_cache= true;
        }
        catch(Throwable e){ }

         // The savepoint methods are looked up via reflection, since the
         // driver may not provide them.
      Class[] savepointParams ;
      // If any lookup throws, the methods not yet found stay null; invoking a null Method then
      // throws, which the savepoint methods report as an undefined method.
      try
      {      savepointParams   = new Class[]{ Class.forName("oracle.jdbc.OracleSavepoint") };

        m_oracleSetSavepointMethod  =
          OracleConnection.class.getMethod("oracleSetSavepoint", String.class);

        m_oracleRollbackMethod  =
             OracleConnection.class.getMethod("oracleRollback", savepointParams);

        m_oracleReleaseSavepointMethod  =
            OracleConnection.class.getMethod("oracleReleaseSavepoint", savepointParams) ;
           }catch(Throwable e) {}

    }


    /**
     * Used by close, where a failure to close the statement must not propagate.
     */
    private void cleanup()
    {
      try
      {
        oracleClose();
      }
      catch(SQLException e)
      { /* ignored */
      }
    }

    public boolean isNew()
    {
      return m_is_new;
    }

    public void oracleClose()
      throws SQLException
    {
      // With key caching the statement is handed back to the cache under its key instead of being
      // closed; the wrapper is used when one exists.
      if (m_ops != null)
      {
        if (!m_new_cache && !m_caching)
        {
          if (m_opsw != null) m_opsw.close();
          else m_ops.close();
        }
        else
        {
          if (m_opsw != null) m_opsw.closeWithKey(m_key);
          else m_ops.closeWithKey(m_key);
        }
      }
      m_ops = null;
      m_ocs = null;
      m_key = null;
    }

    /**
     * Drops the statement without closing it or returning it to the cache, so the next prepare
     * neither flushes nor closes it.
     */
    public void oracleCloseQuery()
    {
      m_ops = null;
      m_ocs = null;
      m_key = null;
    }

    public void oracleCommit(ConnectionContextImpl cc)
      throws SQLException
    {
      // Pending batched rows are executed before the commit so that they are part of the
      // transaction.
      oracleFlushBatch();
      cc.getOracleConnection().commit();
    }

    /**
     * In batching mode the row is only added to the batch, and the update count reports its
     * position. With a batch limit of 3, the first three calls report NEW_BATCH_COUNT,
     * ADD_BATCH_COUNT and EXEC_BATCH_COUNT; the batch itself runs when the next prepare finds the
     * limit reached or when a flush occurs.
     */
    public void oracleExecuteBatchableUpdate()
      throws SQLException
    {
      if (m_ec.m_isBatching)
      {
        m_ops.addBatch();
        m_count++;
        m_ec.m_updateCount = 
          (m_count == 1) ? NEW_BATCH_COUNT : 
          (m_count == m_ec.m_batchLimit) ? EXEC_BATCH_COUNT : 
            ADD_BATCH_COUNT;
      }
      else oracleExecuteUpdate();
     }

     public OracleResultSet oracleExecuteQuery()
      throws SQLException
    {
      // EXCEPTION_COUNT stays as the update count if executeQuery throws; QUERY_COUNT replaces it
      // only on success.
      m_ec.m_updateCount = EXCEPTION_COUNT;
      m_ec.m_batchUpdateCounts = null;
      
      OracleResultSet result = (OracleResultSet)m_ops.executeQuery();
      
      m_ec.m_updateCount = QUERY_COUNT;
      return result;
    }

    public void oracleExecuteUpdate()
      throws SQLException
    {
      // After a plain update, no batch update counts are reported.
      m_ec.m_updateCount = EXCEPTION_COUNT;
      m_ec.m_batchUpdateCounts = null;
      
      int count = m_ops.executeUpdate();
      
      m_ec.m_updateCount = count;
    }

    /**
     * Runs the pending batch, if any, and stores its counts in the owning context. It then always
     * closes the current statement, so a flushed statement must be prepared again before reuse.
     */
    private void oracleFlushBatch()
      throws SQLException
    {
      if (m_count > 0)
      {
        m_ec.m_batchUpdateCounts = m_ops.executeBatch();
        m_ec.m_updateCount = EXEC_BATCH_COUNT;
        m_count = 0;
      }

      oracleClose();
    }

    /**
     * Savepoint calls go through methods found by reflection. A failure inside the driver is
     * rethrown as an SQLException carrying its text, while any other failure, including a method
     * that was not found, yields an undefined-method error.
     */
    public void oracleReleaseSavepoint(ConnectionContextImpl cc, Object sp)
      throws SQLException
    {
      try
      {

         m_args[0] = sp;
         m_oracleReleaseSavepointMethod.invoke(cc.getOracleConnection(),m_args);
       }
       catch(InvocationTargetException e)
       {
         throw new SQLException(e.getTargetException().toString());
       }
       catch(Throwable e)
       {
         throw new SQLException("Undefined method: " +
           "oracle.jdbc.OracleConnection.oracleReleaseSavepoint" +
           "(oracle.jdbc.OracleSavepoint)");
       }
    }

    public void oracleRollback(ConnectionContextImpl cc)
      throws SQLException
    {
      // As with commit, pending batched rows are executed before the rollback.
      oracleFlushBatch();
      cc.getOracleConnection().rollback();
    }

    public void oracleRollbackToSavepoint(ConnectionContextImpl cc, Object sp)
      throws SQLException
    {
        try
        {
           m_args[0] = sp;
           m_oracleRollbackMethod.invoke(cc.getOracleConnection(),m_args);
         }
         catch(InvocationTargetException e)
         {
           throw new SQLException(e.getTargetException().toString());
         }
         catch(Throwable e)
         {
           throw new SQLException("Undefined method: " +
             "oracle.jdbc.OracleConnection.oracleRollback" +
             "(oracle.jdbc.OracleSavepoint)");
         }
    }    

    /**
     * Returns the driver's savepoint object, which the release and rollback methods take back as
     * sp.
     */
    public Object oracleSetSavepoint(ConnectionContextImpl cc, String name)
      throws SQLException
    {
        try
        {
           m_args[0] = name;
           return  m_oracleSetSavepointMethod.invoke(cc.getOracleConnection(),m_args);
         }
         catch(InvocationTargetException e)
         {
           throw new SQLException(e.getTargetException().toString());
         }
         catch(Throwable e)
         {
           throw new SQLException("Undefined method: " +
             "oracle.jdbc.OracleConnection.oracleSetSavepoint" +
             "(String)");
         }

    }

    /**
     * Reuses the current statement only when batching is on, the key matches and the batch is
     * below its limit; otherwise it flushes, resets the row count and prepares afresh. With a
     * limit of 2 and two rows already added, the third call flushes and prepares a new statement.
     */
    public OraclePreparedStatement prepareOracleBatchableStatement(ConnectionContextImpl cc, String k, String s)
      throws SQLException
    {
      if ((!m_ec.m_isBatching) 
          || (!k.equals(m_key)) 
          || (m_ec.m_batchLimit != UNLIMITED_BATCH && m_count >= m_ec.m_batchLimit)
      )
      {
        // Try to flush previous batch, if any
        if (m_ops != null) oracleFlushBatch();
        m_count = 0;
        return prepareOracleStatement(cc, k, s);
      }
      // Reusing the held statement is reported as not new.
      m_is_new = false;
      return m_ops;
    }

    /**
     * Follows the same flow as prepareOracleStatement but for a callable statement, which is also
     * stored as the prepared statement so that flushing, closing and executing act on it.
     */
    public OracleCallableStatement prepareOracleCall(ConnectionContextImpl cc, String k, String s)
      throws SQLException
    {
      if (m_ops != null) oracleFlushBatch();

      m_key = k;

      // m_new_cache is set in the class static block
      if (m_new_cache)
      {
        m_ocs = (OracleCallableStatement)cc.getOracleConnection().getCallWithKey(m_key);
        m_ocsw = new OraCallableStmtWrapper(m_ocs);
      }
      else
      {
        // Without the key lookup, the driver cache is used only when the connection has a nonzero
        // statement cache size.
        m_caching = (cc.getOracleConnection().getStmtCacheSize() > 0);
        if (m_caching)
        {
          m_ocs = (OracleCallableStatement)cc.getOracleConnection().prepareCallWithKey(m_key);
          m_ocsw= new OraCallableStmtWrapper(m_ocs);
        }
      }

      // A fresh statement keeps the driver defaults, so only nonzero settings are applied.
      if (m_ocs == null)
      {
        // Cached Statement not found
        m_is_new = true;
        m_ocs = (OracleCallableStatement)cc.getOracleConnection().prepareCall(s);
        m_ocsw=new OraCallableStmtWrapper(m_ocs);
        if (m_ec.m_maxRows != 0) m_ocs.setMaxRows(m_ec.m_maxRows);
        if (m_ec.m_maxFieldSize != 0) m_ocs.setMaxFieldSize(m_ec.m_maxFieldSize);
        if (m_ec.m_queryTimeout != 0) m_ocs.setQueryTimeout(m_ec.m_queryTimeout);
        if (m_ec.m_fetchSize != 0) m_ocs.setFetchSize(m_ec.m_fetchSize);
        if (m_ec.m_fetchDirection != 0) m_ocs.setFetchDirection(m_ec.m_fetchDirection);
      }
      else
      {
        // Cached Statement found
        m_is_new = false;
        // A cached statement may keep settings from an earlier use, so every setting that differs
        // is reset, zero included; fetch direction is left alone while it is unset.
        if (m_ec.m_maxRows != m_ocs.getMaxRows()) m_ocs.setMaxRows(m_ec.m_maxRows);
        if (m_ec.m_maxFieldSize != m_ocs.getMaxFieldSize()) m_ocs.setMaxFieldSize(m_ec.m_maxFieldSize);
        if (m_ec.m_queryTimeout != m_ocs.getQueryTimeout()) m_ocs.setQueryTimeout(m_ec.m_queryTimeout);
        if (m_ec.m_fetchSize != m_ocs.getFetchSize()) m_ocs.setFetchSize(m_ec.m_fetchSize);
        if (m_ec.m_fetchDirection != 0 &&
          m_ec.m_fetchDirection != m_ocs.getFetchDirection()) m_ocs.setFetchDirection(m_ec.m_fetchDirection);
      }
      m_ops = m_ocs;
      m_opsw= m_ocsw;

      return m_ocsw;
    }

    public OraclePreparedStatement prepareOracleStatement(ConnectionContextImpl cc, String k, String s)
      throws SQLException
    {
      // The previous statement's batch must run before m_ops is overwritten, or its rows would be
      // lost.
      if (m_ops != null) oracleFlushBatch();

      m_key = k;

      // m_new_cache is set in the class static block
      if (m_new_cache)
      {
        m_ops = (OraclePreparedStatement)cc.getOracleConnection().getStatementWithKey(m_key);
        m_opsw=new OraPreparedStmtWrapper(m_ops);

      }
      else
      {
        m_caching = (cc.getOracleConnection().getStmtCacheSize() > 0);
        if (m_caching)
        {
          m_ops = (OraclePreparedStatement)cc.getOracleConnection().prepareStatementWithKey(m_key);
          m_opsw= new OraPreparedStmtWrapper(m_ops);
        }
      }

      if (m_ops == null)
      {
        // Cached Statement not found
        m_is_new = true;
        m_ops  = (OraclePreparedStatement)cc.getOracleConnection().prepareStatement(s);
        m_opsw = new OraPreparedStmtWrapper(m_ops);
        if (m_ec.m_maxRows != 0) m_ops.setMaxRows(m_ec.m_maxRows);
        if (m_ec.m_maxFieldSize != 0) m_ops.setMaxFieldSize(m_ec.m_maxFieldSize);
        if (m_ec.m_queryTimeout != 0) m_ops.setQueryTimeout(m_ec.m_queryTimeout);
        if (m_ec.m_fetchSize != 0) m_ops.setFetchSize(m_ec.m_fetchSize);
        if (m_ec.m_fetchDirection != 0) m_ops.setFetchDirection(m_ec.m_fetchDirection);
      }
      else
      {
        // Cached Statement found
        m_is_new = false;
        if (m_ec.m_maxRows != m_ops.getMaxRows()) m_ops.setMaxRows(m_ec.m_maxRows);
        if (m_ec.m_maxFieldSize != m_ops.getMaxFieldSize()) m_ops.setMaxFieldSize(m_ec.m_maxFieldSize);
        if (m_ec.m_queryTimeout != m_ops.getQueryTimeout()) m_ops.setQueryTimeout(m_ec.m_queryTimeout);
        if (m_ec.m_fetchSize != m_ops.getFetchSize()) m_ops.setFetchSize(m_ec.m_fetchSize);
        if (m_ec.m_fetchDirection != 0 &&
          m_ec.m_fetchDirection != m_ops.getFetchDirection()) m_ops.setFetchDirection(m_ec.m_fetchDirection);
      }
      return m_opsw;
    }

    /**
     * Variant for a chosen result set type and concurrency, which apply only when a fresh
     * statement is prepared and not to one taken from the cache; it returns the raw statement.
     */
    public OraclePreparedStatement prepareOracleStatement(ConnectionContextImpl cc, String k, String s, int resultSetType, int resultSetConcurrency)
      throws SQLException
    {
      if (m_ops != null) oracleFlushBatch();

      m_key = k;
      m_opsw = null; // this form keeps no wrapper, so oracleClose closes m_ops itself

      // m_new_cache is set in the class static block
      if (m_new_cache)
        m_ops = (OraclePreparedStatement)cc.getOracleConnection().getStatementWithKey(m_key);
      else
      {
        m_caching = (cc.getOracleConnection().getStmtCacheSize() > 0);
        if (m_caching)
          m_ops = (OraclePreparedStatement)cc.getOracleConnection().prepareStatementWithKey(m_key);
      }
      if (m_ops == null)
      {
        // Cached Statement not found
        m_is_new = true;
        m_ops  = (OraclePreparedStatement)cc.getOracleConnection().prepareStatement(s,resultSetType,resultSetConcurrency);
        if (m_ec.m_maxRows != 0) m_ops.setMaxRows(m_ec.m_maxRows);
        if (m_ec.m_maxFieldSize != 0) m_ops.setMaxFieldSize(m_ec.m_maxFieldSize);
        if (m_ec.m_queryTimeout != 0) m_ops.setQueryTimeout(m_ec.m_queryTimeout);
        if (m_ec.m_fetchSize != 0) m_ops.setFetchSize(m_ec.m_fetchSize);
        if (m_ec.m_fetchDirection != 0) m_ops.setFetchDirection(m_ec.m_fetchDirection);
      }
      else
      {
        // Cached Statement found
        m_is_new = false;
        if (m_ec.m_maxRows != m_ops.getMaxRows()) m_ops.setMaxRows(m_ec.m_maxRows);
        if (m_ec.m_maxFieldSize != m_ops.getMaxFieldSize()) m_ops.setMaxFieldSize(m_ec.m_maxFieldSize);
        if (m_ec.m_queryTimeout != m_ops.getQueryTimeout()) m_ops.setQueryTimeout(m_ec.m_queryTimeout);
        if (m_ec.m_fetchSize != m_ops.getFetchSize()) m_ops.setFetchSize(m_ec.m_fetchSize);
        if (m_ec.m_fetchDirection != 0 &&
          m_ec.m_fetchDirection != m_ops.getFetchDirection()) m_ops.setFetchDirection(m_ec.m_fetchDirection);
      }
      return m_ops;
    }

    /**
     * Savepoint methods found by the static block; null when the driver lacks them.
     */
    private static Method m_oracleSetSavepointMethod  ;
    private static Method m_oracleRollbackMethod ;
    private static Method m_oracleReleaseSavepointMethod;

    }

  /**
   * Closes the Oracle context, if any.
   */
  public void close() throws SQLException
  {
    if (m_oc != null) 
    {
      // Close errors are ignored inside cleanup, and the context is then dropped so that the next
      // getOracleContext creates a new one.
      m_oc.cleanup();
      m_oc = null;
    }
  }
  
  /**
   * Each execute method pairs startExec with endExec in try/finally, so the call depth returns to
   * its earlier value even when execution throws.
   */
  private void endExec() 
    throws SQLException
  {
    m_statementStack.popFrame();
  }
  
  public boolean execute() 
    throws SQLException
  {
    startExec();
    try
    {
      // Without batching, the frame runs the statement directly.
      if (!m_isBatching) 
        return getStatement().execute();
      
      boolean result;
      RTStatement rts = getStatement().getStatement();

      // Reentrant statements are treated as non-batchable.
      if (!rts.isBatchable() || m_statementStack.isRecursive())
      {
        // A nested or non-batchable statement cannot join the batch, so the pending batch runs
        // first to keep statements in order.
        executeBatch();
        result = getStatement().execute();
      }
      else
      {
        // Note that if execution of the batch fails, it is unknown how many
        // of the current batch set statements executed successfully.
        // Therefore, the update count must be set to EXEC_BATCH_COUNT even
        // if an exception occurs.
        if (!rts.isBatchCompatible())
        {
          // Execute whatever is already batched
          executeBatch();

          // The currently added statement is not batch-compatible with the 
          // previous one. Start a new batch instead.
          m_batchContext = rts.getBatchContext();
          m_batchContext.setBatchLimit(m_batchLimit);

          // Nothing is executed here, so false is returned and the update count marks the start of
          // a batch.
          m_updateCount = NEW_BATCH_COUNT;
          result = false;
        }
        else if (m_batchContext == null)
        {
          m_batchContext = rts.getBatchContext();
          m_batchContext.setBatchLimit(m_batchLimit);
          m_updateCount = NEW_BATCH_COUNT;
          result = false;
        }
        else
        {
          // The statement joins the open batch.
          m_updateCount = ADD_BATCH_COUNT;
          result = false;
        }
      }
      return result;
    }
    finally
    {
      endExec();
    }
  }
  
  /**
   * On the Oracle path, flushes the Oracle batch and returns the counts it stored; on the frame
   * path, returns null when no batch is open.
   */
  public synchronized int [] executeBatch() 
    throws SQLException
  {
    if (m_oc != null)
    {
      m_oc.oracleFlushBatch();
      return m_batchUpdateCounts;
    }
    if (m_batchContext == null)
      return null;
    try
    { 
      m_batchUpdateCounts = m_batchContext.executeBatch();
      return m_batchUpdateCounts;
    }
    finally
    {
      m_updateCount = EXEC_BATCH_COUNT;
      // The batch is spent, so the next batchable statement starts a new one.
      m_batchContext = null;
    }
  }
  
  public RTResultSet executeQuery() 
    throws SQLException
  {
    startExec();
    try
    {
      // A query cannot be batched, so the pending batch runs before it.
      if (m_isBatching)
        executeBatch();
      return getStatement().executeQuery();
    }
    finally
    {
      endExec();
    }
  }
  
  /**
   * Mirrors execute but returns the update count, which is a negative batch marker while batching;
   * for example, the first batched update returns NEW_BATCH_COUNT (-3).
   */
  public int executeUpdate() 
    throws SQLException
  {
    startExec();
    try
    {
      if (!m_isBatching) 
        return getStatement().executeUpdate();
      
      int result = 0;
      RTStatement rts = getStatement().getStatement();

      // Reentrant statements are treated as non-batchable.
      if (!rts.isBatchable() || m_statementStack.isRecursive())
      {
        executeBatch();
        result = getStatement().executeUpdate();
      }
      else
      {
        // Note that if execution of the batch fails, it is unknown how many
        // of the current batch set statements executed successfully.
        // Therefore, the update count must be set to EXEC_BATCH_COUNT even
        // if an exception occurs.
        if (!rts.isBatchCompatible())
        {
          // Execute whatever is already batched
          executeBatch();

          // The currently added statement is not batch-compatible with the 
          // previous one. Start a new batch instead.
          m_batchContext = rts.getBatchContext();
          m_batchContext.setBatchLimit(m_batchLimit);

          m_updateCount = NEW_BATCH_COUNT;
          result = m_updateCount;
        }
        else if (m_batchContext == null)
        {
          m_batchContext = rts.getBatchContext();
          m_batchContext.setBatchLimit(m_batchLimit);
          m_updateCount = NEW_BATCH_COUNT;
          result = m_updateCount;
        }
        else
        {
          m_updateCount = ADD_BATCH_COUNT;
          result = m_updateCount;
        }
      }
      return result;
    }
    finally
    {
      endExec();
    }
  }
  
  public synchronized int getBatchLimit() 
  {
    return m_batchLimit;
  }
  
  public synchronized int [] getBatchUpdateCounts() 
  {
    return m_batchUpdateCounts;
  }
  
  public synchronized int getFetchDirection() 
  {
    return m_fetchDirection;
  }
  
  public synchronized int getFetchSize() 
  {
    return m_fetchSize;
  }
  
  public synchronized int getMaxFieldSize() 
  {
    return m_maxFieldSize;
  }
  
  public synchronized int getMaxRows() 
  {
    return m_maxRows;
  }
  
  /**
   * Returns null on the Oracle path or when the current frame holds no statement; warnings are
   * copied from the frame even when fetching throws.
   */
  public synchronized ResultSet getNextResultSet() 
    throws SQLException 
  {
    if (m_oc != null)
      return null;
    StatementFrame stmt = getStatement();
    if (stmt.getStatement() == null)
      return null;
    try
    {
      return stmt.getNextResultSet();
    }
    finally
    {
      m_warnings = stmt.getWarnings();
    }
  }

  /**
   * Created lazily and kept until close or registerStatement drops it.
   */
  public OracleContext getOracleContext()
  {
    if (m_oc == null) m_oc = new OracleContext(this);
    return m_oc;
  }

  public synchronized int getQueryTimeout() 
  {
    return m_queryTimeout;
  }
  
  /**
   * This is not thread safe. Careful with your usage.
   * @return the statement frame of the current call level
   */
  private StatementFrame getStatement() 
  {
    return m_statementStack.getStatement();
  }
  
  public synchronized int getUpdateCount() 
  {
    return m_updateCount;
  }
  
  public synchronized SQLWarning getWarnings() 
  {
    return m_warnings;
  }

  public synchronized boolean isBatching() 
  {
    return m_isBatching;
  }

  
  public static OracleContext raiseNullExecCtx()
    throws SQLException
  {
    // Closure is registering with a null ExecutionContext.
    // This likely means that the ExecutionContext has not been 
    // initialized.
    
    RuntimeRefErrors.raise_NULL_EXEC_CTX();
    return null;
  }
  
  public RTStatement registerStatement(ConnectionContext connContext, Object key, int stmtNumber)
    throws SQLException
  {
    ConnectedProfile connectedProfile = connContext.getConnectedProfile(key);
    RTStatement result;
    
    // Flush and drop a pending Oracle context before a new statement
    // is registered on this execution context.
    if (m_oc != null)
    {
      m_oc.oracleFlushBatch();
      m_oc = null;
    }

    // When batching, the open batch context is passed to the profile together with the statement
    // number.
    if (m_isBatching)
      result = m_statementStack.setStatement(connectedProfile, stmtNumber, m_batchContext);
    else
      result = m_statementStack.setStatement(connectedProfile, stmtNumber);

    // If applying any setting throws, the finally block releases the statement just bound to the
    // frame so that it is not left held.
    boolean setFailed = true;
    try
    {
      if (m_maxRows != 0)
        result.setMaxRows(m_maxRows);
      if (m_maxFieldSize != 0)
        result.setMaxFieldSize(m_maxFieldSize);
      if (m_queryTimeout != 0)
        result.setQueryTimeout(m_queryTimeout);

      if (m_fetchSize != 0)
      result.setFetchSize(m_fetchSize);

      if (m_fetchDirection != 0)
      result.setFetchDirection(m_fetchDirection);

      setFailed = false;
    }
    finally
    {
      if (setFailed) releaseStatement();
    }
    return result;
  }
  
  /**
   * The frame's warnings and update count are copied into this context even if the release throws.
   */
  public void releaseStatement()
    throws SQLException
  {
    StatementFrame stmt = getStatement();
    try
    {
      stmt.releaseStatement();
    }
    finally
    {
      m_warnings     = stmt.getWarnings();
      m_updateCount  = stmt.getUpdateCount();
    }
  }
  
  public synchronized void setBatchLimit(int batchLimit) 
  {
    m_batchLimit = batchLimit;
  }
  
  public synchronized void setBatching(boolean isBatching) 
  {
    m_isBatching = isBatching;
  }

  public synchronized void setFetchDirection(int direction) 
    throws SQLException 
  {
    // 0 means that no fetch direction is set
    if (direction != 0 &&
        direction != java.sql.ResultSet.FETCH_FORWARD &&
        direction != java.sql.ResultSet.FETCH_UNKNOWN &&
        direction != java.sql.ResultSet.FETCH_REVERSE)
    {
      throw new SQLException("Invalid Fetch Direction");
    }

      m_fetchDirection = direction;
  }
  
  public synchronized void setFetchSize(int size) 
    throws SQLException 
  {
    // A size is rejected when it is negative or exceeds a positive row limit: with maxRows 100, a
    // size of 200 fails and 50 passes; with maxRows 0, any nonnegative size passes.
    if(size < 0 || (m_maxRows > 0 && m_maxRows < size))
    {
      throw new SQLException("Invalid Fetch Size: "+ size);
    }
    else
    {
      m_fetchSize = size;
    }
  }
  
  public synchronized void setMaxFieldSize(int maxFieldSize) 
  {
    m_maxFieldSize = maxFieldSize;
  }
  
  public synchronized void setMaxRows(int maxRows) 
  {
    m_maxRows = maxRows;
  }
  
  public synchronized void setQueryTimeout(int queryTimeout) 
  {
    m_queryTimeout = queryTimeout;
  }

  private void startExec()
  {
    m_statementStack.pushFrame();
  }
  
  /**
   * m_callDepth counts active execute calls, m_stmt is the frame currently in use, and the stack
   * holds the frames of outer levels. For example, a top-level statement registered at depth 0
   * uses m_stmt; a nested registration during its execute (depth 1, stack size 0) pushes that
   * frame and starts a new one; when the outer execute ends (depth 0, size 1), popFrame restores
   * the outer frame.
   */
  private static class StatementStack
  { 
    // Number of currently active execute calls.
    private int m_callDepth = 0;
    private Stack m_statementStack = new Stack();
    private StatementFrame m_stmt = new StatementFrame(this);

    synchronized void cancelCurrent() throws SQLException
    {
      if (m_stmt.getStatement() != null)
        m_stmt.cancel();
      else if (!m_statementStack.empty())
      {
        StatementFrame stmt = (StatementFrame) m_statementStack.peek();
        stmt.cancel();
      }
    }
    
    /**
     * The nested frame's results are drained, which releases its statement, before the outer frame
     * is restored.
     */
    private synchronized void doPopFrame() 
      throws SQLException
    {
      m_stmt.cleanupResults();
      m_stmt = (StatementFrame)m_statementStack.pop();
    }
    
    // This is not thread safe. Careful with your usage.
    StatementFrame getStatement()
    {
      return m_stmt;
    }

    /**
     * A depth above one means an execute call is running inside another.
     */
    boolean isRecursive()
    {
      return (m_callDepth > 1);
    }

    void popFrame()
      throws SQLException
    {
      m_callDepth--;
      if (m_statementStack.size() > m_callDepth)
      {
        // We have rolled back beyond the current JDBC frame
        doPopFrame();
      }
    }

    void pushFrame()
    {
      m_callDepth++;
    }
    
    /**
     * Clears the frame's statement under the stack lock, the same lock that setStatement and
     * cancelCurrent take.
     */
    synchronized void releaseStatement(StatementFrame stmt)
    {
      stmt.m_stmt  = null;
     }
    
    synchronized RTStatement setStatement(ConnectedProfile cp, int stmtNumber)
      throws SQLException
    {
      // A call level deeper than the stacked frames needs a frame of its own; otherwise the
      // current frame is reused once its leftover results are drained.
      if (m_statementStack.size() < m_callDepth)
      {
        m_statementStack.push(m_stmt);
        m_stmt = new StatementFrame(this);
      }
      else m_stmt.cleanupResults();

      RTStatement result = cp.getStatement(stmtNumber);
      m_stmt.setStatement(result);
      
      return result;
    }
    
    /**
     * Batching form: the profile receives the open batch context when supplying the statement.
     */
    synchronized RTStatement setStatement(ConnectedProfile cp, int stmtNumber, BatchContext ctx)
      throws SQLException
    {
      if (m_statementStack.size() < m_callDepth)
      {
        m_statementStack.push(m_stmt);
        m_stmt = new StatementFrame(this);
      }
      else m_stmt.cleanupResults();

      RTStatement result = cp.getStatement(stmtNumber, ctx);
      m_stmt.setStatement(result);
      return result;
    } 
  }
  
  /**
   * Per-level execution state: the bound statement, its last update count and warnings, and flags
   * that keep the statement held while results from execute are still to be read.
   */
  private static class StatementFrame
  { 
    RTStatement m_stmt = null;
    private int            m_updateCount = 0;
    private SQLWarning     m_warnings    = null;
    /**
     * True while the result set positioned by execute has not yet been handed out by
     * getNextResultSet.
     */
    private boolean        m_executeResult = false;
    private boolean        m_holdStmt      = false;
    private StatementStack m_lock;
    private boolean        m_pendingResults = false;

    StatementFrame(StatementStack lock)
    {
        m_lock = lock;
    }
    
    void cancel()
      throws SQLException
    {
      m_stmt.cancel();
    }
    
    /**
     * Drains results until none remain; the final getNextResultSet call releases the statement.
     */
    void cleanupResults()
      throws SQLException
    {
      if (m_stmt != null)
      {
        while (getNextResultSet() != null)
        {
        }
      }
    }
    
    boolean execute()
      throws SQLException
    {
      boolean result;
      result = m_stmt.execute();
      // If the first result is an update count rather than the end of results, execution moves on
      // so that a following result set is found; for example, a first count of 5 leads to a
      // getMoreResults call.
      if (!result && (m_stmt.getUpdateCount() != QUERY_COUNT))
        result = m_stmt.getMoreResults();

      m_executeResult = result;
      // A result set keeps the statement held until getNextResultSet has consumed all results.
      m_holdStmt      = result;
      m_updateCount   = QUERY_COUNT;
      return result;
    }
    
    RTResultSet executeQuery()
      throws SQLException
    {
      RTResultSet result = m_stmt.executeRTQuery();
      m_updateCount = QUERY_COUNT;
      return result;
    }
    
    int executeUpdate()
      throws SQLException
    {
      m_updateCount = m_stmt.executeUpdate();
      return m_updateCount;
    }
    
    ResultSet getNextResultSet()
      throws SQLException
    {
      if (m_stmt == null) return null;
      
      boolean nextResult = true;
      try
      {
        if (!m_executeResult) 
        {
          boolean processing;

          // Skip update counts until a result set or the end of results
          do 
          {
            // The loop stops at a result set (true) or at the end, where getMoreResults gives
            // false and the update count is -1.
            nextResult = m_stmt.getMoreResults();
            processing = !nextResult && m_stmt.getUpdateCount() != QUERY_COUNT;

          } while (processing);
        }
        else
          m_executeResult = false; // the first result comes from execute()
        
        if (nextResult)
        {
          // statement has more results
          ResultSet rs = m_stmt.getResultSet();
          m_warnings = m_stmt.getWarnings();
          return rs;
        }
      }
      catch (SQLException fetchEx)
      {
        // Release the statement after a failure.
        SQLException ex = null;
        // The statement is released after a failure; any release error is chained to the original,
        // which is always rethrown.
        m_holdStmt = false;
        try
        {
          releaseStatement();
        }
        catch (SQLException releaseEx)
        {
          ex = releaseEx;
        }
        finally
        {
          if (ex != null) fetchEx.setNextException(ex);
          throw fetchEx;
        }
      }

      // At the end of results the hold is lifted so that the release really frees the statement.
      m_holdStmt = false;
      
      // no more results, release the statement
      releaseStatement();
      
      return null;
    }

    RTStatement getStatement()
    {
      return m_stmt;
    }
    
    int getUpdateCount()
    {
      return m_updateCount;
    }
    
    SQLWarning getWarnings()
    {
      return m_warnings;
    }
    
    void releaseStatement()
      throws SQLException
    {
      // An unheld statement is detached from the frame before completion, and executeComplete runs
      // even if reading warnings throws; a held statement is only marked pending and its warnings
      // copied.
      if (!m_holdStmt)
      {
        m_pendingResults = false;
        RTStatement result = m_stmt;
        m_lock.releaseStatement(this);
        try
        {
          m_warnings = result.getWarnings();
        }
        finally
        {
          result.executeComplete();
        }
      }
      else 
      {
          m_pendingResults = true;
          m_warnings = m_stmt.getWarnings();
      }
    }
    
    void setStatement(RTStatement stmt)
    {
      // EXCEPTION_COUNT remains the update count until an execute succeeds.
      m_updateCount = EXCEPTION_COUNT;
      m_warnings     = null;
      m_holdStmt     = false;
      m_executeResult = false;
      m_stmt       = stmt;
      m_pendingResults = false;
    }
  }
}
