package com.drabenix.xquery.plan.physical.optimized;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Counter;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Position;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

/**
 * <p>
 * An arbitrary position test implementation.
 * </p>
 * 
 */
public class PositionCheck extends AbstractPhysicalStep {

  /**
   * <p>
   * Build a <code>PositionCheck</code> using a <code>TypedValue</code> as the position.
   * </p>
   * 
   * @param operator The comparison operator.
   * @param provider The predicate.
   * @param position The position.
   * @param originator The original position test to compare.
   * @param isRelativeConsidered <code>true</code> if positions calculated relative to original context must be taken
   *          into account as well.
   */
  public PositionCheck(int               operator,
  					   Provider          provider,
                       TypedValue        position,
                       Position          originator,
                       boolean           isRelativeConsidered) {
    // The position is reduced to an int once, at construction, so the emitted code pushes it as a
    // constant.
    this(operator, provider, true, convertToInteger(position), null, originator, isRelativeConsidered);
  }

  /**
   * <p>
   * Build a <code>PositionCheck</code> using a <code>Provider</code> as the position.
   * </p>
   * 
   * @param operator The comparison operator.
   * @param provider The predicate.
   * @param position The position.
   * @param originator The original position test to compare.
   * @param isRelativeConsidered <code>true</code> if positions calculated relative to originial context must be taken
   *          into account as well.
   */
  public PositionCheck(int             operator,
                       Provider        provider,
                       Provider        position,
                       Position        originator,
                       boolean         isRelativeConsidered) {
    // A dynamic position has no static value; the 0 is never read because the static flag is
    // false.
    this(operator, provider, false, 0, position, originator, isRelativeConsidered);
  }

  private PositionCheck(int               operator    ,
                        Provider          provider    ,
                        boolean           isStaticTest,
                        int               staticPosition    ,
                        Provider          dynamicPosition   ,
                        Position          originator      ,
                        boolean           isRelativeConsidered) {
    // The originator must be non-null as well, since its counter is taken unconditionally.
    assert provider != null : "PositionCheck(): provider is null.";
    m_operator			 		  = operator;
    m_provider 			 		  = provider;
    m_counter			 		  = originator.getCounter();
    m_isStaticTest			 	  = isStaticTest;
    m_staticPosition			  = staticPosition;
    m_dynamicPosition		      = dynamicPosition;
    m_isRelativeConsidered		  = isRelativeConsidered;
    // Registering with the counter here makes every position check ask the counter to keep the
    // context position available at run time.
    m_counter.trackPosition();
  }

  /**
   * <p>
   * Return the disposition mode this step requires.
   * </p>
   * 
   * @return always <code>'@'</code>.
   */
  public final char getDisposition() {
    return Disposition.POSITION;
  }

