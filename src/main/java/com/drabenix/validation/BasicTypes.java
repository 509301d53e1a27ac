package com.drabenix.validation;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.model.AnyContentModel;
import com.drabenix.validation.model.ParticleContentModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xerces.impl.dv.SchemaDVFactory;
import org.apache.xerces.impl.dv.XSSimpleType;

/**
 *      The validation document of the built-in types: xs:anyType, the XML
 *      Schema simple types and the XQuery types xdt:anyAtomicType,
 *      xdt:untypedAtomic, xdt:dayTimeDuration and xdt:yearMonthDuration.
 *      The unique id of each built-in type is its type id, so the ids of
 *      other documents start at {@link #getComponentCount()}.
 */
public final class BasicTypes implements ValidationDocument
{
    //
    //  The tables are declared before the constants, which fill them.
    //
    private static final CharArrayReference XS_URI =
        new CharString("http://www.w3.org/2001/XMLSchema");
    private static final CharArrayReference XDT_URI =
        new CharString("http://www.w3.org/2003/05/xpath-datatypes");
    /**
     * Ids run from 1 to 58, so the array needs 59 slots. Slots 0, 5 to 9 and 56 stay null, and get
     * returns null for them.
     */
    private static final int COMPONENT_COUNT = 59;
    /**
     * Indexed by type id, not by declaration order. Each constant below is declared after its base
     * (xs:long before xs:int although its id is higher). A base declared later would still be null
     * when read, and the derived type would get a null base.
     */
    private static final SchemaComponent[] COMPONENTS = new SchemaComponent[COMPONENT_COUNT];
    private static final QNameTable NAMES = new QNameTable();
    /**
     * Keyed by the QName from NAMES. A second type registered under the same name would replace
     * the first here, while both would remain in COMPONENTS.
     */
    private static final Map TYPES = new HashMap();
    /**
     * Must be initialised before the first simpleType call, which reads it.
     */
    private static final SchemaDVFactory DATATYPES = createFactory();

    /**
     *      The xs:anyType type (id 1): any attributes and any content,
     *      validated laxly.
     */
    public static final SchemaComponent XS_ANY_TYPE = createAnyType();

    /**
     *      The xs:anySimpleType type (id 2).
     */
    public static final SchemaComponent XS_ANY_SIMPLE_TYPE =
        simpleType(2, XS_URI, "anySimpleType", XS_ANY_TYPE, "anySimpleType", SchemaComponent.RESTRICTION);

    /**
     *      The xdt:anyAtomicType type (id 3).
     */
    public static final SchemaComponent XDT_ANY_ATOMIC_TYPE =
        simpleType(3, XDT_URI, "anyAtomicType", XS_ANY_SIMPLE_TYPE, "anyAtomicType", SchemaComponent.RESTRICTION);

    /**
     *      The xdt:untypedAtomic type (id 4).
     */
    public static final SchemaComponent XDT_UNTYPED_ATOMIC =
        simpleType(4, XDT_URI, "untypedAtomic", XDT_ANY_ATOMIC_TYPE, "untypedAtomic", SchemaComponent.RESTRICTION);

    /**
     *      The xs:anyURI type (id 10).
     */
    public static final SchemaComponent XS_ANY_URI =
        simpleType(10, XS_URI, "anyURI", XDT_ANY_ATOMIC_TYPE, "anyURI", SchemaComponent.RESTRICTION);

    /**
     *      The xs:base64Binary type (id 11).
     */
    public static final SchemaComponent XS_BASE64_BINARY =
        simpleType(11, XS_URI, "base64Binary", XDT_ANY_ATOMIC_TYPE, "base64Binary", SchemaComponent.RESTRICTION);

    /**
     *      The xs:boolean type (id 12).
     */
    public static final SchemaComponent XS_BOOLEAN =
        simpleType(12, XS_URI, "boolean", XDT_ANY_ATOMIC_TYPE, "boolean", SchemaComponent.RESTRICTION);

    /**
     *      The xs:decimal type (id 17).
     */
    public static final SchemaComponent XS_DECIMAL =
        simpleType(17, XS_URI, "decimal", XDT_ANY_ATOMIC_TYPE, "decimal", SchemaComponent.RESTRICTION);

    /**
     *      The xs:integer type (id 33).
     */
    public static final SchemaComponent XS_INTEGER =
        simpleType(33, XS_URI, "integer", XS_DECIMAL, "integer", SchemaComponent.RESTRICTION);

