package com.drabenix.validation;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

import java.util.Iterator;
import java.util.Map;

/**
 *      A compiled set of schema components: the built-in types, plus those
 *      of the schemas compiled together. Components are found by name or by
 *      their unique id; ids are dense from 0 to the component count.
 */
public interface ValidationDocument
{
    /**
     *      Prepares a validation context for this document.
     *
     *      @param context the context
     */
    public void initContext(ValidationContext context);

    /**
     *      Returns an element declaration.
     *
     *      @param name the element name
     *      @param context the enclosing component for a local declaration,
     *             null for a global one
     *      @return the declaration, null if none
     */
    public Element getElement(QName name, SchemaComponent context);

    /**
     *      Returns a global type definition.
     *
     *      @param name the type name
     *      @return the type, null if none
     */
    public SchemaComponent getType(QName name);

    /**
     *      Returns an attribute declaration.
     *
     *      @param name the attribute name
     *      @param context the enclosing component, null for a global one
     *      @return the declaration, null if none
     */
    public Attribute getAttribute(QName name, SchemaComponent context);

    /**
     *      Returns an attribute group.
     *
     *      @param name the group name
     *      @return the group, null if none
     */
    public AttributeGroup getAttributeGroup(QName name);

    /**
     *      Returns a notation.
     *
     *      @param name the notation name
     *      @return the notation, null if none
     */
    public Notation getNotation(CharArrayReference name);

    /**
     *      Returns the global components of one class by name.
     *
     *      @param classId the class id
     *      @return a map of names to components, null for an unknown class
     */
    public Map getAllComponents(int classId);

    /**
     *      Returns the global components of one class.
     *
     *      @param classId the class id
     *      @param includedToo whether components of the documents this one
     *             builds on are included
     *      @return an iterator over the components
     */
    public Iterator getComponents(int classId, boolean includedToo);

    /**
     *      Returns a component by unique id.
     *
     *      @param uniqueId the id
     *      @return the component, null if none
     */
    public SchemaComponent get(int uniqueId);

    /**
     *      Returns the name table of the component names.
     *
     *      @return the name table, may be null
     */
    public QNameTable getQNameTable();

    /**
     *      Returns whether the compilation reported errors.
     *
     *      @return whether there were errors
     */
    public boolean containsErrors();

    /**
     *      Returns the number of unique ids in use, including those of the
     *      documents this one builds on.
     *
     *      @return the component count
     */
    public int getComponentCount();

    /**
     *      Returns the members of the substitution group headed by an element.
     *
     *      @param name the head's name
     *      @return an iterator over {@link SubstitutionGroup.Substitution}s
     */
    public Iterator getSubstitutions(QName name);
}
