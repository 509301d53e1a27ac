package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;

/*******************************************************************************
 * The implementation of the entry ender of the reorder steps.
 ******************************************************************************/
public class EntryEnder extends AbstractPhysicalStep implements PlanStep {

  /*****************************************************************************
   * A reference to the reorder step.
   ***************************************************************************/

  private Reorder m_reorder;

  /*****************************************************************************
   * The name of this physical step.
   ***************************************************************************/

  private static final CharArrayReference LOCAL_NAME =
      new CharString("entry-ender");

  /*****************************************************************************
   * Constructs the entry ender for the specified reorder step.
   * 
   * @param reorder
   *          the reorder step
   ***************************************************************************/

  public EntryEnder(Reorder reorder) {
    super();
    m_reorder = reorder;
  }

  /*****************************************************************************
   * Generates the global scope code.
   * 
   * @param compilerCache
   *          the compiler cache
   * @param byteCodeOutputStream
   *          the local scope code; can be <code>null</code>
   * @return the global scope code
   ***************************************************************************/

  protected ByteCodeOutputStream render(CompilerCache compilerCache,
      ByteCodeOutputStream byteCodeOutputStream) {
    // The entry ender emits no code of its own; it closes the cache entry that the owning reorder
    // step opened, so this step must be rendered after that reorder step's render has set the
    // entry index.
    m_reorder.endCacheEntry(byteCodeOutputStream, compilerCache);
    // The same stream is returned, so the caller can continue appending global scope code after
    // the end call.
    return byteCodeOutputStream;
  }

  /*****************************************************************************
   * Renders this plan step.
   * 
   * @param nameTable
   *          the name table
   * @param outputSequence
   *          the output sequence
   * @param depth
   *          the nesting depth of this plan step
   * @throws TLException
   *           if a problem occurs
   ***************************************************************************/

  public void render(QNameTable nameTable, OutputSequence outputSequence,
      int depth) throws TLException {
    assert nameTable != null : "Bind::render(): nameTable is null.";
    assert outputSequence != null : "Bind::render(): outputSequence is null.";

    // The rendered element carries no attributes and differs from other steps only by the local
    // name "entry-ender" in the physical namespace.
    outputSequence.storeElement(Physical.NAMESPACE_PREFIX, nameTable
        .get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
  }

  /*****************************************************************************
   * Gets the net stack usage for generating local scope code of this plan step.
   * 
   * @return <code>3</code>
   ***************************************************************************/

  public short getStackUsage() {
    // Three stack slots are needed by the end call, which pushes the cache, the entry and the
    // boolean flag before invoking the method.
    return 3;
  }

  /*****************************************************************************
   * Gets the net stack usage for generating global scope code of this plan
   * step.
   * 
   * @return <code>0</code>
   ***************************************************************************/

  public short getStackNetUsage() {
    // The end call consumes all three pushed values and leaves nothing behind, so the net stack
    // effect is zero.
    return 0;
  }
}
