/*
 * Holds one char array shared by the whole buffer and by any number of ReferenceBufferSpan views,
 * all counted in a single reference count. Each span creation, and each copyBuffer call on the
 * buffer or a span, raises the count; each release lowers it, and at zero the buffer is handed to
 * its allocator if one is set, or else flagged released. While a span is live, m_subSequences
 * holds a Throwable recorded when it was built, keyed by its own SpanToken, so sequences() lists
 * spans not yet released. A repeated span release, or an increment after the buffer was flagged
 * released, prints a stack trace instead of failing.
 */
package com.drabenix.xquery.test;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.internal.LocalBufferAllocator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A reference-counted buffer that can be shared by many spans and
 * keeps track of the spans still outstanding.
 */
public class MonitoredReferenceBuffer implements Buffer, CharArrayReference {


	/**
	 * Ctor.
	 * 
	 * @param log The Log.
	 * @param size The size of the buffer.
	 * @param initialCount The initial reference count.
	 */
	public MonitoredReferenceBuffer(
		Log log,
		int size,
		int initialCount) {
		// Passes a null allocator, so when the count drops to zero the buffer is only flagged
		// released and not handed back anywhere.
		this(log, null, size, initialCount);
	}

	/**
	 * Ctor.
	 * 
	 * @param log The Log.
	 * @param bufferAllocator The buffer allocator.
	 * @param size The size of the buffer.
	 * @param initialCount The initial reference count.
	 */
	public MonitoredReferenceBuffer(
		Log log,
		BufferAllocator bufferAllocator,
		int size,
		int initialCount) {
		//
		// Assertions
		//
		assert log != null :
		 "MonitoredReferenceBuffer(): log is null.";
		assert size >= 0 :
		 "MonitoredReferenceBuffer(): size is negative.";
		//
		// Allocate...
		//
		m_log = log;
		m_bufferAllocator = bufferAllocator;
		m_buffer = new char[size];
		m_length = size;
		// initialCount is taken as given; spans and copyBuffer calls add to it and each release
		// call subtracts from it.
		m_referenceCount = initialCount;
		// Maps each live span's SpanToken to a Throwable captured when that span was built; a
		// span's release removes its entry.
		m_subSequences = new HashMap();
	}

	/* (non-Javadoc)
	 * @see java.lang.CharSequence#charAt(int)
	 */
	public final char charAt(int index) {
		// Reads the array directly with no range assertion, unlike the span's charAt.
		return m_buffer[index];
	}

	/* (non-Javadoc)
	 * @see java.lang.CharSequence#length()
	 */
	public final int length() {
		return m_length;
	}

