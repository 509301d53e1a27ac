/*
 * Builds an XQuery comma sequence from member sequences and turns it into execution-plan steps.
 * addExpression flattens each added sequence into m_expressions, and m_count tracks the list size.
 * normalize and simplify drop members that become empty, and simplify can collapse the whole
 * expression to the empty expression or to its only member. translate wraps the members' plans
 * between a SequenceBegin and a SequenceEnd. When getMetaInfo has found members from different
 * schemas, translate instead composes the members inside a cache redirect. m_isMixed is set only
 * by getMetaInfo or by the copy constructor, so only then does translate take the cache path.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.conditional.LogicExpression;
import com.drabenix.xquery.compile.conditional.LogicalOperator;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;
import com.drabenix.xquery.plan.physical.sequence.SequenceBegin;
import com.drabenix.xquery.plan.physical.sequence.SequenceEnd;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class represents an expression that produces a sequence; typically
 * the sequence can contain zero, one or many items.
 *
 */
public class SequenceExpression implements Sequence, LogicalOperator {
	public static final int CLASS_ID = Expression.getUniqueClassId();
	/**
	 * Holds the flattened members, each a Sequence. Every method that adds or removes a member
	 * also adjusts m_count to match.
	 */
	private ArrayList m_expressions;
	private int m_count;
	protected SequenceType m_sequenceType;
	protected boolean m_isUnordered;
	protected boolean m_static;
	protected CharArrayReference m_lexicalValue;
	protected boolean m_fnData;
	private boolean m_needsAtomization;
	/** Members of different schemas: the sequence is cached, and paths over it read the cache. */
	private boolean m_isMixed;
	/**
	 * Built lazily by getMetaInfo; while it is null, getMetaInfo rebuilds it on each call.
	 */
	private MetaReferenceSet m_metaReferenceSet;

	public SequenceExpression() {
		m_expressions = new ArrayList();
		return;
	}

	/**
	 * The given list must hold Sequence objects, or the cast throws ClassCastException. Each
	 * element is flattened through addExpression, so nested sequences do not stay nested.
	 */
	public SequenceExpression(ArrayList expressions) {
		m_expressions = new ArrayList();
		int c = expressions.size();
		for(int i = 0; i < c; i++) {
			Sequence expr = (Sequence)expressions.get(i);
			this.addExpression(expr);
		}
		return;
	}

	/**
	 * Each member is copied deeply through copy(). The lexical value, sequence type and meta
	 * reference set are shared by reference with the source.
	 */
	public SequenceExpression(SequenceExpression source) {
		m_count = source.m_count;
		m_sequenceType = source.m_sequenceType;
		m_isUnordered = source.m_isUnordered;
		m_static = source.m_static;
		m_lexicalValue = source.m_lexicalValue;
		m_fnData = source.m_fnData;
		m_needsAtomization = source.m_needsAtomization;
		m_isMixed = source.m_isMixed;
		m_metaReferenceSet  = source.m_metaReferenceSet;

		int c = source.m_expressions.size();
		m_expressions = new ArrayList(c);
		for(int i = 0; i < c; i++) {
			Sequence other = (Sequence)source.m_expressions.get(i);
			m_expressions.add(other.copy());
		}

		return;
	}

	public void rewrite(Writer w) throws IOException{
		w.write(m_lexicalValue.getArray(), m_lexicalValue.getOffset(), m_lexicalValue.getLength());
	}

	/**
	 * IS_VARIABLE and IS_LOGICAL_OPERATOR hold only when there is exactly one member, and then
	 * they are whatever that member reports. Every other property is false.
	 */
	public final boolean is(int property) {
		boolean rc = false;
		switch(property) {
			case SequenceProperties.IS_VARIABLE:
				if(m_count != 1) {
					rc = false;
					break;
				}
				rc = ((Sequence)m_expressions.get(0)).is(SequenceProperties.IS_VARIABLE);
				break;
			case SequenceProperties.IS_LOGICAL_OPERATOR:
				if(m_count != 1) {
					rc = false;
					break;
				}
				rc = ((Sequence)m_expressions.get(0)).is(SequenceProperties.IS_LOGICAL_OPERATOR);
				break;
			case SequenceProperties.IGNORE_RESULT:
			default:
				rc = false;
		}
		return rc;
	}

	/**
	 * Ignores every property it is told.
	 */
	public final void tell(int property) {
	}

	public final boolean isFNDataApplied() {
		return m_fnData;
	}

