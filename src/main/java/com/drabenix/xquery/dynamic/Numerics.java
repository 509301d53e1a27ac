/*
 * Implements XQuery numeric arithmetic, rounding, sign changes and comparisons on values whose
 * lexical text sits in a character array inside each XS* object. Most methods take a result object
 * from the caller, fill it by attaching a slice of characters, by allocating and copying text, or
 * by making it empty, and then return that same object. Integer and decimal arithmetic parses each
 * operand's trimmed text into BigDecimal and writes the result's string back as characters. Float
 * and double arithmetic uses Java primitives instead. Decimal rounding, and float or double
 * rounding without a precision, edit the digits directly through _round and roundWithExponent. The
 * MethodInfo constants describe several of these overloads by class, name and parameter types,
 * loading their Class objects lazily through loadClass.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharacterClasses;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.error.DynamicException;

import java.math.BigDecimal;

// -----------------------------------------------------------------------
/**
 * Numeric operations on xs:integer, xs:decimal, xs:float and xs:double
 * values.
 */
public final class Numerics
{
	/**
	 * The string "-0-INF-1NaN" holds overlapping short texts that are read through OFFSETS and
	 * LENGTHS: index 0 gives "-0", 1 gives "0", 2 gives "-INF", 3 gives "INF", 4 gives "-1", 5
	 * gives "1" and 6 gives "NaN". For example, NEGATIVE_ONE is 4, so OFFSETS[4]=6 and
	 * LENGTHS[4]=2 select "-1".
	 */
	private static final char [] CANON = "-0-INF-1NaN".toCharArray();
	/**
	 * Indexes into OFFSETS and LENGTHS; only the zero and one entries have names, and results
	 * attach CANON through them instead of allocating new text.
	 */
	private static final int NEGATIVE_ZERO   = 0;
	private static final int POSITIVE_ZERO   = 1;
	private static final int NEGATIVE_ONE    = 4;
	private static final int POSITIVE_ONE    = 5;
	/**
	 * OFFSETS and LENGTHS must stay aligned entry for entry with each other and with the layout of
	 * CANON; editing the string means recomputing both arrays.
	 */
	private static final int OFFSETS [] = {0,1,2,3,6,7,8};
	private static final int LENGTHS [] = {2,1,4,3,2,1,3};

	/**
	 * Mode codes passed through roundFloatOrDouble into _round and roundWithExponent, where each
	 * code selects one case of a switch that decides whether the kept integer magnitude is
	 * increased by one.
	 */
	private static final int NORMAL    = 0;
	private static final int HALF_EVEN = 1;
	private static final int FLOOR     = 2;
	private static final int CEILING   = 3;

