package com.drabenix.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The class <code>PrefixMapping</code> binds prefixes to namespace URIs.
 * <p>
 * Bindings are global (level -1: system and prolog mappings) or scoped to
 * a level (a depth); a scoped binding hides earlier bindings of the same
 * prefix until it is unwound. A lookup at a level sees the bindings made
 * at that level or below; the newest visible binding wins. A binding may
 * carry an owner; a lookup with an owner sees the bindings of that owner
 * and those without one.
 */
public class PrefixMapping
{
    /** The namespace URI bound to the prefix <code>xml</code>. */
    public static final CharArrayReference XML_URI = new CharString("http://www.w3.org/XML/1998/namespace");

    private static final CharArrayReference XML_PREFIX = new CharString("xml");

    /**
     * Generated prefixes take this stem plus a counter: ns0, ns1, and so on.
     */
    private static final String GENERATED_PREFIX = "ns";

    /** The bindings, oldest first. */
    private final List m_mappings;

    /** The number used for the next generated prefix. */
    private int m_generatedCount;

    /**
     * Creates a mapping that binds only the prefix <code>xml</code>.
     */
    public PrefixMapping()
    {
        m_mappings = new ArrayList();
        // The xml binding is global, so unwind never removes it, and every lookup at any level can
        // see it.
        m_mappings.add(new MappedNamespace(null, XML_PREFIX, XML_URI, -1, true));
    }

    /**
     * Returns a copy of this mapping.
     */
    public PrefixMapping copy()
    {
        PrefixMapping copy = new PrefixMapping();
        // The list is cleared so that the fresh xml binding is not duplicated. The binding objects
        // are then shared with this mapping, not copied.
        copy.m_mappings.clear();
        copy.m_mappings.addAll(m_mappings);
        copy.m_generatedCount = m_generatedCount;
        return copy;
    }

    /**
     * Adds a global binding made by the system.
     */
    public void addSystemMapping(CharArrayReference prefix, CharArrayReference uri)
    {
        m_mappings.add(new MappedNamespace(null, normalize(prefix), copy(uri), -1, true));
    }

    /**
     * Adds a global binding.
     */
    public void addGlobalMapping(CharArrayReference prefix, CharArrayReference uri)
    {
        m_mappings.add(new MappedNamespace(null, normalize(prefix), copy(uri), -1, false));
    }

    /**
     * Binds a prefix at a level.
     *
     * @param prefix the prefix, or <code>null</code> for the default namespace.
     * @param uri the namespace URI, or <code>null</code> to undeclare the prefix.
     * @param level the level, or -1 for a global binding.
     */
    public void put(CharArrayReference prefix, CharArrayReference uri, int level)
    {
        put(null, prefix, uri, level);
    }

    /**
     * Binds a prefix at a level for an owner.
     */
    public void put(Object owner, CharArrayReference prefix, CharArrayReference uri, int level)
    {
        m_mappings.add(new MappedNamespace(owner, normalize(prefix), copy(uri), level, false));
    }

    /**
     * Binds a generated prefix, not bound to anything at present, to a URI.
     *
     * @return the generated prefix.
     */
    public CharArrayReference addGenerated(Object owner, CharArrayReference uri, int level)
    {
        CharArrayReference prefix;
        // Numbers whose prefix the owner can already see at any level are skipped, and the counter
        // never goes back. For example, if ns0 is bound, the first call returns ns1 and leaves the
        // counter at 2.
        do {
            prefix = new CharString(GENERATED_PREFIX + m_generatedCount++);
        } while (find(owner, prefix, Integer.MAX_VALUE) != null);

        put(owner, prefix, uri, level);
        return prefix;
    }

    /**
     * Removes the bindings of an owner made at the given level or deeper.
     */
    public void unwind(Object owner, int level)
    {
        // The loop walks backwards so that removing index i does not shift entries it has yet to
        // visit.
        for (int i = m_mappings.size() - 1; i >= 0; i--) {
            MappedNamespace mapping = (MappedNamespace) m_mappings.get(i);
            // Global bindings (level -1) survive any unwind. Owners are compared by identity, so
            // unwind(null, 2) removes only the ownerless bindings at level 2 or deeper.
            if (mapping.m_level >= level && mapping.m_level >= 0 && mapping.m_owner == owner) {
                m_mappings.remove(i);
            }
        }
    }

    /**
     * Returns the URI bound to a prefix, or <code>null</code>.
     */
    public CharArrayReference resolve(CharArrayReference prefix)
    {
        // Integer.MAX_VALUE makes bindings at every level visible.
        return get(null, prefix, Integer.MAX_VALUE);
    }

