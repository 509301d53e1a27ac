/*
 * Holds one class resource for ExtendedClassLoader: an integer id, an optional identifier and a
 * required URL. The identifier and URL are stored as copy(true) results rather than the caller's
 * references, and the getters expose them read-only.
 */
package com.drabenix.xquery.framework.classloader;

import com.drabenix.util.CharArrayReference;

class ClassResource {
    private final int m_uniqueId;
    private final CharArrayReference m_identifier;
    private final CharArrayReference m_url;

    ClassResource(int uniqueId, CharArrayReference identifier, CharArrayReference url) {
        super();

        assert (url != null) : "ClassResource(): url is null.";

        m_uniqueId = uniqueId;
        m_identifier = (identifier != null) ? identifier.copy(true) : null;
        m_url = url.copy(true);
    }

    public final int getUniqueId() {
        return m_uniqueId;
    }

    public final CharArrayReference getIdentifier() {
        return m_identifier;
    }

    public final CharArrayReference getURL() {
        return m_url;
    }
}
