/*
 * Folds fn:sum calls at compile time when the argument is static. An empty argument becomes a zero
 * literal, a single item is returned as it is, and a longer sequence is added up into one new
 * literal. performSummation chooses an adder by the item's basic type, and each adder keeps a
 * running total in one TypedValue. The double, float and duration adders first pass items of
 * another type through attachValueAs, which reuses one scratch literal for the whole loop.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;

/**
 * <code>FNSum</code> represents a shared instance of the
 * fn:sum function.
 */

public class FNSum implements Simplifier
{
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("sum"));
	private static final FNSum INSTANCE = new FNSum();

	public static FNSum getInstance()
	{
		return INSTANCE;
	}

	private FNSum() { }

	public Sequence simplify(ArgumentList arguments) throws TLException
	{
		assert arguments.getCount() == 1 : "FNSum::simplify(): arguments count != 1.";
		Sequence argument = arguments.argumentAt(0);

		// An empty argument maps to the shared zero literal, a static one is summed by its item's
		// basic type, and any other argument gives null.
		if (argument == Expression.EMPTY)
			return LiteralExpression.ZERO_POINT_ZERO_E_ZERO;
		else
			return argument.isStatic() ? performSummation(argument, argument.getSequenceType().getItemType().getBasicType()) : null;
	}

	/**
	 * With expr null this builds a fresh TypedValue of datatype and wraps it in a new
	 * LiteralExpression. Otherwise it attaches value to expr's own TypedValue and returns expr, so
	 * a caller that passes back its previous result reuses one scratch literal.
	 */
	private static LiteralExpression attachValueAs(TypedValue value, int datatype, LiteralExpression expr)
	{
		TypedValue temp = (expr == null) ? TypedValueFactory.typedValueFor(datatype) : expr.getValue();
		temp.attach(value);

		return (expr == null) ? (new LiteralExpression(temp)) : expr;
	}

	protected static LiteralExpression performSummation(Sequence sum, int basicType)
	{
		// type 4 is summed as a double (type 18)
		if (basicType == 4)
			basicType = TypedValue.XS_DOUBLE;
		// Created after the remapping above, so type 4 gets a double accumulator.
		TypedValue value = TypedValueFactory.typedValueFor(basicType);

		assert sum != null : "FNSum::performSummation(): sum is null.";
		assert value != null : "FNSum::performSummation(): result is null.";

		// A one-item static sequence already is its sum, so no new literal is built. Items are
		// cast to LiteralExpression here and below, so a static sequence must hold literals.
		if (sum.getCount() == 1)
			return ((LiteralExpression)sum);
		
		// The decimal test comes first and checks conformance rather than equality, so any type
		// conforming to xs:decimal takes the decimal path; for items 1, 2 and 3 the total goes 0,
		// 1, 3, 6.
		if (AnalysisTools.conformDataType(basicType, TypedValue.XS_DECIMAL))
			performDecimalSummation(value, sum);
		else if (basicType == TypedValue.XS_DOUBLE)
			performDoubleSummation(value, sum);
		else if (basicType == TypedValue.XS_FLOAT)
			performFloatSummation(value, sum);
		else if (basicType == TypedValue.XDT_DAY_TIME_DURATION)
			performDayTimeDurationSummation(value, sum);
		else if (basicType == TypedValue.XDT_YEAR_MONTH_DURATION)
			performYearMonthDurationSummation(value, sum);
		else assert false : "FNSum::performSummation(): illegal data type.";

		return new LiteralExpression(value);
	}

	private static void performDecimalSummation(TypedValue result, Sequence sum)
	{
		result.attach(XSDecimal.ZERO, 0, XSDecimal.ZERO.length);
		int length = sum.getCount();

		// Passing result as both target and first operand keeps the running total in result.
		for (int i = 0; i < length; i++)
			Numerics.add((XSDecimal)result, (XSDecimal)result, (XSDecimal)((LiteralExpression)sum.itemAt(i)).getValue());
	}

	private static void performDoubleSummation(TypedValue result, Sequence sum)
	{
		result.attach(XSDecimal.ZERO_POINT_ZERO, 0, XSDecimal.ZERO_POINT_ZERO.length);
		int length = sum.getCount();
		LiteralExpression temp = null;

		for (int i = 0; i < length; i++)
		{
			LiteralExpression expr = (LiteralExpression)sum.itemAt(i);
			// An item that does not match xs:double is attached as a double to the scratch literal
			// before adding; that value is used at once, since the next such item overwrites it.
			if (!(expr.getSequenceType().matchesItemType(BaseAtomicType.XS_DOUBLE)))
				expr = temp = attachValueAs(expr.getValue(), TypedValue.XS_DOUBLE, temp);
			Numerics.add((XSDouble)result, (XSDouble)result, (XSDouble)expr.getValue());
		}
	}

	private static void performFloatSummation(TypedValue result, Sequence sum)
	{
		result.attach(XSDecimal.ZERO, 0, XSDecimal.ZERO.length);
		int length = sum.getCount();
		LiteralExpression temp = null;

		for (int i = 0; i < length; i++)
		{
			LiteralExpression expr = (LiteralExpression)sum.itemAt(i);
			// Same conversion as the double path, with xs:float as the target type.
			if (!(expr.getSequenceType().matchesItemType(BaseAtomicType.XS_FLOAT)))
				expr = temp = attachValueAs(expr.getValue(), TypedValue.XS_FLOAT, temp);
			Numerics.add((XSFloat)result, (XSFloat)result, (XSFloat)expr.getValue());
		}
	}

	/**
	 * Adds dayTimeDuration items into result with Dates.add, first attaching any item of another
	 * type to the reused scratch literal.
	 */
	private static void performDayTimeDurationSummation(TypedValue result, Sequence sum)
	{
		int length = sum.getCount();
		LiteralExpression temp = null;

		for (int i = 0; i < length; i++)
		{
			LiteralExpression expr = (LiteralExpression)sum.itemAt(i);
			if (!(expr.getSequenceType().matchesItemType(BaseAtomicType.XDT_DAY_TIME_DURATION)))
				expr = temp = attachValueAs(expr.getValue(), TypedValue.XDT_DAY_TIME_DURATION, temp);
			Dates.add((XSDayTimeDuration)result, (XSDayTimeDuration)result, (XSDayTimeDuration)expr.getValue());
		}
	}

	/**
	 * Year-month counterpart of the day-time duration loop, with the same scratch-literal reuse.
	 */
	private static void performYearMonthDurationSummation(TypedValue result, Sequence sum)
	{
		int length = sum.getCount();
		LiteralExpression temp = null;

		for (int i = 0; i < length; i++)
		{
			LiteralExpression expr = (LiteralExpression)sum.itemAt(i);
			if (!(expr.getSequenceType().matchesItemType(BaseAtomicType.XDT_YEAR_MONTH_DURATION)))
				expr = temp = attachValueAs(expr.getValue(), TypedValue.XDT_YEAR_MONTH_DURATION, temp);
			Dates.add((XSYearMonthDuration)result, (XSYearMonthDuration)result, (XSYearMonthDuration)expr.getValue());
		}
	}
}
