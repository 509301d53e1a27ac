/*
 * Base for path steps. It holds the axis (CHILD by default), an optional list of predicate
 * sequences, a meta reference set and the source text. Subclasses supply the type, node test, base
 * binding, simplification and plan translation. The predicate helpers here look at the predicates
 * only, and they do nothing when the list is null.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class Step 
{
	protected int m_axis;
	/**
	 * May be null, as the no-argument constructor leaves it, and every method here checks for null
	 * before use.
	 */
	protected ArrayList m_predicates;
	protected MetaReferenceSet m_metaReferenceSet;
	protected CharArrayReference m_lexicalValue;
	
	
	
	public Step() {
		this(AxisTypes.CHILD, null);
	}
	
	public Step(ArrayList predicates) {
		this(AxisTypes.CHILD, predicates);
	}
	
	
	protected Step(int axis, ArrayList predicates) {
		m_axis = axis;
		m_predicates = predicates;
	}
	
	
	/**
	 * Predicates are copied deeply, each through its own copy(). The lexical value and meta
	 * reference set are shared with the source.
	 */
	protected Step(Step source) {
		m_axis = source.m_axis;
		m_lexicalValue = source.m_lexicalValue;
		m_metaReferenceSet = source.m_metaReferenceSet;
		
		if(source.m_predicates != null) {
			m_predicates = new ArrayList(source.m_predicates.size());
			Iterator i = source.m_predicates.iterator();
			while(i.hasNext()) {
				Sequence predicate = (Sequence)i.next();
				m_predicates.add(predicate.copy());
			}
		}
	}
	
	
	public String toString() {
		return m_lexicalValue.toString();
	}
	
	
	public final int getAxis() {
		return m_axis;
	}
	
	
	public final void setAxis(int axis) {
		m_axis = axis;
	}	
	
	
	public void setPredicates(ArrayList predicates) {
		m_predicates = predicates;
	}
	
	
	public final ArrayList getPredicates() {
		return m_predicates;
	}
	
	
	public void setReferenceSet(MetaReferenceSet referenceSet){
		m_metaReferenceSet = referenceSet;
	}
	
    public MetaReferenceSet getReferenceSet(){
        return m_metaReferenceSet;
    }
	
	public Step resolve(StaticContext context) throws TLException {
		return this;
	}
	
	
	public abstract SequenceType getSequenceType(boolean discardKind);
	
	
	public final CharArrayReference getLexicalValue() {
		return m_lexicalValue;
	}
	
	
	public final void setLexicalValue(CharArrayReference value) {
		m_lexicalValue = value;
	}
	
	
	/**
	 * A predicate counts as positional when its item type matches a numeric type, as in [3], or
	 * when it contains a position test of its own. The loop stops at the first such predicate.
	 */
	public final boolean containsPositionTest() {
		boolean rc = false;
		if(m_predicates != null) {
			Iterator predicate = m_predicates.iterator();
			do {
				if(rc || ! predicate.hasNext())
					break;
				
				Sequence p = (Sequence)predicate.next();
				rc = 
						p.getSequenceType().getItemType().matches(BaseAtomicType.FS_NUMERIC)
						|| p.containsPositionTest();
				
			} while(true);
		}
		return rc;
	}
	
	
	/**
	 * Only parent, ancestor and ancestor-or-self are treated as reverse axes.
	 */
	public final boolean isReverseAxis() {
		return (m_axis == AxisTypes.PARENT) 
				|| (m_axis == AxisTypes.ANCESTOR) 
				|| (m_axis == AxisTypes.ANCESTOR_OR_SELF);
	}
	
	
	public abstract int getNodeTest();
	
	
	public abstract Sequence extractBase();
	
	
	public abstract void setBase(SchemaIterator resultIter, MetaNode referenceNode, boolean invalidate,
			SchemaDefinition schema, Stack ubStack) throws TLException;
	
	
	public abstract Step copy();
	
	
	public abstract void simplify() throws TLException;
	
	
	public abstract Provider translate(CharArrayReference source,ExecutionPlan plan, int contextInputMode,
			Refinable stepSource) throws TLException;
	
	
	/**
	 * By default, a step never forces generation for another step.
	 */
	public boolean forcesGeneration(Step s) {
		return false;
	}
	
	
	public abstract int getStepKind();
	
	
	
	/**
	 * Replaces each predicate in place with the result of its inline call.
	 */
	public void inline() throws TLException {
		if(m_predicates != null) {
			int i = 0, c = m_predicates.size();
			while(i < c) {
				Sequence predicate = (Sequence)m_predicates.get(i);
				predicate = predicate.inline();            
				m_predicates.set(i++, predicate);
			}
		}
	}
}
