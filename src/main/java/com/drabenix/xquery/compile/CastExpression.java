package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Cast;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Treat;

/**
 * Expression representing a cast operation from an operand expression to a
 * specified sequence type.
 */
public class CastExpression extends Expression {

	/** Constant class ID */
	public static final int CLASS_ID = Expression.getUniqueClassId();

	/** True cast operation */
	public static final boolean CAST = true;

	/** False cast operation - just a treat operation */
	public static final boolean TREAT = !CAST;

	/**
	 * Creates a <code>CastExpression</code> representing a cast or a treat from
	 * a value of the desired sequence type.
	 * 
	 * 
	 * @param isCast
	 *            true for an actual cast operation
	 * @param castType
	 *            type to cast to
	 * @param cast
	 *            value to cast
	 */
	public CastExpression(boolean isCast, SequenceType castType, Sequence cast) {
		this(isCast, castType, cast, CharArrayReference.NULL_REFERENCE);
	}

	/**
	 * Creates a <code>CastExpression</code> representing a cast or a treat from
	 * a value of the desired sequence type.
	 * 
	 * 
	 * @param isCast
	 *            true for an actual cast operation
	 * @param castType
	 *            type to cast to
	 * @param cast
	 *            value to cast
	 */
	public CastExpression(boolean isCast, SequenceType castType, Sequence cast, CharArrayReference lexical) {
		this(isCast, castType, cast, lexical, false);
	}

	/**
	 * Creates a <code>CastExpression</code> representing a cast or a treat from
	 * a value of the desired sequence type.
	 * 
	 * 
	 * @param isCast
	 *            true for an actual cast operation
	 * @param castType
	 *            type to cast to
	 * @param cast
	 *            value to cast
	 */
	public CastExpression(boolean isCast, SequenceType castType, Sequence cast, CharArrayReference lexical,
			boolean isTranslationSkipped) {
		super(castType);
		m_isCast = isCast;
		m_cast = cast;

		// A cast always needs a target type and an operand; null for either breaks simplify and
		// translate.
		assert m_sequenceType != null;
		assert m_cast != null;

		m_isTranslationSkipped = isTranslationSkipped;

		setLexicalValue(lexical);
	}

	/**
	 * Copy constructor to perform deep copies.
	 * 
	 * 
	 * @param castExpression
	 *            expression to copy
	 */
	protected CastExpression(CastExpression castExpression) {
		super(castExpression);
		m_cast = castExpression.m_cast != null ? castExpression.m_cast.copy() : null;
		m_isCast = castExpression.m_isCast;
		m_isTranslationSkipped = castExpression.m_isTranslationSkipped;
		m_isSimplified = castExpression.m_isSimplified;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIsUnordered(boolean isUnordered) {
		super.setIsUnordered(isUnordered);
		m_cast.setIsUnordered(isUnordered);
	}

	/***************************************************************************
	 * TLSB interface implementation
	 **************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	public final int getClassId() {
		return CLASS_ID;
	}

	/***************************************************************************
	 * Expression partial interface
	 **************************************************************************/

	/**
	 * {@inheritDoc} A cast expression is never static.
	 */
	public final boolean isStatic() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition definition,
			Stack stack) throws TLException {
		if (m_sequenceType != null) {
			m_sequenceType.resolve();
		}

		m_cast.setBase(baseReferences, invalidate, definition, stack);
	}

	/**
	 * Passes down the actual {@link MetaReferenceSet} of the operand
	 * expression.
	 */
	public MetaReferenceSet getMetaInfo() {
		return m_cast.getMetaInfo();
	}

