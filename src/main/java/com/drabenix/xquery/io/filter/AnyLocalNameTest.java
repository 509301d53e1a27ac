package com.drabenix.xquery.io.filter;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;

/**
 * A filter test that accepts any local name within a given
 * namespace URI.
 */
class AnyLocalNameTest implements FilterTest
{
    protected CharArrayReference m_namespaceURI;
    
    /**
     * Construct this test and initialize the namespace URI.
     * @param nsName namespace URI to match; null for no namespace
     */
    AnyLocalNameTest(CharArrayReference nsName)
    {
        m_namespaceURI = nsName;
    }
    
    /**
     * Perform the test.
     * @param name the QName to check
     * @param type the type to check
     * @return true if the test is satisfied, false otherwise
     */
    public final boolean accepts(QName name, TypeAnnotation type) 
    {
        assert (name != null) : "AnyLocalNameTest::accepts(): name is null.";
        CharArrayReference other = name.getNamespaceURI();
        // A null namespace matches only names with no namespace URI.
        return (m_namespaceURI == null) ? (other == null) :
            (other != null && m_namespaceURI.equals(other));
    }
    
    /**
     * Check a filter test for equivalence. 
     * @param filterTest test to check for equivalence
     * @return true if the parameter matches the current test,
     * false otherwise.
     */
    public final boolean equals(FilterTest filterTest) 
    {
        assert (filterTest != null) :
            "AnyLocalNameTest::equals(): filterTest is null.";

        boolean ret = false;
        // Exact class comparison, so subclasses never count as equivalent.
        if (filterTest.getClass() == AnyLocalNameTest.class) {
            CharArrayReference nameCompare = ((AnyLocalNameTest)filterTest).m_namespaceURI;
            // Equivalent when both URIs are null or both are equal.
            ret = (m_namespaceURI != null) ? 
                (nameCompare != null  && nameCompare.equals(m_namespaceURI)) :
                (nameCompare == null);
        }

        return ret;
    }
}
