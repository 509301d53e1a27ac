package com.drabenix.validation.compiler.schema;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeGroup;
import com.drabenix.validation.Element;
import com.drabenix.validation.Notation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SubstitutionGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *      The validation document of compiled schemas or DTDs. It builds on another
 *      document (the built-in types, or WSDL types): names not defined here
 *      are looked up there, and the unique ids of its own components follow
 *      those of the base.
 */
public class CompiledSchema implements ValidationDocument
{
    /**
     *      Constructs an empty document.
     *
     *      @param base the document to build on
     *      @param names the name table of the component names
     *      @param containsErrors whether the compilation reported errors
     */
    public CompiledSchema(ValidationDocument base, QNameTable names, boolean containsErrors)
    {
        m_base = base;
        m_names = names;
        m_containsErrors = containsErrors;
    }

    /**
     *      Registers a component and assigns its unique id.
     *
     *      @param component the component
     */
    public void register(SchemaComponent component)
    {
        // Ids follow the base's ids, so get() maps an id back by subtracting the base count. With
        // 40 base components, the third one registered here gets id 42. The base's count must not
        // change afterwards, or the ids would overlap.
        component.setUniqueId(m_base.getComponentCount() + m_components.size());
        m_components.add(component);
    }

    /**
     *      Registers a global component under its name.
     *
     *      @param component the component, already registered
     */
    public void addGlobal(SchemaComponent component)
    {
        // Components whose class has no map, and nameless components, are not added. A second
        // component with the same name replaces the first.
        Map map = globals(component.getClassId());
        if (map != null && component.getName() != null)
        {
            map.put(component.getName(), component);
        }
    }

    /**
     *      Registers a local element declaration under the type that encloses
     *      it.
     *
     *      @param type the enclosing complex type
     *      @param element the declaration
     */
    void addLocal(SchemaComponent type, Element element)
    {
        Map locals = (Map) m_locals.get(type);
        if (locals == null)
        {
            locals = new HashMap();
            m_locals.put(type, locals);
        }
        // A later local declaration with the same name replaces the earlier one.
        locals.put(element.getName(), element);
    }

    /**
     *      Returns the type of a context component: the type of an element
     *      declaration, or the component itself.
     */
    private static SchemaComponent enclosingType(SchemaComponent context)
    {
        return context != null && context.getClassId() == SchemaComponent.ELEMENT ?
            context.getBase() : context;
    }

    /**
     *      Returns the substitution group of a head, created on demand.
     */
    SubstitutionGroup getGroup(Element head)
    {
        SubstitutionGroup group = (SubstitutionGroup) m_groups.get(head.getName());
        if (group == null)
        {
            group = new SubstitutionGroup(head);
            m_groups.put(head.getName(), group);
        }
        return group;
    }

    private Map globals(int classId)
    {
        switch (classId)
        {
            case SchemaComponent.ELEMENT:
                return m_elements;
            case SchemaComponent.ATTRIBUTE:
                return m_attributes;
            // Simple and complex types share one map, so callers filter by class id.
            case SchemaComponent.COMPLEX_TYPE:
            case SchemaComponent.SIMPLE_TYPE:
                return m_types;
            case SchemaComponent.ATTRIBUTE_GROUP:
                return m_attributeGroups;
            case SchemaComponent.NOTATION:
                return m_notations;
            default:
                return null;
        }
    }

    /**
     *      @see ValidationDocument#initContext(ValidationContext)
     */
    public void initContext(ValidationContext context)
    {
        m_base.initContext(context);
    }

    /**
     *      @see ValidationDocument#getElement(QName, SchemaComponent)
     */
    public Element getElement(QName name, SchemaComponent context)
    {
        // A local declaration of the context's type, or of a type it derives from.
        for (SchemaComponent type = enclosingType(context); type != null; type = type.getBase())
        {
            Map locals = (Map) m_locals.get(type);
            if (locals != null && locals.containsKey(name))
            {
                return (Element) locals.get(name);
            }
        }
        Element element = (Element) m_elements.get(name);
        // Globals here hide the base's globals of the same name. The base still gets the original
        // context.
        return element != null ? element : m_base.getElement(name, context);
    }

    /**
     *      @see ValidationDocument#getType(QName)
     */
    public SchemaComponent getType(QName name)
    {
        SchemaComponent type = (SchemaComponent) m_types.get(name);
        return type != null ? type : m_base.getType(name);
    }

