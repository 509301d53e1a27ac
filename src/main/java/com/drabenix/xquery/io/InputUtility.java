package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.dynamic.DynamicContext;

/**
 * The Input Sequence related utility methods.
 * <p>
 * The InputUtility class collects the methods which would require too many
 * overloaded versions otherwise.
 */
public final class InputUtility
{
    /**
     * Runs the sequence from start to finish and copies every item into the output; end() is
     * always called, even when a store fails.
     */
    public static void read (InputSequence inputSequence, OutputSequence outputSequence) throws TLException {
        try {
            // Create the sequence on axis 7 and include its meta node.
            inputSequence.create(AxisTypes.SELF, InputMode.NAVIGATE_ALL, false);
            // The meta node is included right after create and before start, so it becomes part of
            // the iteration.
            inputSequence.includeMetaNode(0, 0);
            
            inputSequence.start();
            // next() comes before each store, so the first item is stored only after positioning;
            // an empty sequence stores nothing.
            while (inputSequence.next()) {
               inputSequence.storeAll(outputSequence, 0);
            }
        } finally {
            // Placed in finally so resources are released on errors raised from create, start or
            // store as well.
            inputSequence.end();
        }
    }
    
    /**
     * Gets the property from this node.
     * <p>
     * Properties are similar to attributes but can be of any type.
     * 
     * @param result the target object where to copy the property.
     * @param name the property name as a {@code XSString}.
     * @param inputSequence the input sequence from which to extract the property
     * @return the value of this property
     * @exception TLException if an error occurs.
     */
    public final static XSUntypedAtomic getProperty (XSUntypedAtomic result,
                                                     XSString name,
                                                     InputSequence inputSequence)
        throws TLException
    {
        assert result != null : "InputUtility::getProperty(): result is null.";
        assert name != null : "InputUtility::getProperty(): name is null.";
        assert inputSequence != null : "InputUtility::getProperty(): inputSequence is null.";
    
        // Type id 46 is the QName type.
        XSQName qName = (XSQName) TypedValueFactory.typedValueFor(46);
        // The string name is cast to a QName, so a string that is not a valid QName fails here
        // with a TLException.
        qName.castFrom (name);
        return getProperty (result, qName, inputSequence);
    }
    
    /**
     * Gets the property from this node.
     * <p>
     * Properties are similar to attributes but can be of any type.
     * 
     * @param result the target object where to copy the property.
     * @param name the property name as a {@code XSQName}.
     * @param inputSequence the input sequence from which to extract the property
     * @return the value of this property
     * @exception TLException if an error occurs.
     */
    public final static XSUntypedAtomic getProperty (XSUntypedAtomic result,
                                                     XSQName name,
                                                     InputSequence inputSequence)
        throws TLException
    {
        assert result != null : "InputUtility::getProperty(): result is null.";
        assert name != null : "InputUtility::getProperty(): name is null.";
        assert inputSequence != null : "InputUtility::getProperty(): inputSequence is null.";
        
        // An empty name yields an empty result without touching the sequence or the name table.
        if (name.isEmpty()) {
            result.makeEmpty();
        } else {
            // The name is resolved through the shared name table, so the sequence receives the
            // table's QName instance for this namespace and local name.
            inputSequence.getProperty (result, DynamicContext.getInstance().getNameTable().get(name.getNamespaceURI(), name.getLocalName()));
        }
        return result;
    }
}
