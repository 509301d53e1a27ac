package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;

/** Streams a typed-value that is bound in via an internal call. */
public class TypedValueSequence implements InputSequence {

  //The typed value that we need to stream back as a node.
  protected TypedValue m_typedValue;

  //True indicates the value was already returned.
  protected boolean m_isNext;

  /** Create a new TypedValueSequence. */
  public TypedValueSequence() {
    m_typedValue = null;
    // A new sequence starts exhausted, so it yields nothing until a value is bound.
    m_isNext = true;
  }//end constructor

  /* Returns <code>true</code> if the value was already returned. */
  public final boolean isEmpty() {return m_isNext;}

  /* Returns the empty-sequence. */
  public final void getProperty(final TypedValue result,
    final QName qName) {
    assert result != null
      : "TypedValueSequence::getProperty(): result is null.";///CLOVER:OFF
    // No property is exposed; the result is always the empty sequence.
    result.makeEmpty();
  }//end getProperty

  /* Is not supported by this implementation. */
  public final void getDocumentURI(final XSString documentURI)
    throws TLException {
    throw new UnsupportedOperationException();
  }//end getDocumentURI

  /* Is not supported by this implementation. */
  public final void getNodeKind(final XSString nodeKind) throws TLException {
    throw new UnsupportedOperationException();
  }//end getNodeKind

  /* Is not supported by this implementation. */
  public final void getNodeName(final XSQName nodeName) throws TLException {
    throw new UnsupportedOperationException();
  }//end getNodeName

  /* Overrides the superclass method. */
  public final ItemType getItemType() throws TLException {
    // Requires a value to be bound first.
    assert m_typedValue != null
      : "TypedValueSequence::getSequenceType(): m_typedValue is null.";
    return BaseAtomicType.getBaseAtomicType(m_typedValue.getTypeId());
  }//end getItemType

  /* A bound value needs no preparation (an external variable's Bind step calls this). */
  public final void create(final int axis, final int inputMode,
    final boolean isResetRequired) throws TLException {
  }//end create

  /* A typed value has no meta nodes to include. */
  public final void includeMetaNode(final int parent, final int index)
    throws TLException {
  }//end includeMetaNode

  /* A typed value reads the same in every input mode: another sequence over the same value. */
  public final InputSequence load(final int axis, final int inputMode,
    final boolean isResetRequired) throws TLException {
    return new TypedValueSequence().bind(m_typedValue);
  }//end load

  /* Makes the bound value available again, as each use of a Bind step starts its input. */
  public final void start() throws TLException {
    m_isNext = m_typedValue == null;
  }//end start

  /* Returns true if there is a next node. */
  public final boolean hasNext() throws TLException {
    return !m_isNext;
  }//end hasNext

  /* Returns true if the node is found in this invocation. */
  public final boolean next() throws TLException {
    // Returns true only once after each reset or successful bind.
    if(m_isNext) {
      return false;
    }//end if
    m_isNext = true;
    return true;
  }//end next

  /* Writes the typed-value out, as text when it is nested in a node. */
  public final void storeAll(final OutputSequence outputSequence,
    final int depth) throws TLException {
    assert m_typedValue != null
      : "TypedValueSequence::storeAll(): m_typedValue is null.";///CLOVER:OFF
    assert outputSequence != null
      : "TypedValueSequence::storeAll(): outputSequence is null.";///CLOVER:OFF
    // A positive depth means the value sits inside a node and must be written as text; depth 0 or
    // below writes it as a standalone typed value.
    if(depth > 0) {
      outputSequence.storeText(m_typedValue, depth, true);
    }//end if
    else {
      outputSequence.storeTypedValue(m_typedValue);
    }//end else
  }//end storeAll

  /* Writes the typed-value out at the depth of the raw output sequence. */
  public final void storeAsBinary(final RawOutputSequence rawOutputSequence)
    throws TLException {
    storeAll(rawOutputSequence, rawOutputSequence.getDepth());
  }//end storeAsBinary

  /* Nothing is held open. */
  public final void end() throws TLException {
  }//end end

  /* Resets the input to its initial state. */
  public final void reset() {
    // Marks the value as available again only when one is bound.
    m_isNext = m_typedValue == null;
  }//end reset

  /**
   * Returns the typed-value that this sequence represents.
   */
  public final TypedValue getTypedValue() {
    assert m_typedValue != null
      : "TypedValueSequence::getTypedValue(): m_typedValue is null.";///CLOVER:OFF
    return(m_typedValue);
  }//end getTypedValue

  /* Is not supported by this implementation. */
  public final int getPosition() {throw new UnsupportedOperationException();}

  /* Not used. */
  public final com.drabenix.xml.types.UniqueId getUniqueId() throws TLException {
    return null;
  }//end getUniqueId

  /**
   * Resets the current context item.
   *
   * @param	typedValue		The new typed-value of the context item.
   * @return  <code>this</code>.
   */
  public final InputSequence bind(final TypedValue typedValue) {
    assert typedValue != null
      : "TypedValueSequence::bind(): typedValue is null.";///CLOVER:OFF
    // An empty value leaves the previous binding and state untouched. Inside this block m_isNext
    // always becomes false, because the value is known to be non-empty.
    if(!typedValue.isEmpty()) {
      m_isNext = typedValue.isEmpty();
      m_typedValue = typedValue;
    }//end if
    return(this);
  }//end bind

  ///////////////////////////////////////////////////////////////////////////
  // Static constants for code generation
  ///////////////////////////////////////////////////////////////////////////

  /**
   * The class information for code generation.
   */
  public static final ClassInfo CLASS =
    new ClassInfo(TypedValueSequence.class);

  /**
   * The constructor of TypedValueSequence.
   */
  public static final MethodInfo CONSTRUCTOR =
    new ConstructorInfo(TypedValueSequence.class);

  /**
   * The method for binding to the current context of the transformation.
   */
  public static final MethodInfo BIND = new MethodInfo(TypedValueSequence.class,
    "bind", TypedValue.class, InputSequence.class);
}//end class TypedValueSequence
