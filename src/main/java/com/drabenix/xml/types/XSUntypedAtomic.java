package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

/**
 * xs:untypedAtomic (type id 4): the typed value of untyped content. It keeps its characters as they are and accepts any value in a cast.
 */
public class XSUntypedAtomic extends XSAnyAtomicType
{
    /**
     * This constructor creates an empty value.
     */
    public XSUntypedAtomic()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSUntypedAtomic(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSUntypedAtomic(String s)
    {
        attach(s);
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param reference the lexical form
     */
    public XSUntypedAtomic(CharArrayReference reference)
    {
        // The reference's characters are shared rather than copied, so they must not change while
        // this value uses them.
        attach(reference);
    }

    /**
     * This constructor creates a value attached to the lexical form of another value.
     * @param value the value
     */
    public XSUntypedAtomic(TypedValue value)
    {
        // This is how a value of any type becomes untypedAtomic: only its lexical form is taken
        // over, and the result reports type id 4.
        attach(value);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 4;
    }
}
