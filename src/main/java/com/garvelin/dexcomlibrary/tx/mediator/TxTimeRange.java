/*
 * Immutable pair of start and end values. The constructor stores them as given and does not check
 * their order.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

class TxTimeRange
{
  // Fields
  private final long m_start;
  private final long m_end;

  // Constructor
  public TxTimeRange(final long start,
                     final long end)
  {
    m_start = start;
    m_end = end;
  }

  // Accessors   
  public long getEnd() {return m_end;}
  public long getStart() {return m_start;}
}
