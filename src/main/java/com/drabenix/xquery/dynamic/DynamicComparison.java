package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSGDay;
import com.drabenix.xml.types.XSGMonth;
import com.drabenix.xml.types.XSGMonthDay;
import com.drabenix.xml.types.XSGYear;
import com.drabenix.xml.types.XSGYearMonth;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.error.TypeException;

/**
 * Value comparisons for the three operators. Each public method routes double and float pairs
 * through Numerics, with double taking precedence over float, and sends every other pair to
 * compare.
 */
public class DynamicComparison {

    /**
     *  Compare two single values for equality.
     * @param left the first value
     * @param right the second value
     * @return the result of the comparison
     */
    public static final int equal(TypedValue left, TypedValue right)
            throws TLException {

        int leftTypeId = left.getTypeId();
        int rightTypeId = right.getTypeId();
        // Untyped operands count as numeric here, so an untyped value beside a double or float is
        // cast to that type rather than compared as text.
        boolean leftNumeric = AnalysisTools.isNumeric(leftTypeId) || AnalysisTools.isUntyped(leftTypeId);
        boolean rightNumeric = AnalysisTools.isNumeric(rightTypeId) || AnalysisTools.isUntyped(rightTypeId);

        // 18 is the double type id, 22 the float type id
        if (leftTypeId == TypedValue.XS_DOUBLE && rightNumeric) {
            // Double is checked before float, so a double paired with a float is compared as two
            // doubles. An untyped operand next to a double or float is cast to that type here and
            // never reaches compare.
            return Numerics.equal((XSDouble) left, rightTypeId == TypedValue.XS_DOUBLE ? (XSDouble) right : castToDouble(right));
        } else if (rightTypeId == TypedValue.XS_DOUBLE && leftNumeric) {
            return Numerics.equal(leftTypeId == TypedValue.XS_DOUBLE ? (XSDouble) left : castToDouble(left), (XSDouble) right);
        } else if (leftTypeId == TypedValue.XS_FLOAT && rightNumeric) {
            return Numerics.equal((XSFloat) left, rightTypeId == TypedValue.XS_FLOAT ? (XSFloat) right : castToFloat(right));
        } else if (rightTypeId == TypedValue.XS_FLOAT && leftNumeric) {
            return Numerics.equal(leftTypeId == TypedValue.XS_FLOAT ? (XSFloat) left : castToFloat(left), (XSFloat) right);
        }

        return compare(left, right);

    }

    /**
     *  Compare two single values for less than.
     *
     * @param left the first value
     * @param right the second value
     * @return the result of the comparison
     */
    public static final int lessThan(TypedValue left, TypedValue right)
            throws TLException {


        int leftTypeId = left.getTypeId();
        int rightTypeId = right.getTypeId();
        boolean leftNumeric = AnalysisTools.isNumeric(leftTypeId) || AnalysisTools.isUntyped(leftTypeId);
        boolean rightNumeric = AnalysisTools.isNumeric(rightTypeId) || AnalysisTools.isUntyped(rightTypeId);

        if (leftTypeId == TypedValue.XS_DOUBLE && rightNumeric) {
            return Numerics.lessThan((XSDouble) left, rightTypeId == TypedValue.XS_DOUBLE ? (XSDouble) right : castToDouble(right));
        } else if (rightTypeId == TypedValue.XS_DOUBLE && leftNumeric) {
            return Numerics.lessThan(leftTypeId == TypedValue.XS_DOUBLE ? (XSDouble) left : castToDouble(left), (XSDouble) right);
        } else if (leftTypeId == TypedValue.XS_FLOAT && rightNumeric) {
            return Numerics.lessThan((XSFloat) left, rightTypeId == TypedValue.XS_FLOAT ? (XSFloat) right : castToFloat(right));
        } else if (rightTypeId == TypedValue.XS_FLOAT && leftNumeric) {
            return Numerics.lessThan(leftTypeId == TypedValue.XS_FLOAT ? (XSFloat) left : castToFloat(left), (XSFloat) right);
        }

        return compare(left, right);

    }

