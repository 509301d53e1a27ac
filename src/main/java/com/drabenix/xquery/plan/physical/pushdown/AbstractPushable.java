package com.drabenix.xquery.plan.physical.pushdown;

import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;

/**
 * <p>
 * An internal class for managing the pushdown of tests into storage access.
 * </p>
 * 
 */
public abstract class AbstractPushable
extends AbstractPhysicalStep
implements Pushable {

  public AbstractPushable(CharArrayReference qName) {
    super(qName);
  }
  
  /**
   * <p>
   * Check for when and how the push will occur via the restrict.
   * </p>
   * 
   * @param byteCodeOutputStream The <code>ByteCodeOutputStream</code> to use.
   * @param compilerCache The <code>CompilerCache</code> to use.
   * @return the <code>ByteCodeOutputStream</code> used.
   */
  public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    // A restrict without multiple groups is handed to the subclass's single push path.
    if (!m_restrict.isMultiple()) {
      return preambleImpl(compilerCache, byteCodeOutputStream);
    }
    buildPushObject(compilerCache, byteCodeOutputStream);
    ConstantPool constantPool  = compilerCache.getConstantPool();
    // The cast reference from the subclass becomes the restrictable reference used for every
    // group.
    applyAll(byteCodeOutputStream, compilerCache, getCastShort(constantPool), constantPool);
    return byteCodeOutputStream;
  }

  
  protected abstract void buildPushObject(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream);
  
  protected abstract short getCastShort(ConstantPool constantPool);

  protected abstract ByteCodeOutputStream preambleImpl(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream);

  /**
   * <p>
   * Push every group of the restrict onto the restrictable structure.
   * </p>
   *
   * @param byteCodeOutputStream The <code>ByteCodeOutputStream</code> to use.
   * @param compilerCache The <code>CompilerCache</code> to use.
   * @param restrictable The constant pool reference of the restrictable structure.
   * @param constantPool The <code>ConstantPool</code> to use.
   */
  protected void applyAll(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache, short restrictable, ConstantPool constantPool) {
    // The group iterator returns -1 when exhausted, so an empty restrict emits no pushes and only
    // the final pop.
    BitVector.Iterator groupIterator = m_restrict.groupIterator();
    int step = groupIterator.next();
    while (step != -1) {
      // The pushed object is duplicated for each group so one copy remains on the stack for the
      // next iteration.
      byteCodeOutputStream.write(DUP);
      reference(byteCodeOutputStream, compilerCache, restrictable);
      // The two swaps place the group number beneath the referenced value, in the order that
      // doPush expects.
      byteCodeOutputStream.write(SWAP);
      CodeGenerator.pushInteger(step, byteCodeOutputStream, constantPool);
      byteCodeOutputStream.write(SWAP);
      doPush(constantPool, restrictable, byteCodeOutputStream);
      step = groupIterator.next();
    }
    // This pop drops the copy kept for a further iteration, leaving the stack as it was before the
    // pushes.
    byteCodeOutputStream.write(POP);  // drop the last restrictable ref.
  }

  protected abstract void doPush(ConstantPool constantPool, short restrictable, ByteCodeOutputStream byteCodeOutputStream);
  
  /**
   * <p>
   * Set the restrict for this step.
   * </p>
   * 
   * @param restrict The <code>Restrict</code> to use.
   */
  public void setRestrict(Restrict restrict) {
    m_restrict = restrict;
  }
  
  //#########################
  //#########################

  protected Restrict                    m_restrict;
  
  //#########################
  //#########################

}
