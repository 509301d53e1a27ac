/*
 * Computes the XQuery-style sum, max, min and avg aggregates over an InputSequence, writing the
 * answer into a caller-supplied TypedValue whose type id picks the arithmetic or comparison to
 * use. The public overloads pass their arguments to one of four private workers; the typed
 * overloads only cast what the worker returns. Each worker reads the sequence's current item
 * before calling next(), so callers must hand over a sequence already positioned on its first
 * item. The first item seeds the result after untyped data is promoted to xs:double, and the loop
 * then folds in the remaining items. Operands of the wrong type go to DynamicUtility.log, a NaN
 * stops the scan early, and result types with no matching branch make the loop throw
 * UnsupportedOperationException.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.io.InputSequence;

/**
 * Has no fields, so the static methods share nothing between calls except the result and operands
 * objects the caller passes in.
 */
public class Aggregates {
	/**
	 * Seeds result from the first operand, then adds each later operand into result in place and
	 * returns it. For an empty sequence it returns emptyResult when one is given, and otherwise a
	 * zeroed result.
	 */
	private static final TypedValue sumInternal(
		TypedValue result,
		InputSequence operands,
		TypedValue emptyResult)
		throws TLException {

		// This is the current item, read before any next(). An empty value here is treated as an
		// empty sequence.
		TypedValue temp = operands.getTypedValue();
		int resultType = result.getTypeId();
		if (temp.isEmpty()) {
			// A result type that is neither numeric nor a duration comes back unchanged from this
			// branch, since none of the zeroing cases match it.
			if (emptyResult == null) {
				// Without an explicit empty result, the sum of an empty sequence is zero.

				if (AnalysisTools.isNumeric(resultType)) {
					((XSNumeric) result).assumeZero();
				}

				// xdt:dayTimeDuration
				else if(resultType == TypedValue.XDT_DAY_TIME_DURATION)
					((XSDayTimeDuration) result).assumeZero();

				// xdt:yearMonthDuration
				else if(resultType == TypedValue.XDT_YEAR_MONTH_DURATION)
					((XSYearMonthDuration) result).assumeZero();
			}
			
			else return emptyResult;
			
			return result;
		}

		// 18 is xs:double.
		TypedValue untyped = TypedValueFactory.typedValueFor(TypedValue.XS_DOUBLE);
		// untyped is one xs:double holder reused for every untyped operand, so each cast value
		// must be used before the next cast overwrites it.
		int operandType = temp.getTypeId();

		// Untyped data is promoted to xs:double.
		if (AnalysisTools.isUntyped(operandType)) {
			untyped.castFrom(temp);
			temp = untyped;
		}
		
		// The operand is accepted only when the common ancestor of its type and resultType is
		// resultType itself. Otherwise the mismatch is passed to DynamicUtility.log and result is
		// not seeded; if that call returns, the loop still runs on the result's prior contents.
		if (resultType != AnalysisTools.lowestCommonAncestor(temp.getTypeId(), resultType)) {
			DynamicUtility.log(
				1,
				TypeException.invalidArgumentToAggregateFunction(
					((CharSequence) result.getTypeName()).toString(),
					((CharSequence) temp.getTypeName()).toString()));
		}
		else {
			// Handle a special case.
			if (AnalysisTools.isNumeric(resultType) && ((XSNumeric) temp).isNaN()) {
				// For the first item, any numeric result type stops at a NaN. Inside the loop,
				// only xs:double and xs:float results do.
				result.attach(XSNumeric.NAN_LIT, 0, XSNumeric.NAN_LIT.length);
				return result;
			}

			// From here on, result holds the running total, and each later operand is added onto
			// it.
			result.attach(temp);
		}

		// The loop ends only when next() reports no further item, or through the NaN return or the
		// exception below.
		for (;;) {
			if (!operands.next()) {
				break;
			}

			temp = operands.getTypedValue();
			operandType = temp.getTypeId();

			// Untyped data is promoted to xs:double.
			if (AnalysisTools.isUntyped(operandType)) {
				untyped.castFrom(temp);
				temp = untyped;
			}
			
			// Year-month durations require an exact type-id match with no widening. A mismatched
			// item is logged and left out of the total.
			if (resultType == TypedValue.XDT_YEAR_MONTH_DURATION) {
				if (resultType != temp.getTypeId()) { 
					DynamicUtility.log(
							1,
							TypeException.invalidArgumentToAggregateFunction(
								((CharSequence) result.getTypeName()).toString(),
								((CharSequence) temp.getTypeName()).toString()));

					continue;					
				}

				// result is passed as both the target and the left operand, so the total
				// accumulates without a separate holder.
				Dates.add((XSYearMonthDuration)result, (XSYearMonthDuration)result, (XSYearMonthDuration)temp);
				continue;
			}
			
			// Day-time durations follow the same exact-match rule as year-month durations above.
			if (resultType == TypedValue.XDT_DAY_TIME_DURATION) {
				if (resultType != temp.getTypeId()) { 
					DynamicUtility.log(
							1,
							TypeException.invalidArgumentToAggregateFunction(
								((CharSequence) result.getTypeName()).toString(),
								((CharSequence) temp.getTypeName()).toString()));

					continue;					
				}
				
				Dates.add((XSDayTimeDuration)result, (XSDayTimeDuration)result, (XSDayTimeDuration)temp);
				continue;
			}
			

			if (AnalysisTools.isNumeric(resultType)) {
				// As soon as one value is NaN, and it's a double or a float,
				// the result is NaN.
				if ((resultType == TypedValue.XS_DOUBLE || resultType == TypedValue.XS_FLOAT) && ((XSNumeric) temp).isNaN()) {
					// NAN_LIT replaces the partial total, and the rest of the sequence is left
					// unread.
					result.attach(XSNumeric.NAN_LIT, 0, XSNumeric.NAN_LIT.length);
					return result;
				}

				// Example: an xs:integer result seeded with 1, followed by operands 2 and 3,
				// passes this test twice and ends at 6. An operand whose type does not widen to
				// resultType is logged and skipped.
				if (resultType != AnalysisTools.lowestCommonAncestor(temp.getTypeId(), resultType)) {
					DynamicUtility.log(
						1,
						TypeException.invalidArgumentToAggregateFunction(
							((CharSequence) result.getTypeName()).toString(),
							((CharSequence) temp.getTypeName()).toString()));
				}
				else {
					addNumerics(result, temp);
				}

				continue;
			}

			// Any other result type reaches this line only when there is a second item. A one-item
			// sequence of, say, strings returns the attached first value without throwing.
			throw new UnsupportedOperationException("invalid typed value");
		}

		return result;
	}

