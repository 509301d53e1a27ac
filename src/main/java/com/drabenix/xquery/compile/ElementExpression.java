/*
 * Compiles an element constructor made of a name expression, content, and separately held
 * namespace and attribute expressions. setBase and simplify register the namespace declarations as
 * active namespaces at the element's depth, so the name and content resolve against them; simplify
 * unwinds them again afterwards. translate adds a store step, static or computed by name, then
 * composes namespaces and attributes one level down, then the content. copy deep-copies the
 * parent, the namespaces and the attributes.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;
import com.drabenix.xquery.plan.physical.store.StoreElement;
import com.drabenix.xquery.plan.physical.store.StoreElementStatic;

import java.util.ArrayList;
import java.util.Iterator;

public class ElementExpression extends NamedNode {

	/**
	 * Set by setParentElement or imprint; copy makes a deep copy of it instead of sharing it.
	 */
	private ElementExpression m_parentElement;
	/**
	 * Starts true and is cleared by setNotNil or by simplify once the content has items; it is
	 * handed to the store step.
	 */
	private boolean m_nil;
	/**
	 * Both lists stay null until their first add, and they hold single items, not the sequences
	 * passed in.
	 */
	private ArrayList m_namespaces;
	private ArrayList m_attributes;

	private static final CharString UNTYPED_ANY = new CharString("untypedAny");

	public ElementExpression(Sequence name, Sequence contents) {
		super(name, contents);
		m_nil = true;
	}

	private ElementExpression(ElementExpression src) {
		super(src);
		m_parentElement = (src.m_parentElement != null) ? (ElementExpression) src.m_parentElement.copy() : null;
		m_nil = src.m_nil;
		if (src.m_namespaces != null) {
			int size = src.m_namespaces.size();
			m_namespaces = new ArrayList(size);
			for (int i = 0; i < size; i++) {
				m_namespaces.add(((Sequence) src.m_namespaces.get(i)).copy());
			}
		}
		if (src.m_attributes != null) {
			int size = src.m_attributes.size();
			m_attributes = new ArrayList(size);
			for (int i = 0; i < size; i++) {
				m_attributes.add(((Sequence) src.m_attributes.get(i)).copy());
			}
		}
	}
	
    public final void inlineConcreteNode() throws TLException {
		inline();
		super.inlineConcreteNode();
    }

    public boolean checkLocalValidity() {
    	boolean result = false;
		// True only when the name is static and some attribute is xsi:type with a static value;
		// the loop stops at the first match, and the result is false when there are no attributes.
		if ((m_attributes != null) && getName().isStatic()) {
			for (Iterator i = m_attributes.iterator(); !result && i.hasNext(); ) {
				Sequence seq = (Sequence) i.next();
				if (seq.getClassId() == AttributeExpression.CLASS_ID) {
		    		AttributeExpression attr = (AttributeExpression) seq;
		    		if (attr.matches(Namespaces.XSI_URI, "type")) {
		    			Sequence value = attr.getValue();
		    			if (value.isStatic()) {
		    				result = true;
		    			}
		    		}
				}
			}
		}
		return result;
	}

	/**
	 * no typed value copying out of concrete nodes.
	 */
	public final void blockInstanceTyping() {
		super.blockInstanceTyping();
		for (Iterator attributes = getAttributes(); attributes.hasNext(); ) {
			((NodeExpression) attributes.next()).blockInstanceTyping();
		}
	}

	public int getNodeType() {
		return 1;
	}

	public void setIsUnordered(boolean unordered) {
		super.setIsUnordered(unordered);
		if (m_namespaces != null) {
			for (Iterator i = m_namespaces.iterator(); i.hasNext(); ) {
				((Sequence) i.next()).setIsUnordered(unordered);
			}
		}
		if (m_attributes != null) {
			for (Iterator i = m_attributes.iterator(); i.hasNext(); ) {
				((Sequence) i.next()).setIsUnordered(unordered);
			}
		}
	}

	protected void addNamespaceExpression(Sequence namespaces) {
		assert namespaces != null: "ElementExpression::addNamespaceExpression(): " + "namespace expression is null.";
		if (m_namespaces == null) {
			m_namespaces = new ArrayList();
		}
		// A sequence is flattened: a sequence of three declarations adds three entries, while an
		// empty one adds none but still creates the list.
		int count = namespaces.getCount();
		for (int i = 0; i < count; i++) {
			m_namespaces.add(namespaces.itemAt(i));
		}
	}

	protected void addAttributeExpression(Sequence newAttributes) {
		assert newAttributes != null: "ElementExpression::addAttributeExpression(): " + "attribute expression "
																																				+ "is null.";
		if (m_attributes == null) {
			m_attributes = new ArrayList();
		}
		int count = newAttributes.getCount();
		for (int i = 0; i < count; i++) {
			m_attributes.add(newAttributes.itemAt(i));
		}
	}

	protected void setSequenceType(TypedValue typedValue) throws TLException {
		QName elementName = null;
		// A null value leaves the element name null, giving an element type with no name.
		if (typedValue != null) {
			int typeId = typedValue.getTypeId();
			StaticContext staticContext = StaticContext.getInstance();
			// A value that doesn't conform to type 46 is cast to a new XSQName when it conforms to
			// 48; anything else is reported as an unexpected type.
			if (!AnalysisTools.conformDataType(typeId, 46)) {
				if (AnalysisTools.conformDataType(typeId, 48)) {
					TypedValue uri = typedValue;
					typedValue = new XSQName();
					((XSQName)typedValue).castFrom(uri);
				} else {
					staticContext.error(StaticException.unexpectedType(getLexicalValue().toString(),
																	   typedValue.toString()));
				}
			}
			elementName = staticContext.resolve((XSQName) typedValue, true);
			// The resolved value replaces the name as a literal that carries this element's
			// lexical text.
			Sequence name = new LiteralExpression(typedValue);
			name.setLexicalValue(getLexicalValue());
			setName(name);
		}
    // The content type is always the untypedAny name in the XDT namespace, and the element occurs
    // exactly once.
    QName typeName = StaticContext.getInstance().getNameTable().get(Namespaces.XDT_URI, UNTYPED_ANY);
    setSequenceType(new SequenceType(new Element(elementName, typeName), SequenceType.EXACTLY_ONE));
	}

	public void setParentElement(ElementExpression element) {
		m_parentElement = element;
	}

    /**
	 * Registers the namespace bindings, fixes the element name's namespace URI
	 * and passes the base references on to attributes and content.
	 * @throws TLException if an error occurs.
	 */
	public void setBase(MetaReferenceSet references, boolean invalidate, SchemaDefinition schemaManager, Stack scope) throws TLException {
		Sequence value = getValue();
		// If normalize returns true, the content is dropped altogether.
		if ((value != null) && value.normalize(this)) {
			setValue(null);
		}
		int prefixMapDepth;
		if (m_namespaces != null) {
			int count = m_namespaces.size();
			// Each declaration is bound at the element's depth; setBase does not unwind these
			// bindings itself.
			prefixMapDepth = getDepth();
			StaticContext staticContext = StaticContext.getInstance();
			for (int i = 0; i < count; i++) {
				NamespaceExpression expression = (NamespaceExpression) m_namespaces.get(i);
				expression.setBase(references, invalidate, schemaManager, scope);
				CharArrayReference prefix = ((LiteralExpression) expression.getName()).getValue();
				// An empty prefix is the default namespace and is registered as null.
				if ((prefix != null) && (prefix.length() == 0)) {
					prefix = null;
				}
				// A namespace value that isn't a single static literal, or is null, is bound as
				// DYNAMIC_URI; a one-item sequence is unwrapped first.
				CharArrayReference binding = StaticContext.DYNAMIC_URI;
				Sequence namespace = expression.getValue();
				if (namespace != null) {
					if (namespace.getCount() == 1) {
						namespace = namespace.itemAt(0);
					}
					if (namespace.isStatic()) {
						binding = ((LiteralExpression) namespace).getValue();
					}
				}
				staticContext.addActiveNamespace(prefix, binding, prefixMapDepth);
			}
		}
		Sequence name = getName();
		if ((name != null) && name.isStatic()) {
    		XSQName xsqName = convertToXSQName(((LiteralExpression) name).getValue());
    		CharArrayReference elementPrefix = xsqName.getPrefix();
    		CharArrayReference elementURI = xsqName.getNamespaceURI();
    		CharArrayReference newURI = StaticContext.getInstance().resolve(elementPrefix, true);
    		// The name's URI is rewritten only when it differs from what its prefix now resolves
    		// to, with null on either side counting as a difference. For example, a prefix bound
    		// above to URI A while the name holds URI B gives URI A, and a resolved empty URI is
    		// stored as null.
    		if ((elementURI != null)
    		    ? ((newURI == null) || !elementURI.equals(newURI))
    		    : (newURI != null)) {
    			xsqName.setNamespaceURI(((newURI != null) && (newURI.length() > 0)) ? newURI : null);
    		}
		}
		if (m_attributes != null) {
			int count = m_attributes.size();
			for (int i = 0; i < count; i++) {
				AttributeExpression a = (AttributeExpression) m_attributes.get(i);
				a.setBase(references, invalidate, schemaManager, scope);
			}
		}
		// The base class runs after the namespaces are active and the name's URI is fixed.
		super.setBase(references, invalidate, schemaManager, scope);
	}

	public Sequence simplify() throws TLException {
		StaticContext staticContext = StaticContext.getInstance();
		int namespaceCount = (m_namespaces == null) ? 0 : m_namespaces.size();
		int prefixMapDepth = getDepth();
		// Each declaration is simplified and stored back; only those whose prefix became static
		// are made active, with a non-static URI bound as DYNAMIC_URI.
		for (int i = 0; i < namespaceCount; i++) {
			NamespaceExpression expression = (NamespaceExpression) ((Sequence) m_namespaces.get(i)).simplify();
			m_namespaces.set(i, expression);
			Sequence prefixExpression = expression.getName();
			if (prefixExpression.isStatic()) {
				CharArrayReference binding;
				Sequence namespace = expression.getValue();
				if (namespace.isStatic()) {
					binding = ((LiteralExpression) namespace).getValue();
				} else {
					binding = StaticContext.DYNAMIC_URI;
				}
				CharArrayReference prefix = ((LiteralExpression) prefixExpression).getValue();
				if ((prefix != null) && (prefix.length() == 0)) {
					prefix = null;
				}
				staticContext.addActiveNamespace(prefix, binding, prefixMapDepth);
			}
		}
		int attributeCount = (m_attributes == null) ? 0 : m_attributes.size();
		for (int i = 0; i < attributeCount; i++) {
			m_attributes.set(i, ((Sequence) m_attributes.get(i)).simplify());
		}
		Sequence value = getValue();
		// Non-empty content clears m_nil; null or empty content leaves it as it was.
		if (m_nil && (value != null) && (value.getCount() > 0)) {
			m_nil = false;
		}
		// The base simplify runs while this element's namespaces are active; they are unwound
		// right after, down to the element's depth.
		Sequence result = super.simplify();
		if (namespaceCount > 0) {
			staticContext.unwindActiveNamespaces(prefixMapDepth);
		}
		// This checks the content as it was before the base simplify. Each item typed as a
		// document node is logged as a static error, and the simplified result is still returned.
		if (value != null) {
			int count = value.getCount();
			for (int i = 0; i < count; i++) {
				SequenceType valueType = value.itemAt(i).getSequenceType();
				if (valueType.matchesItemType(Document.DOCUMENT_NODE)) {
					Expression.logStaticError(TypeException.containedDocumentNode(getLexicalValue().toString()));
				}
			}
		}
		return result;
	}

	public final Provider translate(ExecutionPlan executionPlan, Provider contextStep) throws TLException {
		assert executionPlan != null: "ElementExpression::translate(): " + "executionPlan is null.";
		Sequence expression = getName();
		Provider step = null;
		// With no name, only the content is composed, at the current depth.
		if (expression != null) {
			executionPlan.addComposition();
			executionPlan.increaseScope();
			Store store;
			// A static name is turned into a unique id through the name table at plan-build time;
			// a computed name is translated first and its step is passed to StoreElement.
			if (expression.isStatic()) {
				XSQName qName = (XSQName) ((LiteralExpression) expression).getValue();
				QName name = StaticContext.getInstance().getNameTable().get(qName.getNamespaceURI(), qName.getLocalName());
				store = new StoreElementStatic(qName.getPrefix(),
														name.getUniqueId(),
														executionPlan.getDepth(),
														m_nil, m_lexicalValue);
				executionPlan.add(store);
			} else {
				// A name that may yield several items is translated as a temporary, inside its own
				// scope and saved state, at depth 0 and with binary and text storage turned off.
				if (expression.getSequenceType().mayBeMultiple()) {
					executionPlan.addTemp();
					executionPlan.increaseScope();
					executionPlan.pushState();
						// clear absolute depth
						executionPlan.setDepth(0);
					executionPlan.storeAsBinary(false);
					executionPlan.storeAsText(false);
					step = expression.translate(executionPlan, contextStep);
					executionPlan.popState();
					executionPlan.decreaseScope();
					executionPlan.storeAsText(false);
				} else {
					step = expression.translate(executionPlan, contextStep);
				}
				store = new StoreElement(step, executionPlan.getDepth(), m_nil, m_lexicalValue);
				executionPlan.add(store);
			}
			executionPlan.decreaseScope();
			// The type annotation is set on the store step after the element's scope has been
			// closed.
			if (isTypeAnnotated()) {
				store.annotate(getSequenceType());
			}
			// Namespaces are composed before attributes, both one level below the element, and the
			// depth is restored before the content is handled.
			executionPlan.incrementDepth();
			for (Iterator namespaces = getNamespaces(); namespaces.hasNext(); ) {
				((NamespaceExpression) namespaces.next()).compose(executionPlan, contextStep);
			}
			for (Iterator attributes = getAttributes(); attributes.hasNext(); ) {
				((AttributeExpression) attributes.next()).compose(executionPlan, contextStep);
			}
			executionPlan.decrementDepth();
		}
		Sequence value = getValue();
		if (value != null) {
			// When an element step exists, the content also goes one level down, and text storage
			// is switched off after it.
			if (expression != null) {
				executionPlan.incrementDepth();
			}
			step = value.compose(executionPlan, contextStep);
			if (expression != null) {
				executionPlan.storeAsText(false);
				executionPlan.decrementDepth();
			}
		}
		// Returns the content's provider when there is content; otherwise the name's step, which
		// is null for a static name or when there is no name.
		return step;
	}

	public Sequence copy() {
		return new ElementExpression(this);
	}

	/**
	 * Inlines the parent element, namespace and attribute expressions.
	 * 
	 * @return this
	 */
	public Sequence inline() throws TLException {
		if (m_parentElement != null) {
			m_parentElement = (ElementExpression) m_parentElement.inline();
		}
		// Each item is replaced in place by its inlined form, so the lists keep their size.
		if (m_namespaces != null) {
			for (int i = 0; i < m_namespaces.size(); i++) {
				m_namespaces.set(i, ((Sequence) m_namespaces.get(i)).inline());
			}
		}
		if (m_attributes != null) {
			for (int i = 0; i < m_attributes.size(); i++) {
				m_attributes.set(i, ((Sequence) m_attributes.get(i)).inline());
			}
		}
		return this;
	}

	/**
	 * @return	this
	 */
	public ElementExpression imprint(ElementExpression container) {
		m_parentElement = super.imprint(container);
		return this;
	}
	
	public ElementExpression getParentElement() {
		return m_parentElement;
	}

	public void setNotNil() {
		m_nil = false;
	}

	public final Iterator getAttributes() {
		// Never null: an empty iterator is returned when no attributes were added.
		return (m_attributes != null) ? m_attributes.iterator() : NullIterator.getInstance();
	}

	public final Iterator getNamespaces() {
		return (m_namespaces != null) ? m_namespaces.iterator() : NullIterator.getInstance();
	}

    private final XSQName convertToXSQName(TypedValue value) throws TLException {
    	// A value of type 46 or one of its subtypes is used as it is; anything else is cast into a
    	// new XSQName.
    	if (AnalysisTools.subClassOf(value.getTypeId(), 46)) {
    		return (XSQName) value;
    	}
    	XSQName name = new XSQName();
    	name.castFrom(value);
    	return name;
    }


}
