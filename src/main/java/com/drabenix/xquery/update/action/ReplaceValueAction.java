/*
 * Records a new value for a node, held as either one typed atomic value or a content sequence. The
 * constructor that is called sets the flag that performImpl uses to cast the value back.
 */
package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.update.UpdateProcessor;
import com.drabenix.xquery.update.XQueryUpdate;

public final class ReplaceValueAction extends AbstractUpdateAction
{
  private final Item m_value;
  private final boolean m_isAtomic;

  public ReplaceValueAction(UniqueId uniqueId, TypedValue value)
  {
    super(uniqueId);
    m_value = value;
    m_isAtomic = true;
  }

  public ReplaceValueAction(UniqueId uniqueId, InputSequence value)
  {
    super(uniqueId);
    m_value = value;
    m_isAtomic = false;
  }

  public final int getActionType()
  {
    return XQueryUpdate.REPLACE_VALUE;
  }

  protected final void performImpl(final UpdateProcessor updateProcessor,final UniqueId uniqueId) throws TLException
  {
    // Cast back to the kind given at construction and call the matching replaceValue overload.
    if(m_isAtomic)
      updateProcessor.replaceValue(uniqueId, (TypedValue)m_value);
    else
      updateProcessor.replaceValue(uniqueId, (InputSequence)m_value);
  }
}
