package com.drabenix.validation;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import java.util.List;

/**
 *      An identity constraint (xs:key, xs:keyref or xs:unique) of an element
 *      declaration: a selector that picks descendant elements relative to the
 *      declared element, and fields that give each picked element its key
 *      from a descendant element's text or an attribute.
 */
public class IdentityConstraint
{
    /** Category of xs:key. */
    public static final int KEY = 1;
    /** Category of xs:keyref. */
    public static final int KEYREF = 2;
    /** Category of xs:unique. */
    public static final int UNIQUE = 3;

    /**
     *      Constructs a constraint.
     *
     *      @param name the constraint name
     *      @param category KEY, KEYREF or UNIQUE
     *      @param selector the alternative selector paths
     *      @param fields the alternative paths of each field
     *      @param refer the name of the key a keyref refers to, else null
     */
    public IdentityConstraint(QName name, int category, Path[] selector, Path[][] fields,
        QName refer)
    {
        m_name = name;
        m_category = category;
        m_selector = selector;
        m_fields = fields;
        m_refer = refer;
    }

    /**
     *      Returns the name.
     *
     *      @return the name
     */
    public QName getName()
    {
        return m_name;
    }

    /**
     *      Returns the category.
     *
     *      @return KEY, KEYREF or UNIQUE
     */
    public int getCategory()
    {
        return m_category;
    }

    /**
     *      Returns the name of the referenced key of a keyref.
     *
     *      @return the key name, null for a key or unique
     */
    public QName getRefer()
    {
        return m_refer;
    }

    /**
     *      Returns the number of fields.
     *
     *      @return the field count
     */
    public int getFieldCount()
    {
        // m_fields must be non-null; a constraint without fields returns 0.
        return m_fields.length;
    }

    /**
     *      Returns whether the selector picks an element.
     *
     *      @param path the element names from below the declared element down
     *             to the element
     *      @return whether it is selected
     */
    public boolean selects(List path)
    {
        // The alternatives form a union, and the first one that matches decides.
        for (int i = 0; i < m_selector.length; i++)
        {
            if (m_selector[i].matches(path, null))
            {
                return true;
            }
        }
        return false;
    }

    /**
     *      Returns whether a field is the text of an element, or one of its
     *      attributes.
     *
     *      @param field the field index
     *      @param path the element names from below the selected element down
     *             to the element
     *      @param attribute the attribute name, null for the element text
     *      @return whether the field matches
     */
    public boolean matchesField(int field, List path, QName attribute)
    {
        // field must be below getFieldCount, else the array access throws.
        for (int i = 0; i < m_fields[field].length; i++)
        {
            if (m_fields[field][i].matches(path, attribute))
            {
                return true;
            }
        }
        return false;
    }

    /**
     *      Returns the constraint name.
     *
     *      @return the name in Clark form
     */
    public String toString()
    {
        return String.valueOf(m_name);
    }

    /**
     *      A restricted XPath location path: an optional descendant prefix,
     *      child steps, and for fields an optional final attribute step. A
     *      step with a null local name matches any local name; a step with a
     *      null namespace and isAnyNamespace matches any namespace.
     */
    public static class Path
    {
        /**
         *      Constructs a path.
         *
         *      @param isDescendant whether the path starts with .//
         *      @param namespaces the namespace of each step, the attribute step
         *             last if any
         *      @param localNames the local name of each step
         *      @param anyNamespace whether each step matches any namespace
         *      @param hasAttribute whether the last step is an attribute step
         */
        public Path(boolean isDescendant, String[] namespaces, String[] localNames,
            boolean[] anyNamespace, boolean hasAttribute)
        {
            m_isDescendant = isDescendant;
            // The arrays are stored without copying. namespaces, localNames and anyNamespace must
            // have one entry per step, the attribute step included.
            m_namespaces = namespaces;
            m_localNames = localNames;
            m_anyNamespace = anyNamespace;
            m_hasAttribute = hasAttribute;
        }

        /**
         *      Returns whether the path leads to an element, or to one of its
         *      attributes.
         *
         *      @param path the element names
         *      @param attribute the attribute name, null for the element
         *      @return whether it matches
         */
        boolean matches(List path, QName attribute)
        {
            // A path ending in an attribute step matches only when an attribute is given. A path
            // without one matches only element text.
            if (m_hasAttribute != (attribute != null))
            {
                return false;
            }
            // The attribute step, if any, is the last entry, so steps counts element steps only.
            // For example, three local names with an attribute give 2 element steps, with the
            // attribute at index 2.
            int steps = m_localNames.length - (m_hasAttribute ? 1 : 0);
            if (m_hasAttribute && !step(steps, attribute))
            {
                return false;
            }
            int size = path.size();
            // A descendant path matches any path at least as long and compares only its tail;
            // otherwise the lengths must be equal. With zero steps, a non-descendant path matches
            // only the empty path.
            if (m_isDescendant ? size < steps : size != steps)
            {
                return false;
            }
            for (int i = 0; i < steps; i++)
            {
                // Step i is aligned with entry size - steps + i. For example, path [a, b, c] with
                // two steps compares b and c.
                if (!step(i, (QName) path.get(size - steps + i)))
                {
                    return false;
                }
            }
            return true;
        }

        private boolean step(int index, QName name)
        {
            // A null local name matches any local name.
            if (m_localNames[index] != null &&
                !name.getLocalName().equals((CharSequence) m_localNames[index]))
            {
                return false;
            }
            // anyNamespace skips the namespace comparison entirely.
            if (m_anyNamespace[index])
            {
                return true;
            }
            CharArrayReference uri = name.getNamespaceURI();
            String namespace = m_namespaces[index];
            // A null or empty step namespace matches only names without a namespace.
            if (namespace == null || namespace.length() == 0)
            {
                return uri == null || uri.length() == 0;
            }
            return uri != null && uri.equals((CharSequence) namespace);
        }

        private final boolean m_isDescendant;
        private final String[] m_namespaces;
        private final String[] m_localNames;
        private final boolean[] m_anyNamespace;
        private final boolean m_hasAttribute;
    }

    private final QName m_name;
    private final int m_category;
    private final Path[] m_selector;
    private final Path[][] m_fields;
    private final QName m_refer;
}