	/**
	 * Each conditional both reads and fills a cached Class field. The fields at the end of the
	 * class have no initializer, so they are still null while these initializers run and are never
	 * reset afterwards; the first initializer that needs a class loads it through loadClass, and
	 * the later ones reuse it.
	 */
	public static final ClassInfo CLASS = new ClassInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass);

	/**
	 * Describes add(XSDouble, XSDouble, XSDouble): owner class, method name, the three parameter
	 * classes in result, left, right order, then XSDouble again, which is that method's return
	 * type.
	 */
	public static final MethodInfo ADD_DOUBLE = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"add",
		new Class [] {
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass,
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass,
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass
			 },
		Numerics.xsDoubleClass == null
		 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
		 : Numerics.xsDoubleClass);


	/**
	 * Same layout as ADD_DOUBLE, matching add(XSFloat, XSFloat, XSFloat).
	 */
	public static final MethodInfo ADD_FLOAT = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"add",
		new Class [] {
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass,
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass,
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass
			 },
		Numerics.xsFloatClass == null
		 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
		 : Numerics.xsFloatClass);


	/**
	 * Same layout, matching add(XSDecimal, XSDecimal, XSDecimal), the BigDecimal-based overload.
	 */
	public static final MethodInfo ADD_DECIMAL = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"add",
		new Class [] {
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass,
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass,
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass
			 },
		Numerics.xsDecimalClass == null
		 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
		 : Numerics.xsDecimalClass);


	/**
	 * Same layout, matching add(XSInteger, XSInteger, XSInteger).
	 */
	public static final MethodInfo ADD_INTEGER = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"add",
		new Class [] {
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass,
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass,
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass
			 },
		Numerics.xsIntegerClass == null
		 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
		 : Numerics.xsIntegerClass);


	/**
	 * The trailing int.class matches the digitsPastDecimal parameter of divide(XSDouble, XSDouble,
	 * XSDouble, int).
	 */
	public static final MethodInfo DIVIDE_DOUBLE = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"divide",
		new Class [] {
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass,
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass,
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass,
			int.class
			 },
		Numerics.xsDoubleClass == null
		 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
		 : Numerics.xsDoubleClass);


	/**
	 * Matches divide(XSFloat, XSFloat, XSFloat, int), including the trailing int scale.
	 */
	public static final MethodInfo DIVIDE_FLOAT = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"divide",
		new Class [] {
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass,
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass,
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass,
			int.class
			 },
		Numerics.xsFloatClass == null
		 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
		 : Numerics.xsFloatClass);


	/**
	 * Matches divide(XSDecimal, XSDecimal, XSDecimal, int), which throws on a zero divisor and
	 * rounds half up to the given scale.
	 */
	public static final MethodInfo DIVIDE_DECIMAL = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"divide",
		new Class [] {
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass,
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass,
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass,
			int.class
			 },
		Numerics.xsDecimalClass == null
		 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
		 : Numerics.xsDecimalClass);


	/**
	 * The result slot and return type are XSDecimal while both operands are XSInteger, matching
	 * divide(XSDecimal, XSInteger, XSInteger, int); dividing two integers by this route gives a
	 * decimal.
	 */
	public static final MethodInfo DIVIDE_INTEGER = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"divide",
		new Class [] {
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass,
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass,
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass,
			int.class
			 },
		Numerics.xsDecimalClass == null
		 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
		 : Numerics.xsDecimalClass);


	/**
	 * Matches idivide(XSInteger, XSInteger, XSInteger), whose quotient is truncated toward zero.
	 */
	public static final MethodInfo IDIVIDE = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"idivide",
		new Class [] {
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass,
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass,
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass
			 },
		Numerics.xsIntegerClass == null
		 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
		 : Numerics.xsIntegerClass);


	/**
	 * Matches remainder(XSDouble, XSDouble, XSDouble), which uses Java's % operator.
	 */
	public static final MethodInfo REMAINDER_DOUBLE = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"remainder",
		new Class [] {
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass,
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass,
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass
			 },
		Numerics.xsDoubleClass == null
		 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
		 : Numerics.xsDoubleClass);


	/**
	 * Matches remainder(XSFloat, XSFloat, XSFloat).
	 */
	public static final MethodInfo REMAINDER_FLOAT = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"remainder",
		new Class [] {
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass,
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass,
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass
			 },
		Numerics.xsFloatClass == null
		 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
		 : Numerics.xsFloatClass);


	/**
	 * Matches remainder(XSDecimal, XSDecimal, XSDecimal), whose result takes the sign of the left
	 * operand.
	 */
	public static final MethodInfo REMAINDER_DECIMAL = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"remainder",
		new Class [] {
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass,
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass,
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass
			 },
		Numerics.xsDecimalClass == null
		 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
		 : Numerics.xsDecimalClass);


	/**
	 * Matches remainder(XSInteger, XSInteger, XSInteger), which delegates to the decimal overload.
	 */
	public static final MethodInfo REMAINDER_INTEGER = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"remainder",
		new Class [] {
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass,
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass,
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass
			 },
		Numerics.xsIntegerClass == null
		 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
		 : Numerics.xsIntegerClass);


	/**
	 * Negate overloads take only result and operand, so the parameter array has two entries.
	 */
	public static final MethodInfo NEGATE_DOUBLE = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"negate",
		new Class [] {
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass,
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass
			 },
		Numerics.xsDoubleClass == null
		 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
		 : Numerics.xsDoubleClass);


	/**
	 * Matches negate(XSFloat, XSFloat).
	 */
	public static final MethodInfo NEGATE_FLOAT = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"negate",
		new Class [] {
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass,
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass
			 },
		Numerics.xsFloatClass == null
		 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
		 : Numerics.xsFloatClass);


	/**
	 * Matches negate(XSDecimal, XSDecimal).
	 */
	public static final MethodInfo NEGATE_DECIMAL = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"negate",
		new Class [] {
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass,
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass
			 },
		Numerics.xsDecimalClass == null
		 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
		 : Numerics.xsDecimalClass);


	/**
	 * Matches negate(XSInteger, XSInteger).
	 */
	public static final MethodInfo NEGATE_INTEGER = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"negate",
		new Class [] {
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass,
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass
			 },
		Numerics.xsIntegerClass == null
		 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
		 : Numerics.xsIntegerClass);


	/**
	 * Matches subtract(XSDouble, XSDouble, XSDouble).
	 */
	public static final MethodInfo SUBTRACT_DOUBLE = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"subtract",
		new Class [] {
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass,
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass,
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass
			 },
		Numerics.xsDoubleClass == null
		 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
		 : Numerics.xsDoubleClass);


	/**
	 * Matches subtract(XSFloat, XSFloat, XSFloat).
	 */
	public static final MethodInfo SUBTRACT_FLOAT = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"subtract",
		new Class [] {
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass,
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass,
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass
			 },
		Numerics.xsFloatClass == null
		 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
		 : Numerics.xsFloatClass);


	/**
	 * All three parameters are XSDecimal, so this selects subtract(XSDecimal, XSDecimal,
	 * XSDecimal) and not the overload whose left operand is XSNumeric.
	 */
	public static final MethodInfo SUBTRACT_DECIMAL = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"subtract",
		new Class [] {
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass,
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass,
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass
			 },
		Numerics.xsDecimalClass == null
		 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
		 : Numerics.xsDecimalClass);


	/**
	 * Matches subtract(XSInteger, XSInteger, XSInteger).
	 */
	public static final MethodInfo SUBTRACT_INTEGER = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"subtract",
		new Class [] {
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass,
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass,
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass
			 },
		Numerics.xsIntegerClass == null
		 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
		 : Numerics.xsIntegerClass);


	/**
	 * Matches multiply(XSDouble, XSDouble, XSDouble).
	 */
	public static final MethodInfo MULTIPLY_DOUBLE = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"multiply",
		new Class [] {
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass,
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass,
			Numerics.xsDoubleClass == null
			 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
			 : Numerics.xsDoubleClass
			 },
		Numerics.xsDoubleClass == null
		 ? Numerics.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")
		 : Numerics.xsDoubleClass);


	/**
	 * Matches multiply(XSFloat, XSFloat, XSFloat).
	 */
	public static final MethodInfo MULTIPLY_FLOAT = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"multiply",
		new Class [] {
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass,
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass,
			Numerics.xsFloatClass == null
			 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
			 : Numerics.xsFloatClass
			 },
		Numerics.xsFloatClass == null
		 ? Numerics.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")
		 : Numerics.xsFloatClass);


	/**
	 * Matches multiply(XSDecimal, XSDecimal, XSDecimal).
	 */
	public static final MethodInfo MULTIPLY_DECIMAL = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"multiply",
		new Class [] {
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass,
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass,
			Numerics.xsDecimalClass == null
			 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
			 : Numerics.xsDecimalClass
			 },
		Numerics.xsDecimalClass == null
		 ? Numerics.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")
		 : Numerics.xsDecimalClass);


	/**
	 * Matches multiply(XSInteger, XSInteger, XSInteger), which delegates to the decimal overload.
	 */
	public static final MethodInfo MULTIPLY_INTEGER = new MethodInfo(
		Numerics.numericsClass == null
		 ? Numerics.numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")
		 : Numerics.numericsClass,
		"multiply",
		new Class [] {
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass,
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass,
			Numerics.xsIntegerClass == null
			 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
			 : Numerics.xsIntegerClass
			 },
		Numerics.xsIntegerClass == null
		 ? Numerics.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")
		 : Numerics.xsIntegerClass);


	//----------------------------------------------------------------------
	// Public static numeric operations
	//----------------------------------------------------------------------

	public static final XSInteger abs(XSInteger result, XSInteger value)
	{
		// The casts make Java pick the XSDecimal overload; without them this call would resolve to
		// this method and recurse. The cast back succeeds because the decimal overload returns the
		// same result object it was given.
		return (XSInteger)abs((XSDecimal)result, (XSDecimal)value);
	}

	public static final XSDecimal abs(XSDecimal result, XSDecimal value)
	{
		assert result != null : "Numerics::abs(): result is null.";
		assert value  != null : "Numerics::abs(): value is null.";

		// An empty operand gives an empty result. A non-negative one is copied by a cast. A
		// negative one is re-attached starting one character past its offset, which assumes the
		// '-' is the first character: for "-3.5" at offset 0 with length 4, the result covers
		// "3.5" at offset 1 with length 3.
		if (value.isEmpty())
		{
			result.makeEmpty();
		}
		else if (!value.isNegative())
		{
			safeCast(result, value);
		}
		else
		{
			result.attach(value.getArray(),
						  value.getOffset() + 1,
						  value.getLength() - 1);
				
		}

		return result;
	}

	public static final XSFloat abs(XSFloat result, XSFloat value)
	{
		assert result != null : "Numerics::abs(): result is null.";
		assert value  != null : "Numerics::abs(): value is null.";

		// Cases are tested in order: empty, non-negative, negative infinity, negative zero, then
		// any other negative value, whose float is negated and whose text drops the first
		// character through getSubSequence(1, length).
		if (value.isEmpty())
		{
			result.makeEmpty();
		}
		else if (!value.isNegative())
		{
			safeCast(result, value);
		}
		else if (value.isNegativeInfinity())
		{
			// Negative infinity gets the XSFloat positive-infinity text directly rather than a
			// trimmed copy of its own text.
			result.attach(Float.POSITIVE_INFINITY,
						  XSFloat.POSITIVE_INFINITY);
		}
		else if (value.isZero())
		{
			// Reached only for negative zero, because non-negative values were handled above; the
			// result is the positive-zero text and value.
			result.attach(0.0f, //positive zero
						  XSFloat.PLUS_ZERO);
		}
		else
		{
			result.attach(- value.getFloatValue(),
						  value.getSubSequence(1, value.getLength()));
		}

		return result;
	}

	public static final XSDouble abs(XSDouble result, 
									 XSDouble value)
	{
		assert result != null : "Numerics::abs(): result is null.";
		assert value  != null : "Numerics::abs(): value is null.";

		// Same case order as the float overload, using double values and the XSDouble text
		// constants.
		if (value.isEmpty())
		{
			result.makeEmpty();
		}
		else if (!value.isNegative())
		{
			safeCast(result, value);
		}
		else if (value.isNegativeInfinity())
		{
			result.attach(Double.POSITIVE_INFINITY,
						  XSDouble.POSITIVE_INFINITY);
		}
		else if (value.isZero())
		{
			result.attach(0.0, //positive zero
						  XSDouble.PLUS_ZERO);
		}
		else
		{
			result.attach(- value.getDoubleValue(),
						  value.getSubSequence(1, value.getLength()));
		}

		return result;
	}


	public static final XSInteger round(XSInteger result, XSInteger value)
	{
		// An integer has no fraction digits, so rounding leaves it unchanged and result is
		// attached to value.
		result.attach(value);
		return result;
	}

	public static final XSDecimal round(XSDecimal result, XSDecimal value)
	{
		assert result != null : "Numerics::round(): result is null.";
		assert value  != null : "Numerics::round(): value is null.";

		// Rounds to an integer on the lexical digits; in NORMAL mode a tie goes toward positive
		// infinity, so 2.5 gives 3 and -2.5 gives -2.
		return (XSDecimal)_round(result, value, NORMAL);
	}


	public static final XSDouble round(XSDouble result, XSDouble value)
	{
		assert result != null : "Numerics::round(): result is null.";
		assert value  != null : "Numerics::round(): value is null.";

		// NaN, negative zero and both infinities keep their special value and text; only finite
		// non-zero values reach the arithmetic below.
		if (value.isEmpty())
		{
			result.makeEmpty();
		}
		else if (value.isNaN())
		{
			result.attach(Double.NaN, value);
		}
		else if (value.isZero() && value.isNegative())
		{
			result.attach(-0.0, XSDouble.MINUS_ZERO);
		}
		else if (value.isNegativeInfinity())
		{
			result.attach(Double.NEGATIVE_INFINITY,
						  XSDouble.NEGATIVE_INFINITY);
		}
		else if (value.isPositiveInfinity())
		{
			result.attach(Double.POSITIVE_INFINITY,
						  XSDouble.POSITIVE_INFINITY);
		}
		else
		{
			// Adding 0.5 and taking the floor sends ties toward positive infinity: 2.5 gives
			// floor(3.0)=3, and -2.5 gives floor(-2.0)=-2.
			double dResult = Math.floor(value.getDoubleValue() + 0.5);

			// A negative input that rounds to zero, such as -0.3 giving floor(0.2)=0.0 or -0.5
			// giving floor(0.0), must come out as negative zero, so the sign of the input is
			// checked instead of the sign of dResult.
			if (dResult == 0.0 && value.isNegative())
			{
				result.attach(-0.0, XSDouble.MINUS_ZERO);
			}
			else
			{
				result.attach(dResult);
			}
		}

		return result;
	}

	public static final XSFloat round(XSFloat result, 
									  XSFloat value)
	{
		assert result != null : "Numerics::round(): result is null.";
		assert value  != null : "Numerics::round(): value is null.";

		// Same special cases as the double overload, using float constants and XSFloat texts.
		if (value.isEmpty())
		{
			result.makeEmpty();
		}
		else if (value.isNaN())
		{
			result.attach(Float.NaN, value);
		}
		else if (value.isZero() && value.isNegative())
		{
			result.attach(-0.0f, XSFloat.MINUS_ZERO);
		}
		else if (value.isNegativeInfinity())
		{
			result.attach(Float.NEGATIVE_INFINITY,
						  XSFloat.NEGATIVE_INFINITY);
		}
		else if (value.isPositiveInfinity())
		{
			result.attach(Float.POSITIVE_INFINITY,
						  XSFloat.POSITIVE_INFINITY);
		}
		else
		{
			// The literal 0.5 is a double, so the sum and the floor are computed in double and
			// only the final result is narrowed to float.
			float fResult = (float)Math.floor(value.getFloatValue() + 0.5);

			// As in the double overload, a negative input rounding to zero is turned into negative
			// zero, for example -0.4f giving -0.0f.
			if (fResult == 0.0f && value.isNegative())
			{
				result.attach(-0.0f, XSFloat.MINUS_ZERO);
			}
			else
			{
				result.attach(fResult);
			}
		}

		return result;
	}


	public static final XSInteger roundHalfToEven(XSInteger result, 
												  XSInteger value)
	{
		assert result != null : "Numerics::roundHalfToEven(): result is null.";
		assert value  != null : "Numerics::roundHalfToEven(): value is null.";

		// Integers are already whole, so half-to-even rounding returns the value unchanged.
		result.attach(value);
		return result;
	}


	public static final XSDecimal roundHalfToEven(XSDecimal result, 
												  XSDecimal value)
	{
		assert result != null : "Numerics::roundHalfToEven(): result is null.";
		assert value  != null : "Numerics::roundHalfToEven(): value is null.";

		// In HALF_EVEN mode a tie looks at the last integer digit: 2.5 gives 2 and 3.5 gives 4,
		// while 2.51 gives 3 because the non-zero digit after the 5 breaks the tie.
		return (XSDecimal)_round(result, value, HALF_EVEN);
	}


	public static final XSDouble
	roundHalfToEven(XSDouble result, XSDouble value)
	{
		assert result != null : "Numerics::roundHalfToEven(): result is null.";
		assert value  != null : "Numerics::roundHalfToEven(): value is null.";

		// Rounds on the lexical text, taking the exponent into account, instead of on the double
		// value, so the result keeps the mantissa-and-exponent form.
		roundFloatOrDouble(result, value, HALF_EVEN);
		return result;
	}

	public static final XSDouble
	roundHalfToEven(XSDouble result, XSDouble value, XSInteger precision)
	{
		assert result != null : "Numerics::roundHalfToEven(): result is null.";
		assert value  != null : "Numerics::roundHalfToEven(): value is null.";

		// A non-zero precision rounds through BigDecimal; a zero precision takes the same lexical
		// path as the overload without precision.
		roundFloatOrDouble(result, value, precision, HALF_EVEN);
		return result;
	}


	public static final XSFloat
	roundHalfToEven(XSFloat result, XSFloat value, XSInteger precision)
	{
		assert result != null : "Numerics::roundHalfToEven(): result is null.";
		assert value  != null : "Numerics::roundHalfToEven(): value is null.";

		// Same as the double overload with precision; for a non-zero precision the text comes from
		// the BigDecimal's double value.
		roundFloatOrDouble(result, value, precision, HALF_EVEN);
		return result;
	}

	public static final XSDecimal
	roundHalfToEven(XSDecimal result, XSDecimal value, XSInteger precision)
	{
		assert result != null : "Numerics::roundHalfToEven(): result is null.";
		assert value  != null : "Numerics::roundHalfToEven(): value is null.";

		// Decimals also go through roundFloatOrDouble; with a non-zero precision, the instanceof
		// test there writes plain decimal text instead of a double's text.
		roundFloatOrDouble(result, value, precision, HALF_EVEN);
		return result;
	}

	public static final XSFloat
	roundHalfToEven(XSFloat result, XSFloat value)
	{
		assert result != null : "Numerics::roundHalfToEven(): result is null.";
		assert value  != null : "Numerics::roundHalfToEven(): value is null.";

		// Float counterpart of roundHalfToEven(XSDouble, XSDouble), working on the lexical text.
		roundFloatOrDouble(result, value, HALF_EVEN);

		return result;
	}


	public static final XSInteger floor(XSInteger result, XSInteger value)
	{
		// Integers are unchanged by floor.
		result.attach(value);
		return result;
	}

	public static final XSDouble
	floor(XSDouble result, XSDouble value)
	{
		assert result != null : "Numerics::floor(): result is null.";
		assert value  != null : "Numerics::floor(): value is null.";

		if (value.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			// Math.floor keeps NaN, infinities and signed zeros as they are, and rounds toward
			// negative infinity: -2.3 gives -3.0.
			result.attach(Math.floor(value.getDoubleValue()));
		}
		return result;
	}

	public static final XSFloat
	floor(XSFloat result, XSFloat value)
	{
		assert result != null : "Numerics::floor(): result is null.";
		assert value  != null : "Numerics::floor(): value is null.";

		if (value.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			// Floor is computed in double on the widened float and then narrowed back, which is
			// exact for whole-number results in float range.
			result.attach((float)Math.floor(value.getFloatValue()));
		}
		return result;
	}

	public static final XSDecimal floor(XSDecimal result, 
										XSDecimal value)
	{
		assert result != null : "Numerics::floor(): result is null.";
		assert value  != null : "Numerics::floor(): value is null.";

		// FLOOR mode increases the integer magnitude only for negative values with a non-zero
		// fraction: -2.01 gives -3, 2.99 gives 2.
		return (XSDecimal)_round(result, value, FLOOR);
	}


	public static TypedValue ceiling(TypedValue value)
		throws TLException
	{
		assert value != null : "Numerics::ceiling(): value is null.";

		// Dispatches on type conformance in a fixed order: double, float, integer, decimal, then
		// type id 4. Because integer is tested before decimal, a value conforming to both is
		// returned as it is instead of being rounded as a decimal.
		int typeId = value.getTypeId();

		if (AnalysisTools.conformDataType(typeId, TypedValue.XS_DOUBLE))
		{
			// Each rounding branch creates a new result object; only the integer branch returns
			// the argument itself.
			return ceiling(new XSDouble(), (XSDouble)value);
		}
		else if (AnalysisTools.conformDataType(typeId, TypedValue.XS_FLOAT))
		{
			return ceiling(new XSFloat(), (XSFloat)value);
		}
		else if (AnalysisTools.conformDataType(typeId, TypedValue.XS_INTEGER))
		{
			return value;
		}
		else if (AnalysisTools.conformDataType(typeId, TypedValue.XS_DECIMAL))
		{
			return ceiling(new XSDecimal(), (XSDecimal)value);
		}
		else if (AnalysisTools.conformDataType(typeId, 4))
		{
			// Values conforming to type id 4 are first cast to a new XSDouble, and that double is
			// rounded; the cast can throw TLException, which this method declares.
			XSDouble dOperand = new XSDouble();
			dOperand.castFrom(value);
			return ceiling(new XSDouble(), dOperand);
		}

		// Any other type yields a newly constructed XSDouble on which this method sets no value.
		return new XSDouble();
	}


	public static final XSInteger ceiling(XSInteger result, XSInteger value)
	{
		// Integers are unchanged by ceiling.
		result.attach(value);
		return result;
	}

	public static final XSDecimal ceiling(XSDecimal result, 
										  XSDecimal value)
	{
		// CEILING mode increases the integer magnitude only for positive values with a non-zero
		// fraction: 2.01 gives 3, -2.7 gives -2.
		return (XSDecimal)_round(result, value, CEILING);
	}

	public static final XSDouble ceiling(XSDouble result, 
										 XSDouble value)
	{
		assert result != null : "Numerics::ceiling(): result is null.";
		assert value  != null : "Numerics::ceiling(): value is null.";

		if (value.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			// Math.ceil rounds toward positive infinity and gives -0.0 for inputs between -1 and
			// 0, for example -0.5.
			result.attach(Math.ceil(value.getDoubleValue()));
		}
		return result;
	}

	public static final XSFloat ceiling(XSFloat result, 
										 XSFloat value)
	{
		assert result != null : "Numerics::ceiling(): result is null.";
		assert value  != null : "Numerics::ceiling(): value is null.";

		if (value.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			// Computed in double on the widened float and then narrowed back to float.
			result.attach((float)Math.ceil(value.getFloatValue()));
		}
		return result;
	}


	public static final XSDouble negate(XSDouble result,
										XSDouble single)
	{
		// The XSNumeric casts select the general text-based negate; without them the call would
		// resolve to this overload and recurse.
		negate((XSNumeric) result, (XSNumeric) single);
		return result;
	}

	
	public static final XSFloat negate (XSFloat result, 
										XSFloat single)
	{
		// Same cast-based delegation as the double overload.
		negate((XSNumeric) result, (XSNumeric) single);
		return result;
	}


	public static final XSDecimal negate(XSDecimal result, 
										 XSDecimal single)
	{
		// Same cast-based delegation, so a decimal's digits are reused without parsing.
		negate((XSNumeric) result, (XSNumeric) single);
		return result;
	}


	public static final XSInteger negate(XSInteger result, XSInteger single)
	{
		// Same cast-based delegation for integers.
		negate((XSNumeric) result, (XSNumeric) single);
		return result;
	}

	//reads the argument "single", inverts the sign and puts
	//the result in the "XSNumeric result" argument supplied
	public static final XSNumeric negate(XSNumeric result, 
										 XSNumeric single)
	{
		// Sign inversion works on the text alone: j is the exclusive end of the value's
		// characters, and nIndex is moved to the first character after any sign.
		int nIndex;
		int nLimit;
		int sign;
		char [] source = single.getArray();
		int j = (nIndex = single.getOffset())
				+ (nLimit = single.getLength()); //limit
		// When getSign() is true, the code treats the value as non-negative and builds a new text
		// with a leading '-'; otherwise it drops the existing '-'.
		if (single.getSign())
		{
			//Skip the sign, or the leading whitespace if there is no sign.
			if ((sign = single.getSignOffset()) < 0)
			{
				// With no sign character, leading whitespace is skipped so that the '-' is placed
				// directly before the first digit: "  7" becomes "-7".
				while (nIndex < j && CharacterClasses.isWhitespace(source[nIndex]))
				{
					nIndex++;
				}
			}
			else
			{
				// A sign character, here a '+', is skipped: "+5" with sign offset 0 starts copying
				// at index 1 and gives "-5".
				nIndex = sign + 1;
			}
			//Is value zero?
			if (single.isZero())
			{
				int type;
				// Float and double have a negative zero, so "0.0" becomes "-0.0"; the type is
				// compared by exact id.
				if ((type = single.getTypeId()) == TypedValue.XS_FLOAT
					|| type == TypedValue.XS_DOUBLE)
				{
					//Its a float or double
					result.allocate((nLimit = j - nIndex) + 1);
					source = result.getArray();
					j = result.getOffset();
					source[j++] = '-';
					System.arraycopy(single.getArray(), nIndex,
									source, j,
									nLimit);
				}
				else //Its an xs:integer or xs:decimal
				{
					// Integer and decimal zero stay unsigned: "+0" becomes "0", attached without
					// copying the digits.
					result.attach(single.getArray(), nIndex, nLimit = j - nIndex);
				}
			}
			else //normal value
			{
				// Allocates one extra slot for the '-' and copies everything from nIndex to the
				// end of the value after it.
				result.allocate((nLimit = j - nIndex) + 1);
				source = result.getArray();
				j = result.getOffset();
				source[j++] = '-';
				System.arraycopy(single.getArray(), nIndex,
								source, j,
								nLimit);
			}
		}
		else //Value is negative: drop the sign
		{
			sign = single.getSignOffset();
			// Java evaluates arguments from left to right, so nIndex is set to sign + 1 before j -
			// nIndex is computed: "-12" at offset 0 gives offset 1 and length 2, which is "12".
			result.attach(single.getArray(), nIndex = sign + 1, j - nIndex);
		}
		return result;
	}


	public static final XSInteger add(XSInteger result, 
										XSInteger left, XSInteger right)
	{
		// Both operands are parsed from trimmed text into BigDecimal, so there is no overflow at
		// any size; a sum of two scale-0 values has scale 0, so toString prints plain digits.
		BigDecimal left_D  = getBigDecimal(left);
		BigDecimal right_D = getBigDecimal(right);
		String     s_result = left_D.add(right_D).toString();
		char [] dest;
		int     formatted_len = s_result.length();
		
		// The text is written straight into the array that allocate prepares, starting at result's
		// offset, with exactly formatted_len characters.
		result.allocate(formatted_len);		
		dest = result.getArray();
		s_result.getChars(0, formatted_len, dest, result.getOffset());
		return result;
		
	}

	public static final XSDecimal add(XSDecimal result, 
									  XSDecimal left, XSDecimal right)
	{
		BigDecimal left_D  = getBigDecimal(left);
		BigDecimal right_D = getBigDecimal(right);
		// toPlainString avoids exponent notation: for 0.0000001, BigDecimal.toString would give
		// "1E-7", while the plain form gives "0.0000001".
		String     s_result = left_D.add(right_D).toPlainString();
		char [] dest;
		int     formatted_len = s_result.length();
		
		result.allocate(formatted_len);		
		dest = result.getArray();
		s_result.getChars(0, formatted_len, dest, result.getOffset());

		return result;
	}

	public static final XSDouble add(XSDouble result, 
									  XSDouble left, XSDouble right)
	{
		assert result != null : "Numerics::add(): result is null.";
		assert left   != null : "Numerics::add(): left is null.";
		assert right  != null : "Numerics::add(): right is null.";

		// IEEE double addition: overflow gives an infinity and a NaN operand gives NaN, with no
		// exception.
		result.attach(left.getDoubleValue() + right.getDoubleValue());
		return result;
	}

	public static final XSFloat add(XSFloat result, 
									 XSFloat left, XSFloat right)
	{
		assert result != null : "Numerics::add(): result is null.";
		assert left   != null : "Numerics::add(): left is null.";
		assert right  != null : "Numerics::add(): right is null.";

		// Float addition in float precision, with the same IEEE overflow and NaN behaviour.
		result.attach(left.getFloatValue() + right.getFloatValue());
		return result;
	}

	public static final XSInteger subtract(XSInteger result, 
											 XSInteger left, XSInteger right)
	{
		BigDecimal left_D  = getBigDecimal(left);
		BigDecimal right_D = getBigDecimal(right);
		// A difference of two scale-0 values keeps scale 0, so toString gives plain digits such as
		// "-5".
		String     s_result = left_D.subtract(right_D).toString();
		char [] dest;
		int     formatted_len = s_result.length();
		
		result.allocate(formatted_len);		
		dest = result.getArray();
		s_result.getChars(0, formatted_len, dest, result.getOffset());

		return result;
	}

	public static final XSDecimal subtract(XSDecimal result, 
										   XSDecimal left, XSDecimal right)
	{
		BigDecimal left_D  = getBigDecimal(left);
		BigDecimal right_D = getBigDecimal(right);
		// Plain text is used so that decimal results never carry an exponent.
		String     s_result = left_D.subtract(right_D).toPlainString();
		char [] dest;
		int     formatted_len = s_result.length();
		
		result.allocate(formatted_len);		
		dest = result.getArray();
		s_result.getChars(0, formatted_len, dest, result.getOffset());

		return result;
	}
	
	public static final XSDecimal subtract(XSDecimal result, 
										   XSNumeric left, XSDecimal right)
	{
		// The left operand may be any numeric type whose trimmed text BigDecimal can parse,
		// including a double written with an exponent such as "1.5E2".
		BigDecimal left_D  = getBigDecimal(left);
		BigDecimal right_D = getBigDecimal(right);
		String     s_result = left_D.subtract(right_D).toPlainString();
		char [] dest;
		int     formatted_len = s_result.length();
		
		result.allocate(formatted_len);		
		dest = result.getArray();
		s_result.getChars(0, formatted_len, dest, result.getOffset());

		return result;
	}


	public static final XSDouble subtract(XSDouble result, 
											XSDouble left, XSDouble right)
	{
		assert result != null : "Numerics::subtract(): result is null.";
		assert left   != null : "Numerics::subtract(): left is null.";
		assert right  != null : "Numerics::subtract(): right is null.";

		// IEEE double subtraction; INF - INF gives NaN.
		result.attach(left.getDoubleValue() - right.getDoubleValue());
		return result;
	}


	public static final XSFloat subtract(XSFloat result, 
										   XSFloat left, XSFloat right)
	{
		assert result != null : "Numerics::subtract(): result is null.";
		assert left   != null : "Numerics::subtract(): left is null.";
		assert right  != null : "Numerics::subtract(): right is null.";

		// Float subtraction in float precision.
		result.attach(left.getFloatValue() - right.getFloatValue());
		return result;
	}


	public static final XSInteger multiply(XSInteger result, 
											 XSInteger left, XSInteger right)
	{
		// The casts select the BigDecimal multiply; the product of two scale-0 values is plain
		// integer text.
		multiply((XSDecimal) result, (XSDecimal) left, (XSDecimal) right);
		return result;
	}


	public static final XSDecimal multiply(XSDecimal result, 
										 XSDecimal left, XSDecimal right)
	{
		BigDecimal left_D  = getBigDecimal(left);
		BigDecimal right_D = getBigDecimal(right);
		// BigDecimal multiplication is exact, and the product's scale is the sum of the operand
		// scales: 1.5 * 2.25 gives 3.375.
		String     s_result = left_D.multiply(right_D).toPlainString();
		char [] dest;
		int     formatted_len = s_result.length();
		
		result.allocate(formatted_len);		
		dest = result.getArray();
		s_result.getChars(0, formatted_len, dest, result.getOffset());

		return result;
	}


	public static final XSDouble multiply(XSDouble result, 
											XSDouble left,  XSDouble right)
	{
		assert result != null : "Numerics::multiply(): result is null.";
		assert left   != null : "Numerics::multiply(): left is null.";
		assert right  != null : "Numerics::multiply(): right is null.";

		// IEEE double multiplication; 0 * INF gives NaN.
		result.attach(left.getDoubleValue() * right.getDoubleValue());
		return result;
	}


	public static final XSFloat multiply(XSFloat result, 
										  XSFloat left,  XSFloat right)
	{
		assert result != null : "Numerics::multiply(): result is null.";
		assert left   != null : "Numerics::multiply(): left is null.";
		assert right  != null : "Numerics::multiply(): right is null.";

		// Float multiplication in float precision.
		result.attach(left.getFloatValue() * right.getFloatValue());
		return result;
	}


	public static final XSDecimal divide(XSDecimal result, 
										 XSDecimal left, XSDecimal right,
										 int digitsPastDecimal)
		throws TLException
	{
		assert result != null : "Numerics::divide(): result is null.";
		assert left   != null : "Numerics::divide(): left is null.";
		assert right  != null : "Numerics::divide(): right is null.";

		// A zero divisor is rejected before any parsing, raising the division-by-zero error with
		// both operand texts.
		if (right.isZero())
		{
			throw DynamicException.divisionByZero(left.toString(),
												  right.toString());
		}

		BigDecimal left_D  = getBigDecimal(left);
		BigDecimal right_D = getBigDecimal(right);
		//The quotient is rounded half up to the given number of
		//fraction digits; trailing zeros are trimmed afterwards.
		BigDecimal divided    = left_D.divide(right_D, 
											  digitsPastDecimal, 
											  BigDecimal.ROUND_HALF_UP);
		// The quotient has exactly digitsPastDecimal fraction digits before trimming: 1/8 at scale
		// 2 is 0.125, which rounds to 0.13, and 4/2 at scale 3 is "2.000", which rTrim cuts to
		// "2.0".
		String     s          = divided.toPlainString();
		// Only the first result_len characters are copied, so trailing fraction zeros are dropped
		// but one fraction digit always remains.
		int        result_len = rTrim(s);
		result.allocate(result_len);

		s.getChars(0, result_len, 
				   result.getArray(), 
				   result.getOffset());
		return result;
	}

	public static final XSDecimal divide(XSDecimal result, 
										 XSInteger left, XSInteger right,
										  int digitsPastDecimal)
		throws TLException
	{
		assert result != null : "Numerics::divide(): result is null.";
		assert left   != null : "Numerics::divide(): left is null.";
		assert right  != null : "Numerics::divide(): right is null.";

		// Same zero check as the decimal overload; the integer operands are still divided in
		// BigDecimal, so the result can have fraction digits.
		if (right.isZero())
		{
			throw DynamicException.divisionByZero(left.toString(),
												  right.toString());
		}

		BigDecimal left_D  = getBigDecimal(left);
		BigDecimal right_D = getBigDecimal(right);
		//The quotient is rounded half up to the given number of
		//fraction digits; trailing zeros are trimmed afterwards.
		BigDecimal divided    = left_D.divide(right_D, digitsPastDecimal, BigDecimal.ROUND_HALF_UP);
		// 7/2 at scale 18 prints "3.500000000000000000", and rTrim cuts it to "3.5".
		String     s          = divided.toPlainString();
		int        result_len = rTrim(s);
		result.allocate(result_len);

		s.getChars(0, result_len, 
				   result.getArray(), 
				   result.getOffset());
		return result;
	}
								  


	public static final XSDouble divide(XSDouble result, 
										 XSDouble left, XSDouble right,
										 int digitsPastDecimal)
	{
		assert result != null : "Numerics::divide(): result is null.";
		assert left   != null : "Numerics::divide(): left is null.";
		assert right  != null : "Numerics::divide(): right is null.";
		assert digitsPastDecimal >= 0 
			: "Numerics::divide(): scale is negative";

		// A non-zero number divided by zero gives an infinity whose sign follows left alone, so 1
		// / -0.0 gives positive infinity here; 0 / 0 falls through to the division and gives NaN.
		if (right.isZero() && !left.isZero())
		{
			if (left.isNegative())
			{
				result.attach(Double.NEGATIVE_INFINITY,
							XSDouble.NEGATIVE_INFINITY);
			}
			else
			{
				result.attach(Double.POSITIVE_INFINITY,
							  XSDouble.POSITIVE_INFINITY);
			}
		}
		else
		{
			// Any other case uses IEEE double division; the digitsPastDecimal argument does not
			// affect the value.
			result.attach(left.getDoubleValue() / right.getDoubleValue());
		}

		return result;
	}

	public static final XSFloat divide(XSFloat result, 
										 XSFloat left, XSFloat right,
										 int digitsPastDecimal)
	{
		assert result != null : "Numerics::divide(): result is null.";
		assert left   != null : "Numerics::divide(): left is null.";
		assert right  != null : "Numerics::divide(): right is null.";
		assert digitsPastDecimal >= 0
			: "Numerics::divide(): scale is negative";

		// Same rules as the double overload, with float constants and texts.
		if (right.isZero() && !left.isZero())
		{
			if (left.isNegative())
			{
				result.attach(Float.NEGATIVE_INFINITY,
							  XSFloat.NEGATIVE_INFINITY);
			}
			else
			{
				result.attach(Float.POSITIVE_INFINITY,
							  XSFloat.POSITIVE_INFINITY);
			}
		}
		else
		{
			result.attach(left.getFloatValue() / right.getFloatValue());
		}

		return result;
	}


	public static final XSInteger remainder(XSInteger result, 
											 XSInteger left, XSInteger right)
		throws TLException
	{
		// The casts select the BigDecimal remainder; the cast back succeeds because that method
		// returns the same result object.
		return (XSInteger) remainder((XSDecimal) result, (XSDecimal) left, (XSDecimal) right);
	}


	public static final XSDecimal remainder(XSDecimal result, 
											XSDecimal left, XSDecimal right)
		throws TLException
	{
		// A zero divisor raises the division-by-zero error before any parsing.
		if (right.isZero())
		{
			throw DynamicException.divisionByZero(left.toString(),
												  right.toString());
		}

		BigDecimal left_D           = getBigDecimal(left);
		BigDecimal right_D          = getBigDecimal(right);
		// Truncating the quotient toward zero makes the remainder take the sign of the left
		// operand: -7 rem 3 gives q = -2 and rem = -7 - (-6) = -1, and 7.5 rem 2 gives q = 3 and
		// rem = 1.5.
		BigDecimal divided_rnd      = left_D.divide(right_D, 0, BigDecimal.ROUND_DOWN);
		BigDecimal multiplied       = right_D.multiply(divided_rnd);
		BigDecimal rem              = left_D.subtract(multiplied);
		String     s                = rem.toString();
		int        formatted_length = s.length();
		
		result.allocate(formatted_length);
		s.getChars(0, formatted_length,
				   result.getArray(), result.getOffset());
		
		return result;
	}

	public static final XSDouble remainder(XSDouble result, 
											 XSDouble left, XSDouble right)
	{
		assert result != null : "Numerics::add(): result is null.";
		assert left   != null : "Numerics::add(): left is null.";
		assert right  != null : "Numerics::add(): right is null.";

		// Java's % on doubles truncates, so the result takes the dividend's sign: -7.0 % 3.0 gives
		// -1.0, and x % 0.0 gives NaN.
		result.attach(left.getDoubleValue() % right.getDoubleValue());
		return result;
	}

	public static final XSFloat remainder(XSFloat result, 
											XSFloat left, XSFloat right)
	{
		assert result != null : "Numerics::remainder(): result is null.";
		assert left   != null : "Numerics::remainder(): left is null.";
		assert right  != null : "Numerics::remainder(): right is null." ;

		// Float remainder under the same truncating rule.
		result.attach(left.getFloatValue() % right.getFloatValue());
		return result;
	}

	public static final XSInteger idivide(XSInteger result, 
										  XSInteger left, XSInteger right)
			throws TLException
	{		
		// Division by zero is an error here, not an infinity.
		if (right.isZero())
		{
			throw DynamicException.divisionByZero(left.toString(),
					right.toString());
		}

		BigDecimal left_D           = getBigDecimal(left);
		BigDecimal right_D          = getBigDecimal(right);
		// Scale 0 with ROUND_DOWN truncates toward zero: -7 idiv 2 gives -3, and 7 idiv -2 gives
		// -3.
		BigDecimal divided          = left_D.divide(right_D, 0, BigDecimal.ROUND_DOWN);

		// A scale-0 BigDecimal prints plain integer digits, so toString is enough here.
		String     s                = divided.toString();
		int        formatted_length = s.length();

		result.allocate(formatted_length);
		s.getChars(0, formatted_length,
				   result.getArray(), result.getOffset());

		return result;
	}

	public static final XSBoolean greaterThan(XSNumeric left, XSNumeric right)
	{
		// Derived from compare, so NaN follows its ordering: a NaN on the left compares as -1, so
		// the result is FALSE.
		return compare(left, right) > 0 ? XSBoolean.TRUE : XSBoolean.FALSE;
	}

	public static final XSBoolean lessThan(XSNumeric left, XSNumeric right)
	{
		// Because compare returns -1 whenever left is NaN, lessThan(NaN, x) yields TRUE.
		return compare(left, right) < 0 ? XSBoolean.TRUE : XSBoolean.FALSE;
	}

	/**
	 * Returns only -1, 0 or 1. NaN checks come first: NaN on the left gives -1 even when right is
	 * also NaN, and NaN on the right alone gives 1.
	 */
	public static final int compare(XSNumeric left, XSNumeric right)
	{
		assert left  != null : "Numerics::compare(): left is null.";
		assert right != null : "Numerics::compare(): right is null.";

		// Handle NaN
		if (left.isNaN())
		{
			return -1;
		}
		if (right.isNaN())
		{
			return 1;
		}
		// Handle infinities
		if (left.isInfinity() || right.isInfinity())
		{
			// Each infinite side maps to +1 or -1 and a finite side maps to 0, so INF is above
			// every finite value, -INF is below it, and two equal infinities compare as 0: left 5
			// against right -INF gives 0 against -1, which is 1.
			int leftProxy  = left.isPositiveInfinity() 
							 ? 1
							 : (left.isNegativeInfinity()
								? -1
								: 0);
			int rightProxy = right.isPositiveInfinity() 
							 ? 1
							 : (right.isNegativeInfinity()
								? -1
								: 0);
			return (leftProxy > rightProxy 
					? 1
					: (leftProxy == rightProxy 
					   ? 0
					   : -1));
		}

		int leftType, rightType;
		//finite values of any numeric type are compared as BigDecimal
		leftType = left.getTypeId();
		rightType = right.getTypeId();
		// Only finite values reach this point, so the text always parses. compareTo ignores scale,
		// so "2.0" equals "2", and values of mixed types are compared exactly, for example "1.0E2"
		// against "100".
		BigDecimal left_dec = getBigDecimal(left);
		BigDecimal right_dec = getBigDecimal(right);
		return left_dec.compareTo(right_dec);
	}


	public static final XSInteger compare(XSInteger result, 
										  XSNumeric left, XSNumeric right)
	{
		// Maps compare's -1, 0 or 1 through index 0, 1 or 2 to the CANON entries "-1", "0" or "1";
		// BigDecimal.compareTo and the other branches return only those three values, so the index
		// stays in range.
		int canon[] = new int[] {NEGATIVE_ONE, POSITIVE_ZERO, POSITIVE_ONE};
		int compareCan = canon[1 + compare(left, right)];

		// The result is attached to the shared CANON characters rather than to a new array.
		result.attach(CANON, OFFSETS[compareCan], LENGTHS[compareCan]);
		return result;
	}


	public static int compare(XSDouble left, XSDouble right)
	{
		assert left  != null : "Numerics::compare(): left is null.";
		assert right != null : "Numerics::compare(): right is null.";

		// Double.compare is a total order: -0.0 is less than 0.0, and NaN is greater than every
		// other value and equal to itself.
		return Double.compare(left.getDoubleValue(), right.getDoubleValue());
	}

	public static int equal(XSDouble left, XSDouble right)
	{
		assert left  != null : "Numerics::compare(): left is null.";
		assert right != null : "Numerics::compare(): right is null.";

		// Returning 1 on NaN makes a test of the result for == 0 false; without NaN,
		// Double.compare still separates -0.0 from 0.0, so equal(-0.0, 0.0) returns -1.
		return (left.isNaN() || right.isNaN()) 
				? 1
				: Double.compare(left.getDoubleValue(), right.getDoubleValue());
	}

	public static int lessThan(XSDouble left, XSDouble right)
	{
		assert left  != null : "Numerics::compare(): left is null.";
		assert right != null : "Numerics::compare(): right is null.";

		// A NaN operand gives 1, so a test of the result for < 0 is false.
		return (left.isNaN() || right.isNaN()) 
				? 1
				: Double.compare(left.getDoubleValue(), right.getDoubleValue());
	}

	public static int lessThanOrEqual(XSDouble left, XSDouble right)
	{
		assert left  != null : "Numerics::compare(): left is null.";
		assert right != null : "Numerics::compare(): right is null.";

		// A NaN operand gives 1, so a test of the result for <= 0 is false.
		return (left.isNaN() || right.isNaN())
				? 1
				: Double.compare(left.getDoubleValue(), right.getDoubleValue());
	}

	public static int greaterThan(XSDouble left, XSDouble right)
	{
		assert left  != null : "Numerics::compare(): left is null.";
		assert right != null : "Numerics::compare(): right is null.";

		// A NaN operand gives -1, so a test of the result for > 0 is false.
		return (left.isNaN() || right.isNaN()) 
				? -1
				: Double.compare(left.getDoubleValue(), right.getDoubleValue());
	}

	public static int greaterThanOrEqual(XSDouble left, XSDouble right)
	{
		assert left  != null : "Numerics::compare(): left is null.";
		assert right != null : "Numerics::compare(): right is null.";

		// A NaN operand gives -1, so a test of the result for >= 0 is false.
		return (left.isNaN() || right.isNaN()) 
				? -1
				: Double.compare(left.getDoubleValue(), right.getDoubleValue());
	}


	public static int compare(XSFloat left, XSFloat right)
	{
		assert left  != null : "Numerics::compare(): left is null.";
		assert right != null : "Numerics::compare(): right is null.";

		// Float.compare follows the same total order as Double.compare, including -0.0f below
		// 0.0f.
		return Float.compare(left.getFloatValue(), right.getFloatValue());
	}

	public static int equal(XSFloat left, XSFloat right)
	{
		assert left  != null : "Numerics::compare(): left is null.";
		assert right != null : "Numerics::compare(): right is null.";

		// Same NaN rule as the double overload: 1, so a test of the result for == 0 is false.
		return (left.isNaN() || right.isNaN()) 
				? 1
				: Float.compare(left.getFloatValue(), right.getFloatValue());
	}

	public static int lessThan(XSFloat left, XSFloat right)
	{
		assert left  != null : "Numerics::compare(): left is null.";
		assert right != null : "Numerics::compare(): right is null.";

		// A NaN operand gives 1, so a test of the result for < 0 is false.
		return (left.isNaN() || right.isNaN()) 
				? 1
				: Float.compare(left.getFloatValue(), right.getFloatValue());
	}

	public static int lessThanOrEqual(XSFloat left, XSFloat right)
	{
		assert left  != null : "Numerics::compare(): left is null.";
		assert right != null : "Numerics::compare(): right is null.";

		// A NaN operand gives 1, so a test of the result for <= 0 is false.
		return (left.isNaN() || right.isNaN()) 
				? 1
				: Float.compare(left.getFloatValue(), right.getFloatValue());
	}

	public static int greaterThan(XSFloat left, XSFloat right)
	{
		assert left  != null : "Numerics::compare(): left is null.";
		assert right != null : "Numerics::compare(): right is null.";

		// A NaN operand gives -1, so a test of the result for > 0 is false.
		return (left.isNaN() || right.isNaN()) 
				? -1
				: Float.compare(left.getFloatValue(), right.getFloatValue());
	}

	public static int greaterThanOrEqual(XSFloat left, XSFloat right)
	{
		assert left  != null : "Numerics::compare(): left is null.";
		assert right != null : "Numerics::compare(): right is null.";

		// A NaN operand gives -1, so a test of the result for >= 0 is false.
		return (left.isNaN() || right.isNaN())
				? -1 
				: Float.compare(left.getFloatValue(), right.getFloatValue());
	}

	public static final XSBoolean equals(XSNumeric left, XSNumeric right)
	{
		// Uses the BigDecimal-based compare, so 2.0 equals 2 across types, and NaN is never equal
		// because compare returns -1 for it.
		return compare(left, right) == 0 ? XSBoolean.TRUE : XSBoolean.FALSE;
	}


	//----------------------------------------------------------------------
	// Helpers
	//----------------------------------------------------------------------

	public static final boolean isNeg(XSNumeric value)
	{
		// A sign offset of -1 means there is no sign character; otherwise the character there
		// decides, so "+3" and "3" are both non-negative.
		int sOffset=value.getSignOffset();
		return sOffset>-1&&value.getArray()[sOffset]=='-';
	}


	private static final BigDecimal getBigDecimal(XSNumeric xsNumeric)
	{
		// Trimming removes surrounding whitespace from the lexical form. BigDecimal accepts
		// exponent forms such as "1.5E3" but throws NumberFormatException on text such as "NaN" or
		// "INF".
		String asString = xsNumeric.toString().trim();
		return new BigDecimal(asString);
	}

	/**
	 * Rounds a plain lexical number to an integer in the given mode by deciding whether to
	 * increase the integer magnitude by one; the sign is copied or rewritten unchanged.
	 */
	private static final XSNumeric _round(XSNumeric result, 
										  XSNumeric value,
										  int mode)
	{
		if (value.isEmpty())
		{
			result.makeEmpty();
		}
		else if (value.isZero())
		{
			char [] source = value.getArray();
			int offset = value.getSignOffset();
			
			// Zero keeps its sign: "-0.00" becomes negative zero and "0.0" becomes positive zero,
			// both through the result's own zero setters.
			if(offset>=0&&source[offset]=='-')
				result.assumeNegativeZero();
			else
				result.assumeZero();
		}
		else
		{
			int vOffset = value.getOffset();
			int intOffset = value.getIntegerOffset();
			int fracOffset = value.getFractionalOffset();
			int length = 0; //initialized for verifier

			if (fracOffset < 0) // decimal point absent? no rounding
			{
				// Without a decimal point the value is already whole and is re-attached as it is.
				length = value.getLength();
			}
			else
			{
				boolean negative = isNeg(value);
				char [] iVal = value.getArray();
				int iLen = intOffset>=0?value.getIntegerLength():0;
				int fracLen = value.getFractionalLength();
				int iBase = fracOffset;
				int iLimit = iBase + fracLen;
				int iIndex = iBase;
				int oneVal;
				// The fractional offset points at the first digit after '.', so this is the first
				// digit that rounding removes, and fracOffset-2 is the last integer digit.
				int iRounding = iVal[iBase];
				boolean round_up = false;
				boolean even_test = false;

				switch (mode)
				{
				case NORMAL:
					// In NORMAL mode, a first fraction digit of 5 rounds a positive value up at
					// once, but a negative value only if a later digit is non-zero: -2.5 gives -2,
					// while -2.51 gives -3.
					round_up = iRounding >= '5'; //53
					if (iRounding == '5')
					{
						even_test = negative;
						round_up = even_test ^ true;
					}
					break;

				case HALF_EVEN:
					// In HALF_EVEN mode, a 5 rounds up when the last integer digit is odd, for
					// example 3.5 giving 4. When that digit is even, or when there are no integer
					// digits, it rounds down unless a later non-zero digit flips it: 2.5 gives 2,
					// and 2.51 gives 3.
					round_up = iRounding >= '5'; //53
					if (iRounding == '5')
					{
						even_test = true;
						round_up = false;
						if (iLen > 0)
						{
							oneVal = iVal[fracOffset-2] - '0';
							if ((oneVal & 1) > 0)
							{
								even_test = false;
								round_up = true;
							}
						}
					}
					break;

				case FLOOR:
					// In FLOOR mode, a first fraction digit of '0' makes a negative value round up
					// only if a later digit is non-zero (-2.01 gives -3); otherwise round_up
					// equals negative, so -2.3 gives -3 and 2.7 gives 2.
					if (iRounding == '0') //48
					{
						even_test = negative;
					}
					else
					{
						round_up = negative;
					}
					break;

				case CEILING:
					// CEILING mirrors FLOOR with the sign reversed: 2.01 gives 3, 2.0 stays 2, and
					// -2.7 gives -2.
					if (iRounding == '0') //48
					{
						even_test = negative ^ true;
					}
					else
					{
						round_up = negative ^ true;
					}
					break;

				default:
					assert false : "_round must be called with a valid mode.";
					break;
				}

				if (even_test)
				{
					// a non-zero digit further on reverses the decision
					while (++iIndex < iLimit)
					{
						// Scans from the second fraction digit: the first non-zero digit flips
						// round_up and the outer break ends the scan, while zeros continue the
						// loop; if only zeros remain, the decision stands.
						switch ((iRounding = iVal[iIndex]) /* case is int */)
						{
						case '0':
							continue;
						default:
							round_up ^= true;
							break;
						}
						break;
					}
				}

				// at this point, integer part becomes the target
				if (intOffset < 0) // no integer digits, e.g. .0000001
				{
					// A value with no integer digits, such as ".7" or "-.3", becomes one digit
					// with an optional '-': ".7" in NORMAL mode gives "1", "-.3" in FLOOR mode
					// gives "-1", and "-.3" in NORMAL mode gives "-0".
					length = negative ? 2 : 1;
					result.allocate(length);
					iVal = result.getArray();
					int iBase1 = result.getOffset();
					if (negative)
					{
						iVal[iBase1] = '-';
						++iBase1;
					}
					iVal[iBase1] = round_up ? '1' : '0';
					return result;
				}

				if (round_up)
				{
					boolean increment = false;
					length = iLen + (negative ? 1 : 0);
					iIndex = intOffset + iLen;
					// Walks left over trailing nines to find the digit that absorbs the carry; if
					// every integer digit is a 9, the loop ends below intOffset.
					while (--iIndex >= intOffset)
					{
						iRounding = iVal[iIndex]; // nines case
						if (iRounding != '9') break;
					}
					if (iIndex < intOffset)
					{
						// An all-nines integer part gains one digit: "99.5" in NORMAL mode is
						// written as '1' followed by zeros, giving "100".
						length++;
						increment = true;
					}
					result.allocate(length);
					iVal = result.getArray();
					int iBase1 = result.getOffset();
					if (negative)
					{
						iVal[iBase1] = '-';
						++iBase1;
					}
					if (increment)
					{
						iVal[iBase1]='1';
					}
					else
					{
						// Copies the digits before the carry digit and writes that digit plus one:
						// for "129.5", the 9 is skipped and the 2 becomes 3, giving "13", and the
						// zero fill then adds "0" for "130".
						length = iIndex - intOffset;
						System.arraycopy(value.getArray(), intOffset,
									iVal, iBase1,
									length);
						iBase1 += length;
						iVal[iBase1] = (char)(iRounding + 1);
					}
					iBase1++;
					// The zero fill runs from the end of result's array back to iBase1, so it
					// relies on the allocated region ending at the end of the array.
					iLen = iVal.length;
					while (iLen > iBase1)
					{
						iVal[--iLen] = '0';
					}
					return result;
				}

				// When rounding down, the result is the value's own prefix up to the end of the
				// integer part, including any sign: "-2.3" in CEILING mode gives "-2".
				length = (intOffset + iLen) - vOffset;
			}

			result.attach(value.getArray(), vOffset, length);
		}
		return result;
	}

	/**
	 * Rounds a mantissa-and-exponent text to an integer without parsing it. The exponent shifts
	 * which mantissa digit counts as the first removed one, and the digits kept are written back
	 * with the original exponent part appended.
	 */
	private static final void roundWithExponent(XSNumeric result, 
												 XSNumeric value,
												 int exponent, 
												 int mode)
	{
		int vBase = value.getOffset();
		int iBase = value.getIntegerOffset();
		int fBase = value.getFractionalOffset();
		// Missing parts count as zero length, so later arithmetic can treat a value with no
		// fraction and a value with no integer part alike.
		int fLen = fBase >= 0 ? value.getFractionalLength() : 0;
		int iLen = iBase >= 0 ? value.getIntegerLength() : 0;

		// if the fraction is absent, place its base after the integer part
		if (fBase == -1) fBase = iBase + iLen + 1;

		boolean negative = isNeg(value);
		char [] iVal = value.getArray();
		int index; // first digit removed by rounding
		if (iBase == -1)
		{
			index = fBase;
			iBase = fBase - 1;
		}
		else
		{
			// For a positive exponent the extra 1 steps over the '.'. For "1.2345E2" (123.45),
			// index is 0+1+1+2 = 4, the '4'; for "123.4E-1" (12.34), index is 0+3-1 = 2, the '3'.
			// In both cases this is the first digit after the scaled point.
			index = iBase + iLen + (exponent > 0 ? 1 : 0);
		}
		index += exponent;
		// iLimit is the position of the last mantissa digit, where the scan for non-zero digits
		// stops.
		int iLimit = fLen == 0 ? iBase + iLen - 1 : fBase + fLen - 1;
		// The mode cases below match _round's, except that the half-even parity digit is the one
		// just before index, which the index arithmetic keeps on a digit rather than on the '.'.
		int iRounding = iVal[index];
		boolean round_up = false;
		boolean even_test = false;

		switch (mode)
		{
		case NORMAL:
			round_up = iRounding >= '5'; //53
			if (iRounding == '5')
			{
				even_test = negative;
				round_up = even_test ^ true;
			}
			break;

		case HALF_EVEN:
			round_up = iRounding >= '5'; //53
			if (iRounding == '5')
			{
				even_test = true;
				round_up = false;
				int oneBase = index - 1;
				int oneVal;
				if (oneBase >= iBase)
				{
					oneVal = iVal[oneBase] - '0';
					if ((oneVal & 1) > 0)
					{
						even_test = false;
						round_up = true;
					}
				}
			}
			break;

		case FLOOR:
			if (iRounding == '0') //48
			{
				even_test = negative;
			}
			else
			{
				round_up = negative;
			}
			break;

		case CEILING:
			if (iRounding == '0') //48
			{
				even_test = negative ^ true;
			}
			else
			{
				round_up = negative ^ true;
			}
			break;

		default:
			assert false : "_round must be called with a valid mode.";
			break;
		}

		if (even_test)
		{
			// a non-zero digit further on reverses the decision
			int iIndex = index;
			while (iIndex < iLimit)
			{
				// The scan skips the '.' as well as zeros, because digits after index may straddle
				// the decimal point.
				switch ((iRounding = iVal[++iIndex]) /* case is int */)
				{
				case '0':
				case '.':
					continue;
				default:
					round_up ^= true;
					break;
				}
				break;
			}
		}

		if (round_up)
		{
			// find the last digit that is not a nine
			int oneBase = index;
			// Walks left from index over nines and the '.' to find the digit that takes the carry;
			// ending below iBase means every kept digit was a 9.
			while (--oneBase >= iBase)
			{
				iRounding = iVal[oneBase];
				switch (iRounding /* case is int */)
				{
				case '9':
				case '.':
					continue;
				default:
					break;
				}
				break;
			}

			int expLen = value.getExponentLength() + 1; // non-signed len
			int rLen;
			// The length depends on whether the carry digit lies in the integer part or in the
			// fraction of the mantissa; expLen covers the exponent marker and its digits.
			if (oneBase < fBase)
			{
				rLen = iLen + expLen;
				rLen += (negative ? 1 : 0);
				if (oneBase < iBase) rLen += 1; // carry adds a digit
			}
			else
			{
				rLen = negative ? 3 : 2;
				rLen += iLen + oneBase - fBase;
				rLen += expLen;
			}

			result.allocate(rLen);
			char [] dest = result.getArray();
			int iBase1 = result.getOffset();
			if (negative)
			{
				dest[iBase1] = '-';
				++iBase1;
			}
			if (oneBase < iBase)
			{
				dest[iBase1]='1';
			}
			else
			{
				rLen = oneBase - iBase;
				System.arraycopy(iVal, iBase,
								dest, iBase1,
								rLen);
				iBase1 += rLen;
				// For "1.2355E2" (123.55) in NORMAL mode, the carry lands on the '3', so "1.2" is
				// copied and '4' written, and with the exponent appended the result is "1.24E2",
				// which is 124.
				dest[iBase1] = (char)(iRounding + 1);
			}
			iBase1++;

			if (oneBase < fBase)
			{
				// When the carry is in the integer part, the exponent is placed after room for
				// zeros that replace the dropped digits: "9.95E1" (99.5) becomes "1", then "0",
				// then "E1", which is "10E1", or 100.
				oneBase = fBase - oneBase - 2 + iBase1;
				System.arraycopy(iVal, value.getExponentOffset() - 1,
								 dest, oneBase,
								 expLen);
				while (oneBase > iBase1) dest[--oneBase] = '0';
			}
			else
			{
				// When the carry is in the fraction, the exponent directly follows the new last
				// digit.
				System.arraycopy(iVal, value.getExponentOffset() - 1,
								 dest, iBase1,
								 expLen);
			}
		}
		else
		{
			int sum = iLimit + 1;
			while (sum > index)
			{
				// Scans back from the last mantissa digit toward index over zeros and the '.',
				// stopping at the first other digit.
				iRounding = iVal[--sum];
				switch (iRounding /* case is int */)
				{
				case '.':
				case '0':
					continue;
				default:
					break;
				}
				break;
			}
			if (sum >= index)
			{
				if (exponent > 0)
				{
					int expOffset = value.getExponentOffset() - 1;
					int firstLen = index - vBase;
					int iOffset = result.getOffset();

					// For a positive exponent, the kept part is the value's text up to index
					// followed by the exponent part copied from just before getExponentOffset().
					result.allocate(value.getLength() - (expOffset - index));
					char [] dest = result.getArray();
					System.arraycopy(iVal, vBase, 
									dest, iOffset,
									firstLen);
					System.arraycopy(iVal, expOffset, 
									dest, iOffset + firstLen,
									value.getExponentLength() + 1);
				}
				else if (index > vBase)
				{
					// For a negative exponent the kept prefix is plain integer text: "123.4E-1" in
					// FLOOR mode keeps "12".
					result.attach(iVal, vBase, index - vBase);
				}
				else if (negative)
				{
					// Nothing is kept before index, so the result is the shared CANON zero text,
					// "-0" or "0" depending on the sign.
					result.attach(CANON, OFFSETS[NEGATIVE_ZERO], LENGTHS[NEGATIVE_ZERO]);
				}
				else
				{
					result.attach(CANON, OFFSETS[POSITIVE_ZERO], LENGTHS[POSITIVE_ZERO]);
				}
			}
			else
			{
				// Otherwise the whole value is re-attached unchanged.
				result.attach(iVal, vBase, value.getLength());
			}
		}
	}

	/**
	 * Chooses a rounding path by the value's exponent: 0 uses _round on the plain text, and an
	 * exponent that leaves fraction digits to remove uses roundWithExponent.
	 */
	private static final void roundFloatOrDouble(XSNumeric result, 
												 XSNumeric value,
												  int mode)
	{
		// NaN, infinities and zeros are kept as they are
		boolean isNaN = value.isNaN();
		boolean infinite = value.isInfinity();

		if (isNaN || infinite || value.isZero())
		{
			// NaN, infinities and zeros are already whole, so their own text is re-attached.
			result.attach(value.getArray(), value.getOffset(), value.getLength());
		}
		else
		{
			boolean negative=isNeg(value);
			int exponent = value.getExponent();
			int fLen = value.getFractionalLength();
			if (exponent == 0)
			{
				_round(result, value, mode);
			}
			else if (exponent <= 0)
			{
				// larger exponent than integer size gives truncation to zero
				if (exponent < 0 
					&& -exponent > value.getIntegerLength())
				{
					// A negative exponent larger in magnitude than the integer digit count means
					// the magnitude is below one: "1.5E-3" (0.0015) gives "0", while in FLOOR mode
					// a negative value gives "-1" and in CEILING mode a positive value gives "1".
					// This case never reaches roundWithExponent.
					int pos = negative ? (mode == FLOOR ? NEGATIVE_ONE
													  : NEGATIVE_ZERO)
									  : (mode == CEILING ? POSITIVE_ONE
													  : POSITIVE_ZERO);
					result.attach(CANON, OFFSETS[pos], LENGTHS[pos]);
				}
				else
				{
					// Values such as "5.0E-1" (0.5) are not below the cut-off, because 1 is not
					// greater than one integer digit, and are rounded by digits here.
					roundWithExponent(result, value, exponent, mode);
				}
			}
			else if (exponent < fLen)
			{

				// fraction digits will need to be removed
				roundWithExponent(result, value, exponent, mode);
			}
			else
			{
				// An exponent at least as large as the fraction length moves every fraction digit
				// left of the point, so "1.25E2" (125) is already whole and kept.
				result.attach(value.getArray(), value.getOffset(), value.getLength()); // as is
			}
		}
	}


	//round with a precision argument
	private static final void roundFloatOrDouble(XSNumeric result, 
												 XSNumeric value,
												 XSInteger precision,
												  int mode)
	{
		// NaN, infinities and zeros are kept as they are
		boolean isNaN = value.isNaN();
		// The special-value guard runs first, so only finite non-zero text reaches the BigDecimal
		// constructor below, which would reject "NaN" or "INF".
		boolean infinite = value.isInfinity();

		if (isNaN || infinite || value.isZero())
		{
			result.attach(value.getArray(), value.getOffset(), value.getLength());
		}
		else
		{
			if(!precision.isZero())
			{
				// Non-zero precision rounds with BigDecimal half-even at that scale, then returns
				// the text of the double value, or the plain decimal text for a decimal value;
				// for example, 2.345 with a precision of 2 gives "2.34".
				BigDecimal valAsBigDec = new BigDecimal(value.toString());
				// The precision is read as an int and used as a BigDecimal scale, so it can be
				// negative.
				int precisionAsInt = precision.getIntegerValue();
				
				if(precisionAsInt < 0)
				{
					//BigDecimal handles negative precision arguments to round
					valAsBigDec = valAsBigDec.movePointRight(precisionAsInt); //translate decimal point to the left using a negative number => movePointLeft
					// With precision -2, 1250 moves to 12.50, rounds half-even at scale 0 to 12,
					// and moves back to 1200; 1350 goes through 13.50 to 14 and gives 1400.
					valAsBigDec = valAsBigDec.setScale(0, BigDecimal.ROUND_HALF_EVEN);
					valAsBigDec = valAsBigDec.movePointLeft(precisionAsInt); //translate decimal point to the right using a negative number => movePointRight
				}
				else
				{
					// A positive precision is a fraction-digit count: 3.4567 with precision 2
					// gives 3.46.
					valAsBigDec = valAsBigDec.setScale(precisionAsInt, BigDecimal.ROUND_HALF_EVEN);
				}		

				// Decimals get plain digits, while floats and doubles get String.valueOf of the
				// double, which switches to Java's exponent form from 10^7 upward, for example
				// "1.2E7".
				result.attach(value instanceof XSDecimal
							  ? valAsBigDec.toPlainString()
							  : String.valueOf(valAsBigDec.doubleValue()));
			}
			else
			{
				//precision zero: same as rounding without a precision argument

				boolean negative=isNeg(value);
				// With a zero precision, the same exponent-based dispatch as the overload without
				// precision applies.
				int exponent = value.getExponent();
				int fLen = value.getFractionalLength();
				if (exponent == 0)
				{
					_round(result, value, mode);
				}
				else if (exponent <= 0)
				{
					// larger exponent than integer size gives truncation to zero
					if (exponent < 0 
							&& -exponent > value.getIntegerLength())
					{
						// The same below-one cut-off as the overload without precision: FLOOR
						// gives "-1" for negatives, CEILING gives "1" for positives, and
						// everything else gives a signed zero.
						int pos = negative ? (mode == FLOOR ? NEGATIVE_ONE
								: NEGATIVE_ZERO)
								: (mode == CEILING ? POSITIVE_ONE
										: POSITIVE_ZERO);
						result.attach(CANON, OFFSETS[pos], LENGTHS[pos]);
					}
					else
					{
						roundWithExponent(result, value, exponent, mode);
					}
				}
				else if (exponent < fLen)
				{

					// fraction digits will need to be removed
					roundWithExponent(result, value, exponent, mode);
				}
				else
				{
					// An exponent that absorbs every fraction digit leaves the value whole, so it
					// is kept as it is.
					result.attach(value.getArray(), value.getOffset(), value.getLength()); // as is
				}
			}
		}
	}


	private static final double getDouble(XSNumeric value)
	{
		// Infinities are returned directly instead of being parsed from their text.
		if (value.isNegativeInfinity())
			return Double.NEGATIVE_INFINITY;
		if (value.isPositiveInfinity())
			return Double.POSITIVE_INFINITY;

		String s = new String(value.getArray(), value.getOffset(),
							  value.getLength());
		// Any other value is parsed from its exact character slice, without trimming.
		return Double.parseDouble(s);
	}


	//length of s without trailing fraction zeros, keeping one fraction digit
	private static int rTrim(String s)
	{
		// "2.500" gives 3, which is "2.5"; "2.000" gives 3, which is "2.0", since one fraction
		// digit is kept; and "3" has no point, so its full length of 1 is returned.
		int length = s.length();
		int shortest = s.indexOf('.') + 1;

		if (shortest > 0)
		{
			while (--length > shortest && s.charAt(length) == '0');
			length++;
		}
		return length;
	}

	private static final void safeCast(TypedValue to, TypedValue from)
	{
		try
		{
			// castFrom declares TLException; the call sites cast between identical or widening
			// types, so a failure only trips the assertion. With assertions disabled, the
			// exception is swallowed and the target stays as castFrom left it.
			to.castFrom(from);
		}
		catch (TLException te)
		{
			assert false : "Numerics::safeCast(): cast is supposed to be safe.";
		}
	}

	static Class loadClass(java.lang.String className)
	{
		try
		{
			// Turning ClassNotFoundException into NoClassDefFoundError makes the call usable in
			// static field initializers, which cannot throw checked exceptions.
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * These caches have no initializer on purpose, so the static MethodInfo initializers that run
	 * earlier can fill them without a later reset to null.
	 */
	static Class numericsClass;
	static Class xsDoubleClass;
	static Class xsFloatClass;
	static Class xsDecimalClass;
	static Class xsIntegerClass;
}
