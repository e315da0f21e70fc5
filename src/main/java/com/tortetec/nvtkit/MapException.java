/*
 * ChainedException that also holds a map of named DetailValue entries, handed back as the same
 * reference by getDetails. The constructors that take a cause pass only a message to the
 * superclass, then attach the cause with initCause.
 */
package com.tortetec.nvtkit;

import java.util.Map;

public class MapException extends ChainedException
{
	private static final long serialVersionUID2 = -4319604256824655880L;
	/**
	 * Stays null for the no-argument constructor and whenever null is passed in.
	 */
	private Map<String, DetailValue> details = null;

	public MapException()
	{
	}

	public MapException(String reason, Map<String, DetailValue> details)
	{
		super(reason);
		this.details = details;
	}

	public MapException(String reason, String sqlState, Map<String, DetailValue> details)
	{
		super(reason, sqlState);
		this.details = details;
	}

	public MapException(String reason, String sqlState, int vendorCode, Map<String, DetailValue> details)
	{
		super(reason, sqlState, vendorCode);
		this.details = details;
	}

	public MapException(Map<String, DetailValue> details)
	{
		this.details = details;
	}

	public MapException(Map<String, DetailValue> details,Throwable cause)
	{
		// With a cause the message becomes cause.toString(); with a null cause both the message
		// and the cause end up null.
		super(cause == null ? null : cause.toString());
		// initCause runs after the superclass constructor, so any stack trace ChainedException
		// printed during construction shows no cause.
		initCause(cause);
		this.details = details;
	}

	public MapException(String reason, Map<String, DetailValue> details,Throwable cause)
	{
		super(reason);
		initCause(cause);
		this.details = details;
	}

	public MapException(String reason, String sqlState, Map<String, DetailValue> details,Throwable cause)
	{
		super(reason, sqlState);
		initCause(cause);
		this.details = details;
	}

	public MapException(String reason, String sqlState, int vendorCode, Map<String, DetailValue> details,Throwable cause)
	{
		super(reason, sqlState, vendorCode);
		initCause(cause);
		this.details = details;
	}
	
	public Map<String, DetailValue> getDetails()
	{
		return this.details;
	}
}
