package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;

/**
 * An interning table of names. Asking twice for the same namespace URI and local name gives the
 * same {@link QName} object, so names from one table may be compared by identity. Each name
 * gets a unique id, counted from 1 in the order the names were first asked for, and
 * {@link #get(int)} maps an id back to its name. An empty namespace URI is the same as none.
 */
public class QNameTable
{
    /**
     * This field contains the hash buckets.
     */
    private Entry[] m_buckets;

    /**
     * This field contains the names by unique id; slot 0 is unused.
     */
    private QName[] m_names;

    /**
     * This field contains the number of names.
     */
    private int m_size;

    /**
     * This constructor creates an empty table.
     */
    public QNameTable()
    {
        // Both arrays start with 64 slots and double as needed. Slot 0 of m_names stays empty so
        // that a name's id is its index.
        m_buckets = new Entry[64];
        m_names = new QName[64];
        m_size = 0;
    }

    /**
     * Returns the name with the namespace URI and local name, adding it if it is new.
     * @param namespaceURI the namespace URI, or null for no namespace
     * @param localName the local name
     * @return QName
     */
    public QName get(CharArrayReference namespaceURI, CharArrayReference localName)
    {
        return lookup(namespaceURI, localName);
    }

    /**
     * Returns the name with the namespace URI and local name, adding it if it is new.
     * @param namespaceURI the namespace URI, or null for no namespace
     * @param localName the local name
     * @return QName
     */
    public QName get(CharSequence namespaceURI, CharSequence localName)
    {
        return lookup(namespaceURI, localName);
    }

    /**
     * Returns the name with no namespace and the given local name, adding it if it is new.
     * @param localName the local name
     * @return QName
     */
    public QName get(CharArrayReference localName)
    {
        return lookup(null, localName);
    }

    /**
     * Returns the name with the namespace URI and local name, adding it if it is new.
     * @param namespaceURI the namespace URI, or null for no namespace
     * @param localName the local name
     * @return QName
     */
    public QName getName(CharArrayReference namespaceURI, String localName)
    {
        return lookup(namespaceURI, localName);
    }

    /**
     * Returns this table's name with the same namespace URI and local name as the given one,
     * adding it if it is new.
     * @param name the name
     * @return QName the name interned in this table
     */
    public QName add(QName name)
    {
        assert name != null : "QNameTable::add(): name is null.";
        return lookup(name.getNamespaceURI(), name.getLocalName());
    }

    /**
     * Returns the name with the unique id.
     * @param uniqueId the unique id
     * @return QName the name, or null if no name has that id
     */
    public synchronized QName get(int uniqueId)
    {
        // Id 0, negative ids and ids not given yet all return null; 0 is the id of names outside
        // any table.
        return (uniqueId > 0 && uniqueId <= m_size) ? m_names[uniqueId] : null;
    }

    /**
     * Returns the number of names; the unique ids run from 1 to this number.
     * @return int
     */
    public synchronized int getSize()
    {
        return m_size;
    }

    /**
     * Returns the hash of a namespace URI and local name as {@link QName#hashCode()} gives it.
     * @param namespaceURI the namespace URI, or null
     * @param localName the local name
     * @return int
     */
    static int hash(CharSequence namespaceURI, CharSequence localName)
    {
        int hash = (namespaceURI != null) ? Strings.hashCode(namespaceURI) : 0;
        return hash * 31 + Strings.hashCode(localName);
    }

    /**
     * Returns whether the two sequences hold the same characters; null equals null or empty.
     */
    private static boolean same(CharSequence a, CharSequence b)
    {
        // Null counts as length 0, so a stored null namespace matches an empty one that is asked
        // for.
        int aLength = (a != null) ? a.length() : 0;
        int bLength = (b != null) ? b.length() : 0;
        if (aLength != bLength) {
            return false;
        }
        for (int i = 0; i < aLength; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds or adds the name.
     */
    private synchronized QName lookup(CharSequence namespaceURI, CharSequence localName)
    {
        assert localName != null : "QNameTable::get(): localName is null.";
        int hash = hash(namespaceURI, localName);
        // Masking the sign bit keeps the bucket index non-negative when the hash is negative.
        int index = (hash & 0x7fffffff) % m_buckets.length;
        for (Entry entry = m_buckets[index]; entry != null; entry = entry.m_next) {
            // The stored hash is compared first, as a cheap filter before the character
            // comparisons.
            if (entry.m_hash == hash
                && same(entry.m_name.getLocalName(), localName)
                && same(entry.m_name.getNamespaceURI(), namespaceURI)) {
                return entry.m_name;
            }
        }
        // The name is built from each part's toString(), not from the arguments, so a caller
        // buffer changed later does not alter the interned name.
        CharArrayReference ns = (namespaceURI == null || namespaceURI.length() == 0)
            ? null : new CharString(namespaceURI.toString());
        QName name = new QName(ns, new CharString(localName.toString()), m_size + 1);
        // Ids index m_names directly, so the array grows before the next id would reach its
        // length. With 64 slots, ids 1 to 63 fit, and id 64 doubles the array to 128.
        if (m_size + 1 == m_names.length) {
            QName[] names = new QName[m_names.length * 2];
            System.arraycopy(m_names, 0, names, 0, m_names.length);
            m_names = names;
        }
        // The id given above is m_size + 1, so ids stay dense and follow the order of first
        // request.
        m_names[++m_size] = name;
        m_buckets[index] = new Entry(name, hash, m_buckets[index]);
        // Rehashing once names outnumber buckets keeps the average chain at most one entry long.
        if (m_size > m_buckets.length) {
            rehash();
        }
        return name;
    }

    /**
     * Doubles the number of buckets.
     */
    private void rehash()
    {
        // Called only from lookup, under the table's lock. Entries are relinked with their stored
        // hash rather than rebuilt, and lookup does not depend on chain order.
        Entry[] buckets = new Entry[m_buckets.length * 2];
        for (int i = 0; i < m_buckets.length; i++) {
            Entry entry = m_buckets[i];
            while (entry != null) {
                Entry next = entry.m_next;
                int index = (entry.m_hash & 0x7fffffff) % buckets.length;
                entry.m_next = buckets[index];
                buckets[index] = entry;
                entry = next;
            }
        }
        m_buckets = buckets;
    }

    /**
     * A hash bucket entry.
     */
    private static final class Entry
    {
        private final QName m_name;
        private final int m_hash;
        private Entry m_next;

        private Entry(QName name, int hash, Entry next)
        {
            m_name = name;
            m_hash = hash;
            m_next = next;
        }
    }
}