    /**
     *  Compare two single values for greater than.
     *
     * @param left the first value
     * @param right the second value
     * @return the result of the comparison
     */
    public static final int greaterThan(TypedValue left, TypedValue right)
            throws TLException {


        int leftTypeId = left.getTypeId();
        int rightTypeId = right.getTypeId();
        boolean leftNumeric = AnalysisTools.isNumeric(leftTypeId) || AnalysisTools.isUntyped(leftTypeId);
        boolean rightNumeric = AnalysisTools.isNumeric(rightTypeId) || AnalysisTools.isUntyped(rightTypeId);

        if (leftTypeId == TypedValue.XS_DOUBLE && rightNumeric) {
            return Numerics.greaterThan((XSDouble) left, rightTypeId == TypedValue.XS_DOUBLE ? (XSDouble) right : castToDouble(right));
        } else if (rightTypeId == TypedValue.XS_DOUBLE && leftNumeric) {
            return Numerics.greaterThan(leftTypeId == TypedValue.XS_DOUBLE ? (XSDouble) left : castToDouble(left), (XSDouble) right);
        } else if (leftTypeId == TypedValue.XS_FLOAT && rightNumeric) {
            return Numerics.greaterThan((XSFloat) left, rightTypeId == TypedValue.XS_FLOAT ? (XSFloat) right : castToFloat(right));
        } else if (rightTypeId == TypedValue.XS_FLOAT && leftNumeric) {
            return Numerics.greaterThan(leftTypeId == TypedValue.XS_FLOAT ? (XSFloat) left : castToFloat(left), (XSFloat) right);
        }

        return compare(left, right);

    }

