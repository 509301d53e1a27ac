/*
 * Builds compile-time ItemType objects from several encodings: numeric node and data type codes,
 * node types with type names looked up in the query's in-scope schemas, schema components, typed
 * values, and a packed long id. createUniqueId packs a node type, name id and schema component id
 * into one long. getFromUniqueId unpacks it against a QueryRuntime's name table and validation
 * document to rebuild the type. Simple types become a UserAtomicType when their base shares the
 * same basic type, otherwise a BaseAtomicType.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.types.Type;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.error.TypeException;

public abstract class ItemTypeFactory {

	public static final ClassInfo CLASS =
		new ClassInfo((ItemTypeFactory.itemTypeFactoryClass == null) ? (ItemTypeFactory.itemTypeFactoryClass =
				classForName("com.drabenix.xquery.compile.types.ItemTypeFactory")) : ItemTypeFactory.itemTypeFactoryClass);

	/**
	 * Describes the getFromUniqueId(QueryRuntime, int, int) overload by owner class, method name,
	 * parameter types and ItemType return type, each Class loaded once through the cached fields
	 * below.
	 */
	public static final MethodInfo GET_FROM_UNIQUE_ID = new MethodInfo(
		(ItemTypeFactory.itemTypeFactoryClass == null) ? (ItemTypeFactory.itemTypeFactoryClass =
				classForName("com.drabenix.xquery.compile.types.ItemTypeFactory")) : ItemTypeFactory.itemTypeFactoryClass,
		"getFromUniqueId",
		new Class[] {
				(ItemTypeFactory.queryRuntimeClass == null) ? (ItemTypeFactory.queryRuntimeClass = classForName("com.drabenix.xquery.QueryRuntime")) : ItemTypeFactory.queryRuntimeClass,
				int.class, int.class
		},
        (ItemTypeFactory.itemTypeClass == null) ? (ItemTypeFactory.itemTypeClass = classForName("com.drabenix.xquery.compile.types.ItemType")) : ItemTypeFactory.itemTypeClass);
	
	
	/**
	 * These have no initializers, so the values assigned while CLASS and GET_FROM_UNIQUE_ID were
	 * built stay set; an explicit = null would run later in textual order and clear them.
	 */
	static Class itemTypeFactoryClass;
	static Class queryRuntimeClass;
	static Class itemTypeClass;

	
	
	/**
	 * Maps numeric codes without any schema lookup. An Element takes the BaseAtomicType's m_type,
	 * or no type when dataType is negative. An Attribute passes dataType on unchecked. A document
	 * wraps an untyped Element with the given name, and case 16 returns the atomic type itself.
	 */
	public static ItemType getItemType(int nodeType, int dataType, QName structuralType) {
		
		ItemType itemType = null;
		switch (nodeType) {
			case 1:{
				itemType = new Element(structuralType, (dataType < 0) ? null : BaseAtomicType.getBaseAtomicType(dataType).m_type);
				break;
			}
			case 2:{
				itemType = new Attribute(structuralType, BaseAtomicType.getBaseAtomicType(dataType));
				break;
			}			
			case 3:{
				itemType = SimpleNode.TEXT;
				break;
			}
			case 4:{
				itemType = SimpleNode.CDATA;
				break;
			}
			case 7:{
				itemType = SimpleNode.PROCESSING_INSTRUCTION;
				break;
			}
			case 8:{
				itemType = SimpleNode.COMMENT;
				break;
			}
			case 9:{
				itemType = new Document(new Element(structuralType, (QName) null));
				break;
			}
			case 15:{
				itemType = Item.ITEM;
				break;
			}
			case 16:{
				itemType = BaseAtomicType.getBaseAtomicType(dataType);
				break;
			}
			case 17:{
				itemType = SimpleNode.NODE;
				break;
			}
			case 18:{
				itemType = new Binary();
				break;
			}
			// Unlisted codes throw, and nodeType must still index NodeTypes.NAMES for the message
			// to be built.
			default:{
				throw new RuntimeException("Node type " + '(' + NodeTypes.NAMES[nodeType] + " not processed!");
			}
		}
		
		return itemType;
	}
	
	/**
	 * Same mapping, but dataType is a type name resolved through lookupType, so an unknown name
	 * leaves the element untyped and makes case 16 return null.
	 */
	public static ItemType getItemType(QueryRuntime queryRuntime, int nodeType, 
			QName dataType, QName structuralType) throws TLException {

		ItemType itemType = null;
		switch (nodeType) {
			case 1:{
				itemType = new Element(structuralType, lookupType(queryRuntime, dataType));				
				break;
			}
			case 2:{
				AtomicType atomicType = lookupSimpleType(queryRuntime, dataType);
				// An unknown type name gives no item type, which the caller reports.
				itemType = (atomicType != null) ? new Attribute(structuralType, atomicType) : null;
				break;
			}			
			case 3:{
				itemType = SimpleNode.TEXT;
				break;
			}
			case 4:{
				itemType = SimpleNode.CDATA;
				break;
			}
			case 7:{
				itemType = SimpleNode.PROCESSING_INSTRUCTION;
				break;
			}
			case 8:{
				itemType = SimpleNode.COMMENT;
				break;
			}
			case 9:{
				itemType = new Document(new Element(structuralType, (QName) null));
				break;
			}
			case 15:{
				itemType = Item.ITEM;
				break;
			}
			case 16:{
				itemType = lookupType(queryRuntime, dataType);
				break;
			}
			case 17:{
				itemType = SimpleNode.NODE;
				break;
			}
			case 18:{
				itemType = new Binary();
				break;
			}
			default:{
				throw new RuntimeException("Node type " + '(' + NodeTypes.NAMES[nodeType] + " not processed!");
			}

		}
		return itemType;
	}

	/* Layout: node type in bits 40-47, name id in bits 24-39, schema component id in bits 0-23. */
	public static long createUniqueId(int nodeType, int componentId, int instructionId) {
		return  (((long) nodeType) << 40) | (((long) componentId) << 24) | (long) instructionId;
	}
	
	
	
	/**
	 * Rebuilds the id from two ints. lo is taken as unsigned before the OR, so an lo with bit 31
	 * set leaves hi intact. For example, hi=1, lo=0x80000000 gives 0x0000000180000000.
	 */
	public static final ItemType getFromUniqueId(QueryRuntime queryRuntime, int hi, int lo) {
		return getFromUniqueId(queryRuntime, (((long) hi) << 32) | (lo & 0xffffffffL));
	}
	
	
	/**
	 * Splits the id with the same layout. Example: 0x10005000000 decodes to nodeType 1, name id 5
	 * and component id 0, giving an Element named by table entry 5 and typed xs:anyType. Zero in
	 * either id field means absent, and kinds that carry no name or type assert that both are
	 * zero.
	 */
	public static ItemType getFromUniqueId(QueryRuntime queryRuntime, long uniqueId) {
		
		assert queryRuntime != null : "ItemTypeFactory::getFromUniqueId(): " +
				"queryRuntime is null.";
		
		int instructionId = (int) (uniqueId & 0xffffffL); 
		int componentId = (int) ((uniqueId & 0xffff000000L) >> 24);
		int nodeType = (int) ((uniqueId & 0xff0000000000L) >> 40);
		
		QNameTable nameTable = queryRuntime.getNameTable();
		ValidationDocument validationDocument = queryRuntime.getInScopeSchemas();
		
		ItemType item = null;
		switch (nodeType) {
			case 2:{
				// The attribute's type is the simple type with that component id, or none when the
				// id is 0.
				item = new Attribute(nameTable.get(componentId),
						(instructionId > 0) ? getAtomicType(queryRuntime, instructionId) : null);
				break;
			}
			case 8:{
				assert (instructionId == 0) && (componentId == 0) : 
					"ItemTypeFactory::getFromUniqueId(): comment contains a component id or a name.";
				item = SimpleNode.COMMENT;
				break;
			}
			case 3:{
				assert (instructionId == 0) && (componentId == 0) : 
					"ItemTypeFactory::getFromUniqueId(): text contains a component id or a name.";
				item = SimpleNode.TEXT;
				break;
			}
			case 4:{
				assert (instructionId == 0) && (componentId == 0) :
					"ItemTypeFactory::getFromUniqueId(): CDATA section contains a component id or a name.";
				item = SimpleNode.CDATA;
				break;
			}
			case 9:{
				// A name id gives a document test over that element, typed when a component id is
				// present; otherwise the shared document-node constant is used.
				if (componentId > 0) {
					item = new Document(new Element(nameTable.get(componentId),
								(instructionId > 0) ? validationDocument.get(instructionId) : null));
				}
				else {
					item = Document.DOCUMENT_NODE;
				}
				break;
			}
			case 15:{
				assert (instructionId == 0) && (componentId == 0) : 
					"ItemTypeFactory::getFromUniqueId(): item() contains a component id or a name.";
				item = Item.ITEM;
				break;
			}
			case 7:{
				assert (instructionId == 0) && (componentId == 0) : 
					"ItemTypeFactory::getFromUniqueId(): processing instruction contains a component id or a name.";
				item = SimpleNode.PROCESSING_INSTRUCTION;
				break;
			}
			case 1:{
				if (instructionId > 0) {
					SchemaComponent component = validationDocument.get(instructionId);
					// An element declaration becomes a SubstitutedElement carrying the members
					// found under the declaration's name; any other component serves as the type
					// of an Element named by the name id.
					if (component.getClassId() == SchemaComponent.ELEMENT) {
						item = new SubstitutedElement(nameTable, 
								(com.drabenix.validation.Element) component, 
								validationDocument.getSubstitutions(component.getName()));
					}
					else {
						item = new Element(nameTable.get(componentId), component);
					}										
				}
				else {
					item = new Element(nameTable.get(componentId), BaseAtomicType.XS_ANY_TYPE);
				}
				break;
			}
			case 18:{
				if (componentId > 0) {
					item = new Binary(nameTable.get(componentId).getLocalName());
				}
				else {
					item = new Binary();
				}
				break;
			}
			case 17:{
				assert (instructionId == 0) && (componentId == 0) : 
					"ItemTypeFactory::getFromUniqueId(): node() contains a component id or a name.";
				item = SimpleNode.NODE;

				break;
			}
			// Every node type without its own case is resolved only from the component id: a
			// simple type gives an atomic type, anything else is taken as a complex type, and the
			// name id is ignored.
			default:{
				SchemaComponent component = validationDocument.get(instructionId);
				if (component.getClassId() == SchemaComponent.SIMPLE_TYPE) {
					item = getAtomicType(queryRuntime, instructionId);
				}
				else {
					assert (component.getClassId() == SchemaComponent.COMPLEX_TYPE) :
						"ItemTypeFactory::getFromUniqueId(): not a complex type!";
					item = new ComplexType(component);
				}
			}
		}
		return item;
	}
	
	/**
	 * If the simple type's base has the same basic type, the type is wrapped as UserAtomicType;
	 * otherwise, including when there is no base, BaseAtomicType maps it.
	 */
	public static AtomicType getAtomicType(QueryRuntime queryRuntime, int instructionId) {
		
        assert queryRuntime != null : "ItemTypeFactory::getAtomicType(): queryRuntime is null.";

		ValidationDocument validationDocument = queryRuntime.getInScopeSchemas();
		SchemaComponent component = validationDocument.get(instructionId);
		
		assert ((component != null) && (component.getClassId() == SchemaComponent.SIMPLE_TYPE)) :
			"ItemTypeFactory::getAtomicType(): no type with that identifier found.";
		
		SchemaComponent base = component.getBase();
		if ((base != null) && (component.getBasicType() == base.getBasicType())) {
			return new UserAtomicType(component);
		}
		
		return BaseAtomicType.getBaseAtomicType(component);
		
	}
    
	/**
	 * A value carrying a schema type is converted from that component; otherwise its numeric type
	 * id picks a built-in atomic type.
	 */
	public static final ItemType getItemType(QueryRuntime queryRuntime, TypedValue value) {
		
		assert queryRuntime != null : "ItemTypeFactory::getItemType(): queryRuntime is null.";
		assert value != null : "ItemTypeFactory::getItemType(): typedValue is null.";
		
		Type type = value.getType();
		if (type != null) {
			assert (type instanceof SchemaComponent) : "ItemTypeFactory::getItemType(): " +
					"type is not a schema component.";
			return getItemType((SchemaComponent) type);
		}
		else {
			return BaseAtomicType.getBaseAtomicType(value.getTypeId());
		}
	}

	
	
	/**
	 * Returns null for an unknown name. A name that resolves to a non-simple type is reported
	 * through queryRuntime.error and replaced with XDT_UNTYPED_ATOMIC, so the caller still
	 * receives an AtomicType.
	 */
	public static final AtomicType lookupSimpleType(QueryRuntime queryRuntime, QName name) throws TLException {
		
		AtomicType type = null;
		
		ItemType typeItem = ItemTypeFactory.lookupType(queryRuntime, name);
		if (typeItem != null) {
			SchemaComponent component = typeItem.getTypeComponent();
			if (component.getClassId() != SchemaComponent.SIMPLE_TYPE) {
		        queryRuntime.error(TypeException.simpleTypeRequired(typeItem.toString()));
		        typeItem = BaseAtomicType.XDT_UNTYPED_ATOMIC;				
			}
			type = (AtomicType) typeItem;
		}
		return type;
	}
	

	
	/**
	 * Built-in atomic names are tried first, so the in-scope schemas are consulted only for other
	 * names; returns null when neither knows the name.
	 */
	private static ItemType lookupType(QueryRuntime queryRuntime, QName name) {
		
		assert queryRuntime != null : "ItemTypeFactory::lookupType(): queryRuntime is null.";
		assert name != null : "ItemTypeFactory::lookupType(): name is null.";
		
		BaseAtomicType baseAtomicType = BaseAtomicType.getBaseAtomicType(name);
		if (baseAtomicType == null) {
			ValidationDocument document = queryRuntime.getInScopeSchemas();
			SchemaComponent type = document.getType(name);
			if (type != null) {
				return getItemType(type);
			}
		}
		return baseAtomicType;
	}


	/**
	 * Class id 1 gives an Element typed by the component's base. Id 2 gives an Attribute whose
	 * base is converted recursively and must come back atomic. Id 3 gives a ComplexType, and id 4
	 * an atomic type chosen as in getAtomicType. Other ids assert and, with assertions off, return
	 * null.
	 */
	public static final ItemType getItemType(SchemaComponent component) {
		
		assert component != null : "ItemTypeFactory::getItemType(): schemaComponent is null.";
		
		ItemType itemType = null;
		
		switch (component.getClassId()) {
			case 1:{
				itemType = new Element(component.getName(), component.getBase());
				break;
			}
			case 2:{
				itemType = new Attribute(component.getName(), 
						(AtomicType) getItemType(component.getBase()));
				break;
			}
			case 3:{
				itemType = new ComplexType(component);
				break;
			}
			case 4:{
				SchemaComponent base = component.getBase();
				if ((base != null) && (component.getBasicType() == base.getBasicType())) {
					itemType = new UserAtomicType(component);
				}
				else {
					itemType = BaseAtomicType.getBaseAtomicType(component);
				}
				break;
			}
			default:{
				assert false : "ItemTypeFactory::getItemType(): unsupported schema component type.";
			}
		}
		return itemType;
	}

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, which the static field
     * initializers above are allowed to throw.
     */
    static Class classForName(String name) {
      try {
		  return Class.forName(name);
	  } catch (ClassNotFoundException e) {
		  throw new NoClassDefFoundError(e.getMessage());
	  }
  }
}
