package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;

/**
 *      A content model over child elements, run step by step: each child
 *      name is fed to {@link #accept}, which advances a
 *      {@link ContentModelState}, and {@link #complete} checks that the
 *      content may end.
 */
public interface ContentModel
{
    /**
     *      Creates the state of a new, empty content.
     *
     *      @return the initial state
     */
    public ContentModelState newContext();

    /**
     *      Accepts the next child element. On return, the state gives the
     *      declaration of the child and the processing model to validate it
     *      with.
     *
     *      @param context reports errors
     *      @param owner the component whose content this is
     *      @param state the current state, advanced in place
     *      @param name the child element name
     *      @return whether the child is allowed
     *      @throws TLException if the context rejects an error
     */
    public boolean accept(ValidationContext context, SchemaComponent owner,
        ContentModelState state, QName name) throws TLException;

    /**
     *      Checks that the content may end in the given state.
     *
     *      @param context reports errors
     *      @param owner the component whose content this is
     *      @param state the current state
     *      @return whether the content is complete
     *      @throws TLException if the context rejects an error
     */
    public boolean complete(ValidationContext context, SchemaComponent owner,
        ContentModelState state) throws TLException;
}
