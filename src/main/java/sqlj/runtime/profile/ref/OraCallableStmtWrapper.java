/*
 * Passes each CallableStatement and OracleCallableStatement call declared here to the wrapped
 * statement with its arguments unchanged, returning its result and letting its SQLException
 * through. The constructor gives the same object to OraPreparedStmtWrapper and keeps it as
 * m_cstmt, so the superclass and these methods act on one statement. The methods fall into three
 * groups: registering OUT parameters, reading OUT values by index or by name, and setters that
 * bind IN values by parameter name. No value is converted, cached or checked on the way through.
 */
package sqlj.runtime.profile.ref;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

import oracle.jdbc.OracleCallableStatement;

/**
 * Hands every call on to the callable statement it wraps, which may be null until one is known.
 */
public class OraCallableStmtWrapper extends OraPreparedStmtWrapper implements OracleCallableStatement
{
  /**
   * Typed as OracleCallableStatement so the callable-only methods can be called on it without a
   * cast. Each method dereferences it directly, so it must be non-null before any of them runs.
   */
  private OracleCallableStatement m_cstmt;

  public OraCallableStmtWrapper(OracleCallableStatement stmt)
  {
    // The super call must come first in a constructor, so the superclass gets the statement before
    // m_cstmt is set. Afterwards both refer to the same object.
    super(stmt);
    m_cstmt = stmt;
  }

