package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * UpdateAction wraps up an update that is recorded in the
 * update list for later execution by the UpdateProcessor.  It
 * keeps all of the information needed to perform the update
 * including the document URI and nodeId.  It also provides
 * methods for checking if this update overrides another
 * update and comparing itself to other updates.  Comparisons
 * in UpdateAction are done by nodeId and action type.
 */
public interface UpdateAction extends Comparable
{
  /**
   * Codes: 0 insert-after, 1 insert-before, 2 insert-child-first, 3 insert-child-last, 4 delete, 5
   * replace, 6 replace-value, 7 rename.
   */
  int getActionType();

  /**
   * The passed UniqueId may be overwritten with the recorded target before the update runs.
   */
  void perform(UpdateProcessor updateProcessor, UniqueId uniqueId) throws TLException;

  boolean overrides(UpdateAction action);
}
