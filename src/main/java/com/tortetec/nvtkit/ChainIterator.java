/*
 * Walks a chain of ChainedException objects and their causes as one flat sequence: each chained
 * exception is returned, then every throwable in its getCause chain, then the next exception
 * linked by getNext. The three mutable fields hold the pending head, the pending cause and the
 * pending next link, and hasNext is true while any of them is set.
 */
package com.tortetec.nvtkit;

import java.util.Iterator;
import java.util.NoSuchElementException;

class ChainIterator
  implements Iterator
{
  final ChainedException root;
  ChainedException currentException;
  ChainedException nextException;
  Throwable currentCause;

  ChainIterator(ChainedException root)
  {
    this.root = root;
    this.currentException = root;
    this.nextException = this.currentException.getNext();
    this.currentCause = this.currentException.getCause();
  }

  public Throwable nextThrowable()
  {
    // Example: root R with cause C1, whose cause is C2, and next link N: calls return R, C1, C2,
    // N, then N's causes; once all three slots are null it throws NoSuchElementException.
    if (this.currentException != null) {
      ChainedException old = this.currentException;
      this.currentException = null;
      return old;
    }if (this.currentCause != null) {
      Throwable old = this.currentCause;
      this.currentCause = this.currentCause.getCause();
      return old;
    }if (this.nextException == null) {
      throw new NoSuchElementException();
    }
    ChainedException old = this.nextException;
    this.currentCause = this.nextException.getCause();
    this.nextException = this.nextException.getNext();
    return old;
  }

  public boolean hasNext()
  {
    return (this.currentException != null) || (this.nextException != null) || (this.currentCause != null);
  }

  public Object next()
  {
    return nextThrowable();
  }

  public void remove()
  {
    throw new UnsupportedOperationException();
  }
}
