package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.SourceIterator;

/**
 * Marks the end of an insertion.
 */
public class InsertEnd extends AbstractLogicalStep
{    
    /** Local name of this step's XML representation. */
    private static final CharArrayReference LOCAL_NAME =
        new CharString("insert-end");
        
    /**
     * Returns the step type of an insert end.
     * @return the step type of an insert end.
     */
    public final int getStepType()
    {
        // Pairs with InsertBegin (11) to close an insertion in the plan.
        return Logical.END_REDIRECT;
    }
    /**
     * An insertion marker has no origin, so the iterator is left unchanged.
     */
    public final void getOrigin(SourceIterator sourceIterator) { }

    /**
     * Writes the XQuery plan for this step into the provided OutputSequence.
     * @param nameTable contains QNames used during rendering.
     * @param outputStream receives the XML representation of this plan.
     * @param level indentation level.
     * @throws TLException if an exception occurs during the rendering process.
     */
    public void render(
        final QNameTable nameTable,
        final OutputSequence outputStream,
        final int level)
            throws TLException
    {
        // Both arguments are required; they are checked only when assertions are enabled.
        assert(nameTable != null):
            "InsertBegin::render(): nameTable is null.";
        assert(outputStream != null):
            "InsertBegin::render(): outputSequence is null.";
        outputStream.storeElement(
            Logical.NAMESPACE_PREFIX,
            nameTable.get(Logical.NAMESPACE_URI, LOCAL_NAME),
            level,
            null,
            false);
    }
	
	static Class insertEndClassRef;

	static Class loadClass(String className) 
	{
		try {
		return  Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
