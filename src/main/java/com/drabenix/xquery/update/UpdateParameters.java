package com.drabenix.xquery.update;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.io.filter.Node;

/**
 * A UpdateParameters performs a simple function
 * to preserve parameters between a bottom-up construction
 * of update actions.
 *
 */
public class UpdateParameters { 


    /** Operation. */
    protected int m_operation;


    /** Target node unique ID. */
    protected UniqueId m_targetId;
    
    /** Target node. */
    protected Node m_targetNode;
    
    /**
     * Default constructor.
     */
    public UpdateParameters() {
        // -1 marks that no operation is assigned; release restores this same state.
        m_operation = -1;
        m_targetId = new UniqueId();
        m_targetNode = null;
    }


    /**
     * Assigns this UpdateParameters.
     * @param operation The operation.
     * @param targetId  The target.
     * @param targetNode The target node.
     */
    public void assign(int operation, UniqueId targetId, Node targetNode) {

    	assert XQueryUpdate.isLegalUpdateType(operation) :
            "UpdateParameters::assign(): operation invalid.";
        assert (targetId != null) :
            "UpdateParameters::assign(): targetId is null.";
        assert (targetNode != null) :
            "UpdateParameters::assign(): targetNode is null.";

		m_operation = operation;
		// The id is copied into the instance owned by this object, so the caller may reuse or
		// change its own UniqueId afterwards.
		m_targetId.copy(targetId);
		m_targetNode = targetNode;
		
	} // assign(int,UniqueId,Node)

	/**
     * Assigns this UpdateParameters.
     * @param operation The operation.
     * @param targetId  The target.
     */
    public void assign(int operation, UniqueId targetId) { 

		assert XQueryUpdate.isLegalUpdateType(operation) :
            "UpdateParameters::assign(): operation invalid.";
        assert (targetId != null) :
            "UpdateParameters::assign(): targetId is null.";

		m_operation = operation;
		m_targetId.copy(targetId);
		// Clearing the node here stops a node from an earlier three-argument assign from surviving
		// into this one.
		m_targetNode = null;

	} // assign(int, UniqueId)

	/**
	 * Compares the operation and unique ID for equality and
	 * returns <code>true</code> if equal; <code>false</code>
	 * otherwise.
	 * @param operation The operation.
	 * @param targetId The target.
	 */
	public boolean equals(int operation, UniqueId targetId) {
	    assert XQueryUpdate.isLegalUpdateType(operation) :
                "UpdateParameters::equals(): operation invalid.";
		// Both the operation and the full target id must match; a matching id with a different
		// operation counts as unequal.
		return m_operation == operation && m_targetId.equals(targetId);
	}

    /**
     * Resets the stored parameters.
     */
    public void release() {

        m_operation = -1;
        // The UniqueId instance is cleared and kept rather than replaced, because assign copies
        // into it.
        m_targetId.clear();
        m_targetNode = null;

    } // release()


    /**
     * @param targetId The unique ID to check.
     * @return Returns <code>true</code> if the target document associated 
     * with the given unique ID is equal to the that of the current ID;
     * <code>false</code> otherwise.
     */
    protected boolean isDocumentEqual(UniqueId targetId) {

        assert (targetId != null) :
            "DefaultUpdateProcessor::isDocumentEqual(): targetId is null.";
        
        CharArrayReference newDocumentId = targetId.getDocumentId();
        CharArrayReference currDocumentId = m_targetId.getDocumentId();
        // Only the document part of the two ids is compared, so different nodes in the same
        // document compare as equal here. A released id has no document.
        return currDocumentId != null && newDocumentId.equals(currDocumentId);

    } // isDocumentEqual()


    /**
     * @param targetId The unique ID to check.
     * @return Returns <code>true</code> if the target
     * ID is identical to the current ID; <code>false</code>
     * otherwise.
     */
    protected boolean isTargetEqual(UniqueId targetId) {

        assert (targetId != null) :
            "DefaultUpdateProcessor::isDocumentEqual(): targetId is null.";

        return m_targetId.equals(targetId);

    } // isTargetEqual(UniqueId)

    /**
     * Return the operation type.
     */
    public int getOperation() {
     return m_operation;
    }
    
    /**
     * Return the target ID.
     */
    public UniqueId getTargetId() {
     // This returns the internal instance, which later assign or release calls will modify in
     // place.
     return m_targetId;
    }
    
    /**
     * Return the target node.
     */
    public Node getTargetNode() {
     return m_targetNode;
    }
 
}
