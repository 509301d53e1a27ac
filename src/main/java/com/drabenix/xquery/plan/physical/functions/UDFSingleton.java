/*
 * Turns a provider on the stack into its single value of the required data type. render pops the
 * top entry and reads the value with getValue. When the passed type conforms to the required type
 * and is not untyped, a checkcast is enough. Otherwise the value is converted through castFrom on
 * a shared local instance of the required type. The step reports a net stack change of minus one.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;

public class UDFSingleton extends AbstractPhysicalStep
{
  /**
   * Required data type, used both as the checkcast target and as the type of the local instance
   * used for conversion.
   */
  private int m_dataType;
  /**
   * Data type of the value actually passed, compared with the required type to pick between a cast
   * and a conversion.
   */
  private int m_passedType;
  
  public UDFSingleton(
    int requiredType,
    int passedType)
  {
    m_dataType = requiredType;
    m_passedType = passedType;
  }
  
  protected ByteCodeOutputStream render(
    CompilerCache compilerCache,
    ByteCodeOutputStream byteCodeOutputStream)
  {
    // The top entry is dropped, so the provider beneath it receives getValue; this is the net
    // minus one reported below.
    byteCodeOutputStream.write(87);        // POP
    byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache));
    
    if (AnalysisTools.conformDataType(m_passedType, m_dataType) &&
      !AnalysisTools.isUntyped(m_passedType))
    {
      byteCodeOutputStream.write(-64);   // CHECKCAST
      byteCodeOutputStream.appendShort(AbstractPhysicalStep.useClass(compilerCache, m_dataType));
    }
    else
    {
      // Stack trace: [value], then loading the instance gives [value, T], dup_x1 gives [T, value,
      // T] and swap gives [T, T, value]. castFrom is therefore invoked on T with the value, and a
      // copy of T stays beneath the call.
      CodeGenerator.aLoad(byteCodeOutputStream,
              compilerCache.getLocalInstance(m_dataType, false));
      byteCodeOutputStream.write(90);   // DUP_X1
      byteCodeOutputStream.write(95);   // SWAP
      byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_CAST_FROM, compilerCache));
    }
    
    return byteCodeOutputStream;
  }
  
  public void render(
    QNameTable nameTable,
    OutputSequence outputSequence,
    int depth)
    throws TLException
  {
    // No operation.
  }
  
  public short getStackUsage()
  {
    return (short) 0;
  }
  
  public short getStackNetUsage()
  {
    return (short) -1;
  }
  
}
