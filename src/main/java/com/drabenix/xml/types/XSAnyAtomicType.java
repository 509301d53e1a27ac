package com.drabenix.xml.types;

/**
 * xs:anyAtomicType (type id 3), the base of the atomic types.
 */
public class XSAnyAtomicType extends XSAnySimpleType
{
    /**
     * This constructor creates an empty value.
     */
    public XSAnyAtomicType()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSAnyAtomicType(char[] array, int offset, int length)
    {
        // The characters are shared, not copied. attach also marks the value non-empty, so a
        // zero-length form is a zero-length string rather than the empty sequence.
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSAnyAtomicType(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 3;
    }
}
