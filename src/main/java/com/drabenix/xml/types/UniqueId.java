package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

/**
 * The identity of a node: the document it belongs to and its position-based id within that
 * document. Node ids follow document order, so comparing identities gives document order.
 */
public class UniqueId
{
    /**
     * This field contains the id of the document, or null.
     */
    private CharArrayReference m_documentId;

    /**
     * This field contains the id of the node within its document.
     */
    private int m_uniqueId;

    /**
     * This constructor creates an empty identity.
     */
    public UniqueId()
    {
        // Same state as after clear(): no document, node id 0.
        this(null, 0);
    }

    /**
     * This constructor creates the identity of a document.
     * @param documentId the id (URI) of the document, or null
     */
    public UniqueId(CharArrayReference documentId)
    {
        this(documentId, 0);
    }

    /**
     * This constructor creates the identity of a node of a document.
     * @param documentId the id (URI) of the document, or null
     * @param uniqueId the id of the node within the document
     */
    public UniqueId(CharArrayReference documentId, int uniqueId)
    {
        m_documentId = documentId;
        m_uniqueId = uniqueId;
    }

    /**
     * Returns the id of the document.
     * @return CharArrayReference the id, or null
     */
    public CharArrayReference getDocumentId()
    {
        return m_documentId;
    }

    /**
     * Sets the id of the document.
     * @param documentId the id, or null
     */
    public void setDocumentId(CharArrayReference documentId)
    {
        m_documentId = documentId;
    }

    /**
     * Returns the id of the node within its document.
     * @return int
     */
    public int getUniqueId()
    {
        return m_uniqueId;
    }

    /**
     * Sets the id of the node within its document.
     * @param uniqueId the id
     */
    public void setUniqueId(int uniqueId)
    {
        m_uniqueId = uniqueId;
    }

    /**
     * Makes this identity a copy of another.
     * @param other the identity to copy
     */
    public void copy(UniqueId other)
    {
        assert other != null : "UniqueId::copy(): other is null.";
        // The document reference is shared, not copied.
        m_documentId = other.m_documentId;
        m_uniqueId = other.m_uniqueId;
    }

    /**
     * Clears this identity.
     */
    public void clear()
    {
        m_documentId = null;
        m_uniqueId = 0;
    }

    /**
     * Compares two identities in document order: first by document id (a missing id first),
     * then by node id.
     * @param other the identity to compare with
     * @return int -1, 0 or 1
     */
    public int compareTo(UniqueId other)
    {
        assert other != null : "UniqueId::compareTo(): other is null.";
        // Documents are compared first, so every node of one document orders before any node of a
        // later one; e.g. "a"#5 comes before "b"#1.
        int result = compareDocuments(m_documentId, other.m_documentId);
        if (result == 0) {
            // An explicit three-way test rather than subtraction, so ids of opposite sign cannot
            // overflow the int difference.
            result = m_uniqueId < other.m_uniqueId ? -1 : (m_uniqueId == other.m_uniqueId ? 0 : 1);
        }
        return result;
    }

    /**
     * Compares two document ids character by character; null orders first.
     */
    private static int compareDocuments(CharSequence a, CharSequence b)
    {
        // The same reference, including both null, is equal without scanning.
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        int la = a.length();
        int lb = b.length();
        int n = la < lb ? la : lb;
        for (int i = 0; i < n; i++) {
            char ca = a.charAt(i);
            char cb = b.charAt(i);
            if (ca != cb) {
                return ca < cb ? -1 : 1;
            }
        }
        // On a common prefix the shorter id comes first: "ab" before "abc".
        return la == lb ? 0 : (la < lb ? -1 : 1);
    }

    /**
     * Two identities are equal when they denote the same node.
     * @param o the object to compare with
     * @return boolean
     */
    public boolean equals(Object o)
    {
        return o instanceof UniqueId && compareTo((UniqueId) o) == 0;
    }

    /**
     * Returns a hash code consistent with equals.
     * @return int
     */
    public int hashCode()
    {
        // Starts from the node id and folds in the document characters, so equal identities hash
        // alike; e.g. id 2 in document "a" gives 31*2+97 = 159.
        int h = m_uniqueId;
        if (m_documentId != null) {
            for (int i = 0; i < m_documentId.length(); i++) {
                h = 31 * h + m_documentId.charAt(i);
            }
        }
        return h;
    }

    /**
     * Returns the identity as text.
     * @return String
     */
    public String toString()
    {
        return (m_documentId == null ? "" : m_documentId.toString()) + "#" + m_uniqueId;
    }
}