    /**
     *      The xs:long type (id 35).
     */
    public static final SchemaComponent XS_LONG =
        simpleType(35, XS_URI, "long", XS_INTEGER, "long", SchemaComponent.RESTRICTION);

    /**
     *      The xs:int type (id 32).
     */
    public static final SchemaComponent XS_INT =
        simpleType(32, XS_URI, "int", XS_LONG, "int", SchemaComponent.RESTRICTION);

    /**
     *      The xs:short type (id 47).
     */
    public static final SchemaComponent XS_SHORT =
        simpleType(47, XS_URI, "short", XS_INT, "short", SchemaComponent.RESTRICTION);

    /**
     *      The xs:byte type (id 13).
     */
    public static final SchemaComponent XS_BYTE =
        simpleType(13, XS_URI, "byte", XS_SHORT, "byte", SchemaComponent.RESTRICTION);

    /**
     *      The xs:date type (id 14).
     */
    public static final SchemaComponent XS_DATE =
        simpleType(14, XS_URI, "date", XDT_ANY_ATOMIC_TYPE, "date", SchemaComponent.RESTRICTION);

    /**
     *      The xs:dateTime type (id 15).
     */
    public static final SchemaComponent XS_DATE_TIME =
        simpleType(15, XS_URI, "dateTime", XDT_ANY_ATOMIC_TYPE, "dateTime", SchemaComponent.RESTRICTION);

    /**
     *      The xs:duration type (id 19).
     */
    public static final SchemaComponent XS_DURATION =
        simpleType(19, XS_URI, "duration", XDT_ANY_ATOMIC_TYPE, "duration", SchemaComponent.RESTRICTION);

    /**
     *      The xdt:dayTimeDuration type (id 16).
     */
    public static final SchemaComponent XDT_DAY_TIME_DURATION =
        simpleType(16, XDT_URI, "dayTimeDuration", XS_DURATION, "dayTimeDuration", SchemaComponent.RESTRICTION);

    /**
     *      The xs:double type (id 18).
     */
    public static final SchemaComponent XS_DOUBLE =
        simpleType(18, XS_URI, "double", XDT_ANY_ATOMIC_TYPE, "double", SchemaComponent.RESTRICTION);

    /**
     *      The xs:string type (id 48).
     */
    public static final SchemaComponent XS_STRING =
        simpleType(48, XS_URI, "string", XDT_ANY_ATOMIC_TYPE, "string", SchemaComponent.RESTRICTION);

    /**
     *      The xs:normalizedString type (id 43).
     */
    public static final SchemaComponent XS_NORMALIZED_STRING =
        simpleType(43, XS_URI, "normalizedString", XS_STRING, "normalizedString", SchemaComponent.RESTRICTION);

    /**
     *      The xs:token type (id 50).
     */
    public static final SchemaComponent XS_TOKEN =
        simpleType(50, XS_URI, "token", XS_NORMALIZED_STRING, "token", SchemaComponent.RESTRICTION);

    /**
     *      The xs:Name type (id 36).
     */
    public static final SchemaComponent XS_NAME =
        simpleType(36, XS_URI, "Name", XS_TOKEN, "Name", SchemaComponent.RESTRICTION);

    /**
     *      The xs:NCName type (id 37).
     */
    public static final SchemaComponent XS_NCNAME =
        simpleType(37, XS_URI, "NCName", XS_NAME, "NCName", SchemaComponent.RESTRICTION);

    /**
     *      The xs:ENTITY type (id 21).
     */
    public static final SchemaComponent XS_ENTITY =
        simpleType(21, XS_URI, "ENTITY", XS_NCNAME, "ENTITY", SchemaComponent.RESTRICTION);

    /**
     *      The xs:ENTITIES type (id 20).
     */
    public static final SchemaComponent XS_ENTITIES =
        simpleType(20, XS_URI, "ENTITIES", XS_ANY_SIMPLE_TYPE, "ENTITIES", SchemaComponent.LIST);

    /**
     *      The xs:float type (id 22).
     */
    public static final SchemaComponent XS_FLOAT =
        simpleType(22, XS_URI, "float", XDT_ANY_ATOMIC_TYPE, "float", SchemaComponent.RESTRICTION);

    /**
     *      The xs:gDay type (id 23).
     */
    public static final SchemaComponent XS_GDAY =
        simpleType(23, XS_URI, "gDay", XDT_ANY_ATOMIC_TYPE, "gDay", SchemaComponent.RESTRICTION);

    /**
     *      The xs:gMonth type (id 24).
     */
    public static final SchemaComponent XS_GMONTH =
        simpleType(24, XS_URI, "gMonth", XDT_ANY_ATOMIC_TYPE, "gMonth", SchemaComponent.RESTRICTION);

