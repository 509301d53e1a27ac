package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * String functions. These functions perform more than simple strings functions.
 * 
 * @pkggroup XQuery.XPathBuiltIn
 */
public final class Strings {

    // This is the canonical representation for an empty string.
    public static final char[]  EMPTY_STRING    = new char[0];
    
    /**
     * This constant value allows a more fine-grained representation of trans
     * elements. It indicates that the current character in source is not
     * included in result.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    private static final int    TR_REMOVE       = -1;

    /**
     * This value indicates that the currently character "used to be" an escaped
     * NULL character (0x0). It is a translated value from the trans buffer.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    private static final int    TR_ZERO         = -1000;

    /**
     * This value indicates that the character does not appear in map, so it is
     * left as is (by the code that builds the fast lookup table).
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    private static final int    TR_SELF         = 0;

    // Some simple strings.
    private static final char[] NEGATIVE_ONE    = { '-', '1' };
    private static final char[] ZERO            = { '0' };
    private static final char[] ONE             = { '1' };

    private static final char[] NFC             = { 'N', 'F', 'C' };
    private static final char[] NFD             = { 'N', 'F', 'D' };
    private static final char[] NFKC            = { 'N', 'F', 'K', 'C' };
    private static final char[] NFKD            = { 'N', 'F', 'K', 'D' };
    private static final char[] W3C             = { 'W', '3', 'C' };

    /**
     * Constant to indicate that the rounded substring value was a negative
     * number.
     *  
     * @pkggroup XQuery.XPathBuiltIn
     */
    public final static int     SUBSTR_NEG_NUMBER   = -1;

    /**
     * Constant to indicate that the substring value was negative infinity.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public final static int     SUBSTR_NEG_INF      = -2;

    /**
     * Constant to indicate that the substring value was positive infinity.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public final static int     SUBSTR_POS_INF      = -3;

    /**
     * Constant to indicate that the substring value was NaN.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public final static int     SUBSTR_NAN          = -4;
    
    /**
     * This constant indicates that the length is null. This is valid for the 
     * version of substring that requires only a starting position.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public final static int     SUBSTR_NULL         = -5;

    private static Class stringsClass;
    /**
     * The class object is loaded lazily by name, and stored in stringsClass the first time it is
     * needed.
     */
    public static final CharArrayReference CLASS_NAME = CodeGenerator.internalizeClassName(
            (stringsClass == null ? (stringsClass = loadClass("com.drabenix.xquery.dynamic.Strings")) : stringsClass));
    
    /*
     * Create the String concat method descriptor from XSString class methods.
     */
    public static final CharArrayReference CONCAT_METHOD;

    static {
        // This builds the descriptor for a method that takes an XSString and returns an XSString.
        // The 1 passed to add is part of that descriptor.
        MethodDescriptor concatMethodDescriptor = new MethodDescriptor();
        concatMethodDescriptor.add(XQueryClassInstance.XS_STRING_CLASSNAME);
        concatMethodDescriptor.add(XQueryClassInstance.XS_STRING_CLASSNAME, 1);
        CONCAT_METHOD = concatMethodDescriptor.returns(XQueryClassInstance.XS_STRING_CLASSNAME);  
    };
    
    /**
     * Converts an <code>InputSequence</code> that contains one or fewer 
     * <code>TypedValues</code>s that conform to <code>xp:string</code> to
     * an <code>XSString</code>.
     * 
     * @param result The <code>XSString</code> to receive the converted value.
     * @param argument The <code>InputSequence</code> to be converted to 
     *      a string.
     * @return A <code>XSString</code> containing either the value from 
     *      <code>argument</code> or <code>CharArrayReference.NULL_REFERENCE</code>.
     * @throws TLException if argument does not contain one
     *      <code>TypedValue</code> that conforms to <code>xp:string</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static XSString string(
            XSString            result,
            InputSequence       argument)
            throws TLException {
        assert(result != null): "Strings::string(): result is null.";
        assert(argument != null): "Strings::string(): argument is null.";
        
        TypedValue typedValue = argument.getTypedValue();
        if (typedValue.isEmpty()) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        }
        else {
            result.castFrom(typedValue);
        }
        
        return result;
    }

    public static final int compare(TypedValue left, TypedValue right)
    {
        int commonLen;
        int rLen; 
        int compareLen = -1;
        
        char[] cLeft = (left).getArray();
        char[] cRight = (right).getArray();
        commonLen = (left).getLength();
        rLen = (right).getLength();      
        
        // common part 
        if (commonLen > rLen)
        {
            // commonLen is cut to the shorter length. compareLen records the result to use if the
            // shared part matches: 1 means left is longer, 0 means equal, and the initial -1 means
            // right is longer.
            commonLen = rLen;
            compareLen = 1;
        }
        else if (rLen == commonLen)
        {
            compareLen = 0;
        }

        int ret = compareParts(cLeft, left.getOffset(),
                               cRight, right.getOffset(), commonLen);

        // For example, with "ab" and "abc", the common part of 2 matches and left is shorter, so
        // the result is -1.
        if (ret == 0)
            // if either leftString or rightString has greater value when the
            // common part both have length(1, x] and equal one another. 
            // we should return the value according to 
            // which string has greater length
            return compareLen;
        else
            // common parts' either return value is non-0 which is 
            // at the front.  
            return ret;
    }
    /**
     * Compares two <code>XSString</code> values under the specified relational
     * operator.
     * 
     * @param left The first <code>XSString</code> to compare.
     * @param right The second <code>XSString</code> to compare.
     * @return ret &lt; 0 if left &lt; right, ret = 0 if left = right, ret &gt; 0 if 
     *         left &gt; right.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final int compare(XSString left, XSString right) {
        int leftLength;
        int rightLength;   
        int compareLen = -1;
        
        char[] cLeft = (left).getArray();
        char[] cRight = (right).getArray();
        leftLength = (left).getLength();
        rightLength = (right).getLength();      
        
        // common part 
        if (leftLength > rightLength)
        {
            // This is the same scheme as above. leftLength becomes the common length, and
            // compareLen is the tie-breaker by length.
            leftLength = rightLength;
            compareLen = 1;
        }
        else if (rightLength == leftLength)
        {
            compareLen = 0;
        }

        int ret = compareParts(cLeft, left.getOffset(),
                               cRight, right.getOffset(), leftLength);

        if (ret == 0)
            // if either leftString or rightString has greater value when the
            // common part both have length(1, x] and equal one another. 
            // we should return the value according to 
            // which string has greater length
            return compareLen;
        else
            // common parts' either return value is non-0 which is 
            // at the front.  
            return ret;
    }
    
    /**
     * compareEqual: checks if two strings are equal
     * Compares two <code>XSString</code> values for equality
     * 
     * @param left The first <code>XSString</code> to compare.
     * @param right The second <code>XSString</code> to compare.
     * @return ret 0 = left = right, ret 1 = left != right.
     */
    public static final int compareEqual(XSString left, XSString right) {
        return (left.equals(right) ? 0 : 1);
    }
    
    public static final int compareEqual(TypedValue left, TypedValue right) {
        // The cast assumes left is a CharArrayReference.
        return ((CharArrayReference)(left)).equals(right) ? 0 : 1;
    }

