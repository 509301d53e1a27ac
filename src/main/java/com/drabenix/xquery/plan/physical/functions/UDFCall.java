/*
 * Compiles a call to a user-defined function implemented as a method of the generated class,
 * invoked with invokespecial. Argument values are popped from the stack into fresh locals in
 * reverse order, then reloaded in forward order after fixed leading locals and the result slot.
 * After the call, each argument's provider is reset. For a singleton return, the value is stored
 * in a typed local. For a sequence return, the call site uses a proxy input that preamble creates;
 * it is started before the call and asked for its first item after it.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;

public class UDFCall extends Call
{
  
  /**
   * JVM method descriptor of the implementation method, used with the implementation name to form
   * the method reference.
   */
  private final String m_descriptor;
  
  public UDFCall(
    CharArrayReference lexical,
    String descriptor,
    String implementation,
    Provider[] arguments,
    SequenceType returnType)
  {
    // No name is passed to the superclass; the call is identified by the implementation name and
    // the descriptor.
    super(lexical, null, implementation, arguments, returnType);
    
    // Every argument is required to support being reset.
    requireReset(arguments);
    
    m_descriptor = descriptor;
    m_setsEntryPoint = true;
  }
  
  protected ByteCodeOutputStream render(
    CompilerCache compilerCache,
    ByteCodeOutputStream byteCodeOutputStream)
  {
    assert (compilerCache != null) :
      "UDFCall::render(): compilerCache is null.";
    assert (byteCodeOutputStream != null) :
      "UDFCall::render(): byteCodeOutputStream is null.";
    
    ConstantPool constantPool = compilerCache.getConstantPool();
    
    assert (constantPool != null) :
      "UDFCall::render(): byteCodeOutputStream is null.";
    
    final int argCount = m_arguments.length;
    
    final boolean isSingleton = isSingleton();
    
    if (isSingleton)  /* singleton return */
    {
      // A singleton result gets a typed local for the return item type, and the step is not
      // registered as an initializer.
      m_resultIndex = compilerCache.getLocalInstance(
        m_returnType.getItemType().getBasicType(),
        true);
    }
    else /* sequence */
    {
      // Only the sequence case registers the step as an initializer, so the sequence result slot
      // is the one preamble fills.
      compilerCache.addInitializer(this);
      
      m_resultIndex = compilerCache.useFreeLocalIndex();
    }
    
    final int count = argCount;    // parameters only
    // Two entries per argument: even indexes hold the object slot, odd indexes the status slot,
    // which is used only for non-singleton arguments.
    final short[] saved = new short[count * 2];
    
    // Save all of the incoming arguments.
    for (int i = count - 1; i >= 0; i--)
    {
      int objectIndex = i * 2;
      int statusIndex = objectIndex + 1;
      
      saved[objectIndex] = compilerCache.useFreeLocalIndex();
      if (!m_arguments[i].isSingleton())
      {
        saved[statusIndex] = compilerCache.useFreeLocalIndex();
        CodeGenerator.iStore(byteCodeOutputStream, saved[statusIndex]);
      }
      
      // Example: with arg0 a sequence and arg1 a singleton, arg1 goes to saved[2], then arg0's
      // status goes to saved[1] and its object to saved[0].
      CodeGenerator.aStore(byteCodeOutputStream, saved[objectIndex]);
    }
    
    // Stack: Empty
    
    // Begin input management for this step's results.
    initialize(compilerCache, byteCodeOutputStream, m_inputMode);
    
    CodeGenerator.aLoad(byteCodeOutputStream, (short) 0);
    CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
    if (isSingleton)
    {
      byteCodeOutputStream.write(1);   // ACONST_NULL
    }
    else
    {
      CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
      // One copy is consumed by start and the other stays as a call parameter; a singleton return
      // passes null in this position instead.
      byteCodeOutputStream.write(89);        // DUP
      
      // Another extra item to juggle on the stack...
      if (isNodeIterationRequired())
      {
        useIterable(compilerCache, byteCodeOutputStream);
      }
      
      byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_START, compilerCache));
    }
    CodeGenerator.aLoad(byteCodeOutputStream, (short) 3);
    
    /*
     * Stage 1: Load up the local parameters
     */
    
    // Load up all of the arguments for the user function.
    for (int i = 0; i < count; i++)
    {
      short objectIndex = (short) (i * 2);
      short statusIndex = (short) (objectIndex + 1);
      
      CodeGenerator.aLoad(byteCodeOutputStream, saved[objectIndex]);
      if (Debug.DEBUG)
      {
        Debug.render(
          compilerCache, byteCodeOutputStream, byteCodeOutputStream.size(), Debug.REPORT_OBJ);
      }
      if (!m_arguments[i].isSingleton())
      {
        CodeGenerator.iLoad(byteCodeOutputStream, saved[statusIndex]);
      }
    }
    
    // The method reference is built from the implementation name and m_descriptor.
    final short implementation =
      constantPool.addMethodRef(
        (short)2,
        m_implementation,
        m_descriptor);
    
    // Stage 2: Operator Invocation
    
    // invoke the operator
    if (Debug.DEBUG)
    {
      Debug.render(
        compilerCache, byteCodeOutputStream, -3);
    }
    
    byteCodeOutputStream.write(-73);        // INVOKESPECIAL
    byteCodeOutputStream.appendShort(implementation);
    
    if (Debug.DEBUG)
    {
      Debug.render(
        compilerCache, byteCodeOutputStream, -2);
    }
    
    // Every argument must be an Argument, because the cast here is unconditional.
    for (int i = 0; i < m_arguments.length; i++)
    {
      // Attempt to free the provider.
      ((Argument) m_arguments[i]).resetProvider(
        compilerCache, byteCodeOutputStream);
    }
    
    /*
     * Stage 3: Complete UDF invocation
     */
    
    if (!isSingleton)
    {
      // For a sequence return, the entry point is placed before loading the result and calling
      // next, so only that part follows it.
      setEntryPoint(byteCodeOutputStream, compilerCache);
      
      // aload m_resultIndex
      CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
      byteCodeOutputStream.write(89);   // DUP
      
      byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT, compilerCache));
    }
    else
    {
      // astore m_resultIndex
      CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);
      
      setEntryPoint(byteCodeOutputStream, compilerCache);
      
      // aload m_resultIndex
      CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
    }
    
    return byteCodeOutputStream;
  }
  
  public ByteCodeOutputStream preamble(
    CompilerCache compilerCache,
    ByteCodeOutputStream byteCodeOutputStream)
  {
    // render must already have assigned the slot.
    assert (m_resultIndex > 0) : "UDFCall::preamble(): m_redirectedIndex not initialized.";
    
    ConstantPool constantPool = compilerCache.getConstantPool();
    
    assert (constantPool != null) : "UDFCall::preamble(): constantPool not initialized.";
    // Proxy number 1 is used unless the static context enables the cache proxy, in which case each
    // call takes the next URI number.
    int proxyNumber = 1;
    if (StaticContext.getInstance().getUseCacheProxy()) {
      // with the cache proxy, use the next URI number
      proxyNumber = StaticContext.getInstance().getNextURINumber();
    }
    // get the proxy
    CodeGenerator.pushInteger(proxyNumber, byteCodeOutputStream, constantPool);
    
    CodeGenerator.invokeStatic(
      DynamicUtility.CLASS_NAME,
      DynamicUtility.GET_PROXY_METHOD,
      DynamicUtility.GET_PROXY_SIG,
      byteCodeOutputStream,
      constantPool);
    
    // The proxy is duplicated so create runs on one copy while the other is stored in
    // m_resultIndex.
    byteCodeOutputStream.write(89);   // DUP
    CodeGenerator.pushInteger(
      AxisTypes.CHILD,
      byteCodeOutputStream,
      constantPool);
    CodeGenerator.pushInteger(m_inputMode, byteCodeOutputStream, constantPool);
    // ICONST_1 : ICONST_0
    byteCodeOutputStream.write(isResetRequired() ? 4
      : 3);
    byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_CREATE, compilerCache));

    includeMetaNodes(compilerCache, byteCodeOutputStream, null);
    
    CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);
    
    return byteCodeOutputStream;
  }
  
  /**
   * A fixed peak stack usage of ten entries is reported for the call site.
   */
  public short getStackUsage()
  {
    return (short) 10;
  }
  
  protected ChildReference directImpl(
    CharArrayReference lexical,
    int axis,
    int inputMode,
    MetaReferenceSet included,
    int type)
  {
    // Valid only when the call returns a sequence of nodes; the Reference is built with the last
    // flag false.
    assert (isSequenceReturn() && m_returnType.isNode()) : "UDFCall::direct(): function does not return nodes!";
    
    return new Reference(lexical, axis, included, this, type, inputMode, false);
  }
  
  protected Provider getSelfAxisIndirect(
    int inputMode,
    int type)
  {
    return new Reference(
      getLexicalForm(),
      AxisTypes.SELF,   // self axis
      Refinable.INCLUDE_ALL,
      this,
      type,
      inputMode,
      true);
  }
  
  // Hook for additional initialization; does nothing here.
  protected void initialize(
    CompilerCache compilerCache,
    ByteCodeOutputStream byteCodeOutputStream,
    int inputMode)
  {
  }
  
  // Requires every argument to support being reset.
  private final void requireReset(Provider[] arguments)
  {
    // Each argument gets both the RESET and the STORE_ALL requirement; the arguments array must
    // not be null.
    for (int i = 0; i < arguments.length; i++)
    {
      arguments[i].require(Provider.RESET);
      arguments[i].require(Provider.STORE_ALL);
    }
  }
}