    /**
     *      The xs:gMonthDay type (id 25).
     */
    public static final SchemaComponent XS_GMONTHDAY =
        simpleType(25, XS_URI, "gMonthDay", XDT_ANY_ATOMIC_TYPE, "gMonthDay", SchemaComponent.RESTRICTION);

    /**
     *      The xs:gYear type (id 26).
     */
    public static final SchemaComponent XS_GYEAR =
        simpleType(26, XS_URI, "gYear", XDT_ANY_ATOMIC_TYPE, "gYear", SchemaComponent.RESTRICTION);

    /**
     *      The xs:gYearMonth type (id 27).
     */
    public static final SchemaComponent XS_GYEARMONTH =
        simpleType(27, XS_URI, "gYearMonth", XDT_ANY_ATOMIC_TYPE, "gYearMonth", SchemaComponent.RESTRICTION);

    /**
     *      The xs:hexBinary type (id 28).
     */
    public static final SchemaComponent XS_HEX_BINARY =
        simpleType(28, XS_URI, "hexBinary", XDT_ANY_ATOMIC_TYPE, "hexBinary", SchemaComponent.RESTRICTION);

    /**
     *      The xs:ID type (id 29).
     */
    public static final SchemaComponent XS_ID =
        simpleType(29, XS_URI, "ID", XS_NCNAME, "ID", SchemaComponent.RESTRICTION);

    /**
     *      The xs:IDREF type (id 30).
     */
    public static final SchemaComponent XS_IDREF =
        simpleType(30, XS_URI, "IDREF", XS_NCNAME, "IDREF", SchemaComponent.RESTRICTION);

    /**
     *      The xs:IDREFS type (id 31).
     */
    public static final SchemaComponent XS_IDREFS =
        simpleType(31, XS_URI, "IDREFS", XS_ANY_SIMPLE_TYPE, "IDREFS", SchemaComponent.LIST);

    /**
     *      The xs:language type (id 34).
     */
    public static final SchemaComponent XS_LANGUAGE =
        simpleType(34, XS_URI, "language", XS_TOKEN, "language", SchemaComponent.RESTRICTION);

    /**
     *      The xs:NMTOKEN type (id 39).
     */
    public static final SchemaComponent XS_NMTOKEN =
        simpleType(39, XS_URI, "NMTOKEN", XS_TOKEN, "NMTOKEN", SchemaComponent.RESTRICTION);

    /**
     *      The xs:NMTOKENS type (id 40).
     */
    public static final SchemaComponent XS_NMTOKENS =
        simpleType(40, XS_URI, "NMTOKENS", XS_ANY_SIMPLE_TYPE, "NMTOKENS", SchemaComponent.LIST);

    /**
     *      The xs:nonNegativeInteger type (id 41).
     */
    public static final SchemaComponent XS_NON_NEGATIVE_INTEGER =
        simpleType(41, XS_URI, "nonNegativeInteger", XS_INTEGER, "nonNegativeInteger", SchemaComponent.RESTRICTION);

    /**
     *      The xs:nonPositiveInteger type (id 42).
     */
    public static final SchemaComponent XS_NON_POSITIVE_INTEGER =
        simpleType(42, XS_URI, "nonPositiveInteger", XS_INTEGER, "nonPositiveInteger", SchemaComponent.RESTRICTION);

    /**
     *      The xs:NOTATION type (id 44).
     */
    public static final SchemaComponent XS_NOTATION =
        simpleType(44, XS_URI, "NOTATION", XDT_ANY_ATOMIC_TYPE, "NOTATION", SchemaComponent.RESTRICTION);

    /**
     *      The xs:positiveInteger type (id 45).
     */
    public static final SchemaComponent XS_POSITIVE_INTEGER =
        simpleType(45, XS_URI, "positiveInteger", XS_NON_NEGATIVE_INTEGER, "positiveInteger", SchemaComponent.RESTRICTION);

    /**
     *      The xs:QName type (id 46).
     */
    public static final SchemaComponent XS_QNAME =
        simpleType(46, XS_URI, "QName", XDT_ANY_ATOMIC_TYPE, "QName", SchemaComponent.RESTRICTION);

    /**
     *      The xs:time type (id 49).
     */
    public static final SchemaComponent XS_TIME =
        simpleType(49, XS_URI, "time", XDT_ANY_ATOMIC_TYPE, "time", SchemaComponent.RESTRICTION);