	/**
	 * With no emptyResult, an empty sequence yields a zero of the result's numeric or duration
	 * type.
	 */
	public static TypedValue sum(TypedValue result, InputSequence operands) throws TLException {
		return sumInternal(result, operands, null);
	}

	/**
	 * A non-null emptyResult is itself the return value for an empty sequence, and result is left
	 * untouched in that case.
	 */
	public static TypedValue sum(TypedValue result, InputSequence operands, TypedValue emptyResult) throws TLException {
		return sumInternal(result, operands, emptyResult);
	}

	public static XSDouble sum(XSDouble result, InputSequence operands) throws TLException {
		// The cast holds because sumInternal returns result unless emptyResult is used.
		return (XSDouble) sumInternal(result, operands, null);
	}

	public static XSFloat sum(XSFloat result, InputSequence operands) throws TLException {
		return (XSFloat) sumInternal(result, operands, null);
	}

	public static XSDecimal sum(XSDecimal result, InputSequence operands) throws TLException {
		return (XSDecimal) sumInternal(result, operands, null);
	}

	public static XSInteger sum(XSInteger result, InputSequence operands) throws TLException {
		return (XSInteger) sumInternal(result, operands, null);
	}

	public static XSDouble sum(XSDouble result, InputSequence operands, TypedValue emptyResult) throws TLException {
		// For an empty sequence this returns emptyResult cast to XSDouble, so a non-null
		// emptyResult of another class would throw ClassCastException. The same rule holds for the
		// sibling typed emptyResult overloads.
		return (XSDouble) sumInternal(result, operands, emptyResult);
	}

	public static XSFloat sum(XSFloat result, InputSequence operands, TypedValue emptyResult) throws TLException {
		return (XSFloat) sumInternal(result, operands, emptyResult);
	}

	public static XSDecimal sum(XSDecimal result, InputSequence operands, TypedValue emptyResult) throws TLException {
		return (XSDecimal) sumInternal(result, operands, emptyResult);
	}

	public static XSInteger sum(XSInteger result, InputSequence operands, TypedValue emptyResult) throws TLException {
		return (XSInteger) sumInternal(result, operands, emptyResult);
	}

	public static XSYearMonthDuration sum(XSYearMonthDuration result, InputSequence operands) throws TLException {
		return (XSYearMonthDuration) sumInternal(result, operands, null);
	}

	public static XSDayTimeDuration sum(XSDayTimeDuration result, InputSequence operands) throws TLException {
		return (XSDayTimeDuration) sumInternal(result, operands, null);
	}

	public static XSYearMonthDuration sum(XSYearMonthDuration result, InputSequence operands, TypedValue emptyResult) throws TLException {
		return (XSYearMonthDuration) sumInternal(result, operands, emptyResult);
	}

