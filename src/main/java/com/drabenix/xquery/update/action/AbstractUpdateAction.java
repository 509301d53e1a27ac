package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.update.UpdateProcessor;
import com.drabenix.xquery.update.XQueryUpdate;

/**
 *  AbstractUpdateAction provides the base functionality that
 *  will be used by specific UpdateActions.  Specifically, it
 *  maintains URI and nodeId and compares and handles overrides
 *  based on nodeIds and action types.
 */
abstract class AbstractUpdateAction implements UpdateAction
{
  /**
   * The document URI is copied when the action is recorded, so later changes to the caller's
   * UniqueId do not move the target.
   */
  private CharArrayReference m_uri;
  private int m_nodeId;  // unique within psvi document

  protected AbstractUpdateAction(final UniqueId uniqueId)
  {
    m_uri = uniqueId.getDocumentId().copy(true);
    m_nodeId = uniqueId.getUniqueId();
  }

  /**
   * Reuses the caller's UniqueId as scratch space: it is overwritten with the recorded URI and
   * node id before the subclass runs.
   */
  public final void perform(final UpdateProcessor updateProcessor,final UniqueId uniqueId) throws TLException
  {
    uniqueId.setDocumentId(m_uri);
    uniqueId.setUniqueId(m_nodeId);
    performImpl(updateProcessor, uniqueId);
  }

  // 1) compare on m_nodeId
  // 2) for the same node: insert-before(1) < insert-after(0)
  //    and insert-child-first(2) < insert-child-last(3); all else is equal
  public final int compareTo(final Object o)
  {
    final AbstractUpdateAction action = (AbstractUpdateAction)o;
    int nOtherNodeId = action.m_nodeId;

    if(m_nodeId < nOtherNodeId)
      return -1;

    if(m_nodeId > nOtherNodeId)
      return 1;

    int nOtherType = action.getActionType();
    final int type = getActionType();

    // Codes 0 and 1 order against each other, and so do 2 and 3; any other pair on the same node
    // compares equal, so a stable sort keeps their recorded order.
    switch (type)
    {
      case(XQueryUpdate.INSERT_AFTER):
      {
        return nOtherType == XQueryUpdate.INSERT_BEFORE ? 1 : 0;
      }
      case(XQueryUpdate.INSERT_BEFORE):
      {
        return nOtherType == XQueryUpdate.INSERT_AFTER ? -1 : 0;
      }
      case(XQueryUpdate.INSERT_CHILD_AS_FIRST):
      {
        return nOtherType == XQueryUpdate.INSERT_CHILD_AS_LAST ? -1 : 0;
      }
      case(XQueryUpdate.INSERT_CHILD_AS_LAST):
      {
        return nOtherType == XQueryUpdate.INSERT_CHILD_AS_FIRST ? 1 : 0;
      }
      default:  // unrecognized case
        return 0;
    }
  }

  /**
   * Check if this action overrides the given action.
   * Check if the 1) nodes targeted by the actions and 2) the action types are the same
   * and this action is not cumulative.
   *
   * @param action - update action
   * @return - whether this action overrides the given one
   */
  public boolean overrides(final UpdateAction action)
  {
    // Cumulative actions (the inserts) never override, so several inserts at the same node all
    // stay in the list.
    return (getActionType() == action.getActionType() && (getNodeId() == ((AbstractUpdateAction)action).getNodeId()) &&
            !isCumulative());
  }

  protected abstract void performImpl(UpdateProcessor updateProcessor,UniqueId uniqueId) throws TLException;

  protected final int getNodeId()
  {
    return m_nodeId;
  }

  protected boolean isCumulative()
  {
    return false;
  }
}
