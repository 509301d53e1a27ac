/*
 * Shared base for node constructors that take a name expression alongside the content held by the
 * base class. simplify simplifies the name and applies callFnData to it. It then reports a
 * node-typed name and wraps any name not typed xs:QName in a cast to exactly one xs:QName. Next it
 * simplifies the content and calls the subclass hook setSequenceType. It returns itself, or EMPTY
 * when neither the name nor the content has items. setBase and setIsUnordered pass their settings
 * on to both the name and the content.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;

/**
 * Base class for node constructor expressions that carry a name.
 */
public abstract class NamedNode extends NodeExpression
{
    //
    // Data
    //

    /** The name/target expression. */
    private Sequence m_name;

    //
    // Constructors
    //

    public NamedNode(Sequence name, Sequence content)
    {
        super(content);
        m_name = name;
    }

    protected NamedNode(NamedNode namedNode)
    {
        super(namedNode);
        // A null name stays null in the new node; otherwise the new node gets the result of copy()
        // instead of this node's reference.
        m_name = (namedNode.m_name != null) ? namedNode.m_name.copy() : null;
    }

    //
    // Methods
    //


    public void setIsUnordered(boolean isUnordered)
    {
        super.setIsUnordered(isUnordered);
        if (m_name != null)
        {
            m_name.setIsUnordered(isUnordered);
        }
    }

    public void inlineConcreteNode() throws TLException
    {
        // The name is inlined first and the base class then inlines the content; a null name is
        // left as it is.
        m_name = (m_name != null) ? m_name.inline() : null;
        super.inlineConcreteNode();
    }

    public boolean isDynamic()
    {
        // True when either the content, through the base check, or the name is not static; the
        // name must be non-null here.
        return super.isDynamic() || !m_name.isStatic();
    }


    public final Sequence setName(Sequence name)
    {
        m_name = name;
        return m_name;
    }

    public final Sequence getName()
    {
        return m_name;
    }

    public Sequence simplify() throws TLException
    {
        StaticContext staticContext = StaticContext.getInstance();

        Sequence content = getValue();
        XSQName name = null;

        //
        //  Name.
        //

        if (m_name != null)
        {
            // The name expression is atomized, then cast to xs:QName.

            m_name = m_name.simplify();
                m_name.callFnData();

            ItemType lhsType = m_name.getSequenceType().getItemType();

            // A name whose static item type is still a node is reported as an invalid constructor
            // argument, using this constructor's lexical value.
            if (lhsType.isNode()) {
                staticContext.error(TypeException.invalidConstructorArgument(getLexicalValue().toString()));
            }

            // cast as xs:QName
            // REVISIT: this is constrained by the statement, "legal"
            if (lhsType != BaseAtomicType.XS_QNAME) {
        // The name's lexical value is saved so that the cast replacing the name carries the same
        // source text.
        CharArrayReference lineAndColumn = m_name.getLexicalValue();
                // Example: a name typed xs:string is replaced by a simplified cast to exactly one
                // xs:QName; a name already typed xs:QName skips this step.
                m_name = new CastExpression(true, XS_QNAME_SEQUENCE_TYPE, m_name).simplify();
        m_name.setLexicalValue(lineAndColumn);
            }

            // Applied after any cast, so the flag reaches whichever expression now stands as the
            // name.
            m_name.setIsUnordered(m_isUnordered);
        }

        //
        // Content
        //

        if (content != null)
        {
            content = content.simplify();
            content.setIsUnordered(m_isUnordered);
        }

        //
        //  Return.
        //

        if ((m_name != null && m_name.getCount() != 0) ||
            (content != null && content.getCount() != 0)) {
        //
        // Set sequence type
        //
        setSequenceType(name);
            // Reached when the name or the content has at least one item; the local name is never
            // assigned in this method, so the subclass hook receives null, and the simplified
            // content is stored back.
            setValue(content);
            return this;
        }
        // Neither the name nor the content has any items, so the whole constructor reduces to the
        // empty sequence.
        return EMPTY;
    } // simplify():Sequence

    public void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition schemaDefinition, Stack scope) throws TLException
    {
        if (baseReferences != null)
        {
            // The reference count is raised once for this node, although both the name and the
            // content below are bound to the same set.
            baseReferences.incrementRefs();
        }

        if (m_name != null)
        {
            // Children are always bound with invalidate set to true, whatever value this node
            // received.
            m_name.setBase(baseReferences, true, schemaDefinition, scope);
        }

        // The content is read from the base class and, like the name, is bound only when present.
        Sequence content = getValue();
        if (content != null)
        {
            content.setBase(baseReferences, true, schemaDefinition, scope);
        }
    } // setBase(MetaReferenceSet,boolean,SchemaDefinition,Stack)


    //
    // Protected methods
    //

    // called during "simplify()" to annotate default types statically
    protected abstract void setSequenceType(TypedValue name) throws TLException;


    //
    // Private static data
    //

    private static final SequenceType XS_QNAME_SEQUENCE_TYPE = new ImmutableSequenceType(BaseAtomicType.XS_QNAME, SequenceType.EXACTLY_ONE);

} // class NamedNode
