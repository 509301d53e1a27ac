/*
 * Builds a text node from a value expression. Its type is exactly one text node, or one string
 * once fn:data has been applied. Translate composes the value's steps into the plan in
 * text-storing mode, closes them with an EndTextNode and returns the value's provider. The
 * one-argument constructor turns on atomizing of the value during translate.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.EndTextNode;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

/**
 * Generates text node execution plan step.
 */
public class TextNodeExpression extends NodeExpression {

    /**
     * When true, translate applies fn:data to the value before composing it, so the text is built
     * from atomized items.
     */
    private boolean   m_atomize;
    private final static SequenceType SEQUENCE_TYPE = new SequenceType(SimpleNode.TEXT, SequenceType.EXACTLY_ONE);

    public TextNodeExpression(Sequence value) {
        this(value, true);
    }
    
    public TextNodeExpression(Sequence value, final boolean atomize) {
        super(value);
        m_atomize = atomize;
    }
        
    private TextNodeExpression(TextNodeExpression textNodeExpression) {
        super(textNodeExpression);
        m_atomize = textNodeExpression.m_atomize;
    }
        
    public SequenceType getSequenceType() {
        // m_fnData is inherited; once it is set, the expression yields exactly one string instead
        // of a text node.
        return this.m_fnData ? ImmutableSequenceType.ONE_STRING : SEQUENCE_TYPE;
    }

    public int getNodeType() {
        return 3; // text node
    }

    public Sequence simplify() throws TLException {
        // The result of simplification is whatever the inherited fnData returns for the simplified
        // expression, not necessarily this node.
        return fnData(super.simplify());
    }

    public final Provider translate(ExecutionPlan executionPlan, Provider contextStep) throws TLException {
        // State is pushed so that the text-storing mode set next applies only to this node's
        // steps; popState drops it again before returning.
        executionPlan.pushState();
        executionPlan.storeAsText(true);
        if(m_atomize) {
        	getValue().callFnData();
        }
        Provider addList = getValue().compose(executionPlan, null);
        executionPlan.add(new EndTextNode( executionPlan.getDepth() == 0 ));
        // For a complete node with a static value, the step after the value's provider is cast to
        // a Store and marked complete.
        if (this.isComplete() && getValue().isStatic()) {
            ( (Store) addList.next() ).markAsComplete();
        }
        executionPlan.popState();
        return addList;
    }

    public Sequence copy() {
        return new TextNodeExpression(this);
    }
    
    public final boolean isAllWhiteSpace() {
        // Precondition: the value is static and is a LiteralExpression, since it is cast to one.
        // Empty text counts as all white space, and the scan stops at the first non-white
        // character.
        assert ( getValue().isStatic() ) : "TextNodeExpression::isAllWhiteSpace(): text node is not static.";
        boolean isAllWhite = true;
        CharArrayReference text = ((LiteralExpression) getValue()).getValue();
        int length = text.length();
        for (int i = 0; isAllWhite && i < length; i ++) {
            isAllWhite = CharacterClasses.isWhitespace(text.charAt(i));
        }
        return isAllWhite;
    }
}
