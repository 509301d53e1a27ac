package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.dynamic.orderby.AbstractSortTable;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.functions.Argument;

/*******************************************************************************
 * The abstract definition of the reorder step.
 ******************************************************************************/
public abstract class Reorder extends AbstractPhysicalStep {

  /*****************************************************************************
   * A flag indicating if the reordering operation is stable or not.
   ***************************************************************************/

  protected boolean m_isStable;

  /*****************************************************************************
   * The index of the parent cache entry.
   ***************************************************************************/

  protected short m_entryIndex;

  /*****************************************************************************
   * The index of the associated cache.
   ***************************************************************************/

  private short m_cacheIndex;

  /*****************************************************************************
   * The order-by clause sequence count.
   ***************************************************************************/

  protected int m_sequenceCount;

  /*****************************************************************************
   * A flag indicating if the generated keys are required to have globally
   * unique identifiers.
   ***************************************************************************/

  protected boolean m_requireUniqueId;

  /*****************************************************************************
   * The name of this physical step.
   ***************************************************************************/

  private static final CharArrayReference LOCAL_NAME =
      new CharString("reorder");

  /*****************************************************************************
   * The name of the abstract sort table extension.
   ***************************************************************************/

  protected static final CharArrayReference ABSTRACT_SORT_TABLE =
      CodeGenerator.internalizeClassName(AbstractSortTable.class);

  /*****************************************************************************
   * The key method name of the abstract sort table extension.
   ***************************************************************************/

  protected static final String KEY_NAME = "key";

  /*****************************************************************************
   * The key method descriptor of the abstract sort table extension.
   ***************************************************************************/

  protected static final String KEY_DESCRIPTOR =
      "(Lcom/drabenix/xml/types/TypedValue;)V";

  /*****************************************************************************
   * The next method name of the abstract sort table extension.
   ***************************************************************************/

  protected static final String NEXT_NAME = "next";

  /*****************************************************************************
   * The next method descriptor of the abstract sort table extension.
   ***************************************************************************/

  protected static final String NEXT_DESCRIPTOR = "()Z";

  /*****************************************************************************
   * Constructs an instance of this class.
   * 
   * @param lexical
   *          the lexical
   * @param isStable
   *          a flag indicating if the reorder step is stable or not
   * @param requireUniqueId
   *          a flag indicating if the reorder step requires a global unique
   *          identifier
   ***************************************************************************/

  public Reorder(CharArrayReference lexical, boolean isStable,
      boolean requireUniqueId) {
    super(lexical);
    m_isStable = isStable;
    // The sequence count starts at zero; createCacheEntry pre-increments it, so the first entry
    // created is numbered 1.
    m_sequenceCount = 0;
    m_requireUniqueId = requireUniqueId;
  }

  /*****************************************************************************
   * Renders this plan step.
   * 
   * @param nameTable
   *          the name table
   * @param outputSequence
   *          the output sequence
   * @param depth
   *          the nesting depth of this plan step
   * @throws TLException
   *           if a problem occurs
   ***************************************************************************/