    /**
     * Compare two atomic values.  This does not include float and double values
     * that should use special compare.
     *
     * @return -1 if the first argument is less than the second, 0 if they are
     *             equal and 1 if the first is greater than the second.
     */
    protected static int compare(TypedValue leftTypedValue, TypedValue rightTypedValue)
            throws TLException {
        // These checks run only when assertions are enabled. Otherwise a null operand fails at the
        // getTypeId call below.
        assert (leftTypedValue != null) : "DynamicComparison::compare(): left is null.";
        assert (rightTypedValue != null) : "DynamicComparison::compare(): right is null.";

        // Make sure all untyped data is promoted to it's data type
        int ldtId = leftTypedValue.getTypeId();
        int rdtId = rightTypedValue.getTypeId();
        boolean lut = AnalysisTools.isUntyped(ldtId);
        boolean rut = AnalysisTools.isUntyped(rdtId);
        // Only one operand is promoted, to the other's type. When both are untyped, neither is
        // changed and they are compared as they stand further down.
        if (lut && !rut) {
            leftTypedValue = TypedValueFactory.typedValueFor(rdtId, leftTypedValue);
        } else if (rut && !lut) {
            rightTypedValue = TypedValueFactory.typedValueFor(ldtId, rightTypedValue);
        }

        // Compare by the lowest common ancestor of both original types
        int lastId = AnalysisTools.lowestCommonAncestor(ldtId, rdtId);
        // Order matters. A type id that is a subclass of several of the listed ids takes the first
        // matching branch, and each branch casts both operands to that branch's class.
        if (AnalysisTools.subClassOf(lastId, 48)) {
            return Strings.compare((XSString) leftTypedValue, (XSString) rightTypedValue);
        } else if (AnalysisTools.subClassOf(lastId, TypedValue.XS_DATE_TIME)) {
            return Dates.compare((XSDateTime) leftTypedValue, (XSDateTime) rightTypedValue);
        } else if (AnalysisTools.subClassOf(lastId, TypedValue.XS_DATE)) {
            return Dates.compare((XSDate) leftTypedValue, (XSDate) rightTypedValue);
        } else if (AnalysisTools.subClassOf(lastId, TypedValue.XS_TIME)) {
            return Dates.compare((XSTime) leftTypedValue, (XSTime) rightTypedValue);
        } else if (AnalysisTools.subClassOf(lastId, TypedValue.XDT_DAY_TIME_DURATION)) {
            return Dates.compare((XSDayTimeDuration) leftTypedValue, (XSDayTimeDuration) rightTypedValue);
        } else if (AnalysisTools.subClassOf(lastId, TypedValue.XDT_YEAR_MONTH_DURATION)) {
            return Dates.compare((XSYearMonthDuration) leftTypedValue, (XSYearMonthDuration) rightTypedValue);
        } else if (AnalysisTools.subClassOf(lastId, 12)) {
            boolean left = ((XSBoolean) leftTypedValue).getBooleanValue();
            boolean right = ((XSBoolean) rightTypedValue).getBooleanValue();
            // false orders before true. For example, comparing false with true gives -1.
            return (left == right ? 0 : (left ? 1 : -1));
        }

        //Both untyped
        if (lut && rut) {
            // Both operands are untyped, so the value's own compare decides the order.
            return leftTypedValue.compare(rightTypedValue);

            //Left untyped
        } else if (lut) {
            TypedValue castLeft = promote(leftTypedValue, rightTypedValue.getTypeId());
            return castLeft.compare(rightTypedValue);

            //Right untyped
        } else if (rut) {
            TypedValue castRight = promote(rightTypedValue, leftTypedValue.getTypeId());
            return leftTypedValue.compare(castRight);
        }

        //Test for numeric types
        if (AnalysisTools.isNumeric(ldtId) && AnalysisTools.isNumeric(rdtId)) {
            return Numerics.compare((XSNumeric) leftTypedValue,
                    (XSNumeric) rightTypedValue);
        }

        //Test for gregorian types
        if (AnalysisTools.subClassOf(lastId, 23)) {

            // These branches only test equality: they give 0 when equal and 1 otherwise, never -1.
            return Dates.equals((XSGDay) leftTypedValue, (XSGDay) rightTypedValue) ? 0 : 1;

        } else if (AnalysisTools.subClassOf(lastId, 25)) {

            return Dates.equals((XSGMonthDay) leftTypedValue, (XSGMonthDay) rightTypedValue) ? 0 : 1;

        } else if (AnalysisTools.subClassOf(lastId, 24)) {

            return Dates.equals((XSGMonth) leftTypedValue, (XSGMonth) rightTypedValue) ? 0 : 1;

        } else if (AnalysisTools.subClassOf(lastId, 26)) {

            return Dates.equals((XSGYear) leftTypedValue, (XSGYear) rightTypedValue) ? 0 : 1;

        } else if (AnalysisTools.subClassOf(lastId, 27)) {

            return Dates.equals((XSGYearMonth) leftTypedValue, (XSGYearMonth) rightTypedValue) ? 0 : 1;

        }

        //Both types conform to one of the remaining directly comparable types; an anyURI is
        //promoted to string, so it also compares with a string, and any two durations compare
        if ((AnalysisTools.conformDataType(ldtId, 28) && AnalysisTools.conformDataType(rdtId, 28))
                || (AnalysisTools.conformDataType(ldtId, 11) && AnalysisTools.conformDataType(rdtId, 11))
                || (AnalysisTools.conformDataType(ldtId, 46) && AnalysisTools.conformDataType(rdtId, 46))
                || (AnalysisTools.conformDataType(ldtId, 44) && AnalysisTools.conformDataType(rdtId, 44))
                || (AnalysisTools.conformDataType(ldtId, 19) && AnalysisTools.conformDataType(rdtId, 19))
                || ((AnalysisTools.conformDataType(ldtId, 10) || AnalysisTools.conformDataType(ldtId, 48))
                    && (AnalysisTools.conformDataType(rdtId, 10) || AnalysisTools.conformDataType(rdtId, 48)))) {

            return leftTypedValue.compare(rightTypedValue);

        }

        //Types are non-comparable
        DynamicUtility.log(2, TypeException.comparisonTypeError(leftTypedValue.toString(), DataTypes.NAMES[leftTypedValue.getTypeId()].toString(), rightTypedValue.toString(), DataTypes.NAMES[rightTypedValue.getTypeId()].toString(), "comparison"));
        return 0;

    }

    /**
     * Promote the operand to a type.
     *
     * @param operand the operand this value to promote
     * @param type    the type id
     * @return the new operand promote to the parameter datatype
     */
    protected static final TypedValue promote(TypedValue operand, int type)
            throws TLException {

        // Builds a fresh value of the target type and fills it by casting from the operand, which
        // is not changed. Any failure in castFrom propagates as TLException.
        TypedValue result = TypedValueFactory.typedValueFor(type);
        result.castFrom(operand);
        return result;

    }

    /**
     * Wraps the operand as a value of the double type id through the factory. The cast to XSDouble
     * assumes the factory returns that class for this id.
     */
    private static final XSDouble castToDouble(TypedValue operand) {

        return (XSDouble) TypedValueFactory.typedValueFor(TypedValue.XS_DOUBLE, operand);

    }

    /**
     * Same as castToDouble, but for the float type id.
     */
    private static final XSFloat castToFloat(TypedValue operand) {

        return (XSFloat) TypedValueFactory.typedValueFor(TypedValue.XS_FLOAT, operand);

    }
}
