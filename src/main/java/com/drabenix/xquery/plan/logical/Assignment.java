package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSUnsignedInt;
import com.drabenix.xquery.common.SourceIterator;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * A logical step operating as a Load delegate.
 */
public class Assignment extends AbstractLogicalStep implements LogicalSelection
{
    /** Selection identification reference. */
    private int m_selection;
    
    /** Set to true if this variable is mapped to an Iterate. */
    protected boolean m_isMapped;
    
    /** Local name of this selection's XML representation. */
    protected static final CharArrayReference LOCAL_NAME =
        new CharString("assignment");
        
    /** This selection's entry point. */
    private Provider m_entryPoint;
    
    /**
     * Builds an assignment for the given selection.
     * @param selection selection identification reference.
     */
    public Assignment(int selection) 
    { 
        // m_isMapped starts false and m_entryPoint stays null until setEntrypoint() is called.
        super();
        m_selection = selection;
    }
    
    /**
     * Attaches this assignment's entry point.
     */
    public final void setEntrypoint(Provider entryPoint)
    {
        m_entryPoint = entryPoint;
    }

    /**
     * Returns the step type of an assignment.
     */
    public final int getStepType()
    {
        // Step type codes are distinct per class: Bind 0, Load 1, Compose 5, Iterate 6,
        // InsertBegin 11, InsertEnd 12, Assignment 14, IndirectRestrict 17.
        return Logical.ASSIGNMENT;
    }

    /**
     * Not supported.
     */
    public final void getOrigin(SourceIterator iterator)
    {
        // Callers must not ask an assignment for its origin; it always throws.
        assert(iterator != null):
            "Assignment::getOrigin(): sourceIterator is null.";
        throw new java.lang.UnsupportedOperationException();
    }

    public PhysicalStep getEntryPoint()
    {
        // Returns the provider attached by setEntrypoint(), not the scan done by
        // AbstractLogicalStep, and null before attachment.
        return m_entryPoint;
    }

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
        assert(nameTable != null):
            "Project::render(): nameTable is null.";
        assert(outputStream != null):
            "Project::render(): outputSequence is null.";
        XSUnsignedInt selectionValue = new XSUnsignedInt();
        
        // Write logical element.
        outputStream.storeElement(
            Logical.NAMESPACE_PREFIX,
            nameTable.get(Logical.NAMESPACE_URI, LOCAL_NAME),
            level,
            null,
            false);
        // Write selection attribute.
        selectionValue.attachInteger(m_selection);
        // Reuses the SELECTION attribute name defined by Load, so both steps render the same
        // attribute name.
        outputStream.storeAttribute(
            null,
            nameTable.get(null, Load.SELECTION),
            selectionValue,
            level+1,
            null, null,
            true);
        // The temporary value is released only after storeAttribute() has consumed it.
        selectionValue.release();
        selectionValue = null;
    }

    // LogicalSelection implementation.
    
    /**
     * @see LogicalSelection#getSelection();
     */
    public final int getSelection() { return m_selection; }

    /**
     * @see LogicalSelection#isMapped();
     */
    public final boolean isMapped() { return m_isMapped; }

    /**
     * @see LogicalSelection#map(Iterate);
     */
    public final void map(Iterate iterate)
    {                
        // An assignment may be mapped to only one Iterate; the iterate argument is not kept.
        assert(!m_isMapped):"Project::map(): already mapped!";        
        m_isMapped = true;
    }    
    
	static Class assignmentClassRef;
	
	static Class loadClass(String className) 
	{
		try {
		return  Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}	

}