	/**
	 * An empty sequence estimates 0. For example, if one member reports Long.MAX_VALUE and the
	 * next reports 1, the sum wraps negative and Long.MAX_VALUE is returned.
	 */
	public long estimateTotalSize() {
		long rc = 0;
		java.util.Iterator i = m_expressions.iterator();
		while(i.hasNext()) {
			Sequence e = (Sequence)i.next();
			rc += e.estimateTotalSize();
			// a negative total means the sum overflowed
	   		if(rc < 0)
	   			return Long.MAX_VALUE;
		}
		return rc;
	}

	public void setSequenceType(SequenceType st) {
		m_sequenceType = st;
	}

	/**
	 * Appends the getCount() items of expr one by one through itemAt, so adding the sequence (a,
	 * b) appends a and b rather than the sequence itself.
	 */
	public void addExpression(Sequence expr) {
		assert expr != this : "SequenceExpression::addExpression: sequence is the same as 'this'";
		int i = 0, c = expr.getCount();
		for(; i < c; i++) {
			assert expr.itemAt(i) instanceof Expression : "SequenceExpression::addExpression: expression in list is not an Expression";
			m_expressions.add(expr.itemAt(i));
		}
		m_count += c;
	}

	/**
	 * Drops each member whose own normalize returns true. It returns true when no members remain,
	 * which tells the caller to drop this sequence in the same way. For members [a, b, c] where b
	 * returns true: b is removed, i goes back to 0 and then forward to 1, so c, now shifted into
	 * slot 1, is still checked.
	 */
	public boolean normalize(ElementExpression parent) throws TLException {
		int i = 0;
		while(i < m_count) {
			Sequence e = (Sequence)m_expressions.get(i);
			if(e.normalize(parent)) {
				m_expressions.remove(i);
				m_count -= 1;
				i -= 1;
			}
			i += 1;
		}
		if(m_count == 0) {
			return true;
		}
		return false;
	}

	public int getClassId() {
		return CLASS_ID;
	}

	/**
	 * Members are based with invalidate false; only when invalidate is set are stack entries
	 * pushed since entry pruned back to the saved size.
	 */
	public void setBase(MetaReferenceSet referenceSet, boolean invalidate,
		SchemaDefinition schema, Stack ubStack) throws TLException {
		final int c = m_count;
		// Read before any member runs, so pruning back to this size removes exactly the entries
		// the members pushed.
		final int ubStackSize = ubStack.getSize();

		int idx = 0;
		while (idx < c) {
			Sequence expr = (Sequence)m_expressions.get(idx++);
			expr.setBase(referenceSet, false, schema, ubStack);
		}

		if (invalidate)
			MetaReferenceSet.prune(ubStackSize, ubStack);
	}

	/**
	 * Simplifies the expression by cleaning up enclosed constant expressions.
	 * Returns the empty expression, the single remaining expression, or this.
	 */
	public Sequence simplify() throws TLException {
		// Starts true and is ANDed with each member's isStatic. The AND, and the type merge below,
		// also run for a member that was just removed because it simplified to empty.
		m_static = true;
		int i = 0;
		SequenceType st = null;
		if(m_count == 0) {
			setSequenceType(SequenceType.EMPTY);
			return Expression.EMPTY;
		}
		while(i < m_count) {
			Sequence e = (Sequence)m_expressions.get(i);
			Sequence rc = e.simplify();
			// After a removal, i is stepped back so that the member shifted into slot i is visited
			// next.
			if(rc.getCount() == 0) {
				m_expressions.remove(i);
				i -= 1;
				m_count -= 1;
			} else if(e != rc) {
				m_expressions.set(i, rc);
			}
			m_static = m_static && rc.isStatic();
			SequenceType rct = rc.getSequenceType();
			if(st != null)
				st.merge(rct, true);
			else
				st = new SequenceType(rct);
			i += 1;
		}
		// A fully static, non-empty sequence gets a type built from the merged member type and the
		// member count. Otherwise the merged type is kept as it is.
		if (m_static && m_count > 0) {
			setSequenceType(new SequenceType(st, m_count));
		} else
			setSequenceType(m_count > 0? st: SequenceType.EMPTY);

		// For example, (1, ()) loses its empty member and returns the literal 1 itself. The type
		// set above stays on this object.
		if(m_count == 0) {
			return Expression.EMPTY;
		} else if (m_count == 1) {
			return (Sequence)m_expressions.get(0);
		} else {
			return this;
		}
	}

	/**
	 * Every member is composed against the same contextStep. Only the last member's provider is
	 * returned, and an empty sequence returns null.
	 */
	public Provider compose(ExecutionPlan plan, Provider contextStep) throws TLException {
		int i = 0;
		Provider rc = null;
		while(i < m_count) {
			Sequence e = (Sequence)m_expressions.get(i++);
			rc = e.compose(plan, contextStep);
		}
		return rc;
	}