	/**
	 * Simplifies the expression. If the operand is static, then the cast is
	 * performed and a literal is returned. A treat that needs no check is
	 * replaced by its operand.
	 */
	public Sequence simplify() throws TLException {
		// The operand is simplified first so that the static checks below see a literal where one
		// can be formed.
		m_cast = m_cast.simplify();
		m_isSimplified = true;

		SequenceType fromType = m_cast.getSequenceType();

		// a cast, or an operand with fn:data applied, is typed by its atomized values
		if (m_isCast || m_cast.isFNDataApplied()) {
			fromType = fromType.fnDataSequenceType(StaticContext.getInstance(),
					m_cast.getLexicalValue());
		}

		SequenceType toType = getCastType();

		// A cast from an empty type is not checked here, since an empty operand casts to an empty
		// result.
		if (m_isCast && !fromType.isEmpty() && toType.isNotCastableFrom(fromType)) {
			logStaticError(TypeException.illegalCast(m_cast.getLexicalValue().toString(),
					getSequenceType().toString(), getLexicalValue().toString()));
		}

		// case #1: cast known at compile time
		if (m_isCast && m_cast.isStatic()
				&& (!TypeUtility.castIsDynamic(toType.getBasicType())
						|| AnalysisTools.subClassOf(m_cast.getBasicType(), 48))) {
			// empty sequence produces empty sequence
			if (m_cast.getCount() <= 0) {
				// A static operand with no items casts to the empty sequence.
				return EMPTY;
			}
			// do the cast, or log an error
			else {
				TypedValue tvFrom = ((LiteralExpression) m_cast).getValue();

				try {
					return performStaticCast(toType.getItemType(), tvFrom);
				} catch (TLException tlException) {
					// After a failed static cast the error is logged and the cast stays in the
					// tree, so simplify falls through and returns this.
					logStaticError(TypeException.invalidCast(tvFrom.toString(),
							getSequenceType().toString()));
				}
			}
		}
		// case #2: may or may not be dynamic depending on content and target type
		else if (m_isCast) {
			if (AnalysisTools.notCastable(fromType.getBasicType(), toType.getBasicType())) {
				logStaticError(TypeException.illegalCast(m_cast.getLexicalValue().toString(),
						getSequenceType().toString(), getLexicalValue().toString()));
			}
		}
		// case #3: treat (this can be optimized out)
		else if (fromType == toType || fromType.isDerivedFrom(toType)) {
			int fromOccurrence = fromType.getOccurrenceIndicator();
			int toOccurrence = toType.getOccurrenceIndicator();

			// The treat is dropped when the target occurrence already admits the operand's
			// cardinality: -1 always, -2 if the operand is not optional, -3 if it is never
			// multiple, -4 only when the operand is also -4.
			if (toOccurrence == SequenceType.ZERO_OR_MORE
					|| (toOccurrence == SequenceType.ONE_OR_MORE
							&& !fromType.isOptional())
					|| (toOccurrence == SequenceType.ZERO_OR_ONE
							&& !fromType.mayBeMultiple())
					|| (toOccurrence == SequenceType.EXACTLY_ONE
							&& fromOccurrence == SequenceType.EXACTLY_ONE)) {
				// fn:data told before simplify goes to the operand that stands in for the treat; a
				// case variable's treat stands in with a copy, so the typeswitch's operand stays whole.
				copySharedOperand();
				if (m_fnData) {
					m_cast.callFnData();
				}
				return m_cast;
			}
		}
		// case #4: static treat, or could produce treat error
		else if (fromType.isDerivedFrom(toType)) {
			if (!AnalysisTools.occurrenceRequiresCheck(fromType, toType)) {
				return m_cast;
			}
		} else if (!m_isTranslationSkipped && !toType.isDerivedFrom(fromType)) {
			// Neither type derives from the other, so no value can pass the treat and an error is
			// logged; a case variable's treat logs none, as its case's test decides at run time.
			illegalTreat();
		}

		// An operand that stays under a cast, or under a treat with fn:data applied, is told to
		// atomize; a case variable's treat atomizes a copy, so the typeswitch's operand stays whole.
		if (m_isCast || m_fnData) {
			copySharedOperand();
			delegateFnData();
		}

		return this;
	}

	/**
	 * {@inheritDoc} Translates the operand and adds a Cast or Treat physical
	 * operator on top of it, unless translation is skipped, in which case the
	 * operand's translation is returned.
	 */
	public Provider translate(ExecutionPlan executionPlan, Provider contextStep) throws TLException {
		// When translation is skipped the operand alone does the work, and no Cast or Treat step
		// is added.
		if (m_isTranslationSkipped) {
			return m_cast.translate(executionPlan, contextStep);
		}

		Provider toCast = m_cast.translate(executionPlan, contextStep);
		Provider cast;

		if (m_isCast) {
			cast = new Cast(getLexicalValue(), toCast, getSequenceType());
		} else {
			cast = new Treat(getLexicalValue(), toCast, getSequenceType(), m_cast.isFNDataApplied());
		}

		executionPlan.add(cast);

		return cast;
	}

