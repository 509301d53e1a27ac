package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreAttribute;

/**
 * Expression to represent an XML attribute in an element
 */
public class AttributeExpression extends NamedNode {

	/**
	 * Unique per class, assigned once when the class loads; getClassId returns it so callers can
	 * tell attribute expressions apart without instanceof.
	 */
	public static final int CLASS_ID = Expression.getUniqueClassId();
	/**
	 * Creates an AttributeExpression to translate to the physical for attribute
	 * insertion into the document
	 * 
	 */
	public AttributeExpression(Sequence name, Sequence value) {
		super(name, value);
	}

	/**
	 * Copy constructor
	 * 
	 * @param attributeExpression
	 */
	private AttributeExpression(AttributeExpression attributeExpression) {
		super(attributeExpression);
	}

	/**
	 * Predicate as to whether this Expression subclass is a text-node producer.
	 * 
	 */
	public final boolean isContent() {
		return false;
	}

	/***************************************************************************
	 * DOM interface implementation
	 **************************************************************************/

	/**
	 * {@inheritDoc} Attribute node type.
	 */
	public final int getNodeType() {
		// 2 is the DOM ATTRIBUTE_NODE constant.
		return 2;
	}

	/***************************************************************************
	 * TLSB interface implementation
	 **************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	public int getClassId() {
		return CLASS_ID;
	}

	/***************************************************************************
	 * Expression partial interface implementation
	 **************************************************************************/

	/**
	 * {@inheritDoc} Attribute expression defers to its value
	 */
	public final Provider translate(ExecutionPlan executionPlan, Provider contextStep) throws TLException {
		assert executionPlan != null : "AttributeExpression::translate(): " + "executionPlan is null.";

		Provider result = null;

		Sequence name = getName();

		// A named attribute that has not had fn:data applied is stored as an attribute node;
		// otherwise only its value is composed and returned, and nothing is added to the plan
		// here.
		if (name != null && !isFNDataApplied()) {
			StoreAttribute storeAttribute;

			// A static name is a LiteralExpression holding an XSQName, so it can be looked up in
			// the name table at compile time and stored by unique id instead of being evaluated at
			// run time.
			if (name.isStatic()) {
				Provider valueStep = getValue().translate(executionPlan, contextStep);

				StaticContext staticContext = StaticContext.getInstance();
				XSQName qname = (XSQName) ((LiteralExpression) name).getValue();
				int index = staticContext.getNameTable().get(qname.getNamespaceURI(), qname.getLocalName())
						.getUniqueId();

				// The prefix is kept beside the id so the stored attribute can carry its lexical
				// prefix.
				storeAttribute = new StoreAttribute(qname.getPrefix(), index, valueStep, executionPlan.getDepth(),
						m_lexicalValue);
			} else {
				Provider nameStep = null;

				// A name expression that may yield several items is translated inside its own
				// temporary scope at depth 0 with binary and text storage off, so its intermediate
				// results are not written into the enclosing element's output.
				if (name.getSequenceType().mayBeMultiple()) {
					executionPlan.addTemp();

					executionPlan.increaseScope();
					executionPlan.pushState();
					executionPlan.setDepth(0); // create a scoped area
					executionPlan.storeAsBinary(false);
					executionPlan.storeAsText(false);

					nameStep = name.translate(executionPlan, contextStep);

					// popState and decreaseScope must mirror pushState and increaseScope in
					// reverse order, or the plan's depth and storage flags leak into the value
					// translation below.
					executionPlan.popState();
					executionPlan.decreaseScope();

					// Text storage is switched off again after the state is popped, so the value
					// translation does not store as text whatever flag was restored.
					executionPlan.storeAsText(false);
				} else {
					nameStep = name.translate(executionPlan, contextStep);
				}

				// The value is translated after the name so its steps follow the name steps in the
				// plan.
				Provider valueStep = getValue().translate(executionPlan, contextStep);

				storeAttribute = new StoreAttribute(nameStep, valueStep, executionPlan.getDepth(), m_lexicalValue);
			}

			// A type annotation is attached only when the expression carries one; otherwise the
			// stored attribute has no annotation.
			if (isTypeAnnotated()) {
				storeAttribute.annotate(getSequenceType());
			}

			executionPlan.add(storeAttribute);
		} else {
			// without a name, or once fn:data is applied, the value is composed directly
			result = getValue().compose(executionPlan, contextStep);
		}

		// Null when a StoreAttribute was added to the plan; only the composed-value branch returns
		// a provider.
		return result;
	}

	/***************************************************************************
	 * Named implementation
	 **************************************************************************/

	/**
	 * {@inheritDoc} Attributes leave the last element unchanged.
	 */
	public ElementExpression imprint(ElementExpression lastElement) {
		// An attribute does not open a new element scope, so the enclosing element stays the
		// current one.
		return lastElement;
	}

