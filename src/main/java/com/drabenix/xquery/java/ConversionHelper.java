/*
 * Maps XML Schema typed values to Java values and back. The convert methods return primitives read
 * straight from the typed value. The convertObject overloads return a boxed or library object, or
 * null when the typed value is empty. convertObjectGeneral reads a TypedValue's runtime type id,
 * casts it to the matching subclass and lets overload resolution pick the conversion, falling back
 * to the string form. attachGeneral does the same dispatch in the other direction: it casts a Java
 * object to the type its target expects, attaches it, and validates the result when the caller or
 * the target type requires it.
 */
package com.drabenix.xquery.java;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBase64Binary;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSByte;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSGDay;
import com.drabenix.xml.types.XSGMonth;
import com.drabenix.xml.types.XSGMonthDay;
import com.drabenix.xml.types.XSGYear;
import com.drabenix.xml.types.XSGYearMonth;
import com.drabenix.xml.types.XSHexBinary;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSList;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xml.types.XSShort;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xml.types.XSUnsignedByte;
import com.drabenix.xml.types.XSUnsignedInt;
import com.drabenix.xml.types.XSUnsignedLong;
import com.drabenix.xml.types.XSUnsignedShort;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.error.TypeException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

/**
 * Convenience class for general XSD to Java types binding conversions and viceversa.
 */
public final class ConversionHelper {
    
    /**
     * No emptiness check is made here, so a caller that must tell an empty value apart from a real
     * one should use convertObject instead.
     */
    public static final boolean convert(XSBoolean v) {
        return v.getBooleanValue();
    }
    
    public static final Boolean convertObject(XSBoolean v) {
        // Empty maps to null, otherwise to the shared Boolean.TRUE or Boolean.FALSE constant, so
        // no new Boolean is allocated.
        return (v.isEmpty() ? null : (v.getBooleanValue() ? Boolean.TRUE : Boolean.FALSE));
    }
    
    public static final float convert(XSFloat v) {
        return v.getFloatValue();
    }
    
    public static final Float convertObject(XSFloat v) {
        // Same pattern as the other numeric wrappers: empty gives null, anything else a newly
        // boxed primitive read from the value.
        return (v.isEmpty() ? null : new Float(v.getFloatValue()));
    }
    
    public static final double convert(XSDouble v) {
        return v.getDoubleValue();
    }
    
    public static final Double convertObject(XSDouble v) {
        return (v.isEmpty() ? null : new Double(v.getDoubleValue()));
    }
    
    public static final long convert(XSLong v) {
        return v.getLongValue();
    }
    
    public static final Long convertObject(XSLong v) {
        // Boxes through convert(XSLong), so the primitive read stays in one place.
        return (v.isEmpty() ? null : new Long(convert(v)));
    }
    
    /**
     * An unsigned int comes back as a Long, one size wider than the signed int, matching the Long
     * that attachGeneral casts to for the same target.
     */
    public static final Long convertObject(XSUnsignedInt v) {
        return (v.isEmpty() ? null : new Long(convert(v)));
    }
    
    public static final int convert(XSInt v) {
        return v.getIntegerValue();
    }
    
    public static final Integer convertObject(XSInt v) {
        return (v.isEmpty() ? null : new Integer(convert(v)));
    }
    
    /**
     * Integer here matches the Integer cast attachGeneral uses for XSUnsignedShort, keeping both
     * directions symmetric.
     */
    public static final Integer convertObject(XSUnsignedShort v) {
        return (v.isEmpty() ? null : new Integer(convert(v)));
    }
    
    public static final short convert(XSShort v) {
        return v.getShortValue();
    }
    
    public static final Short convertObject(XSShort v) {
        return (v.isEmpty() ? null : new Short(convert(v)));
    }
    
    /**
     * Short here matches attachGeneral's Short cast for XSUnsignedByte.
     */
    public static final Short convertObject(XSUnsignedByte v) {
        return (v.isEmpty() ? null : new Short(convert(v)));
    }
    
    public static final byte convert(XSByte v) {
        return v.getByte();
    }
    
    public static final Byte convertObject(XSByte v) {
        return (v.isEmpty() ? null : new Byte(convert(v)));
    }
    
    /**
     * Both String variants behave identically: empty gives null, otherwise the value's toString
     * form.
     */
    public static final String convert(TypedValue v) {
        return (v.isEmpty() ? null : v.toString());
    }
    
    /**
     * Fallback used by convertObjectGeneral for any type id it does not list, so every type has at
     * least a string mapping.
     */
    public static final String convertObject(TypedValue v) {
        return (v.isEmpty() ? null : v.toString());
    }
    
    /**
     * Arbitrary-precision types are not boxed: empty gives null, otherwise the BigDecimal or
     * BigInteger taken from the value.
     */
    public static final BigDecimal convertObject(XSDecimal v) {
        return (v.isEmpty() ? null : v.getDecimal());
    }
    
    public static final BigInteger convertObject(XSInteger v) {
        return (v.isEmpty() ? null : v.getInteger());
    }

