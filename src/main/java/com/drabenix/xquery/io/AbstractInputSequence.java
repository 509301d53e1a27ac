/*
 * Gives InputSequence a do-nothing base that always behaves as an empty sequence, so subclasses
 * override only what they support. Meta-node getters and getProperty clear the caller's result
 * holder. hasNext and next answer false, and isEmpty answers true. load, getSequenceType,
 * getTypedValue and getUniqueId return null, and the lifecycle, create and includeMetaNode methods
 * do nothing. The one method with behavior, storeAsBinary, routes through storeAll, so overriding
 * storeAll alone is enough to make binary output work.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.SequenceType;

public abstract class AbstractInputSequence implements InputSequence
{

    //-------------------------------------------------------------------------
    // Meta-node processing.
    //-------------------------------------------------------------------------
    
    @Override
    public void getDocumentURI(XSString result) throws TLException
    {
        // Clearing the holder, rather than leaving it untouched, means a holder reused across
        // items never shows a value left over from an earlier item.
        result.makeEmpty();
    }
    
    @Override
    public void getNodeKind(XSString result) throws TLException
    {
        result.makeEmpty();
    }
    
    @Override
    public void getNodeName(XSQName result) throws TLException
    {
        result.makeEmpty();
    }

    public SequenceType getSequenceType() throws TLException
    {
    	return null;
    }

    
    // =================================================================
    // XDM item repeatable methods
    // =================================================================
    
    @Override
    public void create(int axis, int inputMode, boolean isResetRequired)
            throws TLException
    {
    	
    }
    
    @Override
    public void includeMetaNode(int parent, int index) throws TLException
    {
    	
    }	
    
    // =================================================================
    // InputSequence methods
    // (the factory method)
    // =================================================================
    
    @Override
    public InputSequence load(int axis, int inputMode, boolean isResetRequired) throws TLException
    {
        // Returns null instead of a sequence, so a caller relying on this default must check for
        // null before starting the result.
        return null;
    }
    
    // =================================================================
    // Repeatable delegator methods
    // =================================================================
    
    //
    // Lifecycle.
    //

    @Override
	public void start() throws TLException 
	{	
	}

    @Override
    public boolean hasNext() throws TLException
    {
        return false;
    }

    @Override
    public boolean next() throws TLException
    {
        // Always false, so a caller's next-driven loop ends on its first test without reading any
        // item.
        return false;
    }
    
    @Override
    public void storeAll(OutputSequence output, int depth) throws TLException
    {	
    }
    
    @Override
    public void storeAsBinary(RawOutputSequence output) throws TLException
    {
        // Stores at the output's current depth; since the default storeAll stores nothing, binary
        // output stays empty until a subclass overrides storeAll.
        storeAll(output, output.getDepth());
    }
        
    @Override
    public void end() throws TLException
    {	
    }
    
    @Override
    public void reset()
    {
    }

     
    // =================================================================
    // XDM value item repeatable methods
    // =================================================================
    
    @Override
    public TypedValue getTypedValue()
    {        
        return null;
    }
    
    @Override
    public UniqueId getUniqueId() throws TLException
    {    
        return null;
    }
    
    @Override
    public boolean isEmpty() throws TLException
    {
        return true;
    }
    
    @Override
    public void getProperty(TypedValue result, QName propertyName)
            throws TLException
    {
        result.makeEmpty();        
    }
}
