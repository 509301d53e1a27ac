package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.ValidationConstraint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *      The attribute uses of a complex type and its attribute wildcard. The
 *      attributes seen on an element are recorded in a bit vector by the index
 *      of their use, so required uses can be checked at the end.
 */
public class AttributeModel
{
    /**
     *      A model that admits any attribute, validated laxly.
     */
    public static final AttributeModel PERMISSIVE =
        new AttributeModel(new Wildcard(Wildcard.ANY, null, 2));

    /**
     *      Constructs an attribute model.
     *
     *      @param wildcard the attribute wildcard, null if none
     */
    public AttributeModel(Wildcard wildcard)
    {
        m_wildcard = wildcard;
    }

    /**
     *      Adds an attribute use.
     *
     *      @param attribute the attribute declaration, holding the value
     *             constraint of the use
     *      @param isRequired whether the use is required
     */
    public void addUse(Attribute attribute, boolean isRequired)
    {
        // The index is the use's position in m_uses and m_required, and the bit it sets in the
        // existence vector. A second use with an equal name replaces the map entry, so only the
        // later use is found by name. Both stay in the lists, and checkIsComplete checks both.
        m_indexes.put(attribute.getName(), new Integer(m_uses.size()));
        m_uses.add(attribute);
        m_required.add(isRequired ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     *      Returns the number of attribute uses.
     *
     *      @return the number of uses
     */
    public int getUseCount()
    {
        return m_uses.size();
    }

    /**
     *      Returns an attribute use.
     *
     *      @param index the index of the use
     *      @return its declaration
     */
    public Attribute getUse(int index)
    {
        return (Attribute) m_uses.get(index);
    }

    /**
     *      Returns the declaration that applies to an attribute name.
     *
     *      @param document the document holding global declarations
     *      @param name the attribute name
     *      @param existence records the use found, may be null
     *      @return the declaration, null when none applies
     */
    private SchemaComponent find(ValidationContext context, ValidationDocument document,
        QName name, BitVector existence, int[] processingModel) throws TLException
    {
        // The lookup goes through QName.equals and hashCode, so interned and uninterned names with
        // the same parts find the same use.
        Integer index = (Integer) m_indexes.get(name);
        if (index != null)
        {
            if (existence != null)
            {
                existence.set(index.intValue());
            }
            processingModel[0] = 0;
            return (SchemaComponent) m_uses.get(index.intValue());
        }
        // The wildcard is consulted only for a name with no use, and it tests only the namespace.
        if (m_wildcard != null && m_wildcard.allows(name.getNamespaceURI()))
        {
            processingModel[0] = m_wildcard.getProcessingModel();
            // Model 1 accepts the attribute with no declaration and without looking up a global
            // one.
            if (processingModel[0] == 1)
            {
                return null;
            }
            SchemaComponent global = document != null ? document.getAttribute(name, null) : null;
            // Under model 0 a missing global declaration is an error; under the other models the
            // attribute passes undeclared.
            if (global == null && processingModel[0] == 0)
            {
                context.error(ValidationConstraint.unknownAttribute(name.toString(),
                    m_owner));
            }
            return global;
        }
        // -1 marks a name that neither a use nor the wildcard admits, and the callers then reject
        // it.
        processingModel[0] = -1;
        context.error(ValidationConstraint.unknownAttribute(name.toString(), m_owner));
        return null;
    }

    /**
     *      Validates an attribute and annotates it with its type. An
     *      attribute without a declaration is annotated xdt:untypedAtomic.
     *
     *      @param context reports errors
     *      @param document the document holding global declarations
     *      @param name the attribute name
     *      @param value the attribute value
     *      @param existence records the use found
     *      @param annotation receives the type
     *      @return whether the attribute is valid
     *      @throws TLException if the context rejects an error
     */
    public boolean validate(ValidationContext context, ValidationDocument document, QName name,
        CharArrayReference value, BitVector existence, TypeAnnotation annotation)
        throws TLException
    {
        // The one-element array lets find return the processing model alongside the declaration.
        int[] processingModel = new int[1];
        SchemaComponent declaration = find(context, document, name, existence, processingModel);
        if (declaration == null)
        {
            if (annotation != null)
            {
                annotation.setSchemaType(BasicTypes.XDT_UNTYPED_ATOMIC);
            }
            // An undeclared attribute is valid only for a model above 0; for 0 and -1, find has
            // already reported the error.
            return processingModel[0] > 0;
        }
        return declaration.validateSemantics(context, value, annotation);
    }

    /**
     *      Checks an attribute whose value is not known yet and annotates it
     *      with its declared type.
     *
     *      @param context reports errors
     *      @param document the document holding global declarations
     *      @param name the attribute name
     *      @param existence records the use found
     *      @param annotation receives the type
     *      @return whether the attribute is allowed
     *      @throws TLException if the context rejects an error
     */
    public boolean validateNoValue(ValidationContext context, ValidationDocument document,
        QName name, BitVector existence, TypeAnnotation annotation) throws TLException
    {
        int[] processingModel = new int[1];
        SchemaComponent declaration = find(context, document, name, existence, processingModel);
        if (annotation != null)
        {
            // A declared attribute without a type gets xs:anySimpleType; an undeclared one gets
            // xdt:untypedAtomic.
            SchemaComponent type = declaration != null ? declaration.getBase() : null;
            annotation.setSchemaType(type != null ? type :
                (declaration != null ? BasicTypes.XS_ANY_SIMPLE_TYPE : BasicTypes.XDT_UNTYPED_ATOMIC));
        }
        return declaration != null || processingModel[0] > 0;
    }

    /**
     *      Checks that every required attribute was seen.
     *
     *      @param context reports errors
     *      @param existence the uses seen
     *      @return whether all required attributes are present
     *      @throws TLException if the context rejects an error
     */
    public boolean checkIsComplete(ValidationContext context, BitVector existence)
        throws TLException
    {
        boolean isComplete = true;
        for (int i = 0; i < m_uses.size(); i++)
        {
            // The identity test against Boolean.TRUE holds because addUse stores only the two
            // Boolean constants. The existence bits must come from this model's indexes.
            if (m_required.get(i) == Boolean.TRUE && !existence.test(i))
            {
                isComplete = false;
                // Every missing required attribute is reported, not just the first.
                context.error(ValidationConstraint.missingAttribute(
                    ((Attribute) m_uses.get(i)).getName().toString()));
            }
        }
        return isComplete;
    }

    /**
     *      Sets the description of the owner used in error messages.
     *
     *      @param owner the owner
     */
    public void setOwner(String owner)
    {
        m_owner = owner;
    }

    private final Wildcard m_wildcard;
    private final List m_uses = new ArrayList();
    private final List m_required = new ArrayList();
    private final Map m_indexes = new HashMap();
    private String m_owner = "";
}