    public static final byte[] convertObject(XSBase64Binary v) {
        try {
            // The emptiness check comes first, so getBytes is only reached for a value that holds
            // content.
            return (v.isEmpty() ? null : v.getBytes());
        }
        catch (IOException ioException) {
            // getBytes declares IOException but it is treated as impossible here; with assertions
            // disabled the method returns null instead.
            assert false : "ConversionHelper::convertObject(): ioException should not be thrown here.";
            return null;
        }
    }

    /**
     * Hex and base64 both come back as a plain byte[], so callers see no difference between the
     * two encodings.
     */
    public static final byte[] convertObject(XSHexBinary v) {
        try {
            return (v.isEmpty() ? null : v.getBytes());
        }
        catch (IOException ioException) {
            assert false : "ConversionHelper::convertObject(): ioException should not be thrown here.";
            return null;
        }
    }
    
    /**
     * Every date and time type, including the partial year, month and day types, comes back as a
     * Calendar; which fields are set depends on each type's getCalendar.
     */
    public static final Calendar convertObject(XSDate v) {
        return (v.isEmpty() ? null : v.getCalendar());
    }
    
    public static final Calendar convertObject(XSDateTime v) {
        return (v.isEmpty() ? null : v.getCalendar());
    }
    
    public static final Calendar convertObject(XSTime v) {
        return (v.isEmpty() ? null : v.getCalendar());
    }
    
    public static final Calendar convertObject(XSGDay v) {
        return (v.isEmpty() ? null : v.getCalendar());
    }
    
    public static final Calendar convertObject(XSGMonth v) {
        return (v.isEmpty() ? null : v.getCalendar());
    }
    
    public static final Calendar convertObject(XSGMonthDay v) {
        return (v.isEmpty() ? null : v.getCalendar());
    }
    
    public static final Calendar convertObject(XSGYear v) {
        return (v.isEmpty() ? null : v.getCalendar());
    }
    
    public static final Calendar convertObject(XSGYearMonth v) {
        return (v.isEmpty() ? null : v.getCalendar());
    }
    
    /**
     * A list value becomes its items as strings, the same String[] shape attachGeneral expects for
     * list targets.
     */
    public static final String[] convertObject(XSList v) {
        return (v.isEmpty() ? null : v.getItems());
    }
    
    public static final Object convertObjectGeneral(TypedValue typedValue) {
        assert typedValue != null : "ConversionHelper::convertObjectGeneral(): typedValue is null.";
        // selection based on specific datatypes
        switch (typedValue.getTypeId()) {
            case 52:
                return convertObject(((XSUnsignedInt)typedValue));
                
            case 13:
                return convertObject(((XSByte)typedValue));
                
            case 47:
                return convertObject(((XSShort)typedValue));
                
            case 32:
                return convertObject(((XSInt)typedValue));
                
            case 35:
                return convertObject(((XSLong)typedValue));
                
            case TypedValue.XS_FLOAT:
                return convertObject(((XSFloat)typedValue));
                
            case TypedValue.XS_DOUBLE:
                return convertObject(((XSDouble)typedValue));
                
            case 12:
                return convertObject(((XSBoolean)typedValue));
                
            case TypedValue.XS_DECIMAL:
                return convertObject(((XSDecimal)typedValue));
                
            // Several ids share the XSInteger cast, so they all come back as BigInteger whatever
            // their own range.
            case TypedValue.XS_INTEGER:
            case 41:
            case 45:
            case 38:
            case 42:
                return convertObject(((XSInteger)typedValue));
                
            case 54:
                return convertObject(((XSUnsignedShort)typedValue));
                
            case 51:
                return convertObject(((XSUnsignedByte)typedValue));
                
            case 53:
                return convertObject(((XSUnsignedLong)typedValue));
                
            case 11:
                return convertObject(((XSBase64Binary)typedValue));
                
            case 28:
                return convertObject(((XSHexBinary)typedValue));
                
            case TypedValue.XS_DATE:
                return convertObject(((XSDate)typedValue));
                
            case TypedValue.XS_DATE_TIME:
                return convertObject(((XSDateTime)typedValue));
                
            case TypedValue.XS_TIME:
                return convertObject(((XSTime)typedValue));

            case 27:
                return convertObject(((XSGYearMonth)typedValue));

            case 26:
                return convertObject(((XSGYear)typedValue));

            case 25:
                return convertObject(((XSGMonthDay)typedValue));

            case 24:
                return convertObject(((XSGMonth)typedValue));

            case 23:
                return convertObject(((XSGDay)typedValue));

            // These three ids are handled as lists and all return String[].
            case 40:
            case 31:
            case 20:
                return convertObject(((XSList)typedValue));
        }
        // Reached for every id not listed above; the result is the string form, or null when
        // empty.
        return convertObject(typedValue); // by default, convert into a String
    }
    
