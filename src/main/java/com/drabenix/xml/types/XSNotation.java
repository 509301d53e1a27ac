package com.drabenix.xml.types;

import com.drabenix.error.TLException;

/**
 * xs:NOTATION (type id 44): the name of a notation, in QName form.
 */
public class XSNotation extends XSAnyAtomicType
{
    /**
     * This constructor creates an empty value.
     */
    public XSNotation()
    {
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 44;
    }

    /**
     * @see XSAnyType#getWhitespace()
     */
    protected int getWhitespace()
    {
        return Lexical.COLLAPSE;
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        // The trimmed form is checked, not canonicalString().
        return Lexical.isQName(trimmed());
    }

    /**
     * Notations are cast from strings, QNames and notations.
     * @see XSAnyType#accepts(int)
     */
    protected boolean accepts(int primitiveId)
    {
        return primitiveId == 48 || primitiveId == 46 || primitiveId == 44;
    }

    /**
     * Notations are equal (0) or unequal (1).
     * @see TypedValue#compare(TypedValue)
     */
    public int compare(TypedValue value) throws TLException
    {
        // Any nonzero result, negative or positive, becomes 1. Notations are therefore only equal
        // or unequal, never ordered.
        return super.compare(value) == 0 ? 0 : 1;
    }
}
