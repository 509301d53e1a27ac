package com.drabenix.xquery.plan.physical.typeswitch;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.NOP;

/**
 * Emits the jump from a matched clause back into the shared loop, after first resetting the test
 * index of the typeswitch begin step; the result index stays, as the end step re-enters the
 * matched clause by it for each further item.
 */
public class ResetSwitch extends AbstractPhysicalStep
{
  private NOP m_target;
  protected final BeginTypeswitch m_begin;
  protected boolean m_allSingleton;

  public ResetSwitch(BeginTypeswitch begin, NOP target)
  {
    m_target = target;
    m_begin = begin;
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.plan.physical.PhysicalStep#render(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
   */
  protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream out)
  {
    out.write(3); // iconst_0
    CodeGenerator.iStore(out, m_begin.getTestIndex());
    EndTypeswitch end = m_begin.getEnd();
    // When every clause handles a singleton, the status and current slots are never used, so no
    // values are stored or reloaded here.
    if(!m_allSingleton)
      {
        // Values are popped in reverse push order: first the status int, then the provider
        // reference below it.
        CodeGenerator.iStore(out, end.m_statusIndex);
       //before go to advance_next_case SET (currentProvide = source)
        CodeGenerator.aStore(out, end.m_currentIndex);
        // Both values are pushed back in their original order, so the jump target sees the same
        // stack as before, while the slots keep copies of them.
        CodeGenerator.aLoad(out, end.m_currentIndex);
        CodeGenerator.iLoad(out, end.m_statusIndex);
      }
    out.write(0xa7); // goto
    m_target.takeControl(out);
    return out;
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.plan.physical.PhysicalStep#render(com.drabenix.util.xml.QNameTable, com.drabenix.xml.io.OutputSequence, int)
   */
  public void render(QNameTable names, OutputSequence os, int depth) throws TLException
  {
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.plan.physical.PhysicalStep#getStackUsage()
   */
  public short getStackUsage()
  {
    return 0;
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.plan.physical.PhysicalStep#getStackNetUsage()
   */
  public short getStackNetUsage()
  {
    return 0;
  }
  
}
