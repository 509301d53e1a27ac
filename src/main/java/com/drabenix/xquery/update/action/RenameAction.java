/*
 * Records a new name for a node. This action type is not cumulative, so a rename of the same node
 * overrides another rename of it.
 */
package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.update.UpdateProcessor;
import com.drabenix.xquery.update.XQueryUpdate;

public final class RenameAction extends AbstractUpdateAction
{
  private final QName m_name;

  public RenameAction(UniqueId uniqueId, QName name)
  {
    super(uniqueId);
    m_name = name;
  }

  public final int getActionType()
  {
    return XQueryUpdate.RENAME;
  }

  protected final void performImpl(final UpdateProcessor updateProcessor,final UniqueId uniqueId) throws TLException
  {
    updateProcessor.rename(uniqueId, m_name);
  }
}
