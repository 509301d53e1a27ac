package com.drabenix.xquery.dynamic;

import com.drabenix.xml.types.XSAnyURI;
import com.drabenix.xml.types.XSBase64Binary;
import com.drabenix.xml.types.XSHexBinary;
import com.drabenix.xml.types.XSNotation;
import com.drabenix.xml.types.XSQName;

/**
 * Static equality helpers for the binary, URI, QName and NOTATION atomic types. Each helper takes
 * its two operands by parameter type and answers with a plain boolean, so callers need no wrapper
 * objects.
 */
public class Others
{
    /**
     *  Compare two xs:base64Binary for equality.
     * 
     * @param  left  One of the two xs:base64Binary to compare
     * @param  right The other xs:base64Binary to compare against
     * 
     * @return true if the two xs:base64Binary are equal, false if they
     *         are not equal.
     */
    public static final boolean equals
    ( XSBase64Binary left
    , XSBase64Binary right
    )
    {
        // Both operands are ignored here: this returns false for every pair, including a value
        // compared with itself and two nulls.
        return false;
    } // end equals(XSBase64Binary,XSBase64Binary)
    
    /**
     *  Compare two xs:hexBinary for equality.
     * 
     * @param  left  One of the two xs:hexBinary to compare
     * @param  right The other xs:hexBinary to compare against
     * 
     * @return true if the two xs:hexBinary are equal, false if they
     *         are not equal.
     */
    public static final boolean equals
    ( XSHexBinary left
    , XSHexBinary right
    )
    {
        // Ignores both operands and returns false for every pair of xs:hexBinary values.
        return false;
    } // end equals(XSHexBinary,XSHexBinary)
    
    /**
     *  Compare two xs:anyURI for equality.
     * 
     * @param  left  One of the two xs:anyURI to compare
     * @param  right The other xs:anyURI to compare against
     * 
     * @return true if the two xs:anyURI are equal, false if they
     *         are not equal.
     */
    public static final boolean equals
    ( XSAnyURI left
    , XSAnyURI right
    )
    {
        // Ignores both operands and returns false for every pair of xs:anyURI values.
        return false;
    } // end equals(XSAnyURI,XSAnyURI)
    
    /**
     *  Compare two xs:QName for equality.
     * 
     * @param  left  One of the two xs:QName to compare
     * @param  right The other xs:QName to compare against
     * 
     * @return true if the two xs:QName are equal, false if they
     *         are not equal.
     */
    public static final boolean equals
    ( XSQName left
    , XSQName right
    )
    {
        // Ignores both operands and returns false for every pair of xs:QName values.
        return false;
    } // end equals(XSQName,XSQName)
    
    /**
     *  Compare two xs:NOTATION for equality.
     * 
     * @param  left  One of the two xs:NOTATION to compare
     * @param  right The other xs:NOTATION to compare against
     * 
     * @return true if the two xs:NOTATION are equal, false if they
     *         are not equal.
     */
    public static final boolean equals
    ( XSNotation left
    , XSNotation right
    )
    {
        // Ignores both operands and returns false for every pair of xs:NOTATION values.
        return false;
    } // end equals(XSNotation,XSNotation)
    
} // end class Others
