package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;

/**
 * An atomic value of the XQuery data model. A typed value is a mutable, reusable holder over a
 * lexical window of characters: it is attached to characters, parsed lazily, and can be emptied
 * (the empty sequence) and reused.
 */
public interface TypedValue extends Item, CharArrayReference
{
    /** The type id of xs:decimal. */
    public static final int XS_DECIMAL = 17;

    /** The type id of xs:double. */
    public static final int XS_DOUBLE = 18;

    /** The type id of xs:float. */
    public static final int XS_FLOAT = 22;

    /** The type id of xs:integer. */
    public static final int XS_INTEGER = 33;

    /** The type id of xs:date. */
    public static final int XS_DATE = 14;

    /** The type id of xs:dateTime. */
    public static final int XS_DATE_TIME = 15;

    /** The type id of xs:time. */
    public static final int XS_TIME = 49;

    /** The type id of xs:dayTimeDuration. */
    public static final int XDT_DAY_TIME_DURATION = 16;

    /** The type id of xs:yearMonthDuration. */
    public static final int XDT_YEAR_MONTH_DURATION = 55;

    /**
     * Returns the type id of the value (see DataTypes.NAMES).
     * @return int
     */
    public int getTypeId();

    /**
     * Returns the name of the type of the value.
     * @return CharArrayReference
     */
    public CharArrayReference getTypeName();

    /**
     * Returns the type annotation given by annotate, or null.
     * @return Type
     */
    public Type getType();

    /**
     * Annotates the value with a (user-defined) schema type.
     * @param type the schema type, or null
     */
    public void annotate(SchemaComponent type);

    /**
     * Tells whether the value is the empty sequence.
     * @return boolean
     */
    public boolean isEmpty();

    /**
     * Makes the value the empty sequence.
     */
    public void makeEmpty();

    /**
     * Attaches the value to a lexical form, sharing the characters.
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public void attach(char[] array, int offset, int length);

    /**
     * Attaches the value to a lexical form, sharing its characters; null makes it empty.
     * @param reference the lexical form
     */
    public void attach(CharArrayReference reference);

    /**
     * Attaches the value to the lexical form of another value; an empty value makes it empty.
     * @param value the value
     */
    public void attach(TypedValue value);

    /**
     * Attaches the value to a lexical form; null makes it empty.
     * @param s the lexical form
     */
    public void attach(String s);

    /**
     * Casts another value to the type of this value, by the XQuery casting rules.
     * @param value the value to cast
     * @throws TLException when the cast is not allowed or the value is invalid for the type
     */
    public void castFrom(TypedValue value) throws TLException;

    /**
     * Casts another value to the type of this value, and tells whether that succeeded.
     * @param value the value to cast
     * @return boolean
     */
    public boolean castableFrom(TypedValue value);

    /**
     * Returns a new holder with the same type and value.
     * @param deep whether the characters are copied rather than shared
     * @return TypedValue
     */
    public TypedValue copyValue(boolean deep);

    /**
     * Compares this value with another of a comparable type.
     * @param value the other value
     * @return int negative, zero or positive; not zero when the values are not comparable
     * @throws TLException when the values cannot be compared
     */
    public int compare(TypedValue value) throws TLException;

    /**
     * Tells whether the lexical form is valid for the type (and its annotation).
     * @return boolean
     */
    public boolean validate();

    /**
     * Replaces the lexical form by the canonical one (the form of a cast to xs:string).
     * @return TypedValue this value
     */
    public TypedValue canonicalize();

    /**
     * Returns the effective boolean value.
     * @return boolean
     */
    public boolean effectiveBooleanValue();

    /**
     * Returns this value.
     * @return TypedValue
     */
    public TypedValue getTypedValue();

    /**
     * Returns null: atomic values have no node identity.
     * @return UniqueId
     */
    public UniqueId getUniqueId();
}
