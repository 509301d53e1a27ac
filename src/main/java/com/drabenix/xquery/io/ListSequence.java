package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * The List Sequence
 * <p>
 * The {@code ListSequence} class represents a list sequence of single items.
 * <p>
 * Note that it is designed to hold non-node items. No specific care is taken to handle nodes items
 * inside a list sequence.
 * 
 */
public class ListSequence implements InputSequence
{
    /**
     * The data.
     * <p>
     * The target of the data.
     */
    private CharArrayReference m_target;
    
    /**
     * The data.
     * <p>
     * The coordinates of each entry.
     * <p>
     * Every two integers describe a coordinate. The first item is the starting offset of the entry
     * while the second item is the first offset not part of the entry.
     */
    private int[] m_coordinates;
    
    /**
     * The number of entries.
     */
    private int m_count;
    
    /**
     * The current typed value.
     * <p>
     * Note that this <b>MUST NOT</b> be atomized.
     */
    private final TypedValue m_typedValue;
    
    /**
     * The next position.
     * <p>
     * This is a zero-base index.
     */
    private int m_position;
    
    /**
     * The least common super type of the types in the list.
     */
    private final ItemType m_itemType;
    
    /**
     * The number of coordinate slots by which the coordinate array grows.
     */
    private static final int ALLOCATION_BLOCK_SIZE = 64;
    
    /**
     * Creates a {@code ListSequence} object with the specified source.
     * 
     * @param typedValue the value slot in which to load the sequence entries.
     * @param itemType {@code itemType} the least common super type of the types of the list entries.
     */
    public ListSequence(final TypedValue typedValue,
                        final ItemType itemType)
    {
        assert typedValue != null : "ListSequence(): typedValue is null.";
        assert itemType != null : "ListSequence(): itemType is null.";
        
        // Each entry uses two slots, start and end, so the first block holds 32 entries.
        m_coordinates = new int[ALLOCATION_BLOCK_SIZE];
        m_typedValue = typedValue;
        m_itemType = itemType;
    }
    
    /**
     * {@inheritDoc}
     */
    public final boolean isEmpty() {
        // The sequence is empty if the position is greater than or equal to the number of entries.
        return (m_position << 1) >= m_count;
    }

    /**
     * {@inheritDoc}
     */
    public final void getProperty(TypedValue result, QName name) {
        assert result != null : "ListSequence::getProperty(): result is null.";
        // The sequence has no property.
        // It is empty.
        result.makeEmpty();
    }

    /**
     * {@inheritDoc}
     */
    public final void getDocumentURI(XSString result) throws TLException {
        // The sequence relates to no document.
        // It is empty.
        result.makeEmpty();
    }

    /**
     * {@inheritDoc}
     */
    public final void getNodeKind(XSString result) throws TLException {
        // The sequence is made of atomic items.
        // It has node kind 16.
        NodeKind.attach(16, result);
    }

    /**
     * {@inheritDoc}
     */
    public final void getNodeName(XSQName result) throws TLException {
        // The sequence has no name.
        // It is empty.
        result.makeEmpty();
    }

    /**
     * {@inheritDoc}
     */
    public final ItemType getItemType() throws TLException {
        // Return the item type given to the constructor.
        return m_itemType;
    }


    /**
     * {@inheritDoc}
     */
    public final void create(final int axis, final int inputMode, final boolean isResetRequired) {
        // Ignore.
        // The sequence is already initialized.
    }

    /**
     * {@inheritDoc}
     */
    public final void includeMetaNode(final int parent, final int index) {
        // Ignore.
        // The sequence is made of atom items.
    }

    /**
     * {@inheritDoc}
     */
    public final InputSequence load(final int axis, final int inputMode, final boolean isResetRequired)
      throws
        TLException
    {
        // Always return an empty sequence.
        // No standard axis can be supported.
        return EmptySequence.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    public final void start() throws TLException {
        // Ignore.
        // The sequence is already initialized.
    }

    /**
     * {@inheritDoc}
     */
    public final boolean hasNext() throws TLException {
        // m_position is the index of the next entry to load, so true means at least one more call
        // to next() will succeed.
        return (m_position << 1) < m_count;
    }

    /**
     * {@inheritDoc}
     */
    public final boolean next() throws TLException {
        boolean ok = (m_position << 1) < m_count;
        if (ok) {
            // Get the coordinate and map it to the value.
            final int i = m_position << 1;
            // Stored offsets are relative to the target, so the target's own offset is added to
            // address its backing array.
            final int startOffset = m_target.getOffset() + m_coordinates[i];
            // The length subtracts the relative start from the relative end, so it does not depend
            // on the target offset; with coordinates 4 and 9 the length is 5.
            final int length = m_coordinates[i + 1] - m_coordinates[i];
            // Map the typed value to the container.
            m_typedValue.attach(m_target.getArray(), startOffset, length);
            // Move the position.
            m_position++;
        }
        // After the last entry, the typed value keeps holding that last entry; it is not cleared.
        return ok;
    }

    /**
     * {@inheritDoc}
     */
    public final void storeAll(final OutputSequence target, final int depth)
      throws
        TLException
    {
        
        // A positive depth writes the value as text at that depth inside a node; at depth 0 it
        // stays a typed value item.
        if (depth > 0) {
            target.storeText(m_typedValue, depth, true);
        } else {
            target.storeTypedValue(m_typedValue);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public final void storeAsBinary(final RawOutputSequence target) throws TLException {
        // The binary target supplies its own current depth, so the value is placed where that
        // target currently is.
        storeAll(target, target.getDepth());
    }

    /**
     * {@inheritDoc}
     */
    public final void end() throws TLException {
        // Ignore.
    }

    /**
     * {@inheritDoc}
     */
    public final void reset() {
        // Move the position to the beginning.
        m_position = 0;
    }


    /**
     * Gets the typed value containing the last loaded item of the sequence.
     * <p>
     * The returned instance <b>MUST NOT</b> be changed.
     * <p>
     * The returned instance is <b>NOT</b> atomized.
     * 
     * @return the current instance.
     */
    public final TypedValue getTypedValue() {
        return m_typedValue;
    }

    /**
     * {@inheritDoc}
     */
    public final UniqueId getUniqueId() throws TLException {
        // List entries have no node identity, so no unique id exists.
        return null;
    }
                      
    /**
     * Associates the holder.
     * <p>
     * This resets the data.
     * 
     * @param target the target instance.
     */
    public final void associate(final CharArrayReference target) {
        // The coordinates array is kept, only the counters are cleared, so its capacity is reused
        // for the next list.
        m_target = target;
        m_count = 0;
        m_position = 0;
    }
    
    /**
     * Adds an entry.
     * 
     * @param startOffset the first offset of the entry.
     * @param endOffset the first offset outside of the entry.
     */
    public final void add(final int startOffset,
                          final int endOffset)
    {
        // Make sure there is enough space.
        if (m_count == m_coordinates.length) {
            // Grows by a fixed block rather than doubling, so a long list costs one copy for every
            // 32 entries.
            final int[] coordinates = new int[m_count + ALLOCATION_BLOCK_SIZE];
            System.arraycopy(m_coordinates, 0, coordinates, 0, m_count);
            m_coordinates = coordinates;
        }
        // Assign the coordinates.
        m_coordinates[m_count++] = startOffset;
        // m_count advances by two for each entry, so it counts slots; code that compares it with a
        // position treats it as that slot count.
        m_coordinates[m_count++] = endOffset;
    }
}
