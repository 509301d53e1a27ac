package com.drabenix.xquery.codegen;

/**
 * A growable big-endian byte buffer for JVM code and class-file structures, with a stack of
 * pending forward branches.
 * <p>
 * A forward branch is written as its opcode followed by <code>leap()</code>, which reserves the
 * two offset bytes and returns their position. <code>land(at)</code> later fills them with the
 * distance from the opcode (the byte before the placeholder) to the current end of the code;
 * <code>land()</code> closes the most recent branch not yet landed.
 */
public class ByteCodeOutputStream {

	/**
	 * The capacity used when none is given.
	 */
	private static final int DEFAULT_CAPACITY = 256;

	/**
	 * The bytes written so far.
	 */
	private byte[] m_buffer;

	/**
	 * The number of bytes written.
	 */
	private int m_size;

	/**
	 * The positions of the branch placeholders not yet landed, most recent on top.
	 */
	private int[] m_leaps = new int[16];

	/**
	 * The number of pending branches.
	 */
	private int m_leapCount;

	/**
	 * Creates an empty <code>ByteCodeOutputStream</code>.
	 */
	public ByteCodeOutputStream() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * Creates an empty <code>ByteCodeOutputStream</code> with the given initial capacity.
	 *
	 * @param capacity The initial capacity in bytes.
	 */
	public ByteCodeOutputStream(final int capacity) {
		// A zero or negative capacity becomes 1, since an array of negative size cannot be
		// created.
		m_buffer = new byte[capacity > 0 ? capacity : 1];
	}

	/**
	 * Makes room for <code>count</code> more bytes.
	 */
	private final void ensure(final int count) {
		if (m_size + count > m_buffer.length) {
			// Doubling keeps growth amortised. Appending 600 bytes to a full 256-byte buffer gives
			// 512, which is too small, so the exact need of 856 is used.
			int capacity = m_buffer.length << 1;
			if (capacity < m_size + count) {
				capacity = m_size + count;
			}
			final byte[] buffer = new byte[capacity];
			System.arraycopy(m_buffer, 0, buffer, 0, m_size);
			m_buffer = buffer;
		}
	}

	/**
	 * Appends the low byte of <code>b</code>.
	 */
	public final void write(final int b) {
		ensure(1);
		m_buffer[m_size++] = (byte) b;
	}

	/**
	 * Appends all of <code>b</code>.
	 */
	public final void write(final byte[] b) {
		write(b, 0, b.length);
	}

	/**
	 * Appends <code>length</code> bytes of <code>b</code> from <code>offset</code>.
	 */
	public final void write(final byte[] b, final int offset, final int length) {
		assert b != null : "ByteCodeOutputStream::write(): b is null.";
		ensure(length);
		System.arraycopy(b, offset, m_buffer, m_size, length);
		m_size += length;
	}

	/**
	 * Appends a big-endian u2.
	 */
	public final void appendShort(final int value) {
		ensure(2);
		// The cast keeps only the low 8 bits, so 0x1234 is written as 0x12 then 0x34. Negative
		// values come out in two's complement.
		m_buffer[m_size++] = (byte) (value >> 8);
		m_buffer[m_size++] = (byte) value;
	}

	/**
	 * Appends a big-endian u4.
	 */
	public final void appendInteger(final int value) {
		ensure(4);
		m_buffer[m_size++] = (byte) (value >> 24);
		m_buffer[m_size++] = (byte) (value >> 16);
		m_buffer[m_size++] = (byte) (value >> 8);
		m_buffer[m_size++] = (byte) value;
	}

	/**
	 * Returns the number of bytes written.
	 */
	public final int size() {
		return m_size;
	}

	/**
	 * Returns a copy of the bytes written.
	 */
	public final byte[] toByteArray() {
		// The copy is cut to m_size, and later writes do not change it.
		final byte[] result = new byte[m_size];
		System.arraycopy(m_buffer, 0, result, 0, m_size);
		return result;
	}

	/**
	 * Empties the buffer and forgets the pending branches.
	 */
	public final void reset() {
		m_size = 0;
		// The capacity is kept. Old bytes stay in the array but lie beyond m_size and are
		// overwritten by later writes.
		m_leapCount = 0;
	}

	/**
	 * Reserves the two offset bytes of the forward branch whose opcode was just written.
	 *
	 * @return The position of the placeholder, always greater than 0.
	 */
	public final int leap() {
		final int at = m_size;
		// land() measures from at - 1, the opcode byte, so a placeholder at position 0 would have
		// no opcode before it.
		assert at > 0 : "ByteCodeOutputStream::leap(): no branch opcode precedes the placeholder.";
		// Zero holds the offset until land() fills it in.
		appendShort(0);
		// The stack of pending branches doubles when full, so any depth of nesting fits.
		if (m_leapCount == m_leaps.length) {
			final int[] leaps = new int[m_leapCount << 1];
			System.arraycopy(m_leaps, 0, leaps, 0, m_leapCount);
			m_leaps = leaps;
		}
		m_leaps[m_leapCount++] = at;
		return at;
	}

