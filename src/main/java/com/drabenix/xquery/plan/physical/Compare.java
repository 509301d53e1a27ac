/*
 * Base for physical plan nodes that compile a comparison of two child providers into JVM bytecode
 * and yield one boolean-typed value kept in a local variable. initialize reserves that local and
 * registers the node as an initializer, preamble then emits code that sets it to null, and push
 * reloads it wherever the result is consumed. dispatch uses the operator and the common data type
 * to pick a static method on a runtime helper class, and returns that method's reference index in
 * the constant pool. typeCheck emits the conversion or cast each operand needs before the call.
 * The helper class names, method descriptors and the FEATURES table are all built once, when the
 * class is initialized.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.compile.AnalysisTools;

import java.util.ArrayList;

/**
 * Physical node comparing two providers.
 */
public abstract class Compare extends AbstractProvider { 

// Branch opcode for each operator, stored as signed byte values.
protected static final int [] CONVERSION = {
        -103, -102, -101, -98, -99, -100, 0, 0, -103, -103
      };


/**
 * Indexed by data-type code and sized to DataTypes.NAMES, so every code has a slot. Only the codes
 * assigned in the static block hold a feature name; the remaining slots keep the default null.
 */
protected static final QName [] FEATURES 
	= new QName [DataTypes.NAMES.length];

protected static final String COMPARE_NAME
	= "compare";

/**
 * Each helper-class constant loads its class on first use and caches it in the matching static
 * Class field, then converts the name with internalizeClassName for use in the constant pool.
 * NUMERICS, DATES, DYNAMIC and FULL_TEXT follow the same pattern. A missing class makes
 * classForName throw, which fails initialization of Compare.
 */
protected static final CharArrayReference 
STRINGS = CodeGenerator.internalizeClassName (
		Compare.stringsClass == null
			? Compare.stringsClass = classForName ("com.drabenix.xquery.dynamic.Strings")
			: Compare.stringsClass
);

protected static final CharArrayReference
NUMERICS = CodeGenerator.internalizeClassName (
		Compare.numericsClass == null
			? Compare.numericsClass = classForName ("com.drabenix.xquery.dynamic.Numerics")
			: Compare.numericsClass
);

protected static final CharArrayReference
DATES = CodeGenerator.internalizeClassName (
		Compare.datesClass == null
			? Compare.datesClass = classForName ("com.drabenix.xquery.dynamic.Dates")
			: Compare.datesClass
);

protected static final CharArrayReference
DYNAMIC = CodeGenerator.internalizeClassName (
		Compare.dynamicComparisonClass == null
			? Compare.dynamicComparisonClass = classForName ("com.drabenix.xquery.dynamic.DynamicComparison")
			: Compare.dynamicComparisonClass
);

/**
 * These descriptor constants are blank finals. Each is assigned exactly once, in the static block,
 * and all of them describe a method that returns int.
 */
protected static final CharArrayReference 
STRING_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
DOUBLE_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
FLOAT_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
NUMERIC_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
DYNAMIC_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
DATE_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
TIME_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
DATETIME_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
GDAY_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
GMONTH_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
GMONTHDAY_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
GYEAR_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
GYEARMONTH_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
DAYTIMEDURATION_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
YEARMONTHDURATION_COMPARE_DESCRIPTOR;

protected static final CharArrayReference 
FULL_TEXT = CodeGenerator.internalizeClassName (
         Compare.fullTextClass == null
            ? Compare.fullTextClass = classForName ("com.drabenix.xquery.dynamic.fulltext.FullText")
            : Compare.fullTextClass
         );

/**
 * dispatch picks between these two method names on FULL_TEXT. Both use CONTAINS_WORD_DESCRIPTOR.
 */
protected static final String
CASE_SENSITIVE_NAME = "containsWordCaseSensitive";

protected static final String
CASE_INSENSITIVE_NAME = "containsWordCaseInsensitive";

protected static final CharArrayReference 
CONTAINS_WORD_DESCRIPTOR;
    
/**
 * m_operator holds an Operators code and m_dataType holds the data-type code shared by both
 * operands. m_dataType selects both the entry in FEATURES and the comparison routine.
 */
protected int m_operator;
protected int m_dataType;

protected Provider m_leftHandSide;
protected Provider m_rightHandSide;
/**
 * Stays 0 until initialize runs. preamble asserts that it is positive, so initialize must come
 * first.
 */
protected short m_resultIndex;

/**
 * Either side may be null here. The RESET check is skipped unless both sides are present.
 */
public Compare (CharArrayReference lexical, Provider lhs, Provider rhs, int operator, int dataType) {
   super (lexical);

   m_operator = operator;
   m_dataType = dataType;

   m_leftHandSide  = lhs;
   m_rightHandSide = rhs;
   if (lhs != null && rhs != null
         && ! lhs.isSingleton()
         && ! rhs.isSingleton()
         && isGeneral ())
   {
      // The right-hand provider is asked for RESET only when both sides produce sequences and the
      // subclass reports a general comparison. Two singletons, a singleton on either side, or a
      // non-general comparison request nothing.
      rhs.require (Provider.RESET);
   }
}

/**
 * Always true, whatever the operands are: the comparison yields one value even when both sides are
 * sequences.
 */
public boolean isSingleton() {
   return true;
}

/**
 * Loads the stored comparison result.
 * 
 * @param compilerCache
 * @param byteCode
 */
public void push (CompilerCache compilerCache, ByteCodeOutputStream byteCode) {
   // Loads whatever reference the result local currently holds. That local is set to null by
   // preamble and only later filled by generated comparison code.
   CodeGenerator.aLoad (byteCode, m_resultIndex);
}


/**
 * Code 12 is also the index whose FEATURES entry is BOOLEAN_COMPARISON.
 */
public int getType() {
   // boolean
   return 12;
}

public short getStackNetUsage() {
   // A singleton side removes one stack slot and a sequence side removes two, and the pushed
   // result adds one. Two singletons give -1-1+1 = -1; a sequence compared with a singleton gives
   // -2; two sequences give -3.
   return (short) (- (m_leftHandSide.isSingleton() ? 1 : 2)
         + - (m_rightHandSide.isSingleton() ? 1 : 2)
         + 1);
}

public Source getOrigin() {
   // The origin is the merge of both operands' sources, left side first.
   return mergeSources (m_leftHandSide, m_rightHandSide);
}

public void addOrigins (ArrayList origins) {
   // The left side's origins are appended before the right side's, so the list keeps operand
   // order.
   m_leftHandSide.addOrigins (origins);
   m_rightHandSide.addOrigins (origins);
}

public ByteCodeOutputStream preamble (CompilerCache compilerCache, ByteCodeOutputStream initializers) {
   assert initializers != null : "Compare::preamble(): byteCodeOutputStream is null.";
   assert compilerCache != null : "Compare::preamble(): compilerCache is null.";
   // m_resultIndex must already have been reserved by initialize, otherwise this store would
   // target an unallocated local.
   assert m_resultIndex > 0 : "Compare::preamble(): m_resultIndex not initialized.";
   // aconst_null
   initializers.write (1);
   // Stores the null pushed just before into the result slot, so the local holds a defined value
   // before any comparison code runs.
   CodeGenerator.aStore (initializers, m_resultIndex);
   return initializers;
}

public abstract boolean isGeneral();

/**
 * Returns the left-hand side of the comparison expression.
 * 
 * @return the left-hand side of the comparison expression.
 */
public final Provider getLeftHandSide() {
   return m_leftHandSide;
}

/**
 * Returns the right-hand side of the comparison expression.
 * 
 * @return the right-hand side of the comparison expression.
 */
public final Provider getRightHandSide() {
   return m_rightHandSide;
}

/**
 * 
 * @return the common datatype of both sides of this comparison expression.
 */
public final int getDataType() {
   return m_dataType;
}

public final QName getFeature() {
   // The two contains-word operators map to their own features whatever the data type. Every other
   // operator falls through to FEATURES[m_dataType], which is null for codes never assigned in the
   // static block.
   if (m_operator == Operators.CONTAINS_WORD_CASE_INSENSITIVE) {
      return XQueryFeatures.CONTAINS_WORD_INSENSITIVE;
   } if (m_operator == Operators.CONTAINS_WORD_CASE_SENSITIVE) {
      return XQueryFeatures.CONTAINS_WORD_SENSITIVE;
   } else {
      return FEATURES[m_dataType];
   }
}

public final int getOperator() {
   return m_operator;
}

/**
 * Returns the operation with the arguments reversed.
 * 
 * @return the reverse operation.
 */
public final int getReverseOperator() {
   // Swapping the operands turns lt into gt and le into ge, and the reverse. Operators eq, ne,
   // exists and empty are symmetric. Any other operator throws UnsupportedOperationException.
   switch (m_operator) {
      case Operators.EQUAL:        return m_operator;
      case Operators.NOT_EQUAL:        return m_operator;
      case Operators.LESS_THAN:        return Operators.GREATER_THAN;
      case Operators.LESS_EQUAL:        return Operators.GREATER_EQUAL;
      case Operators.GREATER_THAN:        return Operators.LESS_THAN;
      case Operators.GREATER_EQUAL:        return Operators.LESS_EQUAL;
      case Operators.EXISTS:        return m_operator;
      case Operators.ABSENT:        return m_operator;
      default:
         throw new UnsupportedOperationException ();
   }
}

/**
 * Returns true if this comparison is reversible.
 * 
 * @return true if this comparison is reversible.
 */
public final boolean isReversible() {
   // Accepts exactly the operators that getReverseOperator handles. Callers can test this first
   // instead of catching the UnsupportedOperationException.
   switch (m_operator) {
      case Operators.EQUAL:
      case Operators.NOT_EQUAL:
      case Operators.LESS_THAN:
      case Operators.LESS_EQUAL:
      case Operators.GREATER_THAN:
      case Operators.GREATER_EQUAL:
      case Operators.EXISTS:
      case Operators.ABSENT:
         return true;
      default:
         return false;
   }
}

protected void initialize (CompilerCache compilerCache) {
   assert compilerCache != null : "Compare::initialize(): compilerCache is null.";
   // Reserves a fresh local slot for the result. Registering this node as an initializer
   // afterwards lets preamble clear that slot.
   m_resultIndex = compilerCache.useFreeLocalIndex();
   compilerCache.addInitializer (this);
}

protected CharArrayReference getOperatorLiteral() {
   switch (m_operator) {
      // Builds a new CharString on every call. The case-sensitive and case-insensitive
      // contains-word operators share one literal, and any unknown operator yields NULL_REFERENCE.
      case Operators.EQUAL:    return new CharString ("eq");
      case Operators.NOT_EQUAL:    return new CharString ("ne");
      case Operators.LESS_THAN:    return new CharString ("lt");
      case Operators.LESS_EQUAL:    return new CharString ("le");
      case Operators.GREATER_THAN:    return new CharString ("gt");
      case Operators.GREATER_EQUAL:    return new CharString ("ge");
      case Operators.EXISTS:    return new CharString ("exists");
      case Operators.ABSENT:    return new CharString ("empty");
      case Operators.CONTAINS_WORD_CASE_SENSITIVE:
      case Operators.CONTAINS_WORD_CASE_INSENSITIVE:
         return new CharString ("contains-word");
      default:
         return CharArrayReference.NULL_REFERENCE;
   }
}

/**
 * The helper is chosen in a fixed order. Contains-word operators come first regardless of type;
 * then string subtypes of code 48; then integer and decimal subtypes; and only then an exact match
 * on the remaining codes. A string subtype with a contains-word operator therefore still calls
 * FULL_TEXT.
 */
protected short dispatch (ConstantPool constantPool) {
   assert constantPool != null : "Compare::dispatch(): constantPool is null.";
   short result, target;
   // Both contains-word branches target FULL_TEXT with the same descriptor and differ only in
   // method name.
   if (m_operator == Operators.CONTAINS_WORD_CASE_INSENSITIVE) {
      target = constantPool.addClass (FULL_TEXT);
      result = constantPool.addMethodRef (
         target, CASE_INSENSITIVE_NAME, CONTAINS_WORD_DESCRIPTOR
         );
   } else if (m_operator == Operators.CONTAINS_WORD_CASE_SENSITIVE) {
         target = constantPool.addClass (FULL_TEXT);
         result = constantPool.addMethodRef (
            target, CASE_SENSITIVE_NAME, CONTAINS_WORD_DESCRIPTOR
         );
   } else if (AnalysisTools.subClassOf (m_dataType, 48)) {
      target = constantPool.addClass (STRINGS);
      result = constantPool.addMethodRef (
         target, 
         m_operator == Operators.EQUAL ? "compareEqual" : "compare", 
         STRING_COMPARE_DESCRIPTOR
      );
   } else if (AnalysisTools.subClassOf (m_dataType, TypedValue.XS_INTEGER))
   {
      // Integer and decimal subtypes both resolve to Numerics.compare with the same
      // NUMERIC_COMPARE_DESCRIPTOR.
      target = constantPool.addClass (NUMERICS);
      result = constantPool.addMethodRef (target, "compare",
            NUMERIC_COMPARE_DESCRIPTOR);
   } else if (AnalysisTools.subClassOf (m_dataType, TypedValue.XS_DECIMAL))
   {
      target = constantPool.addClass (NUMERICS);
      result = constantPool.addMethodRef (target, "compare",
            NUMERIC_COMPARE_DESCRIPTOR);
   } else {
      // Dates, times, durations and the codes 23 to 27 all call a method named compare on DATES.
      // Only the descriptor, built for the same code in the static block, tells them apart.
      switch (m_dataType) {
         case TypedValue.XS_DATE:
            target = constantPool.addClass (DATES);
            result = constantPool.addMethodRef (target, "compare",
                  DATE_COMPARE_DESCRIPTOR);
            break;
         case TypedValue.XS_DATE_TIME:
            target = constantPool.addClass (DATES);
            result = constantPool.addMethodRef (target, "compare",
                  DATETIME_COMPARE_DESCRIPTOR);
            break;
         // Double and float pick the method name from the operator rather than using compare. For
         // example, LESS_EQUAL on XS_DOUBLE resolves to Numerics.lessThan with
         // DOUBLE_COMPARE_DESCRIPTOR.
         case TypedValue.XS_DOUBLE:
            target = constantPool.addClass (NUMERICS);
            result = constantPool.addMethodRef (target,
                  getFloatComparator (m_operator),
                  DOUBLE_COMPARE_DESCRIPTOR);
            break;
         case TypedValue.XS_FLOAT:
            target = constantPool.addClass (NUMERICS);
            result = constantPool.addMethodRef (target,
                  getFloatComparator (m_operator),
                  FLOAT_COMPARE_DESCRIPTOR);
            break;
         case 23:
            target = constantPool.addClass (DATES);
            result = constantPool.addMethodRef (target, "compare",
                  GDAY_COMPARE_DESCRIPTOR);
            break;
         case 24:
            target = constantPool.addClass (DATES);
            result = constantPool.addMethodRef (target, "compare",
                  GMONTH_COMPARE_DESCRIPTOR);
            break;
         case 25:
            target = constantPool.addClass (DATES);
            result = constantPool.addMethodRef (target, "compare",
                  GMONTHDAY_COMPARE_DESCRIPTOR);
            break;
         case 26:
            target = constantPool.addClass (DATES);
            result = constantPool.addMethodRef (target, "compare",
                  GYEAR_COMPARE_DESCRIPTOR);
            break;
         case 27:
            target = constantPool.addClass (DATES);
            result = constantPool.addMethodRef (target, "compare",
                  GYEARMONTH_COMPARE_DESCRIPTOR);
            break;
         case TypedValue.XS_TIME:
            target = constantPool.addClass (DATES);
            result = constantPool.addMethodRef (target, "compare",
                  TIME_COMPARE_DESCRIPTOR);
            break;
         case TypedValue.XDT_DAY_TIME_DURATION:
            target = constantPool.addClass (DATES);
            result = constantPool.addMethodRef (target, "compare",
                  DAYTIMEDURATION_COMPARE_DESCRIPTOR);
            break;
         case TypedValue.XDT_YEAR_MONTH_DURATION:
            target = constantPool.addClass (DATES);
            result = constantPool.addMethodRef (target, "compare",
                  YEARMONTHDURATION_COMPARE_DESCRIPTOR);
            break;
         default:
            // any other type is compared dynamically
            target = constantPool.addClass (DYNAMIC);
            // Any code not matched above goes to DYNAMIC, with two TYPED_VALUE parameters and the
            // same name choice as floats. For example, NOT_EQUAL resolves to
            // DynamicComparison.equal.
            result = constantPool.addMethodRef (target,
                  getFloatComparator (m_operator),
                  DYNAMIC_COMPARE_DESCRIPTOR);
            break;
      }
   }
   return result;
}

public void typeCheck (
   CompilerCache compilerCache, ByteCodeOutputStream byteCode, Provider child
   ) {
   // The operand type is read from the child provider. The emitted code depends on how that type
   // relates to the common type m_dataType.
   int data_type = child.getType();
   // A string comparison accepts untyped operands as they are, so nothing is emitted for them.
   if (m_dataType == 48
         && AnalysisTools.isUntyped (data_type))
   {
      /*
       * Untyped values need no conversion for a string comparison.
       */
   } else if (! AnalysisTools.subClassOf (data_type, m_dataType)) {
      //
      // Convert Type.
      //
      CodeGenerator.aLoad(byteCode,
            compilerCache.getLocalInstance(m_dataType, false));
      // When the operand type is not a subclass of the common type, the shared local instance for
      // m_dataType is loaded. Two raw opcodes and the TV_CAST_FROM method index follow, converting
      // the value before the comparison call.
      byteCode.write (90);
      byteCode.write (95);
      byteCode.write(AbstractPhysicalStep.useMethod (
            AbstractPhysicalStep.TV_CAST_FROM, compilerCache));
   } else if (! AnalysisTools.isUntyped (m_dataType)) {
      // An operand that already conforms only needs a checkcast to the class for m_dataType. No
      // check is emitted when the common type is untyped.
      byteCode.checkCast (AbstractPhysicalStep.useClass (compilerCache,
            m_dataType));
   }
}

/**
 * LESS_THAN and LESS_EQUAL map to lessThan, and GREATER_THAN and GREATER_EQUAL map to greaterThan.
 * Every other operator, including NOT_EQUAL, EXISTS and ABSENT, maps to equal.
 */
private final static String getFloatComparator (int operator) {
   switch (operator) {
      case Operators.LESS_THAN:
      case Operators.LESS_EQUAL:
         return "lessThan";
      case Operators.GREATER_THAN:
      case Operators.GREATER_EQUAL:
         return "greaterThan";
      default:
         return "equal";
   }
}

static { 
//string
   MethodDescriptor equal_comparison_descriptor = new MethodDescriptor();
   // One MethodDescriptor object is shared by every section below. Each section adds two
   // parameters of its type and then takes an int-returning descriptor with returns('I').
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [AbstractPhysicalStep.TYPED_VALUE]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [AbstractPhysicalStep.TYPED_VALUE]);
   STRING_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   // Alongside each descriptor, the matching FEATURES slot is filled, so getFeature can report
   // that comparison kind.
   FEATURES [48] = XQueryFeatures.STRING_COMPARISON;

//numeric
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [9]);
   // The numeric descriptor uses the class name at index 9 for both parameters.
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [9]);
   NUMERIC_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   // The double feature is set here in the numeric section, while DOUBLE_COMPARE_DESCRIPTOR itself
   // is built just below.
   FEATURES [TypedValue.XS_DOUBLE] = XQueryFeatures.DOUBLE_COMPARISON;
   
