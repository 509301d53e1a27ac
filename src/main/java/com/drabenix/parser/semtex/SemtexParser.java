package com.drabenix.parser.semtex;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.XMLParser;
import com.drabenix.parser.common.Attributes;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class <code>SemtexParser</code> is the base of table-driven readers
 * of XML descriptors. It receives a document as {@link OutputSequence}
 * events, either from its own input or pushed by a caller, and calls the
 * actions of the subclass for the elements that its state machine accepts.
 * <p>
 * {@link #setup()} registers names with {@link #getQName}; the order of
 * registration gives the symbol numbers: the first name (<code>*</code>)
 * is symbol 1 and matches any element. The root element must be the name
 * of {@link #getRootSymbol()}; it is in the state {@link #getStartState()}.
 * The state of any other element is
 * <code>getStateMachine()[parentSymbol][childSymbol]</code>, or, if that
 * is -1, <code>getStateMachine()[parentSymbol][1]</code>; an element in
 * state -1 is not accepted and is skipped with all its content. Names are
 * matched by value, so events may carry names from any name table.
 */
public abstract class SemtexParser
    extends AbstractOutputSequence
{
    /** The symbol that matches any element. */
    private static final int WILDCARD = 1;

    /** The context, or <code>null</code>. */
    private ParserContext m_parserContext;

    /** The input stream, or <code>null</code>. */
    private InputStream m_stream;

    /** The input reader, or <code>null</code>. */
    private Reader m_reader;

    /** The name table that names are registered in. */
    private QNameTable m_nameTable;

    /** The symbols by namespace URI and local name. */
    private final Map m_symbols = new HashMap();

    /** <code>true</code> once <code>setup()</code> has been called. */
    private boolean m_isSetup;

    /** The accepted open elements. */
    private final List m_frames = new ArrayList();

    /** The accepted element whose start action waits for its attributes, or <code>null</code>. */
    private Frame m_pending;

    /** The attributes of the pending element. */
    private final Attributes m_attributes = new Attributes();

    /** The value of an attribute delivered in fragments. */
    private final StringBuilder m_attributeValue = new StringBuilder();

    /** The depth of the element being skipped, or -1. */
    private int m_skipDepth = -1;

    /**
     * Creates a parser that receives pushed events.
     */
    public SemtexParser()
    {
    }

    /**
     * Creates a parser that receives pushed events, with a context.
     */
    public SemtexParser(ParserContext parserContext)
    {
        m_parserContext = parserContext;
    }

    /**
     * Creates a parser that reads a stream.
     */
    public SemtexParser(InputStream stream)
    {
        m_stream = stream;
    }

    /**
     * Creates a parser that reads a stream, with a context.
     */
    public SemtexParser(InputStream stream, ParserContext parserContext)
    {
        m_stream = stream;
        m_parserContext = parserContext;
    }

    /**
     * Creates a parser that reads characters.
     */
    public SemtexParser(Reader reader)
    {
        m_reader = reader;
    }

    /**
     * Creates a parser that reads characters, with a context.
     */
    public SemtexParser(Reader reader, ParserContext parserContext)
    {
        m_reader = reader;
        m_parserContext = parserContext;
    }

    //-- Subclass contract ----------------------------------------------------

    /**
     * Returns the symbol of the root element.
     */
    protected abstract int getRootSymbol();

    /**
     * Returns the state of the root element.
     */
    protected abstract int getStartState();

    /**
     * Returns the state machine, indexed by parent symbol and child symbol.
     */
    protected abstract int[][] getStateMachine();

    /**
     * Called at the start of an accepted element.
     *
     * @param name the element name.
     * @param prefix the prefix, or <code>null</code>.
     * @param attributes the attributes.
     * @param isClosed <code>true</code> if the element has no content.
     * @param state the state of the element.
     * @param parent the object returned for the parent element.
     * @return the object passed to the actions of this element and its children.
     * @throws Exception
     */
    protected abstract Object startElementAction(
        QName name,
        CharArrayReference prefix,
        Attributes attributes,
        boolean isClosed,
        int state,
        Object parent)
        throws Exception;

    /**
     * Called at the end of an accepted element.
     *
     * @param prefix the prefix, or <code>null</code>.
     * @param name the element name.
     * @param state the state of the element.
     * @param parent the object returned for the parent element.
     * @param child the object returned for this element.
     * @throws Exception
     */
    protected abstract void endElementAction(
        CharArrayReference prefix,
        QName name,
        int state,
        Object parent,
        Object child)
        throws Exception;

    /**
     * Called for character content of an accepted element.
     *
     * @param text the characters.
     * @param start the offset of the first character.
     * @param length the number of characters.
     * @param isComplete <code>true</code> if this is the last fragment of the text.
     * @param state the state of the element.
     * @param parent the object returned for the parent element.
     * @param child the object returned for the element.
     * @throws Exception
     */
    protected abstract void textAction(
        char[] text,
        int start,
        int length,
        boolean isComplete,
        int state,
        Object parent,
        Object child)
        throws Exception;

    /**
     * Registers the names of the descriptor with {@link #getQName}.
     */
    protected abstract void setup();

    //-- Support --------------------------------------------------------------

    /**
     * Returns the name for a namespace URI and local name, and gives it the
     * next symbol number if it is new.
     *
     * @param namespaceURI the namespace URI, or <code>null</code>.
     * @param localName the local name.
     */
    protected QName getQName(CharArrayReference namespaceURI, CharArrayReference localName)
    {
        // Symbols are numbered from 1 in registration order: the first new key gets 1, the second
        // gets 2, and so on. A name registered again keeps its first number, so repeats do not
        // shift later symbols.
        String key = key(namespaceURI, localName);
        if (!m_symbols.containsKey(key)) {
            m_symbols.put(key, Integer.valueOf(m_symbols.size() + 1));
        }
        return getNameTable().get(namespaceURI, localName);
    }

    /**
     * Reads the input given to the constructor.
     *
     * @throws IOException
     * @throws TLException
     */
    public void parse()
        throws IOException, TLException
    {
        assert m_stream != null || m_reader != null : "SemtexParser::parse(): no input.";

        // The stream is passed even when it is null. When a reader was given, it is set on the
        // parser before parsing starts.
        XMLParser parser = new XMLParser(this, m_stream, m_parserContext);
        if (m_reader != null) {
            parser.setReader(m_reader);
        }
        parser.parse();
    }

    //-- OutputSequence -------------------------------------------------------

    /**
     * Returns the name table: the context's, or one of this parser's own.
     */
    public QNameTable getNameTable()
    {
        // The table is chosen once, on first use: the context's table if it has one, otherwise a
        // new table. After that the same table is returned.
        if (m_nameTable == null) {
            m_nameTable = (m_parserContext != null) ? m_parserContext.getNameTable() : null;
            if (m_nameTable == null) {
                m_nameTable = new QNameTable();
            }
        }
        return m_nameTable;
    }

    /**
     * Ends every open element.
     */
    public void storeDocument(CharArrayReference documentURI)
        throws TLException
    {
        close(-1);
    }

    /**
     * Starts an element if the state machine accepts it.
     */
    public void storeElement(
        CharArrayReference prefix,
        QName name,
        int depth,
        ElementAnnotation annotation,
        boolean isNil)
        throws TLException
    {
        // Any later event starts the pending element, because its attributes are now complete, and
        // ends earlier siblings. With frames open at depths 0, 1 and 2, a new element at depth 1
        // ends the frames at depths 2 and 1 and leaves depth 0 as its parent.
        close(depth);
        // Elements inside a skipped element are ignored without being looked up in the state
        // machine.
        if (m_skipDepth >= 0) {
            return;
        }
        // setup() runs once, before the first symbol lookup. A name that it never registered has
        // no symbol.
        if (!m_isSetup) {
            m_isSetup = true;
            setup();
        }

        Integer symbol = (Integer) m_symbols.get(key(name.getNamespaceURI(), name.getLocalName()));
        int state = -1;
        Frame parent = null;
        // A root with no symbol, or with a symbol other than getRootSymbol(), gets state -1 and is
        // skipped with all its content.
        if (m_frames.isEmpty()) {
            if (symbol != null && symbol.intValue() == getRootSymbol()) {
                state = getStartState();
            }
        } else {
            parent = (Frame) m_frames.get(m_frames.size() - 1);
            int[][] stateMachine = getStateMachine();
            // A parent symbol beyond the rows of the table accepts no child. Within a row, an
            // entry of -1 or a missing column falls back to column 1, the wildcard.
            if (parent.m_symbol < stateMachine.length) {
                int[] row = stateMachine[parent.m_symbol];
                if (symbol != null && symbol.intValue() < row.length) {
                    state = row[symbol.intValue()];
                }
                if (state == -1 && WILDCARD < row.length) {
                    state = row[WILDCARD];
                }
            }
        }
        if (state == -1) {
            // close() clears this once an event at this depth or shallower arrives, which ends the
            // skipped element.
            m_skipDepth = depth;
            return;
        }

        Frame frame = new Frame();
        // The frame outlives this event and is passed to endElementAction later, so it keeps
        // prefix.copy(true) rather than the event's reference.
        frame.m_prefix = (prefix != null) ? prefix.copy(true) : null;
        frame.m_name = name;
        frame.m_depth = depth;
        // A name accepted only through the wildcard has no symbol, so it gets 0 and its children
        // are looked up in row 0.
        frame.m_symbol = (symbol != null) ? symbol.intValue() : 0;
        frame.m_state = state;
        // This is the object returned by the parent's start action, or null for the root.
        frame.m_parent = (parent != null) ? parent.m_child : null;
        // The start action waits for the next non-attribute event, so that the attributes are
        // collected and isClosed is known.
        m_pending = frame;
        m_attributes.clear();
        m_attributeValue.setLength(0);
    }

    /**
     * Collects an attribute of the pending element.
     */
    public void storeAttribute(
        CharArrayReference prefix,
        QName name,
        CharArrayReference value,
        int depth,
        TypeAnnotation annotation,
        AttributeMarkup markup,
        boolean isComplete)
        throws TLException
    {
        // Attributes of skipped elements, or of elements already started, are dropped.
        if (m_pending == null || depth != m_pending.m_depth + 1) {
            return;
        }
        // Fragments are appended until the last one arrives. The value is then stored as a new
        // String, so the event buffers are not kept.
        m_attributeValue.append(value);
        if (isComplete) {
            m_attributes.add(name, new CharString(m_attributeValue.toString()));
            m_attributeValue.setLength(0);
        }
    }

    /**
     * Passes character content to the text action.
     */
    public void storeText(CharArrayReference text, int depth, boolean isComplete)
        throws TLException
    {
        // For an element at depth 2, text at depth 3 starts the pending element with isClosed
        // false.
        close(depth);
        if (m_skipDepth >= 0 || m_frames.isEmpty()) {
            return;
        }
        Frame frame = (Frame) m_frames.get(m_frames.size() - 1);
        // Only text directly inside the innermost accepted element reaches the text action.
        if (frame.m_depth + 1 != depth) {
            return;
        }
        try {
            textAction(text.getArray(), text.getOffset(), text.getLength(), isComplete,
                       frame.m_state, frame.m_parent, frame.m_child);
        } catch (TLException e) {
            // A TLException passes through unchanged. Any other exception from the subclass is
            // wrapped in a TLException.
            throw e;
        } catch (Exception e) {
            throw new TLException(e);
        }
    }

    /**
     * Passes a CDATA section to the text action.
     */
    public void storeCData(CharArrayReference data, int depth, boolean isComplete)
        throws TLException
    {
        storeText(data, depth, isComplete);
    }

    /**
     * Ignores a comment.
     */
    public void storeComment(CharArrayReference comment, int depth, boolean isComplete)
        throws TLException
    {
        // A comment is otherwise ignored, but it still starts the pending element and ends
        // siblings, just as text does.
        close(depth);
    }

    /**
     * Ignores a processing instruction.
     */
    public void storePI(
        CharArrayReference target,
        CharArrayReference data,
        int depth,
        CharArrayReference markup,
        boolean isComplete)
        throws TLException
    {
        close(depth);
    }

    /**
     * Ignores binary content.
     */
    public void storeBinary(
        CharArrayReference contentType,
        byte[] data,
        int offset,
        int length,
        int depth,
        boolean isComplete)
        throws TLException
    {
        close(depth);
    }

    /**
     * Ends every open element.
     */
    public void storeTypedValue(TypedValue value)
        throws TLException
    {
        // A typed value ends every open element, the same as the end of the document.
        close(-1);
    }

    /**
     * Ends every open element, so that the next document can be received.
     */
    public void setComplete()
        throws TLException
    {
        close(-1);
    }

    //-- Internals ------------------------------------------------------------

    /**
     * Starts the pending element, then ends the open elements at the given
     * depth or deeper, and stops skipping when the skipped element ends.
     */
    private void close(int depth)
        throws TLException
    {
        try {
            if (m_pending != null) {
                Frame frame = m_pending;
                // This is cleared before the start action runs. If the action throws, the element
                // is neither pending nor open, and its end action never runs.
                m_pending = null;
                m_attributeValue.setLength(0);
                // The element is closed when the event that starts it comes at its own depth or
                // shallower. For an element at depth 2, an event at depth 2 or -1 means it is
                // closed; an event at depth 3 means it has content.
                frame.m_child = startElementAction(
                    frame.m_name, frame.m_prefix, m_attributes,
                    depth <= frame.m_depth, frame.m_state, frame.m_parent);
                m_frames.add(frame);
            }
            // Depth -1 always ends skipping.
            if (m_skipDepth >= 0 && depth <= m_skipDepth) {
                m_skipDepth = -1;
            }
            // Frames end innermost first, in the reverse order of their start actions. Depth -1
            // ends every frame whose depth is 0 or more.
            while (!m_frames.isEmpty()) {
                Frame frame = (Frame) m_frames.get(m_frames.size() - 1);
                if (frame.m_depth < depth) {
                    break;
                }
                // The frame is removed before its end action runs, so an end action that throws is
                // not called again for that frame.
                m_frames.remove(m_frames.size() - 1);
                endElementAction(frame.m_prefix, frame.m_name, frame.m_state, frame.m_parent, frame.m_child);
            }
        } catch (TLException e) {
            throw e;
        } catch (Exception e) {
            throw new TLException(e);
        }
    }

    /**
     * Returns the key of a name in the symbol map.
     */
    private static String key(CharArrayReference namespaceURI, CharArrayReference localName)
    {
        // A null namespace URI and an empty one give the same key. For example, namespace "urn:a"
        // with local name "b" gives "urn:a}b".
        return ((namespaceURI != null) ? namespaceURI.toString() : "") + '}' + localName.toString();
    }

    /**
     * An accepted open element.
     */
    private static final class Frame
    {
        /**
         * A Frame is created only for an accepted element. It is added to m_frames when its start
         * action returns.
         */
        CharArrayReference m_prefix;
        QName m_name;
        int m_depth;
        int m_symbol;
        int m_state;
        Object m_parent;
        Object m_child;
    }
}
