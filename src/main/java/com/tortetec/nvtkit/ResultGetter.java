/*
 * Reading counterpart of ParameterSetter: each method returns the current value as one type, with
 * no index or name argument, and reports failure as a ChainedException. Blob, Ref, Clob, Array,
 * NClob, RowId and SQLXML are this package's own types, since only Date, Time, Timestamp and the
 * java.io, java.math and java.net types are imported.
 */
package com.tortetec.nvtkit;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public interface ResultGetter
{
  public abstract Blob getBlob() throws ChainedException;
  
	public abstract String getString() throws ChainedException;

  /**
   * Primitive getters such as getBoolean or getInt cannot return null; the boolean from wasNull is
   * the only other signal this interface gives about the value.
   */
  public abstract boolean getBoolean() throws ChainedException;

  public abstract byte getByte() throws ChainedException;

  public abstract short getShort() throws ChainedException;

  public abstract int getInt() throws ChainedException;

  public abstract long getLong() throws ChainedException;

  public abstract float getFloat() throws ChainedException;

  public abstract double getDouble() throws ChainedException;

  public abstract BigDecimal getBigDecimal() throws ChainedException;

  public abstract byte[] getBytes() throws ChainedException;

  public abstract Date getDate() throws ChainedException;

  public abstract Time getTime() throws ChainedException;

  public abstract Timestamp getTimestamp() throws ChainedException;

  public abstract Reader getCharacterStream() throws ChainedException;

  public abstract InputStream getAsciiStream() throws ChainedException;

  public abstract InputStream getUnicodeStream() throws ChainedException;

  /**
   * getObject returns a plain Object, so the caller must cast; it is the only getter not tied to
   * one type.
   */
  public abstract Object getObject() throws ChainedException;

  public abstract Ref getRef() throws ChainedException;

  public abstract Clob getClob() throws ChainedException;

  public abstract Array getArray() throws ChainedException;

  public abstract NClob getNClob() throws ChainedException;

  public abstract boolean wasNull() throws ChainedException;

  public abstract URL getURL() throws ChainedException;
  
  public abstract RowId getRowId() throws ChainedException;
  
  public abstract String getNString() throws ChainedException;
  
  public abstract SQLXML getSQLXML() throws ChainedException;
}