//float & double
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XS_DOUBLE]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XS_DOUBLE]);
   DOUBLE_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XS_FLOAT]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XS_FLOAT]);
   // Float reuses the shared descriptor with two XS_FLOAT parameters. The feature slots for float,
   // decimal and integer are filled right after.
   FLOAT_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   FEATURES [TypedValue.XS_FLOAT] = XQueryFeatures.FLOAT_COMPARISON;
   FEATURES [TypedValue.XS_DECIMAL] = XQueryFeatures.DECIMAL_COMPARISON;
   FEATURES [TypedValue.XS_INTEGER] = XQueryFeatures.INTEGER_COMPARISON;
   
//date
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XS_DATE]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XS_DATE]);
   DATE_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   FEATURES [TypedValue.XS_DATE] = XQueryFeatures.DATE_COMPARISON;

//time
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XS_TIME]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XS_TIME]);
   TIME_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   FEATURES [TypedValue.XS_TIME] = XQueryFeatures.TIME_COMPARISON;

//dateTime
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XS_DATE_TIME]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XS_DATE_TIME]);
   DATETIME_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   FEATURES [TypedValue.XS_DATE_TIME] = XQueryFeatures.DATETIME_COMPARISON;

//GDAY
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [23]);
   // Codes 23 to 27 each get their own descriptor and feature, matching the numeric cases in
   // dispatch.
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [23]);
   GDAY_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   FEATURES [23] = XQueryFeatures.GDAY_COMPARISON;

