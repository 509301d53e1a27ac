/*
 * Reads a parser configuration document and fills a ParserRegistry with entries built from its
 * parser elements. The SemtexParser base drives parsing through the state table and calls
 * startElementAction, textAction and endElementAction with the current state. A parser element
 * that names a class yields an Entry, and the code treats the parent seen by its description and
 * content-type children as that Entry. Text of those children is gathered in one shared buffer
 * that is cleared at each child start, and each content-type end registers the entry under that
 * text. initialize must run before parsing, since it creates the buffer and sets the registry and
 * log the actions use.
 */
package com.drabenix.xquery.framework.parser;

import com.drabenix.parser.ParserContext;
import com.drabenix.parser.common.Attributes;
import com.drabenix.parser.semtex.SemtexParser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.streaming.ParserFactory;

public class ParserLoader
    extends SemtexParser
{
    //
    // CONSTRUCTOR
    //
    
    public ParserLoader() { super(); }
    
    public ParserLoader(ParserContext context) { super(context); }
    
    public ParserLoader(java.io.InputStream stream) { super(stream); };
    
    public ParserLoader(java.io.InputStream stream, ParserContext context) { super(stream, context); };
    
    public ParserLoader(java.io.Reader reader) { super(reader); }

    public ParserLoader(java.io.Reader reader, ParserContext context) { super(reader, context); }

    //
    // ABSTRACT METHODS
    //

    protected int getRootSymbol() { return 2; }

    protected int getStartState() { return STATE_START; }

    protected int[][] getStateMachine() { return STATE_MACHINE; }

    //
    // REQUIRED METHODS
    //

    protected Object startElementAction(
        QName name,
        CharArrayReference prefix,
        Attributes attributes,
        boolean isClosed,
        int state,
        Object parent)
        throws Exception
    {
        // Stays null when the class attribute is missing or the factory fails to load, so the
        // child elements then see a null parent and are skipped.
        Object object = null;

        switch (state) {
        case STATE_START:
            break;

        case STATE_PARSER:
            CharArrayReference name2 = attributes.getValue(QNAME_NAME);
            CharArrayReference class2 = attributes.getValue(QNAME_CLASS);

            // Without a class attribute no entry is made, while the name attribute is optional.
            if (class2 != null) {
                final ParserRegistry.Entry entry = new ParserRegistry.Entry();
                // Stored through copy(true) rather than as the attribute reference itself.
                if (name2 != null) entry.m_name = name2.copy(true);

                try {
                    // The class is loaded by its fully qualified name and built with its
                    // no-argument constructor, and it must implement ParserFactory or the cast
                    // fails. Any such failure is logged and leaves object null, so parsing goes on
                    // with the next element.
                    Class clazz = Class.forName(class2.toString());
                    entry.m_parserFactory = (ParserFactory)clazz.newInstance();
                    object = entry;
                }
                catch (Throwable t) {
                    m_executionContext.getLog().error("Failed to load parser factory.", t);
                }
            }
            break;

        case STATE_DESCRIPTION:
        case STATE_CONTENT_TYPE:
            // Both child kinds share one buffer, so it is emptied at each start and text from one
            // element never carries into the next.
            m_unsyncStringBuffer.clear();
            break;

        default:
            throw new RuntimeException(); // should never happen
        }

        return object;
    }

    protected void endElementAction(
        CharArrayReference prefix,
        QName name,
        int state,
        Object parent,
        Object child)
        throws Exception
    {
        switch (state) {
        case STATE_START:
        case STATE_PARSER:
            break;

        case STATE_DESCRIPTION:
            // The Entry returned for the enclosing parser element, or null when it could not be
            // built.
            ParserRegistry.Entry entry = (ParserRegistry.Entry)parent;
            if (entry != null) {
                // Surrounding whitespace is trimmed, then copied because the buffer is cleared at
                // the next child start.
                entry.m_description = Strings.trim(m_unsyncStringBuffer).copy(true);
            }
            break;

        case STATE_CONTENT_TYPE:
            entry = (ParserRegistry.Entry)parent;
            if (entry != null) {
                // Passes the live buffer, which register copies as the map key. The text is not
                // trimmed, so whitespace around it becomes part of the key. Each content-type
                // child registers the same entry again, so one parser can serve several types, and
                // a later parser with the same type replaces the earlier one.
                m_parserRegistry.register(m_unsyncStringBuffer, entry);
            }
            break;

        default:
            throw new RuntimeException(); // should never happen
        }
    }

    protected void textAction(
        char[] ch,
        int start,
        int length,
        boolean isComplete,
        int state,
        Object parent,
        Object child)
        throws Exception
    {
        switch (state) {
        case STATE_START:
            break;

        case STATE_PARSER:
            break;

        case STATE_DESCRIPTION:
            // Text may arrive in several chunks, so each is appended rather than assigned.
            m_unsyncStringBuffer.append(ch, start, length);
            break;

        case STATE_CONTENT_TYPE:
            m_unsyncStringBuffer.append(ch, start, length);
            break;

        default:
            throw new RuntimeException(); // should never happen
        }
    }

    //
    // SemtexParser methods
    //

    protected void setup()
    {
        // Registers the element and attribute names with the base parser, and keeps only name and
        // class, since those are the ones looked up in attributes.
        getQName(null, new CharString("*"));

        getQName(null, new CharString("parsers"));
        getQName(null, new CharString("parser"));
        getQName(null, new CharString("description"));
        getQName(null, new CharString("content-type"));

        QNAME_NAME = getQName(null, new CharString("name"));
        QNAME_CLASS = getQName(null, new CharString("class"));

    } // setup()

    //
    // Public methods
    //

    /** Initializes the loader with its context and target registry. */
    public final void initialize(
        ExecutionContext context, ParserRegistry parserRegistry)
    {
        // All three must be set before parse, as the actions use them without null checks.
        m_executionContext = context;
        m_parserRegistry = parserRegistry;
        m_unsyncStringBuffer = new UnsyncStringBuffer();

    } // initialize(ExecutionContext, ParserRegistry)

    //
    // Data
    //

    private QName QNAME_NAME;
    private QName QNAME_CLASS;

    private ParserRegistry m_parserRegistry;
    private ParserFactory m_parserFactory;
    private ExecutionContext m_executionContext;
    private UnsyncStringBuffer m_unsyncStringBuffer;

    //
    // State machine
    //

    public static final int[][] STATE_MACHINE = {
        { -1, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1,  1, -1, -1, -1 },
        { -1, -1, -1, -1,  2,  3, -1 },
        { -1, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, -1 },
    };

    private static final int STATE_START = 0;
    private static final int STATE_PARSER = 1;
    private static final int STATE_DESCRIPTION = 2;
    private static final int STATE_CONTENT_TYPE = 3;

} // class ParserLoader
