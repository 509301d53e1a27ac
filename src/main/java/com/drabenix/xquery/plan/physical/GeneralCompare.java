/*
 * Compiles an XQuery general comparison into JVM bytecode. The code leaves 1 when some pair of
 * left and right items satisfies the operator and 0 otherwise, then turns that int into the
 * boolean TRUE or FALSE constant. The bytecode render picks one of four passes by whether each
 * operand is a singleton. singlePass compares two values once, rightSinglePass and leftSinglePass
 * run one provider against a fixed value, and fullPass nests the right provider inside the left.
 * Looping is done by jumping back into a provider's takeControl point, so the stack on each jump
 * must match what that provider expects. typeCheck casts each operand before the static dispatch
 * comparison, and an optional int local lets leftSinglePass cast its fixed value only once per
 * run.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.plan.Disposition;

/**
 *  General Compare Operator.
 */
public class GeneralCompare extends Compare
{
   /**
    * Index of an int local that records whether the left singleton value has already been cast in
    * the current run; 0 means no such local was allocated, which is why every use tests for > 0.
    * Only leftSinglePass allocates it, and preamble, resetProvider and the end of that loop zero
    * it.
    */
   private short m_upCastCheckIndex;
   
   // attributes
   /** Attribute holding the name of the target datatype */
   private static final String TYPE = "type";
   
   /**
    * Attribute that is true if the comparison is general, and false otherwise
    */
   private static final String GENERAL = "general";

   /** Attribute holding the literal of the comparison operator */
   private static final String OPERATOR = "operator";
   
   /**
    * Attribute holding the hash code of this compare.
    */
   private static final String ID = "id";
   
   /** 
    * NOT_CONVERSION are the failure opcodes when converting
    * the dispatch opcode into a jump instruction. 
    * */
   private static final int [] NOT_CONVERSION 
      = new int[]{ifne, ifeq, 
                  ifge, ifgt,
                  ifle, iflt};
                  
   /** String representations of the comparison operators */
   private static final CharString [] LITERALS = 
      new CharString [] { new CharString("eq"),    
                          new CharString("ne"), 
                          new CharString("lt"),   
                          new CharString("le"), 
                          new CharString("gt"),   
                          new CharString("ge"),
                          new CharString("exists"),
                          new CharString("empty") };
    
   /** the local name of the rendered element */
   private static final CharArrayReference LOCAL_NAME 
   = new CharString("general-compare");
   
   
   /**
    *  Constructor
    *
    * @param lexical a lexical value for Debugging
    * @param lhs The left operand
    * @param rhs The right operand
    * @param operator the comparison operator
    * @param dataType the target datatype
    */
   public GeneralCompare(final CharArrayReference lexical, 
   							 final Provider lhs, final Provider rhs,
   							 final int operator, final int dataType)
   {
      super(lexical, lhs, rhs, operator, dataType);
      // The right operand must support reset because the loops rewind it: rightSinglePass and
      // fullPass reset it before going back to the left provider, and render resets both sides
      // after every pass.
      rhs.require(Provider.RESET);
      // Marks this step as defining its own entry point, which render places with setEntryPoint
      // after the result is stored.
      m_setsEntryPoint = true;
   }
   
   /**
    * @see Provider#getDisposition()
    * @return ? since this operates on lazy or eager inputs
    */
   public final char getDisposition()
   {
   	return Disposition.COMPARE;
   }
   
