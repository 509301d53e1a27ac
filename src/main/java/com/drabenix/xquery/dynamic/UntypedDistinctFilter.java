/*
 * Keeps the string values of typed values in a 2048-slot hash table so that values seen before can
 * be found by hash code and string. add() writes each value as a five-char header (hash code high
 * and low halves, type id, length high and low halves) followed by its chars. These go into a
 * chain of buffers per slot, and the header or data is split across buffers when the current one
 * is full. Lookup is a cursor protocol: begin(hashCode) sets m_current, m_buffer and m_offset to
 * the slot's first buffer, then each next(hashCode, value) call scans forward from there. flush()
 * releases every buffer and empties the table.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.validation.TypeProperties;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.AnalysisTools;

/**
* Custom hash table implementation for filtering-out TypedValue objects according 
* to their string value. Each entry is stored as a header (hash code, type id and
* length) followed by the character data, possibly split across chained buffers.
* Untyped values are stored under a fixed type id, and a stored value is only
* returned when its type is comparable with the searched one (or both are numeric).
*/

public class UntypedDistinctFilter
{
	protected final QueryRuntime m_queryRuntime;
	/**
	 * Slot heads; each slot is a chain of buckets that each own one buffer, and add() only appends
	 * to the last bucket of a chain.
	 */
	protected final HashBucket []m_buckets;
	protected final int m_size;
	/**
	 * Because the size is a power of two, hashCode & m_modulo always lands in 0..2047, even for
	 * negative hash codes; for example -1 & 2047 = 2047.
	 */
	protected final int m_modulo;
	/**
	 * One cached TypedValue per type id, created lazily by typedValue(); values returned by next()
	 * are these shared instances.
	 */
	protected final TypedValue []m_typedValues;
	/**
	 * Reusable view over a buffer's chars, so a value held in one buffer is returned without
	 * copying.
	 */
	protected final CharArraySequence m_subSpan;
	/**
	 * Collects a value whose chars span several chained buffers.
	 */
	protected final UnsyncStringBuffer m_unsyncStringBuffer;
	/**
	 * Cursor state shared by begin() and next(); m_offset stays -1 until begin() sets it, which
	 * next() asserts.
	 */
	protected HashBucket m_current;
	protected Buffer m_buffer;
	protected int m_offset;
	
	/**
	 * Must stay a power of two for m_modulo to work as a mask.
	 */
	protected final static int DEFAULT_INITIAL_SIZE = 2048;
	/**
	 * next() also uses this as the length of a full continuation buffer when it reads a value that
	 * spans buffers.
	 */
	protected final static int DEFAULT_BUFFER_SIZE = 4096;

	public UntypedDistinctFilter (QueryRuntime queryRuntime)
	{
		assert (queryRuntime != null): "DistinctFilter(): queryRuntime is null.";
		
		m_queryRuntime = queryRuntime;
		m_buckets = new HashBucket [DEFAULT_INITIAL_SIZE];
		m_size = DEFAULT_INITIAL_SIZE;
		m_modulo = DEFAULT_INITIAL_SIZE - 1;
		m_typedValues = new TypedValue [DataTypes.NAMES.length];
		m_subSpan = new CharArraySequence (null, 0, 0);
		m_unsyncStringBuffer = new UnsyncStringBuffer ();
		m_current = null;
		m_offset = -1;
	}
	

