/*
 * Exception that can carry an SQL state string and a vendor code, and links further
 * ChainedException objects into a singly linked list through the field c. append adds to the end
 * of that list, getNext reads one link, and iterator walks every link together with each one's
 * cause chain through ChainIterator. Every constructor writes the stack trace to ErrorLog's writer
 * when one is set, unless the object is a SilentException.
 */
package com.tortetec.nvtkit;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class ChainedException extends Exception implements Iterable<Throwable>
{
	private static final long serialVersionUID = 2135244094396331484L;
	/**
	 * The updater needs c to be a non-static volatile field of type ChainedException; renaming it
	 * or changing its type makes class initialization fail.
	 */
	private static final AtomicReferenceFieldUpdater<ChainedException, ChainedException> NEXT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(ChainedException.class,  ChainedException.class, "c");
	// next exception in the chain; NEXT_UPDATER looks this field up by name
	private volatile ChainedException c;
	/**
	 * sqlState stays null and vendorCode stays 0 unless a constructor taking them is used.
	 */
	private String sqlState = null;
	private int vendorCode = 0;

	public ChainedException()
	{
		// The instanceof test sees the runtime class, so a SilentException subclass skips logging
		// even though this runs in the superclass constructor; it also runs before any subclass
		// fields are assigned.
		if (!(this instanceof SilentException))
		{
			if (ErrorLog.getLogWriter() != null)
			{
				printStackTrace(ErrorLog.getLogWriter());
			}
		}
	}

	public ChainedException(String reason)
	{
		super(reason);
		if (!(this instanceof SilentException))
		{
			if (ErrorLog.getLogWriter() != null)
			{
				printStackTrace(ErrorLog.getLogWriter());
			}
		}
  }

	public ChainedException(String reason, String sqlState)
	{
		super(reason);
		this.sqlState = sqlState;
		if (!(this instanceof SilentException))
		{
			if (ErrorLog.getLogWriter() != null)
			{
				printStackTrace(ErrorLog.getLogWriter());
    
				ErrorLog.log("SQLException: SQLState(" + sqlState + ")");
			}
		}
	}

	public ChainedException(String reason, String sqlState, int vendorCode)
	{
		super(reason);
		this.sqlState = sqlState;
		this.vendorCode = vendorCode;
		if (!(this instanceof SilentException))
		{
			if (ErrorLog.getLogWriter() != null)
			{
				ErrorLog.log("SQLState(" + sqlState + ") vendor code(" + vendorCode + ")");

				printStackTrace(ErrorLog.getLogWriter());
			}
		}
	}

	public ChainedException(String reason, Throwable cause)
	{
		super(reason, cause);
		if (!(this instanceof SilentException))
		{
			if (ErrorLog.getLogWriter() != null)
			{
				printStackTrace(ErrorLog.getLogWriter());
			}
		}
	}

	public ChainedException(String reason, String sqlState, Throwable cause)
	{
		super(reason, cause);
		this.sqlState = sqlState;
		if (!(this instanceof SilentException))
		{
			if (ErrorLog.getLogWriter() != null)
			{
				printStackTrace(ErrorLog.getLogWriter());

				ErrorLog.log("SQLState(" + this.sqlState + ")");
			}
		}
	}

	public ChainedException(String reason, String sqlState, int vendorCode, Throwable cause)
	{
		super(reason, cause);
		this.sqlState = sqlState;
		this.vendorCode = vendorCode;
		if (!(this instanceof SilentException))
		{
			if (ErrorLog.getLogWriter() != null)
			{
				ErrorLog.log("SQLState(" + this.sqlState + ") vendor code(" + vendorCode + ")");

				printStackTrace(ErrorLog.getLogWriter());
			}
		}
	}
	
	public ChainedException(Throwable cause)
	{
    super(cause);
    if (!(this instanceof SilentException))
    {
      if (ErrorLog.getLogWriter() != null)
      {
        printStackTrace(ErrorLog.getLogWriter());
      }
    }
	}

  public void append(ChainedException tail)
  {
    ChainedException chain = this;
    while (true)
    {
      ChainedException next = chain.c;
      if (next != null)
      {
        chain = next;
        continue;
      }
      // Lock-free append: the compare-and-set succeeds only if the tail still has no next link; if
      // another thread linked one first, the loop moves onto it and keeps walking to the new tail.
      if (NEXT_UPDATER.compareAndSet(chain, null, tail))
        return;
      chain = chain.c;
    }
  }

	public String getSqlState()
	{
		return this.sqlState;
	}

	public int getVendorCode()
	{
		return this.vendorCode;
	}

	public ChainedException getNext()
	{
		return this.c;
	}

	public Iterator<Throwable> iterator()
	{
		return new ChainIterator(this);
	}
}