    /**
     *      @see ValidationDocument#getAttribute(QName, SchemaComponent)
     */
    public Attribute getAttribute(QName name, SchemaComponent context)
    {
        // The context is not used here; only globals are looked up before the base is asked.
        Attribute attribute = (Attribute) m_attributes.get(name);
        return attribute != null ? attribute : m_base.getAttribute(name, context);
    }

    /**
     *      @see ValidationDocument#getAttributeGroup(QName)
     */
    public AttributeGroup getAttributeGroup(QName name)
    {
        AttributeGroup group = (AttributeGroup) m_attributeGroups.get(name);
        return group != null ? group : m_base.getAttributeGroup(name);
    }

    /**
     *      @see ValidationDocument#getNotation(CharArrayReference)
     */
    public Notation getNotation(CharArrayReference name)
    {
        Iterator i = m_notations.values().iterator();
        while (i.hasNext())
        {
            Notation notation = (Notation) i.next();
            // A notation matches by its local name or by its full name string.
            if (notation.getName().getLocalName().equals((CharSequence) name) ||
                notation.getName().toString().equals(name.toString()))
            {
                return notation;
            }
        }
        return m_base.getNotation(name);
    }

    /**
     *      @see ValidationDocument#getAllComponents(int)
     */
    public Map getAllComponents(int classId)
    {
        Map own = globals(classId);
        // An unknown class gives null, even if the base would know it.
        if (own == null)
        {
            return null;
        }
        Map result = new HashMap();
        Map inherited = m_base.getAllComponents(classId);
        if (inherited != null)
        {
            // Own components are put after inherited ones, so they win on equal names.
            result.putAll(inherited);
        }
        Iterator i = own.values().iterator();
        while (i.hasNext())
        {
            SchemaComponent component = (SchemaComponent) i.next();
            if (component.getClassId() == classId)
            {
                result.put(component.getName(), component);
            }
        }
        return result;
    }

    /**
     *      @see ValidationDocument#getComponents(int, boolean)
     */
    public Iterator getComponents(int classId, boolean includedToo)
    {
        List result = new ArrayList();
        if (includedToo)
        {
            // The base's components come first when includedToo is set. Otherwise only this
            // document's own components are returned.
            Iterator i = m_base.getComponents(classId, true);
            while (i.hasNext())
            {
                result.add(i.next());
            }
        }
        Map own = globals(classId);
        if (own != null)
        {
            Iterator i = own.values().iterator();
            while (i.hasNext())
            {
                SchemaComponent component = (SchemaComponent) i.next();
                if (component.getClassId() == classId)
                {
                    result.add(component);
                }
            }
        }
        return result.iterator();
    }

    /**
     *      @see ValidationDocument#get(int)
     */
    public SchemaComponent get(int uniqueId)
    {
        int baseCount = m_base.getComponentCount();
        // Ids below the base count, negative ones included, go to the base. Ids past this
        // document's count give null.
        if (uniqueId < baseCount)
        {
            return m_base.get(uniqueId);
        }
        int index = uniqueId - baseCount;
        return index < m_components.size() ? (SchemaComponent) m_components.get(index) : null;
    }

    /**
     *      @see ValidationDocument#getQNameTable()
     */
    public QNameTable getQNameTable()
    {
        return m_names;
    }

    /**
     *      @see ValidationDocument#containsErrors()
     */
    public boolean containsErrors()
    {
        return m_containsErrors || m_base.containsErrors();
    }

    /**
     *      @see ValidationDocument#getComponentCount()
     */
    public int getComponentCount()
    {
        return m_base.getComponentCount() + m_components.size();
    }

    /**
     *      @see ValidationDocument#getSubstitutions(QName)
     */
    public Iterator getSubstitutions(QName name)
    {
        SubstitutionGroup group = (SubstitutionGroup) m_groups.get(name);
        // A group here hides the base's group for the same head; the two are not merged.
        return group != null ? group.iterator() : m_base.getSubstitutions(name);
    }

    private final ValidationDocument m_base;
    private final QNameTable m_names;
    private final boolean m_containsErrors;
    private final List m_components = new ArrayList();
    private final Map m_elements = new HashMap();
    private final Map m_attributes = new HashMap();
    private final Map m_types = new HashMap();
    private final Map m_attributeGroups = new HashMap();
    private final Map m_notations = new HashMap();
    private final Map m_groups = new HashMap();
    private final Map m_locals = new HashMap();
}
