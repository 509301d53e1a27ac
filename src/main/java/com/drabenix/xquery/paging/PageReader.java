package com.drabenix.xquery.paging;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;

/**
 * Reads the data of a list of pages as one stream.
 */
public interface PageReader {

	/**
	 * Reads one byte, or returns -1 at the end.
	 */
	int read() throws IOException;

	/**
	 * Reads into the whole array.
	 *
	 * @return The number of bytes read, or -1 at the end.
	 */
	int read(byte[] buffer) throws IOException;

	/**
	 * Reads into a part of the array.
	 *
	 * @return The number of bytes read, or -1 at the end.
	 */
	int read(byte[] buffer, int offset, int length) throws IOException;

	/**
	 * Reads a big-endian short.
	 */
	short readShort() throws IOException;

	/**
	 * Reads a big-endian int.
	 */
	int readInt() throws IOException;

	/**
	 * Reads a big-endian long.
	 */
	long readLong() throws IOException;

	/**
	 * Reads a string written by <code>PageWriter.write(CharSequence)</code>.
	 */
	CharArrayReference readString() throws IOException;

	/**
	 * Tells whether more data can be read.
	 */
	boolean isDataAvailable() throws IOException;

	/**
	 * Skips the given number of bytes.
	 */
	void skip(int count) throws IOException;

	/**
	 * Closes the reader.
	 */
	void close() throws IOException;

	/**
	 * Goes back to the start of the data.
	 */
	void reset() throws IOException;
}
