package com.drabenix.xml.types;

/**
 * xs:anyURI (type id 10): a URI reference, compared as a string.
 */
public class XSAnyURI extends XSAnyAtomicType
{
    /**
     * This constructor creates an empty value.
     */
    public XSAnyURI()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSAnyURI(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 10;
    }

    /**
     * @see XSAnyType#getWhitespace()
     */
    protected int getWhitespace()
    {
        // Collapse is applied to the canonical source during a cast, so leading, trailing and
        // repeated white space in a URI string is normalized.
        return Lexical.COLLAPSE;
    }

    /**
     * URIs are cast from strings, untyped values and URIs.
     * @see XSAnyType#accepts(int)
     */
    protected boolean accepts(int primitiveId)
    {
        // Any other primitive type makes castFrom fail before convert runs.
        return primitiveId == 48 || primitiveId == 4 || primitiveId == 10;
    }
}
