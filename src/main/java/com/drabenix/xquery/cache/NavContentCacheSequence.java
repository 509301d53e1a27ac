package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.QueryRuntime;

/**
 * A cache sequence that yields each node's content as a typed value.
 */
public class NavContentCacheSequence extends CacheSequence
{
    public NavContentCacheSequence(final QueryRuntime queryRuntime, final CacheDescriptor id, final int metaIdentifier, final int inputMode)
    {
        super(queryRuntime, id, metaIdentifier);
        determineMode(inputMode);

    } // end NavContentCacheSequence(QueryRuntime, CacheDescriptor, int, int)

    public NavContentCacheSequence(final QueryRuntime queryRuntime, final CacheDescriptor id, final int metaIdentifier, final CacheSequence parent, final int inputMode)
    {
        super(queryRuntime, id, metaIdentifier, parent);
        determineMode(inputMode);

    } // end NavContentCacheSequence(QueryRuntime, CacheDescriptor, int, CacheSequence, int)

    public boolean next()
    {
        final TypedValue result;

        // get the next index position and count
        final boolean hasNext = super.next();
        if (hasNext)
        {
            // bind the data to a result element
            result = m_typedValue;
            // bind may return another object; the reference kept just before is released when it
            // is replaced.
            m_typedValue = m_currentEntry.bind(m_queryRuntime, m_typedValue, m_isTypeDynamic);

            // check whether the bind replaced the typed value
            if (result != m_typedValue)
            {
                // release the old result since it was not used
                result.release();

            }
        }
        else // nothing is left to be navigated
        {
            // invalidate the result
            m_typedValue.makeEmpty();

        }

        return hasNext;

    } // end next()

    public TypedValue getTypedValue()
    {
        return m_typedValue;

    } // end getTypedValue()

    public void storeAll(final OutputSequence out, final int depth) throws TLException
    {
        assert m_typedValue != null : "NavContentCacheSequence::storeAll(): m_typedValue is null.";

        // store the content if not empty
        if (!m_typedValue.isEmpty())
        {
            // A positive depth stores the value as text, otherwise as a typed value.
            if (depth > 0)
                out.storeText(m_typedValue, depth, true);
            else
                out.storeTypedValue(m_typedValue);

        }

    } // end storeAll(OutputSequence, int)

    public boolean verify(final int occurrenceIndicator)
    {
        return false;
    }

    public final void end()
    {
        // Releases the typed value this sequence owns before the base class ends.
        if (m_typedValue != null)
            m_typedValue.release();

        super.end();

    } // end end()

    protected void determineMode(final int contentMode)
    {
        // create the appropriate typed values
        switch (contentMode)
        {
          // Modes 1 and 8 bind with a dynamic type, the others listed use a fixed untyped atomic
          // type.
          case 1:
          case 8:
            m_typedValue = new XSUntypedAtomic();
            m_isTypeDynamic = true;
            break;

          case 3:
          case 5:
          case 6:
          case 10:
            m_typedValue = new XSUntypedAtomic();
            m_isTypeDynamic = false;
            break;

          default:
            // Any other mode leaves m_typedValue null.
            assert false : "NavContentCacheSequence::determineMode(): unsupported input mode.";
        }

    } // end determineMode(int)

    // state variables
    protected TypedValue m_typedValue;
    protected boolean m_isTypeDynamic;

}