	public final Provider select(ExecutionPlan executionPlan,
	Provider contextPlanStep) throws TLException {

	   return translate(executionPlan, contextPlanStep);
   }

	/**
	 * Translates the sequence, then adds an EBV step over it to the plan. That EBV step is what
	 * restricts the given step.
	 */
	public Provider restrict(ExecutionPlan executionPlan,
							 Provider restrictedPlanStep, boolean isPathPredicate)
				 throws TLException {
	   Provider contextPlanStep = translate(executionPlan, restrictedPlanStep);
	   EBV e = new EBV(contextPlanStep.getLexicalForm(), contextPlanStep, true);
	   executionPlan.add(e);
	   return e;
   }

	/**
	 * Node types navigate everything for attributes and the context otherwise, while other types
	 * navigate content. Once fn:data has been applied, the choice is replaced by atomize or
	 * content, depending on m_needsAtomization.
	 */
	public int inputMode(boolean attribute) {
		int in = -1;
		if(getSequenceType().isNode())
			in = (attribute ? InputMode.NAVIGATE_ALL : InputMode.NAVIGATE_CONTEXT);
		else
			in = InputMode.NAVIGATE_CONTENT;

		if(m_fnData)
			in = (m_needsAtomization ? InputMode.NAVIGATE_ATOMIZE : InputMode.NAVIGATE_CONTENT);

		return in;
	}

	public int getBasicType() {
		// After fn:data, the basic type comes from the lowest common ancestor of the item types
		// rather than from the sequence type itself.
		return m_fnData ? m_sequenceType.lowestCommonAncestor().getBasicType() : m_sequenceType.getBasicType();
	}

	public final Provider translate(ExecutionPlan executionPlan,
		Provider contextPlanStep) throws TLException {

		assert executionPlan != null : "SequenceExpression::translateSequence(): executionPlan is null.";

		// Here the members are composed into the cache, and the provider comes from
		// endCacheRedirect. No SequenceBegin or SequenceEnd is emitted.
		if (m_isMixed) {
			CacheRedirect redirect = new CacheRedirect(getLexicalValue(), inputMode(false), getSequenceType());
			executionPlan.addCacheRedirect(redirect);
			compose(executionPlan, contextPlanStep);
			return executionPlan.endCacheRedirect(redirect);
		}

		Provider contextStep = null;
		SequenceBegin sequence = new SequenceBegin(getLexicalValue(), getSequenceType());

		executionPlan.add(sequence);

		Iterator i = m_expressions.iterator();
		while(i.hasNext()) {
			Sequence seq = (Sequence) i.next();
			// Each member is translated against the original context step, not against the
			// previous member's result. The value returned by sequence.add is what goes into the
			// plan.
			contextStep = seq.translate(executionPlan, contextPlanStep);
			executionPlan.add(sequence.add(contextStep));
		}

		// The end step is added after every member's step and is the provider that callers build
		// on.
		SequenceEnd end = sequence.getEnd();
		executionPlan.add(end);

		return end;
	}

	/* Code relative to the logical expressions. */
	public Expression normalizeLogic(Stack ubStack) throws TLException {
		assert m_count == 1 :
			"SequenceExpression::normalizeLogic - This is only appropriate when the Logic is the only thing in the sequence.";

		// The logical-operator methods forward to the only member, which must implement
		// LogicalOperator or the cast throws. is(IS_LOGICAL_OPERATOR) reports whether that holds.
		LogicalOperator e = (LogicalOperator)m_expressions.get(0);
		return e.normalizeLogic(ubStack);
	}

	public Distributable distribute() {
		assert m_count == 1 :
			"SequenceExpression::distribute - This is only appropriate when the Logic is the only thing in the sequence.";

		LogicalOperator e = (LogicalOperator)m_expressions.get(0);
		return e.distribute();
	}

	public LogicExpression copyPropositions(Stack ubStack) {
		LogicalOperator e = (LogicalOperator)m_expressions.get(0);
		return e.copyPropositions(ubStack);
	}

	public boolean isOr() {
		assert m_count == 1 :
	"SequenceExpression::distribute - This is only appropriate when the Logic is the only thing in the sequence.";

		LogicalOperator e = (LogicalOperator)m_expressions.get(0);
		return e.isOr();
	}

	public Sequence copy() {
		return new SequenceExpression(this);
	}

