/*
 * Emits a guard around a call step, kept in an int local at m_resetIndex. render allocates that
 * local, registers this step as an initializer and emits a load-and-IFNE test followed by the
 * call's code. It then stores 1 in the flag. preamble stores 0 in the flag, and reset emits the
 * same store of 0 wherever the caller places it. render must run before preamble and reset,
 * because both assert that m_resetIndex has been set.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;

public class BeginCall extends AbstractPhysicalStep
{
  /**
   * Local-variable slot of the flag; it stays 0 until render allocates it, which the asserts in
   * preamble and reset rely on.
   */
  protected short m_resetIndex;
  
  protected PhysicalStep m_call;
  

  /**
   * Render this physical step. Outputs the physical representation.
   * @param qnameTable An object providing access to qualified names.
   * @param output An OutputSource object for generating the physical plan.
   * @param indentLevel The level of indentation.
   * @exception com.drabenix.error.TLException
   */
  public void render(QNameTable qnameTable, OutputSequence output, int indentLevel) throws TLException
  {
    assert qnameTable != null : "PhysicalCall::render(): nameTable is null.";
    assert output != null : "PhysicalCall::render(): outputSequence is null.";

    final QName name = qnameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);

    output.storeElement(Physical.NAMESPACE_PREFIX, name, indentLevel, null, true);
  }

  public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream outputStream)
  {
    assert compilerCache != null : "BeginCall::preamble(): compilerCache is null.";
    assert outputStream != null : "BeginCall::preamble(): byteCodeOutputStream is null.";
    assert m_resetIndex > 0 : "BeginCall::preamble(): m_resetIndex not initialized.";
    
    // Starting the flag at 0 means the first pass through the guard sees it clear.
    outputStream.write(3); // ICONST_0
    CodeGenerator.iStore(outputStream, m_resetIndex);

    return outputStream;
  }
  
  
  protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream outputStream)
  {
    assert compilerCache != null : "BeginCall::render(): compilerCache is null.";
    assert outputStream != null : "BeginCall::render(): byteCodeOutputStream is null.";
    assert m_call != null : "BeginCall::render(): m_call is null.";
    
    // A fresh local is taken on each render call, so rendering the same step twice would leave
    // preamble and reset using the last slot.
    m_resetIndex = compilerCache.useFreeLocalIndex();
    
    compilerCache.addInitializer(this);
    
    CodeGenerator.iLoad(outputStream, m_resetIndex);
    
    // IFNE pops the flag and branches when it is nonzero. With the flag at 0 it falls through, and
    // the flag is then set to 1, so a later pass takes the branch until reset stores 0 again.
    outputStream.write(-102); // IFNE

    // The call step writes its code immediately after the IFNE opcode.
    m_call.takeControl(outputStream);

    outputStream.write(4); // ICONST_1
    
    CodeGenerator.iStore(outputStream, m_resetIndex);
    return outputStream;
  }
  
  public short getStackUsage()
  {
    // One stack slot is enough, because only the int flag is pushed, and IFNE consumes it, which
    // gives the net usage of 0.
    return (short) 1;
  }

  public short getStackNetUsage()
  {
    return (short) 0;
  }
  
  public final void setCall(PhysicalStep physicalStep)
  {
    m_call = physicalStep;
  }
  
  /**
   * Emits code that clears the flag, so the guarded path is taken again on the next pass.
   */
  public final void reset(final ByteCodeOutputStream outputStream)
  {
    outputStream.write(3); // ICONST_0
    
    assert m_resetIndex != 0 : "BeginCall::reset - resetIndex has not been set.";
    
    CodeGenerator.iStore(outputStream, m_resetIndex);
  }

  private static final CharArrayReference LOCAL_NAME = new CharString("begin-call");
  
  static Class beginCallClass;
  
  private static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
