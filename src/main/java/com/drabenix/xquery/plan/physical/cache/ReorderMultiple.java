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
import com.drabenix.xquery.dynamic.orderby.MultiKeySortTable;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;

import java.util.ArrayList;
import java.util.Iterator;

/*******************************************************************************
 * The implementation of the multiple spec reorder step.
 ******************************************************************************/
public class ReorderMultiple extends Reorder {

  /*****************************************************************************
   * The order spec, value provider and data type tuples.
   ***************************************************************************/

  protected ArrayList m_criteria;

  /*****************************************************************************
   * The name of the multiple key sort table class.
   ***************************************************************************/

  protected static final CharArrayReference MULTI =
      CodeGenerator.internalizeClassName(MultiKeySortTable.class);

  /*****************************************************************************
   * The cache entry class name.
   ***************************************************************************/

  protected static final CharArrayReference CACHE_ENTRY =
      CodeGenerator.internalizeClassName(CacheEntry.class);

  /*****************************************************************************
   * The multiple key sort table constructor descriptor.
   ***************************************************************************/

  protected static final CharArrayReference MULTI_CONSTRUCTOR_DESCRIPTOR;

  // The static initializer
  static {
    // The descriptor for the constructor is the query runtime, a short array, a boolean and an
    // int, returning void; the 'S' with 1 marks a one-dimensional array.
    MethodDescriptor methodDescriptor = new MethodDescriptor();
    methodDescriptor.add(CLASS_NAMES[QUERY_RUNTIME]);
    methodDescriptor.add('S', 1);
    methodDescriptor.add('Z');
    methodDescriptor.add('I');
    MULTI_CONSTRUCTOR_DESCRIPTOR = methodDescriptor.returns('V');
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

  public ReorderMultiple(CharArrayReference lexical, boolean isStable,
      boolean requireUniqueId) {
    super(lexical, isStable, requireUniqueId);
    m_criteria = new ArrayList();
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
    // Criteria are kept in the order they are added, and that order becomes the position of each
    // spec in the array passed to the sort table.
    assert order != null : "ReorderMultiple::orderBy(): provider is null.";
    Criteria criteria = new Criteria();
    criteria.m_orderSpec = orderSpec;
    criteria.m_provider = order;
    criteria.m_dataType =
        AnalysisTools.isUntyped(dataType) ? 48 : dataType;
    m_criteria.add(criteria);
  }

  /*****************************************************************************
   * Initializes the sort table of the multiple key reorder step.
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

    short singleClass = CONSTANT_POOL.addClass(MULTI);
    short singleConstructor =
        CONSTANT_POOL.addMethodRef(singleClass, ByteCode.INIT,
            MULTI_CONSTRUCTOR_DESCRIPTOR);
    short cacheClass = CONSTANT_POOL.addClass(Cache.CLASS);
    short cacheCallback =
        CONSTANT_POOL.addMethodRef(cacheClass,
            Cache.GET_VIRTUAL_SEQUENCE_ROOT);

    // table = new MultiKeySortTable($1, specs, isStable, uniqueId);

    // new MultiKeySortTable
    byteCodeOutputStream.write(ByteCode.NEW);
    // NEW followed by DUP leaves one reference for INVOKESPECIAL to consume and one as the
    // constructed table.
    byteCodeOutputStream.appendShort(singleClass);
    byteCodeOutputStream.write(ByteCode.DUP);

    // <stack>, $1
    CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);

    // <stack>, $1, length
    CodeGenerator.pushInteger(m_criteria.size(), byteCodeOutputStream,
        CONSTANT_POOL);

    // <stack>, $1, short[length]
    byteCodeOutputStream.write(ByteCode.NEWARRAY);
    // Operand 9 is the JVM NEWARRAY type code for a short array, which matches the 'S' array in
    // the constructor descriptor.
    byteCodeOutputStream.write(9); // short array type

    int index = 0;
    Criteria criteria;
    for(Iterator i = m_criteria.iterator(); i.hasNext();) {
      criteria = (Criteria) i.next();

      // <stack>, \d, \d
      byteCodeOutputStream.write(ByteCode.DUP);

      // <stack>, \d, \d, index
      CodeGenerator.pushInteger(index, byteCodeOutputStream, CONSTANT_POOL);

      // <stack>, \d, \d, index, spec
      CodeGenerator.pushInteger(criteria.m_orderSpec, byteCodeOutputStream,
          CONSTANT_POOL);

      // <stack>, \d
      byteCodeOutputStream.write(ByteCode.SASTORE);
      // The index is counted separately because the iterator does not give positions; the spec for
      // criterion k is stored at position k.
      ++index;
    }

    // <stack>, \d, isStable
    byteCodeOutputStream.write(m_isStable ? ByteCode.ICONST_1
        : ByteCode.ICONST_0);

    // <stack>, \d, isStable, uniqueId
    CodeGenerator.pushInteger(requireUniqueId() ? StaticContext.getInstance()
        .getNextURINumber() : -1, byteCodeOutputStream, CONSTANT_POOL);

    // <stack>, \d
    byteCodeOutputStream.write(ByteCode.INVOKE_SPECIAL);
    byteCodeOutputStream.appendShort(singleConstructor);

    // sequence = table.getVirtualSequenceRoot(0, 0);

    // <stack>, \d, \d
    byteCodeOutputStream.write(ByteCode.DUP);

    // <stack>, \d, \d, 0
    CodeGenerator.pushInteger(0, byteCodeOutputStream, CONSTANT_POOL);

    // <stack>, \d, \d, 0, 0
    CodeGenerator.pushInteger(0, byteCodeOutputStream, CONSTANT_POOL);

    // <stack>, \d, sequence
    byteCodeOutputStream.write(ByteCode.INVOKE_VIRTUAL);
    byteCodeOutputStream.appendShort(cacheCallback);
    // After the call the stack holds table, sequence; the sequence is stored first and the table
    // second, which must match the push order.
    CodeGenerator.aStore(byteCodeOutputStream, sequenceIndex);
    CodeGenerator.aStore(byteCodeOutputStream, getCacheIndex(compilerCache));
  }

  /*****************************************************************************
   * Gets the net stack usage for generating global scope code of this plan
   * step.
   * 
   * @return <code>1</code> for each singleton key provider plus <code>2</code>
   *         for each other key provider
   ***************************************************************************/

  public short getStackNetUsage() {
    short stackSize = 0;
    Provider provider;
    // Each provider adds 1 to the net stack usage if it is a singleton and 2 otherwise; for
    // example, one singleton and two others give 1 + 2 + 2 = 5.
    for(int i = m_criteria.size() - 1; i >= 0; --i) {
      provider = ((Criteria) m_criteria.get(i)).m_provider;
      stackSize += provider.isSingleton() ? 1 : 2;
    }
    return stackSize;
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

    // Generate the keys in reverse order

    Criteria criteria;
    Argument provider;
    // The loop runs from last to first, so the values pushed by the providers are consumed as a
    // stack, with the last criterion's value on top.
    for(int i = m_criteria.size() - 1; i >= 0; --i) {

      // Get the criteria to generate a key comparison
      criteria = (Criteria) m_criteria.get(i);
      provider = criteria.m_provider;

      // Type check
      typeCheck(compilerCache, byteCodeOutputStream, criteria.m_dataType,
          provider.getType());

      // Push table
      CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
      byteCodeOutputStream.write(ByteCode.CHECKCAST);
      byteCodeOutputStream.appendShort(abstractSortTable);

      // Push value
      byteCodeOutputStream.write(ByteCode.SWAP);

      // Call key(Item)
      byteCodeOutputStream.write(ByteCode.INVOKE_VIRTUAL);
      byteCodeOutputStream.appendShort(key);
      // The provider is reset after each key so that it can be read again for the next tuple.
      provider.resetProvider(compilerCache, byteCodeOutputStream);
    }
  }

  /*****************************************************************************
   * The implementation of the criteria tuple.
   ***************************************************************************/

  protected final static class Criteria {

    /*************************************************************************
     * The application order specification.
     ***********************************************************************/

    public short m_orderSpec;

    /*************************************************************************
     * The order key provider.
     ***********************************************************************/

    public Argument m_provider;

    /*************************************************************************
     * The order key data type.
     ***********************************************************************/

    public int m_dataType;
  }
}
