/*
 * Models a chain of update operations at compile time: each link holds an integer update type, a
 * target sequence, an optional content sequence and the next link, and most calls walk the chain
 * recursively from the head. tell records three properties on every link. simplify simplifies each
 * link's sequences, drops links whose target (or, for types 0 to 4, content) is empty, and
 * statically checks the rest by update type. checkUpdateConsistency tests each target against the
 * bound variables. translate emits, per link, content steps, target steps and an Update whose
 * parent is the previous link's Update, and compose wraps that in a store step chosen from the
 * sequence type that simplify sets, so simplify must run before compose.
 */
package com.drabenix.xquery.compile.update;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.SequenceProperties;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.Variable;
import com.drabenix.xquery.compile.VariableExpression;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.UpdateContent;
import com.drabenix.xquery.plan.logical.UpdateTarget;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.store.StoreAtomic;
import com.drabenix.xquery.plan.physical.store.StoreContent;
import com.drabenix.xquery.plan.physical.store.StoreText;
import com.drabenix.xquery.plan.physical.update.Update;
import com.drabenix.xquery.plan.physical.update.UpdateNameConverter;
import com.drabenix.xquery.plan.physical.update.UpdateValueConverter;
import com.drabenix.xquery.update.XQueryUpdate;

import java.util.Iterator;
import java.util.List;

/**
 * One link of a singly linked update chain; tell, setBase, simplify, translate and
 * checkUpdateConsistency recurse through m_nextUpdate, so the head expression stands for the whole
 * chain.
 */
public final class AtomicUpdateExpression extends Expression
{
    /**
     * Assigned once when the class loads and returned by getClassId.
     */
    public static final int CLASS_ID = getUniqueClassId();

    /**
     * Static type that simplify sets for an update that is not a transform.
     */
    private static final SequenceType SEQUENCE_TYPE = ImmutableSequenceType.ONE_INTEGER;

    /**
     * The type of a transform, which gives the transformed nodes.
     */
    private static final SequenceType TRANSFORM_SEQUENCE_TYPE =
        new ImmutableSequenceType(SimpleNode.NODE, SequenceType.ZERO_OR_MORE);

    /**
     * Integer code checked by XQueryUpdate.isLegalUpdateType in the asserting constructor; the
     * values 0 to 7 select the static checks, the empty-content handling and the content
     * converter, and simplify can turn 5 into 4.
     */
    private int m_updateType;
    /**
     * Asserted non-null in the main constructor; its count decides in simplify whether the link
     * survives, and its translated provider must be refinable.
     */
    private Sequence m_target;
    /**
     * Can become null in simplify, so inline, setBase, copy and translate test it before use.
     */
    private Sequence m_content;
    /**
     * Next link of the chain, or null on the last link.
     */
    private AtomicUpdateExpression m_nextUpdate;
    /**
     * When set on the head, compose adds no store step; translation still happens.
     */
    private boolean m_ignore;
    /**
     * Set only through tell and not carried over by the copy constructor; it enables the RESET
     * requirement in translate and is passed to Update.
     */
    private boolean m_isParticipantInComplexUpdate;
    /**
     * Switches simplify to TRANSFORM_SEQUENCE_TYPE, skips the constructed and queriable target
     * checks, makes checkUpdateConsistency test ancestry and marks the Update as a transform.
     */
    private boolean m_isTransform;

    /**
     * Leaves every field at its Java default, so the target is null until setTarget is called,
     * while most methods dereference m_target.
     */
    public AtomicUpdateExpression()
    {
    }

    /**
     * The assertions only run when assertions are enabled; otherwise an illegal type or a null
     * sequence is stored as given.
     */
    public AtomicUpdateExpression(
        int updateType,
        Sequence target,
        Sequence content,
        AtomicUpdateExpression nextUpdate)
    {
        assert (XQueryUpdate.isLegalUpdateType(updateType)) :
            "AtomicUpdateExpression(int,Sequence,Sequence): Invalid Update Type.";

        assert (null != target) : "AtomicUpdateExpression(int,Sequence,Sequence): target is null.";
        assert (null != content) : "AtomicUpdateExpression(int,Sequence,Sequence): content is null.";

        m_updateType = updateType;
        m_target = target;
        m_content = content;
        m_nextUpdate = nextUpdate;
        m_ignore = false;
    }