	/**
	 * {@inheritDoc} After normal treatment, if we have static name, we get its
	 * prefix, find the correct URI for it in scope, and reset it to the
	 * adjusted name having that namespace URI.
	 */
	public void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition definition, Stack stack)
			throws TLException {
		super.setBase(baseReferences, invalidate, definition, stack);

		Sequence name = getName();

		// Only a static name can be re-resolved; a computed name is resolved when it is evaluated.
		if (name != null && name.isStatic()) {
			XSQName xsQName = (XSQName) ((LiteralExpression) name).getValue();
			CharArrayReference prefix = xsQName.getPrefix();
			CharArrayReference namespace = xsQName.getNamespaceURI();
			CharArrayReference resolved = StaticContext.getInstance().resolve(prefix, false);

			// The URI is replaced only when it differs from what the prefix resolves to in scope,
			// with null on either side counting as a difference.
			if (namespace != null ? resolved == null || !namespace.equals(resolved) : resolved != null) {
				// An empty resolved URI is stored as null, meaning no namespace.
				xsQName.setNamespaceURI(resolved != null && resolved.length() > 0 ? resolved : null);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Applies fn:data() to the result when the attribute has a name, and gives
	 * an empty value a zero-length string.
	 */
	public Sequence simplify() throws TLException {
		// fn:data is applied only to a named attribute, because an unnamed one is composed from
		// its value directly.
		Sequence ret = getName() != null ? fnData(super.simplify()) : super.simplify();

		// An empty value becomes a zero-length string, so the attribute still exists with an empty
		// value rather than vanishing.
		if (getValue().getCount() == 0) {
			setValue(LiteralExpression.ZERO_LENGTH_STRING);
		}

		return ret;
	}

	/**
	 * {@inheritDoc}. If a name value is given and carries a prefix, its
	 * namespace is resolved and it becomes the attribute's name. The sequence
	 * type is an attribute of untyped atomic content.
	 */
	protected void setSequenceType(TypedValue qName) throws TLException {
		QName q = null;
		if (qName != null) {
			StaticContext staticContext = StaticContext.getInstance();
			int type = qName.getTypeId();
			XSQName attributeQName = null;

			// The type must conform to one of two type ids: the first is used as an XSQName
			// directly, the second is turned into a new XSQName, and anything else logs an
			// unexpected-type error.
			if (!AnalysisTools.conformDataType(type, 46)) {
				if (!AnalysisTools.conformDataType(type, 48)) {
					staticContext.error(StaticException
							.unexpectedType(((CharSequence) getLexicalValue()).toString(),
									((CharSequence) qName).toString()));
				} else {
					attributeQName = new XSQName(qName);
				}
			} else {
				attributeQName = (XSQName) qName;
			}

			CharArrayReference prefix = attributeQName.getPrefix();

			// Only a prefixed name gets its URI looked up at the current depth and replaces the
			// attribute's name; with no prefix, q stays null.
			if (prefix != null) {
				attributeQName.setNamespaceURI(
						staticContext.lookupActiveNamespaceURI(prefix, getDepth()));

				q = staticContext.resolve(attributeQName, false);

				Sequence name = new LiteralExpression(attributeQName);
				name.setLexicalValue(getLexicalValue());

				setName(name);
			}
		}

		// The attribute holds untyped atomic content; q is null when no prefixed name was
		// resolved.
		setSequenceType(
				new SequenceType(new Attribute(q, BaseAtomicType.XDT_UNTYPED_ATOMIC),
						-4));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean normalize(ElementExpression elementExpression) {
		// A null element means there is no element to receive the attribute, so false is returned
		// and nothing changes.
		boolean normalize = elementExpression != null;

		if (normalize) {
			elementExpression.addAttributeExpression(this);
		}

		return normalize;
	}

	/***************************************************************************
	 * Object interface implementation
	 **************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	public Sequence copy() {
		return new AttributeExpression(this);
	}

	/***************************************************************************
	 * Public methods specific to AttributeExpression
	 **************************************************************************/

	/**
	 * This method lets a client know that this is an attribute declaration for
	 * an xsi: attribute. It only checks against the URI.
	 */
	public final boolean isXSIAttribute() {
		boolean result = false;
		Sequence name = getName();

		// A computed name is never reported as xsi, since its URI is unknown at compile time.
		if (name != null && name.isStatic()) {
			CharArrayReference namespace = ((XSQName) ((LiteralExpression) name)
					.getValue()).getNamespaceURI();

			result = namespace != null && namespace.equals(Namespaces.XSI_URI);
		}

		return result;
	}

	/**
	 * Determines whether a static attribute name has the given namespace URI
	 * and local name.
	 */
	public final boolean matches(CharSequence namespace, CharSequence localName) {
		boolean result = false;
		Sequence name = getName();

		if (name != null && name.isStatic()) {
			XSQName xsQName = (XSQName) ((LiteralExpression) name)
					.getValue();

			// The local name is compared first; the namespaces match only if both are null or both
			// are equal.
			if (xsQName.getLocalName().equals(localName)) {
				CharArrayReference namespaceURI = xsQName.getNamespaceURI();

				result = namespace == null
						? namespaceURI == null
						: namespaceURI != null && namespaceURI.equals(namespace);
			}
		}

		return result;
	}

}
