package com.drabenix.validation.model;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ContentModel;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;

/**
 *      A content model that accepts any sequence of child elements, each to
 *      be validated with one processing model (0 strict, 1 skip, 2 lax).
 */
public final class AnyContentModel implements ContentModel
{
    /**
     *      Returns the shared model of a processing model.
     *
     *      @param processingModel 0 strict, 1 skip, 2 lax
     *      @return the model
     */
    public static AnyContentModel getInstance(int processingModel)
    {
        // The assert runs only with assertions enabled. Without them, a value outside 0..2 fails
        // as an array index out of bounds.
        assert processingModel >= 0 && processingModel <= 2 :
            "AnyContentModel::getInstance(): unknown processing model.";
        return INSTANCES[processingModel];
    }

    private AnyContentModel(int processingModel)
    {
        m_processingModel = processingModel;
    }

    /**
     *      @see ContentModel#newContext()
     */
    public ContentModelState newContext()
    {
        // No positions are kept, because accept never reads them.
        return new ContentModelState(null, m_processingModel);
    }

    /**
     *      @see ContentModel#accept(ValidationContext, SchemaComponent, ContentModelState, QName)
     */
    public boolean accept(ValidationContext context, SchemaComponent owner,
        ContentModelState state, QName name) throws TLException
    {
        // Every child is accepted without a declaration and is handled by this model's processing
        // model.
        state.setCurrent(null, m_processingModel);
        return true;
    }

    /**
     *      @see ContentModel#complete(ValidationContext, SchemaComponent, ContentModelState)
     */
    public boolean complete(ValidationContext context, SchemaComponent owner,
        ContentModelState state) throws TLException
    {
        // Any content, including none, is complete.
        return true;
    }

    private final int m_processingModel;

    /**
     * Indexed by processing model, so the order here must stay 0, 1, 2.
     */
    private static final AnyContentModel[] INSTANCES = {
        new AnyContentModel(0), new AnyContentModel(1), new AnyContentModel(2) };
}
