/*
 * Makes AbstractXQueryStatement instantiable by passing the engine, id, statement text and
 * notifier straight to its constructor.
 */
package com.drabenix.xquery.framework;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.monitor.XQueryEventNotifier;

public class ConcreteXQueryStatement extends AbstractXQueryStatement {
  public ConcreteXQueryStatement(XQueryEngine engine, CharArrayReference id, CharArrayReference statement, XQueryEventNotifier notifier) {
    super(engine, id, statement, notifier);
  }
}