//GMONTH
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [24]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [24]);
   GMONTH_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   FEATURES [24] = XQueryFeatures.GMONTH_COMPARISON;

//GMONTHDAY
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [25]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [25]);
   GMONTHDAY_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   FEATURES [25] = XQueryFeatures.GMONTHDAY_COMPARISON;

//GYEAR
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [26]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [26]);
   GYEAR_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   FEATURES [26] = XQueryFeatures.GYEAR_COMPARISON;

// GYEARMONTH
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [27]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [27]);
   GYEARMONTH_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   FEATURES [27] = XQueryFeatures.GYEARMONTH_COMPARISON;

// DAYTIMEDURATION
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XDT_DAY_TIME_DURATION]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XDT_DAY_TIME_DURATION]);
   // Both duration types call DATES with their own descriptor, as the two duration cases in
   // dispatch expect.
   DAYTIMEDURATION_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   FEATURES [TypedValue.XDT_DAY_TIME_DURATION] = XQueryFeatures.DAYTIMEDURATION_COMPARISON;

// YEARMONTHDURATION
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XDT_YEAR_MONTH_DURATION]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [TypedValue.XDT_YEAR_MONTH_DURATION]);
   YEARMONTHDURATION_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');
   FEATURES [TypedValue.XDT_YEAR_MONTH_DURATION] = XQueryFeatures.YEARMONTHDURATION_COMPARISON;

