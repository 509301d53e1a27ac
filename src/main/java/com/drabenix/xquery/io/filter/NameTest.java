package com.drabenix.xquery.io.filter;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;

/**
 * Implementation of comparison with the node name in order to return nodes to a specific context.
 */
public class NameTest implements FilterTest
{

    /**
     * Names are compared by unique id, so two equal names must yield the same id.
     */
    protected int m_uniqueId; // the value of this unique id.

    /**
     * Creates a new NameTest
     * 
     * @param name The name that will be tested.
     */
    public NameTest(final QName name)
    {
        assert name != null : "NameTest(): name is null.";

        m_uniqueId = name.getUniqueId();
    }

    /* (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.FilterTest#accepts(com.drabenix.util.xml.QName, com.drabenix.validation.TypeAnnotation)
     */
    public final boolean accepts(final QName name, final TypeAnnotation type)
    {
        assert name != null : "NameTest::accepts(): name is null.";
        return name.getUniqueId() == m_uniqueId;
    }

    /* (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.FilterTest#equals(com.drabenix.xquery.io.filter.FilterTest)
     */
    public final boolean equals(final FilterTest filterTest)
    {
        assert filterTest != null : "NameTest::equals(): filterTest is null.";

        boolean result = false;
        // Only an object whose class is exactly NameTest can be equal; subclasses are never equal.
        if (filterTest.getClass() == (nameTestClass == null
                ? (nameTestClass = classForName("com.drabenix.xquery.io.filter.NameTest"))
                : nameTestClass)) {
            result = this.m_uniqueId == ((NameTest) filterTest).m_uniqueId;
        }
        return result;
    }

    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }

        catch (ClassNotFoundException x)
        {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    static Class nameTestClass;
}
