/*
 * Holds an array of child search operands and forwards reset, encode and update to every child in
 * array order. isMatchInProgress and bind stop at the first child that answers true, and equals
 * compares two aggregates child by child. The static blocks build ClassInfo and MethodInfo
 * descriptors, caching the loaded Class objects in static fields.
 */
package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.fulltext.FTMatchSet;

/**
 * Common base class for non-leaf Full Text operands.
 */

abstract class FTAggregate implements FTOperand {
  public void reset(final FTMatchSet set) throws TLException {
    // Reset all operands' search states.
    for (int i = 0; i < m_operands.length; i++) m_operands[i].reset(set);
  }

  public final boolean isMatchInProgress() {
    boolean inProgress = false;
    // Stops at the first child still in progress; with no operands the result is false.
    for (int i = 0; !inProgress && i < m_operands.length; i++)
      inProgress |= m_operands[i].isMatchInProgress();
    return inProgress;
  }

  public void encode(final UnsyncStringBuffer buffer) {
    // Encode each operand in aggregate base classes.
    for (int i = 0; i < m_operands.length; i++) m_operands[i].encode(buffer);
  }

  public boolean equals(final FTOperand aOperand) {
    boolean isEqual = false;

    // Needs the exact same runtime class, and children are compared by position, so the same
    // operands in another order are unequal.
    if (getClass() == aOperand.getClass()) {
      final FTAggregate agg = (FTAggregate) aOperand;

      if (m_operands.length == agg.m_operands.length) {
        isEqual = true;
        for (int i = 0; isEqual && i < m_operands.length; i++)
          isEqual = m_operands[i].equals(agg.m_operands[i]);
      }
    }

    return isEqual;
  }

  public boolean bind(final int slot, final TypedValue value) throws TLException {
    boolean success = false;

    // A slot is bound by the first child that accepts it; later children are not offered the
    // value.
    for (int i = 0; !success && i < m_operands.length; i++)
      success = m_operands[i].bind(slot, value);

    return success;
  }

  public void update() {
    for (int i = 0; i < m_operands.length; i++) m_operands[i].update();
  }

  protected FTAggregate(final int numOperands) {
    // Every entry starts null and must be filled through add, since the other methods call into
    // each element.
    m_operands = new FTOperand[ numOperands ];
  }

  protected FTAggregate(final FTOperand[] operands) {
    m_operands = operands;
  }

  public final void add(final int position, final FTOperand operand) {
    // position must lie within 0 to length minus one; an existing operand there is replaced.
    m_operands[position] = operand;
  }

  // The set of basic operands.
  protected FTOperand[] m_operands;

  // Shared class information.
  public static final ClassInfo CLASS;

  static {
    // Loads the class once and caches it in aggregateClass so the later ADD descriptor reuses it.
    CLASS                      = new ClassInfo(FTAggregate.aggregateClass == null ? (aggregateClass=loadClass("com.drabenix.xquery.fulltext.operand.FTAggregate")) : FTAggregate.aggregateClass);
  }

  // Shared method information.
  public static final MethodInfo ADD;

  static Class loadClass(String name) {
    // Rethrows as an unchecked error so static initializers can call it.
    try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  static {
    ADD                        = new MethodInfo(FTAggregate.aggregateClass == null ? (aggregateClass=loadClass("com.drabenix.xquery.fulltext.operand.FTAggregate")) : FTAggregate.aggregateClass, "add", new Class[] { int.class, FTAggregate.operandClass == null ? (operandClass=loadClass("com.drabenix.xquery.fulltext.operand.FTOperand")) : FTAggregate.operandClass }, Void.TYPE);
  }

  static Class aggregateClass;
  static Class operandClass;
}
