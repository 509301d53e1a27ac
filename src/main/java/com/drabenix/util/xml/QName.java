package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * An expanded XML name: a namespace URI (null for no namespace) and a local name. A namespace
 * or local name of "*" is a wildcard. Names interned by a {@link QNameTable} carry a unique id,
 * dense from 1 within their table, and are compared by identity; other names have the id 0.
 */
public class QName
{
    /**
     * The wildcard character.
     */
    private static final char WILDCARD = '*';

    /**
     * This field contains the namespace URI, or null for no namespace.
     */
    private CharArrayReference m_namespaceURI;

    /**
     * This field contains the local name.
     */
    private CharArrayReference m_localName;

    /**
     * This field contains the unique id given by the owning table, or 0.
     */
    private int m_uniqueId;

    /**
     * This field contains the Clark form, or null until it is asked for.
     */
    private CharArrayReference m_clarkForm;

    /**
     * This constructor creates a name that belongs to no table.
     * @param namespaceURI the namespace URI; null or empty for no namespace
     * @param localName the local name
     */
    public QName(CharArrayReference namespaceURI, CharArrayReference localName)
    {
        // Id 0 marks a name outside any table, so such a name must not be compared by identity
        // with interned names.
        this(namespaceURI, localName, 0);
    }

    /**
     * This constructor creates a name with the unique id given by its table.
     */
    QName(CharArrayReference namespaceURI, CharArrayReference localName, int uniqueId)
    {
        assert localName != null : "QName::QName(): localName is null.";
        // An empty URI is stored as null, so "no namespace" has a single form. The namespace
        // checks and getClarkForm then need only a null test.
        m_namespaceURI = (namespaceURI == null || namespaceURI.length() == 0) ? null : namespaceURI;
        m_localName = localName;
        m_uniqueId = uniqueId;
    }

    /**
     * Returns the namespace URI.
     * @return CharArrayReference the URI, or null for no namespace
     */
    public CharArrayReference getNamespaceURI()
    {
        return m_namespaceURI;
    }

    /**
     * Returns the local name.
     * @return CharArrayReference
     */
    public CharArrayReference getLocalName()
    {
        return m_localName;
    }

    /**
     * Returns the unique id given by the owning table: dense from 1, or 0 for a name that
     * belongs to no table.
     * @return int
     */
    public int getUniqueId()
    {
        return m_uniqueId;
    }

    /**
     * Replaces the namespace URI.
     * @param namespaceURI the namespace URI; null or empty for no namespace
     */
    public void setNamespace(CharArrayReference namespaceURI)
    {
        m_namespaceURI = (namespaceURI == null || namespaceURI.length() == 0) ? null : namespaceURI;
        // The cached Clark form depends on both parts, so each setter drops it and the next
        // getClarkForm call rebuilds it.
        m_clarkForm = null;
    }

    /**
     * Replaces the local name.
     * @param localName the local name
     */
    public void setLocalName(CharArrayReference localName)
    {
        assert localName != null : "QName::setLocalName(): localName is null.";
        m_localName = localName;
        m_clarkForm = null;
    }

    /**
     * Returns whether the namespace is the wildcard "*".
     * @return boolean
     */
    public boolean isAnyNamespace()
    {
        return m_namespaceURI != null && m_namespaceURI.length() == 1
            && m_namespaceURI.charAt(0) == WILDCARD;
    }

    /**
     * Returns whether the local name is the wildcard "*".
     * @return boolean
     */
    public boolean isAnyLocalName()
    {
        return m_localName.length() == 1 && m_localName.charAt(0) == WILDCARD;
    }

    /**
     * Returns whether this name, read as a pattern whose parts may be wildcards, matches the
     * other name.
     * @param name the name to match
     * @return boolean
     */
    public boolean matches(QName name)
    {
        // Names from one table with the same parts are one object, so identity settles that case
        // without comparing characters.
        if (name == this) {
            return true;
        }
        if (name == null) {
            return false;
        }
        // Only this name's wildcards count. A "*" in the other name is compared as plain
        // characters, so a.matches(b) need not equal b.matches(a).
        return (isAnyNamespace() || equalsNamespaceURI(name))
            && (isAnyLocalName() || equalsLocalName(name));
    }

    /**
     * Returns whether both names have the same local name.
     * @param name the other name
     * @return boolean
     */
    public boolean equalsLocalName(QName name)
    {
        return m_localName.equals((CharSequence) name.m_localName);
    }

    /**
     * Returns whether both names have the same namespace URI, no namespace included.
     * @param name the other name
     * @return boolean
     */
    public boolean equalsNamespaceURI(QName name)
    {
        if (m_namespaceURI == null) {
            return name.m_namespaceURI == null;
        }
        return name.m_namespaceURI != null && m_namespaceURI.equals((CharSequence) name.m_namespaceURI);
    }

    /**
     * Returns the Clark form: "{uri}local", or just the local name when there is no namespace.
     * @return CharArrayReference
     */
    public CharArrayReference getClarkForm()
    {
        if (m_clarkForm == null) {
            if (m_namespaceURI == null) {
                // With no namespace the Clark form is the local name object itself, not a new one.
                m_clarkForm = m_localName;
            }
            else {
                UnsyncStringBuffer buffer =
                    new UnsyncStringBuffer(m_namespaceURI.length() + m_localName.length() + 2);
                buffer.append('{').append(m_namespaceURI).append('}').append(m_localName);
                m_clarkForm = new CharString(buffer.getArray(), 0, buffer.getLength());
            }
        }
        return m_clarkForm;
    }

    /**
     * Returns the lexical form "prefix:local", with the prefix the resolver gives for the
     * namespace, or just the local name when there is no namespace or the prefix is empty.
     * @param resolver the resolver of prefixes
     * @param isAttribute true if the name is an attribute name
     * @return CharArrayReference
     */
    public CharArrayReference getLexicalFormat(ReverseNamespaceResolver resolver, boolean isAttribute)
    {
        if (m_namespaceURI == null) {
            return m_localName;
        }
        CharArrayReference prefix = resolver.resolveReverse(m_namespaceURI, isAttribute);
        // With no prefix or an empty one, the local name is returned bare.
        if (prefix == null || prefix.length() == 0) {
            return m_localName;
        }
        // One extra character holds the colon: prefix "x" and local "item" give "x:item", 6
        // characters.
        UnsyncStringBuffer buffer = new UnsyncStringBuffer(prefix.length() + m_localName.length() + 1);
        buffer.append(prefix).append(':').append(m_localName);
        return new CharString(buffer.getArray(), 0, buffer.getLength());
    }

    /**
     * Returns whether the object is a name with the same namespace URI and local name.
     */
    public boolean equals(Object o)
    {
        if (o == this) {
            return true;
        }
        if (!(o instanceof QName)) {
            return false;
        }
        QName name = (QName) o;
        return equalsLocalName(name) && equalsNamespaceURI(name);
    }

    public int hashCode()
    {
        // This hashes the same parts that equals compares and ignores the id, so an interned name
        // and an uninterned one with the same parts hash alike.
        return QNameTable.hash(m_namespaceURI, m_localName);
    }

    /**
     * Returns the Clark form.
     */
    public String toString()
    {
        return getClarkForm().toString();
    }
}
