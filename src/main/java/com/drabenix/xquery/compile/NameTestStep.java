/*
 * Implements a path step that selects nodes by name along an axis. resolve turns the parsed name
 * into m_name through the static context and must run before any member that reads m_name. Once
 * the inherited meta reference set is filled, getSequenceType derives the static type by merging
 * the names of all reached schema nodes and, for validated content, by consulting in-scope schema
 * declarations. translate then hands that type and the set to the physical operator added to the
 * plan.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

import java.util.ArrayList;
import java.util.Iterator;

public class NameTestStep
	extends Step {
	protected static final CharString WILD = new CharString("*");
	protected XSQName m_originating;
	protected QName m_name;
	public static final int STEP_ID = Expression.getUniqueClassId();
	public NameTestStep(int axis, XSQName name) {
		this(axis, name, null);
    }
	public NameTestStep(int axis, XSQName name, ArrayList predicates) {
		super(axis, predicates);
		assert (name != null) : "NameTestStep(): name is null.";
		m_originating = name;
		m_name = null;
    }
	/**
	 * The copy shares the source step's m_originating and m_name objects instead of duplicating
	 * them.
	 */
	private NameTestStep(NameTestStep step) {
		super(step);
		m_originating = step.m_originating;
		m_name = step.m_name;
    }

	public final Step resolve(StaticContext context) throws TLException {
		// axis 2 is the attribute axis
		boolean isAttribute = m_axis == AxisTypes.ATTRIBUTE;
		// Drops the namespace of an unprefixed attribute name before resolution; this changes
		// m_originating, which copies of the step share.
		if (isAttribute) {
			stripDefaultNamespace();
        }
		m_name = context.resolve(m_originating, !isAttribute);
		return this;
    }
	
	/**
	 * True only when the other step is also a name test whose resolved name equals this one, so
	 * both must have been resolved.
	 */
	public boolean forcesGeneration(Step other) {
		return other.getStepKind() == STEP_ID && ((NameTestStep) other).m_name.equals(m_name);
	}
	
	public final SequenceType getSequenceType(boolean considerPredicates) {
		// With no set or an empty one, the type falls back to untyped atomic, zero or more.
		Iterator metaReferences = m_metaReferenceSet != null ? m_metaReferenceSet.iterator() : null;
		if (metaReferences != null && metaReferences.hasNext()) {
			StaticContext context = StaticContext.getInstance();
			int occurrence = SequenceType.ZERO_OR_MORE;
			// Occurrence starts at zero or more and narrows to zero or one when any predicate's
			// type matches a single numeric.
			if (considerPredicates && m_predicates != null) {
				final SequenceType numericPredicate = new SequenceType(BaseAtomicType.FS_NUMERIC, SequenceType.EXACTLY_ONE);
				int numPredicates = m_predicates.size();
				for (int i = 0; i < numPredicates; ++i) {
					Sequence predicate = (Sequence) m_predicates.get(i);
					SequenceType type = predicate.getSequenceType();
					if(type != null && type.matches(numericPredicate)) {
						//a numeric predicate is positional, so the
						//occurrence of the result is narrowed
						occurrence = SequenceType.ZERO_OR_ONE;
						break;
					}
				}
			}
			final MetaReference ref = (MetaReference) metaReferences.next();
			MetaNode node = ref.getMetaNode();
			// The pseudo root is skipped so that the first real node after it supplies the node
			// type, data type and starting name.
			if(node == SchemaDefinition.PSEUDO_ROOT)
				node = ((MetaReference) metaReferences.next()).getMetaNode(); 
			int dataType = node.getDataType();
			final int nodeType = node.getNodeType();
			QName name = node.getName();
			// A name with a negative unique id is entered into the context's name table before it
			// is used in an item type.
			if(name.getUniqueId() < 0)
				name = context.getNameTable().add(name);
			if(dataType == 2) {
				dataType = 4;
			}
			SequenceType type = new SequenceType(ItemTypeFactory.getItemType(nodeType, dataType, name), occurrence);
			// Each further node widens the name: a differing namespace keeps the local name under
			// a wildcard namespace, both differing gives SchemaDefinition.ANY, and a differing
			// local name then puts a wildcard local part in the current name's namespace; e.g. a:x
			// then b:x gives *:x, and a:x then a:y gives a:*.
			while (metaReferences.hasNext()) {
				final MetaReference nextMetaRef = (MetaReference) metaReferences.next();
				node = nextMetaRef.getMetaNode();
				if(node == SchemaDefinition.PSEUDO_ROOT)
					continue;
				assert (nodeType == node.getNodeType());
				final QName newName = node.getName();
				final boolean differentNS = !name.equalsNamespaceURI(newName);
				final boolean differentLN = !name.equalsLocalName(newName);
				if(differentNS && differentLN)
					name = SchemaDefinition.ANY;
				else if(differentNS)
					name = context.getNameTable().get(WILD, name.getLocalName());
				if(differentLN)
					name = context.getNameTable().get(name.getNamespaceURI(), WILD);
				else if(name.getUniqueId() < 0)
					name = context.getNameTable().add(name);
				type.add(ItemTypeFactory.getItemType(nodeType, dataType, name));
			}
			// Validated content of a simple type, or of a complex type with simple content (an element
			// then typed by that content type), is typed by its declaration in the in-scope schemas.
			SchemaComponent declaration = (nodeType == 1 || nodeType == 2) && m_metaReferenceSet.isValidated()
				? getDeclaration(context.getInScopeSchemas(), nodeType) : null;
			// A declaration is looked up only for elements (node type 1) or attributes (2) in a
			// set validated itself or through its parents; when its base has a simple content
			// type, an Element over m_name or the attribute declaration's item type replaces the
			// merged union, keeping the computed occurrence.
			SchemaComponent content = declaration != null ? declaration.getBase().getSimpleContentType() : null;
			return content != null ? new SequenceType(nodeType == 1 ? new Element(m_name, content)
				: ItemTypeFactory.getItemType(declaration), occurrence) : type;
		}
		return new SequenceType(BaseAtomicType.XDT_UNTYPED_ATOMIC, SequenceType.ZERO_OR_MORE);
    }

	public final Sequence extractBase() { return null; }

	public final void setBase(SchemaIterator i, MetaNode context, boolean invalidate, SchemaDefinition definition, Stack metaSets) throws TLException {
		assert (definition != null) : "NameTestStep::setBase(): definition is null.";
		// Passes the iterator, axis, resolved name and context node to the schema definition's
		// getMetaNodes, so it depends on resolve having set m_name.
		definition.getMetaNodes(i, getAxis(), m_name, null, context);
	}

	public final void verify() throws TLException {}

	public final Provider translate(CharArrayReference lexical, ExecutionPlan plan, int contextInputMode,
		Refinable operator) throws TLException {
		// The operator gets the step's axis, the meta reference set and the basic type of the
		// predicate-aware sequence type.
		operator = operator.direct(lexical, getAxis(), contextInputMode, m_metaReferenceSet, getSequenceType(true).getItemType().getBasicType());
		Source inScope = plan.getInScope();
		// An operator whose origin differs from the plan's in-scope source is required to support
		// RESET before the plan registers it.
		if (inScope != null && operator.getOrigin() != inScope) {
			operator.require(Provider.RESET);
        }
		return (Provider)plan.add(operator);
	}

	public final int getNodeTest() { return 2; }

	public final void simplify() throws TLException {}

	public Step copy() { return new NameTestStep(this); }

	public int getStepKind() { return STEP_ID; }

	/**
	 * Returns the declaration of the element (node type 1), global or local to any component, or
	 * of the attribute (node type 2) named, or null.
	 */
	private SchemaComponent getDeclaration(ValidationDocument schemas, int nodeType) {
		assert schemas != null : "NameTestStep::getDeclaration(): schemas is null.";
		SchemaComponent declaration = null;
		// Scans components by id and stops at the first match: an element lookup asks the schemas
		// with m_name and each component, while an attribute must be an ATTRIBUTE component whose
		// name equals m_name.
		for (int id = 0; declaration == null && id < schemas.getComponentCount(); ++id) {
			SchemaComponent component = schemas.get(id);
			declaration = nodeType == 1 ? schemas.getElement(m_name, component) : component != null
				&& component.getClassId() == SchemaComponent.ATTRIBUTE && m_name.equals(component.getName()) ? component : null;
		}
		return declaration;
	}

	private void stripDefaultNamespace() {
		assert m_axis == AxisTypes.ATTRIBUTE : "NameTestStep::stripDefaultNamespace(): not the attribute axis.";
		if ((m_originating.getPrefix() == null) && (m_originating.getNamespaceURI() !=
				null)) {
			// an unprefixed attribute name is in no namespace
			m_originating.setNamespaceURI( (CharArrayReference) null);
		}
    }
}
