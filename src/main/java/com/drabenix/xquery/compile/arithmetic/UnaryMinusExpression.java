/*
 * Compile-time node for unary minus over a single operand, with no right-hand side. simplify()
 * first simplifies the operand and then derives the result type from the operand's atomized type.
 * A static operand is folded into a new literal through Numerics.negate; a non-numeric operand is
 * reported as a type error. translate() adds a Negate step that calls negate reflectively. The
 * binary-operator hooks inherited from ArithmeticExpression get trivial answers here: null
 * dispatch, no scale, and unsupported dates.
 */
package com.drabenix.xquery.compile.arithmetic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArithmeticExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Arithmetic;
import com.drabenix.xquery.plan.physical.Negate;
import com.drabenix.xquery.plan.physical.Provider;

public class UnaryMinusExpression extends ArithmeticExpression
{
	static Class	unaryMinusExpressionClass;
	/**
	 * Class object for Numerics, loaded on the first translate() and reused after that; it is
	 * static, so all instances share it.
	 */
	static Class	numericsClass;

	public UnaryMinusExpression(Sequence lhs)
	{
		// The right side is always null for this node, and simplify() asserts this.
		super(lhs, null);
	}

	private UnaryMinusExpression(UnaryMinusExpression src)
	{
		super(src);
	}

	// doesn't support scale!
	protected final boolean includeScale()
	{
		return false;
	}

	public Sequence simplify() throws TLException
	{
		SequenceType lhsSequenceType;

		assert m_rhs == null : "UnaryMinusExpression::simplify(): rhs is not null.";

		// The operands are simplified before their types and static status are read below, so
		// those checks see the simplified operand.
		simplifySides();

		StaticContext staticContext = StaticContext.getInstance();
		// Whether negation is legal depends on the operand's type after atomization, not on its
		// raw node type.
		lhsSequenceType = m_lhs.getSequenceType().fnDataSequenceType(staticContext, m_lhs.getLexicalValue());
		
		// I wish we could have a default type of "xs:assumed-numeric" for this...
		if (lhsSequenceType.matchesItemType(BaseAtomicType.FS_NUMERIC)
			|| lhsSequenceType.isUntyped()
		)
		{
			// Negation keeps the operand's type, so the result of negating an integer stays an
			// integer; an untyped operand is cast to xs:double, as Numerics has no untyped negate.
			setSequenceType(lhsSequenceType.isUntyped()
							? new SequenceType(BaseAtomicType.XS_DOUBLE, lhsSequenceType.getOccurrenceIndicator())
							: lhsSequenceType);

			// A static operand is treated as a LiteralExpression, and negate writes into a fresh
			// value of the operand's basic type; for example, an xs:integer literal 5 becomes a
			// new literal -5.
			if (m_lhs.isStatic())
			{	
				TypedValue result = TypedValueFactory.typedValueFor(lhsSequenceType.getItemType().getBasicType());
				Numerics.negate((XSNumeric)result, (XSNumeric)((LiteralExpression)m_lhs).getValue());
				return new LiteralExpression(result);
			}
		}
		else
		{
			// The error is reported through the static context and simplification carries on, with
			// xs:double as the fallback type so later stages still see a numeric result.
			staticContext.error(TypeException.illegalArithmeticOperation(getOperatorName(), m_lhs.getLexicalValue().toString(), m_lhs.getSequenceType().toString()));
			setSequenceType(AnalysisTools.atomicSequenceType(TypedValue.XS_DOUBLE));
		}

		return this;
	}

	// Optimization: operations that have no affect (adding 0, etc.) lose the operation
	protected Sequence foldStaticSide(boolean leftIsStatic, TypedValue tv, int typeId)
	{
		boolean collapse = false;

		// A static left side never collapses here; only a static right side can.
		if (leftIsStatic) return this;

		switch (typeId)
		{
			case TypedValue.XS_DOUBLE		:
			case TypedValue.XS_FLOAT		:
				XSNumeric num = (XSNumeric) tv;
				assert !num.isNaN() : "NaN passed to foldStatic!";
				// Only positive zero collapses for double and float, so 0.0 drops the operation
				// while -0.0 keeps it.
				collapse = num.isZero() && !Numerics.isNeg(num);
				break;
			case TypedValue.XS_DECIMAL		:
			case TypedValue.XS_INTEGER		:
				collapse = ((XSNumeric) tv).isZero();
				break;
			// All other types leave collapse false, so the node is kept.
			default	:
		}

		// When collapsing, the node is replaced by its left operand.
		return collapse ? m_lhs : this;
	}

	///////////
	// double
	protected void foldLiterals(XSDouble result, XSDouble lhs, XSDouble rhs)
	{
		assert false; // NEVER!
	}
	
	//////////
	// float
	protected void foldLiterals(XSFloat result, XSFloat lhs, XSFloat rhs)
	{
		// Writes lhs minus rhs into the caller-supplied result of the same type; the decimal and
		// integer overloads below do the same.
		Numerics.subtract(result, lhs, rhs);
	}
	
	/////////
	// decimal
	protected void foldLiterals(XSDecimal result, XSDecimal lhs, XSDecimal rhs)
	{
		Numerics.subtract(result, lhs, rhs);
	}
		
	/////////
	// integer literals
	protected void foldLiterals(XSInteger result, XSInteger lhs, XSInteger rhs)
	{
		Numerics.subtract(result, lhs, rhs);
	}

	///////

	public static final int CLASS_ID = Expression.getUniqueClassId();
	/**
	 * getOperatorName() returns this, so it is the operator text that appears in the type error
	 * raised by simplify().
	 */
	public static final String CLASS_NAME = "-";

	protected String getOperatorName()
	{
		return CLASS_NAME;
	}

	public int getClassId()
	{
		return CLASS_ID;
	}

	protected final Arithmetic.Dispatch useDynamicDispatch()
	{
		// translate() builds its own Negate step, so no arithmetic dispatch is supplied.
		return null;
	}

	protected Arithmetic.Dispatch determineResultType(ItemType lhs, ItemType rhs)
	{
		return null;
	}

	protected final TypedValue foldDates(int lhs, int rhs) throws TLException
	{
		// Date and duration operands have no negation here, so this always throws.
		throw new UnsupportedOperationException();
	}

	public final Provider translate(ExecutionPlan executionPlan, Provider ctxStep) throws TLException
	{
		// The operand is translated first, so the step that feeds Negate already exists in the
		// plan before Negate is added.
		Provider lhs = m_lhs.translate(executionPlan, ctxStep);

		// The runtime step calls Numerics.negate by reflection, typed by the static result type,
		// whose item types, as xs:integer with the xs:decimal it derives from or the xs:double it
		// promotes to, give their common ancestor.
		Negate np =  new Negate(
				getLexicalValue(),
				lhs,
				getSequenceType().getBasicType(),
				numericsClass == null ? (numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")) : numericsClass,
				"negate");
		// The step is added to the plan and also returned, so the parent expression can take it as
		// its input.
		executionPlan.add(np);

		return np;
	}

	public Sequence copy()
	{
   		return new UnaryMinusExpression(this);
	}

	static Class loadClass(String s)
	{
		try
		{
			// A missing class becomes a NoClassDefFoundError, which is unchecked, so callers need
			// no catch.
			return Class.forName(s);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	
}