	public static XSDayTimeDuration sum(XSDayTimeDuration result, InputSequence operands, TypedValue emptyResult) throws TLException {
		return (XSDayTimeDuration) sumInternal(result, operands, emptyResult);
	}

	/**
	 * Keeps the largest operand seen so far in result. Each later operand is staged in candidate2,
	 * compared against result, and attached to result when it is strictly greater.
	 */
	private static final TypedValue maxInternal(TypedValue result, InputSequence operands, XSString collationURI) 
	throws TLException {
		// These assertions are checked only when the JVM runs with assertions enabled; otherwise a
		// null argument fails at its first use below.
		assert result != null
			: "Aggregates::maxInternal(): result is null.";
		
		assert operands != null
			: "Aggregates::maxInternal(): operands is null.";

		// As in sumInternal, the sequence must already sit on its first item, and an empty
		// sequence empties result.
		TypedValue candidate1 = operands.getTypedValue();
		if (candidate1.isEmpty()) {
			result.makeEmpty();
			return result;
		}

		int resultType = result.getTypeId();
		// candidate2 has the result's own type and serves as the holder for every later operand,
		// both for untyped casts and for comparisons.
		TypedValue candidate2 = TypedValueFactory.typedValueFor(resultType);

		// Only the first item uses this xs:double holder; later untyped items are cast to the
		// result type through candidate2 instead.
		TypedValue untyped = TypedValueFactory.typedValueFor(TypedValue.XS_DOUBLE);
		int operandType = candidate1.getTypeId();

		// Untyped data is promoted to xs:double.
		if (AnalysisTools.isUntyped(operandType)) {
			untyped.castFrom(candidate1);
			candidate1 = untyped;
		}

		operandType = candidate1.getTypeId();
		// The first operand passes this check only if its type widens to resultType. When it
		// fails, result keeps its prior contents as the starting maximum.
		if (resultType != AnalysisTools.lowestCommonAncestor(operandType, resultType)) {
			DynamicUtility.log(
				1,
				TypeException.invalidArgumentToAggregateFunction(
					((CharSequence) result.getTypeName()).toString(),
					((CharSequence) candidate1.getTypeName()).toString()));
		}
		else {
			// Handle a special case.
			if (AnalysisTools.isNumeric(resultType) && ((XSNumeric) candidate1).isNaN()) {
				result.attach(XSNumeric.NAN_LIT, 0, XSNumeric.NAN_LIT.length);
				return result;
			}

			result.attach(candidate1);
		}

		// Each branch below sets comparisonResult as the comparison of result against candidate2;
		// the update after the branches reads it.
		int comparisonResult = 0;
		while (operands.next()) {
			candidate1 = operands.getTypedValue();
			operandType = candidate1.getTypeId();

			// Untyped data is cast to the result type.
			if (AnalysisTools.isUntyped(operandType)) {
				// Unlike the first item, later untyped items are cast to the result type. With an
				// xs:integer result, for example, an untyped later item becomes xs:integer, while
				// an untyped first item would have become xs:double.
				candidate2.castFrom(candidate1);
				candidate1 = candidate2;
			}
			
			if (resultType == TypedValue.XDT_YEAR_MONTH_DURATION) {
				if (candidate1.getTypeId() != resultType) { 
					DynamicUtility.log(
							1,
							TypeException.invalidArgumentToAggregateFunction(
								((CharSequence) result.getTypeName()).toString(),
								((CharSequence) candidate1.getTypeName()).toString()));					
				}
				
				else candidate2.attach(candidate1);
				
				// When the types match, candidate2 now holds the operand, and Dates.compare orders
				// the running maximum against it.
				comparisonResult = Dates.compare((XSYearMonthDuration)result, (XSYearMonthDuration)candidate2);
			}
			
			else if(resultType == TypedValue.XDT_DAY_TIME_DURATION) {
				if (candidate1.getTypeId() != resultType) { 
					DynamicUtility.log(
							1,
							TypeException.invalidArgumentToAggregateFunction(
								((CharSequence) result.getTypeName()).toString(),
								((CharSequence) candidate1.getTypeName()).toString()));					
				}
				
				else candidate2.attach(candidate1);	
				
				comparisonResult = Dates.compare((XSDayTimeDuration)result, (XSDayTimeDuration)candidate2);
			}
			
			else if (AnalysisTools.isNumeric(resultType)) { 
				// As soon as one value is NaN, and it's a double or a float,
				// the result is NaN.
				if ((resultType == TypedValue.XS_DOUBLE || resultType == TypedValue.XS_FLOAT)
					&& ((XSNumeric) candidate1).isNaN()) {
					result.attach(XSNumeric.NAN_LIT, 0, XSNumeric.NAN_LIT.length);
					return result;
				}

				// A numeric operand whose type does not widen to resultType is logged and skipped
				// by the continue below, so comparisonResult is never computed for it.
				if (resultType != AnalysisTools.lowestCommonAncestor(candidate1.getTypeId(), resultType)) {
					DynamicUtility.log(
						1,
						TypeException.invalidArgumentToAggregateFunction(
							((CharSequence) result.getTypeName()).toString(),
							((CharSequence) candidate1.getTypeName()).toString()));
					continue;
				}
				else {
					candidate2.attach(candidate1);
				}
				
				comparisonResult = Numerics.compare((XSNumeric)result, (XSNumeric)candidate2);
			}
			
			// 48 is xs:string.
			else if (AnalysisTools.conformDataType(resultType, 48)) {
				// The operand must itself conform to xs:string as well, not just the result type.
				if (!AnalysisTools.conformDataType(candidate1.getTypeId(), 48)) {
					DynamicUtility.log(
						1,
						TypeException.invalidArgumentToAggregateFunction(
							((CharSequence) result.getTypeName()).toString(),
							((CharSequence) candidate1.getTypeName()).toString()));
				}
				else {
					candidate2.attach(candidate1);
				}
				
				comparisonResult = Strings.compare((XSString)result, (XSString)candidate2);
			}
			
			// xs:date (14), xs:dateTime (15) and xs:time (49) compare by the instants they start at.
			else if (resultType == TypedValue.XS_DATE || resultType == TypedValue.XS_DATE_TIME || resultType == TypedValue.XS_TIME) {
				// Dates, dateTimes and times are attached without a type check and compared
				// through the value's own compare method.
				candidate2.attach(candidate1);
				comparisonResult = result.compare(candidate2);
			}
			
			else {
				// Durations, numerics, strings and the three date/time types are handled above;
				// any other result type throws on the second item.
				throw new UnsupportedOperationException("invalid typed value");
			}
			
			// Only a strictly greater operand replaces the maximum, so ties keep the earlier
			// value. For example, with 3, 5, 5 the result becomes 5 at the second item and is kept
			// at the third.
			if (comparisonResult < 0) result.attach(candidate2);
		}

		return result;
	}

