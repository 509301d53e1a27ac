/*
 * Records content to insert before or after a node. Because the action is cumulative, it never
 * overrides another insert on the same node, so every recorded insert runs.
 */
package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.update.UpdateProcessor;
import com.drabenix.xquery.update.XQueryUpdate;

public final class InsertAction extends AbstractUpdateAction
{
  private final InputSequence m_content;
  private final boolean m_isAfter;

  public InsertAction(final UniqueId uniqueId,final InputSequence content,final boolean isAfter)
  {
    super(uniqueId);
    m_content = content;
    m_isAfter = isAfter;
  }

  public final int getActionType()
  {
    return m_isAfter ? XQueryUpdate.INSERT_AFTER : XQueryUpdate.INSERT_BEFORE;
  }

  protected final void performImpl(final UpdateProcessor updateProcessor,final UniqueId uniqueId) throws TLException
  {
    // Rewind the content and step to its first item so the processor reads it from the start.
    m_content.reset();
    m_content.next();
    updateProcessor.insert(uniqueId, m_content, m_isAfter);
  }

  protected boolean isCumulative()
  {
    return true;
  }
}
