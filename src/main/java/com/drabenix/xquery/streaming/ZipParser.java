package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.parser.XMLParser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The <code>ZipParser</code> is a composite parser used to parse zip files.
 * 
 */
public class ZipParser implements CompositeParser
{
	    /*
	     * private members
	     */

	/**
	 * The underlying input stream the <code>ZipInputStream</code> reads from.
	 */
	private InputStream m_inputStream;


	/**
	 * The current <code>ZipInputStream</code>.
	 */
	private ZipInputStream m_zipInputStream;

	/**
	 * The current <code>ZipEntry</code>.
	 */
	private ZipEntry m_zipEntry;

	/**
	 * The active subparser.
	 * This parser is shared between calls to parse().
	 */
	private XMLParser m_xmlParser;

	/**
	 * The associated collection URI.
	 */
	private final CharArrayReference m_collectionURI;

	/**
	 * The document URI.
	 */
	private final UnsyncStringBuffer m_documentURI;


	    /*
	     * creation
	     */

	/**
	 * Constructs a <code>ZipParser</code>
	 * @param collectionURI the associated collection URI.
	 */
	public ZipParser(CharArrayReference collectionURI)
	{
	    super();
	    assert collectionURI != null : "ZipParser(): collectionURI is null.";

	    m_collectionURI = collectionURI;
	    m_documentURI = new UnsyncStringBuffer(collectionURI.length()).append(collectionURI);
	}


	    /*
	     * public interface
	     */


	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.Parser#isReusable()
	 */
	public final boolean isReusable() {
		// the ZipParser is not reusable
		return false;
	}



	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.Parser#parse(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.io.OutputSequence, java.io.InputStream)
	 */
	public final void parse(QueryRuntime contextRuntime,
			OutputSequence outputSequence,
			InputStream inputStream) throws IOException, TLException {

		// m_xmlParser is reused across calls to parse().
		// If it hasn't been created yet, allocate it.
		if(m_xmlParser == null) {
			// Created on the first call with its output sequence and runtime; later calls only
			// swap the stream and output sequence.
			m_xmlParser = new XMLParser(outputSequence,contextRuntime);
			m_xmlParser.suppressSetComplete(true);
		}

		// parse() must read the same stream last passed to next(); m_zipInputStream wraps it.
		assert inputStream == m_inputStream : "ZipParser::parse(): inconsistent streams.";

		try {
			assert m_zipInputStream != null : "ZipParser::parse(): m_zipInputStream is null.";
			assert m_zipEntry != null : "ZipParser::parse(): m_zipEntry is null.";

			// install stream
			m_xmlParser.setStream(m_zipInputStream);

			// install output sequence
			m_xmlParser.setOutputSequence(outputSequence);

			// the document keeps its own URI: next() rewrites m_documentURI for the next entry
			m_xmlParser.setDocumentURI(m_documentURI.copy(true));

			// parse
			m_xmlParser.parse();
		} catch (Exception exception) {
			// Any failure, including TLException, is wrapped as a stream error.
			throw QueryIOException.streamError(exception);
		} finally {
			// next() sets m_zipEntry, so a null entry here means there were no entries left; the
			// zip stream is then closed.
			if(m_zipEntry == null) {
				m_zipInputStream.close();
				m_zipInputStream = null;
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.Parser#getDocumentURI()
	 */
	public final CharArrayReference getDocumentURI() {
		return m_documentURI;
	}


	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.CompositeParser#next(java.io.InputStream, boolean)
	 */
	public final boolean next(InputStream inputStream, boolean first)
			throws IOException, TLException {

		// clean up previous input stream if a new one is provided.
		if(first) {
			// A new outer stream replaces the old one, so the previous zip wrapper is closed; the
			// field is cleared even if close throws.
			if(m_zipInputStream != null) {
				try {
					m_zipInputStream.close();
				} finally {
					m_zipInputStream = null;
				}
			}
			m_inputStream = inputStream;
			m_zipInputStream = new ZipInputStream(inputStream);
		}

		assert m_inputStream == inputStream : "ZipParser::next(): inconsistent streams.";

		m_zipEntry = getNextEntry();
		if(m_zipEntry != null) {
			updateDocumentURI();
			return true;
		}
		return false;
	}



	    /*
	     * private methods
	     */


	/**
	 * Updates the document URI by appending the name of the current ZIP entry.
	 */
	private final void updateDocumentURI() {
		assert m_zipEntry != null : "ZipParser::updateDocumentURI(): m_zipEntry is null.";
		// Trims back to the collection URI prefix before appending the entry, e.g. "c.zip#a.xml"
		// becomes "c.zip" then "c.zip#b.xml".
		m_documentURI.deleteLast(m_documentURI.length() - m_collectionURI.length());
		m_documentURI.append('#');
		m_documentURI.append(m_zipEntry.getName());
	}


	/**
	 * Advance to the next entry that is not a directory.
	 * 
	 * @return the <code>ZipEntry</code> found or <code>null</code>.
	 * @throws IOException if an I/O error has occurred
	 */
	private final ZipEntry getNextEntry()
	throws IOException {

		assert m_zipInputStream != null : "ZipParser::getNextEntry(): m_zipInputStream is null.";

		ZipEntry zipEntry = m_zipInputStream.getNextEntry();
		while(zipEntry != null) {
			// Directory entries carry no content to parse and are skipped; null means the archive
			// is exhausted.
			if ( zipEntry.isDirectory() ) {
				zipEntry = m_zipInputStream.getNextEntry();
			}
			else {
				break;
			}
		}
		return zipEntry;
	}

}
