/*
 * Performs the four arithmetic operators (+, -, *, div) on two operands whose types are only known
 * at run time. Each public *Unknowns method first reads both type ids and decides between a
 * numeric path and a date/duration path. On the numeric path it picks one common numeric type by a
 * fixed precedence, promotes operands through promote, and calls Numerics. On the other path it
 * delegates to the matching *Dates method, which switches on exact type ids, calls Dates, and
 * returns null for pairs it does not list; the caller then logs a mismatch and returns an
 * XSDouble. The final ClassInfo and MethodInfo fields describe the four entry points by name and
 * signature.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.error.DynamicException;

/**
 * Every member is static and the only fields are the final ClassInfo and MethodInfo descriptors at
 * the end, so calls share no mutable state held here.
 */
public class DynamicDispatch {

    /**
     * Divides lhs by rhs. decimalDigits is passed unchanged to whichever Numerics.divide or
     * Dates.divide call is reached and plays no part in choosing the branch. A null operand fails
     * with a NullPointerException at getTypeId.
     */
    public static TypedValue divideUnknowns(TypedValue lhs, TypedValue rhs, int decimalDigits)
        throws TLException {
        int lhsType = lhs.getTypeId();
        int rhsType = rhs.getTypeId();
        boolean isLHSNumeric = AnalysisTools.isNumeric(lhsType);
        boolean isRHSNumeric = AnalysisTools.isNumeric(rhsType);
        // default
        TypedValue result = null;
        // untyped operands paired with numerics (or with each other) take the numeric path
        boolean isNumericDispatch = (isLHSNumeric && isRHSNumeric);
        // The second test runs only when the first failed, and it widens numeric dispatch to pairs
        // where one or both sides are accepted by isUntyped. For example, an untyped value div an
        // xs:integer fails the first test because lhs is not numeric, but passes here because rhs
        // is numeric and lhs is untyped.
        if (!isNumericDispatch) {
            boolean isLHSUntyped = AnalysisTools.isUntyped(lhsType);
            boolean isRHSUntyped = AnalysisTools.isUntyped(rhsType);
            isNumericDispatch = (isLHSNumeric && isRHSUntyped) || (isRHSNumeric && isLHSUntyped)
            || (isLHSUntyped && isRHSUntyped);
        }
        // precedence: untyped as double, double, float, integer/integer, decimal, otherwise double
        if (isNumericDispatch) {
            // If either side is untyped, both sides go through promote to xs:double, even a
            // numeric partner such as xs:decimal. So the untyped/integer example above divides as
            // doubles and returns an XSDouble.
            if (AnalysisTools.isUntyped(lhsType) || AnalysisTools.isUntyped(rhsType)) {
                // promotes all untyped atomic to doubles
                result = Numerics.divide(new XSDouble(), (XSDouble) promote(lhs, TypedValue.XS_DOUBLE),
                    (XSDouble) promote(rhs, TypedValue.XS_DOUBLE), decimalDigits);
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_DOUBLE)) {
                // Branch order fixes the result type: a double on either side is tested before
                // float, and float before the integer and decimal tests. The direct cast of lhs
                // needs the value carrying an xs:double-derived type id to be an XSDouble
                // instance, or a ClassCastException is thrown.
                result = Numerics.divide(new XSDouble(), (XSDouble) lhs, (XSDouble) promote(
                    rhs,
                    TypedValue.XS_DOUBLE), decimalDigits);
            }
            else if (AnalysisTools.subClassOf(rhsType, TypedValue.XS_DOUBLE)) {
                result = Numerics.divide(new XSDouble(), (XSDouble) promote(lhs, TypedValue.XS_DOUBLE),
                    (XSDouble) rhs, decimalDigits);
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_FLOAT)) {
                // Example: xs:float 1.5 div xs:integer 2 skips both double tests and matches here.
                // The integer is promoted to a float through castFrom, and the quotient is an
                // XSFloat.
                result = Numerics.divide(new XSFloat(), (XSFloat) lhs, (XSFloat) promote(
                    rhs,
                    TypedValue.XS_FLOAT), decimalDigits);
            }
            else if (AnalysisTools.subClassOf(rhsType, TypedValue.XS_FLOAT)) {
                result = Numerics.divide(new XSFloat(), (XSFloat) promote(lhs, TypedValue.XS_FLOAT),
                    (XSFloat) rhs, decimalDigits);
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_INTEGER)
                && AnalysisTools.subClassOf(rhsType, TypedValue.XS_INTEGER)) {
                // Taken only when both sides derive from xs:integer. The result holder is an
                // XSDecimal while the operands stay XSInteger, so integer division yields a
                // decimal, whereas add, subtract and multiply build an XSInteger in this branch.
                result = Numerics.divide(new XSDecimal(), (XSInteger) lhs, (XSInteger) rhs,
                    decimalDigits);
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_DECIMAL)) {
                // Taken by any remaining pair where lhs derives from xs:decimal. rhs is promoted
                // to decimal only when it does not already derive from it.
                result = Numerics.divide(new XSDecimal(), (XSDecimal) lhs, (XSDecimal) promote(
                    rhs,
                    TypedValue.XS_DECIMAL), decimalDigits);
            }
            else if (AnalysisTools.subClassOf(rhsType, TypedValue.XS_DECIMAL)) {
                result = Numerics.divide(new XSDecimal(), (XSDecimal) promote(lhs, TypedValue.XS_DECIMAL),
                    (XSDecimal) rhs, decimalDigits);
            }
            else {
                // Fallback for numeric pairs that match none of the tests above: both sides are
                // promoted to xs:double.
                result = Numerics.divide(new XSDouble(), (XSDouble) promote(lhs, TypedValue.XS_DOUBLE),
                    (XSDouble) promote(rhs, TypedValue.XS_DOUBLE), decimalDigits);
            }
        }
        else { // check for all datetime cases
            // Taken only when the pair failed both numeric tests. divideDates returns null for
            // every type pairing it does not list.
            result = divideDates(lhs, lhsType, rhs, rhsType, decimalDigits);
            if (null == result) {
                // An unsupported pair is not thrown here. The mismatch exception is built from the
                // operator symbol, both values and both type names looked up in DataTypes.NAMES by
                // type id, and handed with 2 to DynamicUtility.log. If that call returns, a new
                // no-argument XSDouble stands in for the result.
                DynamicUtility.log(
                    2,
                    DynamicException.dynamicArithmeticMismatch(
                        "div",
                        lhs.toString(),
                        DataTypes.NAMES[lhsType].toString(),
                        rhs.toString(),
                        DataTypes.NAMES[rhsType].toString()));
                // just return empty double
                result = new XSDouble();
            }
        }
        return result;
    }

    /**
     * Uses the same classification and numeric precedence as divideUnknowns, without a digits
     * argument. The one difference in the numeric chain is that two integer-derived operands
     * produce an XSInteger.
     */
    public static TypedValue multiplyUnknowns(TypedValue lhs, TypedValue rhs) throws TLException {
        int lhsType = lhs.getTypeId();
        int rhsType = rhs.getTypeId();
        boolean isLHSNumeric = AnalysisTools.isNumeric(lhsType);
        boolean isRHSNumeric = AnalysisTools.isNumeric(rhsType);
        // default
        TypedValue result = null;
        // untyped operands paired with numerics (or with each other) take the numeric path
        boolean isNumericDispatch = (isLHSNumeric && isRHSNumeric);
        if (!isNumericDispatch) {
            boolean isLHSUntyped = AnalysisTools.isUntyped(lhsType);
            boolean isRHSUntyped = AnalysisTools.isUntyped(rhsType);
            isNumericDispatch = (isLHSNumeric && isRHSUntyped) || (isRHSNumeric && isLHSUntyped)
            || (isLHSUntyped && isRHSUntyped);
        }
        // precedence: untyped as double, double, float, integer/integer, decimal, otherwise double
        if (isNumericDispatch) {
            // Example: an untyped value times xs:decimal 2.5 passes the widened test. This branch
            // then promotes both sides to double, so the product is an XSDouble, not a decimal.
            if (AnalysisTools.isUntyped(lhsType) || AnalysisTools.isUntyped(rhsType)) {
                // promotes all untyped atomic to doubles
                result = Numerics.multiply(new XSDouble(), (XSDouble) promote(lhs, TypedValue.XS_DOUBLE),
                    (XSDouble) promote(rhs, TypedValue.XS_DOUBLE));
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_DOUBLE)) {
                result = Numerics.multiply(new XSDouble(), (XSDouble) lhs, (XSDouble) promote(
                    rhs,
                    TypedValue.XS_DOUBLE));
            }
            else if (AnalysisTools.subClassOf(rhsType, TypedValue.XS_DOUBLE)) {
                result = Numerics.multiply(new XSDouble(), (XSDouble) promote(lhs, TypedValue.XS_DOUBLE),
                    (XSDouble) rhs);
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_FLOAT)) {
                result = Numerics.multiply(new XSFloat(), (XSFloat) lhs, (XSFloat) promote(
                    rhs,
                    TypedValue.XS_FLOAT));
            }
            else if (AnalysisTools.subClassOf(rhsType, TypedValue.XS_FLOAT)) {
                result = Numerics.multiply(new XSFloat(), (XSFloat) promote(lhs, TypedValue.XS_FLOAT),
                    (XSFloat) rhs);
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_INTEGER)
                && AnalysisTools.subClassOf(rhsType, TypedValue.XS_INTEGER)) {
                // With both sides integer-derived, the product stays XSInteger. The decimal
                // branches below are reached only when at least one side is not integer-derived.
                result = Numerics.multiply(new XSInteger(), (XSInteger) lhs, (XSInteger) rhs);
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_DECIMAL)) {
                result = Numerics.multiply(new XSDecimal(), (XSDecimal) lhs, (XSDecimal) promote(
                    rhs,
                    TypedValue.XS_DECIMAL));
            }
            else if (AnalysisTools.subClassOf(rhsType, TypedValue.XS_DECIMAL)) {
                result = Numerics.multiply(
                    new XSDecimal(),
                    (XSDecimal) promote(lhs, TypedValue.XS_DECIMAL),
                    (XSDecimal) rhs);
            }
            else {
                result = Numerics.multiply(new XSDouble(), (XSDouble) promote(lhs, TypedValue.XS_DOUBLE),
                    (XSDouble) promote(rhs, TypedValue.XS_DOUBLE));
            }
        }
        else { // check for all datetime cases
            // Non-numeric pairs go to multiplyDates, which handles a duration times a number and
            // an integer or decimal times a duration.
            result = multiplyDates(lhs, lhsType, rhs, rhsType);
            if (null == result) {
                DynamicUtility.log(
                    2,
                    DynamicException.dynamicArithmeticMismatch(
                        "*",
                        lhs.toString(),
                        DataTypes.NAMES[lhsType].toString(),
                        rhs.toString(),
                        DataTypes.NAMES[rhsType].toString()));
                // just return empty double
                result = new XSDouble();
            }
        }
        return result;
    }

    /**
     * Addition follows the same numeric chain as multiplyUnknowns, using Numerics.add. Two
     * integer-derived operands give an XSInteger.
     */
    public static TypedValue addUnknowns(TypedValue lhs, TypedValue rhs) throws TLException {
        int lhsType = lhs.getTypeId();
        int rhsType = rhs.getTypeId();
        boolean isLHSNumeric = AnalysisTools.isNumeric(lhsType);
        boolean isRHSNumeric = AnalysisTools.isNumeric(rhsType);
        // default
        TypedValue result = null;
        // untyped operands paired with numerics (or with each other) take the numeric path
        boolean isNumericDispatch = (isLHSNumeric && isRHSNumeric);
        if (!isNumericDispatch) {
            boolean isLHSUntyped = AnalysisTools.isUntyped(lhsType);
            boolean isRHSUntyped = AnalysisTools.isUntyped(rhsType);
            isNumericDispatch = (isLHSNumeric && isRHSUntyped) || (isRHSNumeric && isLHSUntyped)
            || (isLHSUntyped && isRHSUntyped);
        }
        // precedence: untyped as double, double, float, integer/integer, decimal, otherwise double
        if (isNumericDispatch) {
            if (AnalysisTools.isUntyped(lhsType) || AnalysisTools.isUntyped(rhsType)) {
                // promotes all untyped atomic to doubles
                result = Numerics.add(new XSDouble(), (XSDouble) promote(lhs, TypedValue.XS_DOUBLE),
                    (XSDouble) promote(rhs, TypedValue.XS_DOUBLE));
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_DOUBLE)) {
                result = Numerics.add(new XSDouble(), (XSDouble) lhs, (XSDouble) promote(rhs, TypedValue.XS_DOUBLE));
            }
            else if (AnalysisTools.subClassOf(rhsType, TypedValue.XS_DOUBLE)) {
                result = Numerics.add(new XSDouble(), (XSDouble) promote(lhs, TypedValue.XS_DOUBLE), (XSDouble) rhs);
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_FLOAT)) {
                result = Numerics.add(new XSFloat(), (XSFloat) lhs, (XSFloat) promote(rhs, TypedValue.XS_FLOAT));
            }
            else if (AnalysisTools.subClassOf(rhsType, TypedValue.XS_FLOAT)) {
                result = Numerics.add(new XSFloat(), (XSFloat) promote(lhs, TypedValue.XS_FLOAT), (XSFloat) rhs);
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_INTEGER)
                && AnalysisTools.subClassOf(rhsType, TypedValue.XS_INTEGER)) {
                result = Numerics.add(new XSInteger(), (XSInteger) lhs, (XSInteger) rhs);
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_DECIMAL)) {
                result = Numerics.add(new XSDecimal(), (XSDecimal) lhs, (XSDecimal) promote(
                    rhs,
                    TypedValue.XS_DECIMAL));
            }
            else if (AnalysisTools.subClassOf(rhsType, TypedValue.XS_DECIMAL)) {
                result = Numerics.add(new XSDecimal(), (XSDecimal) promote(lhs, TypedValue.XS_DECIMAL),
                    (XSDecimal) rhs);
            }
            else {
                result = Numerics.add(new XSDouble(), (XSDouble) promote(lhs, TypedValue.XS_DOUBLE),
                    (XSDouble) promote(rhs, TypedValue.XS_DOUBLE));
            }
        }
        else { // check for all datetime cases
            // addDates accepts a duration on either side of a date, dateTime or time, and adds two
            // durations of the same kind. Any other pair yields null and is logged below.
            result = addDates(lhs, lhsType, rhs, rhsType);
            if (null == result) {
                DynamicUtility.log(
                    2,
                    DynamicException.dynamicArithmeticMismatch(
                        "+",
                        lhs.toString(),
                        DataTypes.NAMES[lhsType].toString(),
                        rhs.toString(),
                        DataTypes.NAMES[rhsType].toString()));
                // just return empty double
                result = new XSDouble();
            }
        }
        return result;
    }

    /**
     * Subtraction shares the classification and numeric precedence of the other entry points.
     * Operand order matters in the date path, where subtractDates expects the date-like value on
     * the left and the duration on the right.
     */
    public static TypedValue subtractUnknowns(TypedValue lhs, TypedValue rhs) throws TLException {
        int lhsType = lhs.getTypeId();
        int rhsType = rhs.getTypeId();
        boolean isLHSNumeric = AnalysisTools.isNumeric(lhsType);
        boolean isRHSNumeric = AnalysisTools.isNumeric(rhsType);
        // default
        TypedValue result = null;
        // untyped operands paired with numerics (or with each other) take the numeric path
        boolean isNumericDispatch = (isLHSNumeric && isRHSNumeric);
        if (!isNumericDispatch) {
            boolean isLHSUntyped = AnalysisTools.isUntyped(lhsType);
            boolean isRHSUntyped = AnalysisTools.isUntyped(rhsType);
            isNumericDispatch = (isLHSNumeric && isRHSUntyped) || (isRHSNumeric && isLHSUntyped)
            || (isLHSUntyped && isRHSUntyped);
        }
        // precedence: untyped as double, double, float, integer/integer, decimal, otherwise double
        if (isNumericDispatch) {
            if (AnalysisTools.isUntyped(lhsType) || AnalysisTools.isUntyped(rhsType)) {
                // promotes all untyped atomic to doubles
                result = Numerics.subtract(new XSDouble(), (XSDouble) promote(lhs, TypedValue.XS_DOUBLE),
                    (XSDouble) promote(rhs, TypedValue.XS_DOUBLE));
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_DOUBLE)) {
                result = Numerics.subtract(new XSDouble(), (XSDouble) lhs, (XSDouble) promote(
                    rhs,
                    TypedValue.XS_DOUBLE));
            }
            else if (AnalysisTools.subClassOf(rhsType, TypedValue.XS_DOUBLE)) {
                result = Numerics.subtract(new XSDouble(), (XSDouble) promote(lhs, TypedValue.XS_DOUBLE),
                    (XSDouble) rhs);
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_FLOAT)) {
                result = Numerics.subtract(new XSFloat(), (XSFloat) lhs, (XSFloat) promote(
                    rhs,
                    TypedValue.XS_FLOAT));
            }
            else if (AnalysisTools.subClassOf(rhsType, TypedValue.XS_FLOAT)) {
                result = Numerics.subtract(new XSFloat(), (XSFloat) promote(lhs, TypedValue.XS_FLOAT),
                    (XSFloat) rhs);
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_INTEGER)
                && AnalysisTools.subClassOf(rhsType, TypedValue.XS_INTEGER)) {
                // Integer minus integer stays XSInteger, as with add and multiply.
                result = Numerics.subtract(new XSInteger(), (XSInteger) lhs, (XSInteger) rhs);
            }
            else if (AnalysisTools.subClassOf(lhsType, TypedValue.XS_DECIMAL)) {
                result = Numerics.subtract(new XSDecimal(), (XSDecimal) lhs, (XSDecimal) promote(
                    rhs,
                    TypedValue.XS_DECIMAL));
            }
            else if (AnalysisTools.subClassOf(rhsType, TypedValue.XS_DECIMAL)) {
                result = Numerics.subtract(new XSDecimal(), (XSDecimal) promote(lhs, TypedValue.XS_DECIMAL),
                    (XSDecimal) rhs);
            }
            else {
                result = Numerics.subtract(new XSDouble(), (XSDouble) promote(lhs, TypedValue.XS_DOUBLE),
                    (XSDouble) promote(rhs, TypedValue.XS_DOUBLE));
            }
        }
        else { // check for all datetime cases
            // subtractDates returns a day-time duration for date minus date, dateTime minus
            // dateTime and time minus time. It also shifts a date, dateTime or time by a duration
            // on the right.
            result = subtractDates(lhs, lhsType, rhs, rhsType);
            if (null == result) {
                DynamicUtility.log(
                    2,
                    DynamicException.dynamicArithmeticMismatch(
                        "-",
                        lhs.toString(),
                        DataTypes.NAMES[lhsType].toString(),
                        rhs.toString(),
                        DataTypes.NAMES[rhsType].toString()));
                // just return empty double
                result = new XSDouble();
            }
        }
        return result;
    }

    // duration divided by a decimal or integer
    public static TypedValue divideDates(TypedValue lhs, int lType, TypedValue rhs, int rType,
        int decimalDigits) {
        // Matches exact type ids, not subtypes: only XS_DECIMAL and XS_INTEGER divisors are
        // accepted, and any other id, including a double or float divisor, leaves result null. The
        // XS_INTEGER case casts rhs to XSDecimal, so the integer value must be an XSDecimal
        // instance.
        TypedValue result = null;
        // Only a duration on the left is handled. A number divided by a duration, or a duration
        // divided by a duration, returns null.
        switch (lType) {
        case TypedValue.XDT_DAY_TIME_DURATION:
            switch (rType) {
            case TypedValue.XS_DECIMAL:
            case TypedValue.XS_INTEGER:
                result = new XSDayTimeDuration();
                Dates.divide((XSDayTimeDuration) result, (XSDayTimeDuration) lhs,
                    (XSDecimal) rhs, decimalDigits);
            }
            break;
        case TypedValue.XDT_YEAR_MONTH_DURATION:
            switch (rType) {
            case TypedValue.XS_INTEGER:
            case TypedValue.XS_DECIMAL:
                result = new XSYearMonthDuration();
                Dates.divide((XSYearMonthDuration) result, (XSYearMonthDuration) lhs,
                    (XSDecimal) rhs, decimalDigits);
            }
        }
        return result;
    }

    // duration times a number, or a decimal/integer times a duration
    public static TypedValue multiplyDates(TypedValue lhs, int lType, TypedValue rhs, int rType) {
        // xsDouble receives the converted value of a float multiplier and stays null on every
        // other path.
        TypedValue result = null;
        XSDouble xsDouble = null;
        // A duration on the left accepts integer, decimal, double or float multipliers. With a
        // number on the left only the integer and decimal ids match, so a double or float times a
        // duration returns null.
        switch (lType) {
        case TypedValue.XDT_DAY_TIME_DURATION:
            switch (rType) {
            case TypedValue.XS_DECIMAL:
            case TypedValue.XS_INTEGER:
                result = new XSDayTimeDuration();
                Dates.multiply((XSDayTimeDuration) result, (XSDayTimeDuration) lhs, (XSDecimal) rhs);
                break;
            case TypedValue.XS_DOUBLE:
                result = new XSDayTimeDuration();
                Dates.multiply((XSDayTimeDuration) result, (XSDayTimeDuration) lhs, (XSDouble) rhs);
                break;
            case TypedValue.XS_FLOAT:
                result = new XSDayTimeDuration();
                // floats are converted to doubles first
                xsDouble = (XSDouble) TypedValueFactory.typedValueFor(TypedValue.XS_DOUBLE, rhs);
                // The converted double, not the original float, is what Dates.multiply receives,
                // so only the double overload is needed for non-decimal multipliers.
                Dates.multiply((XSDayTimeDuration) result, (XSDayTimeDuration) lhs, xsDouble);
                break;
            }
            break;
        case TypedValue.XDT_YEAR_MONTH_DURATION:
            switch (rType) {
            case TypedValue.XS_INTEGER:
            case TypedValue.XS_DECIMAL:
                result = new XSYearMonthDuration();
                Dates.multiply((XSYearMonthDuration) result, (XSYearMonthDuration) lhs, (XSDecimal) rhs);
                break;
            case TypedValue.XS_FLOAT:
                result = new XSYearMonthDuration();
                // Uses the same float-to-double conversion as the day-time branch: the
                // two-argument typedValueFor takes the target type id and the source value.
                xsDouble = (XSDouble) TypedValueFactory.typedValueFor(TypedValue.XS_DOUBLE, rhs);
                Dates.multiply(
                    (XSYearMonthDuration) result,
                    (XSYearMonthDuration) lhs,
                    xsDouble);
                break;
            case TypedValue.XS_DOUBLE:
                result = new XSYearMonthDuration();
                Dates.multiply((XSYearMonthDuration) result, (XSYearMonthDuration) lhs, (XSDouble) rhs);
                break;
            }
            break;
        // The operands are swapped for Dates.multiply, which takes the duration before the number.
        // So 3 times a duration and the same duration times 3 reach the same call.
        case TypedValue.XS_INTEGER:
        case TypedValue.XS_DECIMAL:
            switch (rType) {
            case TypedValue.XDT_DAY_TIME_DURATION:
                result = new XSDayTimeDuration();
                Dates.multiply((XSDayTimeDuration) result, (XSDayTimeDuration) rhs, (XSDecimal) lhs);
                break;
            case TypedValue.XDT_YEAR_MONTH_DURATION:
                result = new XSYearMonthDuration();
                Dates.multiply((XSYearMonthDuration) result, (XSYearMonthDuration) rhs, (XSDecimal) lhs);
                break;
            }
        }
        return result;
    }

    // subtract each type
    public static TypedValue subtractDates(TypedValue lhs, int lType, TypedValue rhs, int rType) {
        TypedValue result = null;
        // switch on rType then ltype
        switch (rType) {
        case TypedValue.XS_DATE:
            switch (lType) {
            case TypedValue.XS_DATE:
                result = new XSDayTimeDuration();
                Dates.subtract((XSDayTimeDuration) result, (XSDate) lhs, (XSDate) rhs);
                break;
            }
            break;
        case TypedValue.XS_DATE_TIME:
            switch (lType) {
            case TypedValue.XS_DATE_TIME:
                result = new XSDayTimeDuration();
                Dates.subtract((XSDayTimeDuration) result, (XSDateTime) lhs, (XSDateTime) rhs);
                break;
            }
            break;
        case TypedValue.XS_TIME:
            switch (lType) {
            case TypedValue.XS_TIME:
                result = new XSDayTimeDuration();
                Dates.subtract((XSDayTimeDuration) result, (XSTime) lhs, (XSTime) rhs);
                break;
            }
            break;
        case TypedValue.XDT_DAY_TIME_DURATION:
            switch (lType) {
            case TypedValue.XS_DATE:
                // Subtracting a day-time duration keeps the left operand's type: a date stays a
                // date, a dateTime stays a dateTime, a time stays a time, and a duration minus a
                // duration stays day-time.
                result = new XSDate();
                Dates.subtract((XSDate) result, (XSDate) lhs, (XSDayTimeDuration) rhs);
                break;
            case TypedValue.XS_DATE_TIME:
                result = new XSDateTime();
                Dates.subtract((XSDateTime) result, (XSDateTime) lhs, (XSDayTimeDuration) rhs);
                break;
            case TypedValue.XDT_DAY_TIME_DURATION:
                result = new XSDayTimeDuration();
                Dates.subtract((XSDayTimeDuration) result, (XSDayTimeDuration) lhs, (XSDayTimeDuration) rhs);
                break;
            case TypedValue.XS_TIME:
                result = new XSTime();
                Dates.subtract((XSTime) result, (XSTime) lhs, (XSDayTimeDuration) rhs);
                break;
            }
            break;
        case TypedValue.XDT_YEAR_MONTH_DURATION:
            // A year-month duration can be taken from a date, a dateTime or another year-month
            // duration. It cannot be taken from a time, and that case returns null.
            switch (lType) {
            case TypedValue.XS_DATE:
                result = new XSDate();
                Dates.subtract((XSDate) result, (XSDate) lhs, (XSYearMonthDuration) rhs);
                break;
            case TypedValue.XS_DATE_TIME:
                result = new XSDateTime();
                Dates.subtract((XSDateTime) result, (XSDateTime) lhs, (XSYearMonthDuration) rhs);
                break;
            case TypedValue.XDT_YEAR_MONTH_DURATION:
                result = new XSYearMonthDuration();
                Dates.subtract(
                    (XSYearMonthDuration) result,
                    (XSYearMonthDuration) lhs,
                    (XSYearMonthDuration) rhs);
                break;
            }
            break;
        }
        return result;
    }

    // add dates, times and durations
    public static TypedValue addDates(TypedValue lhs, int lType, TypedValue rhs, int rType) {
        TypedValue result = null;
        // Like subtractDates, this switches on rType first. Both duration plus date and date plus
        // duration are listed, so those additions work in either order. Date plus date matches no
        // case and returns null.
        switch (rType) {
        case TypedValue.XS_DATE:
            switch (lType) {
            case TypedValue.XDT_DAY_TIME_DURATION:
                result = new XSDate();
                Dates.add((XSDate) result, (XSDayTimeDuration) lhs, (XSDate) rhs);
                break;
            case TypedValue.XDT_YEAR_MONTH_DURATION:
                result = new XSDate();
                Dates.add((XSDate) result, (XSYearMonthDuration) lhs, (XSDate) rhs);
                break;
            }
            break;
        case TypedValue.XS_DATE_TIME:
            switch (lType) {
            case TypedValue.XDT_DAY_TIME_DURATION:
                result = new XSDateTime();
                Dates.add((XSDateTime) result, (XSDayTimeDuration) lhs, (XSDateTime) rhs);
                break;
            case TypedValue.XDT_YEAR_MONTH_DURATION:
                result = new XSDateTime();
                Dates.add((XSDateTime) result, (XSYearMonthDuration) lhs, (XSDateTime) rhs);
                break;
            }
            break;
        // A time accepts only a day-time duration; a year-month duration paired with a time is not
        // listed.
        case TypedValue.XS_TIME:
            switch (lType) {
            case TypedValue.XDT_DAY_TIME_DURATION:
                result = new XSTime();
                Dates.add((XSTime) result, (XSDayTimeDuration) lhs, (XSTime) rhs);
                break;
            }
            break;
        case TypedValue.XDT_DAY_TIME_DURATION:
            switch (lType) {
            case TypedValue.XS_DATE:
                result = new XSDate();
                Dates.add((XSDate) result, (XSDate) lhs, (XSDayTimeDuration) rhs);
                break;
            case TypedValue.XS_DATE_TIME:
                result = new XSDateTime();
                Dates.add((XSDateTime) result, (XSDateTime) lhs, (XSDayTimeDuration) rhs);
                break;
            case TypedValue.XDT_DAY_TIME_DURATION:
                result = new XSDayTimeDuration();
                Dates.add((XSDayTimeDuration) result, (XSDayTimeDuration) lhs, (XSDayTimeDuration) rhs);
                break;
            case TypedValue.XS_TIME:
                result = new XSTime();
                Dates.add((XSTime) result, (XSTime) lhs, (XSDayTimeDuration) rhs);
            }
            break;
        case TypedValue.XDT_YEAR_MONTH_DURATION:
            switch (lType) {
            case TypedValue.XS_DATE:
                result = new XSDate();
                Dates.add((XSDate) result, (XSDate) lhs, (XSYearMonthDuration) rhs);
                break;
            case TypedValue.XS_DATE_TIME:
                result = new XSDateTime();
                Dates.add((XSDateTime) result, (XSDateTime) lhs, (XSYearMonthDuration) rhs);
                break;
            case TypedValue.XDT_YEAR_MONTH_DURATION:
                result = new XSYearMonthDuration();
                Dates.add(
                    (XSYearMonthDuration) result,
                    (XSYearMonthDuration) lhs,
                    (XSYearMonthDuration) rhs);
                break;
            }
            break;
        }
        return result;
    }

    /*
    Casts the value up to the given type unless it already is of that type.
     */
    private static final TypedValue promote(TypedValue typedValue, int dataType) throws TLException {
        // Uses AnalysisTools.subClassOf, so a value whose type already derives from dataType is
        // returned as the same object. Otherwise a fresh value of dataType from TypedValueFactory
        // takes its content through castFrom, and any TLException raised there reaches the calling
        // arithmetic method. Example: an xs:integer promoted to XS_DOUBLE becomes a new XSDouble,
        // while an xs:double is returned unchanged.
        TypedValue result;
        if (!AnalysisTools.subClassOf(typedValue.getTypeId(), dataType)) {
            // need to promote
            result = TypedValueFactory.typedValueFor(dataType);
            result.castFrom(typedValue);
        }
        else {
            // don't need to promote
            result = typedValue;
        }
        return result;
    }

    /*
    Dynamic Dispatcher ClassInfo stuff begins here
     */
    public static final ClassInfo CLASS =
        new ClassInfo(DynamicDispatch.class);

    /**
     * Each MethodInfo names an entry point by string, together with its parameter and return
     * classes. Renaming one of the *Unknowns methods or changing its parameters means updating the
     * matching descriptor here.
     */
    public static final MethodInfo ADD =
        new MethodInfo(DynamicDispatch.class, "addUnknowns", new Class[] {
        TypedValue.class, TypedValue.class }, TypedValue.class);

    public static final MethodInfo SUBTRACT =
        new MethodInfo(DynamicDispatch.class, "subtractUnknowns", new Class[] {
        TypedValue.class, TypedValue.class }, TypedValue.class);

    public static final MethodInfo MULTIPLY =
        new MethodInfo(DynamicDispatch.class, "multiplyUnknowns", new Class[] {
        TypedValue.class, TypedValue.class }, TypedValue.class);

    /**
     * DIVIDE lists int.class as a third parameter for decimalDigits, matching divideUnknowns. The
     * other three descriptors list only the two operands.
     */
    public static final MethodInfo DIVIDE =
        new MethodInfo(DynamicDispatch.class, "divideUnknowns", new Class[] {
        TypedValue.class, TypedValue.class, int.class }, TypedValue.class);
}
