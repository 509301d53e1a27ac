package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * RangeSequence
 */
public class RangeSequence extends AbstractValueSequence
{
    /**************************************************************************\
     *                          Instance Variables                            *
    \**************************************************************************/

    protected XSInteger m_current;
    /**
     * Bounds are held as private copies, set by bind(). Until bind() has been called they are
     * null, and reset(), hasNext() and isEmpty() must not be used.
     */
    protected XSInteger m_lower;
    protected XSInteger m_upper;

    /**
     * True before the first next(), so that the first call yields the lower bound itself instead
     * of lower + 1.
     */
    private boolean m_isInitial;

    /**************************************************************************\
     *                          Constructor Methods                           *
    \**************************************************************************/

    /**
     *  Default constructor.
     */
    public RangeSequence()
    {
        m_current = new XSInteger();
        m_upper = null;
        m_lower = null;
        m_isInitial = true;
    } // end RangeSequence()

    /**************************************************************************\
     *                           Accessor Methods                             *
    \**************************************************************************/

    /**
     * isEmpty
     *
     *  The isEmpty() method compares the current value against the upper
     *  bound of the range.  This method does not advance to the next item in
     *  the sequence.
     *
     * @return true if no items remain in the range.
     */
    public final boolean isEmpty ()
    {
        // The range is empty exactly when no further item can be fetched.
        return !hasNext();
    } // end isEmpty()

    /**
     * getItemType
     *
     *  The getItemType() method returns the most specific type that the 
     *  items in a sequence can be derived from.
     *
     * @return An ItemType that the items in this sequence can be derived from.
     */
    public final ItemType getItemType()
    throws TLException
    {

        return BaseAtomicType.XS_INTEGER;
    } // end getItemType()

    /**
     * hasNext
     *
     *  The hasNext() method returns true if an input sequence has a next
     *  item to be fetched by the next() method.  This method does not 
     *  advance to the next item in the sequence.
     *
     * @return true if the sequence has more items, false if the sequence
     *         does not.
     */
    public final boolean hasNext()
    {
        try
        {
            // If the comparison fails, this answers true, so that next() will attempt to advance.
            return m_isInitial || m_current.compare(m_upper) < 0;
        }
        catch ( TLException t )
        {
            return true;
        }
    } // end hasNext()

    /**
     * next
     *
     *  The next() method attempts to increment to the next item in the
     *  sequence.  On the first call the sequence is reset to the lower
     *  bound; afterwards the current value is incremented while it is below
     *  the upper bound.
     *
     * @return return true if next item was found, false if the sequence
     *         was exhausted.
     *
     */
    public final boolean next() 
    throws TLException
    {
        boolean result = false;

        if( m_isInitial )
        {
            // reset() copies the lower bound into current. A range from 3 to 5 therefore yields 3,
            // then 4 and 5 on the next two calls.
            reset();
            // Clearing the flag after reset() matters, because reset() sets it again from the
            // bounds.
            m_isInitial = false;
            result = true;
        }
        else if( hasNext() )
        {
            m_current.increment();
            result = true;
        }
        
        return result;
    } // end next()


    public void storeAll
    ( OutputSequence outputSequence
    , int depth
    )
    throws TLException
    {
        if( depth > 0 )
        {
            outputSequence.storeText(this.m_current, depth, true);
        }
        else
        {
            outputSequence.storeTypedValue(this.m_current);
        }
    } // end storeAll(OutputSequence,int)

    /**
     * reset
     *
     *  The reset method resets an iterator to a state that it was before a
     *  call to the next method was ever called.  The effect of a reset
     *  method is the same as having closed the sequence and opened in
     *  initialized ready to return the items from the beginning of the
     *  sequence.
     *
     */
    public final void reset()
    {
        try
        {
            m_current.castFrom(m_lower);
            // An inverted range (lower > upper) leaves the flag false, so the first next() goes
            // straight to the hasNext() comparison instead of yielding lower.
            m_isInitial = m_lower.compare(m_upper) <= 0;
        }
        catch( TLException tlException )
        {
            // Comparing two integer bounds is not expected to fail. A failure trips only this
            // assertion and is otherwise ignored.
            assert false;
        }
    } // end reset()

    /**************************************************************************\
     *                           Accessor Methods                             *
    \**************************************************************************/

    /**
     * getPosition
     *
     *  The getPosition() method gets the last postion returned by the next
     *  method.  This sequence does not track positions.
     *
     * @return Always -1.
     */
    public final int getPosition()
    {
        return -1;
    } // end getPosition()

    /**
     * getTypedValue
     *
     *  The getTypedValue() method returns the current value of the range.
     *
     * @return The TypedValue.
     */
    public final TypedValue getTypedValue()
    {
        return m_current;
    } // end getTypedValue()

    /**************************************************************************\
     *                            Mutator Methods                             *
    \**************************************************************************/

    /**
     * bind
     *
     *  Bind the range to copies of the given bounds and reset it.
     *
     * @param left   The lower bound of the range.
     * @param right  The upper bound of the range.
     */
    public void bind
    ( final XSInteger left
    , final XSInteger right
    )
    {
        assert left != null : "RangeSequence::bind(): left is null.";
        assert right != null : "RangeSequence::bind(): right is null.";

        // Copying the bounds stops later changes to the caller's integers from moving this range.
        m_lower = (XSInteger)left.copyValue(false);
        m_upper = (XSInteger)right.copyValue(false);

        reset();
    } // end bind(XSInteger,XSInteger)

} // end class RangeSequence
