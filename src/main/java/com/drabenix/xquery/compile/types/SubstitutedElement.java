package com.drabenix.xquery.compile.types;

import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SubstitutionGroup;
import com.drabenix.xquery.QueryRuntime;

import java.util.Iterator;

/**
 * SubstitutedElement.java Element type that also matches the members of its substitution group.
 */
public class SubstitutedElement extends Element
{
	private final QNameTable  m_nameTable;
	private final BitVector m_substitutions;
	private final com.drabenix.validation.Element m_element;
	
	/**
	 *
	 * @param nameTable	The table used to look up names by unique id.
	 * @param element	The head of the substitution list.
	 * @param substitutions	The substitutions of the head element.
	 */
	public SubstitutedElement(QNameTable nameTable, com.drabenix.validation.Element element, Iterator substitutions) {
		// The head's own type becomes the element type; the member names only widen which names
		// match.
		super(element.getName(), element.getBase());
		assert nameTable != null : "SubstitutedElement(): nameTable is null.";
		assert substitutions != null : "SubstitutedElement(): substitutions is null.";
		// A substituted element without members would be a plain Element, so callers pass only
		// non-empty substitution iterators.
		assert substitutions.hasNext() : "SubstitutedElement(): substitutions is empty.";
		m_nameTable = nameTable;
		m_element = element;
		m_substitutions = new BitVector();
		// The head is itself a valid name in its group, so its id is set before any member ids.
		m_substitutions.set(element.getName().getUniqueId());	// Include the head
		while( substitutions.hasNext() ) {
			SubstitutionGroup.Substitution substitution = (SubstitutionGroup.Substitution)substitutions.next();
			m_substitutions.set(substitution.getName().getUniqueId());
		}
	}  

	/**
	 * Returns the unique id of the item type. The id is composed by all the components
	 * (qname name, uri, &lt;id>...) needed to allow binary ItemType comparison.
	 * @return The unique id of the item type.
	 * @see Element#getUniqueId(QueryRuntime context) 
	 */
	public final long getUniqueId(QueryRuntime context) {
		// The id is built from the head element's name id and schema id; the member set does not
		// enter it, so two substituted elements with the same head share an id.
		return ItemTypeFactory.createUniqueId( 1, m_element.getName().getUniqueId(),
		m_element.getUniqueId() );
	}

	/**
	 * Checks is the parameter <i>item<i> matches this item type based on XPath 2.0 Formal Semantics.
	 * @param otherItemType	The item type to compare.
	 * @return			true if matches, false otherwise.
	 * @see Element#isDerivedFrom(com.drabenix.xquery.compile.types.ItemType) 
	 */
	public boolean isDerivedFrom(ItemType otherItemType) {
		assert otherItemType != null : "Element::isDerivedFrom: otherItemType is null.";
		// item() and node() are bases of every element type.
		boolean isDerivedFrom =  otherItemType == Item.ITEM || otherItemType == SimpleNode.NODE;
		if( !isDerivedFrom ) {
			if( otherItemType.getNodeType() == 1 ) {
				Element otherElement = (Element)otherItemType;
				// The names must fall in the group and both types be present, with this type equal
				// to or derived from the other; when either type is missing, the match depends
				// only on this type being absent.
				isDerivedFrom = containsElementName(otherElement.getNodeName()) && m_type != null && otherElement.m_type != null ?
				( m_type.isDerivedFrom(otherElement.m_type) || otherElement.m_type == m_type ) : m_type == null;
			} else if( !otherItemType.isNode() )
				isDerivedFrom = otherItemType.isBaseOf(this);
		}
		return isDerivedFrom;
	}

	/**
	 * Checks if the element contains substitution.
	 * @see Element#containsSubstitutions()
	 */
	public boolean containsSubstitutions() { return true; }

	/**
	 * Checks if the element with the specified name is in the substitutions list.
	 * @param name	The element name.
	 * @return	true if the element with the specified name is in the substitutions list,
	 * false otherwise.
	 * @see Element#containsElementName(com.drabenix.util.xml.QName) 
	 */
	public final boolean containsElementName(QName name) {
		assert name != null : "SubstitutedElement::containsElementName(): name is null.";
		// A name with both parts as wildcards matches any element; with neither a wildcard, it is
		// an exact id lookup in the bit set.
		boolean anyNamespace = name.isAnyNamespace(), anyLocal = name.isAnyLocalName();
		if( anyNamespace && anyLocal ) return true;
		if( !(anyNamespace || anyLocal ) ) return m_substitutions.test(name.getUniqueId());
		// With one wildcard part, every group member is turned back into a QName through the name
		// table and tested one at a time.
		BitVector.Iterator iterator = m_substitutions.iterator();
		// The iterator returns a negative index when exhausted.
		for( int j = iterator.next(); j >= 0; j = iterator.next() ) {
			QName itemName = m_nameTable.get(j);
			if( name.matches(itemName) ) return true;
		}
		return false;
	}
}
