package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

/**
 * xs:string (type id 48). Any value casts to a string, giving its canonical form.
 */
public class XSString extends XSAnyAtomicType
{
    /**
     * This constructor creates an empty value.
     */
    public XSString()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSString(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSString(String s)
    {
        attach(s);
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param reference the lexical form
     */
    public XSString(CharArrayReference reference)
    {
        attach(reference);
    }

    /**
     * This constructor creates a value attached to the lexical form of another value.
     * @param value the value
     */
    public XSString(TypedValue value)
    {
        attach(value);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        // Subclasses override this id but keep primitive id 48.
        return 48;
    }

    /**
     * @see XSAnyType#getPrimitiveId()
     */
    protected int getPrimitiveId()
    {
        // xs:string is itself primitive, so this equals its type id; 48 is the id the numeric,
        // QName and time types accept as a string source.
        return 48;
    }
}
