/*
 * Resolves an element or attribute name from a sequence type into an element or attribute item
 * type by looking it up in the in-scope schemas of the static context. A name starting with '*'
 * gives the generic element or attribute test with no lookup. For an element with a non-empty
 * substitution group, the result also matches the group's members. The constructor stores no data
 * type, which resolve asserts.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.error.TypeException;

import java.util.Iterator;

/**
 * UnresolvedSchemaType.java Container of an unresolved schema element or attribute type.
 */
public class UnresolvedSchemaType extends UnresolvedItemType
{
	public UnresolvedSchemaType (int nodeType, XSQName name) { super (nodeType, name); }

	public ItemType resolve() throws TLException {
		assert m_dataType == null : "UnresolvedSchemaType::resolve(): data type is present.";
		SchemaComponent component;
		StaticContext sContext = StaticContext.getInstance();
		// Node type 1 is an element; any other value takes the attribute branch, where the
		// assertion expects node type 2.
		if( m_nodeType == 1 ) {
			if( m_structuralType.charAt(0) == '*' )	// Generalized test
				return new Element();
			QName nsName = sContext.resolve( m_structuralType, true );
			ValidationDocument in_scope_schema = sContext.getInScopeSchemas();
			component = in_scope_schema.getElement( nsName, null );
			if( component == null ) sContext.error( TypeException.unknownType(toString()) );

			// Create a substituted element.
			Iterator substitutions = in_scope_schema.getSubstitutions(component.getName());
			// A null or empty iterator means the declaration heads no substitution group, so only
			// its own name matches.
			if( substitutions != null && substitutions.hasNext() ) {
				// Found a substitution group: we have to compute all elements admitted in the group.
				return new SubstitutedElement( sContext.getNameTable(), (com.drabenix.validation.Element)component, substitutions );
			} else return new Element(nsName, component.getBase());
		} else {
			assert m_nodeType == 2 : "UnresolvedSchemaType::resolve(): not an attribute.";
			if( m_structuralType.charAt(0) == '*' )	// Generalized test
				return new Attribute();
			QName nsName = sContext.resolve( m_structuralType, true );
			component = sContext.getInScopeSchemas().getAttribute( nsName, null );
			if( component == null )
				sContext.error( TypeException.unknownType(toString()) );
			// The attribute's type is the atomic type found under the unique id of the
			// declaration's base type.
			return new Attribute(nsName, ItemTypeFactory.getAtomicType(sContext, component.getBase().getUniqueId()));
		}
	}

	/**
	 * Gets a lexical representation for this unresolved schema type.
	 */
	public String toString() {
		// For an element named a:b this yields element(a:b), the text passed to the unknown-type
		// error.
		StringBuffer s = new StringBuffer();
		s.append( m_nodeType == 1 ? "element(" : "attribute(" );
		s.append((Object) m_structuralType);
		s.append( ")" );
		return s.toString();
	}
}