  /**
   * OUT parameters must be registered before the statement runs, by their 1-based index and a
   * java.sql.Types code. The scale form fixes the digits after the decimal point for NUMERIC and
   * DECIMAL values.
   */
  public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException { m_cstmt.registerOutParameter(parameterIndex, sqlType); }
  public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException { m_cstmt.registerOutParameter(parameterIndex, sqlType, scale); }
  /**
   * Reports whether the OUT value read last was SQL NULL. Getters such as getInt return 0 or false
   * for NULL, so callers check this right after the read.
   */
  public boolean wasNull() throws SQLException { return m_cstmt.wasNull(); }
  /**
   * Index getters read OUT values after execution, by the same 1-based index that was registered.
   * The driver converts each value to its Java type, not this class.
   */
  public String getString(int parameterIndex) throws SQLException { return m_cstmt.getString(parameterIndex); }
  public boolean getBoolean(int parameterIndex) throws SQLException { return m_cstmt.getBoolean(parameterIndex); }
  public byte getByte(int parameterIndex) throws SQLException { return m_cstmt.getByte(parameterIndex); }
  public short getShort(int parameterIndex) throws SQLException { return m_cstmt.getShort(parameterIndex); }
  public int getInt(int parameterIndex) throws SQLException { return m_cstmt.getInt(parameterIndex); }
  public long getLong(int parameterIndex) throws SQLException { return m_cstmt.getLong(parameterIndex); }
  public float getFloat(int parameterIndex) throws SQLException { return m_cstmt.getFloat(parameterIndex); }
  public double getDouble(int parameterIndex) throws SQLException { return m_cstmt.getDouble(parameterIndex); }
  /**
   * The form with a scale sets the scale of the returned BigDecimal; the one-argument form below
   * keeps the scale the value has.
   */
  public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException { return m_cstmt.getBigDecimal(parameterIndex, scale); }
  public byte[] getBytes(int parameterIndex) throws SQLException { return m_cstmt.getBytes(parameterIndex); }
  /**
   * Date, Time and Timestamp here are the java.sql types from the wildcard import, not
   * java.util.Date.
   */
  public Date getDate(int parameterIndex) throws SQLException { return m_cstmt.getDate(parameterIndex); }
  public Time getTime(int parameterIndex) throws SQLException { return m_cstmt.getTime(parameterIndex); }
  public Timestamp getTimestamp(int parameterIndex) throws SQLException { return m_cstmt.getTimestamp(parameterIndex); }
  /**
   * With no map, getObject returns the driver's default Java type for the parameter's SQL type.
   */
  public Object getObject(int parameterIndex) throws SQLException { return m_cstmt.getObject(parameterIndex); }
  public BigDecimal getBigDecimal(int parameterIndex) throws SQLException { return m_cstmt.getBigDecimal(parameterIndex); }
  /**
   * The map names the Java class to use for each SQL user-defined type when the value is
   * custom-mapped.
   */
  public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException { return m_cstmt.getObject(parameterIndex, map); }
  /**
   * Ref, Blob, Clob and Array getters hand back objects from the driver, and the contents are read
   * through those objects.
   */
  public Ref getRef(int parameterIndex) throws SQLException { return m_cstmt.getRef(parameterIndex); }
  public Blob getBlob(int parameterIndex) throws SQLException { return m_cstmt.getBlob(parameterIndex); }
  public Clob getClob(int parameterIndex) throws SQLException { return m_cstmt.getClob(parameterIndex); }
  public Array getArray(int parameterIndex) throws SQLException { return m_cstmt.getArray(parameterIndex); }
  /**
   * The Calendar forms build the date or time value in the calendar's time zone rather than the
   * JVM default.
   */
  public Date getDate(int parameterIndex, Calendar cal) throws SQLException { return m_cstmt.getDate(parameterIndex, cal); }
  public Time getTime(int parameterIndex, Calendar cal) throws SQLException { return m_cstmt.getTime(parameterIndex, cal); }
  public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException { return m_cstmt.getTimestamp(parameterIndex, cal); }
  /**
   * The typeName form registers an OUT parameter of a user-defined or REF type by its SQL type
   * name.
   */
  public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException { m_cstmt.registerOutParameter(parameterIndex, sqlType, typeName); }
  /**
   * Name-based registration addresses a parameter by the name declared in the procedure instead of
   * by position.
   */
  public void registerOutParameter(String parameterName, int sqlType) throws SQLException { m_cstmt.registerOutParameter(parameterName, sqlType); }
  public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException { m_cstmt.registerOutParameter(parameterName, sqlType, scale); }
  public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException { m_cstmt.registerOutParameter(parameterName, sqlType, typeName); }
  public URL getURL(int parameterIndex) throws SQLException { return m_cstmt.getURL(parameterIndex); }
  /**
   * The setters from here on bind IN parameters by parameter name, passing the name and value
   * through unchanged.
   */
  public void setURL(String parameterName, URL val) throws SQLException { m_cstmt.setURL(parameterName, val); }
  /**
   * setNull takes the java.sql.Types code of the parameter so the driver can send a typed NULL.
   */
  public void setNull(String parameterName, int sqlType) throws SQLException { m_cstmt.setNull(parameterName, sqlType); }
  public void setBoolean(String parameterName, boolean x) throws SQLException { m_cstmt.setBoolean(parameterName, x); }
  public void setByte(String parameterName, byte x) throws SQLException { m_cstmt.setByte(parameterName, x); }
  public void setShort(String parameterName, short x) throws SQLException { m_cstmt.setShort(parameterName, x); }
  public void setInt(String parameterName, int x) throws SQLException { m_cstmt.setInt(parameterName, x); }
  public void setLong(String parameterName, long x) throws SQLException { m_cstmt.setLong(parameterName, x); }
  public void setFloat(String parameterName, float x) throws SQLException { m_cstmt.setFloat(parameterName, x); }
  public void setDouble(String parameterName, double x) throws SQLException { m_cstmt.setDouble(parameterName, x); }
  public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { m_cstmt.setBigDecimal(parameterName, x); }
  public void setString(String parameterName, String x) throws SQLException { m_cstmt.setString(parameterName, x); }
  public void setBytes(String parameterName, byte[] x) throws SQLException { m_cstmt.setBytes(parameterName, x); }
  public void setDate(String parameterName, Date x) throws SQLException { m_cstmt.setDate(parameterName, x); }
  public void setTime(String parameterName, Time x) throws SQLException { m_cstmt.setTime(parameterName, x); }
  public void setTimestamp(String parameterName, Timestamp x) throws SQLException { m_cstmt.setTimestamp(parameterName, x); }
  /**
   * The int length is the number of bytes or characters to read from the stream for the parameter.
   */
  public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { m_cstmt.setAsciiStream(parameterName, x, length); }
  public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { m_cstmt.setBinaryStream(parameterName, x, length); }
  /**
   * targetSqlType is the java.sql.Types code the value is converted to. The scale applies to
   * DECIMAL and NUMERIC targets.
   */
  public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { m_cstmt.setObject(parameterName, x, targetSqlType, scale); }
  public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { m_cstmt.setObject(parameterName, x, targetSqlType); }
  public void setObject(String parameterName, Object x) throws SQLException { m_cstmt.setObject(parameterName, x); }
  public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException { m_cstmt.setCharacterStream(parameterName, reader, length); }
  /**
   * The Calendar gives the time zone used to turn the value into the database date or time.
   */
  public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { m_cstmt.setDate(parameterName, x, cal); }
  public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { m_cstmt.setTime(parameterName, x, cal); }
  public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { m_cstmt.setTimestamp(parameterName, x, cal); }
  /**
   * The typeName form names the SQL type for a NULL of a user-defined or REF type.
   */
  public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { m_cstmt.setNull(parameterName, sqlType, typeName); }
  /**
   * Name getters mirror the index getters above and read OUT values by parameter name after
   * execution.
   */
  public String getString(String parameterName) throws SQLException { return m_cstmt.getString(parameterName); }
  public boolean getBoolean(String parameterName) throws SQLException { return m_cstmt.getBoolean(parameterName); }
  public byte getByte(String parameterName) throws SQLException { return m_cstmt.getByte(parameterName); }
  public short getShort(String parameterName) throws SQLException { return m_cstmt.getShort(parameterName); }
  public int getInt(String parameterName) throws SQLException { return m_cstmt.getInt(parameterName); }
  public long getLong(String parameterName) throws SQLException { return m_cstmt.getLong(parameterName); }
  public float getFloat(String parameterName) throws SQLException { return m_cstmt.getFloat(parameterName); }
  public double getDouble(String parameterName) throws SQLException { return m_cstmt.getDouble(parameterName); }
  public byte[] getBytes(String parameterName) throws SQLException { return m_cstmt.getBytes(parameterName); }
  public Date getDate(String parameterName) throws SQLException { return m_cstmt.getDate(parameterName); }
  public Time getTime(String parameterName) throws SQLException { return m_cstmt.getTime(parameterName); }
  public Timestamp getTimestamp(String parameterName) throws SQLException { return m_cstmt.getTimestamp(parameterName); }
  public Object getObject(String parameterName) throws SQLException { return m_cstmt.getObject(parameterName); }
  public BigDecimal getBigDecimal(String parameterName) throws SQLException { return m_cstmt.getBigDecimal(parameterName); }
  public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException { return m_cstmt.getObject(parameterName, map); }
  public Ref getRef(String parameterName) throws SQLException { return m_cstmt.getRef(parameterName); }
  public Blob getBlob(String parameterName) throws SQLException { return m_cstmt.getBlob(parameterName); }
  public Clob getClob(String parameterName) throws SQLException { return m_cstmt.getClob(parameterName); }
  public Array getArray(String parameterName) throws SQLException { return m_cstmt.getArray(parameterName); }
  public Date getDate(String parameterName, Calendar cal) throws SQLException { return m_cstmt.getDate(parameterName, cal); }
  public Time getTime(String parameterName, Calendar cal) throws SQLException { return m_cstmt.getTime(parameterName, cal); }
  public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException { return m_cstmt.getTimestamp(parameterName, cal); }
  public URL getURL(String parameterName) throws SQLException { return m_cstmt.getURL(parameterName); }
  /**
   * From here on come the JDBC 4.0 forms: row ids, national character strings, NClob and SQLXML
   * values, and stream readers.
   */
  public RowId getRowId(int parameterIndex) throws SQLException { return m_cstmt.getRowId(parameterIndex); }
  public RowId getRowId(String parameterName) throws SQLException { return m_cstmt.getRowId(parameterName); }
  public void setRowId(String parameterName, RowId x) throws SQLException { m_cstmt.setRowId(parameterName, x); }
  public void setNString(String parameterName, String value) throws SQLException { m_cstmt.setNString(parameterName, value); }
  /**
   * Length in these forms is a long, so streams longer than Integer.MAX_VALUE units can be bound.
   */
  public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException { m_cstmt.setNCharacterStream(parameterName, value, length); }
  /**
   * This setNClob takes an NClob object; the Reader form further down streams the characters
   * instead.
   */
  public void setNClob(String parameterName, NClob value) throws SQLException { m_cstmt.setNClob(parameterName, value); }
  public void setClob(String parameterName, Reader reader, long length) throws SQLException { m_cstmt.setClob(parameterName, reader, length); }
  public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException { m_cstmt.setBlob(parameterName, inputStream, length); }
  public void setNClob(String parameterName, Reader reader, long length) throws SQLException { m_cstmt.setNClob(parameterName, reader, length); }
  public NClob getNClob(int parameterIndex) throws SQLException { return m_cstmt.getNClob(parameterIndex); }
  public NClob getNClob(String parameterName) throws SQLException { return m_cstmt.getNClob(parameterName); }
  public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException { m_cstmt.setSQLXML(parameterName, xmlObject); }
  public SQLXML getSQLXML(int parameterIndex) throws SQLException { return m_cstmt.getSQLXML(parameterIndex); }
  public SQLXML getSQLXML(String parameterName) throws SQLException { return m_cstmt.getSQLXML(parameterName); }
  public String getNString(int parameterIndex) throws SQLException { return m_cstmt.getNString(parameterIndex); }
  public String getNString(String parameterName) throws SQLException { return m_cstmt.getNString(parameterName); }
  public Reader getNCharacterStream(int parameterIndex) throws SQLException { return m_cstmt.getNCharacterStream(parameterIndex); }
  public Reader getNCharacterStream(String parameterName) throws SQLException { return m_cstmt.getNCharacterStream(parameterName); }
  public Reader getCharacterStream(int parameterIndex) throws SQLException { return m_cstmt.getCharacterStream(parameterIndex); }
  public Reader getCharacterStream(String parameterName) throws SQLException { return m_cstmt.getCharacterStream(parameterName); }
  /**
   * setBlob and setClob with an object bind an existing LOB value, while the InputStream and
   * Reader forms send stream content.
   */
  public void setBlob(String parameterName, Blob x) throws SQLException { m_cstmt.setBlob(parameterName, x); }
  public void setClob(String parameterName, Clob x) throws SQLException { m_cstmt.setClob(parameterName, x); }
  public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException { m_cstmt.setAsciiStream(parameterName, x, length); }
  public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException { m_cstmt.setBinaryStream(parameterName, x, length); }
  public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException { m_cstmt.setCharacterStream(parameterName, reader, length); }
  /**
   * Stream setters without a length read the stream to its end when the statement runs, so the
   * stream must stay open until then.
   */
  public void setAsciiStream(String parameterName, InputStream x) throws SQLException { m_cstmt.setAsciiStream(parameterName, x); }
  public void setBinaryStream(String parameterName, InputStream x) throws SQLException { m_cstmt.setBinaryStream(parameterName, x); }
  public void setCharacterStream(String parameterName, Reader reader) throws SQLException { m_cstmt.setCharacterStream(parameterName, reader); }
  public void setNCharacterStream(String parameterName, Reader value) throws SQLException { m_cstmt.setNCharacterStream(parameterName, value); }
  public void setClob(String parameterName, Reader reader) throws SQLException { m_cstmt.setClob(parameterName, reader); }
  public void setBlob(String parameterName, InputStream inputStream) throws SQLException { m_cstmt.setBlob(parameterName, inputStream); }
  public void setNClob(String parameterName, Reader reader) throws SQLException { m_cstmt.setNClob(parameterName, reader); }
  /**
   * The Class forms convert the OUT value to the requested type. A driver throws SQLException when
   * it cannot make that conversion.
   */
  public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException { return m_cstmt.getObject(parameterIndex, type); }
  public <T> T getObject(String parameterName, Class<T> type) throws SQLException { return m_cstmt.getObject(parameterName, type); }
}