	/**
	 * Passes a null collation to maxInternal.
	 */
	public static TypedValue max(TypedValue result, InputSequence operands) throws TLException {
		return maxInternal(result, operands, null);
	}
	
	public static TypedValue max(TypedValue result, InputSequence operands, XSString collationURI) throws TLException {
		return maxInternal(result, operands, collationURI);
	}

	public static XSDouble max(XSDouble result, InputSequence operands) throws TLException {
		return (XSDouble) maxInternal(result, operands, null);
	}

	public static XSFloat max(XSFloat result, InputSequence operands) throws TLException {
		return (XSFloat) maxInternal(result, operands, null);
	}

	public static XSDecimal max(XSDecimal result, InputSequence operands) throws TLException {
		return (XSDecimal) maxInternal(result, operands, null);
	}

	public static XSInteger max(XSInteger result, InputSequence operands) throws TLException {
		return (XSInteger) maxInternal(result, operands, null);
	}
	
	public static XSDouble max(XSDouble result, InputSequence operands, XSString collationURI) throws TLException {
		return (XSDouble) maxInternal(result, operands, collationURI);
	}
	
	public static XSFloat max(XSFloat result, InputSequence operands, XSString collationURI) throws TLException {
		return (XSFloat) maxInternal(result, operands, collationURI);
	}

	public static XSDecimal max(XSDecimal result, InputSequence operands, XSString collationURI) throws TLException {
		return (XSDecimal) maxInternal(result, operands, collationURI);
	}

	public static XSInteger max(XSInteger result, InputSequence operands, XSString collationURI) throws TLException {
		return (XSInteger) maxInternal(result, operands, collationURI);
	}
	
	public static XSYearMonthDuration max(XSYearMonthDuration result, InputSequence operands) throws TLException {
		return (XSYearMonthDuration) maxInternal(result, operands, null);
	}
	
	public static XSDayTimeDuration max(XSDayTimeDuration result, InputSequence operands) throws TLException {
		return (XSDayTimeDuration) maxInternal(result, operands, null);
	}

	public static XSYearMonthDuration max(XSYearMonthDuration result, InputSequence operands, XSString collationURI) 
	throws TLException {
		return (XSYearMonthDuration) maxInternal(result, operands, collationURI);
	}

	public static XSDayTimeDuration max(XSDayTimeDuration result, InputSequence operands, XSString collationURI) 
	throws TLException {
		return (XSDayTimeDuration) maxInternal(result, operands, collationURI);
	}

	public static XSString max(XSString result, InputSequence operands) throws TLException {
		return (XSString) maxInternal(result, operands, null);
	}

