package com.drabenix.parser.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import java.util.ArrayList;
import java.util.List;

/**
 * The class <code>Attributes</code> holds the attributes of one element.
 * Names are matched by namespace URI and local name, so a name from any
 * name table finds the attribute.
 */
public class Attributes
{
    /** Names and values, alternating. */
    private final List m_attributes = new ArrayList();

    /**
     * Creates an empty attribute list.
     */
    public Attributes()
    {
    }

    /**
     * Adds an attribute.
     *
     * @param name the attribute name.
     * @param value the value.
     */
    public void add(QName name, CharArrayReference value)
    {
        assert name != null : "Attributes::add(): name is null.";

        // Name and value sit at an even index and the next odd index, and getValue steps by two on
        // that basis, so both must always be added together.
        m_attributes.add(name);
        m_attributes.add(value);
    }

    /**
     * Removes every attribute.
     */
    public void clear()
    {
        m_attributes.clear();
    }

    /**
     * Returns the value of an attribute, or <code>null</code> if the
     * element has no such attribute.
     *
     * @param name the attribute name.
     */
    public CharArrayReference getValue(QName name)
    {
        for (int i = 0; i < m_attributes.size(); i += 2) {
            QName attributeName = (QName) m_attributes.get(i);
            // The identity test is only a shortcut; the value comparison lets a name from another
            // name table match. If a name was added twice, the first one wins.
            if (attributeName == name
                || (equals(attributeName.getLocalName(), name.getLocalName())
                    && equals(attributeName.getNamespaceURI(), name.getNamespaceURI()))) {
                return (CharArrayReference) m_attributes.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Compares two references by value; <code>null</code> equals an empty reference.
     */
    private static boolean equals(CharArrayReference a, CharArrayReference b)
    {
        // A null and an empty namespace URI count as the same, so "no namespace" matches either
        // form.
        if (a == null || a.length() == 0) {
            return b == null || b.length() == 0;
        }
        return b != null && a.equals((CharSequence) b);
    }
}
