package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.AtomicType;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SimpleNode;

/**
 *  The InMemoryCacheEntry maintains the xquery results in memory.  The xquery
 *  results for each instantiation of this object are stored in multiple
 *  CharArrayReference objects.
 *
 */
public class InMemoryCacheEntry
    implements CacheEntry
{
    protected int [] m_offsetTable;
    protected CharArrayReference [] m_references;
    protected int m_count;
    protected int m_referenceCount;
    protected int m_currentBuffer;
    protected int m_aryIndex;
    protected char [] m_array;
    protected int m_end;
    protected int m_uniqueId;
    protected UniqueId m_id;

    protected int m_previousAryIndex;
    protected int m_previousEnd;

    private static final int INITIAL_SIZE = 2;
    private static final int NULL_STRING_LENGTH = 0xFFFF;




    /** Constructor. */
    public InMemoryCacheEntry( int id, int sequenceCount )
    {
        assert (sequenceCount > 0):
            "InMemoryCacheEntry(): sequenceCount is non-positive.";

        m_uniqueId = id;
        m_references = new CharArrayReference [INITIAL_SIZE];
        m_count = 0;
        m_referenceCount = 0;
    }





    /** Constructor. */
    public InMemoryCacheEntry( InMemoryCacheEntry entry )
    {
        m_uniqueId = entry.m_uniqueId;
        m_references = entry.m_references;
        m_count = entry.m_count;
        m_referenceCount = 0;
        m_offsetTable = entry.m_offsetTable;
    }





    /** This method is called to get the query identifier. */
    public final int getId()
    {
        return m_uniqueId;
    }





    /**
     * This method is called to offer an instance of the CacheEntry to another
     * user.
     */
    public synchronized void reference()
    {
        ++m_referenceCount;
    }





    /**
     * This method is called when the CacheEntry is no longer needed and
     * can be forgotten by the caller.
     */
    public synchronized void release()
    {
        assert (m_referenceCount != 0):
            "InMemoryCacheEntry::release(): m_referenceCount already zero.";

        if ( (--m_referenceCount) == 0 ) {
            releaseAll();
        }
    }





    /** Reset the position within the sequence to be the first item. */
    public void reset()
    {
        m_currentBuffer = 0;
        m_array = m_references[0].getArray();
        m_aryIndex = m_references[0].getOffset();
        m_end = m_references[0].getLength() + m_aryIndex;
    }






    /**
     * This method should be called with the offset returned by previous
     * calls to next().  If the return is negative, then end of sequence
     * has been reached.
     *
     * @param name Identifier of the item to look for.
     * @param parent The enclosing sequence, or null.
     * @param  position  Position of the next node within the sequence.
     *
     * @param  idempotent  is true if next() shall have no side effects.
     *
     * @return The offset returned is really the offset + 2.
     */
    public int next( int name, CacheSequence parent, int position,
        boolean idempotent )
    {
        int j = position;
        if ( parent != null ) {
            int i = parent.m_position;
            if ( j < i ) {
                j = i;
            }
            // The offset table holds pairs of (identifier, packed position), so j steps by two and
            // j + 1 is always the position half of the current pair.
            for ( ; j < m_offsetTable.length ; j += 2 ) {
                int k = m_offsetTable[j];
                if ( k == name ) {
                    if ( !idempotent ) {
                        int x = m_offsetTable[j + 1];
                        // The packed offset keeps the buffer index in the high 16 bits and the
                        // char index within that buffer's array in the low 16 bits, so m_aryIndex
                        // can never exceed 0xFFFF; for example 0x00030010 means buffer 3, index
                        // 16.
                        m_currentBuffer = x >> 16;
                        m_aryIndex = x & 0xFFFF;

                        CharArrayReference ref =
                            m_references[m_currentBuffer];
                        m_array = ref.getArray();
                        m_end = ref.getOffset() + ref.getLength();
                        // The unique id sits at the start of every item, so it must be parsed
                        // before any node field is read; skipping it would misalign every later
                        // getShort.
                        parseUniqueId();
                    }
                    // The return value is the index just past the matching pair, so passing it
                    // back as position resumes the search after this item; storeAll reads
                    // m_offsetTable[next - 1] to recover the packed position.
                    return j + 2;
                }
                // Reaching the parent's own identifier ends the parent's range, so a later match
                // with the same name belongs to another parent and is not returned.
                if ( k == parent.m_identifier ) {
                    return -1;
                }
            }
            return -1;
        }
        for ( ; j < m_offsetTable.length ; j += 2 ) {
            if ( m_offsetTable[j] == name ) {
                if ( !idempotent ) {
                    int x = m_offsetTable[j + 1];
                    m_currentBuffer = x >> 16;
                    m_aryIndex = x & 0xFFFF;

                    CharArrayReference ref = m_references[m_currentBuffer];
                    m_array = ref.getArray();
                    m_end = ref.getOffset() + ref.getLength();
                    parseUniqueId();
                }
                return j + 2;
            }
        }
        return -1;
    }





    /**
     * Store this sequence to the given OutputSequence.  This method will
     * store all of the nodes in this sequence and it will know when to
     * stop automagically.
     *
     * @param  previous  Must not be negative.
     *
     * @param  next  The offset returned by next().
     *
     * @param  queryRuntime  Needed to lookup the QName for an Element or
     *                       Attribute that gets used internally as a name.
     *
     * @param  outputSequence  The output sequence to store the nodes.
     *
     * @param  depth  Used as the offset when calling the
     *                outputSequence::store method.
     *
     * @throws  TLException  Thrown if any problems are encountered.
     */
    public void storeAll(
        int previous, int next, QueryRuntime queryRuntime,
        OutputSequence outputSequence, int depth )
            throws TLException
    {
        assert (previous >= 0): "InMemoryCacheEntry::storeAll(): "
            + "index is out of range.";
        assert ((next -2) >= 0): "InMemoryCacheEntry::storeAll(): "
            + "next has not been called on this sequence!";
        assert (queryRuntime != null): "InMemoryCacheEntry::storeAll(): "
            + "queryRuntime is null.";
        assert (outputSequence != null): "InMemoryCacheEntry::storeAll(): "
            + "outputSequence is null.";

        int x = m_offsetTable[next - 1];
        m_currentBuffer = x >> 16;
        m_aryIndex = x & 0xFFFF;

        CharArrayReference ref = m_references[m_currentBuffer];
        m_array = ref.getArray();
        m_end = ref.getOffset() + ref.getLength();
        // The unique id is skipped rather than parsed here, so m_id keeps whatever the last next()
        // call set.
        skipUniqueId();

        // The inner loop drains the current buffer and nextReference moves to the following one;
        // the walk ends on the end marker or when no buffers are left.
        do {
            while ( m_aryIndex != m_end ) {
                if ( !storeNextNode( outputSequence, queryRuntime, depth ) ) {
                    return;
                }
            }
        } while ( nextReference() );
    }





    /**
     * Store the next node of the item that next() returned as current, from
     * the packed position end (negative for the item's first node), and
     * return the packed position of the node that follows it, or -1 once
     * the end marker is reached.
     */
    public final int storeNext(
        QueryRuntime queryRuntime, OutputSequence outputSequence,
        int depth, int current, int end )
            throws TLException
    {
        // A negative end starts the item at its packed position in the offset table, past its
        // unique id.
        final boolean isFirst = end < 0;
        if ( isFirst ) {
            end = m_offsetTable[(current - 1)];
        }

        m_currentBuffer = (end >> 16);
        m_aryIndex = (end & 0xFFFF);

        CharArrayReference ref = m_references[m_currentBuffer];
        m_array = ref.getArray();
        m_end = ref.getOffset() + ref.getLength();
        if ( isFirst ) {
            skipUniqueId();
        }

        // As in storeAll, a drained buffer moves on to the following one.
        if ( m_aryIndex == m_end && !nextReference() ) {
            return -1;
        }

        if ( storeNextNode( outputSequence, queryRuntime, depth ) )
        {
            // The position after the stored node is packed back into the same buffer/index form as
            // the offset table, so the result can be passed in as end on the next call.
            return ((m_currentBuffer << 16) | (m_aryIndex & 0xFFFF));
        }

        return -1;
    }





    /**
     * This method is useful for quickly retrieving the type information
     * of an item in the sequence.
     *
     * @param  queryRuntime  An instance of a QueryRuntime object.
     *
     * @param  offset  Specifies the item within the sequence to get the
     *                 type for.
     *
     * @return  The ItemType for the specified offset.
     */
    public ItemType getItemType( QueryRuntime queryRuntime, int offset )
    {
        assert (queryRuntime != null): "InMemoryCacheEntry::getSequenceType(): "
            + "queryRuntime is null.";
        assert (offset >= 0): "InMemoryCacheEntry::getSequenceType(): "
            + "next has not been called on this sequence!";

        ItemType itemType = null;
        int x = m_offsetTable[offset + 1];
        m_currentBuffer = (x >> 16);
        m_aryIndex = (x & 0xFFFF);

        CharArrayReference ref = m_references[m_currentBuffer];
        m_array = ref.getArray();
        m_end = ref.getOffset() + ref.getLength();
        skipUniqueId();
        // The read position at the item's marker, where next() leaves it, is set back before the
        // return, so the node's name and kind are still read from the item itself.
        int buffer = m_currentBuffer;
        int index = m_aryIndex;
        char [] array = m_array;
        int end = m_end;
        int i = getShort();
        // Bit 0x8000 of the marker is a flag and is masked off before choosing the node kind;
        // storeNextNode passes it on to the output sequence.
        switch( (i & ~0x8000) ) {
            case 1:     // element
                {
                //  Skip the node's depth.
                //
                    int j;
                    getShort();
                    j = getShort();
                    int typeId = getShort();
                    QName qName = queryRuntime.getNameTable().get( j );
                    SchemaComponent component = null;
                    if ( typeId != 0 ) {
                        queryRuntime.getInScopeSchemas().get( typeId );
                        component = queryRuntime.getInScopeSchemas().get(
                            typeId );
                    }
                    itemType = new Element( qName, component );
                }
                break;
            case 2:     // attribute
                {
                    int j =  getShort();
                    skipString();
                    skipString();
                    getShort();
                    int typeId = getShort();
                    AtomicType atomicType =
                        BaseAtomicType.XDT_UNTYPED_ATOMIC;
                    QName qName = queryRuntime.getNameTable().get( j );
                    if ( typeId != 0 ) {
                        atomicType = (AtomicType) ItemTypeFactory.getItemType(
                            queryRuntime.getInScopeSchemas().get( typeId ) );
                    }
                    itemType = new Attribute( qName, atomicType );
                }
                break;
            case 4:     // CDATA
                itemType = SimpleNode.CDATA;
                break;
            case 8:     // comment
                itemType = SimpleNode.COMMENT;
                break;
            case 7:     // processing instruction
                itemType = SimpleNode.PROCESSING_INSTRUCTION;
                break;
            case 9:     // document
                itemType = new Document();
                break;
            // The end marker has no item type, so asking for one past the last node throws.
            case 32753: // end marker
                throw new UnsupportedOperationException();
            case 18:    // binary
                {
                    //  Skip the node's depth.
                    //
                    getShort();
                    CharArrayReference string = getString();
                    itemType = new Binary( string );
                    if ( string != null ) {
                        string.release();
                        string = null;
                    }
                }
                break;
            case 16:    // typed value
                {
                    // For a typed value the short after the marker is the type id itself; the
                    // next is the component id of its schema type, 0 for none.
                    int typeId = getShort();
                    int componentId = getShort();
                    itemType = (componentId != 0) ? ItemTypeFactory.getItemType(
                        queryRuntime.getInScopeSchemas().get( componentId ) )
                        : BaseAtomicType.getBaseAtomicType( typeId );
                }
                break;


            case 3:     // text
                itemType = SimpleNode.TEXT;
                break;


            default:
                assert (false): "InMemoryCacheEntry::storeAll(): "
                    + "Unknown marker.";
                break;
        }
        m_currentBuffer = buffer;
        m_aryIndex = index;
        m_array = array;
        m_end = end;
        return itemType;
    }





    /**
     * This method is used to get the current atomic value of a sequence
     * from the flat data.
     *
     * @param  queryRuntime  Gives the schema type the value is annotated
     *                       with.
     *
     * @param  typedValue  The value read from the flat data is attached
     *                     to this instance.
     *
     * @param  isTypeDynamic  true if the stored type may differ from the
     *                        type of typedValue.
     *
     * @return  The instance passed in, or a new instance when the stored
     *          type differs from it.
     */
    public TypedValue bind( QueryRuntime queryRuntime,
        TypedValue typedValue, boolean isTypeDynamic )
    {
        assert (typedValue != null): "InMemoryCacheEntry::bind(): "
            + "typedValue is null.";

        CharArrayReference text = null;
        try {
            // The first short is skipped and the second is the stored type id; a type id of -1
            // means the value is empty.
            getShort();
            int newTypeId = getShort();
            int componentId = getShort();
            text = getString();
            if ( isTypeDynamic ) {
                if ( newTypeId != typedValue.getTypeId() ) {
                    if ( newTypeId != -1 ) {
                        typedValue =
                            TypedValueFactory.typedValueFor( newTypeId, text );
                    } else {
                        typedValue.makeEmpty();
                    }
                } else {
                    typedValue.attach( text );
                }
            } else {
                typedValue.attach( text );
            }
            typedValue.annotate( (componentId != 0)
                ? queryRuntime.getInScopeSchemas().get( componentId ) : null );
        } finally {
            if ( text != null ) {
                text.release();
                text = null;
            }
        }
        return typedValue;
    }





    /**
     * Releases all of the buffers held by this entry.
     */
    public void flush()
    {
        // The references stay in the array slots up to m_count, so after flush m_count is zero and
        // attach fills from slot 0 again.
        for ( int i = 0; i < m_count; ++i ) {
            m_references[i].release();
            m_references[i] = null;
        }
        m_count = 0;
    }





    /** This method is called to get the unique id of the current node. */
    public final UniqueId getUniqueId()
    {
        return m_id;
    }





    /**
     * Get the document URI of the current node.
     *
     * @param   xsString  Any XSString instance; receives the value.
     */
    public final void getDocumentURI( XSString xsString )
        throws TLException
    {
        assert (xsString != null): "InMemoryCacheEntry::getDocumentURI(): "
            + "xsString is null.";

        CharArrayReference id = m_id.getDocumentId();
        // A missing document id, or one with no backing array, yields an empty string rather than
        // a null attach.
        if ( (id == null) || (id.getArray() == null) ) {
            xsString.makeEmpty();
        } else {
            xsString.attach( id );
        }
    }





    /**
     * Get the node kind for this item.
     *
     * @param   xsString  Any XSString instance; receives the value.
     */
    public final void getNodeKind( XSString xsString )
        throws TLException
    {
        assert (xsString != null): "InMemoryCacheEntry::getNodeKind(): "
            + "xsString is null.";

        // peekShort does not move the read position, so the node kind can be asked for without
        // disturbing a later read of the same node.
        switch( (peekShort() & ~0x8000) ) {
            case 1:
                xsString.attach( NodeKind.ELEMENT );
                break;
            case 2:
                xsString.attach( NodeKind.ATTRIBUTE );
                break;
            case 8:
                xsString.attach( NodeKind.COMMENT );
                break;
            case 4:
                xsString.attach( NodeKind.CDATA );
                break;
            case 9:
                xsString.attach( NodeKind.DOCUMENT_NODE );
                break;
            case 7:
                xsString.attach( NodeKind.PROCESSING_INSTRUCTION );
                break;
            case 18:
                xsString.attach( NodeKind.BINARY );
                break;
            case 32753:
                xsString.makeEmpty();
                break;


            case 3:
                xsString.attach( NodeKind.TEXT );
                break;

        }
    }





    /**
     * Get the node name (QName) of this node.
     *
     * @param   queryRuntime  A QueryRuntime instance.
     *
     * @param   xsQName   A placeholder to attach to the given node's name.
     */
    public final void getNodeName(
        QueryRuntime queryRuntime, XSQName xsQName )
            throws TLException
    {
        assert (queryRuntime != null): "InMemoryCacheEntry::getNodeName(): "
            + "queryRuntime is null.";
        assert (xsQName != null): "InMemoryCacheEntry::getNodeName(): "
            + "xsString is null.";

        CharArrayReference prefix;
        switch( (peekShort() & ~0x8000) ) {
            case 2:
                prefix = null;
                try {
                    // For an attribute the name index is one short after the marker and the prefix
                    // string starts two shorts after it.
                    prefix = peekString( 2 );
                    xsQName.attach( prefix,
                        queryRuntime.getNameTable().get( peekShort( 1 ) ) );
                } finally {
                    if ( prefix != null ) {
                        prefix.release();
                        prefix = null;
                    }
                }
                break;
            case 8:
                xsQName.makeEmpty();
                break;
            case 4:
                xsQName.makeEmpty();
                break;
            case 9:
                xsQName.makeEmpty();
                break;
            case 1:
                prefix = null;
                try {
                    // For an element the name index is two shorts after the marker and the prefix
                    // string starts four shorts after it.
                    prefix = peekString( 4 );
                    xsQName.attach( prefix,
                        queryRuntime.getNameTable().get( peekShort( 2 ) ) );
                } finally {
                    if ( prefix != null ) {
                        prefix.release();
                        prefix = null;
                    }
                }
                break;
            case 7:
                prefix = peekString( 2 );
                // A processing instruction has no prefix; its target string is copied before the
                // peeked reference is released.
                xsQName.attach( prefix.copy( true ) );
                prefix.release();
                prefix = null;
                break;
            case 18:
                xsQName.makeEmpty();
                break;
            case 32753:
                xsQName.makeEmpty();
                break;


            case 3:
                xsQName.makeEmpty();
                break;

        }
    }





    /**
     *  Create a new CacheEntry given an existing one.
     *
     *  @param  position  Specifies where in this entry the new one
     *  will start.
     *
     *  @param  identifier  The new cache entry is valuable from the
     *  persepctive identifier.
     *
     *  @return  A new CacheEntey.
     */
    public CacheEntry shadow( int position, int identifier )
    {
        int i = position - 2;

        assert (i >= 0):
            "InMemoryCacheEntry::shadow(): no current node.";

        int k = Integer.MAX_VALUE;
        // The shadow covers items from the current pair up to the first later pair whose
        // identifier is not above the given identifier; if none is found the length stays
        // Integer.MAX_VALUE.
        for ( int j = i + 2; j < m_offsetTable.length; j += 2 ) {
            int m = m_offsetTable[j];
            if ( m <= identifier ) {
                k = j - i;
                break;
            }
        }
        // The shadow is built from shadowCaster() so subclasses can supply a different source
        // entry.
        return new InMemoryShadowEntry( shadowCaster(), i, k );
    }





    public void copyOffsetTable(
        int [] offsetTable, int maximumItemsInTable )
    {
        // Only the first maximumItemsInTable ints are copied, so the table length is exactly that
        // count and next() scans no further.
        m_offsetTable = new int [maximumItemsInTable];

        System.arraycopy( offsetTable, 0, m_offsetTable, 0,
            maximumItemsInTable );
    }





    public void attach( CharArrayReference reference )
    {
        assert (reference != null): "InMemoryCacheEntry::attach(): "
            + "charArrayReference is null.";

        //  Grow the m_references array if necessary.
        //
        if ( m_count >= m_references.length ) {
            CharArrayReference [] newRef =
                new CharArrayReference [m_count + INITIAL_SIZE];
            System.arraycopy( m_references, 0, newRef, 0, m_count );
            m_references = newRef;
        }

        m_references[m_count] = reference;
        ++m_count;
    }





    protected InMemoryCacheEntry shadowCaster()
    {
        return this;
    }





    protected final void releaseAll()
    {
        assert (m_references != null): "InMemoryCacheEntry::releaseAll(): "
            + "m_references is null.";

        // Only the first m_count slots hold references; each is released once and cleared before
        // the array itself is dropped.
        for ( int i = 0; i < m_count; i++ ) {
            assert ((i < m_references.length) && (m_references[i] != null)):
                "InMemoryCacheEntry::releaseAll(): index out of range.";

            m_references[i].release();
            m_references[i] = null;
        }
        m_references = null;
    }





    protected boolean nextReference()
    {
        boolean result = false;

        ++m_currentBuffer;
        if ( m_currentBuffer < m_count ) {
            // The old index and end are saved so previousBuffer can restore them; only one level
            // of history is kept.
            m_previousAryIndex = m_aryIndex;
            m_previousEnd = m_end;

            CharArrayReference ref = m_references[m_currentBuffer];
            m_array = ref.getArray();
            // Any overrun past m_end carries into the new buffer: an index 3 past the old end
            // becomes the new buffer's offset plus 3.
            m_aryIndex = m_aryIndex - m_end + ref.getOffset();

            m_end = ref.getOffset() + ref.getLength();
            result = true;
        }
        return result;
    }





    protected boolean previousBuffer()
    {
        boolean result = false;
        if ( (--m_currentBuffer) >= 0 ) {
            CharArrayReference ref = m_references[m_currentBuffer];
            m_array = ref.getArray();
            m_aryIndex = m_previousAryIndex;
            m_end = m_previousEnd;
            result = true;
        }
        return result;
    }





    protected final int getShort()
    {
        if ( m_aryIndex == m_end ) {
            if ( !nextReference() ) {
                // -1 is returned when every buffer is used up, which matches no marker in the
                // switches.
                return -1;
            }
        }
        return m_array[m_aryIndex++];
    }





    protected final int peekShort()
    {
        if ( m_aryIndex == m_end ) {
            // At the very end of a buffer the next buffer's first char is peeked without moving to
            // it.
            return ((m_currentBuffer + 1) < m_count)
                ? m_references[m_currentBuffer + 1].charAt( 0 )
                : -1;
        }
        return m_array[m_aryIndex];
    }





    protected final int peekShort( int offset )
    {
        if ( (m_aryIndex + offset) >= m_end ) {
            return ((m_currentBuffer + 1) < m_count)
                ? m_references[m_currentBuffer + 1].charAt(
                    m_aryIndex + offset - m_end )
                : -1;
        }
        return m_array[m_aryIndex + offset];
    }





    protected CharArrayReference getString()
    {
        CharArrayReference reference;

        if ( m_aryIndex == m_end ) {
            if ( !nextReference() ) {
                return null;
            }
        }
        int length = m_array[m_aryIndex];
        ++m_aryIndex;
        // A length of 0xFFFF marks a null string, so real strings are at most 0xFFFE chars long.
        if ( length == NULL_STRING_LENGTH ) {
            return null;
        }

        //  Check to see if the string is entirely in the current array.  If so,
        //  then just attach the existing array to the string.  If the contents
        //  of the string overlap array boundaries, create an UnsyncStringBuffer
        //  and append parts.
        //
        if ( (m_aryIndex + length) <= m_end ) {
            reference = m_references[m_currentBuffer];
            int offset = reference.getOffset();
            reference = reference.getSubSequence(
                m_aryIndex - offset, m_aryIndex + length - offset );
            m_aryIndex += length;
        } else {
            UnsyncStringBuffer buffer = new UnsyncStringBuffer( length );
            for ( int append_length = m_end - m_aryIndex;
                length > append_length;
                append_length = m_end - m_aryIndex )
            {
                buffer.append( m_array, m_aryIndex, append_length );
                length -= append_length;
                m_aryIndex += append_length;
                nextReference();
            }
            buffer.append( m_array, m_aryIndex, length );
            m_aryIndex += length;
            reference = buffer;
        }
        return reference;
    }





    protected void skipString()
    {
        if ( m_aryIndex == m_end ) {
            if ( !nextReference() ) {
                return;
            }
        }
        int length = m_array[m_aryIndex];
        ++m_aryIndex;
        if ( length != NULL_STRING_LENGTH ) {
            m_aryIndex += length;
            // Overrunning m_end moves to the next buffer, and nextReference carries the excess
            // into the new index.
            if ( m_aryIndex > m_end ) {
                nextReference();
            }
        }
    }





    protected CharArrayReference peekString( int offset )
    {
        CharArrayReference reference;

        // Unlike the other readers this one compares against the array length instead of m_end.
        if ( (m_aryIndex + offset) >= m_array.length ) {
            offset -= (m_array.length - m_aryIndex);
            nextReference();
        }
        int length = m_array[m_aryIndex + offset];
        offset += (m_aryIndex + 1);
        if ( length == NULL_STRING_LENGTH ) {
            return null;
        }

        //  Check to see if the string is entirely in the current array.  If so,
        //  then just attach the existing array to the string.  If the contents
        //  of the string overlap array boundaries, create an UnsyncStringBuffer
        //  and append parts.
        //
        if ( (offset + length) <= m_end ) {
            reference = m_references[m_currentBuffer];
            int x = reference.getOffset();
            reference = reference.getSubSequence( offset - x,
                offset + length - x );
        } else {
            UnsyncStringBuffer buffer = new UnsyncStringBuffer( length );

            //  Keep copying as much as possible from each buffer until the
            //  rest of the string fits in the current one.
            //
            for ( int count = m_end - offset; length > count;
                count = m_end - offset )
            {
                buffer.append( m_array, offset, m_end - offset );
                nextReference();
                length -= count;
                offset = m_references[m_currentBuffer].getOffset();
            }
            buffer.append( m_array, offset, length );
            // The copy loop may move forward through buffers, so one step back is taken; peeking
            // must leave the read position where it was.
            previousBuffer();
            reference = buffer;
        }
        return reference;
    }




    protected ByteArrayReference getBinary()
    {
        if ( m_aryIndex == m_end ) {
            if ( !nextReference() ) {
                return null;
            }
        }
        int length = m_array[m_aryIndex];
        ++m_aryIndex;
        // Two bytes are packed per char, high byte first; with an odd length the last char holds
        // only one byte in its high half, so 5 bytes take 3 chars.
        byte [] array = new byte [length];
        int offset = 0;
        boolean oddBytes = (1 == (length & 1));
        length >>= 1;
        int i;
        if ( (m_aryIndex + length) <= m_end ) {
            for ( i = m_aryIndex, length += m_aryIndex; i < length; ++i ) {
                array[offset++] = (byte)(m_array[i] >> 8);
                array[offset++] = (byte)(m_array[i] & 0xFF);
            }
            m_aryIndex = i;
        } else {
            while ( length > (m_end - m_aryIndex) ) {
                length -= m_end - m_aryIndex;
                while ( m_aryIndex < m_end ) {
                    array[offset++] = (byte)(m_array[m_aryIndex] >> 8);
                    array[offset++] = (byte)(m_array[m_aryIndex] & 0xFF);
                    ++m_aryIndex;
                }
                nextReference();
            }
            i = m_aryIndex;
            for ( length += m_aryIndex; i < length; ++i ) {
                array[offset++] = (byte)(m_array[i] >> 8);
                array[offset++] = (byte)(m_array[i] & 0xFF);
            }
            m_aryIndex = i;
        }
        if ( oddBytes ) {
            if ( m_aryIndex == m_end ) {
                if ( !nextReference() ) {
                    return null;
                }
            }
            array[offset] = (byte)(m_array[m_aryIndex] >> 8);
            ++m_aryIndex;
        }
        return new ByteArraySequence( array );
    }





    protected void parseUniqueId()
    {
        CharArrayReference id = null;
        try {
            int high = getShort();
            int low = getShort();
            id = getString();
            // The two shorts form one 32-bit value, high half first: 0x0001 and 0x0002 give
            // 0x00010002. The id is copied, since the span is released below while the UniqueId
            // can outlive this entry's buffer.
            m_id = new UniqueId( id == null ? null : id.copy( true ), (high << 16) | low );
        } finally {
            if ( id != null ) {
                id.release();
                id = null;
            }
        }
    }





    protected void skipUniqueId()
    {
        getShort();
        getShort();
        skipString();
    }





    protected boolean storeNextNode(
        OutputSequence outputSequence, QueryRuntime queryRuntime, int depth )
            throws TLException
    {
        QNameTable nameTable = queryRuntime.getNameTable();
        int j;
        boolean continueRetrieving = true;
        int i = getShort();
        switch( (i & ~0x8000) ) {
            case 2:     // attribute
                {
                    j =  getShort();
                    CharArrayReference prefix = getString();
                    CharArrayReference value = getString();
                    int k = getShort();
                    int typeId = getShort();
                    getShort();
                    TypeAnnotation annotation = null;
                    if ( typeId != 0 ) {
                        annotation = new TypeAnnotation();
                        annotation.setSchemaType(
                            queryRuntime.getInScopeSchemas().get( typeId ) );
                    }
                    outputSequence.storeAttribute( prefix,
                        nameTable.get( j ), value, depth + k, annotation, null,
                        (i & 0x8000) == 0 );

                    if ( prefix != null ) {
                        prefix.release();
                        prefix = null;
                    }
                    value.release();
                    value = null;
                }
                break;
            case 8:     // comment
                {
                    j = getShort();
                    CharArrayReference value = getString();
                    outputSequence.storeComment( value, depth + j,
                        (i & 0x8000) == 0 );
                    value.release();
                    value = null;
                }
                break;
            case 4:     // CDATA
                {
                    j = getShort();
                    CharArrayReference value = getString();
                    outputSequence.storeCData( value, depth + j,
                        (i & 0x8000) == 0 );
                    value.release();
                    value = null;
                }
                break;
            case 9:     // document
                {
                    CharArrayReference uri = getString();
                    outputSequence.storeDocument( uri );

                    if ( uri != null ) {
                        uri.release();
                        uri = null;
                    }
                }
                break;
            case 1:     // element
                {
                    j = getShort();
                    int k = getShort();
                    getShort();
                    CharArrayReference prefix = getString();
                    // Elements pass the 0x8000 flag set as true, while every other node kind
                    // passes it clear as true.
                    outputSequence.storeElement( prefix,
                        nameTable.get( k ),
                        depth + j, null, (i & 0x8000) != 0 );

                    if ( prefix != null ) {
                        prefix.release();
                        prefix = null;
                    }
                }
                break;
            case 13:    // namespace
                {
                    CharArrayReference prefix = getString();
                    CharArrayReference uri = getString();
                    j = getShort();
                    getShort();
                    outputSequence.storeNamespace( prefix, uri,
                        depth + j, null,
                        (i & 0x8000) == 0 );

                    if ( prefix != null ) {
                        prefix.release();
                        prefix = null;
                    }
                    uri.release();
                    uri = null;
                }
                break;
            case 7:     // processing instruction
                {
                    CharArrayReference value = null;
                    CharArrayReference target = null;
                    j = getShort();
                    target = getString();
                    value = getString();
                    outputSequence.storePI( target, value,
                        depth + j, CharArrayReference.SPACE,
                        (i & 0x8000) == 0 );

                    value.release();
                    value = null;
                    target.release();
                    target = null;
                }
                break;
            case 16:    // typed value
                {
                    int typeId = getShort();
                    // The schema type's component id is not replayed.
                    getShort();
                    CharArrayReference value = getString();
                    TypedValue tv = TypedValueFactory.typedValueFor(
                        typeId, value );
                    // Below the top level a typed value is written as text; at depth 0 it is
                    // stored as a typed value.
                    if ( depth > 0 ) {
                        outputSequence.storeText( tv, depth, false );
                    } else {
                        outputSequence.storeTypedValue( tv );
                    }
                    value.release();
                    tv = null;
                    value = null;
                }
                break;

            case 18:    // binary
                {
                    j = getShort();
                    CharArrayReference contentType = getString();
                    ByteArrayReference byteArray = getBinary();

                    outputSequence.storeBinary( contentType, byteArray.getArray(),
                        byteArray.getOffset(), byteArray.getLength(), depth + j,
                        (i & 0x8000) == 0 );

                    if ( contentType != null ) {
                        contentType.release();
                        contentType = null;
                    }
                }
                break;

            // The end marker stops storeAll and makes storeNext return -1.
            case 32753: // end marker
                continueRetrieving = false;
                break;

            case 3:     // text
                {
                    j = getShort();
                    CharArrayReference value = getString();
                    outputSequence.storeText( value,
                        depth + j, (i & 0x8000) == 0 );
                    value.release();
                    value = null;
                }
                break;

            default:
                assert (false): "InMemoryCacheEntry::storeAll(): "
                    + "Unknown marker.";
                break;
        }
        return continueRetrieving;
    }
}
