/*
 * Wraps an argument and checks at run time that its provider yields exactly one item. The
 * generated code raises xq-dynamic-00012 when there is no item and xq-dynamic-00013 when a second
 * item follows. When a sequence is not expected, it then replaces the provider on the stack with
 * that item's value, type-checks the value and marks the argument as a singleton. render registers
 * the step as an initializer, and the step's preamble sets up the sequence type that the check
 * uses.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;

public class SingletonArgument extends Argument
{
  
  /**
   * Local name of the element written for this step in the physical plan dump.
   */
  private static final CharArrayReference LOCAL_NAME =
    new CharString("singleton-argument");
  
  protected SingletonArgument(Argument argument)
  {
    super(argument);
  }
  
  /**
   * Writes this step as an element to the given output sequence.
   *
   * @param nameTable a parameter of type <code>QNameTable</code>
   * @param outputSequence a parameter of type <code>OutputSequence</code>
   * @param depth parameter of type <code>int</code>
   * @exception TLException if an error occurs
   */
  public void render(
    QNameTable nameTable,
    OutputSequence outputSequence,
    int depth)
    throws TLException
  {
    assert (nameTable != null) :
      "Branch::render(): nameTable is null.";
    assert (outputSequence != null) :
      "Branch::render(): outputSequence is null.";
    // The element name is resolved in the plan namespace on every call.
    QName qName = nameTable.get(
      Physical.NAMESPACE_URI,
      LOCAL_NAME);
    outputSequence.storeElement(
      Physical.NAMESPACE_PREFIX,
      qName,
      depth,
      null,
      true);
  }
  
  /**
   * Two entries: the provider and its duplicate used for the hasNext call.
   */
  public final short getStackUsage()
  {
    return (short) 2;
  }
  
  public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    initSequenceType(byteCodeOutputStream, compilerCache);
    return byteCodeOutputStream;
  }
  
  public ByteCodeOutputStream render(
    CompilerCache compilerCache,
    ByteCodeOutputStream byteCodeOutputStream)
  {
    // On entry, the stack must hold the provider with the hasNext result of its first advance on
    // top.
    assert (compilerCache != null) : "SingletonCheck::render(): compilerCache is null.";
    assert (byteCodeOutputStream != null) : "SingletonCheck::render(): byteCodeOutputStream is null.";
    
    compilerCache.addInitializer(this);
    
    // if (!hasNext)
    //   throw new TLException(...)
    
    byteCodeOutputStream.write(-102);        // ifne: if(!hasNext) {
    byteCodeOutputStream.leap();
    
    AbstractPhysicalStep.exception("xq-dynamic-00012", compilerCache, byteCodeOutputStream, getLexicalForm(), m_functionLexical);
    
    byteCodeOutputStream.land();                      // }
    
    // if (provider.hasNext())
    //   throw new TLException(...)
    
    byteCodeOutputStream.write(89);                                    // dup: Provider, Provider
    // hasNext is asked again on the same provider; a true result means a second item exists.
    byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_HAS_NEXT, compilerCache)); // Provider, hasNext
    byteCodeOutputStream.write(-103);                                   // ifeq: Provider
    byteCodeOutputStream.leap();                                      // if(hasNext) {
    
    AbstractPhysicalStep.exception("xq-dynamic-00013", compilerCache, byteCodeOutputStream, getLexicalForm(), m_functionLexical);
    
    byteCodeOutputStream.land();                      // }
    
    // Stack: Provider
    
    verifySequenceType(byteCodeOutputStream, compilerCache);
    
    // Only when a single value is expected is the provider replaced by its current value.
    // Otherwise the provider stays on the stack.
    if (!isSequenceExpected())
    {
      byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache));
      
      typeCheck(compilerCache, byteCodeOutputStream, m_provider);
      
      /* Mark as singleton type */
      m_isSingleton = true;
    }
    
    return byteCodeOutputStream;
  }
}