    /**
     * Compares two <code>XSString</code> values under the specified relational
     * operator.
     * 
     * @param result The <code>XSInteger</code> to receive the comparison
     *      result. If <code>left &lt; right</code>, <code>result = -1</code>. If 
     *      <code>left = right</code>, <code>result = 0</code>. If <code>left &gt; 
     *      right</code>, <code>result = 1</code>
     * @param left The first <code>XSString</code> to compare.
     * @param right The second <code>XSString</code> to compare.
     * @return The parameter <code>result</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSInteger compare(
            XSInteger   result,
            XSString    left,
            XSString    right) {

        // compare returns only -1, 0 or 1 because compareParts keeps just the sign, so the default
        // case is not expected to be reached.
        switch (compare(left, right)) {
        case -1:
            result.attach(NEGATIVE_ONE, 0, NEGATIVE_ONE.length);
            break;
        case 0:
            result.attach(ZERO, 0, ZERO.length);
            break;
        case 1:
            result.attach(ONE, 0, ONE.length);
            break;
        default:
            throw new RuntimeException("compare(): invalid return.");
        }

        return result;
    }

    /**
     * Checks two <code>XSString</code> values for equality.
     * 
     * @param left The first <code>XSString</code> to compare.
     * @param right The second <code>XSString</code> to compare.
     * @return <code>XSBoolean.TRUE<code> if<code> left<code> equals <code>right</code>; 
     *         <code>XSBoolean.FALSE</code> otherwise.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSBoolean equals(
            XSString    left,
            XSString    right) {
        return (equalsInternal(left, right) ? XSBoolean.TRUE : XSBoolean.FALSE);
    }

    /**
     * Checks two <code>XSString</code> values for equality. This function does
     * not verify that its parameters conform to <code>xp:string<code>.
     * 
     * @param left The first <code>XSString</code> to compare.
     * @param right The second <code>XSString</code> to compare.
     * @return Whether left and right are equal.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final boolean equalsInternal(
            XSString    left,
            XSString    right) {
        char[]  leftArray   = left.getArray();
        char[]  rightArray  = right.getArray();
        int     leftLength  = left.getLength();
        int     rightLength = right.getLength();
        
        // A length check comes first, so compareParts never has to tell a prefix apart from
        // equality.
        if (leftLength != rightLength) {
            return false;
        }
        
        return (compareParts(
                leftArray, left.getOffset(),
                rightArray, right.getOffset(),
                leftLength) == 0);
    }

    /**
     * Concatenates two <code>XSString</code> values.
     * 
     * @param result The <code>XSString</code> to receive the result.
     * @param left The left-hand operand.
     * @param right The right-hand operand.
     * @return The parameter <code>result</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString concat(
            XSString    result,
            XSString    left,
            XSString    right) {
        assert(result != null): "Strings::concat(): result is null.";
        assert(left != null): "Strings::concat(): left is null.";
        assert(right != null): "Strings::concat(): right is null.";

        boolean leftEmpty = left.isEmpty();
        boolean rightEmpty = right.isEmpty();
        
        // When one side is empty, the other side is shared, not copied.
        if (leftEmpty || rightEmpty) {
            // If either of the values are empty, return the opposite. If both
            // are empty, return an empty.

            result.attach((leftEmpty ?
                    (rightEmpty ?
                            CharArrayReference.NULL_REFERENCE :
                            right) :
                    left)
            );
        }
        else {
            // If both are non-empty, allocate the result and copy each into the
            // appropriate position.

            char[]  leftArray   = left.getArray();
            int     leftOffset  = left.getOffset();
            int     leftLength  = left.getLength();

            char[]  rightArray  = right.getArray();
            int     rightOffset = right.getOffset();
            int     rightLength = right.getLength();
            
            // Allocation happens before the arrays are read, so result must not be the same object
            // as left or right.
            result.allocate(leftLength + rightLength);
            
            System.arraycopy(leftArray, leftOffset, result.getArray(), 
                    result.getOffset(), leftLength);
            
            System.arraycopy(rightArray, rightOffset, result.getArray(), 
                    result.getOffset() + leftLength, rightLength);
        }
        
        return result;
    }
    
    /**
     * Concatenates an array of <code>XSString<code> values.</code>
     * 
     * @param <code>result</code> The <code>XSString</code> to receive the result.  
     * @param <code>strings</code> Array of the <code>strings</code> to be concatenated. 
     * @return <code>result</code> with all the strings concatenated.  
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString concat (
            XSString    result,
            XSString[]  strings) {
        assert(result != null): "Strings::concat(): result is null.";
        assert(strings != null): "Strings::concat(): strings is null.";
        
        XSString    source;
        int         resultLen = 0;
        
        // Need to calculate length of result
        for (int stringsX = 0; stringsX < strings.length; stringsX += 1) {
            // An empty string is expected to report a length of 0 here, since the loop below skips
            // empty strings for copying but this sum counts them all.
            resultLen += strings[stringsX].getLength();
        }
        
        if (resultLen != 0) {
            result.allocate(resultLen);
            int     sourceLen;
            char[]  sourceArray;
            int     sourceOffset;
            int     resultOffset = result.getOffset();
            char[]  resultArray = result.getArray();
            
            for (int stringsX = 0; stringsX < strings.length; stringsX += 1) {
                source = strings[stringsX]; 
                if (!source.isEmpty()) {
                    sourceArray = source.getArray();
                    sourceOffset = source.getOffset();
                    sourceLen = source.getLength();
                    System.arraycopy(
                            sourceArray, sourceOffset,
                            resultArray, resultOffset, sourceLen);
                    resultOffset += sourceLen;
                }
            }
        }
        else {
            // When every string is empty, or the array is empty, the result is the empty value.
            result.attach(CharArrayReference.NULL_REFERENCE);
        }
        
        return result;
    }

    /**
     * Determines if left starts with right. This function does not verify that
     * its parameters conform to <code>xp:string</code>, and it does not
     * attempt to normalize its parameters.
     * 
     * @param left The <code>XSString</code> to examine.
     * @param right The <code>XSString</code> to check.
     * @return Whether left starts with right.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final boolean startsWithInternal(
        XSString    left,
        XSString    right) {
        
        int leftLength = left.getLength();
        int rightLength = right.getLength();
        
        // ISO/IEC 9075-14:2003(E) 20.6.1.SR.1.ii states that the empty string
        // anywhere is "true". It does not matter what it is compared with --
        // even when left is empty (which was determined earlier to produce
        // the empty sequence.
        
        if( right.isEmpty() || right.getLength() == 0 ) { 
            // An empty right argument always gives true, even when left is empty.
            return true;
        }

        // If the left operand is the empty string, return 'true' if and only if
        // right is also the empty string.

        if( left.isEmpty() ||  left.getLength() == 0 ) { 
            return false;
        }
        
        // For this function, a string is required to start at the beginning
        // of left. Therefore, the length of left must be at least the length
        // of right.
        
        return ((rightLength <= leftLength) && (0 == compareParts(
                left.getArray(), left.getOffset(),
                right.getArray(), right.getOffset(),
                rightLength)));
    }

    /**
     * Determines if left start with right. This function does not verify that
     * its parameters conform to <code>xp:string</code>.
     * 
     * @param left The <code>XSString</code> to examine.
     * @param right The <code>XSString</code> to check.
     * @return <code>XSBoolean.TRUE</code> if left starts with right; 
     *      <code>XSBoolean.FALSE</code> otherwise.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSBoolean startsWith(
        XSString    left,
        XSString    right) {
        assert(left != null): "Strings::startsWith(): left is null.";
        assert(right != null): "Strings::startsWith(): right is null.";
        
        if (right.isEmpty()) {
            return XSBoolean.TRUE;
        }
        
        if (left.isEmpty()) {
            // This is reached only when right is not empty. It gives true when right has length 0.
            return (right.length() == 0 ? XSBoolean.TRUE : XSBoolean.FALSE);
        }
        
        return (startsWithInternal(left, right) ? XSBoolean.TRUE : XSBoolean.FALSE);
    }
    
    /**
     * Determines if left ends with right. This function does not verify that
     * its parameters conform to <code>xp:string</code>.
     * 
     * @param left The <code>XSString</code> to examine.
     * @param right The <code>XSString</code> to check.
     * @return <code>xp:boolean</code> with the value <code>true</code> if 
     *      <code>left</code> ends with <code>right</code>; false otherwise.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final boolean endsWithInternal(
        XSString    left,
        XSString    right) {

        int rightLength = right.getLength();

        // short cut to check right's length
        if( rightLength == 0 ) {
            return true;
        }

        int leftLength = left.getLength();

        if (rightLength > leftLength) {
            return false;
        }

        // The comparison starts rLen characters before the end of left. For example, left "hello"
        // with right "lo" starts at offset + 3.
        return arePartsEqual(
                left.getArray(), leftLength - rightLength + left.getOffset(),
                right.getArray(), right.getOffset(), rightLength);
    }

     public static final XSBoolean endsWith(
        XSString    left,
        XSString    right) {
        assert(left != null): "Strings::endsWith(): left is null.";
        assert(right != null): "Strings::endsWith(): right is null.";
        
        // right should never be null, but conform to XQTS test
        if (right.isEmpty()) {
            return XSBoolean.FALSE;
        }

        // if left is an empty string, return true if right is also an empty string
        if (left.isEmpty()) {
            return (right.length() == 0 ? XSBoolean.TRUE : XSBoolean.FALSE);
        }
        
        return (endsWithInternal(left, right) ? XSBoolean.TRUE : XSBoolean.FALSE);
    }
    
    /**
     * Determines if left contains right. This function does not verify that its
     * parameters conform to <code>xp:string</code>.
     * 
     * @param left The <code>XSString</code> to examine.
     * @param right The <code>XSString</code> to check.
     * @return <code>XSBoolean.TRUE</code> if left contains right;
     *      <code>XSBoolean.FALSE</code> otherwise.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSBoolean contains(
        XSString    left,
        XSString    right) {
        assert(left != null): "Strings::contains(): left is null.";
        assert(right != null): "Strings::contains(): right is null.";

        // ISO/IEC 9075-14:2003(E) 20.6.1.SR.1.ii states that (roughly) the 
        // empty string anywhere is "true". It does not order produces that can 
        // be used to resolve whether containing the empty string means an 
        // otherwise empty string contains().
        
        if (left.isEmpty()) {
            // An empty left argument gives false, unless right is empty or has length 0.
            return (right.length() == 0 ? XSBoolean.TRUE : XSBoolean.FALSE);
        }
        
        // The tests for withs-empty and ends-with-empty seem to always get the
        // answer backwards.
        if (right.isEmpty()) {
            return XSBoolean.TRUE;
        }
        
        return (containsInternal(left, right) ? XSBoolean.TRUE : XSBoolean.FALSE);
    }
    
    /**
     * Determines if left contains right. This function does not verify that
     * its parameters conform to <code>xp:string</code>.
     * 
     * @param left The <code>XSString</code> to examine.
     * @param right The <code>XSString</code> to check.
     * @return Whether left contains right.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final boolean containsInternal(
            XSString    left,
            XSString    right) {

        // findIn returns an absolute index, so only the -1 "not found" value matters here.
        return (-1 != findIn(
                left.getArray(), left.getOffset(), left.getLength(),
                right.getArray(), right.getOffset(), right.getLength()));
    }

    /**
     * Gets a substring of a string.
     * Any valid values for
     * <code>start</code>, <code>length</code>, and <code>source</code> will
     * work, and any invalid (illegal) values causes <code>result</code> to
     * become empty.
     * This function does not verify that its parameters conform to
     * <code>xp:string</code>.
     * 
     * Null values of length are represented by SUBSTR_NULL  
     * @param <code>result<code> The <code>XSString</code> to receive the substring.
     * @param <code>source<code> The <code>xp:string</code> to take the substring from.
     * @param <code>start<code> This defines the beginning of substring. The value should be
     *  a number.
     * @param <code>length<code> This defines the length of substring. The value should be 
     *  a number.
     * @return A <code>xp:string</code> containing the substring defined by
     *         <code>start</code> and <code>length</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString substring(
            XSString    result,
            XSString    source,
            XSNumeric   start,
            XSNumeric   length) {
        assert(result != null): "Strings::substring(): result is null.";
        assert(source != null): "Strings::substring(): source is null.";
        assert(start != null): "Strings::substring(): start is null.";
        assert(length != null): "Strings::substring(): length is null.";

        if (source.isEmpty()) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        }
        else {
            // The code relies on the type id, not the Java class, to pick the path.
            int startDataType = start.getTypeId();
            // 33 is the xs:integer type id.
            int lengthDataType = ((length == null) ? TypedValue.XS_INTEGER : length.getTypeId());
            
            // optimize the 95% Integer case
            if (AnalysisTools.conformDataType(startDataType, TypedValue.XS_INTEGER) && 
                AnalysisTools.conformDataType(lengthDataType, TypedValue.XS_INTEGER)) {
                
                // When both values are integers, the cheaper XSInteger overload does all the work.
                substring(result, source, (XSInteger) start, (XSInteger) length);
                return result;
            }
            
            int startValue = substringRound(start, startDataType);
            int lengthValue = ((length == null) ? SUBSTR_NULL : substringRound(length, lengthDataType));
            
            int sourceLength = source.getLength();

            if (startValue < 1) {
                
            //NaN, POSITIVE_INFINITY and -INFINITY, +INFINITY
            //cause function to return empty sequence.
                if( (startValue == SUBSTR_NAN) ||
                    (startValue == SUBSTR_POS_INF) ||
                    ( (startValue == SUBSTR_NEG_INF) && (lengthValue == SUBSTR_POS_INF)
                    ) ) {

                    result.attach(EMPTY_STRING, 0, 0);    
                    return result;
                }

                startValue = 1;
            }

            // maxLength is the number of characters from the 1-based startValue to the end. For
            // example, with "hello", a start of 2 gives 4.
            int maxLength = sourceLength - startValue + 1;

            if (maxLength <= 0) {
                result.attach(EMPTY_STRING, 0, 0);
                return result;
            }

            if (lengthValue < 1) {
                // Lengths of null and +Infinity take the string from
                // startValue until the end of the string; any other
                // length returns the empty string.
                
                if ((lengthValue == SUBSTR_NULL) || (lengthValue == SUBSTR_POS_INF) ) {

                    // SUBSTR_NULL and SUBSTR_POS_INF are negative codes, so they reach this branch
                    // and mean "to the end".
                    lengthValue = maxLength;
                }

                else {
                    assert( (lengthValue == SUBSTR_NAN) ||
                        (lengthValue == SUBSTR_NEG_INF) ||
                        (lengthValue == 0) ||
                        (lengthValue == SUBSTR_NEG_NUMBER) ) : 
                             "Strings.substring:: Invalid negative value for length.";
                 
                     // String should be empty, string length is not null so
                     // null conformity is not applicable.
                     result.attach(EMPTY_STRING, 0, 0);
                     return result;
                }
            }

            if (lengthValue > maxLength ) {

                lengthValue = maxLength;
            }

            // The result shares source's array. The 1-based start becomes an offset, so start 2
            // with length 3 on "hello" gives "ell".
            result.attach(source.getArray(), source.getOffset() + startValue - 1, lengthValue);
        }

        return result;
    }
    
    /**
     * Gets a substring of a string. This implementation is specific to this
     * version of the W3C / XFO spec.
     * 
     * @param result The <code>XSString</code> to receive the substring.
     * @param source The <code>xp:string</code> to take the substring from.
     * @param start The portion of <code>source</code> to begin the substring
     *     with. Note that this is a number between 1 and the length of
     *     <code>source</code> and not an offset. This is perhaps the most
     *     significant difference between this method and the many that look
     *     similar to it.
     * @param length The length of substring to take from source. If the value
     *     is <code>null</code>, then all of the remaining characters of source
     *     are used.
     * @return A <code>xp:string</code> containing the substring defined by
     *      <code>start</code> and <code>length</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString substring(
            XSString            result,
            XSString            source,
            XSInteger           start,
            XSInteger           length) {
        assert(result != null): "Strings::substring(): result is null.";
        assert(source != null): "Strings::substring(): source is null.";
        assert(start != null): "Strings::substring(): start is null.";
        assert(length != null): "Strings::substring(): length is null.";

        if (source.isEmpty()) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        }
        else {
            int startValue = start.getIntegerValue();
            int givenStart = startValue;
            int sourceLength = source.getLength();
            
            int lengthValue;
            
            // A start below 1 shortens the length by the positions before 1. The length is
            // counted from the given start, so start 0 with length 2 on "abc" gives "a".
            if (startValue < 1) {
                startValue = 1;
            }
            
            int maxLength = sourceLength - startValue + 1;
            
            // This branch cannot run while the assertion above holds, but when assertions are off,
            // a null length takes the rest of the string.
            if (length == null) {
                lengthValue = maxLength;
            }
            else {
                lengthValue = (int) Math.max(0L, length.getIntegerValue() + Math.min(0L, givenStart - 1L));
            }
            
            // A maxLength below 1 means the start lies past the end of source.
            if (lengthValue < 1 || maxLength < 1) {
                result.attach(EMPTY_STRING, 0, EMPTY_STRING.length);
                return result;
            }
            if (lengthValue > maxLength) {
                lengthValue = maxLength;
            }
            result.attach(source.getArray(), source.getOffset() + startValue - 1, lengthValue);
        }
        
        return result;
    }
    
    /**
     * Gets a substring of a string.
     * Any valid values for
     * <code>start</code>, <code>length</code>, and <code>source</code> will
     * work, and any invalid (illegal) values causes <code>result</code> to
     * become empty.
     * This function does not verify that its parameters conform to
     * <code>xp:string</code>.
     * 
     * @param <code>result<code> The <code>XSString</code> to receive the substring.
     * @param <code>source<code> The <code>xp:string</code> to take the substring from.
     * @param <code>start<code> This defines the beginning of substring. The value should be
     *  a number.
     * @param <code>length<code> This defines the length of substring. If it is
     *  null, the rest of the string is used. The value should be a number.
     * @return A <code>xp:string</code> containing the substring defined by
     *         <code>start</code> and <code>length</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString substring(
            XSString    result,
            XSString    source,
            XSDecimal   start,
            XSDecimal   length) {
        assert(result != null): "Strings::substring(): result is null.";
        assert(source != null): "Strings::substring(): source is null.";
        assert(start != null): "Strings::substring(): start is null.";
        assert(length != null): "Strings::substring(): length is null.";

        if (source.isEmpty()) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        }
        else {
            // 17 is the xs:decimal type id.
            int startValue = substringRound(start, 17);
            int sourceLength = source.getLength();
            int lengthValue;

            if (startValue < 1) {
                startValue = 1;
            }

            int maxLength = sourceLength - startValue + 1;
            
            if (length == null) {
                lengthValue = maxLength;
            }
            else {
                lengthValue = substringRound(length, 17);
            }
            
            if (lengthValue < 1 || maxLength < 1) {
                result.attach(EMPTY_STRING, 0, EMPTY_STRING.length);
                return result;
            }
            if (lengthValue > maxLength) {
                lengthValue = maxLength;
            }
            result.attach(source.getArray(), source.getOffset() + startValue - 1, lengthValue);
        }
        
        return result;
    }
    
    /**
     * Gets a substring of a string.
     * Any valid values for
     * <code>start</code>, <code>length</code>, and <code>source</code> will
     * work, and any invalid (illegal) values causes <code>result</code> to
     * become empty.
     * This function does not verify that its parameters conform to
     * <code>xp:string</code>.
     * 
     * @param <code>result<code> The <code>XSString</code> to receive the substring.
     * @param <code>source<code> The <code>xp:string</code> to take the substring from.
     * @param <code>start<code> This defines the beginning of substring. The value should be
     *  a number.
     * @param <code>length<code> This defines the length of substring. Null values of length 
     * are represented by SUBSTR_NULL. The value should be a number.
     * @return A <code>xp:string</code> containing the substring defined by
     *         <code>start</code> and <code>length</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString substring(
            XSString    result,
            XSString    source,
            XSFloat     start,
            XSFloat     length) {
        assert(result != null): "Strings::substring(): result is null.";
        assert(source != null): "Strings::substring(): source is null.";
        assert(start != null): "Strings::substring(): start is null.";
        assert(length != null): "Strings::substring(): length is null.";
        
        if (source.isEmpty()) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        }
        else {
            // 22 is the xs:float type id.
            int startValue = substringRound(start, 22);
            int lengthValue = ((length == null) ? SUBSTR_NULL : substringRound(length, 22));
            int sourceLength = source.getLength();
        
            if (startValue < 1) {
                
            //NaN, POSITIVE_INFINITY and -INFINITY, +INFINITY
            //cause function to return empty sequence.
                if( (startValue == SUBSTR_NAN) ||
                    (startValue == SUBSTR_POS_INF) ||
                    ( (startValue == SUBSTR_NEG_INF) && (lengthValue == SUBSTR_POS_INF)
                    ) ) {

                    result.attach(EMPTY_STRING, 0, 0);    
                    return result;
                }

                startValue = 1;
            }
    
            int maxLength = sourceLength - startValue + 1;
    
            if (maxLength <= 0) {
                result.attach(EMPTY_STRING, 0, 0);
                return result;
            }
    
            if (lengthValue < 1) {
                // Lengths of null and +Infinity take the string from
                // startValue until the end of the string; any other
                // length returns the empty string.
                
                if ((lengthValue == SUBSTR_NULL) || (lengthValue == SUBSTR_POS_INF) ) {
    
                    lengthValue = maxLength;
                }
    
                else {
                    assert( (lengthValue == SUBSTR_NAN) ||
                        (lengthValue == SUBSTR_NEG_INF) ||
                        (lengthValue == 0) ||
                        (lengthValue == SUBSTR_NEG_NUMBER) ) : 
                             "Strings.substring:: Invalid negative value for length.";
                 
                     // String should be empty, string length is not null so
                     // null conformity is not applicable.
                     result.attach(EMPTY_STRING, 0, 0);
                     return result;
                }
            }
    
            if (lengthValue > maxLength ) {
    
                lengthValue = maxLength;
            }

            result.attach(source.getArray(), source.getOffset() + startValue - 1, lengthValue);
        }
        
        return result;
    }
    
    /**
     * Gets a substring of a string.
     * Any valid values for
     * <code>start</code>, <code>length</code>, and <code>source</code> will
     * work, and any invalid (illegal) values causes <code>result</code> to
     * become empty.
     * This function does not verify that its parameters conform to
     * <code>xp:string</code>.
     * 
     * @param <code>result<code> The <code>XSString</code> to receive the substring.
     * @param <code>source<code> The <code>xp:string</code> to take the substring from.
     * @param <code>start<code> This defines the beginning of substring. The value should be
     *  a number.
     * @param <code>length<code> This defines the length of substring. Null values of length 
     * are represented by SUBSTR_NULL. The value should be a number.
     * @return A <code>xp:string</code> containing the substring defined by
     *         <code>start</code> and <code>length</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString substring(
            XSString    result,
            XSString    source,
            XSDouble    start,
            XSDouble    length) {
        assert(result != null): "Strings::substring(): result is null.";
        assert(source != null): "Strings::substring(): source is null.";
        assert(start != null): "Strings::substring(): start is null.";
        assert(length != null): "Strings::substring(): length is null.";
        
        if (source.isEmpty()) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        }
        else {
            // 18 is the xs:double type id.
            int startValue = substringRound(start, 18);
            int lengthValue = ((length == null) ? SUBSTR_NULL : substringRound(length, 18));
            int sourceLength = source.getLength();
        
            if (startValue < 1) {
                
            //NaN, POSITIVE_INFINITY and -INFINITY, +INFINITY
            //cause function to return empty sequence.
                if( (startValue == SUBSTR_NAN) ||
                    (startValue == SUBSTR_POS_INF) ||
                    ( (startValue == SUBSTR_NEG_INF) && (lengthValue == SUBSTR_POS_INF)
                    ) ) {

                    result.attach(EMPTY_STRING, 0, 0);    
                    return result;
                }

                startValue = 1;
            }
    
            int maxLength = sourceLength - startValue + 1;
    
            if (maxLength <= 0) {
                result.attach(EMPTY_STRING, 0, 0);
                return result;
            }
    
            if (lengthValue < 1) {
                // Lengths of null and +Infinity take the string from
                // startValue until the end of the string; any other
                // length returns the empty string.
                
                if ((lengthValue == SUBSTR_NULL) || (lengthValue == SUBSTR_POS_INF) ) {
    
                    lengthValue = maxLength;
                }
    
                else {
                    assert( (lengthValue == SUBSTR_NAN) ||
                        (lengthValue == SUBSTR_NEG_INF) ||
                        (lengthValue == 0) ||
                        (lengthValue == SUBSTR_NEG_NUMBER) ) : 
                             "Strings.substring:: Invalid negative value for length.";
                 
                     // String should be empty, string length is not null so
                     // null conformity is not applicable.
                     result.attach(EMPTY_STRING, 0, 0);
                     return result;
                }
            }
    
            if (lengthValue > maxLength ) {
    
                lengthValue = maxLength;
            }

            result.attach(source.getArray(), source.getOffset() + startValue - 1, lengthValue);
        }
        
        return result;
    }
    
    /**
     * Gets a substring of a string. This implementation is specific to this
     * version of the W3C / XFO spec.
     * 
     * @param result The <code>XSString</code> to receive the substring.
     * @param sourceString The <code>xp:string</code> to take the substring from.
     * @param startingLoc The portion of <code>source</code> to begin the substring
     *     with. Note that this is a number between 1 and the length of
     *     <code>source</code> and not an offset. This is perhaps the most
     *     significant difference between this method and the many that look
     *     similar to it.
     * @return A <code>xp:string</code> containing the substring defined by
     *      <code>start</code> and <code>length</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString substring(
            XSString    result,
            XSString    sourceString,
            XSDouble    startingLoc) {
        return substring(result, sourceString, (XSNumeric) startingLoc);
    }

    /**
     * Gets a substring of a string. This implementation is specific to this
     * version of the W3C / XFO spec.
     * 
     * @param <code>result</code> The <code>XSString</code> to receive the substring.
     * @param <code>sourceString</code> The <code>xp:string</code> to take the substring from.
     * @param <code>startingLoc</code> The portion of <code>source</code> to begin the substring
     *     with. Note that this is a number that is used to determined where the substring starts
     *     and not an offset.   
     * @return A <code>xp:string</code> containing the substring defined by
     *      <code>start</code> and <code>length</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString substring(
            XSString    result,
            XSString    sourceString,
            XSNumeric   startingLoc) {
        assert(result != null): "Strings::substring(): result is null.";
        assert(sourceString != null): "Strings::substring(): sourceString is null.";
        assert(startingLoc != null): "Strings::substring(): startingLoc is null.";
        
        if (sourceString.isEmpty()) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        }
        else {
            // Only NaN and +INF give an empty result. Every other value, including -INF, is
            // clamped to 1.
            int start = substringRound(startingLoc, startingLoc.getTypeId());
            
            if ((start == SUBSTR_NAN) || (start == SUBSTR_POS_INF)) {
                result.attach(CharArrayReference.NULL_REFERENCE);
            }
            else {
                if (start <= 0) {
                    start = 1;
                }
        
                // A start past the end gives a length of 0 instead of a negative one.
                int length = Math.max(0, sourceString.getLength() - start + 1);
                
                result.allocate(length);
                // Unlike the other overloads, this one copies into a freshly allocated result
                // rather than sharing source's array.
                System.arraycopy(sourceString.getArray(), Math.min(start, sourceString.getLength() + 1) + 
                        sourceString.getOffset() - 1, result.getArray(), result.getOffset(), length);
            }
        }
        
        return result;
    }

    /**
     * Returns the number of characters in <code>source</code>.
     * 
     * @param result The <code>XSInteger</code> to receive the length
     *      of <code>source</code>.
     * @param source The <code>XSString</code> to evaluate.
     * @return <code>result</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSInteger stringLength(
            XSInteger   result,
            XSString    source) {
        
        int len = source.getLength();
        // A negative length is reported as 0.
        if (len < 0) {
            len = 0;
        }

        try {
            result.attachInteger(len);
        }
        catch( TLException tlException ) {
            assert false : "Attaching XSInteger to " + len + " failed.";
        }
        
        return result;
    }
    
    /**
     * Gets the string after the string. If <code>span</code> is the empty
     * string, then <code>result</code> is <code>source</code>; if
     * <code>span</code> is not found, then <code>result</code> is empty.
     * 
     * @param result The <code>xp:string</code> to receive the substring.
     * @param source The <code>xp:string</code> to take the substring from.
     * @param span The <code>xp:string</code> to search for in <code>source</code>.
     * @return The <code>xp:string</code> in <code>result</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString substringAfter(
            XSString    result,
            XSString    source,
            XSString    span) {
        assert(result != null):
            "Strings::substringAfter(): result is null.";
        assert(source != null):
            "Strings::substringAfter(): source is null.";
        assert(span    != null):
            "Strings::substringAfter(): span is null.";

        // An empty span yields all of source, while substringBefore yields the empty sequence for
        // the same span.
        if (span.length() == 0) {
            result.attach(source);
        }
        else {
            int spanLen = span.getLength();
            int sourceLen = source.getLength();
            int sourceOffset = source.getOffset();
            char[] cSource = source.getArray();

            // Start looking for span at the beginning of source.
            int newStart = findIn(
                    cSource, sourceOffset, sourceLen,
                    span.getArray(), span.getOffset(), spanLen);

            if (-1 != newStart) {
                newStart += spanLen;
                // newStart is absolute, so the remaining length is the end of source minus
                // newStart. For example, with offset 0, "abcde" and span "bc", findIn gives 1,
                // newStart becomes 3, and the length is 5 - 3 + 0 = 2, giving "de".
                result.attach(cSource, newStart, sourceLen - newStart + sourceOffset);
            }
            else {
                result.attach(CharArrayReference.NULL_REFERENCE);
            }
        }

        return result;
    }

    /**
     * Gets the string before the string. If there is no string defined in
     * <code>span</code>, then <code>result</code> is empty.
     * 
     * @param result The <code>xp:string</code> to receive the substring.
     * @param source The <code>xp:string</code> to take the substring from.
     * @param span The <code>xp:string</code> to search for in <code>source</code>.
     * @return The <code>xp:string</code> in <code>result</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString substringBefore(
            XSString    result,
            XSString    source,
            XSString    span) {
        assert(result != null):
            "Strings::substringBefore(): result is null.";
        assert(source != null):
            "Strings::substringBefore(): source is null.";
        assert(span    != null):
            "Strings::substringBefore(): span is null.";

        // An empty span matches at position 0, so nothing precedes it.
        if (span.length() == 0) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        }
        else {
            int spanLen = span.getLength();
            int sourceLen = source.getLength();
            int sourceOffset = source.getOffset();
            char[] cSource = source.getArray();

            // Start looking for span at the beginning of source.
            int newLen = findIn(
                    cSource, sourceOffset, sourceLen,
                    span.getArray(), span.getOffset(), spanLen);

            if (-1 == newLen) {
                result.attach(CharArrayReference.NULL_REFERENCE);
            }
            else {
                // findIn returns an absolute index, so subtracting sourceOffset gives the number
                // of characters before the match. A match at the very start gives a length of 0.
                result.attach(cSource, sourceOffset, newLen - sourceOffset );
            }
        }

        return result;
    }
    
    /**
     * Removes blank characters from the beginning and end of a string, and
     * reduces multiple spaces into single spaces. 
     * 
     * @param result The <code>xp:string</code> to receive the substring.
     * @param source The <code>xp:string</code> to take the substring from.
     * @return The <code>xp:string</code> in <code>result</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString normalizeSpace(
            XSString    result,
            XSString    source) {
        assert(result != null):
            "Strings::normalizeSpace(): result is null.";
        assert(source != null):
            "Strings::normalizeSpace(): source is null.";

        if (source.isEmpty()) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        }
        else {
            char[] cSource = source.getArray();
            char[] cResult = cSource;
            int sOffset = source.getOffset();
            int adjustedOffset = sOffset - 1;
            int resultEnd = sOffset + source.getLength();

            // Remove the leading and trailing whitespace.

            do {
                // adjustedOffset walks forward past leading whitespace. If it reaches the end,
                // source was all whitespace and the result is the empty string.
                if(++adjustedOffset >= resultEnd) {
                    
                    result.attach(EMPTY_STRING,0,0);
                    return result;
                }
            } while (CharacterClasses.isWhitespace(cSource[adjustedOffset]));
            // There is no bound check here, because the loop above proved that at least one
            // character is not whitespace at or after adjustedOffset. resultEnd then points at the
            // last such character, inclusive.
            while(CharacterClasses.isWhitespace(cSource[--resultEnd])) {
                // do nothing: work is done
            }

            // This is the trimmed length, and an upper bound for the normalized result. For
            // example, " a  b " trims to "a  b", so rLen is 4 and the result becomes "a b", 3
            // characters.
            int rLen = resultEnd - adjustedOffset + 1;

            // Check for any not-normalized characters.

            int i = adjustedOffset + 1;

            while (i < resultEnd) {
                // A copy is needed only for a non-space whitespace character, or for a space that
                // follows another space. A lone single space can stay as it is.
                if ((CharacterClasses.isWhitespace(cSource[i])) &&
                        ((' ' != cSource[i]) ||
                                (' ' == cSource[i-1]))) {
                    // Something has to change, so allocate the result.
                    result.allocate(rLen);
                    cResult = result.getArray();
                    int newOffset = result.getOffset();
                    int resultIndx = newOffset - 1;

                    // Special loop for when there is something to do.
                    // i is already within the string.
                    for(i = adjustedOffset; i <= resultEnd; i += 1) {
                        if (CharacterClasses.isWhitespace(cSource[i])) {
                            // Save the space.

                            resultIndx += 1;
                            cResult[resultIndx] = ' ';
                        
                            // Swallow any more whitespace.
                        
                            while (CharacterClasses.isWhitespace(cSource[++i])) {
                                // do nothing, work is done
                            }
                        }
                        resultIndx += 1;
                        cResult[resultIndx] = cSource[i];
                    }
                
                    // The length passed is resultIndx + 1, which assumes newOffset is 0. Otherwise
                    // it would include the offset.
                    result.attach(cResult, newOffset, resultIndx + 1);
                    return result;
                }
                i += 1;
            }
            // Base the length on the new adjustedOffset.
            result.attach(cSource, adjustedOffset,  rLen);
        }

        return result;
    }

    /**
     * Unicode normalization entry point using the default form, NFC.
     * 
     * @param result The <code>xp:string</code> to receive the normalized
     *     Unicode.
     * @param source The <code>xp:string</code> to normalize.
     * @return The <code>xp:string</code> in <code>result</code>.
     * @throws TLException Declared for callers; not thrown.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString normalizeUnicode(
            XSString    result,
            XSString    source)
            throws TLException {
        // A null form is passed for the default form.
        return normalizeUnicode(result, source, null);
    }

    /**
     * Unicode normalization entry point for the form specified in
     * <code>form</code>: NFC, NFD, NFKC or NFKD, in any case and with
     * surrounding blanks; any other form leaves the string as it is.
     * 
     * @param result The <code>xp:string</code> to receive the normalized Unicode.
     * @param source The <code>xp:string</code> to normalize.
     * @param form The normalization form, or <code>null</code>.
     * @return The <code>xp:string</code> in <code>result</code>.
     * @throws TLException Declared for callers; not thrown.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString normalizeUnicode(
            XSString    result,
            XSString    source,
            XSString    form)
            throws TLException {
        assert(result != null):
            "Strings::normalizeUnicode(): result is null.";
        assert(source != null):
            "Strings::normalizeUnicode(): source is null.";
        // The same instance cannot be used for both, because result is returned as the output.
        assert(result != source):
            "Strings::normalizeUnicode: result may not equal source.";

        String name = (form == null) ? "NFC" : form.toString().trim().toUpperCase();
        if (name.equals("NFC") || name.equals("NFD") || name.equals("NFKC") || name.equals("NFKD")) {
            result.attach(Normalizer.normalize(source, Normalizer.Form.valueOf(name)));
        }
        else {
            result.attach(source);
        }
        return result;
    }

    /**
     * NFC normalization.
     * 
     * @param result The <code>XSString</code> to receive the string.
     * @param source The <code>XSString</code> to be normalized.
     * @return The <code>xp:string</code> in <code>result</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString normalizeUnicodeNFC(
            XSString    result,
            XSString    source)
            throws TLException
    {
        result.attach(Normalizer.normalize(source, Normalizer.Form.NFC));
        return result;
    }

    /**
     * NFD normalization.
     * 
     * @param result The <code>XSString</code> to receive the string.
     * @param source The <code>XSString</code> to be normalized.
     * @return The <code>xp:string</code> in <code>result</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString normalizeUnicodeNFD(
            XSString    result,
            XSString    source)
            throws TLException
    {
        result.attach(Normalizer.normalize(source, Normalizer.Form.NFD));
        return result;
    }

    /**
     * NFKC normalization.
     * 
     * @param result The <code>XSString</code> to receive the string.
     * @param source The <code>XSString</code> to be normalized.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final void normalizeUnicodeNFKC(
            XSString    result,
            XSString    source) {
        result.attach(Normalizer.normalize(source, Normalizer.Form.NFKC));
    }

    /**
     * NFKD normalization.
     * 
     * @param result The <code>XSString</code> to receive the string.
     * @param source The <code>XSString</code> to be normalized.
     * @return The <code>xp:string</code> in <code>result</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    
    public static final XSString normalizeUnicodeNFKD(
            XSString    result,
            XSString    source)
            throws TLException
    {
        result.attach(Normalizer.normalize(source, Normalizer.Form.NFKD));
        return result;
    }

    /**
     * W3C normalization. No normalization is performed.
     * 
     * @param result The <code>XSString</code> to receive the string.
     * @param source The <code>XSString</code> to be converted to the W3C
     *      standard.
     * @return The <code>xp:string</code> in <code>result</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString normalizeUnicodeW3C(
            XSString    result,
            XSString    source)
            throws TLException
    {
        return result;
    }

    /**
     * Capitalizes a <code>XSString</code> according to the Java definition.
     * 
     * @param result The <code>XSString</code> to receive the string.
     *      Behavior is undefined if <code>source</code> is
     *      re-attached to <code>result<code>.
     * @param source The <code>XSString</code> to be capitalized.
     * @return The <code>result</code> <code>XSString</code>.
     *      This may be the same instance as the parameter
     *      <code>source</code>. If a capital form could not be
     *      found, then the original value is returned.
     * 
     * @see #upperCase(XSString, XSString)
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString upperCase(
            XSString    result,
            XSString    source) {
        assert(result != null):
            "Strings::upperCase(): result is null.";
        assert(source != null):
            "Strings::upperCase(): source is null.";

        if (source.isEmpty()) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        }
        else {
            char[] cSource = source.getArray();
            int sourceLen = source.getLength();
            int sourceOffset = source.getOffset();
            int sEnd = sourceOffset + sourceLen;

            // First figure out if there is something to do.

            int lowerOffset = -1;

            // This finds the first lowercase character. Everything before it is copied unchanged,
            // and everything from it on is converted.
            for(int sourceX = sourceOffset; lowerOffset == -1 && sourceX < sEnd; ++sourceX) {
                if(Character.isLowerCase(cSource[sourceX])) {
                    lowerOffset = sourceX;
                }
            }
            if(lowerOffset != -1) {
                result.allocate(sourceLen);

                // There is something to do.

                char[]  cResult = result.getArray();

                int     resultOffset = result.getOffset();
                // The result is written from its end down to lowerOffset. Together with the copy
                // of the prefix, this fills exactly sourceLen characters.
                int     resultIndx = resultOffset + sourceLen;
            
                System.arraycopy(cSource, sourceOffset, cResult, resultOffset, lowerOffset - sourceOffset);
                // Convert from the end.

                while(lowerOffset <= --sEnd) {
                    --resultIndx;
                    cResult[resultIndx] = Character.toUpperCase(cSource[sEnd]);
                }
                return result;
            }                
            // When no lowercase character is found, result shares source's array instead of
            // allocating.
            result.attach(cSource, sourceOffset, sourceLen);            
        }
        
        return result;
    }

    /**
     * Lowers the case of an <code>XSString</code> to the case defined in the
     * Java environment.
     * 
     * @param result The <code>xp:string</code> to receive the result.
     * @param source The <code>xp:string</code> to make lower case.
     * @return The <code>xp:string</code> in <code>result</code>. This may
     *      be the same instance as the parameter <code>source</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString lowerCase(
            XSString    result,
            XSString    source) {
        assert(result != null):
            "Strings::lowerCase(): result is null.";
        assert(source != null):
            "Strings::lowerCase(): source is null.";

        if (source.isEmpty()) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        }
        else {
            char[] cSource = source.getArray();
            int sourceLen = source.getLength();
            int sourceOffset = source.getOffset();
            int sEnd = sourceOffset + sourceLen;

            // First figure out if there is something to do.

            int upperOffset = -1;

            // This mirrors upperCase: find the first uppercase character, copy the prefix, and
            // convert the rest from the end.
            for(int sourceX = sourceOffset; upperOffset == -1 && sourceX < sEnd; ++sourceX) {
                if(Character.isUpperCase(cSource[sourceX])) {
                    upperOffset = sourceX;
                }
            }
            if(upperOffset != -1) {
                result.allocate(sourceLen);

                // There is something to do.

                char[]  cResult = result.getArray();

                int     resultOffset = result.getOffset();
                int     resultIndx = resultOffset + sourceLen;
            
                System.arraycopy(cSource, sourceOffset, cResult, resultOffset, upperOffset - sourceOffset);
                // Convert from the end.

                while(upperOffset <= --sEnd) {
                    --resultIndx;
                    cResult[resultIndx] = Character.toLowerCase(cSource[sEnd]);
                }
                return result;
            }                
            // When no uppercase character is found, result shares source's array.
            result.attach(cSource, sourceOffset, sourceLen);            
        }
        
        return result;
    }

    /**
     * Translates the source using a two-way map. The results is found by
     * translating a location in map to the equivalent location in trans, and
     * replacing any instance of that location in source with whatever is at
     * that location in trans. If there is no equivalent location in trans, then
     * that item is removed from source.
     * 
     * @param result The <code>xp:string</code> to receive the result.
     * @param source The <code>xp:string</code> to translate.
     * @param map The <code>xp:string</code> of characters to replace.
     * @param trans The <code>xp:string</code> of characters to replace map with.
     * @return The <code>xp:string</code> in <code>result</code>.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString translate(
            XSString    result,
            XSString    source,
            XSString    map,
            XSString    trans) {

        assert (result != null): "Strings::translate(): result is null.";
        assert (source != null): "Strings::translate(): source is null.";
        assert (map != null): "Strings::translate(): map is null.";
        assert (trans != null): "Strings::translate(): trans is null.";

        // See if there is something to do.
        if (source.isEmpty() || map.isEmpty() || trans.isEmpty()) {
            // If any operand is empty, the result is the empty value and no table is built.
            result.makeEmpty();
            return result;
        }

        int sourceLen = source.getLength();
        int sourceOffset = source.getOffset();

        int mapLen = map.getLength();
        int mapOffset = map.getOffset();

        int transLen = trans.getLength();
        int transOffset = trans.getOffset();
        // transIndx starts one past the last trans character that has a partner in map. Extra
        // trans characters beyond mapLen are ignored.
        int transIndx = transOffset + (transLen < mapLen ? transLen : mapLen);

        // Remove the bogus excess of map.
        int mapIndx = mapOffset + mapLen;
        int cT;

        char[] cSource = source.getArray();
        char[] cMap = map.getArray();
        char[] cTrans = trans.getArray();

        // Build the fast table for the characters below 0x100. This table is
        // only 256 * 4 bytes long (1k), which is not too big. The special
        // values are:
        // - "-1" means "remove from result"
        // - "0" means that the character does not appear in map, so it is
        //   kept as is, and
        // - "-1000" means that the character is translated to a NULL (0x0)
        //   character.
        int[] lookup = new int[256];

        // Create two arrays for the characters of map at or above 0x100.
        // These may be larger than needed, so keep track of how many "real"
        // entries are included.
        char[] bigMap = new char[mapLen];
        char[] bigTrans = new char[mapLen];
        int bigMapIndx = 0;

        // This is the first map index with no trans partner. Map characters from there to the end
        // are removal entries.
        int transEndInMap = mapOffset + transLen;

        // For all of the characters in map that are after transLen (and so are
        // not listed in trans), remove the characters.
        char cM;
        // Map is walked from the end, so when a character appears twice, the earlier occurrence is
        // written last and wins in lookup. For example, map "aa" with trans "xy" maps 'a' to 'x'.
        while (mapIndx > transEndInMap) {
            --mapIndx;
            if ((cM = cMap[mapIndx]) < 0x100) {
                // -1 is TR_REMOVE in the lookup table.
                lookup[cM] = -1;
            }
            else {
                // Characters at or above 0x100 cannot index lookup, so they go into the parallel
                // bigMap and bigTrans arrays. Equal entries there mean removal.
                bigMap[bigMapIndx] = cM;
                // An entry mapped to itself marks a character to remove.
                bigTrans[bigMapIndx++] = cM;
            }
        }

        // At this point we are map and trans at the same index, so work in the
        // lower right corner of two-dimensional arrays arranged diagonal to upper left
        // corner.
        while (transIndx > transOffset) {
            // The table is set up such that out of bounds errors
            // do not occur during the initial iteration. Here the
            // iteration isn't done. The first time into the loop
            // is at the last legal character in map and trans must be
            // blocked from being accessed.
            --mapIndx; 
            cM = cMap[mapIndx];
            --transIndx; 
            cT = cTrans[transIndx];

            if ((cM < 0x100)) {          
                // A translation to 0x0 would look like TR_SELF (0) in the table, so TR_ZERO stands
                // in and is turned back into 0 during the scan.
                lookup[cM] = ((0 == cT) ? TR_ZERO : cT);
            }
            else {
                // A big character mapped to itself is left out. Storing it would turn it into a
                // removal marker, and leaving it out already keeps it unchanged.
                if (cM != cT) {
                    bigMap[bigMapIndx] = cM;
                    bigTrans[bigMapIndx++] = (char) cT;
                }
            }
        }

        // Take the source and transcode each character.
        // Create the result buffer
        result.allocate(sourceLen);
        char[] cResult = result.getArray();
        // The result is filled from the end backwards, so removed characters leave unused slots at
        // the front rather than at the back.
        int resultIndx = sourceLen + result.getOffset();

        int sEnd = sourceOffset + sourceLen;
        int i = sEnd;
        int j;
        while (i > sourceOffset) {
            // Note that the iteration must be done in the loop because
            // we need up to go one past the end of sourceX the first
            // time in. This is corrected in the loop, but building a
            // "do-while" would really obscure the code.
            --i;
            cM = cSource[i];
            if(cM < 0x100) {
                cT = lookup[cM];
            	switch(cT)
            	{
            	case TR_ZERO:
            		cT = 0;
            		break;
            	case TR_SELF:
            		cT = cM;
            		break;
            	default:
            		//do nothing here.
            		break;
            	}  
            }
            else {
                // Characters not found in map are kept as is.
                cT = cM;
                // The search runs from the newest entry down, so entries added last, which come
                // from earlier map positions, are found first. This matches the first-occurrence
                // rule used by lookup.
                for(j = bigMapIndx; --j >= 0;) {
                    if (bigMap[j] == cM) {
                        cT = bigTrans[j];
                        if (cM == cT) {
                            // A self-mapped entry marks a character to remove.
                            cT = TR_REMOVE;
                        }
                        break;
                    }
                }
            }
            
            // For small characters, lookup already holds TR_REMOVE here. The TR_ZERO and TR_SELF
            // cases were resolved above.
            if (TR_REMOVE == cT) {
                // The character is dropped from the result.
                --sourceLen;
            }
            else {
                --resultIndx;
                cResult[resultIndx] = (char) cT;
            }
        }

        // Reattach the result because the string length changed.
        result.attach(cResult, resultIndx, result.getLength() - resultIndx);
        
        return result;
    }

    /**
     * Defines a constant value padding for the specified string.
     * 
     * @param result The result (<code>xp:string</code>) to receive the result.
     * @param source The value to pad.
     * @param count The <code>xp:integer</code> that is the number of times to 
     *              pad <code>source</code>.
     * @return The <code>xp:string</code> in <code>result</code>.
     * @throws TLException If <code>count</code> is negative.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString stringPad(
            XSString    result,
            XSString    source,
            XSInteger   count)
            throws TLException {
        
        int countVal = count.getIntegerValue();
        
        // A negative count is an error.

        if(countVal < 0) {
            // The check happens before any allocation.
            throw DynamicException.invalidStringPadCount(source.toString(), countVal);
        }

        int sLen = source.getLength();
        int sOffset = source.getOffset();
        char[] cSource = source.getArray();
        char[] cResult;

        // Cases in which nothing needs to be done.

        if(1 == countVal) {
            // The original source can be used and returned.

            result.attach(cSource, sOffset, sLen);
        }
        else if(0 == countVal) {
            // The empty string is returned.

            result.attach(EMPTY_STRING, 0, 0);
        }
        else {
            // Something needs to be done.

            int rLen = sLen * countVal;

            result.allocate(rLen);
            int rOffset = result.getOffset();
            cResult = result.getArray();

            // Do copies until fill the required amount.

            do {
                // This runs countVal times, each copy placed right after the previous one.
                System.arraycopy(cSource, sOffset, cResult, rOffset, sLen);
                rOffset += sLen;
            } while(--countVal > 0);
        }

        return result;
    }

    /**
     * Escapes an <code>XSString</code> such that it is a valid URI.
     * 
     * @param result The <code>XSString</code> to receive the escaped
     *      string.
     * @param source The <code>XSString</code> to escape.
     * @param escapeReserved Indicates whether reserved characters are to be
     *      escaped when encountered.
     * @return result.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final XSString escapeURI(
            XSString    result,
            XSString    source,
            XSBoolean   escapeReserved) {
        
        assert(result != null): "Strings::escapeURI(): result is null.";
        assert(source != null): "Strings::escapeURI(): source is null.";
        assert(escapeReserved != null): "Strings::escapeURI(): escapeReserved is null.";
        assert(!escapeReserved.isEmpty()): "Strings::escapeURI(): escapeReserved is empty.";

        // Generate the empty string result, if necessary.
        if(source.isEmpty()) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        }
        else {
            // Allocate space for the result.  This space will reduced at the
            // end.
            int sLen = source.getLength();
            int sOffset = source.getOffset();
            char[] cSource = source.getArray();
            boolean bEscRes = escapeReserved.getBooleanValue();

            // The result array is initially nine times the number of
            // characters in source.  The -1 values are used to make the
            // count and scanning operation identical.
            result.allocate(9 * sLen);
            char[] cResult = result.getArray();
            int rOffset = result.getOffset();
            // Both indexes start one before the data, so each step pre-increments. sLen is turned
            // into the absolute index of the last source character.
            int rI = rOffset - 1;
            int sI = sOffset - 1;
            sLen += sI;
            
            // Scan the source array looking for characters that may need to be
            // converted to an escape character.
            while(sI < sLen) {
                sI += 1;
                int sChar = cSource[sI];

                if(needsEscape((char)sChar, bEscRes)) {
                    // Check for the character being an existing escape and if
                    // the next two characters are escapable entities as well.
                    // add the first character to the output array if they
                    // represent a legal escape sequence.
                    if((37 == sChar) && ((sLen - sI) > 1)) {
                        char c = cSource[sI+1];
                        
                        if(((c < 'G') && (c >= 'A'))
                                || ((c < 'g') && (c >= 'a'))
                                || (c <= '9' && c >= '0')) {
                            c = cSource[sI+2];

                            if(((c < 'G') && (c >= 'A'))
                                    || ((c < 'g') && (c >= 'a'))
                                    || (c <= '9' && c >= '0')) {
                                rI += 1;
                                cResult[rI] = (char)sChar;
                                continue;
                            }
                        }
                    }
                    // A character outside ASCII is escaped as its UTF-8 bytes, and a
                    // surrogate pair is taken as one character.
                    byte[] bytes;
                    if(Character.isHighSurrogate((char)sChar) && (sI < sLen)
                            && Character.isLowSurrogate(cSource[sI+1])) {
                        bytes = new String(cSource, sI, 2).getBytes(StandardCharsets.UTF_8);
                        sI += 1;
                    }
                    else {
                        bytes = String.valueOf((char)sChar).getBytes(StandardCharsets.UTF_8);
                    }
                    for(int bI = 0; bI < bytes.length; bI += 1) {
                        int bChar = bytes[bI] & 0xFF;
                        // Save the escape initiator.
                        rI += 1;
                        cResult[rI] = '%';

                        // Convert the first part of the byte to hex.
                        int hexDigit = (bChar & 0xF0) >> 4;

                        if(hexDigit < 10) {
                            rI += 1;
                            cResult[rI] = (char)(hexDigit + '0');
                        }
                        else {
                            rI += 1;
                            cResult[rI] = (char)(hexDigit + ('A' - 10));
                        }
                        // Convert the end part of the byte to hex.
                        hexDigit = bChar & 0x0F;

                        if(hexDigit < 10) {
                            rI += 1;
                            cResult[rI] = (char)(hexDigit + '0');
                        }
                        else {
                            rI += 1;
                            cResult[rI] = (char)(hexDigit + ('A' - 10));
                        }
                    }
                }
                else {
                    rI += 1;
                    cResult[rI] = (char)sChar;
                }
            }

            // The result is trimmed to the characters actually written, which is at most 9 * sLen.
            result.attach(cResult, rOffset, rI - rOffset + 1);
        }

        return result;
    }

   /**
    * Join an InputSequence of items into a single XSString value, separated by
    * the given delimiter.
    * 
    * Arguments : result: The <code>xp:string</code> to receive the result. 
    * 			   sequence: InputSequence to merge 
    *               delimiter:  The <code>xp:string</code> separate the merged
    *                           items
    * @return The <code>xp:string</code> in <code>result</code>.
    * @throws TLException
    *
    * @pkggroup XQuery.XPathBuiltIn
    */
    public static XSString stringJoin(
            XSString    result,
            InputSequence sequence,
            XSString    delimiter)
            throws TLException {
        assert(result != null):
            "Strings::stringJoin(): result is null.";
        assert(sequence != null):
            "Strings::stringJoin(): sequence is null.";
        assert(delimiter != null):
            "Strings::stringJoin(): delimiter is null.";

        UnsyncStringBuffer unsyncStringBuffer = new UnsyncStringBuffer();
        TypedValue typedValue = null;
        
        // A do-while is used because the sequence is read before next() is called. An empty item
        // adds neither the value nor a delimiter.
        do {
        	typedValue = sequence.getTypedValue();
            if (!typedValue.isEmpty()) {
                unsyncStringBuffer.append(typedValue);
                if(sequence.hasNext()) unsyncStringBuffer.append(delimiter);
            }
        } while (sequence.next());
        
        // If every item was empty, the buffer holds nothing.
        result.attach(unsyncStringBuffer);
        return result;
   }

