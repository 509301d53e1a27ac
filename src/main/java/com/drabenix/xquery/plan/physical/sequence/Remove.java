package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.SaveAtomic;

/**
 * Physical remove(x) function.
 */
public class Remove
    extends AbstractProvider
    implements Refinable {

  /**
   * m_passIndex is a once-per-pass flag for a sequence, but holds a local instance for a
   * singleton; the meaning depends on isSingleton().
   */
  private final Provider m_provider;
  private final SaveAtomic m_index;
  private short m_removeIndex, m_currentIndex, m_passIndex;

  /** The local name "remove" in the reference namespace. */
  private static final CharArrayReference LOCAL_NAME = new CharString("remove");

  /**
   * Construct the remove() operator.
   * @param name  the lexical form of the operator.
   * @param provider  the input data structure.
   * @param index  the sequence index reference.
   */
  public Remove(CharArrayReference name, Provider provider, SaveAtomic index) {
    super(name);
    assert provider != null : "Remove(): provider is null.";
    assert index != null : "Remove(): lower is null.";
    m_provider = provider;
    m_index = index;
  }

  public final void render(QNameTable table, OutputSequence stream, int depth)
      throws TLException {
    stream.storeElement(Physical.NAMESPACE_PREFIX,
        table.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, true);
  }

  public final short getStackUsage() {
    return (short) 5;
  }

  public final short getStackNetUsage() {
    // Net stack change of 0 for the emitted code, as reported to the code generator.
    return (short) 0;
  }

  /**
   * Render any initializing code in the function preamble and return the
   * byte code stream.
   * @param cache  the compilation context.
   * @param byteCode  the output stream.
   * @return the byte code output stream.
   */
  public final ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream byteCode) {
    //If the producer does not return only one singleton, then it is a
    //sequence...
    if (!m_provider.isSingleton()) {
      // Clearing the pass flag forces the remove index to be read again on the first item.
      byteCode.write(ICONST_0);
      CodeGenerator.iStore(byteCode, m_passIndex);
      //Initialize the local variable that holds the current index to 0.
      byteCode.write(ICONST_0);  //0 is the initial value for the current index.
      CodeGenerator.iStore(byteCode, m_currentIndex);
      byteCode.write(ICONST_0);  //0 is the initial value for the remove index.
      CodeGenerator.iStore(byteCode, m_removeIndex);
    }
    return byteCode;
  }

  /**
   * Render the byte code stream.
   * @param cache  the compilation context.
   * @param byteCode  the output stream.
   * @return the byte code output stream.
   */
  public final ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream byteCode) {
    // A singleton has only position 1, so the index is compared against 1 instead of counting
    // items.
    if (m_provider.isSingleton()) {
      // For a singleton, this slot holds the value that replaces the input when the index is 1.
      m_passIndex = cache.getLocalInstance(m_provider.getType(), true);
      //Prepare to test the index value.
      m_index.push(byteCode);
      extractIntValue(cache, byteCode, m_index.getType());
      byteCode.write(ICONST_1);
      byteCode.write(IF_ICMPEQ);
      int skip = byteCode.leap();
      //Index is not 1: the input value is kept.
      byteCode.write(GOTO);
      int end = byteCode.leap();
      //Index is 1: the input value is replaced by the local instance.
      byteCode.land(skip);
      // The input value is discarded and the local instance is pushed in its place.
      byteCode.write(POP);
      CodeGenerator.aLoad(byteCode, m_passIndex);
      byteCode.land(end);
    } else {
      // All three slots are integer locals that preamble() and resetProvider() initialize, so they
      // must be allocated before those methods emit code.
      m_passIndex = cache.useFreeLocalIndex();
      m_currentIndex = cache.useFreeLocalIndex();
      m_removeIndex = cache.useFreeLocalIndex();

      cache.addInitializer(this);

      // The has-next flag is duplicated so one copy survives for the consumer when the input is
      // exhausted.
      byteCode.write(DUP);
      byteCode.write(IFEQ);
      int begin = byteCode.leap();
      byteCode.write(POP);

      //Read the remove index once per pass.
      CodeGenerator.iLoad(byteCode, m_passIndex);
      byteCode.write(IFNE);
      int gtLeap = byteCode.leap();
      byteCode.write(ICONST_1);
      CodeGenerator.iStore(byteCode, m_passIndex);

      m_index.push(byteCode);
      extractIntValue(cache, byteCode, m_index.getType());
      CodeGenerator.iStore(byteCode, m_removeIndex);
      byteCode.land(gtLeap);

      // IINC addresses locals only up to 255; a higher slot needs the WIDE form with 16-bit
      // operands.
      if (m_currentIndex > 255) {
        byteCode.write(WIDE);
        byteCode.write(IINC);
        byteCode.appendShort(m_currentIndex);
        byteCode.appendShort(1);
      } else {
        byteCode.write(IINC);
        byteCode.write(m_currentIndex);
        byteCode.write(1);
      }
      CodeGenerator.iLoad(byteCode, m_currentIndex);
      CodeGenerator.iLoad(byteCode, m_removeIndex);
      byteCode.write(IF_ICMPNE);
      int notLeap = byteCode.leap();
      //Equal: drop this item and go on with the provider.
      byteCode.write(POP);
      byteCode.write(GOTO);
      m_provider.takeControl(byteCode);
      //Not equal: keep the item.
      byteCode.land(notLeap);
      // A kept item leaves 1 as the has-next flag for the consumer.
      byteCode.write(ICONST_1);

      byteCode.land(begin);
    }
    return byteCode;
  }

  public void takeControl(ByteCodeOutputStream byteCode) {
    m_provider.takeControl(byteCode);
  }

  /**
   * Does this function return only a single value?
   * @return <code>true</code> if the provider is a singleton.
   */
  public final boolean isSingleton() {
    return m_provider.isSingleton();
  }

  /**
   * Its items are those of its input that it keeps, one per pass, so a consumer stores them.
   * @return <code>true</code>
   */
  public final boolean isDependent() {
    return true;
  }

  /**
   * Is an iterator of associated providers refinable?
   * @return <code>true</code> if the actual provider is refinable.
   */
  public final boolean isRefinable() {
    return m_provider.isRefinable();
  }

  public final void push(CompilerCache cache, ByteCodeOutputStream byteCode) {
    m_provider.push(cache, byteCode);
  }

  /**
   * Retrieve the data type from a data provider.
   * @return the output data type.
   */
  public final int getType() {
    return m_provider.getType();
  }

  /**
   * Retrieve or adjust a data provider designated as an input argument to
   * a function based on static type information derived from function
   * signature associated with input pins.
   * @param mode  the input mode.
   * @param type  the data type required from the provider.
   * @param isExactlyOne  is the provider reduced to a singleton?
   * @return a refinable input's view, read in the mode asked for, or else a view of this step's
   *     item, as another input's view may be of a single value below it.
   */
  public final Provider indirect(int mode, int type, boolean isExactlyOne) {
    return m_provider.isRefinable() ? m_provider.indirect(mode, type, isExactlyOne)
      : new Indirect(this, isExactlyOne);
  }

  /**
   * Get the bottom data structure from nesting physical operations; the kept items are counted here.
   * @return this step, whose items are not all the items of its input.
   */
  public final Provider getBase() {
    return this;
  }

  /**
   * Get the data that ultimately will provide a data structure to iterate.
   * @return the actual provider of the input.
   */
  public final Provider getActual() {
    return m_provider.getActual();
  }

  /**
   * Change the features of the provider...
   * @param feature  the symbolic constant identifying the feature to change.
   */
  public final void require(int feature) {
    m_provider.require(feature);
  }

  /**
   * Reset this Remove for the next input provider.
   * @param cache  the compilation context.
   * @param byteCode  the output stream.
   */
    public void resetProvider(CompilerCache cache, ByteCodeOutputStream byteCode) {
    // m_removeIndex is not cleared here; it is read again because the pass flag is reset to 0.
    if (!m_provider.isSingleton()) {
      byteCode.write(ICONST_0);
      CodeGenerator.iStore(byteCode, m_passIndex);
      //Initialize the local variable that holds the current index to 0.
      byteCode.write(ICONST_0);  //0 is the initial value for the current index.
      CodeGenerator.iStore(byteCode, m_currentIndex);
    }
    //Reset the start and previous state.
    m_provider.reset(cache, byteCode);
    m_index.reset(cache, byteCode);
  }

  /**
   * Delegate a direct reference to the wrapped provider and make this step
   * its parent.
   *
   * @param name  the specified node test.
   * @param axis  the axis number.
   * @param inputMode  the input mode.
   * @param included the included set of the associated physical step.
   * @param type  the data type of the child reference.
   * @return the direct child reference.
   */
  public final ChildReference direct(CharArrayReference name, int axis,
                                     int inputMode, MetaReferenceSet included,
                                     int type) {
    // Assumes the wrapped provider implements Refinable; otherwise the cast throws
    // ClassCastException.
    ChildReference result =
        ((Refinable) m_provider).
        direct(name, axis, inputMode, included, type);
    // Makes this step the parent, so the reference passes through the remove filter.
    result.setParent(this);
    return result;
  }

  /**
   * Let the wrapped provider render its reference.
   *
   * @param byteCode  the output stream.
   * @param cache  the compilation context.
   */
  public final void reference(ByteCodeOutputStream byteCode, CompilerCache cache) {
    ( (Refinable) m_provider).reference(byteCode, cache);
  }

  /**
   * Is the wrapped provider a single binding?
   * @return <code>true</code> if the wrapped provider is a single binding.
   */
  public final boolean isSingleBinding() {
    return ( (Refinable) m_provider).isSingleBinding();
  }

  /** Get the included set of the wrapped provider. */
  public final MetaReferenceSet getIncluded() {
    return ( (Refinable) m_provider).getIncluded();
  }

  /**
   * Is this a child reference?
   *
   * @return <code>false</code>
   */
  public boolean isChildReference() {
    return false;
  }

  /**
   * Get an integer value from the specified data provider...
   *
   * @param cache  the compilation context.
   * @param byteCode  the output stream.
   * @param type  the specified data type.
   */
  private void extractIntValue(CompilerCache cache,
                               ByteCodeOutputStream byteCode,
                               int type) {
    ConstantPool constantPool = cache.getConstantPool();
    short cast, method;
    // Checked in order 17, 22, 18; the first conforming type decides the accessor. Types 22 and 18
    // use rounded values, so for example 2.6 selects position 3 if rounding is to nearest. A type
    // matching none of them gets no conversion code at all.
    if (AnalysisTools.conformDataType(type, TypedValue.XS_DECIMAL)) {
      cast = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_DECIMAL]);
      method = constantPool.addMethodRef(cast, XMLTypes.GET_INTEGER_VALUE);
      byteCode.checkCast(cast);
      byteCode.invokeVirtual(method);
    } else if (AnalysisTools.conformDataType(type, TypedValue.XS_FLOAT)) {
      cast = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_FLOAT]);
      method = constantPool.addMethodRef(cast, XMLTypes.GET_ROUNDED_VALUE_F);
      byteCode.checkCast(cast);
      byteCode.invokeVirtual(method);
    } else if (AnalysisTools.conformDataType(type, TypedValue.XS_DOUBLE)) {
      cast = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_DOUBLE]);
      method = constantPool.addMethodRef(cast, XMLTypes.GET_ROUNDED_VALUE_D);
      byteCode.checkCast(cast);
      byteCode.invokeVirtual(method);
    }
  }

  /**
   * Get the class for the specified string.
   *
   * @param name  the specified class name.
   * @return The class for the specified string.
   * @throws  NoClassDefFoundError  if the class cannot be located.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
//EOF