    /**
     * Builds a single link with no successor; append can attach more later.
     */
    public AtomicUpdateExpression(
        int updateType,
        Sequence target,
        Sequence content)
    {
        this(updateType, target, content, null);
    }

    /**
     * This copies the type, the target, the content and the next updates, and carries the ignore
     * and transform flags over. The participant flag is not carried over.
     */
    private AtomicUpdateExpression(AtomicUpdateExpression oldCopy)
    {
        super(oldCopy);

        // Calling copy() on target and content keeps the new expression from sharing those
        // sequences with the old one. A delete simplified from a replace has no content.
        m_updateType = oldCopy.m_updateType;
        m_target = oldCopy.m_target.copy();
        m_content = (oldCopy.m_content == null) ? null : oldCopy.m_content.copy();
        m_ignore = oldCopy.m_ignore;
        // copy() on the next link recurses through this constructor, so the whole remaining chain
        // is duplicated and the copy never points into the old chain.
        m_nextUpdate = (oldCopy.m_nextUpdate == null) ? null :
            (AtomicUpdateExpression) oldCopy.m_nextUpdate.copy();
        m_isTransform = oldCopy.m_isTransform;
    }

    /**
     * Only the three properties below are recorded; each is forwarded down the chain, so telling
     * the head IGNORE_RESULT sets m_ignore on every link, while any other property is neither
     * recorded nor forwarded.
     */
    public final void tell(int property)
    {
        boolean chain = false;

        if (property == SequenceProperties.IGNORE_RESULT)
        {
            setIgnore(true);
            chain = true;
        }
        else if (property == SequenceProperties.IN_COMPLEX_UPDATE)
        {
            m_isParticipantInComplexUpdate = true;
            chain = true;
        }
        else if (property == SequenceProperties.IS_TRANSFORM_UPDATE)
        {
            m_isTransform = true;
            chain = true;
        }

        if (chain && (m_nextUpdate != null))
        {
            m_nextUpdate.tell(property);
        }
    }

    /**
     * Inlines only this link's target and content; the next links are not inlined here, and the
     * same object is returned.
     */
    public final Sequence inline() throws TLException
    {
        m_target = m_target.inline();

        if (m_content != null)
        {
            m_content = m_content.inline();
        }

        return this;
    }

    /**
     * Returns false unconditionally, since an update expression is never treated as static.
     */
    public final boolean isStatic()
    {
        return false;
    }

    /**
     * Deep copy of this link and every link after it.
     */
    public final Sequence copy()
    {
        return new AtomicUpdateExpression(this);
    }

    /**
     * Result is this link, the simplified rest of the chain when this link is dropped, or null
     * when nothing remains; the static checks run only on links that are kept.
     */
    public final Sequence simplify() throws TLException
    {
    	Sequence simplifiedNextUpdate;

        Sequence toReturn = this;

        StaticContext.getInstance().useCacheProxy();

        // An update expression has the type ONE_INTEGER; a transform gives nodes, as its Update
        // does.
        setSequenceType(m_isTransform ? TRANSFORM_SEQUENCE_TYPE : SEQUENCE_TYPE);

        // The target is simplified first because its item count decides whether the content is
        // looked at at all.
        m_target = m_target.simplify();

        // A target that simplifies to zero items makes this update vanish; the next updates in
        // the chain stay (see the end). Callers must accept a null result from simplify.
        if (0 == m_target.getCount())
        {
            toReturn = null;
        }
        else
        {
            if (m_content != null)
            {
                m_content = m_content.simplify();

                // Example of the cases: type 5 with empty content becomes type 4 with no content;
                // type 6 keeps the link with a zero-length string; types 0 to 4 drop the link;
                // type 7 has no case and keeps its empty content.
                if (0 == m_content.getCount())
                {
                    switch (m_updateType)
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        {
                            toReturn = null;
                            break;
                        }
                        // Clearing the content makes translate skip the content steps, and the
                        // type 4 checks read only the target, so the null content is never
                        // dereferenced there.
                        case 5:
                        {
                            m_updateType = 4;
                            m_content = null;
                            break;
                        }
                        case 6:
                        {
                            // Replaces the empty content with a literal so the link still has a
                            // value to apply.
                            m_content = LiteralExpression.ZERO_LENGTH_STRING;
                            break;
                        }
                    }
                }

                // For a rename, and for a replace value of an element, apply fn:data to the content
                // expression.
                if ((m_updateType == 7) ||
                    ((m_updateType == 6) &&
                     m_target.getSequenceType().matchesItemType(Element.ELEMENT)))
                {
                    // Runs after the empty-content switch, so a type 6 link may apply it to the
                    // zero-length string; a former type 5 link is now type 4 and cannot reach this
                    // call with null content.
                    m_content.callFnData();
                }
            }

            if (null != toReturn)
            {
                // Checks run before the next link is simplified, so errors are reported in chain
                // order.
                doStaticAnalysis();

                // Simplifying the next update returns it, the rest of the chain after it when it
                // is dropped, or null when nothing is left. The cast assumes simplify on an
                // AtomicUpdateExpression returns null or an AtomicUpdateExpression.
                simplifiedNextUpdate = (null == m_nextUpdate ? null : m_nextUpdate.simplify());
                m_nextUpdate = (null == simplifiedNextUpdate ? null : (AtomicUpdateExpression) simplifiedNextUpdate);
            }
        }