  public void render(QNameTable nameTable, OutputSequence outputSequence,
      int depth) throws TLException {
    assert nameTable != null : "Bind::render(): nameTable is null.";
    assert outputSequence != null : "Bind::render(): outputSequence is null.";

    outputSequence.storeElement(Physical.NAMESPACE_PREFIX, nameTable
        .get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
  }

  /*****************************************************************************
   * Generates the preamble code.
   * 
   * @param compilerCache
   *          the compiler cache
   * @param byteCodeOutputStream
   *          the preamble scope code; can be <code>null</code>
   * @return the preamble scope code
   ***************************************************************************/

  public ByteCodeOutputStream preamble(CompilerCache compilerCache,
      ByteCodeOutputStream byteCodeOutputStream) {
    assert compilerCache != null : "Reorder::preamble(): compilerCache not initialized.";
    assert byteCodeOutputStream != null : "Reorder::preamble(): byteCodeOutputStream not initialized.";

    final ConstantPool CONSTANT_POOL = compilerCache.getConstantPool();
    assert CONSTANT_POOL != null : "Reorder::createTable(): constantPool is null.";

    // The entry local is cleared to null in the preamble, so it holds a defined value before any
    // cache entry is created.
    byteCodeOutputStream.write(ByteCode.ACONST_NULL);
    // m_entryIndex is still zero when the preamble runs unless a caller has already set it through
    // createCacheEntry.
    CodeGenerator.aStore(byteCodeOutputStream, m_entryIndex);

    return byteCodeOutputStream;
  }

  /*****************************************************************************
   * Initializes the sort table of the reorder step.
   * 
   * @param byteCodeOutputStream
   *          the preamble
   * @param compilerCache
   *          the compiler cache
   * @param sequenceIndex
   *          the virtual sequence index
   ***************************************************************************/

  protected abstract void initialize(ByteCodeOutputStream byteCodeOutputStream,
      CompilerCache compilerCache, short sequenceIndex);

  /*****************************************************************************
   * Generates the global scope code.
   * 
   * @param compilerCache
   *          the compiler cache
   * @param byteCodeOutputStream
   *          the global scope code; can be <code>null</code>
   * @return the global scope code
   ***************************************************************************/

  protected ByteCodeOutputStream render(CompilerCache compilerCache,
      ByteCodeOutputStream byteCodeOutputStream) {
    assert compilerCache != null : "Reorder::render(): compilerCache not initialized.";
    assert byteCodeOutputStream != null : "Reorder::render(): byteCodeOutputStream not initialized.";

    // Add an initializer
    final ConstantPool CONSTANT_POOL = compilerCache.getConstantPool();
    assert CONSTANT_POOL != null : "Reorder::render(): constantPool not initialized.";

    // The step registers itself as an initializer before any code is emitted, so the compiler
    // cache can later call initialize to build the sort table.
    compilerCache.addInitializer(this);
    // The keys are pushed into the sort table first, and the new cache entry is created
    // afterwards, so the entry follows the key values.
    orderCriteria(CONSTANT_POOL.addClass(ABSTRACT_SORT_TABLE), compilerCache,
        byteCodeOutputStream);
    // Local 2 holds the cache; orderCriteria and endCacheEntry also load the cache or table from
    // local 2, so these three must agree on that slot.
    createCacheEntry(byteCodeOutputStream, CONSTANT_POOL, m_entryIndex,
        (short) 2);

    return byteCodeOutputStream;
  }

  /*****************************************************************************
   * Gets the net stack usage for generating local scope code of this plan step.
   * 
   * @return <code>2</code>
   ***************************************************************************/

  public short getStackUsage() {
    // Two stack slots cover createCacheEntry, which has the cache and the sequence count on the
    // stack at the same time.
    return 2;
  }

  /*****************************************************************************
   * The start node index of the reorder step must always be <code>0</code>.
   * 
   * @return <code>0</code>
   ***************************************************************************/

  public final int getIndex() {
    // Subclasses cannot override this, because ReorderSingle passes this value as the first
    // argument of getVirtualSequenceRoot.
    return 0;
  }

  /*****************************************************************************
   * Generates reference code for this binding.
   * 
   * @param byteCodeOutputStream the byte code output stream
   * @param compilerCache the compiler cache
   ***************************************************************************/

  public void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache) {
    // The first reference allocates the local slot through getCacheIndex, so the slot is shared
    // with the one that initialize stores the table into.
    CodeGenerator.aLoad(byteCodeOutputStream, getCacheIndex(compilerCache));
  }

  /*****************************************************************************
   * Generates code that checks the data type of the topmost item on the operand
   * stack.
   * 
   * @param compilerCache
   *          the compiler cache
   * @param byteCodeOutputStream
   *          the current local scope code; cannot be <code>null</code>
   * @param expectedType
   *          the expected data type
   * @param actualType
   *          the actual data type
   ***************************************************************************/

