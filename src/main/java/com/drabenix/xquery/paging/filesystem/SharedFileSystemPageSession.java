/*
 * Adds a unique id and a reference count to the file-backed session. Both constructors make it
 * persistent, so end neither closes nor deletes the file and only drops one reference.
 */
package com.drabenix.xquery.paging.filesystem;

import com.drabenix.util.CharArrayReference;

import java.io.File;
import java.io.IOException;

class SharedFileSystemPageSession extends FileSystemPageSession {
    private final CharArrayReference   m_uniqueId;
    /**
     * Starts at zero; reference and dereference change it under the instance lock, and isInUse
     * reports whether it is above zero.
     */
    private       int             m_referenceCount;    

    SharedFileSystemPageSession(File file, CharArrayReference uniqueId) {    
        super(file, false);
	m_uniqueId = uniqueId;
    }

    SharedFileSystemPageSession(File file, long timestamp, CharArrayReference uniqueId) {
        super(file, timestamp, false);
	m_uniqueId = uniqueId;
    }
    
    public CharArrayReference getUniqueId() {
	return m_uniqueId;
    }

    public boolean isShared() {
	return true;
    }

    public final void end() throws IOException {
	super.end();
        dereference();
    }

    public final boolean isInUse() {
        return m_referenceCount > 0;
    }

    public final synchronized void reference() {
        ++m_referenceCount;
    }

    public final synchronized void dereference() {
        --m_referenceCount;
    }
}