  /**
   * <p>
   * Render this step onto the <code>OutputSequence</code> as an expression.
   * </p>
   * 
   * @param nameTable The <code>QNameTable</code> to use.
   * @param outputSequence The <code>OutputSequence</code> to use.
   * @param depth The depth to use for storing the results of this step.
   * @throws TLException if a problem is detected.
   */
  public final void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {
    outputSequence.storeElement(Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME ), depth, null, m_isStaticTest);
    // The operator indexes Operators.NAMES directly, so it must lie within that table's range.
    outputSequence.storeAttribute(null, nameTable.get(null, OPERATOR), Operators.NAMES[m_operator ], depth + 1, null, null, true);
    if (m_isStaticTest) {
      outputSequence.storeAttribute(null, nameTable.get(null, POSITION), new XSInteger(m_staticPosition), depth + 1, null, null, true);
    } else {
      // A dynamic position renders as a child expression rather than as an attribute.
      m_dynamicPosition.render(nameTable, outputSequence, depth + 1);
    }
  }

  /**
   * <p>
   * Take control of the event loop linserted into the <code>ByteCodeOutputStream</code>.
   * </p>
   *
   * @param byteCodeOutputStream The <code>ByteCodeOutputStream</code> to use.
   */
  public final void takeControl(ByteCodeOutputStream byteCodeOutputStream) {
    m_provider.takeControl(byteCodeOutputStream);
  }

  /**
   * <p>
   * Return an addendum to the size of the operand stack required by this step.
   * </p>
   *
   * @return 4
   */
  public final short getStackUsage() {
    return 4;
  }

  /**
   * <p>
   * Return the amount of the operand stack used by this step, net of other usages.
   * </p>
   * 
   * @return 0
   */
  public final short getStackNetUsage() {
    return 0;
  }

  /**
   * <p>
   * Only valid for a dynamic sequence of positions; emits no instructions.
   * </p>
   * 
   * @param byteCodeOutputStream The <code>ByteCodeOutputStream</code> to use.
   * @param compilerCache The <code>CompilerCache</code> to use.
   * @return byteCodeOutputStream The <code>ByteCodeOutputStream</code> to use.
   */
  public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    // Reaching this method is only expected for a dynamic position that yields a sequence; a
    // static or singleton position has nothing to prepare.
    assert !m_isStaticTest && !m_dynamicPosition.isSingleton() : "PositionCheck::preamble(): preamble w/o a sequence of positions!";
    return byteCodeOutputStream;
  }

  /**
   * <p>
   * Fill in the instructions for this step.
   * </p>
   * 
   * @param byteCodeOutputStream The <code>ByteCodeOutputStream</code> to use.
   * @param compilerCache The <code>CompilerCache</code> to use.
   */
  public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    assert !m_provider.isSingleton() : "PositionCheck::render(): not dealing with a sequence.";
    // With a sequence of positions, the top of the stack is replaced by the current value of the
    // input before the comparison.
    if (!m_isStaticTest && !m_dynamicPosition.isSingleton()) {
      byteCodeOutputStream.write(POP);
      byteCodeOutputStream.write(useMethod(INPUT_GET_VALUE, compilerCache));
    }
    renderSingleCheck(compilerCache, byteCodeOutputStream);
    return byteCodeOutputStream;
  }

  /**
   * <p>
   * Return the type of the underlying provider.
   * </p>
   * 
   * @return The type of the result.
   */
  public final int getType() {
    return m_provider.getType();
  }

  /**
   * <p>
   * Push return context back as the predicate's input.
   * </p>
   * 
   * @param byteCodeOutputStream The <code>ByteCodeOutputStream</code> to use.
   * @param compilerCache The <code>CompilerCache</code> to use.
   */
  public final void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    m_provider.push(compilerCache, byteCodeOutputStream);
  }

  /**
   * <p>
   * Reset the branches to best accomadate the context.
   * </p>
   * 
   * @param byteCodeOutputStream The <code>ByteCodeOutputStream</code> to use.
   * @param compilerCache The <code>CompilerCache</code> to use.
   */
  public final void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    m_provider.reset(compilerCache, byteCodeOutputStream);
    if (m_dynamicPosition != null) {
      m_dynamicPosition.reset(compilerCache, byteCodeOutputStream);
    }
  }

  /**
   * <p>
   * Know when your no longer a Singleton.
   * </p>
   * 
   * @return <code>false</code>.
   */
  public final boolean isSingleton() {
    return false;
  }

  // static routines

  /**
   * <p>
   * Convert a <code>TypedValue</code> to an <code>int</code>.
   * </p>
   * 
   * @param value The <code>TypedValue</code> to use.
   * @return The <code>int</code> expressed by the <code>TypedValue</code>.
   */
  public static final int convertToInteger(TypedValue value) {
    try {
      // A fresh XSInteger serves as the cast target so the caller need not supply one.
      return convertToInteger(new XSInteger(), value);
    } catch (TLException exception) {
      assert false : "Should never be thrown.";
    }
    // Reached only when the cast fails with assertions disabled, which turns such a position into
    // 0.
    return 0;
  }

  /**
   * <p>
   * Convert a <code>TypedValue</code> to an <code>int</code>.
   * </p>
   * 
   * @param typedZero A zero of a <code>TypedValue</code>.
   * @param value The <code>TypedValue</code> to use.
   * @return The <code>int</code> expressed by the <code>TypedValue</code>.
   */
  public static final int convertToInteger(XSInteger typedZero, TypedValue value) throws TLException {
    // 17: the decimal type id
    if (AnalysisTools.conformDataType(value.getTypeId(), TypedValue.XS_DECIMAL)) {
      // Decimal-conforming values already carry an integer view, so no cast is needed.
      return ((XSDecimal) value).getIntegerValue();
    } else {
      // Other types are cast into the supplied XSInteger, which is overwritten; the emitted code
      // reuses one instance held in a local slot for this.
      typedZero.castFrom(value);
      return typedZero.getIntegerValue();
    }
  }

  // private helper functions

  /**
   * <p>
   * Load the position to compare against onto the operand stack.
   * </p>
   * 
   * @param byteCodeOutputStream The <code>ByteCodeOutputStream</code> to use.
   * @param compilerCache The <code>CompilerCache</code> to use.
   */
  private void loadPositionCheck(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    if (m_isStaticTest) {
      CodeGenerator.pushInteger(m_staticPosition, byteCodeOutputStream, compilerCache.getConstantPool());
    } else {
      ConstantPool    constantPool    = compilerCache.getConstantPool();
      short           positionCheck    = constantPool.addClass(POSITION_CHECK);
      short           convert    = constantPool.addMethodRef(positionCheck, CONVERT_TO_INTEGER);
      // The cached XSInteger is loaded and swapped beneath the value, matching the (XSInteger,
      // TypedValue) argument order of the static call.
      CodeGenerator.aLoad(byteCodeOutputStream, compilerCache.getLocalInstance(TypedValue.XS_INTEGER, false));
      byteCodeOutputStream.write(SWAP);
      byteCodeOutputStream.invokeStatic(convert);
    }
  }

  /**
   * <p>
   * Emit the comparison of the position against the context position for the operator of this step.
   * </p>
   * 
   * @param compilerCache The <code>CompilerCache</code> to use.
   * @param byteCodeOutputStream The <code>ByteCodeOutputStream</code> to use.
   */
  private final void renderSingleCheck(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    
    loadPositionCheck(compilerCache, byteCodeOutputStream);
    m_counter.pushPosition(byteCodeOutputStream);
    // The stack now holds the position minus the context position; each operator below branches on
    // the sign of this difference, e.g. position 3 at context 5 gives -2.
    byteCodeOutputStream.write(ISUB);
    
    int notBranch1 = -1;
    int notBranch2 = -1;
    int checkBranch = -1;
    int done = -1;
    switch (m_operator) {
    	default:
    	  assert false : "PositionCheck::render(): unrecognized operator.";
    	  // falls through to case 0
    	case 0:
    	  // Operator 0 keeps the difference: zero jumps to the check, a negative difference goes
    	  // to the not-match path, and the copy is then tested again for zero.
    	  byteCodeOutputStream.write(DUP);
    	  byteCodeOutputStream.write(IFEQ);
          checkBranch = byteCodeOutputStream.leap();
          
          byteCodeOutputStream.write(IFLT);
          notBranch1 = byteCodeOutputStream.leap();
          
          byteCodeOutputStream.write(IFEQ);
          notBranch2 = byteCodeOutputStream.leap();
		  
		  // A positive difference drops its copy and hands control back to the provider, skipping
		  // this item without a result.
		  byteCodeOutputStream.write(POP);
		  byteCodeOutputStream.write(GOTO);
		  m_provider.takeControl(byteCodeOutputStream);
		  break;
    	case 1:
    	  // Any non-zero difference takes the check branch; equality loops back to the provider.
    	  byteCodeOutputStream.write(IFNE);
    	  checkBranch = byteCodeOutputStream.leap();
    	  done = renderLoopBack(byteCodeOutputStream);
    	  break;
    	case 2:
    	  // Operators 2 and 3 never loop directly; their failing case always goes through the
    	  // not-match handling below.
    	  byteCodeOutputStream.write(IFGT);
    	  checkBranch = byteCodeOutputStream.leap();
    	  byteCodeOutputStream.write(GOTO);
    	  notBranch1 = byteCodeOutputStream.leap();
          break;
    	case 3:
    	  byteCodeOutputStream.write(IFGE);
    	  checkBranch = byteCodeOutputStream.leap();
    	  byteCodeOutputStream.write(GOTO);
    	  notBranch1 = byteCodeOutputStream.leap();
          break;
    	case 4:
    	  byteCodeOutputStream.write(IFLT);
    	  checkBranch = byteCodeOutputStream.leap();
    	  done = renderLoopBack(byteCodeOutputStream);
    	  break;
    	case 5:
    	  byteCodeOutputStream.write(IFLE);
    	  checkBranch = byteCodeOutputStream.leap();
    	  done = renderLoopBack(byteCodeOutputStream);
    	  break;
    }
    
    if (notBranch1 >= 0) {
      // When positions relative to the original context count, a failure that may still be
      // resolved at the parent hands control to the parent provider instead of producing false.
      if (m_isRelativeConsidered && m_provider.isPositionRelative() ) {
        assert m_provider.isRefinable() : "PositionCheck::renderSingleCheck(): not refinable!";
        Provider parent = ((Refinable) m_provider).getParent();
        if (notBranch2 >= 0) {
          // The second not-match path arrives with its value consumed, so a 0 is pushed to line it
          // up with the first path's stack.
          byteCodeOutputStream.land(notBranch2);
          byteCodeOutputStream.write(ICONST_0);
        }
        byteCodeOutputStream.land(notBranch1);
        byteCodeOutputStream.write(DUP);
        // A zero on top means the test is settled, so it jumps past the parent hand-off to the
        // end.
        byteCodeOutputStream.write(IFEQ);
        done = byteCodeOutputStream.leap();
        byteCodeOutputStream.write(POP2);
        byteCodeOutputStream.write(GOTO);
        parent.takeControl(byteCodeOutputStream);
      } else {
        byteCodeOutputStream.land(notBranch1);
        byteCodeOutputStream.write(POP);
        if (notBranch2 >= 0) {
          byteCodeOutputStream.land(notBranch2);  
        }
        // Both not-match paths leave a 0 as the result and skip the check branch.
        byteCodeOutputStream.write(ICONST_0);
        byteCodeOutputStream.write(GOTO);
        done = byteCodeOutputStream.leap();
      }
    }
    // The check branch always exists, since every operator case sets it.
    byteCodeOutputStream.land(checkBranch);
    if (m_operator == 0) {
    	// Only operator 0 arrives here with the extra duplicated difference, which must be dropped
    	// to keep the stack balanced.
    	byteCodeOutputStream.write(POP);
    }
    
    if (done >= 0) {
      byteCodeOutputStream.land(done);
    }
  }

  /**
   * <p>
   * Emit the failing path of a check that hands control back to the provider. At the end of the
   * input (a zero on top) the check is settled and the returned branch leaves the stack as it is;
   * otherwise two stack words are dropped before returning control to the provider.
   * </p>
   *
   * @param byteCodeOutputStream The <code>ByteCodeOutputStream</code> to use.
   * @return The branch taken at the end of the input, to be landed where the check ends.
   */
  private int renderLoopBack(ByteCodeOutputStream byteCodeOutputStream) {
    byteCodeOutputStream.write(DUP);
    byteCodeOutputStream.write(IFEQ);
    int done = byteCodeOutputStream.leap();
    byteCodeOutputStream.write(POP2);
    byteCodeOutputStream.write(GOTO);
    m_provider.takeControl(byteCodeOutputStream);
    return done;
  }


  //######################
  //######################

  private final           int                                   m_operator                ;
  private final           Provider                                m_provider                 ;
  private final           Counter                               m_counter                  ;
  private final           boolean                               m_isStaticTest             ;
  private final           int                                   m_staticPosition             ;
  private final           Provider                              m_dynamicPosition            ;
  private final           boolean                               m_isRelativeConsidered     ;
  
  //######################
  //######################

  private final static   CharArrayReference              LOCAL_NAME      = new CharString("position-check");
  
  private final static   String                         POSITION  = "position";
  private final static   String                         OPERATOR     = "operator";

  private final static    ClassInfo                     POSITION_CHECK          = new ClassInfo(PositionCheck.class);
  /**
   * The signature must match the two-argument convertToInteger exactly, since generated code calls
   * it by this reference.
   */
  private final static    MethodInfo                    CONVERT_TO_INTEGER   = new MethodInfo(PositionCheck.class, "convertToInteger", new Class[]{XSInteger.class, TypedValue.class}, int.class);
}
