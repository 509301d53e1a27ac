/*
 * Generates the bytecode for one typeswitch clause test, turning the boolean left by the clause's
 * type test into a branch. On a match it records the clause index in the begin step's result slot
 * and jumps to the clause target. On a mismatch it resets the begin step's provider, then either
 * jumps to the default clause or advances the test index and backpatches the begin step's table
 * switch. The target must be set before rendering, since render calls takeControl on it
 * unconditionally.
 */
package com.drabenix.xquery.plan.physical.typeswitch;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.sequence.VirtualReference;

public class NextType extends AbstractPhysicalStep
{
  private BeginTypeswitch m_begin;
  private PhysicalStep m_target;
  private PhysicalStep m_default;
  /**
   * Position of this clause: it is stored as the result on a match and picks the table switch case
   * for the next clause.
   */
  private int m_index;

  public NextType(BeginTypeswitch begin, int index)
  {
    m_begin = begin;
    m_index = index;
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.plan.physical.PhysicalStep#render(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
   */
  protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream out)
  {
    ConstantPool pool = cache.getConstantPool();
    short classIndex = pool.addClass(CLASS_NAMES[12]);
    short methodIndex = pool.addMethodRef(classIndex, "getBooleanValue", "()Z");
    out.write(0xb6);       // INVOKEVIRTUAL
    out.appendShort(methodIndex); // getBooleanValue()
    // The branch offset is left open by leap and filled in by land below, so the mismatch path
    // starts right after the match path's GOTO.
    out.write(0x99);     // IF !
    out.leap(); //if false then go -->
    // When the end step holds a virtual reference, it is updated with this clause index before the
    // result slot is written.
    VirtualReference vr = m_begin.getEnd().m_virtualReference;
    if (vr!=null) vr.update(out,cache,m_index);
    CodeGenerator.pushInteger(m_index, out, cache.getConstantPool());
    CodeGenerator.iStore(out, m_begin.getResultIndex());
    //goto -->
    out.write(0xa7);    // GOTO
    m_target.takeControl(out);
    out.land(); //if false come here
    m_begin.resetProvider(cache, out);
    if(m_default!=null)
      {
        // The default clause is marked by the result index -1.
        m_begin.uninitialize(out);
        // goto -->
        out.write(0xa7);    // GOTO
        m_default.takeControl(out);
      }
    else
      {
        // set next typeswitch clause slot
        CodeGenerator.iIncBy1(m_begin.getTestIndex(), out);
        m_begin.jumpToProvider(cache, out);
        // Case m_index+1 of the table switch now points at the current end of output, so the next
        // clause's test, rendered after this step, receives control; for example, clause 0 fills
        // case 1.
        CodeGenerator.tableSwitchBackpatchCase(
          m_begin.getTableAddress(),
          m_index+1,
          out.size(),
          out);
      }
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
    return 1;
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.plan.physical.PhysicalStep#getStackNetUsage()
   */
  public short getStackNetUsage()
  {
    return 0;
  }

  /**
   * Returns the stored target so the assignment can be chained.
   */
  public PhysicalStep setTarget(PhysicalStep target)
  {
    return m_target = target;
  }
  
  public void setDefault(TypeClause target)
  {
    m_default = target;
  }
  
}
