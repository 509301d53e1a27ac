/*
 * Compiles a call to a stored procedure into generated bytecode, with the result kept in a local
 * slot as a proxied input sequence. render must run first. It allocates that slot, registers the
 * step as an initializer and emits the call site. The call site initializes the sequence, binds
 * each argument value with a singleton or a sequence binder, starts the sequence, resets the
 * arguments and then asks for the first item. preamble fills the slot by looking the procedure up
 * through DynamicUtility with the name's unique id and creating an input on it. cleanUp ends the
 * sequence when the slot is not null.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.framework.stored.StoredProcedureProxiedIOSequence;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;

public class ProcedureCall extends AbstractCall
{
  /**
   * Name of the procedure; preamble pushes its unique id, not its text, to look the procedure up.
   */
  private final QName m_name;
  /**
   * Declared argument types. Their count drives every argument loop in render, so it must not
   * exceed the number of argument providers.
   */
  private final SequenceType[] m_argumentTypes;
  /**
   * Constant-pool indexes of the argument type strings, one per argument. With a null argument
   * array the array is empty.
   */
  private final short[] m_argConstants;
  
  public ProcedureCall(
    CharArrayReference lexical,
    QName name,
    Provider[] arguments,
    SequenceType[] argumentTypes,
    SequenceType returnType)
  {
    super(lexical);
    m_name = name;
    m_argumentTypes = argumentTypes;
    m_arguments = arguments;
    m_argConstants = new short[arguments != null ? arguments.length : 0];
    m_returnType = returnType;
    m_setsEntryPoint = true;
  }
  
  public ByteCodeOutputStream render(
    CompilerCache compilerCache,
    ByteCodeOutputStream bcos)
  {
    assert (compilerCache != null) :
      "Call::render(): compilerCache is null.";
    assert (bcos != null) :
      "Call::render(): byteCodeOutputStream is null.";
    
    ConstantPool constantPool = compilerCache.getConstantPool();
    
    assert (constantPool != null) :
      "Call::render(): byteCodeOutputStream is null.";
    
    // Example: with two types, two string constants are added, and the bind and reset loops below
    // each run twice.
    final int argumentCount = m_argumentTypes.length;
    
    for (int i = 0; i < argumentCount; i++)
    {
      m_argConstants[i] =
        constantPool.addString(m_argumentTypes[i].toString());
    }
    
    // The slot is assigned here, so preamble, which asserts the slot is positive, only works after
    // render.
    m_resultIndex = compilerCache.useFreeLocalIndex();
    
    // The step is registered after the slot exists, because preamble reads m_resultIndex.
    compilerCache.addInitializer(this);
    
    final short storedProcedureProxiedIOSequenceIndex =
      constantPool.addClass(
        StoredProcedureProxiedIOSequence.CP_NAME);
    
    // Both binders share BIND_NAME and differ only in signature: this one takes a sequence and the
    // next one takes a singleton value.
    final short bindSeqIndex =
      constantPool.addMethodRef(
        storedProcedureProxiedIOSequenceIndex,
        StoredProcedureProxiedIOSequence.BIND_NAME,
        StoredProcedureProxiedIOSequence.SP_BIND_SEQUENCE);
    
    final short bindSngIndex =
      constantPool.addMethodRef(
        storedProcedureProxiedIOSequenceIndex,
        StoredProcedureProxiedIOSequence.BIND_NAME,
        StoredProcedureProxiedIOSequence.SP_BIND_SINGLETON);
    
    // Each call binds its arguments from the procedure's first external variable.
    CodeGenerator.aLoad(bcos, m_resultIndex);
    // init is emitted on the result before any argument is bound to it.
    bcos.invokeVirtual(constantPool.addMethodRef(storedProcedureProxiedIOSequenceIndex,
      StoredProcedureProxiedIOSequence.INIT_NAME, StoredProcedureProxiedIOSequence.SP_INIT));
    
    // Bind variables to the storedProcedureProxiedIOSequence.
    
    for (int i = 0; i < argumentCount; i++)
    {
      // aload_$resultIndex
      CodeGenerator.aLoad(bcos, m_resultIndex);
      // Loading the result put it above the value already on the stack; swapping makes the result
      // the receiver and the value the bind parameter.
      bcos.write(95);   // swap
      
      // A singleton argument is bound through SP_BIND_SINGLETON and any other argument through
      // SP_BIND_SEQUENCE.
      bcos.invokeVirtual(m_arguments[i].isSingleton()
        ? bindSngIndex
        : bindSeqIndex);
    }
    
    // Push the storedProcedureProxiedIOSequence (result) on the stack to
    // invoke the following methods with it...
    
    CodeGenerator.aLoad(bcos, m_resultIndex);
    
    // Another extra item to juggle on the stack...
    if (isNodeIterationRequired())
    {
      useIterable(compilerCache, bcos);
    }
    
    // start runs on the result loaded above, plus the iterable item when node iteration is
    // required.
    bcos.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_START, compilerCache));
    // The arguments are reset so that the next call evaluates them again.
    for (int i = 0; i < argumentCount; i++)
    {
      // Each argument is reset after start has been emitted, once for each declared type.
      m_arguments[i].reset(compilerCache, bcos);
    }
    // The entry point is set after start and the resets, so the code that follows it only reloads
    // the result and calls next.
    setEntryPoint(bcos, compilerCache);
    
    // Duplicate result.
    CodeGenerator.aLoad(bcos, m_resultIndex);
    // One copy is consumed by next, which leaves the result beneath whatever next returns.
    bcos.write(89);   // dup
    bcos.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT, compilerCache));
    
    if (Debug.DEBUG)
    {
      Debug.render(
        compilerCache, bcos, bcos.size(), Debug.REPORT_INT);
    }
    
    return bcos;
  }
  
  public void cleanUp(
    CompilerCache compilerCache,
    ByteCodeOutputStream byteCodeOutputStream)
  {
    // End the result of the stored procedure call
    CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
    // The ifnull branch skips to the point that land() marks, so end() is emitted to run only on a
    // non-null slot.
    byteCodeOutputStream.write(-58);        // ifnull: if(m_resultIndex != null) {
    byteCodeOutputStream.leap();
    
    CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
    byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_END, compilerCache)); // end();
    
    byteCodeOutputStream.land();                      // }
    
    // The superclass cleanup runs after the sequence has been ended.
    super.cleanUp(compilerCache, byteCodeOutputStream);
  }
  
  /**
   * No element is written for this step when the plan is written to an output sequence.
   */
  public void render(
    QNameTable nameTable,
    OutputSequence outputSequence,
    int depth)
    throws TLException
  {
    // No operation
  }
  
  public ByteCodeOutputStream preamble(
    CompilerCache compilerCache,
    ByteCodeOutputStream byteCodeOutputStream)
  {
    // render must already have assigned the slot.
    assert (m_resultIndex > 0) :
      "m_resultIndex not initialized.";
    
    ConstantPool constantPool = compilerCache.getConstantPool();
    
    assert (constantPool != null) :
      "CacheRedirect::preamble(): constantPool not initialized.";
    
    // The unique id is the argument of the static lookup call that follows.
    CodeGenerator.pushInteger(
      m_name.getUniqueId(),
      byteCodeOutputStream,
      constantPool);
    CodeGenerator.invokeStatic(
      DynamicUtility.CLASS_NAME,
      DynamicUtility.USE_STORED_PROCEDURE_METHOD,
      DynamicUtility.USE_STORED_PROCEDURE_SIG,
      byteCodeOutputStream,
      constantPool);
    // generateCreate duplicates the looked-up object, so create is called on one copy and the
    // following aStore saves the other into m_resultIndex.
    generateCreate(
      byteCodeOutputStream,
      constantPool,
      compilerCache);
    CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);
    
    return byteCodeOutputStream;
  }
  
  /**
   * This step reports no stack usage, either peak or net.
   */
  public short getStackUsage()
  {
    return (short) 0;
  }
  
  public short getStackNetUsage()
  {
    return (short) 0;
  }
  
  /**
   * Valid only when the call returns a sequence of nodes. It builds a Reference over this step
   * with the given axis and the last flag false, whereas getSelfAxisIndirect passes true.
   */
  protected final ChildReference directImpl(
    CharArrayReference lexical,
    int axis,
    int inputMode,
    MetaReferenceSet included,
    int type)
  {
    assert (isSequenceReturn() && m_returnType.isNode()) :
      "ProcedureCall::direct(): function does not return nodes!";
    
    return new Reference(
      lexical,
      axis,
      included,
      this,
      type,
      inputMode,
      false);
  }
  
  /**
   * A self-axis reference over the procedure's result, which preamble creates, so that a for or
   * let binding atomic results reads them as a path over node results does.
   */
  protected Provider getSelfAxisIndirect(int inputMode, int type)
  {
    return new Reference(getLexicalForm(), AxisTypes.SELF, Refinable.INCLUDE_ALL, this, type, inputMode, true);
  }
  
  /**
   * Emits create with the child axis, navigate-all input mode and the reset flag as an int
   * constant. preamble calls this, and subclasses may override it.
   */
  protected void generateCreate(
    ByteCodeOutputStream byteCodeOutputStream,
    ConstantPool constantPool,
    CompilerCache compilerCache) {
    byteCodeOutputStream.write(89);   // dup
    CodeGenerator.pushInteger(
      AxisTypes.CHILD,
      byteCodeOutputStream,
      constantPool);
    CodeGenerator.pushInteger(
      InputMode.NAVIGATE_ALL,
      byteCodeOutputStream,
      constantPool);
    // iconst_1 : iconst_0
    byteCodeOutputStream.write(
      m_isResetRequired ? 4 : 3);
    byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_CREATE, compilerCache));
    
    includeMetaNodes(compilerCache, byteCodeOutputStream, null);
  }
  
  public void resetProvider(
    CompilerCache compilerCache,
    ByteCodeOutputStream byteCodeOutputStream)
  {
    // When reset is not required, nothing is emitted.
    if (m_isResetRequired)
    {
      CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
      byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_RESET, compilerCache));
    }
  }
}