//dynamic
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [AbstractPhysicalStep.TYPED_VALUE]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [AbstractPhysicalStep.TYPED_VALUE]);
   // The dynamic descriptor takes two TYPED_VALUE parameters, the same parameter class as the
   // string one.
   DYNAMIC_COMPARE_DESCRIPTOR = equal_comparison_descriptor.returns('I');

   // These codes only receive feature names. No descriptor is built for them.
   FEATURES [4] = XQueryFeatures.UNTYPED_COMPARISON;
   FEATURES [10] = XQueryFeatures.ANYURI_COMPARISON;
   FEATURES [11] = XQueryFeatures.BASE64_BINARY_COMPARISON;
   FEATURES [28] = XQueryFeatures.HEXBINARY_COMPARISON;
   FEATURES [12] = XQueryFeatures.BOOLEAN_COMPARISON;

//full text
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [AbstractPhysicalStep.TYPED_VALUE]);
   equal_comparison_descriptor.add (AbstractPhysicalStep.CLASS_NAMES [AbstractPhysicalStep.TYPED_VALUE]);
   // The contains-word descriptor also takes two TYPED_VALUE parameters. dispatch uses it for both
   // the case-sensitive and the case-insensitive name.
   CONTAINS_WORD_DESCRIPTOR = equal_comparison_descriptor.returns('I');
}

/**
 * Turns a ClassNotFoundException into NoClassDefFoundError. Because it is called from static
 * initializers, a missing helper class stops Compare from being initialized.
 */
static Class classForName (String name) {
   try {
      return Class.forName (name);
   } catch (ClassNotFoundException exception) {
      throw new NoClassDefFoundError (exception.getMessage());
   }
}
/**
 * These Class caches carry no initializer on purpose. Static initializers run in textual order, so
 * an explicit "= null" here would wipe out the classes already stored by the constants above.
 */
static Class compareClass;
static Class stringsClass;
static Class numericsClass;
static Class datesClass;
static Class dynamicComparisonClass;
static Class fullTextClass;
}
