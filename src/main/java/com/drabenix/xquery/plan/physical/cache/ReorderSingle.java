package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.orderby.SingleKeySortTable;
import com.drabenix.xquery.plan.physical.functions.Argument;

/*******************************************************************************
 * The implementation of the singular reorder step.
 ******************************************************************************/
public class ReorderSingle extends Reorder {

  /*****************************************************************************
   * The order spec.
   ***************************************************************************/

  protected short m_orderSpec;

  /*****************************************************************************
   * The order key provider.
   ***************************************************************************/

  protected Argument m_order;

  /*****************************************************************************
   * The order key data type.
   ***************************************************************************/

  protected int m_dataType;

  /*****************************************************************************
   * The name of the single key sort table class.
   ***************************************************************************/

  protected static final CharArrayReference SINGLE =
      CodeGenerator.internalizeClassName(SingleKeySortTable.class);

  /*****************************************************************************
   * The cache entry class name.
   ***************************************************************************/

  protected static final CharArrayReference CACHE_ENTRY =
      CodeGenerator.internalizeClassName(CacheEntry.class);

  /*****************************************************************************
   * The single key sort table constructor descriptor.
   ***************************************************************************/

  protected static final CharArrayReference SINGLE_CONSTRUCTOR_DESCRIPTOR;

  // The static initializer
  static {
    MethodDescriptor methodDescriptor = new MethodDescriptor();
    methodDescriptor.add(CLASS_NAMES[QUERY_RUNTIME]);
    // This uses a scalar 'S' because there is a single spec, unlike the short array in
    // ReorderMultiple; the descriptor must match the constructor of the single key sort table.
    methodDescriptor.add('S');
    methodDescriptor.add('Z');
    methodDescriptor.add('I');
    SINGLE_CONSTRUCTOR_DESCRIPTOR = methodDescriptor.returns('V');
  }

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

  public ReorderSingle(CharArrayReference lexical, boolean isStable,
      boolean requireUniqueId) {
    super(lexical, isStable, requireUniqueId);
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

  public final void orderBy(short orderSpec, Argument order, int dataType) {
    assert order != null : "ReorderSingle::orderBy(): provider is null.";
    // Each call replaces the previous values, so only the last order-by clause is kept.
    m_orderSpec = orderSpec;
    m_order = order;
    // Untyped data types are mapped to 48, the same as in ReorderMultiple.
    m_dataType = AnalysisTools.isUntyped(dataType) ? 48 : dataType;
  }

  /*****************************************************************************
   * Initializes the sort table of the single key reorder step.
   * 
   * @param byteCodeOutputStream
   *          the preamble
   * @param compilerCache
   *          the compiler cache
   * @param sequenceIndex
   *          the virtual sequence index
   ***************************************************************************/

  public void initialize(ByteCodeOutputStream byteCodeOutputStream,
      CompilerCache compilerCache, short sequenceIndex) {
    assert compilerCache != null : "ReorderSingle::initialize(): compilerCache not initialized.";
    assert byteCodeOutputStream != null : "ReorderSingle::initialize(): byteCodeOutputStream not initialized.";

    final ConstantPool CONSTANT_POOL = compilerCache.getConstantPool();
    assert CONSTANT_POOL != null : "ReorderSingle::initialize(): constantPool not initialized.";

    short singleClass = CONSTANT_POOL.addClass(SINGLE);
    short singleConstructor =
        CONSTANT_POOL.addMethodRef(singleClass, ByteCode.INIT,
            SINGLE_CONSTRUCTOR_DESCRIPTOR);
    // The class is looked up through Cache.CP_NAME here, while ReorderMultiple uses Cache.CLASS.
    short cacheClass = CONSTANT_POOL.addClass(Cache.CP_NAME);
    short cacheCallback =
        CONSTANT_POOL.addMethodRef(cacheClass,
            Cache.GET_VIRTUAL_SEQUENCE_ROOT);

    // table = new SingleKeySortTable($1, spec, isStable, uniqueId);

    // new SingleKeySortTable
    byteCodeOutputStream.write(ByteCode.NEW);
    byteCodeOutputStream.appendShort(singleClass);
    byteCodeOutputStream.write(ByteCode.DUP);

    // <stack>, $1
    CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);

    // <stack>, $1, spec
    CodeGenerator.pushInteger(m_orderSpec, byteCodeOutputStream, CONSTANT_POOL);

    // <stack>, $1, spec, isStable
    byteCodeOutputStream.write(m_isStable ? ByteCode.ICONST_1
        : ByteCode.ICONST_0);

    // <stack>, \d, isStable, uniqueId
    CodeGenerator.pushInteger(
        requireUniqueId() ? StaticContext.getInstance().getNextURINumber() : -1,
        byteCodeOutputStream, CONSTANT_POOL);

    // <stack>, \d
    byteCodeOutputStream.invokeSpecial(singleConstructor);

    // sequence = table.getVirtualSequenceRoot(0, 0);

    // <stack>, \d, \d
    byteCodeOutputStream.write(ByteCode.DUP);

    // <stack>, \d, \d, $0
    CodeGenerator.pushInteger(getIndex(), byteCodeOutputStream, CONSTANT_POOL);

    // <stack>, \d, \d, $0, 0
    CodeGenerator.pushInteger(0, byteCodeOutputStream, CONSTANT_POOL);

    // <stack>, \d, sequence
    byteCodeOutputStream.invokeVirtual(cacheCallback);
    // The stack holds table, sequence; the sequence goes to sequenceIndex and the table goes to
    // the cache local.
    CodeGenerator.aStore(byteCodeOutputStream, sequenceIndex);
    CodeGenerator.aStore(byteCodeOutputStream, getCacheIndex(compilerCache));
  }

