/*
 * Singleton InputSequence with no items. Every navigation, loading and storing call does nothing,
 * hasNext and next report false, and getters return null or empty their result objects. GET_NAME,
 * GET_DESCRIPTOR and CP_NAME hold the name and signature of the no-argument getInstance method and
 * the class name in internal form, built with the codegen helpers so that code can refer to the
 * shared instance.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;

public final class EmptySequence implements InputSequence, Iterable
{
    private static final String GET = "getInstance";

    public static final CharArrayReference GET_NAME = new CharString(GET);
    public static final CharArrayReference GET_DESCRIPTOR = MethodDescriptor.getSignature(
            EmptySequence.class, GET,
            new Class[0]);
    public static final CharArrayReference CP_NAME = CodeGenerator
            .internalizeClassName(EmptySequence.class);

    /**
     * The single instance, returned by getInstance and by load.
     */
    private static final EmptySequence INSTANCE = new EmptySequence();

    public static final EmptySequence getInstance()
    {
        return INSTANCE;
    }

    private EmptySequence()
    {
        /*
         * Should not be instantiated outside of this class.
         */
    }

    public final void useIteration() throws TLException
    {
        /*
         * Iterator can be used immediately.
         */
    }

    public final NodeIterator getIterator()
    {
        return NodeIterator.EMPTY_ITERATOR;
    }

    public final boolean isEmpty()
    {
        return true;
    }

    public final void getProperty(TypedValue result, QName name)
    {
        // The result is emptied rather than left unchanged, so a caller reusing a TypedValue does
        // not see a stale value.
        assert result != null : "EmptySequence::getProperty(): result is null.";

        result.makeEmpty();
    }

    /**
     * The document URI, node kind and node name getters each empty the holder passed in. None of
     * them throws for this sequence.
     */
    public void getDocumentURI(XSString xsString) throws ChainableException
    {
        assert xsString != null : "EmptySequence::getDocumentURI(): xsString is null.";

        xsString.makeEmpty();
    }

    public void getNodeKind(XSString xsString) throws ChainableException
    {
        assert xsString != null : "EmptySequence::getNodeKind(): xsString is null.";

        xsString.makeEmpty();
    }

    public void getNodeName(XSQName xsQName) throws ChainableException
    {
        assert xsQName != null : "EmptySequence::getNodeName(): xsQName is null.";

        xsQName.makeEmpty();
    }

    public final ItemType getItemType() throws TLException
    {
        /*
         * No combination of purity or nodeness.
         */
        return null;
    }

    public final void create(int axis, int inputMode, boolean needReset)
    {
        /*
         * Don't load here.
         */
    }

    public final void includeMetaNode(int parent, int index)
    {
        /*
         * Nothing to include.
         */
    }

    /**
     * Loading an empty sequence yields the same shared instance, whatever the axis or mode.
     */
    public final InputSequence load(int axis, int inputMode, boolean needReset)
    {
        /*
         * No loading here.
         */
        return INSTANCE;
    }

    public final void start()
    {
        /*
         * Nothing to start.
         */
    }

    public final boolean hasNext()
    {
        return false;
    }

    public final boolean next()
    {
        return false;
    }

    public final void storeAll(OutputSequence outputSequence, int depth)
    {
        /*
         * Don't store anything.
         */
    }

    public final void storeAsBinary(RawOutputSequence rawOutputSequence)
    {
        /*
         * Nothing to do.
         */
    }

    public final void end()
    {
        /*
         * Nothing to do.
         */
    }

    public final void reset()
    {
        /*
         * No input source to reset.
         */
    }

    public final TypedValue getTypedValue()
    {
        // There is no current item, so there is no typed value.
        return null;
    }

    public final UniqueId getUniqueId()
    {
        /*
         * Override the method so that the object will not act as an Id!
         */
        return null;
    }

    public final int getPosition()
    {
        /*
         * Empty sequence has no "current" item!
         */
        return -1;
    }

    /**
     * For example, a check against ZERO_OR_MORE returns true. Any other indicator returns false,
     * because those demand at least one item.
     */
    public final boolean verify(int occurrenceIndicator) throws TLException
    {
        /*
         * The empty sequence satisfies only these two occurrence indicators.
         */
        return (occurrenceIndicator == SequenceType.ZERO_OR_ONE)
                || (occurrenceIndicator == SequenceType.ZERO_OR_MORE);
    }

} // end class EmptySequence.
