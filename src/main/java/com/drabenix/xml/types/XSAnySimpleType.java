package com.drabenix.xml.types;

/**
 * xs:anySimpleType (type id 2), the base of the atomic and list types.
 */
public class XSAnySimpleType extends XSAnyType
{
    /**
     * This constructor creates an empty value.
     */
    public XSAnySimpleType()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSAnySimpleType(char[] array, int offset, int length)
    {
        // Later writes to the array change this value, because attach keeps the reference. A null
        // array is replaced by the shared empty array.
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSAnySimpleType(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 2;
    }
}