	/**
	 * Add a value to the hash by copying its header and character data into the bucket buffers. 
	 * typedValue is considered as immutable and is not changed by the call.
	 * 
	 * @param hashCode
	 * @param typedValue
	 */
	public void add (int hashCode, TypedValue typedValue)
	{
		// Basic attribute checking.
		assert (typedValue != null): "DistinctFilter::add(): typedValue is null.";
		
		// Empty values are never stored; next() likewise asserts that the searched value is
		// non-empty.
		if (!typedValue.isEmpty ()) {
			// Find the matching hash bucket.
			int position = hashCode & m_modulo;
			// Appends go only to the tail bucket, so the chain is walked to its end.
			HashBucket hashBucket = m_buckets [position];
		
			if (hashBucket != null) {
				while (hashBucket.m_next != null) {
					hashBucket = hashBucket.m_next;
				}
			} else {
				hashBucket = create (position);
			}
			
			// Append the new string value to the arrays in the current entry.
			int typeId = typedValue.getTypeId ();
			
			// All untyped ids are stored under type id 48, and next() applies the same mapping, so
			// untyped values meet under one id.
			if (AnalysisTools.isUntyped (typeId)) {
				typeId = 48;
			}
			
			Buffer currentBuffer = hashBucket.m_buffer;
			int currentOffset = hashBucket.m_offset;
			int valueLength = typedValue.getLength ();
			// Five header chars precede the data; the length is stored as two 16-bit halves, so
			// lengths above 65535 still fit.
			int entryLength = 5 + valueLength;
			int remaining = currentBuffer.getLength() - currentOffset;
			char array [] = currentBuffer.getArray ();
			int availableLength = remaining;
			// Absolute index into the backing array, since a buffer may start at a non-zero offset
			// within it.
			int entryOffset = currentOffset + currentBuffer.getOffset ();

			// When fewer than 0..4 chars remain, the header is cut at that point and its rest goes
			// at the start of a new chained buffer. For example, with 2 chars remaining, the hash
			// halves go into the old buffer, the type and length (3 chars) go into the new one,
			// and availableLength becomes the new buffer's length minus 3.
			if (remaining < entryLength) {
				// Special condition, we will have to split data so we handle each case separately.
				switch (remaining) {
				case 0:
					hashBucket = create (hashBucket);
					currentBuffer = hashBucket.m_buffer;
					currentOffset = hashBucket.m_offset;
					array = currentBuffer.getArray ();
					entryOffset = currentOffset + currentBuffer.getOffset ();
					availableLength = currentBuffer.getLength () - 5;
					
					array [entryOffset++] = (char) (hashCode >>> 16);
					array [entryOffset++] = (char) (hashCode & 0xffff);
					array [entryOffset++] = (char) (typeId & 0xffff);
					array [entryOffset++] = (char) (valueLength >>> 16);
					array [entryOffset++] = (char) (valueLength & 0xffff);
					break;
									
				case 1:
					array [entryOffset++] = (char) (hashCode >>> 16);
					hashBucket = create (hashBucket);
					currentBuffer = hashBucket.m_buffer;
					currentOffset = hashBucket.m_offset;
					array = currentBuffer.getArray ();
					entryOffset = currentOffset + currentBuffer.getOffset ();
					availableLength = currentBuffer.getLength () - 4;
					
					array [entryOffset++] = (char) (hashCode & 0xffff);
					array [entryOffset++] = (char) (typeId & 0xffff);
					array [entryOffset++] = (char) (valueLength >>> 16);
					array [entryOffset++] = (char) (valueLength & 0xffff);
					break;
					
				case 2:
					array [entryOffset++] = (char) (hashCode >>> 16);
					array [entryOffset++] = (char) (hashCode & 0xffff);
					hashBucket = create (hashBucket);
					currentBuffer = hashBucket.m_buffer;
					currentOffset = hashBucket.m_offset;
					array = currentBuffer.getArray ();
					entryOffset = currentOffset + currentBuffer.getOffset ();
					availableLength = currentBuffer.getLength () - 3;
					
					array [entryOffset++] = (char) (typeId & 0xffff);
					array [entryOffset++] = (char) (valueLength >>> 16);
					array [entryOffset++] = (char) (valueLength & 0xffff);
					break;
					
				case 3:
					array [entryOffset++] = (char) (hashCode >>> 16);
					array [entryOffset++] = (char) (hashCode & 0xffff);
					array [entryOffset++] = (char) (typeId & 0xffff);
					hashBucket = create (hashBucket);
					currentBuffer = hashBucket.m_buffer;
					currentOffset = hashBucket.m_offset;
					array = currentBuffer.getArray ();
					entryOffset = currentOffset + currentBuffer.getOffset ();
					availableLength = currentBuffer.getLength () - 2;
					
					array [entryOffset++] = (char) (valueLength >>> 16);
					array [entryOffset++] = (char) (valueLength & 0xffff);
					break;
					
				case 4:
					array [entryOffset++] = (char) (hashCode >>> 16);
					array [entryOffset++] = (char) (hashCode & 0xffff);
					array [entryOffset++] = (char) (typeId & 0xffff);
					array [entryOffset++] = (char) (valueLength >>> 16);
					hashBucket = create (hashBucket);
					currentBuffer = hashBucket.m_buffer;
					currentOffset = hashBucket.m_offset;
					array = currentBuffer.getArray ();
					entryOffset = currentOffset + currentBuffer.getOffset ();
					availableLength = currentBuffer.getLength () - 1;
					
					array [entryOffset++] = (char) (valueLength & 0xffff);
					break;
					
				// At least five chars remain, so the whole header fits here and only the data is
				// split.
				default:
					array [entryOffset++] = (char) (hashCode >>> 16);
					array [entryOffset++] = (char) (hashCode & 0xffff);
					array [entryOffset++] = (char) (typeId & 0xffff);
					array [entryOffset++] = (char) (valueLength >>> 16);
					array [entryOffset++] = (char) (valueLength & 0xffff);
					availableLength = remaining - 5;
					break;
				}
				
				// Counts chars already taken from the value, so each chunk reads from the right
				// source offset.
				int copied = 0;
				
				// Each later chained buffer is counted as its full length, so a continuation
				// buffer is filled with data completely.
				while (availableLength < valueLength) {
					// Fills the rest of the current buffer, then chains a new one. For example,
					// with 10 chars remaining and a 20-char value, 5 data chars land here after
					// the header and the other 15 go to the next buffer.
					System.arraycopy (typedValue.getArray (), typedValue.getOffset () + copied, array, entryOffset, availableLength);
					copied += availableLength;
					valueLength -= availableLength;
					
					hashBucket = create (hashBucket);
					currentBuffer = hashBucket.m_buffer;
					currentOffset = hashBucket.m_offset;
					array = currentBuffer.getArray ();
					entryOffset = currentOffset + currentBuffer.getOffset ();				
					// Using the full length must match what next() expects when it reads a
					// value that spans buffers; changing it on one side only breaks lookups.
					availableLength = currentBuffer.getLength ();
				}
				
				// After the loop, what is left of the value fits in the current buffer.
				if (valueLength > 0) {
					System.arraycopy (typedValue.getArray (), typedValue.getOffset () + copied, array, entryOffset, valueLength);
				}				
			} else {
				// Buffer is large enough, we can copy easily.
				array [entryOffset++] = (char) (hashCode >>> 16);
				// No split needed: the header and all data go contiguously into the current
				// buffer.
				array [entryOffset++] = (char) (hashCode & 0xffff);
				array [entryOffset++] = (char) typeId;
				array [entryOffset++] = (char) (valueLength >>> 16);
				array [entryOffset++] = (char) (valueLength & 0xffff);
				System.arraycopy (typedValue.getArray (), typedValue.getOffset (), array, entryOffset, valueLength);
			}
			
			// Only the last bucket's offset moves, to the end of the chars written to that buffer;
			// with no split, the new offset is the old offset plus 5 plus the full length.
			hashBucket.m_offset = entryOffset - currentBuffer.getOffset () + valueLength;
		}
	}


