/*
 * Reads a byte stream as UTF-8 and stores it as the text of one document, pushed to the output
 * sequence in chunks. One buffer, wrapped once in a CharArraySequence, is refilled for every
 * chunk, and a closing storeText call flagged true follows the last chunk.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <code>PlainTextParser</code> parses plain text files, populating a text node.
 *
 */
class PlainTextParser implements Parser {


/**
 * Constructs a <code>PlainTextParser</code> object.
 */
PlainTextParser(final CharArrayReference uri) {
    m_uri=uri;
    // At most 2048 characters are read per pass; 5000 characters arrive as chunks of 2048, 2048
    // and 904.
    m_buffer=new char[2048];
    // Wraps the buffer once; each chunk only repositions this view over the part just filled.
    m_sequence=new CharArraySequence(m_buffer);
}


/**
 * @see Parser#isReusable()
 */
public final boolean isReusable() {
	return false;
}


/**
 * @see Parser#parse(QueryRuntime, OutputSequence, InputStream)
 */
public final void parse(final QueryRuntime queryRuntime, final OutputSequence outputSequence, final InputStream input) throws IOException, TLException {
	// The document is started before any read, so an empty stream still yields a document.
	outputSequence.storeDocument(m_uri);
    final InputStreamReader reader=new InputStreamReader(input, "UTF-8");
    // read returns -1 at end of stream, which ends the loop; otherwise it blocks until it has at
    // least one character.
    int len=reader.read(m_buffer);
    try {
        while (len>=0) {
            // Limits the view to the len characters just read, so on a short last chunk the
            // leftover characters of the previous one are not stored.
            m_sequence.reposition(0, len);
            outputSequence.storeText(m_sequence, 0, false);
            len=reader.read(m_buffer);
        }
    } finally {
        // In finally, so the closing call is made even when a later read or store throws.
        outputSequence.storeText(CharArrayReference.NULL_REFERENCE, 0, true);
    }
}


//#############################################################################
/** The document uri. */
private final CharArrayReference m_uri;

/** The buffer. */
private final char[] m_buffer;

/** The buffer sequence. */
private final CharArraySequence m_sequence;
//#############################################################################


} // PlainTextParser