    /**
     *      The xs:unsignedLong type (id 53).
     */
    public static final SchemaComponent XS_UNSIGNED_LONG =
        simpleType(53, XS_URI, "unsignedLong", XS_NON_NEGATIVE_INTEGER, "unsignedLong", SchemaComponent.RESTRICTION);

    /**
     *      The xs:unsignedInt type (id 52).
     */
    public static final SchemaComponent XS_UNSIGNED_INT =
        simpleType(52, XS_URI, "unsignedInt", XS_UNSIGNED_LONG, "unsignedInt", SchemaComponent.RESTRICTION);

    /**
     *      The xs:unsignedShort type (id 54).
     */
    public static final SchemaComponent XS_UNSIGNED_SHORT =
        simpleType(54, XS_URI, "unsignedShort", XS_UNSIGNED_INT, "unsignedShort", SchemaComponent.RESTRICTION);

    /**
     *      The xs:unsignedByte type (id 51).
     */
    public static final SchemaComponent XS_UNSIGNED_BYTE =
        simpleType(51, XS_URI, "unsignedByte", XS_UNSIGNED_SHORT, "unsignedByte", SchemaComponent.RESTRICTION);

    /**
     *      The xdt:yearMonthDuration type (id 55).
     */
    public static final SchemaComponent XDT_YEAR_MONTH_DURATION =
        simpleType(55, XDT_URI, "yearMonthDuration", XS_DURATION, "yearMonthDuration", SchemaComponent.RESTRICTION);

    /**
     *      The xs:restrictedXPath type (id 57).
     */
    public static final SchemaComponent XS_RESTRICTED_XPATH =
        simpleType(57, XS_URI, "restrictedXPath", XS_STRING, "string", SchemaComponent.RESTRICTION);

    /**
     *      The xs:XPath type (id 58).
     */
    public static final SchemaComponent XS_XPATH =
        simpleType(58, XS_URI, "XPath", XS_STRING, "string", SchemaComponent.RESTRICTION);

    /**
     *      The xs:negativeInteger type (id 38).
     */
    public static final SchemaComponent XS_NEGATIVE_INTEGER =
        simpleType(38, XS_URI, "negativeInteger", XS_NON_POSITIVE_INTEGER, "negativeInteger", SchemaComponent.RESTRICTION);

    /**
     * Placed after all constants, so the instance exists only once every table is filled.
     */
    private static final BasicTypes INSTANCE = new BasicTypes();

    private BasicTypes()
    {
    }

    /**
     *      Returns the document of the built-in types.
     *
     *      @return the instance
     */
    public static BasicTypes getInstance()
    {
        return INSTANCE;
    }

    private static SchemaDVFactory createFactory()
    {
        try
        {
            // The extended factory is tried first. If getInstance cannot load it, the unchecked
            // exception leads to the default factory.
            return SchemaDVFactory.getInstance(
                "org.apache.xerces.impl.dv.xs.ExtendedSchemaDVFactoryImpl");
        }
        catch (RuntimeException e)
        {
            // Names this factory lacks get null from getBuiltInType; simpleType handles that case.
            return SchemaDVFactory.getInstance();
        }
    }

    private static SchemaComponent createAnyType()
    {
        // No base, since xs:anyType is the root of the hierarchy. It takes id 1, the id
        // ElementAnnotation falls back to.
        ComplexType anyType = new ComplexType(NAMES.get(XS_URI, new CharString("anyType")), null);
        // setMixed(true) also sets TEXT_ALLOWED.
        anyType.setMixed(true);
        // Processing model 2 is lax, as numbered in ContentModelState.
        anyType.setContentModel(AnyContentModel.getInstance(2));
        anyType.setAttributeModel(AttributeModel.PERMISSIVE);
        register(anyType, 1);
        return anyType;
    }

    private static SchemaComponent simpleType(int id, CharArrayReference uri, String localName,
        SchemaComponent base, String datatype, int derivation)
    {
        // Every built-in simple type allows text and no child elements.
        SchemaComponent type = new SchemaComponent(SchemaComponent.SIMPLE_TYPE,
            NAMES.get(uri, new CharString(localName)), base);
        type.setDerivation(derivation);
        type.setOption(SchemaComponent.TEXT_ALLOWED);
        type.setContentModel(ParticleContentModel.EMPTY);
        XSSimpleType builtIn = DATATYPES.getBuiltInType(datatype);
        // A name the factory does not know validates as anySimpleType. The exception is
        // anyAtomicType, which keeps a null datatype. restrictedXPath and XPath pass "string", so
        // their text validates as xs:string.
        if (builtIn == null && !"anyAtomicType".equals(datatype))
        {
            builtIn = DATATYPES.getBuiltInType("anySimpleType");
        }
        type.setDatatype(builtIn);
        register(type, id);
        return type;
    }