	/**
	 * Must be called with the same hash code before next(hashCode, value). It returns false when
	 * the slot is empty and leaves m_buffer unchanged in that case.
	 */
	public boolean begin (int hashCode)
	{
		// Move to the first entry in the bucket.
		int position = hashCode & m_modulo;
		m_current = m_buckets [position];
				
		if (m_current != null) {
			m_buffer = m_current.m_buffer;
		}
		m_offset = 0;
		return m_current != null;
	}

	
	/**
	 * Decodes each entry from the cursor, using the same split cases as add(). It returns the
	 * first entry whose hash matches and whose type is comparable, or both types are numeric. The
	 * result is a shared instance from typedValue(), and null is returned when the chain is
	 * exhausted. Repeated calls resume after the last entry read.
	 */
	public TypedValue next (int hashCode, TypedValue typedValue)
	{
		assert (m_offset >= 0): "UntypedDistinctFilter::next(): m_offset is out of bounds.";
		assert (typedValue != null) && !typedValue.isEmpty (): "UntypedDistinctFilter::next(): typedValue is null or empty.";
		
		int targetType = typedValue.getTypeId (); 
		
		// Same untyped mapping as add(), so both sides use type id 48.
		if (AnalysisTools.isUntyped (targetType)) {
			targetType = 48;
		}
		
		TypedValue result = null;
		
		if (m_current != null) {			
			// The -1 sentinels survive only when case 0 finds no further bucket; the
			// candidateLength < 0 test below then returns null.
			int candidateHashCode = -1;
			int candidateTypeId = -1;
			int candidateLength = -1;
			int bufferSize;
			
			do {
				bufferSize = m_buffer.getLength ();
				
				int availableSize = bufferSize - m_offset;

				// With 0..4 chars left, the header continues at the start of the next bucket's
				// buffer, mirroring add(). For example, with 3 chars left, the hash and type are
				// read here, the length comes from chars 0..1 of the next buffer, and m_offset
				// becomes 2.
				switch (availableSize) {
				case 0:
					if (next ()) {
						bufferSize = m_buffer.getLength ();
						m_offset = 5;
						candidateHashCode = (m_buffer.charAt (0) << 16) | m_buffer.charAt (1);
						candidateTypeId = m_buffer.charAt (2);
						candidateLength = (m_buffer.charAt (3) << 16) | m_buffer.charAt (4);
					}
					break;
					
				case 1:
					candidateHashCode = m_buffer.charAt (m_offset) << 16;
					
					boolean hasNext = next (); 
					
					assert (hasNext);
					
					bufferSize = m_buffer.getLength ();
					m_offset = 4;
					candidateHashCode |= m_buffer.charAt (0);
					candidateTypeId = m_buffer.charAt (1);
					candidateLength = (m_buffer.charAt (2) << 16) | m_buffer.charAt (3);
					break;
					
				case 2:
					candidateHashCode = (m_buffer.charAt (m_offset) << 16) | m_buffer.charAt (m_offset + 1);
					
					hasNext = next (); 

					assert (hasNext);
					
					bufferSize = m_buffer.getLength ();
					m_offset = 3;
					candidateTypeId = m_buffer.charAt (0);
					candidateLength = (m_buffer.charAt (1) << 16) | m_buffer.charAt (2);
					break;
					
				case 3:
					candidateHashCode = (m_buffer.charAt (m_offset) << 16) | m_buffer.charAt (m_offset + 1);
					candidateTypeId = m_buffer.charAt (m_offset + 2);
					
					hasNext = next (); 
					
					assert (hasNext);
					
					bufferSize = m_buffer.getLength ();
					m_offset = 2;
					candidateLength = (m_buffer.charAt (0) << 16) | m_buffer.charAt (1);
					break;
					
				case 4:
					candidateHashCode = (m_buffer.charAt (m_offset) << 16) | m_buffer.charAt (m_offset + 1);
					candidateTypeId = m_buffer.charAt (m_offset + 2);
					candidateLength = (m_buffer.charAt (m_offset + 3) << 16);
					
					hasNext = next (); 
					
					assert (hasNext);
					
					bufferSize = m_buffer.getLength ();
					m_offset = 1;
					candidateLength |= m_buffer.charAt (0);
					break;
					
				default:
					candidateHashCode = (m_buffer.charAt (m_offset) << 16) | m_buffer.charAt (m_offset + 1);
					candidateTypeId = m_buffer.charAt (m_offset + 2);
					candidateLength = (m_buffer.charAt (m_offset + 3) << 16) | m_buffer.charAt (m_offset + 4);
					m_offset += 5;
					break;
				}
					
				if (candidateLength < 0) {
					// No entry could be read.
					return result;
				} else {
					// Only the hash code and type are checked here. The string itself is not
					// compared, and the matching entry is returned as a typed value of the stored
					// type.
					boolean target = (TypeProperties.areComparable (targetType, candidateTypeId) || 
							AnalysisTools.isNumeric (targetType) && AnalysisTools.isNumeric (candidateTypeId));
					
					if ((candidateHashCode == hashCode) && target) {
						// hashCode matches, now check the effective string value.
						availableSize = bufferSize - m_offset;

						// The data spans buffers. Each full continuation buffer contributes
						// DEFAULT_BUFFER_SIZE chars, matching add() filling continuation buffers
						// completely. m_offset ends just past the last piece so the next call
						// resumes there.
						if (availableSize < candidateLength) {
							// Data crosses a buffer boundary. We have to copy char data to a single buffer.
					        m_unsyncStringBuffer.clear ();
					        m_unsyncStringBuffer.append (m_buffer, m_offset, availableSize);
					        candidateLength -= availableSize;
					        
					        while (candidateLength > 0) {
								boolean hasNext = next ();
								
								assert (hasNext);
								
								if (candidateLength > DEFAULT_BUFFER_SIZE) {
									m_unsyncStringBuffer.append (m_buffer, 0, DEFAULT_BUFFER_SIZE);
									candidateLength -= DEFAULT_BUFFER_SIZE;
								} else {
									m_unsyncStringBuffer.append (m_buffer, 0, candidateLength);
									m_offset = candidateLength;
									candidateLength = 0;
								}
					        }
					        
							result = typedValue (candidateTypeId, m_unsyncStringBuffer);
							return result;
						} else {
						    // The value lies in one buffer, so the view points at it, and m_offset
						    // moves past it so later calls continue after this entry.
						    m_subSpan.retarget (m_buffer.getArray ());
						    m_subSpan.reposition (m_offset, candidateLength);						
							m_offset += candidateLength;
							result = typedValue (candidateTypeId, m_subSpan);
							return result;
						}
					} else {						
						// Not matching, skip the string data.
			        	m_offset += candidateLength;
			        	// If skipping ran past the buffer end, the overflow carries into the next
			        	// buffer. For example, with bufferSize 4096 and m_offset 4100, the cursor
			        	// moves to the next bucket with m_offset 4.
			        	while (m_offset > bufferSize) { candidateLength = m_offset - bufferSize; boolean hasNext = next (); assert (hasNext); bufferSize = m_buffer.getLength (); m_offset = candidateLength; }
			        }
				}
			} while ((m_offset < m_current.m_offset) || (m_current.m_next != null));
		}

		return result;
	}


