package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * The Multi Value Sequence.
 * <p>
 * The {@code MultiValueSequence} is a set of single typed-valued items made available as
 * an {@code InputSequence}.
 */
public class MultiValueSequence extends AbstractInputSequence
{
    /**
     * The sequence.
     */
    private TypedValue[] m_typedValues = new TypedValue[BLOCK_ALLOCATION_SIZE];
    
    /**
     * The count of typed values.
     */
    private int m_count;
    
    /**
     * The current position (starts from -1).
     */
    private int m_position = -1;
    
    /**
     * The empty typed value.
     * <p>
     * It is the current typed value once the end of the sequence is reached.
     */
    private final TypedValue m_emptyValue;
    
    /**
     * The current typed value.
     * <p>
     * It allows testing for end of sequence.
     */
    private TypedValue m_current;
    
    /**
     * The item type.
     * <p>
     * It is lazily instanciated.
     */
    private ItemType m_itemType;
    
    /**
     * The completion flag.
     */
    private boolean m_isComplete;
    
    /**
     * The block allocation size.
     */
    private static final int BLOCK_ALLOCATION_SIZE = 16;
    
    
    /**
     * Creates a {@code MultiValueSequence} instance.
     * <p>
     * Use the {@code newInstance()} class method to create the sequence.
     * 
     * @param dataType the default data type of the sequence.
     */
    private MultiValueSequence(final int dataType) {
        super();
        // The empty value is made from the type id and marks the end of the sequence, so storeAll
        // writes nothing once the end is passed.
        m_emptyValue = TypedValueFactory.typedValueFor(dataType);
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * This class knows only one default model because it handles atom items of the same type.
     */
    public ItemType getItemType() {
        // Instanciate the item type lazily.
        if (m_itemType == null) {
            // The base type of the default type id is cached on first use.
            m_itemType = BaseAtomicType.getBaseAtomicType(m_emptyValue.getTypeId());
        }
        // Test for the common case.
        if (m_current != null && m_current != m_emptyValue) {
            // Items can differ in type from the default type, so the current item's own type is
            // returned when its id differs.
            return m_current.getTypeId() != m_emptyValue.getTypeId() ?
              BaseAtomicType.getBaseAtomicType(m_current.getTypeId()) : m_itemType;
        } else {
            return m_itemType;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void start() {
        // Starting rewinds the position and keeps the items added so far.
        m_position = -1;
    }


    /**
     * {@inheritDoc}
     */
    public boolean hasNext() throws TLException {
        // Check the the next position is within the array bounds.
        return m_position + 1 < m_count;
    }

    /**
     * {@inheritDoc}
     */
    public boolean next() throws TLException {
        // Check the the position is within the array bounds.
        boolean next = ++m_position < m_count;
        // Assign the current typed value either to the item or to the default value.
        m_current = next ? m_typedValues[m_position] : m_emptyValue;
        return next;
    }

    /**
     * {@inheritDoc}
     */
    public void storeAll(final OutputSequence target, final int depth)
      throws
        TLException
    {
        // Check for end of sequence.
        if (!m_current.isEmpty()) {
            if (depth > 0) {
                target.storeText(m_current, depth, true);
            } else {
                target.storeTypedValue(m_current);
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    public void end() {
        // Release all resources.
        // This call is defensive.
        releaseAll();
    }

    /**
     * {@inheritDoc}
     */
    public void reset() {
        // Only the position is rewound; the current value stays as it was until the next call to
        // next().
        m_position = -1;
    }

    /**
     * {@inheritDoc}
     */
    public TypedValue getTypedValue() {
        return m_current;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
       // Before the first next() the position is -1, so a non-empty sequence is not reported as
       // empty; a sequence without items always is.
       return m_count == 0 || m_position >= m_count;
    }

    /**
     * Creates an instance.
     * 
     * @param dataType the type id of the items in the sequence.
     * 
     * @return the instance created.
     */
    public final static MultiValueSequence newInstance(final int dataType) {
        return new MultiValueSequence(dataType);        
    }

    /**
     * Adds an item to the sequence.
     * <p>
     * It is added regardless of its type.
     * <p>
     * This method <b>MUST</b> be invoked during the initialization stage of the sequence.
     * <p>
     * Noop if the parameter is empty.
     * <p>
     * Items added to the sequence <b>MUST</b> have the same type id.
     * This condition is <b>NOT</b> checked.
     * 
     * @param typedValue the typed value to add.
     */
    public final void add(final TypedValue typedValue) {
        // Check if this method is called during an initialization.
        if (m_isComplete) {
            // An add after setComplete starts a new list: the earlier items are released first.
            releaseAll();
            m_isComplete = false;
        }
        // Check whether the instance contains a value.
        if (!typedValue.isEmpty()) {
            // Make sure there is enough space in the array.
            if (m_count == m_typedValues.length) {
                final TypedValue[] typedValues = new TypedValue[m_count + BLOCK_ALLOCATION_SIZE];
                System.arraycopy(m_typedValues, 0, typedValues, 0, m_count);
                m_typedValues = typedValues;
            }
            // Add a clone.
            m_typedValues[m_count] = typedValue.copyValue(true);
            // Increment the count.
            m_count++;
        }
    }
    
    /**
     * Informs the sequence that all items have been loaded.
     * <p>
     * This method <b>MUST</b> be invoked if items have been loaded.
     */
    public final void setComplete() {
        m_isComplete = true;
    }

    /**
     * Releases all resources.
     */
    private final void releaseAll() {
        // Release all items.
        for(int i = 0; i < m_count; i++) {
            // Each item is released and its slot cleared so that the array keeps no reference to
            // it.
            m_typedValues[i].release();
            m_typedValues[i] = null;
        }
        // Reset the position.
        m_position = -1;
        // Reset the current item count.
        m_count = 0;
    }


//
// Code generation support.
//


    /**
     * The class information
     */
    public static final ClassInfo CLASS =
    new ClassInfo(MultiValueSequence.class);


    /**
     * Creates class instance method.
     */
    public static final MethodInfo NEW_INSTANCE =
    new MethodInfo(MultiValueSequence.class, "newInstance", int.class, MultiValueSequence.class);

    /**
     * {@code add()} method information.
     */
    public static final MethodInfo ADD =
    new MethodInfo(MultiValueSequence.class, "add", TypedValue.class, void.class);

    /**
     * {@code setComplete()} method information.
     */
    public static final MethodInfo SET_COMPLETE =
    new MethodInfo(MultiValueSequence.class, "setComplete", void.class);
}
