/*
 * Converts a Xerces schema model into schema components registered in a CompiledSchema. convert
 * walks the global components one kind at a time. Each converter looks in an identity map first
 * and records a new component there before converting what it refers to, so recursive references
 * end at the component already begun. A named global whose name resolves to a component with a
 * unique id below the count taken at construction is reused, not recreated; only new components
 * become globals. Content models are automata of numbered positions joined by element or wildcard
 * transitions and epsilon edges, except xs:all groups. Annotators, keyed by class id, get the
 * foreign attributes read from a definition's annotations.
 */
package com.drabenix.validation.compiler.schema;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.common.Attributes;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeGroup;
import com.drabenix.validation.AttributeModel;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ComplexType;
import com.drabenix.validation.ContentModel;
import com.drabenix.validation.Element;
import com.drabenix.validation.IdentityConstraint;
import com.drabenix.validation.Notation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.Wildcard;
import com.drabenix.validation.model.AllContentModel;
import com.drabenix.validation.model.ParticleContentModel;

import java.io.StringReader;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.xpath.XPath;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeGroupDefinition;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSIDCDefinition;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSNotationDeclaration;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 *      Turns a Xerces schema model into schema components: types, element
 *      and attribute declarations, attribute groups and notations, with
 *      their content models, attribute models and substitution groups.
 *      Components already defined by the base document are reused.
 */
class ModelConverter
{
    ModelConverter(CompiledSchema schema, XSModel model, QNameTable names,
        ParserContext context, Map annotators)
    {
        m_schema = schema;
        m_model = model;
        m_names = names;
        m_context = context;
        m_annotators = annotators;
        // Unique ids are assigned as base count plus the schema's own list size, so any id below
        // this value belongs to a component that existed before this converter ran; the reuse
        // checks and the global registration rely on that boundary.
        m_baseComponentCount = schema.getComponentCount();
    }

    /**
     *      Converts every global component of the model.
     */
    void convert() throws TLException
    {
        // Converting a component also converts and registers whatever it refers to on first use,
        // so this order decides the order in which unique ids are handed out.
        convertAll(XSConstants.TYPE_DEFINITION);
        convertAll(XSConstants.ELEMENT_DECLARATION);
        convertAll(XSConstants.ATTRIBUTE_DECLARATION);
        convertAll(XSConstants.ATTRIBUTE_GROUP);
        convertAll(XSConstants.NOTATION_DECLARATION);
        // Substitution groups are filled only after all elements exist; element() returns the
        // memoized component for both the head and its members.
        XSNamedMap elements = m_model.getComponents(XSConstants.ELEMENT_DECLARATION);
        for (int i = 0; i < elements.getLength(); i++)
        {
            XSElementDeclaration head = (XSElementDeclaration) elements.item(i);
            XSObjectList members = m_model.getSubstitutionGroup(head);
            // Heads in the XML Schema namespace are skipped, as are elements without members, so
            // no empty group is created.
            if (members != null && members.getLength() > 0 && !isBuiltIn(head))
            {
                Element headElement = element(head);
                for (int j = 0; j < members.getLength(); j++)
                {
                    m_schema.getGroup(headElement).add(element((XSElementDeclaration) members.item(j)));
                }
            }
        }
    }

    private void convertAll(short type) throws TLException
    {
        XSNamedMap map = m_model.getComponents(type);
        for (int i = 0; i < map.getLength(); i++)
        {
            XSObject object = map.item(i);
            // Built-in components come from the base document and are never converted here.
            if (isBuiltIn(object))
            {
                continue;
            }
            SchemaComponent component = null;
            switch (type)
            {
                case XSConstants.TYPE_DEFINITION:
                    component = type((XSTypeDefinition) object);
                    break;
                case XSConstants.ELEMENT_DECLARATION:
                    component = element((XSElementDeclaration) object);
                    break;
                case XSConstants.ATTRIBUTE_DECLARATION:
                    component = attribute((XSAttributeDeclaration) object);
                    break;
                case XSConstants.ATTRIBUTE_GROUP:
                    component = attributeGroup((XSAttributeGroupDefinition) object);
                    break;
                default:
                    component = notation((XSNotationDeclaration) object);
                    break;
            }
            // Reused components have ids below the boundary and are already reachable through the
            // base document's lookups, so only components created by this converter are registered
            // as globals.
            if (component.getUniqueId() >= m_baseComponentCount)
            {
                m_schema.addGlobal(component);
            }
        }
    }