	public static XSString max(XSString result, InputSequence operands, XSString collationURI) throws TLException {
		return (XSString) maxInternal(result, operands, collationURI);
	}

	/** Returns the largest xs:dateTime of the operands, or empties result when there are none. */
	public static XSDateTime max(XSDateTime result, InputSequence operands) throws TLException {
		return (XSDateTime) maxInternal(result, operands, null);
	}

	/** Returns the largest xs:date of the operands, or empties result when there are none. */
	public static XSDate max(XSDate result, InputSequence operands) throws TLException {
		return (XSDate) maxInternal(result, operands, null);
	}

	/** Returns the largest xs:time of the operands, or empties result when there are none. */
	public static XSTime max(XSTime result, InputSequence operands) throws TLException {
		return (XSTime) maxInternal(result, operands, null);
	}
	
	/**
	 * Mirrors maxInternal step for step, including the casts and type checks, but replaces the
	 * kept value only when the new operand is strictly smaller, and has no argument assertions.
	 */
	private static final TypedValue minInternal(TypedValue result, InputSequence operands, XSString collationURI) 
	throws TLException {
		// The sequence must be positioned on its first item; an empty value here empties result
		// and ends the call.
		TypedValue candidate1 = operands.getTypedValue();
		
		if (candidate1.isEmpty()) {
			result.makeEmpty();
			return result;
		}

		int resultType = result.getTypeId();
		TypedValue candidate2 = TypedValueFactory.typedValueFor(resultType);

		TypedValue untyped = TypedValueFactory.typedValueFor(TypedValue.XS_DOUBLE);
		int operandType = candidate1.getTypeId();

		// Untyped data is promoted to xs:double.
		if (AnalysisTools.isUntyped(operandType)) {
			untyped.castFrom(candidate1);
			candidate1 = untyped;
		}

		operandType = candidate1.getTypeId();
		if (resultType != AnalysisTools.lowestCommonAncestor(operandType, resultType)) {
			DynamicUtility.log(
				1,
				TypeException.invalidArgumentToAggregateFunction(
					((CharSequence) result.getTypeName()).toString(),
					((CharSequence) candidate1.getTypeName()).toString()));
		}
		else {
			// Handle a special case.
			if (AnalysisTools.isNumeric(resultType) && ((XSNumeric) candidate1).isNaN()) {
				result.attach(XSNumeric.NAN_LIT, 0, XSNumeric.NAN_LIT.length);
				return result;
			}

			result.attach(candidate1);
		}

		int comparisonResult = 0;
		while (operands.next()) {
			candidate1 = operands.getTypedValue();
			operandType = candidate1.getTypeId();

			// Untyped data is cast to the result type.
			if (AnalysisTools.isUntyped(operandType)) {
				// Later untyped items are cast to the result type through candidate2, whereas an
				// untyped first item is promoted to xs:double.
				candidate2.castFrom(candidate1);
				candidate1 = candidate2;
			}
			
			if (resultType == TypedValue.XDT_YEAR_MONTH_DURATION) {
				if (candidate1.getTypeId() != resultType) { 
					DynamicUtility.log(
							1,
							TypeException.invalidArgumentToAggregateFunction(
								((CharSequence) result.getTypeName()).toString(),
								((CharSequence) candidate1.getTypeName()).toString()));					
				}
				
				else candidate2.attach(candidate1);
				
				comparisonResult = Dates.compare((XSYearMonthDuration)result, (XSYearMonthDuration)candidate2);
			}
			
			else if(resultType == TypedValue.XDT_DAY_TIME_DURATION) {
				if (candidate1.getTypeId() != resultType) { 
					DynamicUtility.log(
							1,
							TypeException.invalidArgumentToAggregateFunction(
								((CharSequence) result.getTypeName()).toString(),
								((CharSequence) candidate1.getTypeName()).toString()));					
				}
				
				else candidate2.attach(candidate1);	
				
				comparisonResult = Dates.compare((XSDayTimeDuration)result, (XSDayTimeDuration)candidate2);
			}
			
			else if (AnalysisTools.isNumeric(resultType)) { 
				// As soon as one value is NaN, and it's a double or a float, the result is NaN.
				if ((resultType == TypedValue.XS_DOUBLE || resultType == TypedValue.XS_FLOAT)
					&& ((XSNumeric) candidate1).isNaN()) {
					result.attach(XSNumeric.NAN_LIT, 0, XSNumeric.NAN_LIT.length);
					return result;
				}

				// A numeric operand that does not widen to resultType is logged and skipped
				// without comparing.
				if (resultType != AnalysisTools.lowestCommonAncestor(candidate1.getTypeId(), resultType)) {
					DynamicUtility.log(
						1,
						TypeException.invalidArgumentToAggregateFunction(
							((CharSequence) result.getTypeName()).toString(),
							((CharSequence) candidate1.getTypeName()).toString()));
					continue;
				}
				else {
					candidate2.attach(candidate1);
				}
				
				comparisonResult = Numerics.compare((XSNumeric)result, (XSNumeric)candidate2);
			}
			
			// 48 is xs:string.
			else if (AnalysisTools.conformDataType(resultType, 48)) {
				if (!AnalysisTools.conformDataType(candidate1.getTypeId(), 48)) {
					DynamicUtility.log(
						1,
						TypeException.invalidArgumentToAggregateFunction(
							((CharSequence) result.getTypeName()).toString(),
							((CharSequence) candidate1.getTypeName()).toString()));
				}
				else {
					candidate2.attach(candidate1);
				}
				
				comparisonResult = Strings.compare((XSString)result, (XSString)candidate2);
			}
			
			// xs:date (14), xs:dateTime (15) and xs:time (49) compare by the instants they start at.
			else if (resultType == TypedValue.XS_DATE || resultType == TypedValue.XS_DATE_TIME || resultType == TypedValue.XS_TIME) {
				candidate2.attach(candidate1);
				comparisonResult = result.compare(candidate2);
			}
			
			else {
				throw new UnsupportedOperationException("invalid typed value");
			}
			
			// A positive comparison means the running value is larger, so candidate2 becomes the
			// new minimum. For example, with 4, 2, 2 the result becomes 2 at the second item and
			// stays there, since the tie at the third item does not replace it.
			if (comparisonResult > 0) result.attach(candidate2);
		}

		return result;
	}

