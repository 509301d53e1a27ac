package com.drabenix.xquery.dynamic.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.dynamic.AbstractOutputSequence;
import com.drabenix.xquery.io.InputSequence;

import java.io.InputStream;

/**
 * Takes a binary ("chunked") input sequence and presents an input stream.
 **/
public class ChunkedBinaryStream extends InputStream
{
	/**
	 * Constructs a ChunkedBinaryStream.
	 */
	public ChunkedBinaryStream()
	{
		// create the first chunk.
		//
		m_chunks[0] = new byte[CHUNK_SIZE];
	}

	/**
	 * Bytes available to be read.
	 */
	public final int available()
	{
		// Reports all unread bytes, not just those in the current chunk.
		return m_total;
	}

	/**
	 * Read the next byte of data from the input stream.
	 */
	public final int read()
	{
		// check if onto next chunk
		//
		if (m_readIndex == CHUNK_SIZE)
		{
			m_readIndex = 0;
			m_readChunkIndex++;
		}

		int read = -1;

		// if any remaining, decrement.
		//
		if (m_total > 0)
		{
			// read the value as an unsigned byte
			//
			read = m_chunks[m_readChunkIndex][m_readIndex] & 0xFF;

			// increment reader index.
			//
			m_readIndex++;

			// decrement total.
			//
			--m_total;
		}

		return read;
	}

	/**
	 * Read the next buffer of data.
	 */
	public final int read(byte[] buffer, int offset, int requestLength)
	{
		// check if onto next chunk
		//
		if (m_readIndex == CHUNK_SIZE)
		{
			m_readIndex = 0;
			m_readChunkIndex++;
		}

		// has to the smaller of the length of this buffer or the
		// total.
		//
		int copyLength = Math.min(requestLength, m_total);

		// decrement the total, since copying this much.
		//
		m_total -= copyLength;

		// are there more chunks after the current chunk.
		//
		if (m_readChunkIndex < m_writeChunkIndex)
		{
			// this is the space remaining in the current chunk.
			//
			int shift = CHUNK_SIZE - m_readIndex;

			// if shift is less than copyLength, then copy the remaining.
			//
			if (shift < copyLength)
			{
				// copy reminder of current chunk.
				//
				System.arraycopy(m_chunks[m_readChunkIndex], m_readIndex, buffer, offset, shift);

				// iterate over chunks until the copy length will be filled.
				//
				while (shift < copyLength)
				{
					m_readChunkIndex++;
					// Here m_readIndex holds the bytes still wanted, then is capped to one chunk.
					// After the final pass it is the offset in the last chunk read. Example: with
					// CHUNK_SIZE 8192, shift 100 and copyLength 300, 200 bytes come from the next
					// chunk and m_readIndex ends at 200.
					m_readIndex = copyLength - shift;

					// copy the min of the remaining or the chunk size.
					//
					int copy = Math.min(m_readIndex, CHUNK_SIZE);
					System.arraycopy(	m_chunks[m_readChunkIndex], 0,
							buffer, offset + shift, copy);

					// increment shift by the last copied.
					//
					shift += copy;
				}
			}
			else
			{
				// copy the requested length.
				//
				System.arraycopy(	m_chunks[m_readChunkIndex], m_readIndex,
						buffer, offset, copyLength);

				// increment since copied this much
				//
				m_readIndex += copyLength;
			}
		}
		else if (copyLength > 0)
		{
			// simply copy since this chunk has enough data.

			System.arraycopy(	m_chunks[m_readChunkIndex], m_readIndex,
					buffer, offset, copyLength);

			// bump read index for next read.
			//
			m_readIndex += copyLength;
		}

		// Zero bytes means end of stream, including a zero requestLength while data remains.
		return (copyLength == 0) ? -1 : copyLength;
	}

	/**
	 * Bind to the specified chunked input sequence.
	 */
	public final void bind(InputSequence sequence) throws TLException
	{
		// reset, written to by storeBinary.
		//
		writeReset();

		// Fills the chunks through the inner consumer. The read position and total are left as
		// they were, so a caller resets them first, as BinaryParserSequence does.
		sequence.storeAll(m_consumer, 0);
	}

	/**
	 * Resets both the write and the read positions.
	 */
	public final void reset()
	{
		// The write side is cleared first, so the total computed by readReset() is 0 until new
		// data is bound.
		writeReset();
		readReset();
	}

	/**
	 * Resets to have nothing, ready for bind.
	 */
	public final void writeReset()
	{
		// reset both.
		//
		m_writeChunkIndex = 0;
		// Chunk arrays are kept for reuse. Their old contents stay until overwritten.
		m_writeIndex = 0;
	}

