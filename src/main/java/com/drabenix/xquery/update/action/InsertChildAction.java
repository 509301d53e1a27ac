/*
 * Records content to insert as the first or last child of a node. It is cumulative, and when
 * sorted, first-child inserts on a node come ahead of last-child ones.
 */
package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.update.UpdateProcessor;
import com.drabenix.xquery.update.XQueryUpdate;

public final class InsertChildAction extends AbstractUpdateAction
{
  private final InputSequence m_content;
  private final boolean m_asLast;

  public InsertChildAction(UniqueId uniqueId, InputSequence content, boolean asLast)
  {
    super(uniqueId);
    m_content = content;
    m_asLast = asLast;
  }

  public final int getActionType()
  {
    return m_asLast ? XQueryUpdate.INSERT_CHILD_AS_LAST : XQueryUpdate.INSERT_CHILD_AS_FIRST;
  }

  protected final void performImpl(final UpdateProcessor updateProcessor,final UniqueId uniqueId) throws TLException
  {
    // Rewind the content and step to its first item so the processor reads it from the start.
    m_content.reset();
    m_content.next();
    updateProcessor.insertChild(uniqueId, m_content, m_asLast);
  }

  protected boolean isCumulative()
  {
    return true;
  }
}