    private static boolean isBuiltIn(XSObject object)
    {
        return XS_URI.equals(object.getNamespace());
    }

    private QName name(XSObject object)
    {
        // Anonymous components have no name and yield null; a missing namespace is passed to the
        // name table as null rather than as a string.
        if (object.getName() == null)
        {
            return null;
        }
        String namespace = object.getNamespace();
        return m_names.get(namespace == null ? null : new CharString(namespace),
            new CharString(object.getName()));
    }

    /**
     *      Registers a new component and runs the annotators on it.
     */
    private void created(XSObject object, SchemaComponent component, XSObjectList annotations)
        throws TLException
    {
        // The mapping is recorded before registration and before any caller sets the base or
        // content, so a type whose content refers back to itself, directly or through an element,
        // gets this same component instead of recursing forever.
        m_converted.put(object, component);
        m_schema.register(component);
        // Annotators are looked up by the boxed class id of the component, so one annotator serves
        // every component of its class.
        ComponentAnnotator annotator =
            (ComponentAnnotator) m_annotators.get(new Integer(component.getClassId()));
        // Without annotations there is nothing to read, and onDefinition is only called when at
        // least one foreign attribute was found.
        if (annotator != null && annotations != null)
        {
            Attributes attributes = foreignAttributes(annotations);
            if (attributes != null)
            {
                annotator.onDefinition(m_names, m_context, component, attributes);
            }
        }
    }

