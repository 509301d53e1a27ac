package com.drabenix.xquery.compile;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.SequenceType;

/**
 * A clause instance has a SequenceType instance for testing and a Sequence
 * expression to build if the SequenceType matches the run time type of
 * the (<code>bound</code>) expression in the TypeSwitch node.
 * It also has a Variable binding (name and expression).
 */
public class TypeswitchClause {

    private SequenceType m_sequenceType;
    private Sequence m_sequence;
    private Variable m_boundVar;
    private QName m_boundName;

    public TypeswitchClause(SequenceType sequenceType, Sequence sequence, QName varName) {
        m_sequenceType = sequenceType;
        m_sequence = sequence;
        m_boundName = varName;
    }
    
    /**
     * Creates a Binding to associate a run time sequence with the name of the variable
     * specified in the clause. 
     * @param runTimeSeq the expression whose value the clause variable is bound to. 
     */
    protected Variable bind(Sequence runTimeSeq) {
        // A clause with no variable name binds nothing and returns whatever variable is already
        // held, which may be null.
        assert runTimeSeq != null : "TypeswitchClause::bind(): sequenc is null.";
        if (m_boundName != null) {
            // A later bind (inline) keeps the variable the references were resolved to, so the
            // provider translate sets on it reaches them.
            if (m_boundVar == null) {
                m_boundVar = new InternalVariable(m_boundName, runTimeSeq);
            }
            // The binding goes into the shared StaticContext, so each bind must be matched by
            // unbind before another clause binds the same name.
            StaticContext.getInstance().setBinding(m_boundVar);
        }
        return m_boundVar;
    }
    
    protected void unbind() {
        if (m_boundVar != null) {
            // Removes the binding by name, so any other binding with that name is removed as well.
            StaticContext.getInstance().removeBinding(m_boundName);
        }
    }
    
    protected QName getBoundName() {
        return m_boundName;
    }
    
    public SequenceType getSequenceType() {
        return m_sequenceType;
    }
    
    public void setSequenceType(SequenceType sequenceType) {
        m_sequenceType = sequenceType;
    }

    public Sequence getSequence() {
        return m_sequence;
    }

    public void setSequence(Sequence sequence) {
        m_sequence = sequence;
    }
    
    public final Variable getBoundVariable() {
        return m_boundVar;
    }
    
    public String toString() {
        UnsyncStringBuffer buf = new UnsyncStringBuffer();
        // Only the default clause has a null sequence type.
        buf.append( m_sequenceType == null ? "default" : m_sequenceType.toString() );
        buf.append(" yields ");
        buf.append( m_sequence.toString() );
        return buf.toString();
    }
}
