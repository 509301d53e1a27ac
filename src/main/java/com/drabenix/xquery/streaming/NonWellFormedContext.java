package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of the <code>ParserContext</code> interface that
 * does not pass on messages of type WellFormedException.  It simply
 * ignores them.  All other calls are delegated to the wrapped context.
 */

public class NonWellFormedContext
    implements ParserContext
{
    /**
     * All calls except the filtered messages go straight to this wrapped context.
     */
    private ParserContext m_parserContext;

    /**
     * Create a new instance of this class.
     * This constructor takes one argument; the underlying parserContext
     * which is to be wrapped in this instance of NonWellFormedContext.
     */
    public NonWellFormedContext(ParserContext parserContext)
    {
        assert parserContext != null : "NonWellFormedContext(): parserContext is null.";

        m_parserContext = parserContext;
    }

    // Implementing ParserContext
    public final boolean addMessage(int severity, TLMessageEnabled message)
    {
        // Only WellFormedException messages are dropped, and false is returned for them; every
        // other message, of any severity, reaches the wrapped context unchanged.
        if (message instanceof WellFormedException)
        {
            // Well-formedness errors are ignored.
            return false;
        }

        // The wrapped context's answer is returned as is, so callers see the same result they
        // would without this wrapper.
        return m_parserContext.addMessage(severity, message);
    }

    // Implementing ParserContext
    public final QNameTable getNameTable()
    {
        // Sharing the wrapped context's name table keeps the names it produces consistent with
        // those of the unwrapped parser.
        return m_parserContext.getNameTable();
    }

    // Implementing ParserContext
    public final PrefixMapping getPrefixMapping()
    {
        return m_parserContext.getPrefixMapping();
    }

    // Implementing ParserContext
    public final BufferAllocator getBufferAllocator()
    {
        return m_parserContext.getBufferAllocator();
    }

    // Implementing ParserContext
    public final CharArrayReference getOption(QName option)
    {
        return m_parserContext.getOption(option);
    }

    // Implementing ParserContext
    public final void read(CharArrayReference uri, OutputSequence output)
        throws IOException, TLException
    {
        // Reads through the wrapped context, so documents loaded this way are not themselves
        // wrapped and still report well-formedness errors.
        m_parserContext.read(uri, output);
    }

    // Implementing ParserContext
    public final InputStream read(CharArrayReference uri)
        throws IOException, TLException
    {
        return m_parserContext.read(uri);
    }
}
