/*
 * Base for node kind tests: by default a kind test has no names, counts as a node, is never
 * promotable, and encodes to a unique id holding only its node type. Subtyping asks the other
 * type, and common ancestors fall back to node() or item() unless both sides share a node type.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;

public abstract class KindTest extends ItemType {

	public QName getNodeName() {
		return null;
	}

	public abstract ItemType fnDataItemType(QueryRuntime queryRuntime, 
			CharSequence value) throws TLException;

	public long getUniqueId(QueryRuntime queryRuntime) {
		return ItemTypeFactory.createUniqueId(getNodeType(), 0, 0);
	}
	
	public QName getComponentName() {
		return null;
	}

	public QName getTypeName() {
		return null;
	}

	public boolean isNode() {
		return true;
	}

	/**
	 * Asks the candidate base whether it covers this type, so subclasses widen coverage by
	 * overriding isBaseOf; by default only the identical object is covered.
	 */
	public boolean isDerivedFrom(ItemType baseType) {
		return baseType.isBaseOf(this);
	}

	protected boolean isBaseOf(ItemType itemType) {
		return this == itemType;
	}
	
	public boolean isPromotableTo(ItemType itemType) {
		return false;
	}

	
	/**
	 * Example: a text test against a comment test differs in node type and gives node(); an atomic
	 * type gives item(); equal node types defer to determineCommonality.
	 */
	public ItemType lowestCommonAncestor(ItemType other) {
		ItemType result = null;
		if ((other == Item.ITEM) || (!other.isNode())) {
			result = Item.ITEM;
		}
		else if (other.isNode()) {
			if (other.getNodeType() != getNodeType()) {
				result = SimpleNode.NODE;
			}
			else {
				assert (other instanceof KindTest) : "KindTest::lowestCommonAncestor(): " +
						"other item type is not a kind-test.";
				result = determineCommonality((KindTest) other);
			}
		}
		
		return result;
	}
	
    protected abstract KindTest determineCommonality(KindTest other);
	
    static Class kindTestClass;
    static Class classForName(String name) {
        try {
  		  return Class.forName(name);
  	  } catch (ClassNotFoundException e) {
  		  throw new NoClassDefFoundError(e.getMessage());
  	  }
    }
}