	public final boolean containsPositionTest() {
		boolean rc = false;
		Iterator i = m_expressions.iterator();
		// Stops at the first member that reports a position test.
		while(! rc && i.hasNext()) {
			Sequence p = (Sequence)i.next();
			rc = p.containsPositionTest();
		}
		return rc;
	}

	public void callFnData() throws TLException {
		m_fnData = true;
		// Computed from the type before the next line replaces it with the fn:data result type, so
		// the two lines cannot be swapped.
		m_needsAtomization = ! m_sequenceType.matchesItemType(BaseAtomicType.XS_ANY_SIMPLE_TYPE);
		m_sequenceType = m_sequenceType.fnDataSequenceType(StaticContext.getInstance(), getLexicalValue());

		if (m_count > 0) {
			int idx = m_count;
			// Propagates fn:data to every member, last to first.
			while (--idx >= 0) {
				Sequence e = (Sequence)m_expressions.get(idx);
				e.callFnData();
			}
		}
	}

	public Sequence itemAt(int index) {
		return (Sequence)m_expressions.get(index);
	}

	public int getCount() {
		return m_count;
	}

	/**
	 * Built once and cached. Members of one schema give their references; members of different
	 * schemas give the generic meta information, as an if expression does.
	 */
	public MetaReferenceSet getMetaInfo() {
		// Members with no meta information are skipped. The first non-empty set is copied, and
		// every contributing member's meta nodes are then added as new references. As soon as a
		// member's schema differs, the set becomes the virtual base, m_isMixed is set and the scan
		// stops. With members from schemas A, A and B, the result is the virtual base.
		if(m_metaReferenceSet == null){
			final int lastExpression = m_expressions.size();
			int expression = -1;

			while (++expression < lastExpression) {
				Sequence s = (Sequence)m_expressions.get(expression);
				MetaReferenceSet n = s.getMetaInfo();
				if (n == null || n.isEmpty())
					continue;

				if(m_metaReferenceSet != null) {
					if (m_metaReferenceSet.getSchemaDefinition() != n.getSchemaDefinition()) {
						m_metaReferenceSet = StaticContext.getVirtualBase();
						m_isMixed = true;
						break;
					}
				}else{
					m_metaReferenceSet = new MetaReferenceSet(n);
				}

				Iterator i = n.iterator();
				while( i.hasNext()){
						MetaReference m = (MetaReference)i.next();
						MetaNode meta = m.getMetaNode();
						m_metaReferenceSet.add( new MetaReference(meta) );
				}
			}
		}
		return m_metaReferenceSet;
	}

	/**
	 * Replaces each member in place with its inlined form. It returns this even when only one
	 * member remains.
	 */
	public Sequence inline() throws TLException {
		int c = m_expressions.size();
		if(c == 0){
			return Expression.EMPTY;
		}

		int idx = 0;
		while (idx < c) {
			Sequence expr = (Sequence)m_expressions.get(idx);
			expr = expr.inline();
			m_expressions.set(idx++, expr);
		}

		return this;
	}

	public final SequenceType getSequenceType() {
		assert(m_sequenceType != null || StaticContext.getInstance().isProcessingUDF()) :
			"SequenceExpression::getSequenceType: sequence type is null!";
		return m_sequenceType;
	}

	/**
	 * True only for an empty sequence, whatever simplify stored in m_static.
	 */
	public boolean isStatic() {
		if(m_count == 0)
			return true;
		return false;
	}

	/**
	 * Meant for sequences of more than one member, for which it always returns the TRUE literal.
	 */
	public final LiteralExpression effectiveBooleanValue() {
		assert m_count > 1 :
			"SequenceExpression::effectiveBooleanValue: m_count less than or equal to one";
		return FNTrue.TRUE;
	}

	public final void setIsUnordered(boolean flag) {
		m_isUnordered = flag;
		// Passes the unordered flag down to every member.
		for (int count = 0; count < m_count; count++)
			((Sequence)m_expressions.get(count)).setIsUnordered(flag);
	}

	public final CharArrayReference getLexicalValue() {
		return m_lexicalValue;
	}

	public final void setLexicalValue(CharArrayReference value) {
		m_lexicalValue = value;
	}

	/**
	 * Formats the members as "(a, b, c)", with the first member written before the loop.
	 */
	public String toString() {
		UnsyncStringBuffer sb = new UnsyncStringBuffer("(");
		int i = 0;
		sb.append(m_expressions.get(i));
		for(i += 1; i < m_count; i += 1){
			sb.append(", ").append(m_expressions.get(i));
		}
		sb.append(')');
		return sb.toString();
	}

	static Class sequenceExpressionClass;

	/**
	 * Turns a missing class into NoClassDefFoundError, keeping the original message.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
}
