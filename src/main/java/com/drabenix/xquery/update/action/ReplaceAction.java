/*
 * Records content that replaces a node. The action is not cumulative, so one replace of a node
 * overrides another replace of the same node.
 */
package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.update.UpdateProcessor;
import com.drabenix.xquery.update.XQueryUpdate;

public final class ReplaceAction extends AbstractUpdateAction
{
  private final InputSequence m_content;

  public ReplaceAction(UniqueId uniqueId, InputSequence content)
  {
    super(uniqueId);
    m_content = content;
  }

  public final int getActionType()
  {
    return XQueryUpdate.REPLACE;
  }

  protected final void performImpl(final UpdateProcessor updateProcessor,final UniqueId uniqueId) throws TLException
  {
    // Rewind the content and step to its first item so the processor reads the replacement from
    // the start.
    m_content.reset();
    m_content.next();
    updateProcessor.replace(uniqueId, m_content);
  }
}