    /**
     * Splits input strings by provided search strings 
     * @param operand input strings to be splitted
     * @param delimiter input strings to be splitted by
     * @return <code>InputSequence</code> that contains strings splitted by input strings
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    public static final InputSequence split(
            XSString    operand,
            XSString    delimiter) {
        assert(operand != null): "Strings::split(): operand is null.";
        assert(delimiter    != null): "Strings::split(): delimiter is null.";
        return new StringSplitSequence(operand, delimiter);
    }

    /**
     * The left and right arrays, starting at offsets startLeft and startRight,
     * respectively, are compared until a difference is found, or until this is
     * done for length characters.
     * 
     * @param left The left <code>char</code> values to compare.
     * @param startLeft The starting offset in <code>left</code> to use.
     * @param right The right <code>char</code> values to compare.
     * @param startRight The starting offset in <code>right</code> to use.
     * @param length The number of characters to compare, starting at
     *      <code>startLeft</code> and <code>startRight</code>, respectively.
     * @return <code>true</code> if the parts are equal for the length of
     *      <code>length</code> characters; <code>false</code> otherwise.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    private static final boolean arePartsEqual(
            char[]      left,
            int         startLeft,
            char[]      right,
            int         startRight,
            int         length) {

        // The length is not checked against either array; callers must make sure both ranges hold
        // length characters.
        int endLeft = startLeft + length;

        // For all of the characters being compared.
        for (; startLeft < endLeft;) {

            // If the characters are not the same, then the job is done.

            if(left[startLeft++] != right[startRight++]) {
            	return false;
            }
        }
        return true;
    }
    
    /**
     * The left and right arrays, starting at offsets startLeft and startRight,
     * respectively, are compared until a difference is found, or until this is
     * done for length characters. If no difference is found, then zero is
     * returned. There is no distinction between left being "equal to" right when
     * left is longer than right and the comparison has reached the limit of the
     * right. This uniform return makes for efficiency in all equality routines,
     * but forces the client to have another way to tell (and act upon)
     * inequality.
     * 
     * @param left The left <code>char</code> values to compare.
     * @param startLeft The starting offset in <code>left</code> to use.
     * @param right The right <code>char</code> values to compare.
     * @param startRight The starting offset in <code>right</code> to use.
     * @param length The number of characters to compare, starting at
     *      <code>startLeft</code> and <code>startRight</code>, respectively.
     * @return <code>-1</code> or <code>1</code> by the sign of the difference
     *      of the first differing characters, or <code>0</code> if the parts
     *      are equal for the length of <code>length</code> characters.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    private static final int compareParts(
            char[]      left,
            int         startLeft,
            char[]      right,
            int         startRight,
            int         length) {

        // See if there is anything to do. The job is done when the loop is
        // exited.
        startLeft -= 1;
        // Both indexes are pre-decremented so the loop can pre-increment. length becomes the
        // absolute last index in left, so the loop compares exactly length characters. A length of
        // 0 compares nothing and returns 0.
        length += startLeft;
        int j ;
        startRight -= 1;

        // For all of the characters being compared.
        while (startLeft < length) {

            // If the characters are not the same, then the job is done. Return
            // the sign of the difference.
        	startLeft += 1;
            startRight += 1;
            if((j = ((int)left[startLeft] - (int)right[startRight])) != 0) {
                // Only the sign of the char difference is kept, so callers such as
                // compare(XSInteger, ...) can rely on the values -1, 0 and 1.
                return (j < 0 ? -1 : 1);
            }
        }

        return 0;
    }

    /**
     * Find the start of cRight in cLeft. If the result is not -1, then
     * cRight is in cLeft starting at the returned position. A -1 return value
     * means that the right characters are not contained in left.
     * 
     * @param cLeft The left <code>char</code> array.
     * @param lOffset The offset in <code>cLeft</code> to use.
     * @param lLen The number of characters in <code>cLeft</code> to use.
     * @param cRight The right <code>char</code> array.
     * @param rOffset The offset in <code>right</code> to use.
     * @param rLen The number of characters in <code>cRight</code> to use.
     * @return The offset in <code>cLeft</code> at which <code>cRight</code>
     *      starts, or <code>-1</code>. 
     *      A value of <code>-1</code> indicates that the right part is not
     *      found, while any other value indicates that the right is 
     *      contained within the left. The call
     *          <code>arePartsEqual(cLeft, findIn(...), cRight, rOffset, rLen)</code>
     *      will always return true when the value returned is not -1.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    private static int findIn(
            char[] cLeft,
            int lOffset,
            int lLen,
            char[] cRight,
            int rOffset,
            int rLen) {

        // The search runs right to left over a window of rLen characters that slides one place to
        // the right after each mismatch. lEnd is one past the window's last character, so the
        // first window covers lOffset to lOffset + rLen - 1.
        int lEnd = lOffset + rLen;
        int rEnd = rOffset + rLen;
        int leftIndx = lEnd;
        int rightIndx = rEnd;
        char c;
        int done = lOffset + lLen;

        // Repeat for the size of the left array.
        while(done >= leftIndx) {
            // Compare backwards from the end of the window. When rightIndx drops to rOffset, every
            // right character has matched, and leftIndx then sits on the window's first character.
            do {
                // If all of the right characters have been found, the job is
                // done.
                if(rightIndx <= rOffset) {
                    // The return value is an absolute index into cLeft, not one relative to
                    // lOffset. Callers that want a length or an offset in source terms must
                    // subtract lOffset themselves. For example, with lOffset 10, "abcd" and "bc",
                    // the result is 11.
                    return leftIndx;
                }
                // Move to the next character.
                --leftIndx;
                c = cLeft[leftIndx];
                --rightIndx;
            } while(c == cRight[rightIndx]);
            // It was different, so next time start a left offset.
            leftIndx = ++lEnd;
            rightIndx = rEnd;
        }

        // This is reached when no window matched, including when rLen is greater than lLen, since
        // then the first window already ends past done.
        return -1;
    }

    
    /**
     * Determines if a character should be escaped to an acceptable form.
     * Latin capitals, Latin small letters and digits never need escaping.
     * 
     * @param c Character to check.
     * @param bEscRes Whether to escape reserved characters.
     * @return true if the character needs to be escaped, false otherwise.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */
    private static boolean needsEscape(
            char    c,
            boolean bEscRes) {
        if(bEscRes) {
            // Only letters, digits and the unreserved marks are kept.
            return !((c <= 'Z') && (c >= 'A')) && 
            (!((c >= 'a') && (c <= 'z'))) && 
            (!((c <= '9') && (c >= '0'))) && 
            (!((c >= '\'') && (c <= '*'))) && 
            (c != '-') && 
            (c != '_') && 
            (c != '.') && 
            (c != '!') && 
            (c != '~');
        }
        // Reserved characters are kept as well.
        return !((c <= '[') && (c >= '?')) && 
        (!((c >= 'a') && (c <= 'z'))) && 
        (!((c >= '&') && (c <= ':'))) && 
        (c != '_') && (c != '!') && 
        (c != '~') && 
        (c != '#') && 
        (c != ';') && 
        (c != '=') && 
        (c != '$') && 
        (c != ']');
    }

