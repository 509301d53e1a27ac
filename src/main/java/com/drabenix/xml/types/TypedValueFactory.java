package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * Creates typed values by type id (see DataTypes.NAMES).
 */
public final class TypedValueFactory
{
    /**
     * This constructor is private; the class is static only.
     */
    private TypedValueFactory()
    {
    }

    /**
     * Returns a new, empty value of a type.
     * @param typeId the type id
     * @return TypedValue the value, or null for an id without type
     */
    public static TypedValue typedValueFor(int typeId)
    {
        // The ids match the constants of TypedValue and the kinds used by Temporal. Ids with no
        // case, such as 5 to 9, fall to the default.
        switch (typeId) {
        case 1:
            return new XSAnyType();
        case 2:
            return new XSAnySimpleType();
        case 3:
            return new XSAnyAtomicType();
        case 4:
            return new XSUntypedAtomic();
        case 10:
            return new XSAnyURI();
        case 11:
            return new XSBase64Binary();
        case 12:
            return new XSBoolean();
        case 13:
            return new XSByte();
        case TypedValue.XS_DATE:
            return new XSDate();
        case TypedValue.XS_DATE_TIME:
            return new XSDateTime();
        case TypedValue.XDT_DAY_TIME_DURATION:
            return new XSDayTimeDuration();
        case TypedValue.XS_DECIMAL:
            return new XSDecimal();
        case TypedValue.XS_DOUBLE:
            return new XSDouble();
        case 19:
            return new XSDuration();
        case 20:
            return new XSEntities();
        case 21:
            return new XSEntity();
        case TypedValue.XS_FLOAT:
            return new XSFloat();
        case 23:
            return new XSGDay();
        case 24:
            return new XSGMonth();
        case 25:
            return new XSGMonthDay();
        case 26:
            return new XSGYear();
        case 27:
            return new XSGYearMonth();
        case 28:
            return new XSHexBinary();
        case 29:
            return new XSId();
        case 30:
            return new XSIdRef();
        case 31:
            return new XSIdRefs();
        case 32:
            return new XSInt();
        case TypedValue.XS_INTEGER:
            return new XSInteger();
        case 34:
            return new XSLanguage();
        case 35:
            return new XSLong();
        case 36:
            return new XSName();
        case 37:
            return new XSNCName();
        case 38:
            return new XSNegativeInteger();
        case 39:
            return new XSNMToken();
        case 40:
            return new XSNMTokens();
        case 41:
            return new XSNonNegativeInteger();
        case 42:
            return new XSNonPositiveInteger();
        case 43:
            return new XSNormalizedString();
        case 44:
            return new XSNotation();
        case 45:
            return new XSPositiveInteger();
        case 46:
            return new XSQName();
        case 47:
            return new XSShort();
        case 48:
            return new XSString();
        case TypedValue.XS_TIME:
            return new XSTime();
        case 50:
            return new XSToken();
        case 51:
            return new XSUnsignedByte();
        case 52:
            return new XSUnsignedInt();
        case 53:
            return new XSUnsignedLong();
        case 54:
            return new XSUnsignedShort();
        case TypedValue.XDT_YEAR_MONTH_DURATION:
            return new XSYearMonthDuration();
        default:
            // An unknown id fails this assertion when assertions are on and returns null
            // otherwise. Both overloads below call methods on the result, so they need a known id.
            assert false : "TypedValueFactory::typedValueFor(): no type for id " + typeId + ".";
            return null;
        }
    }

    /**
     * Returns a new value of a type cast from another value. When the cast fails, the new value
     * holds the lexical form of the other value, which its validate() then rejects.
     * @param typeId the type id
     * @param value the value to cast
     * @return TypedValue
     */
    public static TypedValue typedValueFor(int typeId, TypedValue value)
    {
        TypedValue result = typedValueFor(typeId);
        try {
            // castFrom throws TLException when the cast is not allowed or the value is invalid for
            // the type.
            result.castFrom(value);
        }
        catch (TLException e) {
            // The lexical form of the source is kept unchanged, so the result exists but its
            // validate() rejects it. An empty source leaves the result empty.
            result.attach(value);
        }
        return result;
    }

    /**
     * Returns a new value of a type attached to a lexical form.
     * @param typeId the type id
     * @param lexical the lexical form; null gives an empty value
     * @return TypedValue
     */
    public static TypedValue typedValueFor(int typeId, CharArrayReference lexical)
    {
        TypedValue result = typedValueFor(typeId);
        // Per TypedValue.attach, null makes the result the empty sequence.
        result.attach(lexical);
        return result;
    }
}
