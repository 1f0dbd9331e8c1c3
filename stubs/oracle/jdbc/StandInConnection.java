// Stand-in for the driver (not the driver): wraps any java.sql.Connection as an OracleConnection
// and hands every JDBC call on to it. The statements, result sets and savepoints that it returns
// are wrapped the same way. The driver-only parts, the keyed statement cache and the oracle*
// savepoint calls, are done here.
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInConnection implements InvocationHandler
{
  // Statements kept by the cache of one connection; the oldest is closed beyond this.
  public final static int STMT_CACHE_SIZE = 20;

  private Object m_target;
  private StandInConnection m_conn;
  private Map<String, Statement> m_cache;

  private StandInConnection(Object target, StandInConnection conn)
  {
    m_target = target;
    m_conn   = (conn != null) ? conn : this;
  }

  public static OracleConnection wrap(Connection conn)
  {
    StandInConnection handler = new StandInConnection(conn, null);
    handler.m_cache = new LinkedHashMap<String, Statement>()
    {
      protected boolean removeEldestEntry(Map.Entry<String, Statement> eldest)
      {
        if (size() <= STMT_CACHE_SIZE) return false;
        closeQuietly(eldest.getValue());
        return true;
      }
    };
    return (OracleConnection)proxy(OracleConnection.class, handler);
  }

  private static Object proxy(Class type, StandInConnection handler)
  {
    return Proxy.newProxyInstance(StandInConnection.class.getClassLoader(), new Class[] { type }, handler);
  }

  private static void closeQuietly(Statement stmt)
  {
    try
    {
      stmt.close();
    }
    catch (SQLException e)
    { /* ignored */
    }
  }

  // Wraps what the connection returns; anything but a statement, result set or savepoint is
  // handed back as it is.
  private Object wrapResult(Object result)
  {
    Class type = (result instanceof CallableStatement) ? OracleCallableStatement.class
      : (result instanceof PreparedStatement) ? OraclePreparedStatement.class
      : (result instanceof Statement) ? OracleStatement.class
      : (result instanceof ResultSet) ? OracleResultSet.class
      : (result instanceof Savepoint) ? OracleSavepoint.class
      : null;
    return (type == null) ? result : proxy(type, new StandInConnection(result, m_conn));
  }

  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    String name = method.getName();
    if (name.equals("closeWithKey"))
    {
      Statement old = m_conn.m_cache.put((String)args[0], (Statement)proxy);
      if (old != null && old != proxy) closeQuietly(old);
      return null;
    }
    if (name.endsWith("WithKey"))
      return m_conn.m_cache.remove(args[0]);
    if (name.equals("getStmtCacheSize"))
      return STMT_CACHE_SIZE;
    if (name.startsWith("oracle"))
    {
      // oracleSetSavepoint, oracleRollback and oracleReleaseSavepoint are the JDBC calls without
      // the prefix.
      name = Character.toLowerCase(name.charAt(6)) + name.substring(7);
      method = Connection.class.getMethod(name, (args[0] instanceof String) ? String.class : Savepoint.class);
    }
    for (int i = 0; args != null && i < args.length; i++)
    {
      if (args[i] != null && Proxy.isProxyClass(args[i].getClass())
          && Proxy.getInvocationHandler(args[i]) instanceof StandInConnection)
        args[i] = ((StandInConnection)Proxy.getInvocationHandler(args[i])).m_target;
    }
    try
    {
      return wrapResult(method.invoke(m_target, args));
    }
    catch (InvocationTargetException e)
    {
      throw e.getTargetException();
    }
  }
}
