package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.dynamic.AbstractOutputSequence;

/** Proxy for converting input and output sequences into typed-values. */
public class TypedValueProxy extends AbstractOutputSequence {

  /* The last stored typed-value. */
  private TypedValue m_typedValue;

  /* Returned when no typed-value has been stored. */
  private final TypedValue m_emptyValue;

  /**
   * Create a new TypedValueProxy.
   *
   * @param   typeId    the type of the value that this object holds.
   */
  private TypedValueProxy(final int typeId) {
    // The empty value is built once for the type, so getTypedValue never returns null.
    m_emptyValue = TypedValueFactory.typedValueFor(typeId);
  }//end constructor

  /* Saves the argument. */
  public final void storeTypedValue(final TypedValue typedValue)
      throws TLException {
    m_typedValue = typedValue;
  }//end storeTypedValue

  /**
   * Factory method.
   *
   * @param   typeId    the type of the value that this object holds.
   */
  public static final TypedValueProxy newInstance(final int typeId) {
    return(new TypedValueProxy(typeId));
  }//end newInstance

  /** Resets the proxy to be able to serve the next item. */
  public final void reset() {
    // Only the stored value is cleared; later reads return the empty value until something new is
    // stored.
    m_typedValue = null;
  }//end reset

  /**
   * Returns the stored typed-value.
   *
   * @return  The typed-value.
   */
  public final TypedValue getTypedValue() {
    return(m_typedValue != null ? m_typedValue : m_emptyValue);
  }//end getTypedValue

  /**
   * The class pool location of the class name.
   */
  public static final CharArrayReference CP_NAME =
    CodeGenerator.internalizeClassName(TypedValueProxy.class);

  /**
   * The method name for newInstance.
   */
  public static final String NEW_INSTANCE_NAME = "newInstance";

  /**
   * The method descriptor for newInstance.
   */
  public static final CharArrayReference NEW_INSTANCE_DESCRIPTOR =
    MethodDescriptor.getSignature(TypedValueProxy.class,
    NEW_INSTANCE_NAME, new Class[] {Integer.TYPE});

  /**
   * The method name for reset.
   */
  public static final String RESET_NAME = "reset";

  /**
   * The method descriptor for reset.
   */
  public static final CharArrayReference RESET_DESCRIPTOR =
    MethodDescriptor.getSignature(TypedValueProxy.class, RESET_NAME,
    new Class[]{});

  /**
   * The method name for getTypedValue.
   */
  public static final String GET_TYPED_VALUE_NAME = "getTypedValue";

  /**
   * The method descriptor for getTypedValue.
   */
  public static final CharArrayReference GET_TYPED_VALUE_DESCRIPTOR =
    MethodDescriptor.getSignature(TypedValueProxy.class, GET_TYPED_VALUE_NAME,
    new Class[]{});
}//end class TypedValueProxy
