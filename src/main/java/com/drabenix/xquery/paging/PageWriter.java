package com.drabenix.xquery.paging;

import java.io.IOException;

/**
 * Writes data as one stream into a list of pages.
 */
public interface PageWriter {

	/**
	 * Writes one byte.
	 */
	void write(byte value) throws IOException;

	/**
	 * Writes the whole array.
	 */
	void write(byte[] buffer) throws IOException;

	/**
	 * Writes a part of the array.
	 */
	void write(byte[] buffer, int offset, int length) throws IOException;

	/**
	 * Writes a big-endian short.
	 */
	void write(short value) throws IOException;

	/**
	 * Writes a big-endian int.
	 */
	void write(int value) throws IOException;

	/**
	 * Writes a big-endian long.
	 */
	void write(long value) throws IOException;

	/**
	 * Writes a string, readable with <code>PageReader.readString()</code>.
	 */
	void write(CharSequence string) throws IOException;

	/**
	 * Closes the writer.
	 */
	void close() throws IOException;
}