	/**
	 * Lands the forward branch whose placeholder is at <code>at</code> on the current end of the
	 * code.
	 *
	 * @param at A position returned by <code>leap()</code>.
	 */
	public final void land(final int at) {
		// JVM branch offsets count from the branch opcode. With the opcode at 10, the placeholder
		// at 11 and the code ending at 20, the offset is 10. The assert rejects anything beyond
		// the signed 16-bit range of -32768 to 32767.
		final int offset = m_size - (at - 1);
		assert offset == (short) offset : "ByteCodeOutputStream::land(): branch offset does not fit in 16 bits.";
		m_buffer[at] = (byte) (offset >> 8);
		m_buffer[at + 1] = (byte) offset;
		// Forget the placeholder; it is normally on top of the stack.
		for (int i = m_leapCount - 1; i >= 0; i--) {
			if (m_leaps[i] == at) {
				// Closing the gap keeps the order, so land() still picks the most recent branch
				// left. A position that is not pending still gets its bytes written and leaves the
				// stack unchanged.
				System.arraycopy(m_leaps, i + 1, m_leaps, i, m_leapCount - i - 1);
				m_leapCount--;
				break;
			}
		}
	}

	/**
	 * Lands the most recent forward branch not yet landed.
	 */
	public final void land() {
		assert m_leapCount > 0 : "ByteCodeOutputStream::land(): no pending branch.";
		land(m_leaps[m_leapCount - 1]);
	}

	/**
	 * Overwrites the big-endian u4 at <code>at</code>.
	 */
	public final void replace(final int at, final int value) {
		m_buffer[at] = (byte) (value >> 24);
		m_buffer[at + 1] = (byte) (value >> 16);
		m_buffer[at + 2] = (byte) (value >> 8);
		m_buffer[at + 3] = (byte) value;
	}

	/**
	 * Reads the big-endian u4 at <code>at</code>.
	 */
	public final int retrieveInteger(final int at) {
		// The mask of 255 undoes the sign extension of byte. Without it a byte of 0x80 would set
		// all the higher bits.
		return ((m_buffer[at] & 255) << 24)
			| ((m_buffer[at + 1] & 255) << 16)
			| ((m_buffer[at + 2] & 255) << 8)
			| (m_buffer[at + 3] & 255);
	}

	/**
	 * Returns the (signed) byte at <code>at</code>.
	 */
	public final byte peek(final int at) {
		return m_buffer[at];
	}

	/**
	 * Overwrites <code>length</code> bytes at <code>at</code> with bytes of <code>source</code>
	 * from <code>sourceOffset</code>.
	 */
	public final void replaceChunk(final int at, final int length, final byte[] source, final int sourceOffset) {
		// Only the bytes already written can be overwritten. The buffer never grows here.
		assert at + length <= m_size : "ByteCodeOutputStream::replaceChunk(): chunk is past the end.";
		System.arraycopy(source, sourceOffset, m_buffer, at, length);
	}

	/**
	 * Writes <code>invokevirtual</code>.
	 *
	 * @param methodRef The constant-pool index of the method.
	 */
	public final void invokeVirtual(final int methodRef) {
		write(ByteCode.INVOKEVIRTUAL);
		appendShort(methodRef);
	}

	/**
	 * Writes <code>invokespecial</code>.
	 *
	 * @param methodRef The constant-pool index of the method.
	 */
	public final void invokeSpecial(final int methodRef) {
		write(ByteCode.INVOKESPECIAL);
		appendShort(methodRef);
	}

	/**
	 * Writes <code>invokestatic</code>.
	 *
	 * @param methodRef The constant-pool index of the method.
	 */
	public final void invokeStatic(final int methodRef) {
		write(ByteCode.INVOKESTATIC);
		appendShort(methodRef);
	}

	/**
	 * Writes <code>invokeinterface</code>.
	 *
	 * @param methodRef The constant-pool index of the interface method.
	 * @param argumentCount The number of argument words, without the receiver.
	 */
	public final void invokeInterface(final int methodRef, final int argumentCount) {
		write(ByteCode.INVOKEINTERFACE);
		appendShort(methodRef);
		// The count operand includes the receiver. The zero byte that follows is required by the
		// JVM format. Long and double arguments count as two words each.
		write(argumentCount + 1);
		write(0);
	}

	/**
	 * Writes <code>checkcast</code>.
	 *
	 * @param classRef The constant-pool index of the class.
	 */
	public final void checkCast(final int classRef) {
		write(ByteCode.CHECKCAST);
		appendShort(classRef);
	}

	/**
	 * Writes <code>getstatic</code>.
	 *
	 * @param fieldRef The constant-pool index of the field.
	 */
	public final void getStatic(final int fieldRef) {
		write(ByteCode.GETSTATIC);
		appendShort(fieldRef);
	}

	/**
	 * Writes <code>iinc</code>, in its <code>wide</code> form when the local or the increment
	 * does not fit in a byte.
	 *
	 * @param local The index of the int local.
	 * @param delta The increment.
	 */
	public final void increment(final int local, final int delta) {
		// A byte holds -128 to 127, so an increment of 200, or a local above 255, needs the wide
		// form with a u2 index and an s2 increment.
		if (local > 255 || delta != (byte) delta) {
			write(ByteCode.WIDE);
			write(ByteCode.IINC);
			appendShort(local);
			appendShort(delta);
		} else {
			write(ByteCode.IINC);
			write(local);
			write(delta);
		}
	}
}