    /**
     * Rounds the <code>XSNumeric</code> to the specified <code>XSNumeric</code>
     * type; it indicates if the value is one of the special negative states.
     * 
     * @param <code>value</code> The number to round.
     * @param <code>dataType</code> The <code>XSNumeric</code> type to round to.
     * @return If <code>datatType</code> is <code>XS_INTEGER</code> or <code>XS_DECIMAL</code>, then
     *      the number that is this function's parameter rounded according to the definition
     *      of round. <code>SUBSTR_NAN</code> if the number is a NaN. <code>SUBSTR_NEG_INF</code>
     *      if the number is a negative infinity. <code>SUBSTR_NEG_NUMBER</code> if the number, 
     *      after being rounded according to the XPath round specification, is negative.
     * 
     * @pkggroup XQuery.XPathBuiltIn
     */

    public static final int substringRound(
            XSNumeric    value,
            int          dataType) {
    
        if (value == null) {
            return SUBSTR_NULL;
        }
        else {    
            int substringRound;
            
            // Type ids: 33 xs:integer, 17 xs:decimal, 22 xs:float.
            if(AnalysisTools.conformDataType(dataType, TypedValue.XS_INTEGER)) {
                // The integer branch returns the raw value, so negative starts come back as they
                // are rather than as SUBSTR_NEG_NUMBER. Callers clamp starts below 1.
                substringRound = ((XSInteger)value).getIntegerValue();
            } else if(AnalysisTools.conformDataType(dataType, TypedValue.XS_DECIMAL)) {
                XSDecimal rounded = (XSDecimal) TypedValueFactory.typedValueFor(TypedValue.XS_DECIMAL);
                Numerics.round(rounded, (XSDecimal)value);
                // A negative decimal can come back as a plain negative int here, not as
                // SUBSTR_NEG_NUMBER.
                substringRound = rounded.getIntegerValue();
            } else if (value.isNaN()) {
                substringRound = SUBSTR_NAN; 
            } else if (value.isNegativeInfinity()) {
                substringRound = SUBSTR_NEG_INF;
            } else if (value.isNegative()) {
                // Every negative finite float or double gives SUBSTR_NEG_NUMBER, even when it
                // would round to 0. For example, -0.4 gives -1 rather than 0.
                substringRound = SUBSTR_NEG_NUMBER;
            } else if (value.isPositiveInfinity()) {
                substringRound = SUBSTR_POS_INF;
            } else {

                XSNumeric rounded = (XSNumeric) TypedValueFactory.typedValueFor(dataType);
                // Any type other than float is rounded as double.
                if(dataType == TypedValue.XS_FLOAT) {
                    Numerics.round((XSFloat)rounded, (XSFloat)value);
                } else {
                    Numerics.round((XSDouble)rounded, (XSDouble)value);
                }

                XSInteger xsInteger = new XSInteger();
                try {
                    xsInteger.castFrom(rounded);
                } catch( TLException tlException ) {
                    // This should never happen. The number passed into this
                    // function is XPath number type from which the int is
                    // directly derived.
                    assert false : "Could not cast double to int!";
                }
                
                substringRound = xsInteger.getIntegerValue();
                
                // Values that were non-negative before rounding are not expected to become
                // negative. This folds them into the negative code if they do.
                if (substringRound < 0) {
                    substringRound = SUBSTR_NEG_NUMBER;
                }
            }
            
            return substringRound;
        }
    }
    
    static Class loadClass(String className) {
        try {
            return Class.forName(className);                
        }
        catch(ClassNotFoundException e) {
            // A missing class is turned into an Error, so it can be thrown from a static
            // initializer.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
