package com.drabenix.xquery.io.filter;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;

/**
 * A filter test that accepts a given local name in any namespace.
 */
class AnyNamespaceTest implements FilterTest
{
    protected CharArrayReference m_localName;

    /**
     * Construct this test and initialize the local name.
     * @param namespPref local name to match
     */
    AnyNamespaceTest(CharArrayReference namespPref)
    {
        m_localName = namespPref;
    }

    /**
     * Perform the test.
     * @param name the QName to check
     * @param type the type to check
     * @return true if the test is satisfied, false otherwise
     */
    public final boolean accepts(QName name, TypeAnnotation type) 
    {
        assert (name != null) : "AnyNamespaceTest::accepts(): name is null.";
        // Namespace is ignored; only the local name must match.
        return name.getLocalName().equals(m_localName);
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
            "AnyNamespaceTest::equals(): filterTest is null.";

        boolean ret = false;
        // Exact class match excludes subclasses; a null local name in the other test would fail
        // here.
        if (filterTest.getClass() == AnyNamespaceTest.class) {
            ret = ((AnyNamespaceTest)filterTest).m_localName.equals(m_localName);
        }

        return ret;
    }
}