	/**
	 * Passes a null collation to minInternal.
	 */
	public static TypedValue min(TypedValue result, InputSequence operands) throws TLException {
		return minInternal(result, operands, null);
	}
	
	public static TypedValue min(TypedValue result, InputSequence operands, XSString collationURI) throws TLException {
		return minInternal(result, operands, collationURI);
	}

	public static XSDouble min(XSDouble result, InputSequence operands) throws TLException {
		return (XSDouble) minInternal(result, operands, null);
	}

	public static XSFloat min(XSFloat result, InputSequence operands) throws TLException {
		return (XSFloat) minInternal(result, operands, null);
	}

	public static XSDecimal min(XSDecimal result, InputSequence operands) throws TLException {
		return (XSDecimal) minInternal(result, operands, null);
	}

	public static XSInteger min(XSInteger result, InputSequence operands) throws TLException {
		return (XSInteger) minInternal(result, operands, null);
	}
	
	public static XSDouble min(XSDouble result, InputSequence operands, XSString collationURI) throws TLException {
		return (XSDouble) minInternal(result, operands, collationURI);
	}
	
	public static XSFloat min(XSFloat result, InputSequence operands, XSString collationURI) throws TLException {
		return (XSFloat) minInternal(result, operands, collationURI);
	}

	public static XSDecimal min(XSDecimal result, InputSequence operands, XSString collationURI) throws TLException {
		return (XSDecimal) minInternal(result, operands, collationURI);
	}

	public static XSInteger min(XSInteger result, InputSequence operands, XSString collationURI) throws TLException {
		return (XSInteger) minInternal(result, operands, collationURI);
	}
	
	public static XSYearMonthDuration min(XSYearMonthDuration result, InputSequence operands) throws TLException {
		return (XSYearMonthDuration) minInternal(result, operands, null);
	}
	
	public static XSDayTimeDuration min(XSDayTimeDuration result, InputSequence operands) throws TLException {
		return (XSDayTimeDuration) minInternal(result, operands, null);
	}

	public static XSYearMonthDuration min(XSYearMonthDuration result, InputSequence operands, XSString collationURI) 
	throws TLException {
		return (XSYearMonthDuration) minInternal(result, operands, collationURI);
	}

	public static XSDayTimeDuration min(XSDayTimeDuration result, InputSequence operands, XSString collationURI) 
	throws TLException {
		return (XSDayTimeDuration) minInternal(result, operands, collationURI);
	}

	public static XSString min(XSString result, InputSequence operands) throws TLException {
		return (XSString) minInternal(result, operands, null);
	}

	public static XSString min(XSString result, InputSequence operands, XSString collationURI) throws TLException {
		return (XSString) minInternal(result, operands, collationURI);
	}

	/** Returns the smallest xs:dateTime of the operands, or empties result when there are none. */
	public static XSDateTime min(XSDateTime result, InputSequence operands) throws TLException {
		return (XSDateTime) minInternal(result, operands, null);
	}

	/** Returns the smallest xs:date of the operands, or empties result when there are none. */
	public static XSDate min(XSDate result, InputSequence operands) throws TLException {
		return (XSDate) minInternal(result, operands, null);
	}