    /**
     *      Reads the attributes of foreign namespaces from the (synthetic)
     *      annotations of a definition.
     */
    private Attributes foreignAttributes(XSObjectList annotations)
    {
        Attributes result = null;
        for (int i = 0; i < annotations.getLength(); i++)
        {
            // Each annotation string is parsed as its own XML document and only the attributes on
            // its root element are read; attributes from several annotations are collected into
            // one Attributes object.
            String text = ((XSAnnotation) annotations.item(i)).getAnnotationString();
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                NamedNodeMap attributes = factory.newDocumentBuilder().parse(
                    new InputSource(new StringReader(text))).getDocumentElement().getAttributes();
                for (int j = 0; j < attributes.getLength(); j++)
                {
                    Node attribute = attributes.item(j);
                    String namespace = attribute.getNamespaceURI();
                    // Unqualified attributes, XML Schema attributes and namespace declarations are
                    // not foreign and are dropped.
                    if (namespace == null || namespace.equals(XS_URI) ||
                        namespace.equals("http://www.w3.org/2000/xmlns/"))
                    {
                        continue;
                    }
                    if (result == null)
                    {
                        result = new Attributes();
                    }
                    result.add(m_names.get(new CharString(namespace),
                        new CharString(attribute.getLocalName())),
                        new CharString(attribute.getNodeValue()));
                }
            }
            catch (Exception e)
            {
                // An annotation that cannot be read carries no attributes.
            }
        }
        return result;
    }

    //
    //  Types.
    //

    private SchemaComponent type(XSTypeDefinition definition) throws TLException
    {
        // A missing type definition stands for xs:anyType.
        if (definition == null)
        {
            return BasicTypes.XS_ANY_TYPE;
        }
        // A definition converted earlier, or one still being converted higher up the call stack,
        // is returned as is.
        SchemaComponent component = (SchemaComponent) m_converted.get(definition);
        if (component != null)
        {
            return component;
        }
        QName name = name(definition);
        // A named global type that already exists with an id below the boundary is reused; getType
        // looks in this schema first and then in the base document, and the id check keeps out
        // types this converter created itself.
        if (name != null && !definition.getAnonymous())
        {
            SchemaComponent existing = m_schema.getType(name);
            if (existing != null && existing.getUniqueId() < m_baseComponentCount)
            {
                m_converted.put(definition, existing);
                return existing;
            }
        }
        // Reached only for an XML Schema namespace type that the base document does not define,
        // which is mapped to the most general built-in type of the same category.
        if (isBuiltIn(definition))
        {
            // A built-in Xerces type unknown to the built-in document.
            return definition.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE ?
                BasicTypes.XS_ANY_SIMPLE_TYPE : BasicTypes.XS_ANY_TYPE;
        }
        if (definition.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE)
        {
            return simpleType((XSSimpleTypeDefinition) definition, name);
        }
        return complexType((XSComplexTypeDefinition) definition, name);
    }

    private SchemaComponent simpleType(XSSimpleTypeDefinition definition, QName name)
        throws TLException
    {
        // Simple types allow text and have the empty particle model; an anonymous definition gets
        // no name even when Xerces reports one.
        SchemaComponent component = new SchemaComponent(SchemaComponent.SIMPLE_TYPE,
            definition.getAnonymous() ? null : name, null);
        created(definition, component, definition.getAnnotations());
        component.setOption(SchemaComponent.TEXT_ALLOWED);
        component.setContentModel(ParticleContentModel.EMPTY);
        component.setDatatype((XSSimpleType) definition);
        // The final flags of the definition become the block flags of the component, translated
        // bit by bit by finals.
        component.setBlock(finals(definition.getFinal()));
        // List and union types both get xs:anySimpleType as their base; only unions convert their
        // member types. Atomic types, the default case, are restrictions of their converted base
        // type.
        switch (definition.getVariety())
        {
            case XSSimpleTypeDefinition.VARIETY_LIST:
                component.setBase(BasicTypes.XS_ANY_SIMPLE_TYPE);
                component.setDerivation(SchemaComponent.LIST);
                break;
            case XSSimpleTypeDefinition.VARIETY_UNION:
                component.setBase(BasicTypes.XS_ANY_SIMPLE_TYPE);
                component.setDerivation(SchemaComponent.UNION);
                XSObjectList members = definition.getMemberTypes();
                SchemaComponent[] memberTypes = new SchemaComponent[members.getLength()];
                for (int i = 0; i < memberTypes.length; i++)
                {
                    memberTypes[i] = type((XSTypeDefinition) members.item(i));
                }
                component.setMemberTypes(memberTypes);
                break;
            default:
                component.setBase(type(definition.getBaseType()));
                component.setDerivation(SchemaComponent.RESTRICTION);
                break;
        }
        return component;
    }

    private SchemaComponent complexType(XSComplexTypeDefinition definition, QName name)
        throws TLException
    {
        // Created with no name for anonymous types, then registered before the base and content
        // are converted so that cycles through the base or content end here.
        ComplexType component = new ComplexType(definition.getAnonymous() ? null : name, null);
        created(definition, component, definition.getAnnotations());
        component.setBase(type(definition.getBaseType()));
        // Any derivation method other than extension is recorded as restriction.
        component.setDerivation(definition.getDerivationMethod() == XSConstants.DERIVATION_EXTENSION ?
            SchemaComponent.EXTENSION : SchemaComponent.RESTRICTION);
        component.setBlock(finals(definition.getProhibitedSubstitutions()));
        if (definition.getAbstract())
        {
            component.setOption(SchemaComponent.ABSTRACT);
        }
        // Simple content stores the converted text type next to an empty particle model;
        // element-only and mixed content both build a model from the particle, differing only in
        // the mixed flag.
        switch (definition.getContentType())
        {
            case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
                component.setSimpleContentType(type(definition.getSimpleType()));
                component.setContentModel(ParticleContentModel.EMPTY);
                break;
            case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
                component.setContentModel(ParticleContentModel.EMPTY);
                break;
            default:
                component.setMixed(definition.getContentType() ==
                    XSComplexTypeDefinition.CONTENTTYPE_MIXED);
                component.setContentModel(contentModel(definition.getParticle()));
                break;
        }
        // The type's string form is passed as the owner of the attribute model.
        component.setAttributeModel(attributeModel(definition.getAttributeUses(),
            definition.getAttributeWildcard(), String.valueOf(component)));
        return component;
    }

    /**
     * Maps Xerces derivation bits to component flags one by one; for example extension plus
     * restriction gives EXTENSION | RESTRICTION. Any other Xerces bit, such as list or union, is
     * dropped.
     */
    private static int finals(short flags)
    {
        int result = 0;
        if ((flags & XSConstants.DERIVATION_EXTENSION) != 0)
        {
            result |= SchemaComponent.EXTENSION;
        }
        if ((flags & XSConstants.DERIVATION_RESTRICTION) != 0)
        {
            result |= SchemaComponent.RESTRICTION;
        }
        if ((flags & XSConstants.DERIVATION_SUBSTITUTION) != 0)
        {
            result |= SchemaComponent.SUBSTITUTION;
        }
        return result;
    }

    //
    //  Content models.
    //

    private ContentModel contentModel(XSParticle particle) throws TLException
    {
        // A missing particle means no child elements.
        if (particle == null)
        {
            return ParticleContentModel.EMPTY;
        }
        XSTerm term = particle.getTerm();
        // An xs:all group becomes an AllContentModel that is optional when the group's minOccurs
        // is 0; each member counts as required when its own minOccurs is above 0. Members are cast
        // straight to element declarations.
        if (term instanceof XSModelGroup &&
            ((XSModelGroup) term).getCompositor() == XSModelGroup.COMPOSITOR_ALL)
        {
            AllContentModel model = new AllContentModel(particle.getMinOccurs() == 0);
            XSObjectList particles = ((XSModelGroup) term).getParticles();
            for (int i = 0; i < particles.getLength(); i++)
            {
                XSParticle member = (XSParticle) particles.item(i);
                model.add(element((XSElementDeclaration) member.getTerm()),
                    member.getMinOccurs() > 0);
            }
            return model;
        }
        ParticleContentModel model = new ParticleContentModel();
        // The automaton starts at position 0; the position reached after the whole particle is
        // marked final.
        int end = particle(model, particle, 0);
        model.setFinal(end);
        return model;
    }

    /**
     *      Adds the automaton of a particle from a position.
     *
     *      @return the position reached at its end
     */
    private int particle(ParticleContentModel model, XSParticle particle, int from)
        throws TLException
    {
        // Bounds are clipped so that large counts do not expand into huge automata: minOccurs over
        // 64 becomes 64 and maxOccurs over 64 is treated as unbounded. In the unbounded case
        // maxOccurs is set but not used.
        int minOccurs = Math.min(particle.getMinOccurs(), MAX_EXPANDED);
        boolean isUnbounded = particle.getMaxOccursUnbounded() ||
            particle.getMaxOccurs() > MAX_EXPANDED;
        int maxOccurs = isUnbounded ? minOccurs : particle.getMaxOccurs();
        int current = from;
        // The required occurrences are chained one after another, each call to term adding fresh
        // positions for the same term.
        for (int i = 0; i < minOccurs; i++)
        {
            current = term(model, particle.getTerm(), current);
        }
        // Unbounded: the loop position is reached after the required copies, and one more copy
        // runs from the loop back into it. With minOccurs 1 the loop is reached after one, two or
        // more occurrences; with minOccurs 0 it is reached directly from the start.
        if (isUnbounded)
        {
            int loop = model.newPosition();
            model.addEpsilon(current, loop);
            int end = term(model, particle.getTerm(), loop);
            model.addEpsilon(end, loop);
            return loop;
        }
        // Bounded: every position from the last required copy onward gets an epsilon edge to a
        // shared end. With minOccurs 2 and maxOccurs 3, two chained copies lead to the end and a
        // third optional copy also leads there, so two or three occurrences are accepted.
        int end = model.newPosition();
        model.addEpsilon(current, end);
        for (int i = minOccurs; i < maxOccurs; i++)
        {
            current = term(model, particle.getTerm(), current);
            model.addEpsilon(current, end);
        }
        return end;
    }

    private int term(ParticleContentModel model, XSTerm term, int from) throws TLException
    {
        // Every term gets a new target position, even when the term is a group whose own particles
        // end elsewhere.
        int to = model.newPosition();
        if (term instanceof XSElementDeclaration)
        {
            XSElementDeclaration declaration = (XSElementDeclaration) term;
            // Abstract elements cannot appear themselves and get no transition, but their
            // substitution group members still do.
            if (!declaration.getAbstract())
            {
                model.addTransition(from, element(declaration), to);
            }
            // Only global declarations can head a substitution group; every non-abstract member
            // adds a transition over the same two positions, so any of them matches here.
            if (declaration.getScope() == XSConstants.SCOPE_GLOBAL)
            {
                XSObjectList members = m_model.getSubstitutionGroup(declaration);
                for (int i = 0; members != null && i < members.getLength(); i++)
                {
                    XSElementDeclaration member = (XSElementDeclaration) members.item(i);
                    if (!member.getAbstract())
                    {
                        model.addTransition(from, element(member), to);
                    }
                }
            }
        }
        else if (term instanceof XSWildcard)
        {
            model.addTransition(from, wildcard((XSWildcard) term), to);
        }
        else
        {
            XSModelGroup group = (XSModelGroup) term;
            XSObjectList particles = group.getParticles();
            // Choice: each branch gets its own start position reached by epsilon from the shared
            // source, and its end leads by epsilon to the shared target. An empty choice adds no
            // path to the target.
            if (group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE)
            {
                for (int i = 0; i < particles.getLength(); i++)
                {
                    int start = model.newPosition();
                    model.addEpsilon(from, start);
                    model.addEpsilon(particle(model, (XSParticle) particles.item(i), start), to);
                }
            }
            else
            {
                // Sequence: particles are chained through their end positions; an empty sequence
                // reduces to one epsilon edge from source to target.
                int current = from;
                for (int i = 0; i < particles.getLength(); i++)
                {
                    current = particle(model, (XSParticle) particles.item(i), current);
                }
                model.addEpsilon(current, to);
            }
        }
        return to;
    }

    private static Wildcard wildcard(XSWildcard wildcard)
    {
        // Only any and not are matched directly; every other constraint type is treated as a
        // namespace list.
        int constraint;
        switch (wildcard.getConstraintType())
        {
            case XSWildcard.NSCONSTRAINT_ANY:
                constraint = Wildcard.ANY;
                break;
            case XSWildcard.NSCONSTRAINT_NOT:
                constraint = Wildcard.NOT;
                break;
            default:
                constraint = Wildcard.LIST;
                break;
        }
        StringList list = wildcard.getNsConstraintList();
        // A wildcard without a namespace list gets an empty array; the entries are copied as
        // Xerces gives them.
        String[] namespaces = new String[list != null ? list.getLength() : 0];
        for (int i = 0; i < namespaces.length; i++)
        {
            namespaces[i] = list.item(i);
        }
        int processingModel;
        // Skip maps to 1 and lax to 2; strict and any other value map to 0.
        switch (wildcard.getProcessContents())
        {
            case XSWildcard.PC_SKIP:
                processingModel = 1;
                break;
            case XSWildcard.PC_LAX:
                processingModel = 2;
                break;
            default:
                processingModel = 0;
                break;
        }
        return new Wildcard(constraint, namespaces, processingModel);
    }

    //
    //  Declarations.
    //

    private Element element(XSElementDeclaration declaration) throws TLException
    {
        // A declaration converted earlier or currently being converted is returned directly.
        Element element = (Element) m_converted.get(declaration);
        if (element != null)
        {
            return element;
        }
        QName name = name(declaration);
        boolean isGlobal = declaration.getScope() == XSConstants.SCOPE_GLOBAL;
        if (isGlobal)
        {
            // With a null context the lookup skips local declarations and finds globals of this
            // schema or the base; only a base component, with an id below the boundary, is reused.
            Element existing = m_schema.getElement(name, null);
            if (existing != null && existing.getUniqueId() < m_baseComponentCount)
            {
                m_converted.put(declaration, existing);
                return existing;
            }
        }
        element = new Element(name);
        // Registered before the type is converted, so a type whose content refers back to this
        // element finds it in the map.
        created(declaration, element, declaration.getAnnotations());
        element.setGlobal(isGlobal);
        element.setIsNillable(declaration.getNillable());
        element.setBlock(finals(declaration.getDisallowedSubstitutions()));
        if (declaration.getAbstract())
        {
            element.setOption(SchemaComponent.ABSTRACT);
        }
        // The default or fixed value is stored in normalized form, and only when Xerces supplies a
        // value.
        if (declaration.getConstraintType() != XSConstants.VC_NONE &&
            declaration.getValueConstraintValue() != null)
        {
            element.setValueConstraint(new CharString(
                declaration.getValueConstraintValue().getNormalizedValue()),
                declaration.getConstraintType() == XSConstants.VC_FIXED);
        }
        XSNamedMap constraints = declaration.getIdentityConstraints();
        for (int i = 0; constraints != null && i < constraints.getLength(); i++)
        {
            IdentityConstraint constraint = identityConstraint((XSIDCDefinition) constraints.item(i));
            // Constraints that identityConstraint cannot convert come back as null and are left
            // out.
            if (constraint != null)
            {
                element.addConstraint(constraint);
            }
        }
        // The element's type is stored as its base component, which CompiledSchema uses to find
        // the locals of an element context.
        element.setBase(type(declaration.getTypeDefinition()));
        // Local declarations are filed under their enclosing complex type, so
        // CompiledSchema.getElement finds them from that type or from types derived from it.
        if (!isGlobal && declaration.getEnclosingCTDefinition() != null)
        {
            m_schema.addLocal(type(declaration.getEnclosingCTDefinition()), element);
        }
        if (declaration.getSubstitutionGroupAffiliation() != null)
        {
            // The head is converted on demand; since it is global, it may be reused from the base
            // document.
            element.setSubstitutionGroupHead(element(declaration.getSubstitutionGroupAffiliation()));
        }
        return element;
    }

    /**
     *      Converts an identity constraint, with its selector and field paths
     *      as parsed by the schema loader.
     */
    private IdentityConstraint identityConstraint(XSIDCDefinition definition)
    {
        // Only the Xerces implementation class exposes the parsed selector and field paths; other
        // definitions yield null.
        if (!(definition instanceof org.apache.xerces.impl.xs.identity.IdentityConstraint))
        {
            return null;
        }
        org.apache.xerces.impl.xs.identity.IdentityConstraint constraint =
            (org.apache.xerces.impl.xs.identity.IdentityConstraint) definition;
        IdentityConstraint.Path[] selector = paths(constraint.getSelector().getXPath());
        IdentityConstraint.Path[][] fields = new IdentityConstraint.Path[constraint.getFieldCount()][];
        for (int i = 0; i < fields.length; i++)
        {
            fields[i] = paths(constraint.getFieldAt(i).getXPath());
        }
        // Key and keyref are mapped by name; every other category is treated as unique.
        int category = definition.getCategory() == XSIDCDefinition.IC_KEY ? IdentityConstraint.KEY :
            definition.getCategory() == XSIDCDefinition.IC_KEYREF ? IdentityConstraint.KEYREF :
            IdentityConstraint.UNIQUE;
        // Only keyrefs carry the name of the key they refer to; other constraints pass null.
        return new IdentityConstraint(name(definition), category, selector, fields,
            definition.getRefKey() != null ? name(definition.getRefKey()) : null);
    }

    private static IdentityConstraint.Path[] paths(XPath xpath)
    {
        // Each alternative of a union path such as a|b becomes its own Path.
        XPath.LocationPath[] locationPaths = xpath.getLocationPaths();
        IdentityConstraint.Path[] paths = new IdentityConstraint.Path[locationPaths.length];
        for (int i = 0; i < paths.length; i++)
        {
            XPath.Step[] steps = locationPaths[i].steps;
            boolean isDescendant = false;
            boolean hasAttribute = false;
            java.util.List namespaces = new java.util.ArrayList();
            java.util.List localNames = new java.util.ArrayList();
            java.util.List anyNamespace = new java.util.ArrayList();
            for (int j = 0; j < steps.length; j++)
            {
                XPath.Step step = steps[j];
                // A descendant step only sets the flag and adds no entry; self steps are skipped
                // entirely.
                if (step.axis.type == XPath.Axis.DESCENDANT)
                {
                    isDescendant = true;
                    continue;
                }
                if (step.axis.type == XPath.Axis.SELF)
                {
                    continue;
                }
                // Overwritten at each step, so only the last recorded step decides whether the
                // path ends at an attribute.
                hasAttribute = step.axis.type == XPath.Axis.ATTRIBUTE;
                XPath.NodeTest test = step.nodeTest;
                boolean isQName = test.type == XPath.NodeTest.QNAME;
                // The three lists stay parallel, one entry per recorded step. A prefixed wildcard
                // like p:* records the namespace with a null local name and no any flag, while *
                // and node() set the any flag.
                namespaces.add(test.name != null ? test.name.uri : null);
                localNames.add(isQName ? test.name.localpart : null);
                anyNamespace.add(test.type == XPath.NodeTest.WILDCARD ||
                    test.type == XPath.NodeTest.NODE ? Boolean.TRUE : Boolean.FALSE);
            }
            boolean[] any = new boolean[anyNamespace.size()];
            for (int j = 0; j < any.length; j++)
            {
                any[j] = ((Boolean) anyNamespace.get(j)).booleanValue();
            }
            paths[i] = new IdentityConstraint.Path(isDescendant,
                (String[]) namespaces.toArray(new String[namespaces.size()]),
                (String[]) localNames.toArray(new String[localNames.size()]), any, hasAttribute);
        }
        return paths;
    }

    private Attribute attribute(XSAttributeDeclaration declaration) throws TLException
    {
        // Repeated references to the same declaration return the component made on the first one.
        Attribute attribute = (Attribute) m_converted.get(declaration);
        if (attribute != null)
        {
            return attribute;
        }
        QName name = name(declaration);
        if (declaration.getScope() == XSConstants.SCOPE_GLOBAL)
        {
            // Same reuse rule as for elements: only a global declaration from before this
            // converter ran is taken over.
            Attribute existing = m_schema.getAttribute(name, null);
            if (existing != null && existing.getUniqueId() < m_baseComponentCount)
            {
                m_converted.put(declaration, existing);
                return existing;
            }
        }
        attribute = new Attribute(name);
        // Registered before its type is converted, like the other converters.
        created(declaration, attribute, declaration.getAnnotations());
        attribute.setBase(type(declaration.getTypeDefinition()));
        if (declaration.getConstraintType() != XSConstants.VC_NONE &&
            declaration.getValueConstraintValue() != null)
        {
            attribute.setValueConstraint(new CharString(
                declaration.getValueConstraintValue().getNormalizedValue()),
                declaration.getConstraintType() == XSConstants.VC_FIXED);
        }
        return attribute;
    }

    private AttributeModel attributeModel(XSObjectList uses, XSWildcard wildcard, String owner)
        throws TLException
    {
        // The owner text is attached to the model; the wildcard, if present, is converted once for
        // the whole model.
        AttributeModel model = new AttributeModel(wildcard != null ? wildcard(wildcard) : null);
        model.setOwner(owner);
        for (int i = 0; uses != null && i < uses.getLength(); i++)
        {
            XSAttributeUse use = (XSAttributeUse) uses.item(i);
            Attribute declaration = attribute(use.getAttrDeclaration());
            XSObjectList annotations = use.getAnnotations();
            // Annotations on a use only count when they belong to a use of a global declaration
            // and an attribute annotator is registered.
            boolean hasOwnAnnotations = annotations != null && annotations.getLength() > 0 &&
                use.getAttrDeclaration().getScope() == XSConstants.SCOPE_GLOBAL &&
                m_annotators.get(new Integer(SchemaComponent.ATTRIBUTE)) != null;
            // A use with its own value constraint or counted annotations gets a separate
            // Attribute, so the shared global declaration is not changed by what one use says.
            if ((use.getConstraintType() != XSConstants.VC_NONE &&
                use.getValueConstraintValue() != null) || hasOwnAnnotations)
            {
                // The use has its own value constraint or annotations, so it
                // gets its own declaration.
                Attribute local = new Attribute(declaration.getName(), declaration.getBase());
                // The use itself is the key in the conversion map, and the copy gets its own
                // unique id and its own annotator call.
                created(use, local, annotations);
                if (use.getConstraintType() != XSConstants.VC_NONE &&
                    use.getValueConstraintValue() != null)
                {
                    local.setValueConstraint(new CharString(
                        use.getValueConstraintValue().getNormalizedValue()),
                        use.getConstraintType() == XSConstants.VC_FIXED);
                }
                else
                {
                    // Without a value constraint on the use, the copy inherits the declaration's
                    // default or fixed value unchanged.
                    local.setValueConstraint(declaration.getValueConstraint(), declaration.isFixed());
                }
                declaration = local;
            }
            model.addUse(declaration, use.getRequired());
        }
        return model;
    }

    private SchemaComponent attributeGroup(XSAttributeGroupDefinition definition)
        throws TLException
    {
        // Attribute groups are only reached from convertAll, so no memo lookup is made here.
        AttributeGroup group = new AttributeGroup(name(definition), null);
        created(definition, group, definition.getAnnotations());
        group.setAttributeModel(attributeModel(definition.getAttributeUses(),
            definition.getAttributeWildcard(), String.valueOf(group)));
        return group;
    }

    private SchemaComponent notation(XSNotationDeclaration declaration) throws TLException
    {
        Notation notation = new Notation(name(declaration),
            declaration.getPublicId() != null ? new CharString(declaration.getPublicId()) : null,
            declaration.getSystemId() != null ? new CharString(declaration.getSystemId()) : null);
        XSObjectList annotations = null;
        // Passing null annotations means created never calls an annotator for notations.
        created(declaration, notation, annotations);
        return notation;
    }

    /**
     * Used both to recognize built-in components and to drop XML Schema attributes from
     * annotations.
     */
    private static final String XS_URI = "http://www.w3.org/2001/XMLSchema";

    /**
     * Occurrence bounds above this are not expanded: a larger maxOccurs
     * counts as unbounded and a larger minOccurs as this value.
     */
    private static final int MAX_EXPANDED = 64;

    private final CompiledSchema m_schema;
    private final XSModel m_model;
    private final QNameTable m_names;
    private final ParserContext m_context;
    private final Map m_annotators;
    /**
     * Keys are Xerces objects compared by identity, including attribute uses, mapped to the
     * components made or reused for them.
     */
    private final Map m_converted = new IdentityHashMap();
    private final int m_baseComponentCount;
}
