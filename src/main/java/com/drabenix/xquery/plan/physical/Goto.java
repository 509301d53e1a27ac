/*
 * Emits an unconditional jump to another physical step, and renders as a goto element in the plan
 * tree. The bytecode render writes the goto opcode and then lets the target's takeControl supply
 * the jump operand, the same pattern the compare steps use to loop back into a provider. The jump
 * pushes and pops nothing, so both stack-usage methods return 0, and the preamble adds no code.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

/**
 *  Goto is an unconditional transfer of control instruction.
 */
public class Goto extends AbstractPhysicalStep
{
   /**
    * The step that receives control; set once by the constructor, which asserts it is non-null.
    */
   protected PhysicalStep m_goto;

   private static final CharArrayReference LOCAL_NAME =
       new CharString("goto");   
   /**
    *  Constructor
    *
    *@param  goTo the step that receives control.
    */

   public Goto(final PhysicalStep goTo)
   {
      assert goTo != null : "Goto(): goTo is null.";
      m_goto = goTo;
   }

   /**
    * @param nameTable
    * @param outputSequence
    * @param depth
    * @throws TLException
    * @see com.drabenix.xquery.plan.PlanStep#render(com.drabenix.util.xml.QNameTable,
    *      com.drabenix.xml.io.OutputSequence, int)
    */
   public void render(final QNameTable nameTable, final OutputSequence outputSequence,
         final int depth) throws TLException
   {
      assert nameTable != null : "Branch::render(): nameTable is null.";
      assert outputSequence != null : "Branch::render(): outputSequence is null.";
      final QName gotoName = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
      // Only the element name is written; no attribute identifies the target step.
      outputSequence.storeElement(Physical.NAMESPACE_PREFIX, gotoName, depth, null, true);
   }

   /**
    * @see
    com.drabenix.xquery.plan.physical.AbstractPhysicalStep#getStackUsage()
    */
   public final short getStackUsage()
   {
      return 0;
   }

   /**
    * @see
    com.drabenix.xquery.plan.physical.AbstractPhysicalStep#getStackNetUsage()
    */
   public final short getStackNetUsage()
   {
      return 0;
   }
   
   /**
    * @see
    com.drabenix.xquery.plan.physical.AbstractPhysicalStep#preamble(CompilerCache,
   *   ByteCodeOutputStream)
    */
   public ByteCodeOutputStream preamble(final CompilerCache compilerCache, 
                                        final ByteCodeOutputStream byteCodeOutputStream)
   {
   	// Returns the stream unchanged, because a jump needs no setup code.
   	return byteCodeOutputStream;
   }
   
   /**
    * @see PhysicalStep#render(CompilerCache, ByteCodeOutputStream)
    */
   public ByteCodeOutputStream render(final CompilerCache compilerCache, 
                                      final ByteCodeOutputStream byteCodeOutputStream)
   {
   	assert byteCodeOutputStream != null : "Goto::render(): byteCodeOutputStream is null.";
      // takeControl must follow the opcode directly because it provides the operand of this jump.
      byteCodeOutputStream.write(_goto);
      m_goto.takeControl(byteCodeOutputStream);
   	return byteCodeOutputStream;
   }
}