  protected void typeCheck(CompilerCache compilerCache,
      ByteCodeOutputStream byteCodeOutputStream, int expectedType,
      int actualType) {
    // A plain checkcast is enough when the types match exactly or when a typed value conforms to
    // the expected type; untyped values always take the cast path even when they conform.
    if(actualType == expectedType || !AnalysisTools.isUntyped(actualType)
        && AnalysisTools.conformDataType(actualType, expectedType)) {
      int dataType =
          compilerCache.getConstantPool().addClass(CLASS_NAMES[expectedType]);
      byteCodeOutputStream.write(ByteCode.CHECKCAST);
      byteCodeOutputStream.appendShort(dataType);
    }
    else {
      // This loads the expected type's local instance and reorders the stack from value to
      // instance, value so that the cast-from method receives the value as its argument.
      CodeGenerator.aLoad(byteCodeOutputStream, compilerCache
          .getLocalInstance(expectedType, false));
      // DUP_X1 followed by SWAP turns the stack value, instance into instance, instance, value,
      // which leaves the instance as receiver and the value as argument.
      byteCodeOutputStream.write(ByteCode.DUP_X1);
      byteCodeOutputStream.write(ByteCode.SWAP);
      byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(TV_CAST_FROM,
          compilerCache));
    }
  }

  /*****************************************************************************
   * Adds an order-by clause to the sort table with the specified parameters.
   * 
   * @param orderSpec
   *          the order spec
   * @param order
   *          the order provider
   * @param dataType
   *          the data type of the order-by clause
   ***************************************************************************/

  public abstract void orderBy(short orderSpec, Argument order, int dataType);

  /*****************************************************************************
   * Returns a flag indicating if the keys generated by the reorder step are
   * required to have unique identifiers or not.
   * 
   * @return the flag indicating if the keys generated by the reorder step are
   *         required to have unique identifiers or not
   ***************************************************************************/

  protected boolean requireUniqueId() {
    return m_requireUniqueId;
  }

  /*****************************************************************************
   * Generates the code that creates a new cache entry.
   * 
   * @param byteCodeOutputStream
   *          the byte code output stream
   * @param constantPool
   *          the constant pool
   * @param entryIndex
   *          the new cache entry index
   * @param cacheIndex
   *          the cache index
   ***************************************************************************/

  public void createCacheEntry(ByteCodeOutputStream byteCodeOutputStream,
      ConstantPool constantPool, short entryIndex, short cacheIndex) {
    // Adding a class or method reference to the constant pool returns its index, and that index is
    // what the emitted instructions refer to.
    short cacheClass = constantPool.addClass(Cache.CLASS);
    short createCacheEntry =
        constantPool.addMethodRef(cacheClass, Cache.CREATE_CACHE_ENTRY);

    // Set the entry index
    m_entryIndex = entryIndex;

    // Push the cache instance
    CodeGenerator.aLoad(byteCodeOutputStream, cacheIndex);
    // The cache local is cast to the cache class before the virtual call, because the local's
    // static type is not known here.
    byteCodeOutputStream.write(ByteCode.CHECKCAST);
    byteCodeOutputStream.appendShort(cacheClass);

    // Invoke the cache entry creator
    CodeGenerator.pushInteger(++m_sequenceCount, byteCodeOutputStream,
        constantPool);
    byteCodeOutputStream.write(ByteCode.INVOKE_VIRTUAL);
    byteCodeOutputStream.appendShort(createCacheEntry);
    // Each call raises m_sequenceCount, so repeated entries receive the numbers 1, 2, 3 and so on;
    // the new entry is stored into the entry local.
    CodeGenerator.aStore(byteCodeOutputStream, m_entryIndex);
  }

  /*****************************************************************************
   * Gets the reorder step sequence variable local index.
   * 
   * @param compilerCache the compiler cache
   * @return the local index
   ***************************************************************************/

  public short getCacheIndex(CompilerCache compilerCache) {
    // A value of zero or less means no slot is assigned yet; one free local is then allocated and
    // reused for every later call.
    if(m_cacheIndex <= 0) m_cacheIndex = compilerCache.useFreeLocalIndex();
    return m_cacheIndex;
  }

  /*****************************************************************************
   * Generates the code that ends the current cache entry.
   * 
   * @param byteCodeOutputStream
   *          the byte code output stream
   * @param compilerCache
   *          the compiler cache
   ***************************************************************************/

  public void endCacheEntry(ByteCodeOutputStream byteCodeOutputStream,
      CompilerCache compilerCache) {
    final ConstantPool CONSTANT_POOL = compilerCache.getConstantPool();
    short cacheClass = CONSTANT_POOL.addClass(Cache.CLASS);
    short entryClass = CONSTANT_POOL.addClass(CacheEntry.CLASS);
    short endCacheEntry =
        CONSTANT_POOL.addMethodRef(cacheClass, Cache.END_CACHE_ENTRY);

    // Push the cache instance
    CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
    byteCodeOutputStream.checkCast(cacheClass);

    // Push the entry instance
    CodeGenerator.aLoad(byteCodeOutputStream, m_entryIndex);
    byteCodeOutputStream.checkCast(entryClass);

    // Push true
    byteCodeOutputStream.write(ByteCode.ICONST_1);

    // Invoke the cache entry destructor
    byteCodeOutputStream.invokeVirtual(endCacheEntry);
  }

  /*****************************************************************************
   * Generates global scope initializer code that adds the abstract sort table
   * criteria.
   * 
   * @param abstractSortTable
   *          the constant pool reference to the abstract sort table class
   * @param compilerCache
   *          the compiler cache
   * @param byteCodeOutputStream
   *          the global scope code
   ***************************************************************************/

  protected abstract void orderCriteria(short abstractSortTable,
      CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream);

  /*****************************************************************************
   * Gets the entry ender step for this reorder step.
   * 
   * @return the entry ender step for this reorder step
   ***************************************************************************/
  public PlanStep entryEnder() {
    // Each call returns a new ender, and every ender refers back to this same step and entry
    // index.
    return new EntryEnder(this);
  }
}
