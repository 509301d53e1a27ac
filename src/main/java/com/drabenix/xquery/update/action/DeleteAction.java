/*
 * Records the deletion of one node; when performed, the base class first points the given UniqueId
 * at the stored document and node, and then this class asks the processor to delete it.
 */
package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.update.UpdateProcessor;
import com.drabenix.xquery.update.XQueryUpdate;

public final class DeleteAction extends AbstractUpdateAction
{
  public DeleteAction(final UniqueId uniqueId)
  {
    super(uniqueId);
  }

  public final int getActionType()
  {
    return XQueryUpdate.DELETE;
  }

  protected final void performImpl(final UpdateProcessor updateProcessor,final UniqueId uniqueId) throws TLException
  {
    updateProcessor.delete(uniqueId);
  }
}