    private static void register(SchemaComponent type, int id)
    {
        // The built-in id serves as both the basic type and the unique id, so for built-ins the
        // two always coincide.
        type.setBasicType(id);
        type.setUniqueId(id);
        // An id of 59 or more throws here during class initialisation.
        COMPONENTS[id] = type;
        TYPES.put(type.getName(), type);
    }

    /**
     *      Returns the name table of the built-in type names.
     *
     *      @see ValidationDocument#getQNameTable()
     */
    public QNameTable getQNameTable()
    {
        return NAMES;
    }

    /**
     *      @see ValidationDocument#initContext(ValidationContext)
     */
    public void initContext(ValidationContext context)
    {
        // The built-in types need no preparation of the context.
    }

    /**
     *      There are no built-in element declarations.
     *
     *      @see ValidationDocument#getElement(QName, SchemaComponent)
     */
    public Element getElement(QName name, SchemaComponent context)
    {
        return null;
    }

    /**
     *      @see ValidationDocument#getType(QName)
     */
    public SchemaComponent getType(QName name)
    {
        // A null name returns null without reaching the map.
        return name != null ? (SchemaComponent) TYPES.get(name) : null;
    }

    /**
     *      There are no built-in attribute declarations.
     *
     *      @see ValidationDocument#getAttribute(QName, SchemaComponent)
     */
    public Attribute getAttribute(QName name, SchemaComponent context)
    {
        return null;
    }

    /**
     *      @see ValidationDocument#getAttributeGroup(QName)
     */
    public AttributeGroup getAttributeGroup(QName name)
    {
        return null;
    }

    /**
     *      @see ValidationDocument#getNotation(CharArrayReference)
     */
    public Notation getNotation(CharArrayReference name)
    {
        return null;
    }

    /**
     *      Only the type classes (3 and 4) have built-in components.
     *
     *      @see ValidationDocument#getAllComponents(int)
     */
    public Map getAllComponents(int classId)
    {
        // Element, attribute and attribute-group requests get an immutable empty map. Any other
        // non-type class id gets null.
        if (classId != SchemaComponent.COMPLEX_TYPE && classId != SchemaComponent.SIMPLE_TYPE)
        {
            return classId == SchemaComponent.ELEMENT || classId == SchemaComponent.ATTRIBUTE ||
                classId == SchemaComponent.ATTRIBUTE_GROUP ? Collections.EMPTY_MAP : null;
        }
        // A fresh map per call, so callers may modify it without touching the built-ins.
        Map result = new HashMap();
        Iterator i = getComponents(classId, true);
        while (i.hasNext())
        {
            SchemaComponent component = (SchemaComponent) i.next();
            result.put(component.getName(), component);
        }
        return result;
    }

    /**
     *      @see ValidationDocument#getComponents(int, boolean)
     */
    public Iterator getComponents(int classId, boolean includedToo)
    {
        List result = new ArrayList();
        // includedToo has no effect here. Results come in id order and skip empty slots.
        for (int i = 0; i < COMPONENT_COUNT; i++)
        {
            if (COMPONENTS[i] != null && COMPONENTS[i].getClassId() == classId)
            {
                result.add(COMPONENTS[i]);
            }
        }
        return result.iterator();
    }

    /**
     *      @see ValidationDocument#get(int)
     */
    public SchemaComponent get(int uniqueId)
    {
        // Negative ids, ids of 59 or more and the unused slots all yield null.
        return (uniqueId >= 0 && uniqueId < COMPONENT_COUNT) ? COMPONENTS[uniqueId] : null;
    }

    /**
     *      Returns the built-in type of a type id.
     *
     *      @param typeId the type id
     *      @return the type, null if the id has none
     */
    public SchemaComponent getBasicType(int typeId)
    {
        return get(typeId);
    }

    /**
     *      @see ValidationDocument#containsErrors()
     */
    public boolean containsErrors()
    {
        return false;
    }

    /**
     *      @see ValidationDocument#getComponentCount()
     */
    public int getComponentCount()
    {
        return COMPONENT_COUNT;
    }

    /**
     *      @see ValidationDocument#getSubstitutions(QName)
     */
    public Iterator getSubstitutions(QName name)
    {
        // getElement never returns a declaration, so there is never a substitution group to list.
        return Collections.EMPTY_LIST.iterator();
    }
}
