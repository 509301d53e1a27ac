package com.drabenix.parser;

import com.drabenix.util.CharArrayReference;

/**
 * The class <code>MappedNamespace</code> is one binding of a prefix to a
 * namespace URI held by a {@link PrefixMapping}.
 */
public class MappedNamespace
{
    /** The prefix, or <code>null</code> for the default namespace. */
    private final CharArrayReference m_prefix;

    /** The namespace URI, or <code>null</code> if the binding undeclares the prefix. */
    private final CharArrayReference m_namespaceURI;

    /** The owner of the binding, or <code>null</code>. */
    final Object m_owner;

    /** The level of the binding; -1 for global bindings. */
    final int m_level;

    /** <code>true</code> if the system made the binding. */
    private final boolean m_isSystemMapped;

    /**
     * Creates a binding.
     */
    MappedNamespace(
        Object owner,
        CharArrayReference prefix,
        CharArrayReference namespaceURI,
        int level,
        boolean isSystemMapped)
    {
        // The references are stored as given and the fields are final. PrefixMapping reads m_owner
        // and m_level directly, since both are package-private.
        m_owner = owner;
        m_prefix = prefix;
        m_namespaceURI = namespaceURI;
        m_level = level;
        m_isSystemMapped = isSystemMapped;
    }

    /**
     * Returns the prefix, or <code>null</code> for the default namespace.
     */
    public final CharArrayReference getPrefix()
    {
        return m_prefix;
    }

    /**
     * Returns the namespace URI.
     */
    public final CharArrayReference getNamespaceURI()
    {
        return m_namespaceURI;
    }

    /**
     * Returns <code>true</code> if the system made this binding.
     */
    public final boolean isSystemMapped()
    {
        return m_isSystemMapped;
    }

    /**
     * Returns <code>true</code> if this binding is global (not scoped to a level).
     */
    public final boolean isGlobal()
    {
        // Level -1 marks a global binding. PrefixMapping.unwind keeps every binding with a
        // negative level, so global bindings are never unwound.
        return m_level < 0;
    }
}