    /**
     * Releases every chained buffer and clears all slots so the filter can be filled again; the
     * cursor fields are not reset, so begin() is needed before reading.
     */
    public void flush ()
	{
		for (int i = 0; i < m_size; i++) {
			HashBucket hashBucket = m_buckets [i];
		
			while (hashBucket != null) {
				if (hashBucket.m_buffer != null) {
					hashBucket.m_buffer.release ();
					hashBucket.m_buffer = null;
				}
				hashBucket = hashBucket.m_next;
			}

			m_buckets [i] = null;
		}
    }
	
	
	/**
	 * Only called for an empty slot; it installs a new head bucket with a freshly acquired buffer
	 * and write offset 0.
	 */
	protected HashBucket create (int position)
	{
		assert ((position >= 0) && (position < m_size)): "DistinctFilter::create(): index out of range.";
		
		HashBucket hashBucket = new HashBucket ();
		
		m_buckets [position] = hashBucket;
		hashBucket.m_buffer = m_queryRuntime.getBufferAllocator ().acquire (DEFAULT_BUFFER_SIZE);
		hashBucket.m_offset = 0;
		return hashBucket;
	}


	/**
	 * Links a new bucket after the given one and returns it, so the caller keeps writing into the
	 * new buffer.
	 */
	protected HashBucket create (HashBucket hashBucket)
	{
		assert (hashBucket != null): "DistinctFilter::create(): hashBucket is null.";
		
		HashBucket current = hashBucket;
		
		hashBucket = new HashBucket ();
		current.m_next = hashBucket;
		hashBucket.m_buffer = m_queryRuntime.getBufferAllocator ().acquire (DEFAULT_BUFFER_SIZE);
		hashBucket.m_offset = 0;
		return hashBucket;
	}

	
	/**
	 * Advances the cursor to the next chained bucket and resets m_offset to 0; at the chain end it
	 * leaves m_current null and returns false.
	 */
	protected boolean next ()
	{
		// Move to the next bucket in the chain.
		m_current = m_current.m_next;
		m_offset = 0;
		
		if (m_current != null) {
			m_buffer = m_current.m_buffer;
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * Each call for the same type id re-attaches the same cached object, so a value returned
	 * earlier changes when a later call uses that id.
	 */
	protected TypedValue typedValue (int candidateTypeId, CharArrayReference value)
	{
		assert ((candidateTypeId >= 0) && (candidateTypeId < m_typedValues.length)): "UntypedDistinctFilter::typedValue(): type is out of bounds.";
		assert (value != null): "UntypedDistinctFilter::typedValue(): value is null.";
		assert !AnalysisTools.isUntyped (candidateTypeId): "UntypedDistinctFilter::typedValue(): untyped!";
		
		TypedValue tmp = m_typedValues [candidateTypeId];
		
		if (tmp == null) {
			m_typedValues [candidateTypeId] = TypedValueFactory.typedValueFor (candidateTypeId);
			tmp = m_typedValues [candidateTypeId];
		}
		tmp.attach (value);
		return tmp;
	}

	/**
	 * One link of a slot chain; m_offset is the count of chars written into m_buffer, and m_buffer
	 * becomes null after flush().
	 */
	private final static class HashBucket
	{
		protected int m_offset;
		protected Buffer m_buffer;
		protected HashBucket m_next;
	}
}
