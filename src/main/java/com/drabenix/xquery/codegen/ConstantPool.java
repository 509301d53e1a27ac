/*
 * Builds the byte image of a class-file constant pool while folding duplicate entries together.
 * Each add method first writes the candidate entry's bytes just past the committed end of m_pool,
 * then calls verify, which hashes those bytes and searches the chained table m_view for an
 * identical entry. A match returns the existing index and leaves the pending bytes to be
 * overwritten; otherwise the bytes are committed and get the next index. Composite entries add the
 * UTF-8 or name-and-type entries they point to before writing their own bytes, because every add
 * writes at the same pending position. isWellFormed re-parses the committed bytes to check tags,
 * UTF-8 encoding and cross-references.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.util.BitVector;
import com.drabenix.util.UnsyncByteBuffer;

public class ConstantPool
{
	/**
	 * Committed entries occupy bytes 0 to m_poolSize - 1; bytes beyond that are scratch space for
	 * the entry being added.
	 */
	private byte [] m_pool;
	private int m_poolSize;
	/**
	 * Hash buckets chained through m_next, used to find an entry with identical bytes; m_viewSize
	 * is the last index handed out.
	 */
	private PoolEntry [] m_view;
	private short m_viewSize;
		
	/**
	 * Records where one committed entry lies in m_pool, its index and its masked hash, and links
	 * to the next entry of the same bucket.
	 */
	protected class PoolEntry
	{
		private final int m_hash;
		private final int m_length;
		private final int m_offset;
		private final short m_index;
		private PoolEntry m_next;
		
		private PoolEntry (final int hash, final short index, final int offset, final int length)
		{
			m_hash = hash;
			m_index = index;
			m_offset = offset;
			m_length = length;
		}
		
		/**
		 * Compares this entry's stored bytes with the pending bytes at m_poolSize, from the last
		 * byte backwards, once length and hash match; it must be called after the candidate bytes
		 * are written.
		 */
		private boolean equals (final int hash, final int length)
		{
			if (length == m_length && hash == m_hash)
			{
				int myEnd = m_offset + length;
				int otherEnd = m_poolSize + length;
				while (m_offset < myEnd)
					if (m_pool [--myEnd] != m_pool [--otherEnd])
						return false;
				return true;
			}
			return false;
		}
	}
	
	/**
	 * The pool grows by at least DEFAULT_POOL_SIZE bytes and the table by DEFAULT_VIEW_SIZE
	 * buckets at a time.
	 */
	private static final int DEFAULT_POOL_SIZE = 0x1000;
	private static final short DEFAULT_VIEW_SIZE = 67;
	
	/**
	 * Class-file tag bytes, written as the first byte of each entry.
	 */
	private static final byte CONSTANT_CLASS = 7;
	private static final byte CONSTANT_FIELDREF = 9;
	private static final byte CONSTANT_METHODREF = 10;
	private static final byte CONSTANT_INTERFACEMETHODREF = 11;
	private static final byte CONSTANT_STRING = 8;
	protected static final byte CONSTANT_INTEGER = 3;
	protected static final byte CONSTANT_FLOAT = 4;
	protected static final byte CONSTANT_LONG = 5;
	protected static final int CONSTANT_DOUBLE = 6;
	protected static final int CONSTANT_NAMEANDTYPE = 12;
	private static final int CONSTANT_UTF8 = 1;
	
	/**
	 * Two-byte form of U+0000 in the modified UTF-8 of class files, so no data byte is ever zero.
	 */
	private static final byte MSB_NULL_UTF8 = (byte)0xC0;
	private static final byte LSB_NULL_UTF8 = (byte)0x80;
	
	/**
	 * Starts empty; the first committed entry gets index 1 because verify pre-increments
	 * m_viewSize.
	 */
	protected ConstantPool ()
	{
		m_pool = new byte [DEFAULT_POOL_SIZE];
		m_view = new PoolEntry [DEFAULT_VIEW_SIZE];
		m_poolSize = 0;
		m_viewSize = 0;
	}
	
	public short addClass (final CharSequence name) throws ConstantSizeExceededException
	{
		assert name != null : "ConstantPool::addClass(): className is null!";
		return addCharStr (name, CONSTANT_CLASS);
	}
	
	public short addClass (final ClassInfo classInfo) throws ConstantSizeExceededException
	{
		return addClass (classInfo.getInternalForm ());
	}
	
	/**
	 * classRef must be an index already in this pool; name and descriptor are pooled through
	 * addNameAndType.
	 */
	public short addFieldRef (final short classRef, final CharSequence fieldName, final CharSequence fieldDescriptor) throws ConstantSizeExceededException
	{
		return addReference (classRef, fieldName, fieldDescriptor, CONSTANT_FIELDREF);
	}
	
	public short addFieldRef (final short classRef, final FieldInfo fieldInfo) throws ConstantSizeExceededException
	{
		return addReference (classRef, fieldInfo.getName (), fieldInfo.getDescriptor (), CONSTANT_FIELDREF);
	}
	
	public short addMethodRef (final short classRef, final CharSequence methodName, final CharSequence methodDescriptor) throws ConstantSizeExceededException
	{
		return addReference (classRef, methodName, methodDescriptor, CONSTANT_METHODREF);
	}
	
	public short addMethodRef (final short classRef, final MethodInfo methodInfo) throws ConstantSizeExceededException
	{
		return addReference (classRef, methodInfo.getName (), methodInfo.getDescriptor (), CONSTANT_METHODREF);
	}
	
	public short addInterfaceMethodRef (final short classRef, final CharSequence methodName, final CharSequence methodDescriptor) throws ConstantSizeExceededException
	{
		return addReference (classRef, methodName, methodDescriptor, CONSTANT_INTERFACEMETHODREF);
	}
	
	public short addInterfaceMethodRef (final short classRef, final MethodInfo methodInfo) throws ConstantSizeExceededException
	{
		return addReference (classRef, methodInfo.getName (), methodInfo.getDescriptor (), CONSTANT_INTERFACEMETHODREF);
	}
	
	public short addString (final CharSequence string) throws ConstantSizeExceededException
	{
		return addCharStr (string, CONSTANT_STRING);
	}
	
	/**
	 * Stores the tag and the value big-endian, e.g. 0x01020304 becomes 03 01 02 03 04; adding the
	 * same value again returns the first index.
	 */
	public short addInteger (final int integer)
	{
		ensureCapacity (5);
		m_pool [m_poolSize] = CONSTANT_INTEGER;
		m_pool [m_poolSize + 1] = (byte)(integer >>> 24);
		m_pool [m_poolSize + 2] = (byte)((integer >>> 16) & 0xFF);
		m_pool [m_poolSize + 3] = (byte)((integer >>> 8) & 0xFF);
		m_pool [m_poolSize + 4] = (byte)(integer & 0xFF);
		return verify (5).m_index;
	}
	
	public short addLong (final long value)
	{
		ensureCapacity (9);
		m_pool [m_poolSize] = CONSTANT_LONG;
		m_pool [m_poolSize + 1] = (byte)(value >>> 56L);
		m_pool [m_poolSize + 2] = (byte)((value >>> 48L) & 0xFFL);
		m_pool [m_poolSize + 3] = (byte)((value >>> 40L) & 0xFFL);
		m_pool [m_poolSize + 4] = (byte)((value >>> 32L) & 0xFFL);
		m_pool [m_poolSize + 5] = (byte)((value >>> 24L) & 0xFFL);
		m_pool [m_poolSize + 6] = (byte)((value >>> 16L) & 0xFFL);
		m_pool [m_poolSize + 7] = (byte)((value >>> 8L) & 0xFFL);
		m_pool [m_poolSize + 8] = (byte)(value & 0xFFL);
		// A new entry grows the index by two here, as the class-file format counts long constants
		// as two slots.
		final short countBefore = m_viewSize;
		final PoolEntry entry = verify (9);
		// verify increments m_viewSize only for a new entry, so an unchanged count means a
		// duplicate whose two slots are already reserved.
		if (m_viewSize != countBefore)
			++m_viewSize;
		return entry.m_index;
	}
	
	/**
	 * Both UTF-8 entries are committed before these five bytes are written, since each of them
	 * also writes at m_poolSize.
	 */
	public short addNameAndType (final CharSequence name, final CharSequence descriptor) throws ConstantSizeExceededException
	{
		final int nameIndex = addUTF8String (name);
		final int typeIndex = addUTF8String (descriptor);
		ensureCapacity (5);
		m_pool [m_poolSize] = CONSTANT_NAMEANDTYPE;
		appendShort (nameIndex, m_poolSize + 1, m_pool);
		appendShort (typeIndex, m_poolSize + 3, m_pool);
		return verify (5).m_index;
	}
	
	public short addUTF8String (final CharSequence string) throws ConstantSizeExceededException
	{
		final int length = string.length ();
		byte b;
		
		// Worst case is three bytes per char plus tag and two length bytes, 3 * length + 3; for
		// length 2 that reserves 9 bytes.
		ensureCapacity (((length + 1) << 1) + length + 1);
		int poolIndex = m_poolSize;
		m_pool[poolIndex] = CONSTANT_UTF8;
		// poolIndex now sits on the second length byte and each write pre-increments it, so the
		// first data byte lands at m_poolSize + 3.
		poolIndex += 2;
		for (int i = 0; i < length; ++i)
		{
			final char c = string.charAt (i);
			if (c < 0x80)
			{
				if (c == 0)
				{
					m_pool[++poolIndex] = MSB_NULL_UTF8;
					m_pool[++poolIndex] = LSB_NULL_UTF8;
				}
				else
					m_pool[++poolIndex] = (byte)c;
			}
			else if (c < 0x800)
			{
				b = (byte)(0xC0 | (c >> 6));
				m_pool[++poolIndex] = b;
				b = (byte)(0x80 | (c & 0x3F));
				m_pool[++poolIndex] = b;
			}
			else
			{
				b = (byte)(0xE0 | (c >> 12));
				m_pool[++poolIndex] = b;
				b = (byte)(0x80 | ((c & 0xFC0) >> 6));
				m_pool[++poolIndex] = b;
				b = (byte)(0x80 | (c & 0x3F));
				m_pool[++poolIndex] = b;
			}
		}
		// Counts data bytes; for "a" poolIndex ends at m_poolSize + 3, giving 1, and verify gets 1
		// + 3 = 4.
		final int actualLength = poolIndex - m_poolSize - 2;
		// Thrown before verify, so m_poolSize is unchanged and the partly written bytes are
		// abandoned.
		if (actualLength > 0xFFFF)
			throw new ConstantSizeExceededException (string);
		appendShort (actualLength, m_poolSize + 1, m_pool);
		return verify (poolIndex - m_poolSize + 1).m_index;
	}
	
	public int getPoolSize ()
	{
		return m_poolSize;
	}
	
	/**
	 * Highest index assigned so far, counting the second slot of each new long.
	 */
	public short getPoolCount ()
	{
		return m_viewSize;
	}
	
	/**
	 * Returns the internal array itself; bytes from getPoolSize onward are not part of the pool.
	 */
	public byte [] getPool ()
	{
		return m_pool;
	}
	
	/**
	 * Builds one standalone UTF-8 entry with the same encoding as addUTF8String, outside any pool,
	 * patching the length in after all chars are appended.
	 */
	public static byte[] createUTF8Info (final CharSequence charSequence)
	{
		assert charSequence != null : "ConstantPool::createUTF8Info(): charSequence is null.";
		final int length = charSequence.length ();
		final UnsyncByteBuffer buffer = new UnsyncByteBuffer ();
		int actualLength = 0;
		
		buffer.append ((byte)CONSTANT_UTF8);
		buffer.append ((byte)0);
		buffer.append ((byte)0);
		for (int i = 0; i < length; ++i)
		{
			final char next = charSequence.charAt (i);
			if (next < 0x80)
			{
				if (next == 0)
				{
					buffer.append (MSB_NULL_UTF8);
					buffer.append (LSB_NULL_UTF8);
					++actualLength;
				}
				else
					buffer.append ((byte)next);
			}
			else if (next < 0x800)
			{
				buffer.append ((byte)(0xC0 | (next >> 6)));
				// '?' is 0x3F, so this keeps the low six bits.
				buffer.append ((byte)(0x80 | (next & '?')));
				++actualLength;
			}
			else
			{
				buffer.append ((byte)(0xE0 | (next >> 12)));
				buffer.append ((byte)(0x80 | ((next & 0xFC0) >> 6)));
				buffer.append ((byte)(0x80 | (next & '?')));
				actualLength += 2;
			}
			// One byte per char plus the extras added above: a null or two-byte char counts 2, a
			// three-byte char 3.
			++actualLength;
		}
		final byte [] bytes = buffer.copyBytes ();
		bytes[1] = (byte)(actualLength >> 8);
		bytes[2] = (byte)(actualLength & 0xFF);
		return bytes;
	}
	
	/**
	 * Class and string entries hold just a two-byte index to a UTF-8 entry, which is committed
	 * first so its index is known and its bytes are not overwritten.
	 */
	private short addCharStr (final CharSequence string, final byte type) throws ConstantSizeExceededException
	{
		final int nameIndex = addUTF8String (string);
		
		ensureCapacity (3);
		m_pool [m_poolSize] = type;
		assert nameIndex >= 0 : "ConstantPool::addCharStr(): nameIndex is negative.";
		appendShort (nameIndex, m_poolSize + 1, m_pool);
		return verify(3).m_index;
	}
	
	/**
	 * Tag, class index, then name-and-type index, five bytes in all.
	 */
	private short addReference (final short classRef, final CharSequence name, final CharSequence descriptor, final byte type) throws ConstantSizeExceededException
	{
		final int nameNTypeRef = addNameAndType (name, descriptor);
		ensureCapacity (5);
		m_pool [m_poolSize] = type;
		appendShort (classRef, m_poolSize + 1, m_pool);
		appendShort (nameNTypeRef, m_poolSize + 3, m_pool);
		return verify (5).m_index;
	}
	
	// hashes up to four bytes near the end of the pending entry
	private int hash (final int length)
	{
		int current = m_poolSize;
		
		// For length 6 or more it reads the four bytes ending one before the last, e.g. offsets 4
		// to 7 of a 9-byte long entry; lengths 4 and 5 read offsets 0 to 3; shorter entries read
		// all their bytes.
		if (length >= 6)
			current += length - 5;
		else if (length > 3)
			;
		else
		{
			switch (length)
			{
				case 0:
					return 0;
				
				case 1:
					return m_pool[current];
				
				case 2:
					return m_pool[current] | (m_pool[++current] << 8);
				
				case 3:
					return m_pool[current] | (m_pool[++current] << 8) | (m_pool[++current] << 16);
			}
		}
		return m_pool[current] | (m_pool[++current] << 8) | (m_pool[++current] << 16) | (m_pool[++current] << 24);
	}
	
	private PoolEntry verify (final int length)
	{
		// Bytes are sign-extended when combined, so the raw hash can be negative; masking the sign
		// bit keeps the bucket index non-negative.
		final int hashValue = hash (length) & 0x7FFFFFFF;
		final short hashIndex = (short)(hashValue % m_view.length);
		
		PoolEntry old;
		// old trails current so that, without a match, it is the chain's tail, or null for an
		// empty bucket.
		PoolEntry current = old = m_view[hashIndex];
		while (current != null)
		{
			if (current.equals (hashValue, length))
				return current;
			current = (old = current).m_next;
		}
		// Pre-incrementing starts indices at 1; advancing m_poolSize commits the bytes.
		final PoolEntry newEntry = new PoolEntry (hashValue, ++m_viewSize, m_poolSize, length);
		if (old == null)
			m_view[hashIndex] = newEntry;
		else
			old.m_next = newEntry;
		m_poolSize += length;
		return newEntry;
	}
	
	/**
	 * Must run before pending bytes are written, since only the committed m_poolSize bytes are
	 * copied into a larger array.
	 */
	private void ensureCapacity (final int toAdd)
	{
		if ((m_poolSize + toAdd) > m_pool.length)
		{
			// E.g. with 4090 used and 9 to add, max(4100, 8186) gives 8186 bytes.
			final int capacity = Math.max (m_poolSize + toAdd + 1, m_poolSize + DEFAULT_POOL_SIZE);
			final byte [] newPool = new byte [capacity];
			System.arraycopy (m_pool, 0, newPool, 0, m_poolSize);
			m_pool = newPool;
		}
		final short viewCapacity = (short)m_view.length;
		// Once the entry count reaches the bucket count, the table gains DEFAULT_VIEW_SIZE buckets
		// and every entry is rehashed, e.g. the add after 67 entries builds 134 buckets.
		if (m_viewSize >= viewCapacity)
		{
			final PoolEntry [] newTable = new PoolEntry [viewCapacity + DEFAULT_VIEW_SIZE];
			
			for (int i = 0; i < viewCapacity; ++i)
			{
				PoolEntry current = m_view[i];
				while (current != null)
				{
					final PoolEntry tmp = moveEntry (current, newTable);
					// A null result means the moved entry was its chain's last, and its cleared
					// m_next then ends the loop.
					if (tmp != null)
						current = tmp;
					else
						current = current.m_next;
				}
			}
			m_view = newTable;
		}
	}
	
	/**
	 * Appends entry to the tail of its bucket in entries, detaches it from its old chain, and
	 * returns its former successor; m_hash is already non-negative.
	 */
	private PoolEntry moveEntry (final PoolEntry entry, final PoolEntry [] entries)
	{
		final int hashIndex = entry.m_hash % entries.length;
		PoolEntry current = entries[hashIndex];
		
		if (current != null)
		{
			while (current.m_next != null)
				current = current.m_next;
			current.m_next = entry;
		}
		else
		{
			entries[hashIndex] = entry;
		}
		current = entry.m_next;
		entry.m_next = null;
		return current;
	}
	
	/**
	 * Writes the low 16 bits big-endian, e.g. 0x1234 gives 12 34; higher bits are dropped.
	 */
	public static void appendShort (final int s, final int poolIndex, final byte [] pool)
	{
		pool[poolIndex] = (byte)(s >> 8);
		pool[poolIndex + 1] = (byte)(s & 0xFF);
	}
	
	/**
	 * Walks the committed bytes entry by entry with a 1-based index; each plain set marks indices
	 * holding a kind, each verify set indices referenced as that kind. An unknown tag or bad UTF-8
	 * returns false even when checkReferences is false.
	 */
	public boolean isWellFormed (final boolean checkReferences)
	{
		final BitVector classes = new BitVector ();
		final BitVector nameAndTypes = new BitVector ();
		final BitVector strings = new BitVector ();
		final BitVector verifyClasses = new BitVector ();
		final BitVector verifyNameAndTypes = new BitVector ();
		final BitVector verifyStrings = new BitVector ();
		int index = 1;
		for (int i = 0; i < m_poolSize; ++i)
		{
			final byte next = m_pool[i];
			
			switch (next)
			{
				case CONSTANT_CLASS:
					// Reads a big-endian two-byte index, advancing i past both bytes.
					verifyStrings.set (m_pool[++i] << 8 | (m_pool[++i] & 0xFF));
					classes.set (index);
					break;
				
				case CONSTANT_FIELDREF:
				case CONSTANT_INTERFACEMETHODREF:
				case CONSTANT_METHODREF:
					verifyClasses.set (m_pool[++i] << 8 | (m_pool[++i] & 0xFF));
					verifyNameAndTypes.set (m_pool[++i] << 8 | (m_pool[++i] & 0xFF));
					break;
				
				case CONSTANT_NAMEANDTYPE:
					verifyStrings.set (m_pool[++i] << 8 | (m_pool[++i] & 0xFF));
					verifyStrings.set (m_pool[++i] << 8 | (m_pool[++i] & 0xFF));
					nameAndTypes.set (index);
					break;
				
				case CONSTANT_UTF8:
					final int length = m_pool[++i] << 8 | (m_pool[++i] & 0xFF);
					// i points at the second length byte, so j = 1 addresses the first data byte.
					for (int j = 1; j <= length; ++j)
					{
						final byte first = m_pool[j + i];
						// A lead with the top three bits set needs two 10xxxxxx bytes, a 110 lead
						// one; any other byte with the high bit set is rejected.
						if ((first & 0xE0) == 0xE0)
						{
							final byte second = m_pool[++j + i];
							final byte third = m_pool[++j + i];
							if (((second & 0xC0) != 0x80) || ((third & 0xC0) != 0x80))
								return false;
						}
						else if ((first & 0xE0) == 0xC0)
						{
							final byte second = m_pool[++j + i];
							if ((second & 0xC0) != 0x80)
								return false;
						}
						else if ((first & 0x80) != 0)
						{
							return false;
						}
					}
					// Skips the data; the loop's ++i lands on the next tag.
					i += length;
					strings.set (index);
					break;
				
				case CONSTANT_INTEGER:
				case CONSTANT_FLOAT:
					i += 4;
					break;
				
				case CONSTANT_DOUBLE:
				case CONSTANT_LONG:
					// Eight data bytes, and the entry takes two indices, matching addLong.
					i += 8;
					++index;
					break;
				
				case CONSTANT_STRING:
					verifyStrings.set (m_pool[++i] << 8 | (m_pool[++i] & 0xFF));
					break;
				
				default:
					System.err.println ("Unrecognized constant type.");
					return false;
			}
			++index;
		}
		// The union equals the defined set only when every referenced index is defined as the
		// right kind.
		final boolean isStringsOK = strings.union (verifyStrings).equals (strings);
		final boolean isClassesOK = classes.union (verifyClasses).equals (classes);
		final boolean isNameAndTypesOK = nameAndTypes.union (verifyNameAndTypes).equals (nameAndTypes);
		return !checkReferences || (isStringsOK && isClassesOK && isNameAndTypesOK);
	}
}
