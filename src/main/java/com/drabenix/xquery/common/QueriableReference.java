/*
 * Holds a handle to a queriable source registered with a query environment, keeping its index,
 * URI, last seen version and dynamic flag. verifyVersion compares the stored version with the
 * queriable's current one and catches up. refresh swaps in a refreshed queriable. copy asks the
 * environment to register the same URI, queriable and flag again, ignoring the runtime argument.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.Annotation;

public class QueriableReference implements Annotation {

  private final QueryEnvironment m_queryEnvironment;

  private final int m_index;

  private CharArrayReference m_uri;

  private int m_version;

  private Queriable m_queriable;

  private final boolean m_isDynamic;

  public QueriableReference (final QueryEnvironment queryEnvironment,
                             final int index,
                             final CharArrayReference uri,
                             final int version,
                             final Queriable queriable,
                             final boolean isDynamic) {

    assert queryEnvironment != null : "QueryiableReference(): queryEnvironment is null.";
    assert uri != null : "QueriableReference(): uri is null.";
    assert queriable != null : "QueriableReference(): queriable is null.";

    m_queryEnvironment = queryEnvironment;

    m_index = index;

    m_uri = uri;

    m_version = version;

    m_queriable = queriable;

    m_isDynamic = isDynamic;

  }  // QueriableReference()

  public final Annotation copy(final QueryRuntime queryRuntime) {
    return m_queryEnvironment.addQueriable(m_uri, m_queriable, m_isDynamic);
  } //copy()

  public final boolean isDynamic () {
    return m_isDynamic;
  } // isDynamic()

  public final int getIndex () {
    return m_index;
  } // getIndex()

  /**
   * Returns false only when the queriable reports a newer version, and then stores that version,
   * so a repeat call with no further change returns true; e.g. stored 3, latest 5 gives false and
   * stores 5.
   */
  public boolean verifyVersion() {

    assert m_queriable != null : "QueriableReference::verifyVersion(): m_queriable is null.";

    boolean validVersion;

    final int latest = m_queriable.getVersion();

    if (latest > m_version) {
      validVersion = false;
      m_version = latest;
    } else {
      validVersion = true;
    } // if ... else ...

    return validVersion;

  }  // verifyVersion ()

  public final CharArrayReference getURI() {
    return m_uri;
  } // getURI()

  public final Queriable getQueriable() {
    return m_queriable;
  } // getQueriable()

  /**
   * Replaces the held queriable with whatever its own refresh returns, changing this reference in
   * place, and returns this object rather than a new one.
   */
  public final QueriableReference refresh(final QueryRuntime queryRuntime, final ExecutionContext execContext)
  throws TLException {

    m_queriable = m_queriable.refresh(queryRuntime, execContext);

    return this;

  } // refresh()

  static Class queriableReferenceClass;
      static Class classForName(String className) {
              try {
                      return Class.forName(className);
              } catch (ClassNotFoundException ex) {
                      throw new NoClassDefFoundError(ex.getMessage());
              }
      }

}   //QueriableReference