    /**
     * Attachment of a Java object to a typed value. A new item is bound to the specified typed value, based on the current input sequence type.
     * @param typedValue the target typed value
     * @param obj the Java object. It could be of the following types: Boolean, Byte, Short, Integer, Long, Float, Double, BigDecimal,
     * BigInteger, byte[], String[], Calendar (or subclasses). Other types of object are bound through their string form with standard <link>TypedValue.attach()</link>.
     * @param isUserDefined whether some binding coercion is requested
     * @exception QueryException the Java object does not match the binding type
     * @exception TypeException the attached value failed validation
     */
    public static final void attachGeneral(TypedValue typedValue, Object obj, boolean isUserDefined) throws TLException {
        assert typedValue != null : "ConversionHelper::attachGeneral(): typedValue is null.";
        // Starts from the caller's coercion flag; branches below whose Java type can hold values
        // the target cannot may force it on.
        boolean validate = isUserDefined;
        try {
            // selection based on specific datatypes
            switch (typedValue.getTypeId()) {
                // Each branch casts obj to the single Java type its target accepts; passing
                // another boxed type, such as an Integer for a branch that casts to Short, raises
                // ClassCastException, which the catch below turns into a binding mismatch.
                case 13:
                    ((XSByte)typedValue).attach(((Byte)obj));
                    break;
                    
                case 47:
                    ((XSShort)typedValue).attach(((Short)obj));
                    break;
                    
                case 32:
                    ((XSInt)typedValue).attach(((Integer)obj));
                    break;
                    
                case 35:
                    ((XSLong)typedValue).attach(((Long)obj));
                    break;
                    
                case TypedValue.XS_FLOAT:
                    ((XSFloat)typedValue).attach(((Float)obj));
                    break;
                    
                case TypedValue.XS_DOUBLE:
                    ((XSDouble)typedValue).attach(((Double)obj));
                    break;
                    
                case 12:
                    ((XSBoolean)typedValue).attach(((Boolean)obj));
                    break;
                    
                case TypedValue.XS_DECIMAL:
                    ((XSDecimal)typedValue).attach(((BigDecimal)obj));
                    break;

                case TypedValue.XS_INTEGER:
                case 41:
                case 45:
                case 42:
                case 38:
                    ((XSInteger)typedValue).attach(((BigInteger)obj));
                    // Plain XS_INTEGER is validated only when the caller asks, while the other ids
                    // in this branch always are, since a BigInteger can exceed their narrower
                    // ranges; with isUserDefined false and id XS_INTEGER, validate stays false.
                    validate = ((validate || typedValue.getTypeId() != TypedValue.XS_INTEGER) ? true : false);
                    break;

                case 53:
                    ((XSUnsignedLong)typedValue).attach(((BigInteger)obj));
                    // The Java type admits values the unsigned target cannot hold, such as
                    // negative numbers, so the attached value is always validated.
                    validate = true;
                    break;

                case 52:
                    ((XSUnsignedInt)typedValue).attach(((Long)obj));
                    // A Long of -1 has no unsigned counterpart, so validation is forced on
                    // whatever the caller's flag.
                    validate = true;
                    break;

                case 54:
                    ((XSUnsignedShort)typedValue).attach(((Integer)obj));
                    validate = true;
                    break;

                case 51:
                    ((XSUnsignedByte)typedValue).attach(((Short)obj));
                    validate = true;
                    break;

                case 11:
                    ((XSBase64Binary)typedValue).attach((byte[])obj);
                    break;

                case 28:
                    ((XSHexBinary)typedValue).attach((byte[])obj);
                    break;

                case TypedValue.XS_DATE:
                    ((XSDate)typedValue).attach(((Calendar)obj));
                    break;
                    
                case TypedValue.XS_DATE_TIME:
                    ((XSDateTime)typedValue).attach(((Calendar)obj));
                    break;
                    
                case TypedValue.XS_TIME:
                    ((XSTime)typedValue).attach(((Calendar)obj));
                    break;

                case 27:
                    ((XSGYearMonth)typedValue).attach(((Calendar)obj));
                    break;

                case 26:
                    ((XSGYear)typedValue).attach(((Calendar)obj));
                    break;

                case 25:
                    ((XSGMonthDay)typedValue).attach(((Calendar)obj));
                    break;

                case 24:
                    ((XSGMonth)typedValue).attach(((Calendar)obj));
                    break;

                case 23:
                    ((XSGDay)typedValue).attach(((Calendar)obj));
                    break;

                case 40:
                case 31:
                case 20:
                    ((XSList)typedValue).attach(((String[])obj));
                    // List items are validated regardless of the caller's flag.
                    validate = true;
                    break;

                default:
                    // Any other id receives the object's string form, or null for a null object.
                    typedValue.attach((obj != null ? obj.toString() : null));
                    break;
            }
        }
        catch (ClassCastException classCastException) {
            // Reports the actual Java class and the expected type name, looked up in
            // DataTypes.NAMES by type id.
            throw QueryException.sequenceBindingMismatch(obj.getClass().getName(), DataTypes.NAMES[typedValue.getTypeId()].toString());
        }
        // validation, if required because of a user type coercion
        if (validate && !typedValue.validate()) {
            // Validation runs after attaching, so when this is thrown the typed value already
            // holds the rejected value.
            throw TypeException.illegalUserTypeCoercion(obj.toString(), DataTypes.NAMES[typedValue.getTypeId()].toString());
        }
    }
}