	/** Returns the smallest xs:time of the operands, or empties result when there are none. */
	public static XSTime min(XSTime result, InputSequence operands) throws TLException {
		return (XSTime) minInternal(result, operands, null);
	}
	
	/**
	 * Adds the accepted operands into result the same way sumInternal does while counting them in
	 * n, then divides result by n in place. An empty sequence empties result instead of returning
	 * zero.
	 */
	private static final TypedValue avgInternal(TypedValue result, InputSequence operands)
	throws TLException {		
		
		// The precision setting comes from the DynamicContext singleton, and the duration
		// divisions at the end use it.
		int significantDigits = DynamicContext.getInstance().getSignificantDigits();
		
		TypedValue candidate = operands.getTypedValue();
		if (candidate.isEmpty()) {
			result.makeEmpty();
			return result;
		}

		int resultType = result.getTypeId();
		// This is an xs:double holder reused for every untyped operand, as in sumInternal.
		TypedValue candidate2 = TypedValueFactory.typedValueFor(TypedValue.XS_DOUBLE);
	
		// Number of values read; the sum is divided by it at the end.

		int n = 1;

		int operandType = candidate.getTypeId();

		// Untyped data is promoted to xs:double.
		if (AnalysisTools.isUntyped(operandType)) {
			candidate2.castFrom(candidate);
			candidate = candidate2;
		}

		// Uses the lowest common ancestor test, as sum and max do, so a type that widens to the
		// result type is taken.
		if (resultType != AnalysisTools.lowestCommonAncestor(candidate.getTypeId(), resultType)) {
			DynamicUtility.log(
				1,
				TypeException.invalidArgumentToAggregateFunction(
					((CharSequence) result.getTypeName()).toString(),
					((CharSequence) candidate.getTypeName()).toString()));
		}
		else {
			// Handle a special case.
			if (AnalysisTools.isNumeric(resultType) && ((XSNumeric) candidate).isNaN()) {
				// A NaN first value ends the average at once, without reading further items or
				// dividing.
				result.attach(XSNumeric.NAN_LIT, 0, XSNumeric.NAN_LIT.length);
				return result;
			}

			result.attach(candidate);
		}

		for (;;) {
			if (!operands.next()) {
				break;
			}
			
			candidate = operands.getTypedValue();
			operandType = candidate.getTypeId();

			// Untyped data is promoted to xs:double.
			if (AnalysisTools.isUntyped(operandType)) {
				candidate2.castFrom(candidate);
				candidate = candidate2;
			}
			
			if (resultType == TypedValue.XDT_YEAR_MONTH_DURATION) {
				if (resultType != candidate.getTypeId()) { 
					DynamicUtility.log(
							1,
							TypeException.invalidArgumentToAggregateFunction(
								((CharSequence) result.getTypeName()).toString(),
								((CharSequence) candidate.getTypeName()).toString()));					
					continue;									
				}

				// n is incremented only after the type check, so skipped operands do not affect
				// the divisor.
				++n;
				Dates.add((XSYearMonthDuration)result, (XSYearMonthDuration)result, (XSYearMonthDuration)candidate);
				continue;
			}
			
			if (resultType == TypedValue.XDT_DAY_TIME_DURATION) {
				if (resultType != candidate.getTypeId()) { 
					DynamicUtility.log(
							1,
							TypeException.invalidArgumentToAggregateFunction(
								((CharSequence) result.getTypeName()).toString(),
								((CharSequence) candidate.getTypeName()).toString()));					

					continue;									
				}
				
				// Day-time durations are counted and summed under the same exact-type rule as
				// year-month durations.
				++n;
				Dates.add((XSDayTimeDuration)result, (XSDayTimeDuration)result, (XSDayTimeDuration)candidate);
				continue;
			}
			
			if (AnalysisTools.isNumeric(resultType)) { 
				// As soon as one value is NaN, and it's a double or a float,
				// the result is NaN.
				if ((resultType == TypedValue.XS_DOUBLE || resultType == TypedValue.XS_FLOAT)
					&& ((XSNumeric) candidate).isNaN()) {
					result.attach(XSNumeric.NAN_LIT, 0, XSNumeric.NAN_LIT.length);
					return result;
				}

				if (resultType != AnalysisTools.lowestCommonAncestor(candidate.getTypeId(), resultType)) {
					DynamicUtility.log(
						1,
						TypeException.invalidArgumentToAggregateFunction(
							((CharSequence) result.getTypeName()).toString(),
							((CharSequence) candidate.getTypeName()).toString()));
					
					continue;
				}
				
				// Numeric operands that pass both the NaN and widening checks are counted and then
				// added through addNumerics.
				++n;
				addNumerics(result, candidate);
				continue;				
			}
			
			// Result types with no branch above throw on the second item. A single-item sequence
			// instead returns its value, divided by n = 1 where a division branch applies.
			throw new UnsupportedOperationException("invalid typed value");
		}
		
		// Divide the sum by the number of values.
		if (resultType == TypedValue.XDT_YEAR_MONTH_DURATION) 
			Dates.divide((XSYearMonthDuration)result, (XSYearMonthDuration)result, 
				       new XSDecimal(Integer.toString(n)), significantDigits);
		
		else if (resultType == TypedValue.XDT_DAY_TIME_DURATION)
			Dates.divide((XSDayTimeDuration)result, (XSDayTimeDuration)result, 
				       new XSDecimal(Integer.toString(n)), significantDigits);
		
		else if(AnalysisTools.isNumeric(resultType)) {
			// For example, decimal operands 2, 4 and 9 sum to 15 with n = 3 and divide to 5, using
			// the context's significant digits. The double and float branches pass 0 as the last
			// argument instead.
			if (AnalysisTools.conformDataType(resultType, TypedValue.XS_DECIMAL))
				Numerics.divide((XSDecimal)result, (XSDecimal)result, 
					       new XSDecimal(Integer.toString(n)), DynamicContext.getInstance().getSignificantDigits());
			
			else if (AnalysisTools.conformDataType(resultType, TypedValue.XS_DOUBLE))
				Numerics.divide((XSDouble)result, (XSDouble)result, new XSDouble(Integer.toString(n)), 0);
				
			else if (AnalysisTools.conformDataType(resultType, TypedValue.XS_FLOAT))
				Numerics.divide((XSFloat)result, (XSFloat)result, new XSFloat(Integer.toString(n)), 0);			
		}
            
		// At this point result holds the quotient, or the plain sum when no division branch
		// matched the result type.
		return result;
	}

