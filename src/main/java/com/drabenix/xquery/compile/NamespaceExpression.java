/*
 * Compile-time form of a computed namespace constructor, with the prefix held as the name and the
 * URI held as the content. simplify reports node-typed names and rewrites a static xs:QName
 * literal with the xmlns prefix into an xs:string literal of its local name. It then simplifies
 * the URI and applies callFnData to it. normalize registers the node with its enclosing element.
 * translate then adds one StoreNamespace step to the plan, built from the literal prefix and the
 * translated URI. The node reports itself as non-content and as its own namespace sequence.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NamespaceContext;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreNamespace;

/**
 * Interface to extracted information from a namespace constructor expression.
 *
 */
public class NamespaceExpression
    extends NamedNode
{
    //
    // Data
    //

    /** Parent element. */
    ElementExpression m_parent;

    //
    // Constructors
    //

    public NamespaceExpression(Sequence name, Sequence argument)
    {
        super(name, argument);
    } // <init>(Sequence,Sequence)

    private NamespaceExpression(NamespaceExpression namespace)
    {
        super(namespace);
    } // <init>(NamespaceExpression)

    // namespace node type
    public final int getNodeType() {
        // This is the value isPartOfSameNode compares, so a namespace constructor matches only
        // nodes returning the same type at the same depth.
        return 13;
    }


    public boolean isContent()
    {
        // Overrides the base default of true, so namespace constructors do not count as content.
        return false;
    }

    //
    // Product methods
    //

    public Sequence copy()
    {
        // The private copy constructor copies name and content through the base classes but never
        // sets m_parent, so the new node starts with no parent element.
        return new NamespaceExpression(this);
    } // copy():Sequence

    //
    // Public methods
    //

    public final void setParentElement(ElementExpression parent)
    {
        // A parent may be set only once, whether here or through imprint.
        assert (m_parent == null) : "NamespaceExpression::setParentElement: parent is not null.";
        m_parent = parent;
    } // setParentElement(ElementExpression)

    public Sequence simplify() throws TLException
    {
        StaticContext staticContext = StaticContext.getInstance();

        Sequence content = getValue();

        Sequence name = null;
        TypedValue lhsStaticType = null;

        //
        //  Name.
        //

        // Compute name to check well-formedness of QName
        name = getName();
        if (name != null)
        {
            // The simplified name is kept only in this local; just the xmlns rewrite below stores
            // a new name on the node.
            name = name.simplify();
            ItemType lhsType = name.getSequenceType().getItemType();

            if (lhsType.isNode()) {
                // Node-typed names are reported as in NamedNode, but here no callFnData or
                // xs:QName cast is applied to the name.
                staticContext.error(TypeException.invalidConstructorArgument(getLexicalValue().toString()));
            }

            // A static name must already be a literal holding an xs:QName, or the xs:string that
            // an earlier simplify made of an xmlns name.
            if (name.isStatic()) {
                // Only a literal is expected to be static here, which the cast on the next line
                // relies on.
                assert name instanceof LiteralExpression :
                    "AttributeExpression::simplify(): m_name is not LiteralExpression";
                LiteralExpression nameString = (LiteralExpression) name;
                lhsStaticType = nameString.getValue();
        // Only an xs:QName value has a prefix; an xs:string produced by an earlier pass yields
        // null, so a name is rewritten at most once.
        CharArrayReference prefix = lhsStaticType instanceof XSQName ? ((XSQName) lhsStaticType).getPrefix() : null;
                if (prefix != null && prefix.equals(NamespaceContext.XMLNS))
                {
                    // Example: a literal xs:QName xmlns:foo becomes the xs:string literal foo,
                    // dropping the xmlns prefix.
                    Sequence newName = new LiteralExpression(new XSString(((XSQName) lhsStaticType).getLocalName()));
                    // The local variable name still refers to the earlier literal, and the
                    // emptiness test below reads that local.
                    setName(newName.simplify());
                }
            }
        }

        //
        // Content
        //

        if (content != null)
        {
            content = content.simplify();
        }


        //
        //  Return.
        //

        if ((name != null && name.getCount() != 0) ||
            (content != null && content.getCount() != 0)) {
            // The content is stored before callFnData, so the node holds the simplified URI
            // expression that callFnData is applied to.
            setValue(content);

            if (content != null) {
                content.callFnData();
            }

            return this;
        }
        // Neither the prefix nor the URI has items, so the constructor reduces to EMPTY.
        return EMPTY;

    } // simplify():Sequence

    public Sequence getNamespaces() {
        // A namespace constructor serves as its own namespace sequence.
        return this;
    } // getNamespaces():Sequence

    // translate
    public final Provider translate(ExecutionPlan executionPlan, Provider lastStep)
        throws TLException
    {
        // translate prefix & uri
    LiteralExpression prefix = (LiteralExpression) getName();
        // The name is cast to a literal, so simplify must have left a static prefix; a zero-length
        // prefix is not translated and null is passed on.
        Provider prefixProvider = prefix.getValue().getLength() == 0 ? null : prefix.translate(executionPlan, lastStep);
        Provider uriProvider = getValue().translate(executionPlan, lastStep);
        // The store step receives the plan's current depth and this node's lexical value.
        StoreNamespace sn = new StoreNamespace(prefixProvider, uriProvider, executionPlan.getDepth(), m_lexicalValue);
        executionPlan.add(sn);
        // The step is added to the plan directly, so no provider is returned for chaining.
        return null;
    } // translate(ExecutionPlan,Provider):Provider

    // imprint
    public ElementExpression imprint(ElementExpression parent) {
        if (parent != null) {
            // Unlike the base version, there is no walk up by depth and no not-nil marking; a
            // non-null parent is recorded once and returned unchanged.
            assert (m_parent == null) : "NamespaceExpression::imprint: parent is not null.";
            m_parent = parent;
        }
        return parent;
    } // imprint(ElementExpression):ElementExpression

    // normalize
    public boolean normalize(ElementExpression parent)
    throws TLException
    {
        // check if parent is element node
        if (parent == null) {
            // Logs the error and returns, so a null parent never reaches the call below.
            StaticContext.getInstance().log(1,
                StaticException.enclosingExprNotElemConst(getLexicalValue().toString()));
            // Without an enclosing element constructor, the error is logged at level 1 and the
            // node is not registered.
            return false;
        }

        // Registering here lets the parent element collect its namespace constructors.
        parent.addNamespaceExpression(this);
        return true;
    } // normalize(ElementExpression)

    // manage sequence type
    protected void setSequenceType(TypedValue qName) throws TLException
    {

        // A null name gives a null URI; otherwise the xs:QName is resolved through the static
        // context.
        QName uri = (qName == null) ? null
                    : StaticContext.getInstance().resolve((XSQName) qName, true);
        BaseAtomicType type = BaseAtomicType.XS_STRING; // REVISIT: This should be XS_ANYURI

        // The static type is exactly one Attribute item built from the resolved name and
        // xs:string.
        setSequenceType(new SequenceType(new Attribute(uri, type), SequenceType.EXACTLY_ONE));
    }

    // utilities
    public final CharArrayReference getPrefix() {
        // Valid only once the name is a static literal, which is what simplify leaves behind.
        assert (getName().isStatic())
            : "NamespaceExpression::getPrefix(): name is not static.";
        return ((LiteralExpression) getName()).getValue();
    }

} // class NamespaceExpression