  /*****************************************************************************
   * Gets the net stack usage for generating global scope code of this plan
   * step.
   * 
   * @return the net stack usage for generating code for this plan step
   ***************************************************************************/

  public short getStackNetUsage() {
    // The usage is 1 for a singleton provider and 2 otherwise; this requires orderBy to have been
    // called first, or m_order is null.
    return (short) (m_order.isSingleton() ? 1 : 2);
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

  protected void orderCriteria(short abstractSortTable,
      CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    assert abstractSortTable > 0 : "ReorderSingle::orderCriteria(): abstractSortTable is not initialized.";
    assert compilerCache != null : "ReorderSingle::orderCriteria(): compilerCache is null.";
    assert byteCodeOutputStream != null : "ReorderSingle::orderCriteria(): byteCodeOutputStream is null.";

    final ConstantPool CONSTANT_POOL = compilerCache.getConstantPool();
    short key =
        CONSTANT_POOL.addMethodRef(abstractSortTable, KEY_NAME, KEY_DESCRIPTOR);

    // Type check
    typeCheck(compilerCache, byteCodeOutputStream);

    // Push table
    CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
    // Local 2 is cast to the abstract sort table here, while endCacheEntry casts the same slot to
    // the cache class.
    byteCodeOutputStream.checkCast(abstractSortTable);

    // Push value
    byteCodeOutputStream.write(ByteCode.SWAP);

    // Call key(Item)
    byteCodeOutputStream.invokeVirtual(key);
    // The provider is reset once the key call has consumed its value.
    m_order.resetProvider(compilerCache, byteCodeOutputStream);
  }

  /*****************************************************************************
   * Generates code that checks the data type of the topmost item on the operand
   * stack.
   * 
   * @param compilerCache
   *          the compiler cache
   * @param byteCodeOutputStream
   *          the current local scope code; cannot be <code>null</code>
   ***************************************************************************/

  protected void typeCheck(CompilerCache compilerCache,
      ByteCodeOutputStream byteCodeOutputStream) {
    // The overload passes the stored data type and the provider's type to the shared typeCheck in
    // Reorder.
    typeCheck(compilerCache, byteCodeOutputStream, m_dataType,
        m_order.getType());
  }
}
