package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.cache.LRUCache;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.monitor.XQueryEventNotifier;

/**
 * <code>PreparedXQueryStatement</code> is a statement that is kept in the
 * query store once prepared and removed from it when closed.
 */
public class PreparedXQueryStatement
  extends AbstractXQueryStatement {
  private LRUCache m_queryStore;
  
  /**
   * Constructor for <code>PreparedXQueryStatement</code> instances.
   *
   * @param engine the <code>XQueryEngine</code> instance to use.
   * @param uniqueId the unique identifier for the statement.
   * @param query the query to execute.
   * @param eventNotifier the <code>XQueryEventNotifier</code> to use.
   * @param queryStore the cache containing the stored prepared queries.
   */
  public PreparedXQueryStatement(XQueryEngine engine, CharArrayReference uniqueId,
    CharArrayReference query, XQueryEventNotifier eventNotifier, LRUCache queryStore) {
    super(engine, uniqueId, query, eventNotifier);
    assert queryStore != null :
      "PreparedXQueryStatement(): queryStore is null.";
    m_queryStore = queryStore;
  }
  
  /**
   * Overrides {@link AbstractXQueryStatement#prepare}.
   */
  public boolean prepare(QueryContext queryContext, long eventOptions)
    throws TLException {
    // Preparing and storing happen under the store's lock, so the statement is put into the store
    // only after a successful prepare.
    synchronized (m_queryStore) {
      if (super.prepare(queryContext, eventOptions)) {
        m_queryStore.put(m_uniqueId, this);
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Overrides {@link AbstractXQueryStatement#close}.
   */
  public void close() throws TLException {
    // The statement is removed from the store even when closing fails.
    try {
      super.close();
    } finally {
      m_queryStore.remove(m_uniqueId);
    }
  }
  
  static Class preparedXQueryStatementClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
