package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Range;

/**
 * Represents a range expression in an XQuery.
 *
 */
public class RangeExpression extends BinaryExpression {
	
	
	/**
	 * The static type is always xs:integer with occurrence -2, whatever the operands are.
	 */
	public RangeExpression(Sequence lhs, Sequence rhs) {
		super(lhs, rhs);
		setSequenceType(SEQUENCE_TYPE);
	}

	/**
	 * Copies share the same SequenceType object as the source rather than resolving a new one.
	 */
	private RangeExpression(RangeExpression rangeExpression) {
		super(rangeExpression);
		//This class overwrites the inherited m_sequenceType, so it needs to ensure it is preserved...
		m_sequenceType = rangeExpression.m_sequenceType;
	}

	
	/**
	 * See Expression for the contract of this method. In short, this method inlines the operands and then
	 * collapses the range to its lower bound if both bounds are equal literals.
	 */
	public Sequence inline() throws TLException {
		// Operands are inlined first so that folding sees literal bounds produced by inlining.
		super.inline();
		return foldConstants();
	}
	
	
	/**
	 * See Expression for the contract of this method. In short, this method returns the global Id for an
	 * instance of this class.
	 */
	public int getClassId() { 
		return CLASS_ID;
	}
	
	
	/**
	 * See Expression for the contract of this method. A range expression will always invoke some logic, so 
	 * this method alway returns false.
	 */
	public boolean isStatic() { 
		return false; 
	}
	
	
	/**
	 * Resolves the sequence type, increments the reference count of the base references and passes
	 * them on to both operands.
	 */
	public void setBase(
		MetaReferenceSet	baseReferences,
		boolean				invalidate,
		SchemaDefinition		definition,
		Stack				stack
	) throws TLException {
		// Resolution is skipped when no sequence type has been set.
		if( m_sequenceType != null )
			m_sequenceType.resolve();
		
		// The reference count is raised once for this node even though both operands receive the
		// same set.
		if( baseReferences != null )
			baseReferences.incrementRefs();
		
		// Both operands are always passed invalidate = true, regardless of the flag this method
		// received.
		m_lhs.setBase(baseReferences, true, definition, stack);
		m_rhs.setBase(baseReferences, true, definition, stack);
	}
	
	
	/**
	 * See Expression for the contract of this method. In short, this method performs semantic analysis on the AST
	 * for this method and abstractions beneath it in the AST.
	 */
	public final Sequence simplify() throws TLException { 
		// Operands are simplified before their types are checked, so the check sees the reduced
		// forms.
		m_lhs = m_lhs.simplify();
		m_rhs = m_rhs.simplify();
		
		boolean hasErrors = false;
		StaticContext staticContext = StaticContext.getInstance();
		// Each bound is typed as if fn:data were applied; only xs:integer or untyped atomic
		// passes.
		SequenceType lhsSequenceType = m_lhs.getSequenceType().fnDataSequenceType(staticContext, m_lhs.getLexicalValue());
		
		if ( (!lhsSequenceType.matchesItemType(BaseAtomicType.XS_INTEGER)) && 
			  !(lhsSequenceType.matchesItemType(BaseAtomicType.XDT_UNTYPED_ATOMIC)) ) { 
			
			// The error is reported but analysis continues, so a bad right bound is also reported.
			staticContext.error(TypeException.illegalRangeOperand(
				m_lhs.getLexicalValue().toString(), lhsSequenceType.toString()));
			hasErrors = true;
			
		}
		
		SequenceType rhsSequenceType = m_rhs.getSequenceType().fnDataSequenceType(staticContext, m_rhs.getLexicalValue());
		
		if ( (!rhsSequenceType.matchesItemType(BaseAtomicType.XS_INTEGER)) && 
			  !(rhsSequenceType.matchesItemType(BaseAtomicType.XDT_UNTYPED_ATOMIC)) ) { 
			
			staticContext.error(TypeException.illegalRangeOperand(
				m_rhs.getLexicalValue().toString(), rhsSequenceType.toString()));
			hasErrors = true;
			
		}
		
		// fn:data is marked on both operands even when errors were found.
		m_lhs.callFnData();
		m_rhs.callFnData();
		// Folding is skipped on error, because it casts both operands to LiteralExpression.
		return( hasErrors ? this : foldConstants() );
	}
	
	
	/**
	 * See Expression for the contract of this method. In short, this method translates both bounds and adds
	 * a Range provider over them to the supplied executionPlan.
	 */
	public final Provider translate(
		ExecutionPlan	executionPlan,
		Provider			contextStep
	) throws TLException {
		//Translate the lower bound.
		Provider lower= m_lhs.translate(executionPlan, contextStep);
		//Translate the upper bound.
		Provider upper= m_rhs.translate(executionPlan, contextStep);
		//Create a new Range provider over both bounds and return it.
		return (Provider) executionPlan.add( new Range( getLexicalValue(), lower, upper ) );		
	}
	
	
	/**
	 * See Expression for the contract of this method. In short, this returns a copy of this range
	 * expression.
	 */
	public Sequence copy() { 
		return new RangeExpression(this);
	}
	
	
	/**
	 * If both bounds are non-empty literals with equal values, the range consists of the lower bound only.
	 * @return The lower bound if the range collapses, else this expression.
	 * @throws TLException
	 */
	private final Sequence foldConstants() throws TLException {
		// A static operand is assumed to be a LiteralExpression; the cast below relies on it.
		if ( m_lhs.isStatic() ) {
			// Empty bounds are excluded: an empty bound makes the range empty, which must not fold
			// to a literal. Example: 3 to 3 folds to 3.
			if ( m_rhs.isStatic() && 
					(m_lhs.getCount() > 0) &&
					(m_rhs.getCount() > 0) &&
					(((LiteralExpression)m_lhs).getValue().compare( ((LiteralExpression)m_rhs).getValue() ) == 0) ) {
				return( m_lhs );
			}

		}
		
		return( this );
	}
	

	//The unique class identifier for this class. 
	public static final int CLASS_ID= getUniqueClassId();
	//The sequence type for this class.
	private final static SequenceType SEQUENCE_TYPE= new SequenceType(BaseAtomicType.XS_INTEGER, SequenceType.ONE_OR_MORE);
	
}
