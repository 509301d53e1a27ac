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
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.Source;
import java.util.ArrayList;

/**
 * Physical index-of() function.
 */
public class IndexOf
    extends Compare {

  /**
   * Per-iteration state lives in generated locals, not here; both slots are assigned in render()
   * and read by preamble() and resetProvider(), so render() must run first.
   */
  private final Provider m_provider;
  private final SaveAtomic m_value;
  private short m_index;
  private short m_currentIndex;
  /** Local of the sequence that hands a found position on as an item of a sequence. */
  private short m_wrapper;

  /** The local name "index-of" in the reference namespace. */
  private static final CharArrayReference LOCAL_NAME = new CharString("index-of");

  /**
   * Construct the index-of() operator.
   * @param name  the lexical form of the operator.
   * @param provider  the input data structure.
   * @param value  the specific pattern.
   */
  public IndexOf(CharArrayReference name, Provider provider, SaveAtomic value) {
    // The result type is taken from the search value, so value must be non-null before the
    // assertion below is reached.
    super(name, null, null, Operators.EQUAL, value.getType());
    assert provider != null : "IndexOf(): provider is null.";
    assert value != null : "IndexOf(): lower is null.";
    m_provider = provider;
    m_value = value;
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
    ConstantPool constantPool = cache.getConstantPool();
    //Method cache.
    short xsNumeric = constantPool.addClass(XMLTypes.XS_NUMERIC);
    // Reference to the method that resets the result holder to zero; used at the start of each
    // run.
    short makeZero = constantPool.addMethodRef(xsNumeric, XMLTypes.ASSUME_ZERO);
    //Initialize the local variable that holds the current index to 0, and
    //set the result index to zero.
    byteCode.write(ICONST_0);  //0 is the initial value for the current index.
    // The current index counts items consumed from the provider, so it starts at 0 and is
    // incremented before each comparison, making the first item position 1.
    CodeGenerator.iStore(byteCode, m_currentIndex);
    CodeGenerator.aLoad(byteCode, m_index);
    byteCode.invokeVirtual(makeZero);
    if (m_wrapper > 0) {
      short tvs = constantPool.addClass(TypedValueSequence.CLASS);
      byteCode.write(NEW);
      byteCode.appendShort(tvs);
      byteCode.write(DUP);
      byteCode.invokeSpecial(constantPool.addMethodRef(tvs, TypedValueSequence.CONSTRUCTOR));
      // Bound to the holder at once, so an input without a match hands on the emptied holder.
      byteCode.write(DUP);
      CodeGenerator.aLoad(byteCode, m_index);
      byteCode.invokeVirtual(constantPool.addMethodRef(tvs, TypedValueSequence.BIND));
      byteCode.write(POP);
      CodeGenerator.aStore(byteCode, m_wrapper);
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
    ConstantPool constantPool = cache.getConstantPool();
    //Method cache.
    short dispatch = dispatch(constantPool);
    short typedValue = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
    short makeEmpty = constantPool.addInterfaceMethodRef(typedValue, XMLTypes.MAKE_EMPTY);
    short xsInteger = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_INTEGER]);
    short attachInteger = constantPool.addMethodRef(xsInteger, XMLTypes.ATTACH_INTEGER);
    // The result holder is a local instance of type 33, the same type getType() reports.
    m_index = cache.getLocalInstance(TypedValue.XS_INTEGER, true);
    m_currentIndex = cache.useFreeLocalIndex();
    //Register this step so that its locals get initialized.
    cache.addInitializer(this);
    // A singleton input can only match at position 1, so no counter is needed: the result is
    // either 1 or empty.
    if (m_provider.isSingleton()) {
      // An empty value, such as (), has no position: it is not compared but goes to the empty
      // result.
      byteCode.write(DUP);
      byteCode.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, cache));
      byteCode.write(IFNE);
      int emptyLeap = byteCode.leap();
      typeCheck(cache, byteCode, m_provider);
      m_value.push(byteCode);
      byteCode.invokeStatic(dispatch);
      // Turns the comparison result into a branch condition; the jump taken leads to the
      // empty-result path.
      byteCode.write(CONVERSION[1]);
      int trueLeap = byteCode.leap();
      //Fall through: the result is position 1.
      CodeGenerator.aLoad(byteCode, m_index);
      byteCode.write(DUP);
      byteCode.write(ICONST_1);
      byteCode.invokeVirtual(attachInteger);
      // Skips the empty-result code after storing position 1.
      byteCode.write(GOTO);
      int acceptLeap = byteCode.leap();
      // The empty value left on the stack is dropped.
      byteCode.land(emptyLeap);
      byteCode.write(POP);
      //Branch target: the result is empty.
      byteCode.land(trueLeap);
      CodeGenerator.aLoad(byteCode, m_index);
      byteCode.write(DUP);
      byteCode.invokeInterface(makeEmpty, 0);
      //Out...
      byteCode.land(acceptLeap);
    } else {
      // The stack carries a has-next flag from the provider; 0 means the input is exhausted and
      // control goes straight to the empty result.
      byteCode.write(IFEQ);
      int begin = byteCode.leap();
      // Counted before the comparison so the stored position is 1-based; for example, the third
      // item read yields 3.
      byteCode.increment(m_currentIndex, 1);
      byteCode.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE, cache));
      typeCheck(cache, byteCode, m_provider);
      m_value.push(byteCode);
      byteCode.invokeStatic(dispatch);
      byteCode.write(CONVERSION[1]);
      // On a non-match the provider takes control to fetch the next item, so only matching items
      // fall through to store their position.
      m_provider.takeControl(byteCode);
      CodeGenerator.aLoad(byteCode, m_index);
      byteCode.write(DUP);
      CodeGenerator.iLoad(byteCode, m_currentIndex);
      byteCode.invokeVirtual(attachInteger);
      // A sequence's items are handed on as an input sequence, as other sequence steps do.
      m_wrapper = cache.useFreeLocalIndex();
      CodeGenerator.aLoad(byteCode, m_wrapper);
      byteCode.write(SWAP);
      byteCode.invokeVirtual(constantPool.addMethodRef(constantPool.addClass(TypedValueSequence.CLASS), TypedValueSequence.BIND));
      // Leaves 1 on the stack as the has-result flag; the exhausted path leaves 0 instead.
      byteCode.write(ICONST_1);
      byteCode.write(GOTO);
      int out = byteCode.leap();
      //Input exhausted: the result is empty.
      byteCode.land(begin);
      // Drops the leftover value below the flag before building the empty result.
      byteCode.write(POP);
      CodeGenerator.aLoad(byteCode, m_index);
      byteCode.invokeInterface(makeEmpty, 0);
      CodeGenerator.aLoad(byteCode, m_wrapper);
      byteCode.write(ICONST_0);
      //Out...
      byteCode.land(out);
    }
    return byteCode;
  }

  /**
   * Iteration is driven by the wrapped provider; this step adds no loop of its own.
   */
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
   * Is an iterator of associated providers refinable?
   * @return <code>false</code>: the positions are not items of the input.
   */
  public final boolean isRefinable() {
    return false;
  }

  /**
   * For a sequence, the holder's emptiness is tested to leave a has-result flag on the stack for
   * the consumer.
   */
  public final void push(CompilerCache cache, ByteCodeOutputStream byteCode) {
    if (isSingleton()) {
      CodeGenerator.aLoad(byteCode, m_index);
    } else {
      CodeGenerator.aLoad(byteCode, m_wrapper);
      CodeGenerator.aLoad(byteCode, m_index);
      byteCode.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, cache));
      byteCode.write(ICONST_1);
      byteCode.write(-126); // ixor
    }
  }

  /**
   * The positions are values of this step, not of its input.
   * @return this step.
   */
  public final Source getOrigin() {
    return this;
  }

  /** Adds this step as the origin of its positions. */
  public final void addOrigins(ArrayList origins) {
    if (!origins.contains(this)) {
      origins.add(this);
    }
  }

  /**
   * Its positions are taken one per pass, so a consumer stores them.
   * @return <code>true</code>
   */
  public final boolean isDependent() {
    return true;
  }

  /**
   * Retrieve the data type from a data provider.
   * @return the output data type.
   */
  public final int getType() {
    // Type 33 matches the class used for the attachInteger call in render().
    return TypedValue.XS_INTEGER;
  }

  /**
   * Retrieve or adjust a data provider designated as an input argument to
   * a function based on static type information derived from function
   * signature associated with input pins.
   * @param mode  the input mode.
   * @param type  the data type required from the provider.
   * @param isExactlyOne  is the provider reduced to a singleton?
   * @return the specified input data provider, possibly adjusted.
   */
  public final Provider indirect(int mode, int type, boolean isExactlyOne) {
    return new Indirect(this, isExactlyOne);
  }

  /**
   * Get the bottom data structure from nesting physical operations; the positions are counted here.
   * @return this step, whose positions are not items of its input.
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
   * Reset this IndexOf for the next input provider.
   * @param cache  the compilation context.
   * @param byteCode  the output stream.
   */
    public void resetProvider(CompilerCache cache, ByteCodeOutputStream byteCode) {
    ConstantPool constantPool = cache.getConstantPool();
    //Method cache.
    short xsNumeric = constantPool.addClass(XMLTypes.XS_NUMERIC);
    short makeZero = constantPool.addMethodRef(xsNumeric, XMLTypes.ASSUME_ZERO);
    //Initialize the local variable that holds the current index to 0, and
    //set the result index to zero.
    byteCode.write(ICONST_0);  //0 is the initial value for the current index.
    CodeGenerator.iStore(byteCode, m_currentIndex);
    // A singleton's result is set by each render and is still read after a reset (a let binding).
    if (!isSingleton()) {
      CodeGenerator.aLoad(byteCode, m_index);
      // Same reset as in preamble(), emitted as a raw INVOKEVIRTUAL with its constant-pool index.
      byteCode.write(INVOKEVIRTUAL);
      byteCode.appendShort(makeZero);
    }
    //Reset the start and previous state.
    m_provider.reset(cache, byteCode);
    m_value.reset(cache, byteCode);
  }

  /**
   * Are the first two parameter values to the compare function general or
   * value items?
   * @return <code>true</code>
   */
  public final boolean isGeneral() {
    return true;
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