	/**
	 * Applies fn:data to this expression. A treat, told after its own simplify, hands fn:data on
	 * to its operand; one told before leaves that to simplify, as its operand is not yet
	 * simplified (a UDF argument check inlined for a parameter). One whose translation is skipped (a
	 * typeswitch case variable) shares its operand with the typeswitch's tests, so it atomizes a
	 * copy, and only for an operand of many items, which the variable reads through this treat; a
	 * single item is read in place from the typeswitch's own reader.
	 */
	public void callFnData() throws TLException {
		super.callFnData();
		if (!m_isCast && (m_isTranslationSkipped ? m_cast.getSequenceType().mayBeMultiple() : m_isSimplified)) {
			copySharedOperand();
			delegateFnData();
		}
	}

	/**
	 * Gives a treat whose translation is skipped (a typeswitch case variable) its own copy of the
	 * operand, which it shares with the typeswitch's tests, so that atomizing it leaves theirs whole.
	 */
	private void copySharedOperand() {
		if (m_isTranslationSkipped) {
			m_cast = m_cast.copy();
		}
	}

	/**
	 * Returns whether this is a cast.
	 */
	public final boolean isCast() {
		return m_isCast;
	}

	/**
	 * Returns whether this is a treat.
	 */
	public final boolean isTreat() {
		return !m_isCast;
	}

	/**
	 * {@inheritDoc}
	 */
	public Sequence inline() throws TLException {
		m_cast = m_cast.inline();

		return this;
	}

	/**
	 * Gets the value expression.
	 * 
	 */
	public final Sequence getCastExpression() {
		return m_cast;
	}

	/***************************************************************************
	 * Interface Object implementation
	 **************************************************************************/

	/**
	 * Performs a deep copy.
	 * 
	 * 
	 * @return a copy
	 */
	public Sequence copy() {
		return new CastExpression(this);
	}

	/***************************************************************************
	 * Protected methods
	 **************************************************************************/

	/**
	 * Applies fn:data to the operand. May be overridden by subclasses.
	 * 
	 * @throws TLException
	 */
	protected void delegateFnData() throws TLException {
		m_cast.callFnData();
	}

	/**
	 * Returns the type to cast to. A subclass may override this to substitute
	 * something besides the SequenceType of this expression.
	 * 
	 */
	protected SequenceType getCastType() {
		return getSequenceType();
	}

	/**
	 * Logs an illegal treat error. A subclass may override this to report a
	 * different error.
	 * 
	 * @throws TLException
	 */
	protected void illegalTreat() throws TLException {
		logStaticError(TypeException.illegalTreat(m_cast.getLexicalValue().toString(),
				getCastType().toString(), getLexicalValue().toString()));
	}

	/**
	 * Performs a static cast to a type of TypedValue. A TypedValue of the
	 * destination type is created and the value is cast into it from the
	 * given TypedValue.
	 * 
	 * 
	 * @param itemTypeTo
	 *            result item type
	 * @param tvFrom
	 *            value to cast
	 * 
	 * @return the result
	 */
	public static final LiteralExpression performStaticCast(ItemType itemTypeTo,
			TypedValue tvFrom) throws TLException {
		TypedValue typedValue = TypedValueFactory.typedValueFor(itemTypeTo.getBasicType());

		// A user-defined target is given its restrictions before castFrom, so the cast is checked
		// against them.
		if (itemTypeTo.isUserDefined()) {
			Cast.augment(typedValue, itemTypeTo);
		}

		boolean dynamic = TypeUtility.castIsDynamic(itemTypeTo.getBasicType());

		// Throws TLException when the value cannot be cast; simplify catches this and logs an
		// invalid-cast error.
		typedValue.castFrom(tvFrom);

		return new LiteralExpression(typedValue, itemTypeTo, dynamic);
	}

	/***************************************************************************
	 * Protected data members
	 **************************************************************************/

	/** Value expression to cast */
	protected Sequence m_cast;

	/***************************************************************************
	 * Private data members
	 **************************************************************************/

	/** Flag to easily distinguish cast */
	private boolean m_isCast;

	/** For fn:data whose translation is being performed by the m_cast itself */
	private final boolean m_isTranslationSkipped;

	/** Set by simplify; fn:data told before it is handed on to the operand by simplify */
	private boolean m_isSimplified;

}
