package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.error.TypeException;

import java.io.IOException;
import java.io.Writer;

/**
 * UnresolvedType.java Container of an unresolved atomic type.
 */
public class UnresolvedType implements ResolvableItemType
{
	private final QName m_name;

	/**
	 * Creates an atomic unresolved type. It is a type destined to be
	 * resolved against a data model schema.
	 * @param name The qualified name of an atomic type.
	 */
	public UnresolvedType(QName name) {
		assert name != null : "UnresolvedType(): name is null.";
		m_name = name;
	}

	public final ItemType resolve() throws TLException {
		StaticContext sContext = StaticContext.getInstance();
		ValidationDocument in_scope_schema = sContext.getInScopeSchemas();
		SchemaComponent component = in_scope_schema.getType(m_name);
		ItemType type;
		if( component == null ) {
			sContext.error( TypeException.unknownType(m_name.toString()) );
			// After an unknown type is reported, xs:anyType stands in so resolution can go on if
			// error does not throw.
			type = BaseAtomicType.XS_ANY_TYPE;
		} else if( component.getClassId() == SchemaComponent.COMPLEX_TYPE ) {
			type = new ComplexType(component);
		} else type = new BaseAtomicType ( component,
			component.getBase() != null && 
				component.getBasicType() == component.getBase().getBasicType() );
		return type;
	}

	/**
	 * Writes the lexical form of this item type.
	 * @param out The stream to write the lexical form to.
	 */
	public final void writeLexicalForm( Writer out ) throws IOException {
		TypeUtility.writeTypeLexical( m_name, out );
	}
}
