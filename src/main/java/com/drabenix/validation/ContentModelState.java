package com.drabenix.validation;

import java.util.BitSet;

/**
 *      The progress of one content through its content model: the set of
 *      automaton positions reached, and the declaration and processing model
 *      of the child accepted last.
 */
public class ContentModelState
{
    /**
     *      Constructs a state.
     *
     *      @param positions the initial positions
     *      @param processingModel the processing model for children
     */
    public ContentModelState(BitSet positions, int processingModel)
    {
        // The BitSet is kept, not copied. Later changes the caller makes to it alter this state.
        m_positions = positions;
        m_processingModel = processingModel;
    }

    /**
     *      Returns the declaration of the child accepted last.
     *
     *      @return the declaration, null for a wildcard match or a rejected
     *              child
     */
    public SchemaComponent getCurrentScope()
    {
        return m_currentScope;
    }

    /**
     *      Returns the processing model for the child accepted last: 0 strict,
     *      1 skip, 2 lax.
     *
     *      @return the processing model
     */
    public int getProcessingModel()
    {
        return m_processingModel;
    }

    /**
     *      Records the child accepted last.
     *
     *      @param scope its declaration
     *      @param processingModel its processing model
     */
    public void setCurrent(SchemaComponent scope, int processingModel)
    {
        m_currentScope = scope;
        // Replaces the processing model given at construction. The scope starts null, so
        // getCurrentScope is null until the first setCurrent.
        m_processingModel = processingModel;
    }

    /**
     *      Returns the automaton positions reached.
     *
     *      @return the positions
     */
    public BitSet getPositions()
    {
        // Returns the stored set itself; updating it in place advances this state.
        return m_positions;
    }

    /**
     *      Replaces the automaton positions reached.
     *
     *      @param positions the positions
     */
    public void setPositions(BitSet positions)
    {
        m_positions = positions;
    }

    private BitSet m_positions;
    private SchemaComponent m_currentScope;
    private int m_processingModel;
}
