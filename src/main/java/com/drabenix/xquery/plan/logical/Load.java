package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSUnsignedInt;
import com.drabenix.xquery.common.SourceIterator;
import com.drabenix.xquery.plan.physical.PhysicalStep;

/**
 * Reads data from one source at some selection.
 * Its entry point is provided by an Assignment delegate.
 */
public class Load extends AbstractLogicalStep implements LogicalSelection {

    /** Source identification reference; negative for a function call. */
    protected int m_source;

    /** Selection identification reference. */
    protected int m_selection;

    /** Set to true if this variable is mapped to an Iterate. */
    protected boolean m_isMapped;

    /** Local name of this selection's XML representation. */
    protected static final CharArrayReference LOCAL_NAME =
        new CharString("load");

    /** Name of the source attribute for this element. */
    private static final CharArrayReference SOURCE =
        new CharString("source");

    /** Value of the source attribute when loading from a function call. */
    private static final CharArrayReference CALL =
        new CharString("function call");

    /** Name of the selection attribute for this element. */
    protected static final CharArrayReference SELECTION =
        new CharString("selection");

    /** This selection's delegate. */
    private Assignment m_assignment;

    /**
     * Constructor for this load step.
     */
    public Load(
        final int source,
        final int selection,
        final Assignment delegate) {

        super();
        m_source = source;
        m_selection = selection;
        m_assignment = delegate;
    }

    /**
     * Delegates to the assignment, whose entry point stays null until setEntrypoint() is called.
     */
    public PhysicalStep getEntryPoint() {
        return m_assignment.getEntryPoint();
    }

    /**
     * Returns the step type of a load.
     * @return the step type of a load.
     */
    public final int getStepType() { return Logical.LOAD; }

    /**
     * Sets the source iterator to this load's selection.
     */
    public final void getOrigin(SourceIterator sourceIterator) {
        // Only the selection is set; the source is not passed to the iterator.
        sourceIterator.set(m_selection);
    }

    /**
     * Writes the XQuery plan for this step into the provided
     * OutputSequence.
     * @param nameTable contains QNames used during rendering.
     * @param outputStream receives the XML representation of this plan.
     * @param level indentation level.
     * @throws TLException if an exception occurs during the rendering process.
     */
    public void render(
        final QNameTable nameTable,
        final OutputSequence outputStream,
        final int level) throws TLException {

        assert (nameTable != null) : "Load::render(): nameTable is null.";
        assert (outputStream != null) : "Load::render(): outputSequence is null.";
        XSUnsignedInt selectionValue = new XSUnsignedInt();

        // Write logical element.
        outputStream.storeElement(
            Logical.NAMESPACE_PREFIX,
            nameTable.get(Logical.NAMESPACE_URI, LOCAL_NAME),
            level,
            null,
            false);
        // Source/Call attribute.
        if (m_source > -1) selectionValue.attachInteger(m_source);
        // A negative source marks a function call and renders the text "function call" instead of
        // a number.
        outputStream.storeAttribute(
            null,
            nameTable.get(null, SOURCE),
            (m_source > -1)?  selectionValue : CALL,
            level + 1,
            null, null,
            true);
        // Write selection attribute.
        selectionValue.attachInteger(m_selection);
        // The same XSUnsignedInt is reattached for the selection, so the source value must be
        // stored first.
        outputStream.storeAttribute(
            null,
            nameTable.get(null, SELECTION),
            selectionValue,
            level + 1,
            null, null,
            true);
        // Released only after both attributes have been stored.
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
    public final void map(Iterate iterate) {
        // A load may be mapped to only one Iterate; the iterate argument is not kept.
        assert (!m_isMapped) : "Load::map(): already mapped!";
        m_isMapped = true;
    }

	static Class loadClassRef;

	static Class loadClass(String className) 
	{
		try {
		return  Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
