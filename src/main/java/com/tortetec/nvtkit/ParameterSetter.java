/*
 * Contract for writing one value into some target, with one setter per value type and every
 * failure reported as a ChainedException. No setter takes an index or a name, so where the value
 * goes is fixed by the implementation, not by the call.
 */
package com.tortetec.nvtkit;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public abstract interface ParameterSetter {
	/**
	 * The primitive setters, including setShort and setBoolean, cannot receive null; a null value
	 * can only arrive through one of the object-typed setters.
	 */
	public abstract void setByte( byte obj ) throws ChainedException;
	public abstract void setDouble( double obj ) throws ChainedException;
	public abstract void setFloat( float obj ) throws ChainedException;
	public abstract void setInt( int obj ) throws ChainedException;
	public abstract void setLong( long obj ) throws ChainedException;
	/**
	 * Blob, Struct, SQLXML, NClob, RowIdValue, Clob, Array, RowId and Ref have no import, so they
	 * resolve to types in this package, not java.sql; only Date, Time and Timestamp come from
	 * java.sql.
	 */
	public abstract void setBlob(Blob obj) throws ChainedException;
	public abstract void setStruct(Struct obj) throws ChainedException;
	public abstract void setSQLXML(SQLXML obj) throws ChainedException;
	public abstract void setNClob(NClob obj) throws ChainedException;
	public abstract void setRowIdValue(RowIdValue obj) throws ChainedException;
	public abstract void setClob(Clob value) throws ChainedException;
	public abstract void setArray(Array value)  throws ChainedException;
	public abstract void setRowId(RowId value) throws ChainedException;
	public abstract void setRef(Ref value) throws ChainedException;
	public abstract void setBinaryStream(InputStream value) throws ChainedException;
	public abstract void setCharacterStream(Reader reader) throws ChainedException;
	public abstract void setString( String obj ) throws ChainedException;
	public abstract void setBigDecimal( BigDecimal obj ) throws ChainedException;
	public abstract void setURL( URL obj ) throws ChainedException;
	public abstract void setDate( Date obj ) throws ChainedException;
	public abstract void setTime( Time obj ) throws ChainedException;
	public abstract void setTimestamp( Timestamp obj ) throws ChainedException;
	public abstract void setShort( short obj ) throws ChainedException;
	public abstract void setBoolean( boolean obj ) throws ChainedException;
	public abstract void setBytes( byte[] obj ) throws ChainedException;
	public abstract void setAsciiStream(InputStream value) throws ChainedException;
	public abstract void setNString(String value) throws ChainedException;
}