        // A dropped update leaves the rest of its chain in its place.
        if (null == toReturn && null != m_nextUpdate)
        {
            // A dropped link never simplified its successor above, so the successor is simplified
            // here and its result, possibly null, replaces this link; for a chain A then B whose A
            // target is empty, the result is whatever B.simplify() returns.
            toReturn = m_nextUpdate.simplify();
        }

        return toReturn;
    }

    /**
     * Two general target checks run for every type, then the per-type checks; a type code outside
     * 0 to 7 gets only the general ones. Each check reports through logStaticError, and whether
     * later checks still run after an error depends on StaticContext.error.
     */
    private void doStaticAnalysis() throws TLException
    {
        checkTargetIsConstructedNode();
        checkTargetIsNotUpdatabledNode();

        switch (m_updateType)
        {
            case 0:
            case 1:
            {
                checkTargetIsDocumentNode();
                checkContentIsAttributeNode();
                checkTargetIsNotElementOrCommentOrPINode();

                break;
            }
            case 2:
            case 3:
            {
                checkTargetIsNotElementOrDocumentNode();
                checkTargetIsDocumentNodeAndContentIsAttributeNode();

                break;
            }
            // These checks read only the target, which is what lets a type 5 link whose content
            // was cleared be checked as type 4.
            case 4:
            {
                checkTargetIsDocumentNode();
                checkTargetIsAtomicNode();

                break;
            }
            case 5:
            {
                checkTargetIsAttributeNodeAndContentIsNotAttributeNode();
                checkTargetIsDocumentNodeAndContentIsNotDocumentNode();
                checkContentSequence();

                break;
            }
            case 6:
            {
                checkTargetIsAttributeNodeAndContentIsNotAtomicNode();
                checkTargetIsTextOrCommentOrPINode();
                checkTargetIsDocumentNodeAndContentIsSequence();

                break;
            }
            case 7:
            {
                checkTargetIsNotElementOrAttributeOrPINode();
                checkContentIsNotUntypeOrQNameOrString();

                break;
            }
        }
    }

    /**
     * Translates the chain with no parent, so the head's Update gets a null parent.
     */
    public final Provider translate(ExecutionPlan executionPlan, Provider contextStep)
        throws TLException
    {
        return translate(executionPlan, contextStep, null);
    }

    /**
     * Passes the same arguments to this link's target and content and then on to every later link.
     */
    public final void setBase(
        MetaReferenceSet baseReferences,
        boolean invalidate,
        SchemaDefinition definition,
        Stack scope)
        throws TLException
    {
        m_target.setBase(baseReferences, invalidate, definition, scope);

        if (m_content != null)
        {
            m_content.setBase(baseReferences, invalidate, definition, scope);
        }

        if (null != m_nextUpdate)
        {
            m_nextUpdate.setBase(baseReferences, invalidate, definition, scope);
        }
    }

    public final int getClassId()
    {
        return CLASS_ID;
    }

    /**
     * Translates the whole chain inside its own composition and scope, then, unless the head is
     * ignored, adds one store step that reads the result.
     */
    public Provider compose(ExecutionPlan executionPlan, Provider physicalStep)
        throws TLException
    {
        executionPlan.addComposition();

        executionPlan.increaseScope();

        // The result is the Update of the last link, whose parent links lead back to the head's
        // Update.
        Provider result = translate(executionPlan, physicalStep);

        // Required even when no store step follows because the head is ignored.
        result.require(Provider.STORE_ALL);

        // Only the head's flag is read here; tell(IGNORE_RESULT) is what sets it on the head and
        // the later links alike.
        if (!m_ignore)
        {
            if (result.isSingleton())
            {
                if ((executionPlan.getDepth() > 0) || executionPlan.isTextOutput())
                {
                    executionPlan.add(new StoreText(m_lexicalValue, result,
                        executionPlan.getDepth()));
                }
                else
                {
                    executionPlan.add(new StoreAtomic(result, m_lexicalValue));
                }
            }
            else
            {
                // This is the type set in simplify, so the node branch depends on whether the head
                // was marked as a transform before simplify ran.
                SequenceType sequenceType = getSequenceType();

                if (sequenceType.isNode())
                {
                    // Node type 15 sets the heterogeneous flag passed to StoreContent; any other
                    // node type clears it.
                    boolean isHeterogenous = (sequenceType.getNodeType() == 15);

                    executionPlan.add(new StoreContent(result, executionPlan.getDepth(),
                        executionPlan.isBinaryOutput(), isHeterogenous,
                        executionPlan.isUniqueIdRequired(), m_lexicalValue));
                }

                else if ((executionPlan.getDepth() > 0) || executionPlan.isTextOutput())
                {
                    executionPlan.add(new StoreText(m_lexicalValue, result,
                        executionPlan.getDepth()));
                }
                else
                {
                    executionPlan.add(new StoreAtomic(result, m_lexicalValue));
                }
            }
        }

        executionPlan.decreaseScope();

        return result;
    }

    /**
     * For each link with a non-empty target, searches the bindings for a variable whose bound
     * sequence relates to the target's meta info and stops at the first match. Without a match,
     * including when bindings is empty, it logs updateTargetInconsistent with the normalized text
     * of the target, this update and the caller. Links with an empty target are not checked, and
     * the chain is always walked to its end.
     */
    public final void checkUpdateConsistency(Sequence caller, List bindings)
        throws TLException
    {
        if (m_target.getCount() > 0)
        {
            MetaReferenceSet targetReferenceSet = m_target.getMetaInfo();
            MetaReferenceSet metaReferenceSet;
            Variable variable;
            boolean matched = false;
            Iterator iterator = bindings.iterator();

            while (!matched && iterator.hasNext())
            {
                // The raw list is expected to hold Variable objects; any other element fails this
                // cast.
                variable = (Variable) iterator.next();
                metaReferenceSet = variable.getBoundSequence().getMetaInfo();

                // A transform needs the binding's data to be an ancestor of the target; any other
                // update needs both to belong to the same data model, and bindings without meta
                // info are skipped in that branch.
                if (m_isTransform)
                {
                    // Ensure that the binding sequence document is an ancestor
                    // of the target.
                    if (metaReferenceSet.isAncestorOf(targetReferenceSet))
                    {
                        matched = true;
                    }
                }
                else
                {
                    if ((metaReferenceSet != null) &&
                        targetReferenceSet.isSameDataModel(metaReferenceSet))
                    {
                        matched = true;
                    }
                }
            }

            if (!matched)
            {
                // Normalizing the lexical values keeps whitespace in the source text out of the
                // error message.
                String targetLexical =
                    Strings.normalize(m_target.getLexicalValue()).toString();
                String updateLexical =
                    Strings.normalize(getLexicalValue()).toString();
                String flwUpdateLexical =
                    Strings.normalize(caller.getLexicalValue()).toString();

                logStaticError
                (
                    XQueryUpdateException.updateTargetInconsistent
                    (
                        targetLexical, updateLexical, flwUpdateLexical
                    )
                );
            }
        }

        if (m_nextUpdate != null)
        {
            m_nextUpdate.checkUpdateConsistency(caller, bindings);
        }
    }

    public int getUpdateType()
    {
        return m_updateType;
    }

    /**
     * Unlike the constructor, no isLegalUpdateType assertion is made here.
     */
    public void setUpdateType(int updateType)
    {
        m_updateType = updateType;
    }

    public Sequence getTarget()
    {
        return m_target;
    }

    /**
     * No null assertion is made here, unlike the constructor.
     */
    public void setTarget(Sequence target)
    {
        m_target = target;
    }

    public Sequence getContent()
    {
        return m_content;
    }

    public void setContent(Sequence content)
    {
        m_content = content;
    }

    /**
     * Affects only this link; tell(IGNORE_RESULT) is the call that sets every link.
     */
    public void setIgnore(boolean shouldIgnore)
    {
        m_ignore = shouldIgnore;
    }

    /**
     * Walks to the current last link and attaches nextUpdate there, returning the head; for a
     * chain A then B, append(C) gives A, B, C and returns A, at a cost linear in the chain length.
     */
    public AtomicUpdateExpression append(AtomicUpdateExpression nextUpdate)
    {
        assert (null != nextUpdate) :
            "AtomicUpdateExpression::append(AtomicUpdateExpression): nextUpdate is null.";

        AtomicUpdateExpression last = this;

        while (last.m_nextUpdate != null)
        {
            last = last.m_nextUpdate;
        }

        last.m_nextUpdate = nextUpdate;

        return this;
    }

    /**
     * True for every link except the last.
     */
    public boolean isNextUpdate()
    {
        return null != m_nextUpdate;
    }

    /**
     * For each link: if content exists, adds an UpdateContent marker and, in its own scope, the
     * translated content wrapped as a converter or an Argument; then adds an UpdateTarget marker
     * and, in another scope, the translated target and an Update. The Update gets the previous
     * link's Update as parent, and the call recurses with it, so the last link's Update is
     * returned.
     */
    public final Provider translate(
        ExecutionPlan executionPlan, Provider contextStep, Update parent)
        throws TLException
    {
        Provider argument = null;

        if (m_content != null)
        {
            executionPlan.add(new UpdateContent());

            executionPlan.increaseScope();

            Provider updateContent = m_content.translate(executionPlan, contextStep);

            // For a participant, a RESET is required when an in-scope provider exists that is
            // neither the content's origin nor its base, and either that provider needs resets or
            // the base is a refinable whose parent is a different provider.
            if (m_isParticipantInComplexUpdate)
            {
                Provider inScope = executionPlan.getInScope();
                Provider base = updateContent.getBase();

                if ((inScope != null) &&
                    (updateContent.getOrigin() != inScope) &&
                    (base != inScope) &&
                    (inScope.isResetRequired() ||
                        (base.isRefinable() &&
                        (((Refinable) base).getParent() != inScope))))
                {
                    updateContent.require(Provider.RESET);
                }
            }

            // Some update types need their content converted.
            switch (m_updateType)
            {
                // Type 6 passes node content as a plain Argument only when the target is an
                // element, a document, prime, a generic item or a generic node; every other case
                // goes through UpdateValueConverter.
                case 6:
                {
                    SequenceType targetType = m_target.getSequenceType();

                    if (m_content.getSequenceType().isNode() &&
                        ((targetType.matchesItemType(Element.ELEMENT)) ||
                         (targetType.matchesItemType(Document.DOCUMENT_NODE)) ||
                         (targetType.isPrime()) ||
                         (targetType.getItemType() == Item.ITEM) ||
                         (targetType.getItemType() == SimpleNode.NODE)))
                    {
                        // Node content is passed on as a plain argument.
                    }
                    else
                    {
                        argument = new UpdateValueConverter(updateContent);
                    }

                    break;
                }
                // Type 7 content is always wrapped in UpdateNameConverter.
                case 7:
                {
                    argument = new UpdateNameConverter(updateContent);
                    break;
                }
                // Every other type falls through to a plain Argument built below.
                default:
                {
                    break;
                }
            }

            if (argument == null)
            {
                // The content type passed here is widened by getContentSequenceType so the
                // argument accepts any number of items.
                argument =
                    new Argument(
                        getLexicalValue(),
                        m_content.getLexicalValue(),
                        updateContent,
                        getContentSequenceType(),
                        0);

                // Do not optimize an Argument whose content is bound to the
                // same variable as the target.
                if (m_target.is(SequenceProperties.IS_VARIABLE) &&
                    m_content.is(SequenceProperties.IS_VARIABLE) &&
                    ((VariableExpression) m_target).getBinding() ==
                    ((VariableExpression) m_content).getBinding())
                {
                    ((Argument) argument).doNotOptimize();
                }
            }

            executionPlan.add(argument);

            executionPlan.decreaseScope();
        }

        // The target is translated after the content, so for every link the plan holds the content
        // steps before the target steps.
        executionPlan.add(new UpdateTarget());

        executionPlan.increaseScope();

        Provider updateTarget = m_target.translate(executionPlan, contextStep);

        assert updateTarget.isRefinable() :
            "AtomicUpdateExpression::translate(): update target is not refinable -- not a node.";

        // The boolean after the argument is true only for the last link of the chain.
        Update update =
            new Update(
                getLexicalValue(),
                parent,
                m_updateType,
                (Refinable) updateTarget,
                argument, m_nextUpdate == null,
                m_isParticipantInComplexUpdate,
                executionPlan.getDepth());

        if (m_isTransform)
        {
            update.markAsTransform();
        }

        executionPlan.add(update);

        executionPlan.decreaseScope();

        // Recursion passes this Update as the parent of the next one, so each Update except the
        // head's has its predecessor as parent.
        return m_nextUpdate != null ?
            m_nextUpdate.translate(executionPlan, contextStep, update) : (Provider) update;
    }

    /**
     * Widens the content type to ZERO_OR_MORE when it may not be multiple or its occurrence
     * indicator is positive, then falls back to ITEM_STAR when it is heterogeneous; a single
     * element type therefore becomes element with ZERO_OR_MORE.
     */
    private final SequenceType getContentSequenceType()
    {
        SequenceType sequenceType = m_content.getSequenceType();

        if (!sequenceType.mayBeMultiple() ||
            sequenceType.getOccurrenceIndicator() > 0)
        {
            sequenceType = new SequenceType(sequenceType, SequenceType.ZERO_OR_MORE);
        }

        if (sequenceType.isHeterogeneous())
        {
            sequenceType = ImmutableSequenceType.ITEM_STAR;
        }

        return sequenceType;
    }

    /**
     * Every static check reports through here, so StaticContext decides whether an error stops
     * compilation.
     */
    private static void logStaticError(TLException tlException)
        throws TLException
    {
        StaticContext.getInstance().error(tlException);
    }

    /**
     * Logs updateTargetInvalid when the target type matches a document node.
     */
    private void checkTargetIsDocumentNode()
        throws TLException
    {
        if (m_target.getSequenceType().matchesItemType(Document.DOCUMENT_NODE))
        {
            logStaticError
            (
                XQueryUpdateException.updateTargetInvalid
                (
                    ((CharSequence) m_target.getLexicalValue()).toString()
                )
            );
        }
    }

    /**
     * Logs updateContentInvalid when the content's node type is 2.
     */
    private void checkContentIsAttributeNode()
        throws TLException
    {
        if (2 == m_content.getSequenceType().getNodeType())
        {
            logStaticError
            (
                XQueryUpdateException.updateContentInvalid
                (
                    ((CharSequence) m_content.getLexicalValue()).toString()
                )
            );
        }
    }

    /**
     * Skipped for transforms; a target without meta info passes, and one whose meta info is
     * constructed logs updateTargetConstructed.
     */
    private void checkTargetIsConstructedNode()
        throws TLException
    {
        if (!m_isTransform)
        {
            MetaReferenceSet metaReferenceSet = m_target.getMetaInfo();
            if ((null != metaReferenceSet) && metaReferenceSet.isConstructed())
            {
                logStaticError
                (
                    XQueryUpdateException.updateTargetConstructed
                    (
                        ((CharSequence) m_target.getLexicalValue()).toString()
                    )
                );
            }
        }
    }

    /**
     * Skipped for transforms; any other target without the IS_QUERIABLE_BASED property logs
     * updateTargetNotAllowed.
     */
    private void checkTargetIsNotUpdatabledNode()
        throws TLException
    {
        if (!m_isTransform && !m_target.is(SequenceProperties.IS_QUERIABLE_BASED))
        {
            logStaticError
            (
                XQueryUpdateException.updateTargetNotAllowed
                (
                    ((CharSequence) m_target.getLexicalValue()).toString()
                )
            );
        }
    }

    /**
     * Logs updateTargetInvalid when the target's node type is none of 1, 8 and 7.
     */
    private void checkTargetIsNotElementOrCommentOrPINode()
        throws TLException
    {
        int nodeType = m_target.getSequenceType().getNodeType();

        if ((1 != nodeType) &&
                (8 != nodeType) &&
                (7 != nodeType))
        {
            logStaticError
            (
                XQueryUpdateException.updateTargetInvalid
                (
                    ((CharSequence) m_target.getLexicalValue()).toString()
                )
            );
        }
    }

    /**
     * Logs updateTargetInvalid when the target's node type is not 1 and the target does not match
     * a document node.
     */
    private void checkTargetIsNotElementOrDocumentNode()
        throws TLException
    {
        if ((1 !=
                    m_target.getSequenceType().getNodeType()) &&
            !m_target.getSequenceType().matchesItemType(Document.DOCUMENT_NODE))
        {
            logStaticError
            (
                XQueryUpdateException.updateTargetInvalid
                (
                    ((CharSequence) m_target.getLexicalValue()).toString()
                )
            );
        }
    }

    /**
     * Logs updateContentInvalid only when both hold: the target matches a document node and the
     * content's node type is 2.
     */
    private void checkTargetIsDocumentNodeAndContentIsAttributeNode()
        throws TLException
    {
        if (m_target.getSequenceType().matchesItemType(Document.DOCUMENT_NODE) &&
            (2 == m_content.getSequenceType().getNodeType()))
        {
            logStaticError
            (
                XQueryUpdateException.updateContentInvalid
                (
                    ((CharSequence) m_content.getLexicalValue()).toString()
                )
            );
        }
    }

    /**
     * Logs updateTargetInvalid when the target's node type is 16.
     */
    private void checkTargetIsAtomicNode()
        throws TLException
    {
        if (16 ==
                m_target.getSequenceType().getNodeType())
        {
            logStaticError
            (
                XQueryUpdateException.updateTargetInvalid
                (
                    ((CharSequence) m_target.getLexicalValue()).toString()
                )
            );
        }
    }

    /**
     * Applies only to a target of node type 2; then content of any node type except 2 logs
     * updateContentInvalid, and other targets pass unchecked.
     */
    private void checkTargetIsAttributeNodeAndContentIsNotAttributeNode()
        throws TLException
    {
        if (2 ==
                m_target.getSequenceType().getNodeType())
        {
            if (2 ==
                    m_content.getSequenceType().getNodeType())
            {
                // Content is attribute node, and has a valid relationship
                // with the target.
            }
            else
            {
                logStaticError
                (
                    XQueryUpdateException.updateContentInvalid
                    (
                        ((CharSequence) m_content.getLexicalValue()).toString()
                    )
                );
            }
        }
    }

    /**
     * Applies only to a document target; then content that does not match a document node logs
     * updateContentInvalid.
     */
    private void checkTargetIsDocumentNodeAndContentIsNotDocumentNode()
        throws TLException
    {
        if (m_target.getSequenceType().matchesItemType(Document.DOCUMENT_NODE))
        {
            if (m_content.getSequenceType().matchesItemType(Document.DOCUMENT_NODE))
            {
                // Content is document node and has a valid relationship with
                // the target.
            }
            else
            {
                logStaticError
                (
                    XQueryUpdateException.updateContentInvalid
                    (
                        ((CharSequence) m_content.getLexicalValue()).toString()
                    )
                );
            }
        }
    }

    /**
     * Applies only to a target of node type 2; then content of any node type except 16 logs
     * updateContentInvalid.
     */
    private void checkTargetIsAttributeNodeAndContentIsNotAtomicNode()
        throws TLException
    {
        if (2 ==
                m_target.getSequenceType().getNodeType())
        {
            if (16 ==
                    m_content.getSequenceType().getNodeType())
            {
                // Content is atomic, and has a valid relationship with the
                // target.
            }
            else
            {
                logStaticError
                (
                    XQueryUpdateException.updateContentInvalid
                    (
                        ((CharSequence) m_content.getLexicalValue()).toString()
                    )
                );
            }
        }
    }

    /**
     * Logs updateTargetInvalid when the target's node type is 3, 8 or 7.
     */
    private void checkTargetIsTextOrCommentOrPINode()
        throws TLException
    {
        int nodeType = m_target.getSequenceType().getNodeType();

        if (3 == nodeType ||
            8 == nodeType ||
            7 == nodeType)
        {
            logStaticError
            (
                XQueryUpdateException.updateTargetInvalid
                (
                    ((CharSequence) m_target.getLexicalValue()).toString()
                )
            );
        }
    }

    /**
     * Logs updateTargetInvalid when the target's node type is none of 1, 2 and 7.
     */
    private void checkTargetIsNotElementOrAttributeOrPINode()
        throws TLException
    {
        // Check validity based on the target's node type.
        int nodeType = m_target.getSequenceType().getNodeType();

        if ((1 != nodeType) &&
            (2 != nodeType) &&
            (7 != nodeType))
        {
            logStaticError
            (
                XQueryUpdateException.updateTargetInvalid
                (
                    ((CharSequence) m_target.getLexicalValue()).toString()
                )
            );
        }
    }

    /**
     * Passes untyped, xs:QName or xs:string content; any other content type logs
     * updateContentInvalid.
     */
    private void checkContentIsNotUntypeOrQNameOrString()
        throws TLException
    {
        if (!m_content.getSequenceType().isUntyped() &&
            !m_content.getSequenceType().matchesItemType(BaseAtomicType.XS_QNAME) &&
            !m_content.getSequenceType().matchesItemType(BaseAtomicType.XS_STRING))
        {
            logStaticError
            (
                XQueryUpdateException.updateContentInvalid
                (
                    ((CharSequence) m_content.getLexicalValue()).toString()
                )
            );
        }
    }

    /**
     * Checks each content item type against the target and stops at the first mismatch, logging
     * one error however many items fail; a content type with no item types passes.
     */
    private final void checkContentSequence()
        throws TLException
    {
        // Statically check that the type of a replacement sequence is
        // consistent with the target.
        SequenceType targetType = m_target.getSequenceType();
        SequenceType contentType = m_content.getSequenceType();
        Iterator iterator;
        ItemType itemType;
        boolean isValid = true;

        for (iterator = contentType.getItemTypes(); isValid && iterator.hasNext();)
        {
            itemType = (ItemType) iterator.next();

            // Node types 16 and 1, 3, 7, 8, 18 accept the same targets, 2 needs an attribute
            // target and 9 a document target; any other node type leaves the previous result
            // unchanged.
            switch (itemType.getNodeType())
            {
                case 16:
                {
                    isValid = (targetType.matchesItemType(SimpleNode.TEXT) ||
                               targetType.matchesItemType(Element.ELEMENT) ||
                               targetType.matchesItemType(SimpleNode.COMMENT) ||
                               targetType.matchesItemType(SimpleNode.PROCESSING_INSTRUCTION) ||
                               targetType.matchesItemType(Binary.BINARY));
                    break;
                }
                case 2:
                {
                    isValid = targetType.matchesItemType(Attribute.ATTRIBUTE);
                    break;
                }
                case 9:
                {
                    isValid = targetType.matchesItemType(Document.DOCUMENT_NODE);
                    break;
                }
                case 3:
                case 1:
                case 8:
                case 18:
                case 7:
                {
                    isValid = (targetType.matchesItemType(SimpleNode.TEXT) ||
                               targetType.matchesItemType(Element.ELEMENT) ||
                               targetType.matchesItemType(SimpleNode.COMMENT) ||
                               targetType.matchesItemType(SimpleNode.PROCESSING_INSTRUCTION) ||
                               targetType.matchesItemType(Binary.BINARY));
                    break;
                }
            }
        }

        if (!isValid)
        {
            logStaticError
            (
                XQueryUpdateException.updateContentInvalid
                (
                    ((CharSequence) m_content.getLexicalValue()).toString()
                )
            );
        }
    }

    /**
     * Applies only to a document target; node content other than element, processing instruction
     * or comment logs updateContentInvalid, while content that is not a node passes.
     */
    private final void checkTargetIsDocumentNodeAndContentIsSequence()
        throws TLException
    {
        if (m_target.getSequenceType().matchesItemType(Document.DOCUMENT_NODE))
        {
            SequenceType contentType = m_content.getSequenceType();

            if (contentType.isNode() &&
                !contentType.matchesItemType(Element.ELEMENT) &&
                !contentType.matchesItemType(SimpleNode.PROCESSING_INSTRUCTION) &&
                !contentType.matchesItemType(SimpleNode.COMMENT))
            {
                logStaticError
                (
                    XQueryUpdateException.updateContentInvalid
                    (
                        ((CharSequence) m_content.getLexicalValue()).toString()
                    )
                );
            }
        }
    }
}