    /**
     * Returns the URI bound to a prefix, or <code>null</code>.
     */
    public CharArrayReference get(CharArrayReference prefix)
    {
        return get(null, prefix, Integer.MAX_VALUE);
    }

    /**
     * Returns the URI bound to a prefix at a level, or <code>null</code>.
     */
    public CharArrayReference get(CharArrayReference prefix, int level)
    {
        return get(null, prefix, level);
    }

    /**
     * Returns the URI bound to a prefix at a level for an owner, or <code>null</code>.
     */
    public CharArrayReference get(Object owner, CharArrayReference prefix, int level)
    {
        MappedNamespace mapping = find(owner, prefix, level);
        return (mapping != null) ? mapping.getNamespaceURI() : null;
    }

    /**
     * Returns the binding of a prefix at a level for an owner, or <code>null</code>.
     */
    public MappedNamespace getMapping(Object owner, CharArrayReference prefix, int level)
    {
        return find(owner, prefix, level);
    }

    /**
     * Returns a prefix bound to a URI, or <code>null</code>. The default
     * namespace is returned as an empty prefix, except for attributes,
     * which cannot use it.
     */
    public CharArrayReference resolveReverse(CharArrayReference uri, boolean isAttribute)
    {
        if (uri == null) {
            return null;
        }
        for (int i = m_mappings.size() - 1; i >= 0; i--) {
            MappedNamespace mapping = (MappedNamespace) m_mappings.get(i);
            CharArrayReference namespaceURI = mapping.getNamespaceURI();
            // Undeclarations (null URI) never match, so an undeclared prefix is not offered.
            if (namespaceURI == null || !namespaceURI.equals((CharSequence) uri)) {
                continue;
            }
            CharArrayReference prefix = mapping.getPrefix();
            if (prefix == null && isAttribute) {
                continue;
            }
            // the binding must not be hidden by a newer binding of the prefix
            if (find(null, prefix, Integer.MAX_VALUE) == mapping) {
                // The default namespace comes back as NULL_REFERENCE rather than null, so callers
                // can tell it apart from finding no prefix.
                return (prefix != null) ? prefix : CharArrayReference.NULL_REFERENCE;
            }
        }
        return null;
    }

    /**
     * Returns an iterator over the bindings ({@link MappedNamespace}), newest first.
     */
    public Iterator iterator()
    {
        // The iterator walks a snapshot: later puts or unwinds do not affect it, and removing
        // through it leaves the mapping unchanged.
        List list = new ArrayList(m_mappings.size());
        for (int i = m_mappings.size() - 1; i >= 0; i--) {
            list.add(m_mappings.get(i));
        }
        return list.iterator();
    }

    /**
     * Finds the newest binding of a prefix visible at a level for an owner.
     */
    private MappedNamespace find(Object owner, CharArrayReference prefix, int level)
    {
        // An empty prefix means the default namespace, the same form that normalize stores.
        if (prefix != null && prefix.length() == 0) {
            prefix = null;
        }
        for (int i = m_mappings.size() - 1; i >= 0; i--) {
            MappedNamespace mapping = (MappedNamespace) m_mappings.get(i);
            // Bindings deeper than the level are invisible; global bindings (-1) pass at any
            // non-negative level.
            if (mapping.m_level > level) {
                continue;
            }
            // Bindings of another owner are skipped. Ownerless bindings are seen by every owner,
            // and a null owner sees all bindings.
            if (owner != null && mapping.m_owner != null && mapping.m_owner != owner) {
                continue;
            }
            CharArrayReference mappedPrefix = mapping.getPrefix();
            // The first match from the newest end wins. If that match is an undeclaration, get
            // returns null even when an older binding of the prefix exists.
            if (prefix == null ? mappedPrefix == null
                               : mappedPrefix != null && mappedPrefix.equals((CharSequence) prefix)) {
                return mapping;
            }
        }
        return null;
    }

    /**
     * Copies a prefix; an empty prefix stands for the default namespace.
     */
    private static CharArrayReference normalize(CharArrayReference prefix)
    {
        // Both null and "" are stored as null, so the default namespace has only one form in the
        // list.
        return (prefix == null || prefix.length() == 0) ? null : prefix.copy(true);
    }

    /**
     * Copies a URI.
     */
    private static CharArrayReference copy(CharArrayReference uri)
    {
        return (uri != null) ? uri.copy(true) : null;
    }
}
