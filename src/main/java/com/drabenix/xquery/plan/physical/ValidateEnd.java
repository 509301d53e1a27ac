package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.plan.logical.Logical;

/**
 * The last of a pair of steps that implement <code>validate</code> functionality.
 *
 * @see     ValidateBegin
 */
public class ValidateEnd
extends EndRedirect
{
  /**
   * Local index of the boolean flag that tells whether the
   * validating sequence still needs to be completed.
   */
  protected short m_setCompleteIndex;

  // CONSTANT DATA
  /**
   * The name of the XML element representing this step in a query plan.
   */
  private static final CharArrayReference LOCAL_NAME
  = new CharString("validate-end");

  /**
   * The field is not read in this class.
   */
  static Class validateEndClass;

  // LIFECYCLE
  /**
   * Creates a new ValidateEnd.
   *
   * @param lexical         the lexical form of this step.
   * @param start           the starting step of the controlling pair.
   */
  protected ValidateEnd(CharArrayReference lexical, ValidateBegin start)
  {
    // The begin step is kept by the parent as m_redirect, which end casts back to ValidateBegin.
    super(lexical, start);
  }

  // PUBLIC
  /**
   * {@inheritDoc}
   */
  public void render(QNameTable nameTable, OutputSequence outputSequence,
                     int depth)
  throws TLException
  {
    // The assertion messages name Bind, but they guard this step's render method.
    assert nameTable != null : "Bind::render(): nameTable is null.";
    assert outputSequence != null : "Bind::render(): outputSequence is null.";

    outputSequence.storeElement(Physical.NAMESPACE_PREFIX,
                                nameTable.get(Logical.NAMESPACE_URI, LOCAL_NAME),
                                depth, null, false);
  }

  /**
   * Clears the set-complete flag.
   *
   * @param compilerCache         available to all steps.
   * @param byteCodeOutputStream  currently active byte code stream.
   * @return the stream parameter for chaining.
   */
  @Override
  public ByteCodeOutputStream preamble(CompilerCache compilerCache,
                                       ByteCodeOutputStream byteCodeOutputStream)
  {
    // Clearing the flag in the preamble means cleanUp never completes a sequence that redirect
    // never reached.
    super.preamble(compilerCache, byteCodeOutputStream);

    // ICONST_0
    byteCodeOutputStream.write(3);
    CodeGenerator.iStore(byteCodeOutputStream, getSetCompleteIndex(compilerCache));

    return byteCodeOutputStream;
  }
  
  /**
   * Emits code that completes the output sequence if the
   * set-complete flag is still raised, and clears the flag.
   *
   * @param compilerCache         available to all steps.
   * @param byteCodeOutputStream  currently active byte code stream.
   */
  @Override
  public void cleanUp(CompilerCache compilerCache,
                      ByteCodeOutputStream byteCodeOutputStream)
  {
    // The flag raised by redirect is still set only if end did not run, so the sequence is
    // completed here exactly once.
    CodeGenerator.iLoad(byteCodeOutputStream, getSetCompleteIndex(compilerCache));
    // IFEQ
    byteCodeOutputStream.write(-103);
    // leap reserves the branch offset, and the matching land at the end resolves it past the
    // completion code.
    byteCodeOutputStream.leap();
    
    ConstantPool constantPool = compilerCache.getConstantPool();
    short dynamicUtility = constantPool.addClass(DynamicUtility.CLASS);
    short safeSetComplete = constantPool.addMethodRef(dynamicUtility, DynamicUtility.SAFE_SET_COMPLETE);

    // Local 2 holds the original output sequence, which the safe completion call receives.
    CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
    byteCodeOutputStream.invokeStatic(safeSetComplete);
    
    // ICONST_0
    byteCodeOutputStream.write(3);
    // Clearing again keeps a repeated cleanUp from completing twice.
    CodeGenerator.iStore(byteCodeOutputStream, getSetCompleteIndex(compilerCache));
    
    byteCodeOutputStream.land();
  }

  /**
   * Ends the redirection by completing the validating output sequence
   * of the controlling step.
   *
   * @param  compilerCache        requires information about execution time classifiers.
   * @param  byteCodeOutputStream append code to this stream.
   */
  @Override
  protected final void end(CompilerCache compilerCache,
                           ByteCodeOutputStream byteCodeOutputStream)
  {
    // Registration makes preamble clear the flag before any redirect code runs.
    compilerCache.addInitializer(this);
    CodeGenerator.aLoad(byteCodeOutputStream,
                        /* The validating sequence of the controlling step. */
                        ((ValidateBegin) m_redirect).m_sequenceIndex);
    byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUTPUT_COMPLETE,
                                                              compilerCache));
    // ICONST_0
    byteCodeOutputStream.write(3);
    // The sequence is complete, so the flag is cleared and cleanUp does not complete it again.
    CodeGenerator.iStore(byteCodeOutputStream, getSetCompleteIndex(compilerCache));
  }

  /**
   * Returns the extra stack used when ending the redirection.
   *
   * @return 0.
   */
  @Override
  protected final short getRedirectStackUsage()
  {
    return 0;
  }

  /**
   * Returns the index of the set-complete flag, allocating it on first use.
   *
   * @param  compilerCache         data for optimizing code generation.
   * @return {@link #m_setCompleteIndex}.
   */
  public final short getSetCompleteIndex(CompilerCache compilerCache)
  {
    // Zero means unallocated, so the slot is taken once and shared by begin and end, whichever
    // asks first.
    if (m_setCompleteIndex == 0)
    {
        m_setCompleteIndex = compilerCache.useFreeLocalIndex();
    }

    return m_setCompleteIndex;
  }

  static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