   /**
    * @see PhysicalStep#render(
    *      com.drabenix.util.xml.QNameTable, com.drabenix.xml.io.OutputSequence, int)
    */
   public void render(final QNameTable nameTable, final OutputSequence outputSequence, 
   						 final int depth) throws TLException
   {
   	assert nameTable != null : "GeneralCompare::render(): nameTable is null.";
   	assert outputSequence != null : "GeneralCompare::render(): "
   												+ "outputSequence is null.";
   	final QName compare = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);         
      final QName type = nameTable.get(null,                    TYPE);       
      final QName isGen = nameTable.get(null,                   GENERAL);    
      final QName op = nameTable.get(null,                      OPERATOR);
      final QName id = nameTable.get(null,                      ID);
      outputSequence.storeElement(Physical.NAMESPACE_PREFIX,      compare, depth,  null, false);
      outputSequence.storeAttribute(null, type, DataTypes.NAMES[m_dataType], depth+1, null, null, true); 
      outputSequence.storeAttribute(null, isGen, isGeneral() ?    XSBoolean.TRUE : XSBoolean.FALSE, 
                                                                  depth+1, null, null, true); 
      outputSequence.storeAttribute(null, op, getOperatorLiteral(),          depth+1, null, null, true);
      outputSequence.storeAttribute(null, id, new XSInteger(hashCode()),
                                                                  depth+1, null, null, true);
   	// any lexical form, used for debugging
   	if(getLexicalForm() != null)
   	{
   		outputSequence.storeText(getLexicalForm(),             depth + 1, true);
   	}
   }
   
   	/**
   	 * @see AbstractPhysicalStep#resetProvider(
   	 * 		com.drabenix.xquery.codegen.CompilerCache, 
   	 * 		com.drabenix.xquery.codegen.ByteCodeOutputStream)
   	 */
	public void resetProvider(final CompilerCache compilerCache, 
	                final ByteCodeOutputStream byteCodeOutputStream)
	{
   	// Zeroes the cast-done flag before the providers are reset, so a rerun of the left-singleton
   	// loop casts its value again instead of skipping straight to a checkcast.
   	if(m_upCastCheckIndex > 0)
   	{
      	byteCodeOutputStream.write(iconst_0);
      	CodeGenerator.iStore(byteCodeOutputStream, m_upCastCheckIndex);
      }
		super.resetProvider(compilerCache, byteCodeOutputStream);
	}
	   	
	/**
	 * @see AbstractPhysicalStep#preamble(
	 * 		com.drabenix.xquery.codegen.CompilerCache, 
	 * 		com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream preamble(final CompilerCache compilerCache, 
	                final ByteCodeOutputStream byteCodeOutputStream)
	{
		// Same zeroing as in resetProvider, emitted in the preamble so the flag local holds 0
		// before the first pass runs.
		if(m_upCastCheckIndex > 0)
   	{
      	byteCodeOutputStream.write(iconst_0);	
      	CodeGenerator.iStore(byteCodeOutputStream, m_upCastCheckIndex);
      }
      return super.preamble(compilerCache, byteCodeOutputStream);
	}

   /**
    * @see AbstractPhysicalStep#render(CompilerCache, ByteCodeOutputStream)
    */
   protected ByteCodeOutputStream render(final CompilerCache compilerCache, 
                                    final ByteCodeOutputStream byteCodeOutputStream)
   {
      assert compilerCache != null : "GeneralCompare::render(): "
                                                      + "compilerCache is null.";
      assert byteCodeOutputStream != null  : "GeneralCompare::render(): "
                                                      + "byteCodeOutputStream is null.";
                                                                                      
      final ConstantPool constantPool = compilerCache.getConstantPool();
      // constants
      final short XSBoolean = constantPool.addClass(CLASS_NAMES[12]);
      // Constant-pool field references for the TRUE and FALSE constants, which the common tail
      // pushes as the step's result.
      final short TRUE  = constantPool.addFieldRef(XSBoolean, XMLTypes.TRUE);
      final short FALSE = constantPool.addFieldRef(XSBoolean, XMLTypes.FALSE);
      initialize(compilerCache);   
   
     // Distinguish four cases.
      final boolean isLeftSingle = m_leftHandSide.isSingleton();
      final boolean isRightSingle = m_rightHandSide.isSingleton();
      // Each pass consumes the operands' stack values and leaves one int, 1 on a match and 0
      // otherwise. A singleton side supplies one value, and a sequence side supplies two: an input
      // and an int flag that is 0 when there is no current item.
      if(isRightSingle && isLeftSingle)
      {
         singlePass(compilerCache, byteCodeOutputStream);
      }
      else if(isRightSingle)
      {
         rightSinglePass(compilerCache, byteCodeOutputStream);
      }
      else if(isLeftSingle)
      {
      	leftSinglePass(compilerCache, byteCodeOutputStream);
      }
      else // neither side is a singleton
      {
         fullPass(compilerCache, byteCodeOutputStream);
      }
      //---------------------------------------------------------------------
      // Reset everything.
      m_rightHandSide.reset(compilerCache, byteCodeOutputStream);
      // Both providers are reset after any pass, whether it ended on a match, on exhaustion or on
      // an empty operand.
      m_leftHandSide.reset(compilerCache, byteCodeOutputStream);
      //---------------------------------------------------------------------
      // Common tail
      if(Debug.DEBUG)
      {
      	Debug.render(compilerCache, byteCodeOutputStream, 
      	   byteCodeOutputStream.size(), Debug.REPORT_INT);
   	}
   	// compute the positive case first.
   	byteCodeOutputStream.write(ifeq);
      // Turns the pass's int into an object: ifeq on 0 jumps to the FALSE load, otherwise TRUE is
      // pushed and a goto skips FALSE. leap reserves each branch operand and land patches it to
      // the current position.
      final int toFailure = byteCodeOutputStream.leap();
      // def. Success
      byteCodeOutputStream.getStatic(TRUE);
      byteCodeOutputStream.write(_goto);
      final int toEnd = byteCodeOutputStream.leap();
      byteCodeOutputStream.land(toFailure);
      byteCodeOutputStream.getStatic(FALSE);
      byteCodeOutputStream.land(toEnd);
      // The result is stored before the entry point is set and reloaded after it, so the code at
      // the entry point loads the stored object.
      CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);
      setEntryPoint(byteCodeOutputStream, compilerCache);
      CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
      return byteCodeOutputStream;
   }
   
   /* 
    * (non-Javadoc)
    * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#getStackUsage()
    */
   public short getStackUsage()
   {
		// A fixed upper bound on operand-stack depth; fullPass alone holds five of its own values
		// after its dup2_x1 (left input, flag, right value, left input, flag).
		return 7;
	}
	
	/* 
    * (non-Javadoc)
    * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#getStackNetUsage()
    */
	public short getStackNetUsage()
	{
		// Each singleton operand removes one stack value and each sequence operand removes two,
		// while the boolean result adds one. Two sequences give -2 - 2 + 1 = -3, and two
		// singletons give -1.
		return (short)(-(m_leftHandSide.isSingleton() ? 1 : 2) + 
		               -(m_rightHandSide.isSingleton() ? 1 : 2) + 1);
	}
	
   protected void singlePass(final CompilerCache compilerCache,
                              final ByteCodeOutputStream byteCodeOutputStream)
   {
      assert compilerCache != null : "GeneralCompare::singlePass():"
                                       + " compilerCache is null.";
      assert byteCodeOutputStream != null  : "GeneralCompare::singlePass():"
                                                + " byteCodeOutputStream is null.";
      // Trace with stack [left, right]: dup2 and the two emptiness tests leave [left, right,
      // emptyR, emptyL]. Adding the flags and testing with ifne jumps to ifEmpty when either side
      // is empty; there pop2 drops both values and 0 is pushed.
      byteCodeOutputStream.write(dup2);
      byteCodeOutputStream.write(useMethod(TV_IS_EMPTY, compilerCache));
      byteCodeOutputStream.write(swap);
      byteCodeOutputStream.write(useMethod(TV_IS_EMPTY, compilerCache));
      // iadd: combine both emptiness flags
      byteCodeOutputStream.write(96);
      byteCodeOutputStream.write(ifne);
      final int ifEmpty = byteCodeOutputStream.leap();
      // Each value is swapped to the top in turn to be cast, then swapped back so dispatch
      // receives left then right.
      typeCheck(compilerCache, byteCodeOutputStream, m_rightHandSide);
      byteCodeOutputStream.write(swap);
      typeCheck(compilerCache, byteCodeOutputStream, m_leftHandSide);
      byteCodeOutputStream.write(swap);
      byteCodeOutputStream.invokeStatic(dispatch(compilerCache.getConstantPool()));
      // dispatch leaves an int ordering result, and NOT_CONVERSION holds the negated test for each
      // operator, so the failure branch is taken exactly when the comparison does not hold. For
      // eq, ifne fails on any nonzero result; for lt, ifge fails on 0 or above.
      byteCodeOutputStream.write(NOT_CONVERSION[m_operator]);
      final int failure = byteCodeOutputStream.leap();
      byteCodeOutputStream.write(iconst_1);
      byteCodeOutputStream.write(_goto);
      final int toEnd = byteCodeOutputStream.leap();
      byteCodeOutputStream.land(ifEmpty);
      byteCodeOutputStream.write(pop2);
      // The empty path falls through into the failure label, so both paths push 0.
      byteCodeOutputStream.land(failure);
      byteCodeOutputStream.write(iconst_0); 
      byteCodeOutputStream.land(toEnd);
   }
   
   /**
    * @param compilerCache
    * @param byteCodeOutputStream
    */
   protected void rightSinglePass(final CompilerCache compilerCache,
                                  final ByteCodeOutputStream byteCodeOutputStream)
   {
      assert compilerCache != null : "GeneralCompare::rightSinglePass():"
                                        + " compilerCache is null.";
      assert byteCodeOutputStream != null  : "GeneralCompare::rightSinglePass():"
                                                 + " byteCodeOutputStream is null.";
   	// Expected stack: [leftInput, leftFlag, right]. An empty right value jumps to rightEmpty,
   	// where swap and pop discard the left flag before the shared pop2 drops the left input and the
   	// right value.
   	byteCodeOutputStream.write(dup);
      byteCodeOutputStream.write(useMethod(TV_IS_EMPTY, compilerCache));
      byteCodeOutputStream.write(ifne);
      final int rightEmpty = byteCodeOutputStream.leap();
      typeCheck(compilerCache, byteCodeOutputStream, m_rightHandSide);
      byteCodeOutputStream.write(swap);
      // The left flag is tested only after the right value has been cast; 0 means the left
      // sequence has no current item, and pop2 at empty drops the left input and the cast right
      // value.
      byteCodeOutputStream.write(ifeq);
      final int empty = byteCodeOutputStream.leap();
      byteCodeOutputStream.write(swap);
      byteCodeOutputStream.write(useMethod(INPUT_GET_VALUE, compilerCache));
      typeCheck(compilerCache, byteCodeOutputStream, m_leftHandSide );
      byteCodeOutputStream.write(swap);
      byteCodeOutputStream.invokeStatic(dispatch(compilerCache.getConstantPool()));
      // CONVERSION jumps to success when the comparison holds; otherwise the right side is reset
      // and control goes back to the left provider for its next item.
      byteCodeOutputStream.write(CONVERSION[m_operator]);
      final int toSuccess = byteCodeOutputStream.leap();
      m_rightHandSide.reset(compilerCache, byteCodeOutputStream);
      byteCodeOutputStream.write(_goto);
      m_leftHandSide.takeControl(byteCodeOutputStream);
      byteCodeOutputStream.land(toSuccess);   
      byteCodeOutputStream.write(iconst_1);
      byteCodeOutputStream.write(_goto);
      final int toEnd = byteCodeOutputStream.leap();  
      byteCodeOutputStream.land(rightEmpty);
      byteCodeOutputStream.write(swap);
      byteCodeOutputStream.write(pop);  
      byteCodeOutputStream.land(empty);
      byteCodeOutputStream.write(pop2);
      byteCodeOutputStream.write(iconst_0); 
      byteCodeOutputStream.land(toEnd);
   }
   
   protected void leftSinglePass(final CompilerCache compilerCache,
                                  final ByteCodeOutputStream byteCodeOutputStream)
   {
      assert compilerCache != null : "GeneralCompare::rightSinglePass():"
                                        + " compilerCache is null.";
      assert byteCodeOutputStream != null  : "GeneralCompare::rightSinglePass():"
                                                 + " byteCodeOutputStream is null.";
      // define a boolean
      if(isUpCastRequired(m_leftHandSide.getType()))
      {
      	// Allocated only when typeCheck will emit a cast or a checkcast for the left type, since
      	// isUpCastRequired tests the same conditions typeCheck branches on.
      	m_upCastCheckIndex = compilerCache.useFreeLocalIndex();
      	compilerCache.addInitializer(this);
      }
   	// Expected stack: [left, rightInput, rightFlag]. A zero right flag means there are no more
   	// right items and jumps to empty, where pop2 drops the left value and the right input.
   	byteCodeOutputStream.write(ifeq);
      final int empty = byteCodeOutputStream.leap();
      byteCodeOutputStream.write(useMethod(INPUT_GET_VALUE, compilerCache));
      typeCheck(compilerCache, byteCodeOutputStream, m_rightHandSide, false);
      byteCodeOutputStream.write(swap);
      // After swap the stack is [castRight, left]; dup_x1 puts a copy of left beneath it so the
      // emptiness test consumes only the copy, and an empty left jumps to leftEmpty with [left,
      // castRight] for pop2.
      byteCodeOutputStream.write(dup_x1);
      byteCodeOutputStream.write(useMethod(TV_IS_EMPTY, compilerCache));
      byteCodeOutputStream.write(ifne);
      final int leftEmpty = byteCodeOutputStream.leap();
      byteCodeOutputStream.write(swap);
      // optimize is true here, so after the first cast the flag is set and later items only
      // re-check the class of the cached value.
      typeCheck(compilerCache, byteCodeOutputStream, m_leftHandSide, true);
      // dup_x1 and swap turn [castRight, castLeft] into [castLeft, castLeft, castRight], so
      // dispatch consumes one copy and the cast left value stays on the stack for the next right
      // item.
      byteCodeOutputStream.write(dup_x1);
      byteCodeOutputStream.write(swap);
      byteCodeOutputStream.invokeStatic(dispatch(compilerCache.getConstantPool()));
      byteCodeOutputStream.write(CONVERSION[m_operator]);
      final int toSuccess = byteCodeOutputStream.leap();
      // No match: jump back into the right provider, which supplies its next input and flag above
      // the kept left value, giving the stack shape this loop starts with.
      byteCodeOutputStream.write(_goto);
      m_rightHandSide.takeControl(byteCodeOutputStream);
      byteCodeOutputStream.land(toSuccess);
      // Drops the cast left value kept for the loop before the result 1 is pushed.
      byteCodeOutputStream.write(pop);
      byteCodeOutputStream.write(iconst_1);
      byteCodeOutputStream.write(_goto);
      final int toEnd = byteCodeOutputStream.leap();
      byteCodeOutputStream.land(leftEmpty);  
      byteCodeOutputStream.land(empty);
      byteCodeOutputStream.write(pop2);
      byteCodeOutputStream.write(iconst_0); 
      byteCodeOutputStream.land(toEnd);
		// Clears the cast-done flag once the loop has produced its result, so the next evaluation
		// casts a new left value rather than only checkcasting it.
		if(m_upCastCheckIndex > 0)
   	{
      	byteCodeOutputStream.write(iconst_0);	
      	CodeGenerator.iStore(byteCodeOutputStream, m_upCastCheckIndex);
      }
   }
   
   /**
    * @param compilerCache
    * @param byteCodeOutputStream
    */
   protected void fullPass(final CompilerCache compilerCache, 
                                     final ByteCodeOutputStream byteCodeOutputStream)
   {
      assert compilerCache != null : "GeneralCompare::rightSinglePass():"
                                        + " compilerCache is null.";
      assert byteCodeOutputStream != null  : "GeneralCompare::rightSinglePass():"
                                                 + " byteCodeOutputStream is null.";
      // Expected stack: [leftInput, leftFlag, rightInput, rightFlag]. The right item's value is
      // fetched and cast, then the left flag is tested; 0 jumps to emptyLeft, where pop2 drops the
      // left input and the right value.
      byteCodeOutputStream.write(ifeq);
      final int emptyRight = byteCodeOutputStream.leap();  
      byteCodeOutputStream.write(useMethod(INPUT_GET_VALUE, compilerCache));
      typeCheck(compilerCache, byteCodeOutputStream, m_rightHandSide);
      byteCodeOutputStream.write(swap);
      byteCodeOutputStream.write(ifeq);
      final int emptyLeft = byteCodeOutputStream.leap();  
      byteCodeOutputStream.write(swap);
      // iconst_1, dup2_x1 and pop turn [castRight, leftInput] into [leftInput, 1, castRight,
      // leftInput]. A copy of the left input with a nonzero flag is parked under the right value,
      // so after a failed comparison the stack again holds a left input and flag below the right
      // provider's next pair.
      byteCodeOutputStream.write(iconst_1);
      // dup2_x1
      byteCodeOutputStream.write(93);
      byteCodeOutputStream.write(pop);
      byteCodeOutputStream.write(useMethod(INPUT_GET_VALUE, compilerCache));
      typeCheck(compilerCache, byteCodeOutputStream, m_leftHandSide );
      byteCodeOutputStream.write(swap);
      byteCodeOutputStream.invokeStatic(dispatch(compilerCache.getConstantPool()));
      byteCodeOutputStream.write(CONVERSION[m_operator]);
      final int toSuccess = byteCodeOutputStream.leap();
      // No match: jump back into the right provider for its next item against the same parked left
      // input.
      byteCodeOutputStream.write(_goto);
      m_rightHandSide.takeControl(byteCodeOutputStream);
      // Right side exhausted with stack [leftInput, leftFlag, rightInput]: pop, swap and pop leave
      // only the left flag, and the right provider is reset. A nonzero flag sends control to the
      // left provider for its next item; after any loop the parked flag is 1, so this always
      // advances left. A 0 flag falls to bothEmpty and pushes 0.
      byteCodeOutputStream.land(emptyRight);
      byteCodeOutputStream.write(pop);
      byteCodeOutputStream.write(swap);
      byteCodeOutputStream.write(pop);
      m_rightHandSide.reset(compilerCache, byteCodeOutputStream);
      byteCodeOutputStream.write(ifeq);
      final int bothEmpty = byteCodeOutputStream.leap();
      byteCodeOutputStream.write(_goto);
      m_leftHandSide.takeControl(byteCodeOutputStream);
      byteCodeOutputStream.land(emptyLeft);  
      byteCodeOutputStream.write(pop2);  
      byteCodeOutputStream.land(bothEmpty);
      byteCodeOutputStream.write(iconst_0);
      byteCodeOutputStream.write(_goto);
      final int toEnd = byteCodeOutputStream.leap();  
      // Match: pop2 drops the parked left input and flag before 1 is pushed.
      byteCodeOutputStream.land(toSuccess);
      byteCodeOutputStream.write(pop2);  
      byteCodeOutputStream.write(iconst_1);
      byteCodeOutputStream.land(toEnd);
   }
   
	
   /**
    * Return true since this is a general compare.
    * 
    * @see Compare#isGeneral()
    */
   public final boolean isGeneral()
   {
      return true;
   }

	/**
	 * Determines whether or not a value of the given type needs an up cast
	 * to the target datatype.
	 * 
	 * @param providerType the datatype of the operand
	 * @return <code>false</code> when no up cast is needed.
	 */
	private final boolean isUpCastRequired(final int providerType)
	{
		// True exactly when typeCheck emits code for an operand of this type. That excludes the
		// early-return case (target code 48 with an untyped operand), and requires either an
		// explicit cast (operand not a subclass of the target) or a checkcast (target not
		// untyped).
		return (m_dataType != 48 
		        || !AnalysisTools.isUntyped(providerType)) // when the operand is not untyped
		        && (!AnalysisTools.subClassOf(providerType, m_dataType) // or when the operand is not 
                      || !AnalysisTools.isUntyped(m_dataType)); // a subtype of an untyped target
	}
   
	/**
    * Returns the literal of the comparison operator.
    */
	protected CharArrayReference getOperatorLiteral()
	{
      // Indexes the eight entries of LITERALS; larger operator codes render as the null reference.
      return m_operator <= 7 ?  LITERALS[m_operator] 
                             :  CharArrayReference.NULL_REFERENCE;
	}	
	
   /**
    *
    * @param byteCodeOutputStream
    * @param compilerCache
    * @param provider
    */
   public void typeCheck(final CompilerCache compilerCache,
                   final ByteCodeOutputStream byteCodeOutputStream, 
                   final Provider provider, final boolean optimize)
   {
   	// determine the datatype of the provider
   	final int providerType = provider.getType();
   	// No code is emitted when the target datatype code is 48 and the operand is untyped; the same
   	// condition makes isUpCastRequired false.
   	if(m_dataType == 48 && AnalysisTools.isUntyped(providerType))
   	{
   		return;
   	}
   	// When the operand is not a subclass of the target, the value goes through TV_CAST_FROM on the
   	// target-type instance that the compiler cache keeps in a local. Stack [value] becomes
   	// [instance, instance, value] before the call.
   	if(!AnalysisTools.subClassOf(providerType, m_dataType))
   	{
   		int skipExplicitCast = -1;
   		// skip this check if we know that it has already preformed
   		// the cast.	
   		if(m_upCastCheckIndex > 0 && optimize)
   		{
      		CodeGenerator.iLoad(byteCodeOutputStream, m_upCastCheckIndex);
            byteCodeOutputStream.write(ifne);
            skipExplicitCast = byteCodeOutputStream.leap();
            byteCodeOutputStream.increment(m_upCastCheckIndex, 1);
      	}
         CodeGenerator.aLoad(byteCodeOutputStream, 
   			compilerCache.getLocalInstance(m_dataType, true));
   			byteCodeOutputStream.write(dup_x1);
      	byteCodeOutputStream.write(swap);
      	byteCodeOutputStream.write(useMethod(TV_CAST_FROM, compilerCache));
      	if(m_upCastCheckIndex > 0 && optimize)
      	{
            byteCodeOutputStream.write(_goto);
            final int toEnd = byteCodeOutputStream.leap();           
            byteCodeOutputStream.land(skipExplicitCast);
            byteCodeOutputStream.checkCast(useClass(compilerCache, m_dataType));
            byteCodeOutputStream.land(toEnd);
      	}
   	}
   	// down-cast case
   	else if(!AnalysisTools.isUntyped(m_dataType))
   	{
   		// A subclass of a typed target needs no conversion, only a checkcast to the target's
   		// class.
   		byteCodeOutputStream.checkCast(useClass(compilerCache, m_dataType));
   	}
   }
}