	/* (non-Javadoc)
	 * @see java.lang.CharSequence#subSequence(int, int)
	 */
	public final CharSequence subSequence(
		int start,
		int end) {
		return getSubSequence(start, end);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		return new String(m_buffer);
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		if (o instanceof CharSequence) {
			CharSequence chars = (CharSequence) o;
			int length = chars.length();
			// Compares char by char over the shorter length, then orders by length: "ab" against
			// "abc" matches on two chars and returns -1 because the other sequence is longer.
			int diff = m_length < length ? m_length : length;
			for (int k = 0; k < diff; k++) {
				char thisChar = m_buffer[k];
				char thatChar = chars.charAt(k);
				if (thisChar < thatChar) {
					return -1; 
				} else if (thisChar > thatChar) {
					return 1;
				}
			}
			if (length < m_length) {
				return 1;
			} else if (length > m_length) {
				return -1;
			}
			return 0;
		} else {
			throw new UnsupportedOperationException("compareTo");
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.buffer.Buffer#getArray()
	 */
	public final char[] getArray() {
		return m_buffer;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.buffer.Buffer#getOffset()
	 */
	public final int getOffset() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.buffer.Buffer#getLength()
	 */
	public final int getLength() {
		return m_length;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.buffer.Buffer#copyBuffer()
	 */
	public final Buffer copyBuffer() {
		// No new object is made: the same buffer comes back and only the shared count grows, so
		// each copy needs its own release.
		m_log.debug("Copying entire buffer [" + super.hashCode() + "]");
		incrementReferenceCount();
		return this;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.buffer.Buffer#isInUse()
	 */
	public final synchronized boolean isInUse() {
		assert m_referenceCount
			>= 0
			: "ReferenceBuffer::isInUse(): m_referenceCount is negative.";
		return m_referenceCount > 0;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.buffer.Buffer#getNumberOfUsers()
	 */
	public final int getNumberOfUsers() {
		return m_referenceCount;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.buffer.Buffer#release()
	 */
	public void release() {
		m_log.debug("Releasing buffer [" + hashCode() + "]");
		// Releasing the buffer itself leaves m_subSequences untouched; only span releases remove
		// entries.
		decrementReferenceCount();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.CharArrayReference#copy(boolean)
	 */
	public CharArrayReference copy(boolean deep) {
		if (deep) {
			// A deep copy is a CharString over the same range and adds no reference, so it needs
			// no release; the shallow branch builds a span, which does.
			return new CharString(m_buffer, 0, m_length);
		} else {
			return getSubSequence(0, length());
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.CharArrayReference#getSubSequence(int, int)
	 */
	public CharArrayReference getSubSequence(int start, int end) {
		// Converts end into a length: (2, 5) gives a span at offset 2 of length 3, and building
		// the span raises the shared count.
		return this.new ReferenceBufferSpan(start, end - start);
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.CharArrayReference#indexOf(char)
	 */
	public int indexOf(char value) {
		for (int k = 0; k < m_length; k++) {
			if (m_buffer[k] == value) {
				return k;
			}
		}
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.CharArrayReference#indexOf(char, int)
	 */
	public int indexOf(char value, int from) {
		for (int k = from; k < m_length; k++) {
			if (m_buffer[k] == value) {
				return k;
			}
		}
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.CharArrayReference#equals(java.lang.CharSequence)
	 */
	public boolean equals(CharSequence cs) {
		assert cs != null
			: "ReferenceBuffer::equals(): charSequence is null.";
		if (m_length == cs.length()) {
			for (int k = 0; k < m_length; k++) {
				if (m_buffer[k] != cs.charAt(k)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	public void setDebugThrowable(Throwable debug) {
		m_debug = debug;
	}
	
	public Throwable getDebugThrowable() {
		return m_debug;
	}
	
	public String[] sequences() {
		Set set = m_subSequences.keySet();
		String[] seqs = new String[set.size()];
		// Starts at -1 so the pre-increment writes index 0 first; each key is a SpanToken, which
		// defines no toString, so entries read as Object.toString output.
		int i = -1;
		for (Iterator iterator = set.iterator(); iterator.hasNext();) {
			seqs[++i] = iterator.next().toString();
		}
		return seqs;
	}

	/**
	 * @param allocator The allocator that owns this buffer.
	 */
	void assignOwner(LocalBufferAllocator allocator) {
		// Replaces any allocator given to the constructor; later drops to zero go to this
		// allocator.
		m_bufferAllocator = allocator;		
	}

	/**
	 * ReferenceBufferSpan.
	 */
	private class ReferenceBufferSpan implements Buffer, CharArrayReference {
		
		private ReferenceBufferSpan(int offset, int length) {
			// Every span holds one reference on the enclosing buffer from construction until its
			// release.
			incrementReferenceCount();
			m_offset = offset;
			m_length = length;
			m_spanToken = new SpanToken();
			// Offset and length are assigned before this log call because the message calls
			// toString, which reads them.
			m_log.debug("Created span ("
				 + this
				 + ") ["
				 + this.hashCode()
				 + "]");
			// Each span gets a fresh SpanToken as its key; the token compares by identity, so two
			// spans with equal text, which share a content-based hashCode, still get separate
			// entries, and the stored Throwable keeps the creation stack trace.
			Object previous = m_subSequences.put(m_spanToken, new Throwable());
			assert previous == null
				: "MonitoredReferenceBuffer(): pre-existing!";
		}

		/* (non-Javadoc)
		 * @see com.drabenix.util.buffer.Buffer#copyBuffer()
		 */
		public final Buffer copyBuffer() {
			m_log.debug("Copying span ("
				 + this
				 + ") ["
				 + this.hashCode()
				 + "]");
			incrementReferenceCount();
			return this;
		}

		/* (non-Javadoc)
		 * @see com.drabenix.util.buffer.Buffer#isInUse()
		 */
		public final boolean isInUse() {
			// Reads the enclosing buffer's count, so a span reports in use while any span or the
			// buffer itself holds a reference, even after this span was released.
			return m_referenceCount != 0;
		}

		/* (non-Javadoc)
		 * @see com.drabenix.util.buffer.Buffer#getNumberOfUsers()
		 */
		public final int getNumberOfUsers() {
			return m_referenceCount;
		}

		/* (non-Javadoc)
		 * @see java.lang.CharSequence#charAt(int)
		 */
		public final char charAt(int index) {
			assert index >= 0 && index < m_length
				: "ReferenceBufferSpan::charAt(): index out of range.";
			// Indexes relative to the span: with offset 4, charAt(1) reads array slot 5.
			return m_buffer[m_offset + index];
		}

		/* (non-Javadoc)
		 * @see java.lang.CharSequence#length()
		 */
		public final int length() {
			return m_length;
		}

		/* (non-Javadoc)
		 * @see java.lang.CharSequence#subSequence(int, int)
		 */
		public final CharSequence subSequence(
			int start,
			int end) {
			return getSubSequence(start, end);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public final String toString() {
			return new String(m_buffer, m_offset, m_length);
		}

		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(Object o) {
			if (o instanceof CharSequence) {
				CharSequence chars = (CharSequence) o;
				int length = chars.length();
				int diff = m_length < length ? m_length : length;
				for (int k = 0; k < diff; k++) {
					// Same ordering as the buffer's compareTo, shifted by m_offset into the shared
					// array.
					char thisChar = m_buffer[k + m_offset];
					char thatChar = chars.charAt(k);
					if (thisChar < thatChar) {
						return -1; 
					} else if (thisChar > thatChar) {
						 return 1;
					}
				}
				if (length < m_length) {
					return 1;
				} else if (length > m_length) {
					return -1;
				}
				return 0;
			} else {
				throw new UnsupportedOperationException("compareTo");
			}
		}

		/* (non-Javadoc)
		 * @see com.drabenix.util.buffer.Buffer#getArray()
		 */
		public final char[] getArray() {
			return m_buffer;
		}

		/* (non-Javadoc)
		 * @see com.drabenix.util.buffer.Buffer#getOffset()
		 */
		public final int getOffset() {
			return m_offset;
		}

		/* (non-Javadoc)
		 * @see com.drabenix.util.buffer.Buffer#getLength()
		 */
		public final int getLength() {
			return m_length;
		}

		/* (non-Javadoc)
		 * @see com.drabenix.util.CharArrayReference#copy(boolean)
		 */
		public final CharArrayReference copy(boolean deep) {
			if (deep) {	
				return new CharString(m_buffer, m_offset, m_length);
			} else {
				// The shallow branch builds a new span with its own token and reference rather
				// than returning this one.
				return getSubSequence(0, length());
			}	
		}

		/* (non-Javadoc)
		 * @see com.drabenix.util.buffer.Buffer#release()
		 */
		public final void release() {
			m_log.debug("Releasing span ("
				 + this
				 + ") ["
				 + this.hashCode()
				 + "]");
			// The count drops on every call, a repeated release included; m_isReleased only marks
			// the repeat with a printed stack trace.
			decrementReferenceCount();
			if (!m_isReleased) {
				m_isReleased = true;
			} else {
				(new Throwable()).printStackTrace();
			}
			// Removing the token takes this span off the list that sequences() reports.
			m_subSequences.remove(m_spanToken);
		}

		/* (non-Javadoc)
		 * @see com.drabenix.util.CharArrayReference#getSubSequence(int, int)
		 */
		public final CharArrayReference getSubSequence(
			int start,
			int end) {
			//
			// Assertion.
			//
			assert start >= 0 && end - start <= m_length
				: "ReferenceBufferSpan::getSubSequence(): start and end out of range.";
			//
			// Allocate and return...
			//
			return new ReferenceBufferSpan(m_offset + start, end - start);
		}

		/* (non-Javadoc)
		 * @see com.drabenix.util.CharArrayReference#indexOf(char)
		 */
		public int indexOf(char value) {
			int limit = m_offset + m_length;
			for (int k = m_offset; k < limit; k++) {
				if (m_buffer[k] == value) {
					// Results are relative to the span: with offset 4, a match at array slot 6
					// returns 2.
					return k - m_offset;
				}
			}
			return -1;
		}

		/* (non-Javadoc)
		 * @see com.drabenix.util.CharArrayReference#indexOf(char, int)
		 */
		public int indexOf(char value, int from) {
			assert from >= 0 && from < m_length
				: "ReferenceBufferSpan::indexOf(): index out of range.";
			int limit = m_offset + m_length;
			// Starts at m_offset + from and stops at the span's end, so chars past the span are
			// never scanned.
			for (int k = m_offset + from; k < limit; k++) {
				if (m_buffer[k] == value) {
					return k - m_offset;
				}
			}
			return -1;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public final int hashCode() {
			// The hash comes from the characters through Strings.hashCode, so spans with equal
			// text hash alike.
			return Strings.hashCode(this);
		}

		/* (non-Javadoc)
		 * @see com.drabenix.util.CharArrayReference#equals(java.lang.CharSequence)
		 */
		public boolean equals(CharSequence cs) {
			assert cs != null
				: "ReferenceBufferSpan::equals(): charSequence is null.";
			int length = cs.length();
			if (length == m_length) {
				for (int k = 0; k < length; k++) {
					if (m_buffer[m_offset + k] != cs.charAt(k)) {
						return false;
					}
				}
				return true;
			}
			return false;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object object) {
			boolean equals = false;
			if (object instanceof CharSequence) {
				// Any CharSequence with the same characters counts as equal, so a span can equal a
				// String, though String.equals will not return true for the span.
				equals = equals((CharSequence) object);
			}
			return equals;
		}

		private int m_offset;
		private int m_length;
		private boolean m_isReleased;
		/**
		 * Identity key for this span in m_subSequences.
		 */
		private final SpanToken m_spanToken;
		
		private final class SpanToken {}		
	}

	/**
	 * Increment the reference count.
	 */
	protected synchronized void incrementReferenceCount() {
		// A buffer flagged released still has its count raised here; the flag only causes a
		// printed stack trace.
		if (m_isReleased) {
			(new Throwable()).printStackTrace();
		}
		++m_referenceCount;
	}

	/**
	 * Decrement the reference count; when it reaches zero the buffer
	 * is handed back to its allocator, if any.
	 */
	protected synchronized void decrementReferenceCount() {
		assert m_referenceCount != 0
			: "ReferenceBuffer::decrementReferenceCount(): m_referenceCount invalid.";
		// Zero is the hand-off point: with an allocator the buffer goes back and the flag is
		// cleared after allocator.release returns, so a later increment prints nothing; without
		// one the flag stays set and the next increment reports it.
		if (--m_referenceCount == 0) {
			m_isReleased = true;
			if (m_bufferAllocator != null) {
				m_bufferAllocator.release(this);
				m_isReleased = false;
			}
		}
	}
	
	/**
	 * Reset.
	 */
	public final synchronized void reset() {
		// Zeroes the count without calling the allocator, without touching m_isReleased and
		// without clearing m_subSequences.
		m_referenceCount = 0;
	}	

	protected Log m_log;
	private char[] m_buffer;
	/**
	 * Set when the count reaches zero, and cleared again once an allocator has taken the buffer
	 * back; checked by incrementReferenceCount.
	 */
	protected boolean m_isReleased;
	private int m_length;
	private int m_referenceCount;
	private BufferAllocator m_bufferAllocator;
	protected HashMap m_subSequences;
	/**
	 * Set and read only through setDebugThrowable and getDebugThrowable.
	 */
	protected Throwable m_debug;	
}
