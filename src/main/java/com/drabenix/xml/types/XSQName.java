package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xquery.error.DynamicException;

/**
 * xs:QName (type id 46): an expanded name. The lexical form holds prefix:local (or local); the
 * namespace URI is kept beside it. Attaching a new lexical form clears the namespace, which the
 * caller sets afterwards.
 */
public class XSQName extends XSAnyAtomicType
{
    /**
     * This field contains the namespace URI, or null.
     */
    private CharArrayReference m_namespaceURI;

    /**
     * This constructor creates an empty value.
     */
    public XSQName()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSQName(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value holding a name (without prefix).
     * @param name the name
     */
    public XSQName(QName name)
    {
        attach(name);
    }

    /**
     * This constructor creates a value holding the name of another value.
     * @param value the value
     */
    public XSQName(TypedValue value)
    {
        attach(value);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 46;
    }

    /**
     * @see XSAnyType#getWhitespace()
     */
    protected int getWhitespace()
    {
        return Lexical.COLLAPSE;
    }

    /**
     * @see XSAnyType#changed()
     */
    protected void changed()
    {
        // Any new lexical form drops the namespace, so callers that keep it must save it first and
        // set it again after attaching.
        m_namespaceURI = null;
    }

    /**
     * Attaches the value to a name, without prefix.
     * @param name the name; null makes the value empty
     */
    public void attach(QName name)
    {
        attach(null, name);
    }

    /**
     * Attaches the value to a name with a prefix.
     * @param prefix the prefix, or null
     * @param name the name; null makes the value empty
     */
    public void attach(CharArrayReference prefix, QName name)
    {
        if (name == null) {
            makeEmpty();
            return;
        }
        if (prefix == null || prefix.length() == 0) {
            attach(name.getLocalName());
        }
        else {
            attach(prefix.toString() + ':' + name.getLocalName());
        }
        // Set after the attach above, which clears the namespace.
        setNamespaceURI(name.getNamespaceURI());
    }

    /**
     * Attaches the value to another value, with its namespace when it is a QName.
     * @see TypedValue#attach(TypedValue)
     */
    public void attach(TypedValue value)
    {
        // The super call replaces the lexical form and so clears the namespace; the copy must come
        // after it.
        super.attach(value);
        if (value instanceof XSQName) {
            m_namespaceURI = ((XSQName) value).m_namespaceURI;
        }
    }

    /**
     * @see XSAnyType#copyFrom(XSAnyType, boolean)
     */
    protected void copyFrom(XSAnyType other, boolean deep)
    {
        super.copyFrom(other, deep);
        // The cast assumes the other value is an XSQName; any other type throws
        // ClassCastException.
        m_namespaceURI = ((XSQName) other).m_namespaceURI;
    }

    /**
     * Returns the namespace URI.
     * @return CharArrayReference the URI, or null when the name has none
     */
    public CharArrayReference getNamespaceURI()
    {
        return m_namespaceURI;
    }

    /**
     * Sets the namespace URI; null or the empty string mean none.
     * @param namespaceURI the URI
     */
    public void setNamespaceURI(CharArrayReference namespaceURI)
    {
        // Empty and null both become null, so compare treats "no namespace" and the empty URI
        // alike.
        m_namespaceURI = namespaceURI == null || namespaceURI.length() == 0 ? null : namespaceURI;
    }

    /**
     * Sets the namespace URI; null or the empty string mean none.
     * @param namespaceURI the URI
     */
    public void setNamespaceURI(String namespaceURI)
    {
        setNamespaceURI(namespaceURI == null ? null : new CharString(namespaceURI));
    }

    /**
     * Returns the position of the colon in the trimmed lexical form, or -1.
     */
    private int colon()
    {
        return trimmed().indexOf(':');
    }

    /**
     * Returns the prefix.
     * @return CharArrayReference the prefix, or null when there is none
     */
    public CharArrayReference getPrefix()
    {
        String s = trimmed();
        int colon = s.indexOf(':');
        return m_empty || colon < 0 ? null : new CharString(s.substring(0, colon));
    }

    /**
     * Sets the prefix, keeping the local name and the namespace.
     * @param prefix the prefix, or null for none
     */
    public void setPrefix(CharArrayReference prefix)
    {
        CharArrayReference current = getPrefix();
        // An unchanged prefix returns early; a missing current prefix matches a null or empty new
        // one.
        if (current == null ? prefix == null || prefix.length() == 0
            : prefix != null && current.equals((CharSequence) prefix)) {
            return;
        }
        // Saved because the attach below clears the namespace.
        CharArrayReference namespaceURI = m_namespaceURI;
        String local = getLocalName().toString();
        attach(prefix == null || prefix.length() == 0 ? local : prefix.toString() + ':' + local);
        m_namespaceURI = namespaceURI;
    }

    /**
     * Returns the local name.
     * @return CharArrayReference
     */
    public CharArrayReference getLocalName()
    {
        String s = trimmed();
        // With no colon, colon() is -1 and the whole form is the local name: "a" gives "a", "p:a"
        // gives "a".
        return new CharString(s.substring(colon() + 1));
    }

    /**
     * Deposits the local name into an NCName value.
     * @param result the value to fill
     * @return XSNCName the same value
     */
    public XSNCName getLocalName(XSNCName result)
    {
        if (m_empty) {
            result.makeEmpty();
        }
        else {
            result.attach(getLocalName());
        }
        return result;
    }

    /**
     * Returns the name from a name table.
     * @param table the name table
     * @return QName
     */
    public QName getName(QNameTable table)
    {
        // The prefix plays no part in the lookup; only namespace and local name do.
        return table.get(m_namespaceURI, getLocalName());
    }

    /**
     * Returns the id of the name in a name table.
     * @param table the name table
     * @return int
     */
    public int getNameUniqueId(QNameTable table)
    {
        return getName(table).getUniqueId();
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        return Lexical.isQName(trimmed());
    }

    /**
     * Keeps the namespace while the lexical form is trimmed.
     * @see TypedValue#canonicalize()
     */
    public TypedValue canonicalize()
    {
        // The trimming attaches a new form and would otherwise drop the namespace.
        CharArrayReference namespaceURI = m_namespaceURI;
        super.canonicalize();
        m_namespaceURI = namespaceURI;
        return this;
    }

    /**
     * Casts from a QName, or from a string whose prefix is resolved in the current context.
     * @see TypedValue#castFrom(TypedValue)
     */
    public void castFrom(TypedValue value) throws TLException
    {
        if (value == null || value.isEmpty()) {
            makeEmpty();
            return;
        }
        if (value instanceof XSQName) {
            attach(value);
            return;
        }
        int primitiveId = primitiveOf(value);
        String lexical = Lexical.whitespace(canonicalOf(value), Lexical.COLLAPSE);
        // && binds tighter than ||: the source must have primitive id 48 or 4, and its collapsed
        // text must be a QName. The value is emptied before throwing so no earlier content
        // survives.
        if (primitiveId != 48 && primitiveId != 4 || !Lexical.isQName(lexical)) {
            makeEmpty();
            throw Lexical.invalidCast(value.toString(), getTypeName());
        }
        int colon = lexical.indexOf(':');
        CharArrayReference prefix = colon < 0 ? null : new CharString(lexical.substring(0, colon));
        TypeContext context = Context.getContext();
        // Without a context nothing resolves: an unprefixed name then gets no namespace, but a
        // prefixed one is an error.
        CharArrayReference namespaceURI = context == null ? null : context.resolve(prefix);
        if (prefix != null && namespaceURI == null) {
            makeEmpty();
            throw DynamicException.noNamespaceFoundForPrefix(prefix.toString());
        }
        // The attach clears the namespace, so it has to come before setNamespaceURI.
        attach(lexical);
        setNamespaceURI(namespaceURI);
    }

    /**
     * QNames are equal (0) when namespace and local name are; otherwise the result is 1.
     * @see TypedValue#compare(TypedValue)
     */
    public int compare(TypedValue value) throws TLException
    {
        if (!(value instanceof XSQName)) {
            return super.compare(value);
        }
        XSQName other = (XSQName) value;
        boolean sameNamespace = m_namespaceURI == null ? other.m_namespaceURI == null
            : other.m_namespaceURI != null && m_namespaceURI.equals((CharSequence) other.m_namespaceURI);
        // Prefixes are ignored, and QNames have no order, so inequality gives 1, never -1.
        return sameNamespace && getLocalName().equals((CharSequence) other.getLocalName()) ? 0 : 1;
    }
}
