package com.drabenix.xquery.streaming.parser.xml;

import com.drabenix.error.TLException;
import com.drabenix.parser.XMLParser;
import com.drabenix.parser.semtex.NullOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.Parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * <code>XMLParserStub</code> wraps an <code>XMLParser</code> as a streaming <code>Parser</code>.
 *
 */
public class XMLParserStub implements Parser {


	/**
	 * Construct an <code>XMLParserStub</code> object.
	 */
	XMLParserStub(final QueryRuntime queryRuntime) {
		// The wrapped parser starts out with a null sink. The real target and stream are set on
		// each parse call.
		m_xmlParser=new XMLParser(NullOutputSequence.getInstance(), queryRuntime);
	}


	/**
	 * @see com.drabenix.xquery.streaming.Parser#isReusable()
	 */
	public final boolean isReusable() {
		return true;
	}


	/**
	 * @see com.drabenix.xquery.streaming.Parser#parse(QueryRuntime, OutputSequence, InputStream)
	 */
	public final void parse(final QueryRuntime queryRuntime, final OutputSequence outputSequence, final InputStream input) throws IOException, TLException {
		// The context, target and stream are all reset on every call, so the next parse does not
		// reuse state from the last one.
		m_xmlParser.setParserContext(queryRuntime);
		m_xmlParser.setOutputSequence(outputSequence);
		m_xmlParser.setStream(input);
		try {
			m_xmlParser.parse();
        } catch (final IOException exception) {
            // I/O and TL exceptions are rethrown unchanged.
            throw exception;
        } catch (final TLException exception) {
            throw exception;
		} catch (final Exception exception) {
			// Any other exception trips the assert only when assertions are enabled. Otherwise
			// it is rethrown as an unchecked exception.
			assert false;
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			}
			throw new IllegalStateException(exception);
		}
	}


    //#############################################################################
    /** The XMLParser object. */
    private final XMLParser m_xmlParser;
    //#############################################################################


} // XMLParserStub