	/**
	 * Resets the read position and recomputes the total.
	 */
	public final void readReset()
	{
		// reset both.
		//
		m_readChunkIndex = 0;
		m_readIndex = 0;
		resetTotal();
	}


	// ----------------------------------------------------------------------
	// Private methods
	// ----------------------------------------------------------------------
	private final void resetTotal()
	{
		if (m_writeChunkIndex == m_readChunkIndex)
		{
			// Example: writeIndex 500 and readIndex 100 in the same chunk leaves 400 bytes.
			m_total = m_writeIndex - m_readIndex;
		}
		else
		{
			// bytes remaining in first buffer to be read.
			//
			m_total = CHUNK_SIZE - m_readIndex;

			// bytes in last chunk (being written)
			//
			m_total += m_writeIndex;

			// add values for all buffer still to be read (excluding readChunkIndex and writeChunkIndex)
			//
			m_total += ((m_writeChunkIndex - m_readChunkIndex - 1) * CHUNK_SIZE);
		}
	}


	// ----------------------------------------------------------------------
	// Private class
	// ----------------------------------------------------------------------
	private final class ConsumerSequence extends AbstractOutputSequence
	{
		/**
		 * Stores the data to the receiving output sequence.
		 *
		 * @param contentType this can be an media type or
		 * 	  possibly a namespace URI.
		 * @param data byte array, must not be null.
		 * @param offset offset into data to read from.
		 * @param length the number of bytes to read.
		 * @param depth the relative depth for an output sequence.
		 * @param isComplete the last call (no more calls to storeBinary() on same value, ex QName, decoded
		 *			     or handed to a ParserSequence or PIParserSequence.
		 */
		public final void storeBinary(	CharArrayReference contentType,
						byte[] data, int offset, int length, int depth,
						boolean isComplete)
			throws TLException
		{
			// this is the remaining space in the current buffer against what will be written.
			//
			int remain = CHUNK_SIZE - m_writeIndex;

			// does the length of buffer exceed what the remaining will hold.
			//
			if (length > remain)
			{
				// fill the remain.
				//
				System.arraycopy(data, offset, m_chunks[m_writeChunkIndex], m_writeIndex, remain);

				// calculate the remaining.
				//
				int remaining = length - remain;

				// decrement the remaining until its filled
				//
				while (remaining > 0)
				{
					// increment the current chunk.
					//
					++m_writeChunkIndex;

					// check if its not created.
					//
					if (m_writeChunkIndex == m_chunks.length)
					{
						// grow the chunk array by 8 more slots.
						//
						byte[][] temp = new byte[m_writeChunkIndex + 8][];

						// copy into the new array.
						//
						System.arraycopy(m_chunks, 0, temp, 0, m_chunks.length);

						// reassign to new array.
						//
						m_chunks = temp;

						// create the chunk, old array will be garbage collected.
						//
						m_chunks[m_writeChunkIndex] = new byte[CHUNK_SIZE];
					}
					else if (m_chunks[m_writeChunkIndex] == null)
					{
						// create new buffer
						//
						m_chunks[m_writeChunkIndex] = new byte[CHUNK_SIZE];
					}

					// find minimum of remaining and chunk.
					//
					int copy = Math.min(remaining, CHUNK_SIZE);

					// now copy to the new chunk.
					//
					System.arraycopy(data, offset + length - remaining,
							m_chunks[m_writeChunkIndex], 0, copy);

					// adjust the write index.
					//
					m_writeIndex = copy;

					// decrement the bytes that got copied.
					//
					remaining -= copy;
				}
			}
			else
			{
				// The data fits in the current chunk, so it is copied straight in. Exactly filling
				// it leaves m_writeIndex at CHUNK_SIZE, and the next call moves to a new chunk.
				System.arraycopy(data, offset, m_chunks[m_writeChunkIndex], m_writeIndex,length);

				// bump the written index for the next data read.
				//
				m_writeIndex += length;
			}

			// add the length produced into the buffer.
			//
			m_total += length;
		}
	}

// -------------------------------------------------------------------------------
	// Private data
	// -------------------------------------------------------------------------------

	private final OutputSequence	m_consumer = new ConsumerSequence();
	/**
	 * Chunk arrays are grown 8 slots at a time and created only when first written.
	 */
	private byte[][]		m_chunks = new byte[8][];
	private int			m_writeChunkIndex;
	private int			m_writeIndex;
	private int			m_readChunkIndex;
	private int			m_readIndex;
	private int			m_total;
	/**
	 * Both reading and writing assume every chunk holds exactly this many bytes.
	 */
	private final static int 	CHUNK_SIZE = 8192;


}