	public static TypedValue avg(TypedValue result, InputSequence operands) throws TLException {
		return avgInternal(result, operands);
	}

	public static XSDouble avg(XSDouble result, InputSequence operands) throws TLException {
		return (XSDouble) avgInternal(result, operands);
	}

	public static XSFloat avg(XSFloat result, InputSequence operands) throws TLException {
		return (XSFloat) avgInternal(result, operands);
	}

	public static XSDecimal avg(XSDecimal result, InputSequence operands) throws TLException {
		return (XSDecimal) avgInternal(result, operands);
	}

	public static XSInteger avg(XSInteger result, InputSequence operands) throws TLException {
		return (XSInteger) avgInternal(result, operands);
	}
	
	public static XSYearMonthDuration avg(XSYearMonthDuration result, InputSequence operands) throws TLException {
		return (XSYearMonthDuration) avgInternal(result, operands);
	}

	public static XSDayTimeDuration avg(XSDayTimeDuration result, InputSequence operands) throws TLException {
		return (XSDayTimeDuration) avgInternal(result, operands);
	}
	
	/**
	 * Adds addend into resultNumeric in place, dispatching on the result's type id so the matching
	 * Numerics.add overload receives correctly typed arguments.
	 */
	private static final void addNumerics(TypedValue resultNumeric, TypedValue addend) {
		int resultNumericType = resultNumeric.getTypeId(); 
	
		// An addend whose type conforms to the result type is used as is. Any other addend is
		// converted through TypedValueFactory into a new value of the result type.
		TypedValue convertedAddend = (AnalysisTools.conformDataType(addend.getTypeId(), resultNumericType))
											? addend : TypedValueFactory.typedValueFor(resultNumericType, addend);
		
		// Only decimal, integer, float and double ids have a case here. Any other result type id
		// falls through the switch and leaves resultNumeric unchanged.
		switch (resultNumericType) {	
			case TypedValue.XS_DECIMAL:
				Numerics.add((XSDecimal) resultNumeric, (XSDecimal) resultNumeric, (XSDecimal) convertedAddend);
				break;
	
			case TypedValue.XS_INTEGER:
				Numerics.add((XSInteger) resultNumeric, (XSInteger) resultNumeric, (XSInteger) convertedAddend);
				break;
	
			case TypedValue.XS_FLOAT:
				Numerics.add((XSFloat) resultNumeric, (XSFloat) resultNumeric, (XSFloat) convertedAddend);
				break;
	
			case TypedValue.XS_DOUBLE:
				Numerics.add((XSDouble) resultNumeric, (XSDouble) resultNumeric, (XSDouble) convertedAddend);
		}
	}

	/**
	 * Looks up a class by name and turns a ClassNotFoundException into a NoClassDefFoundError.
	 */
	static Class class$(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new NoClassDefFoundError(e.getMessage());
		}

	}

}
