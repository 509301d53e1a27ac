/*
 * Compiles fn:doc into a document-loading plan step. getBase resolves a static URI to a queriable
 * reference, stores it as the argument list's annotation and returns meta info rooted at that
 * source's schema root. A dynamic URI, or one that fails to resolve, falls back to a virtual
 * source. simplify keeps the call only when the URI and any content type are static and the
 * annotation exists; otherwise it substitutes a DynamicDocumentExpression. translateArgs turns the
 * annotation's index and the content type into constants, and translate unpacks them to build a
 * LoadDocument step.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.DynamicDocumentExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.LoadDocument;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.join.CacheJoin;

public class FNDocument implements Decorator, Simplifier, Transformer {

    public static final QName NAME = new QName(Namespaces.FN_URI,
                                               new CharString("doc"));

    private static final FNDocument INSTANCE = new FNDocument();

    public static FNDocument getInstance() {
        return INSTANCE;
    }

    private FNDocument() {
    }

    /**
     * Returns null when there is no first argument or the first argument is known to be empty.
     */
    public MetaReferenceSet getBase(ArgumentList argumentList) throws TLException {
        assert argumentList != null: "FNDocument::getBase(): argumentList is null.";

        int count = argumentList.getCount();
        // Set when the source is virtual, either because the URI is dynamic or because it could
        // not be resolved; it suppresses the content-type check below.
        boolean error = false;
        if (count > 0 && argumentList.argumentAt(0).getCount() > 0) {
            Queriable queriable = null;
            StaticContext context = StaticContext.getInstance();
            Sequence arg1 = argumentList.argumentAt(0);

            if (arg1.isStatic()) {
                QueriableReference queriableReference = null;
                LiteralExpression uriArg = (LiteralExpression) arg1;

                try {
                    queriableReference = context.getQueriableReference(uriArg.getValue());
                }
                catch (TLException e) {
                    // On a failed lookup the error is reported, and a virtual reference stands in
                    // so that meta info can still be built and compilation can go on.
                    context.error(StaticException.resolutionFailure(e, arg1.getLexicalValue().toString()));
                    queriableReference = context.getVirtualQueriableReference();
                    error = true;
                }

                assert queriableReference != null : "FNDocument::getBase(): queriableReference is null.";
                queriable = queriableReference.getQueriable();
                // simplify checks this annotation and translateArgs reads the queriable index from
                // it, so getBase must run before both.
                argumentList.annotate(queriableReference);
            }
            else {
                queriable = context.getVirtualQueriable();
                error = true;
            }

            // schema definition
            SchemaDefinition rootSD = queriable.getSchemaDefinition();
            MetaReferenceSet metaInfo = new MetaReferenceSet(queriable, rootSD);
            MetaReference metaRef = new MetaReference(rootSD.getRoot());
            metaInfo.add(metaRef);


            //content type argument
            if (count == 2 && !error && !queriable.isFeatureSupported(XQueryFeatures.STREAMING_CONTENT_TYPE, null, null) ) {
                String contentType = argumentList.argumentAt(1).getLexicalValue().toString();
                String uri = arg1.getLexicalValue().toString();
                context.error(QueryIOException.contentTypeNotSupported(contentType, uri));
            }
            // This check runs for virtual sources as well, reporting the URI's source text when
            // the source is not a document.
            if (!queriable.isDocument()) {
                context.error(QueryIOException.uriNotDocument(arg1.getLexicalValue().toString()));
            }

            argumentList.getOwner().allowInlining();
            return metaInfo;
        }
        return null;
    }

    public Sequence simplify(ArgumentList arguments) throws TLException {
        assert arguments != null : "FNDocument::simplify(): arguments is null.";

        Sequence arg1 = arguments.argumentAt(0);

        if (arg1.getCount() == 0) {
            return Expression.EMPTY;
        }

        // All three conditions are needed before translateArgs can build constants: a literal URI,
        // a literal or absent content type, and a resolved reference.
        if (arg1.isStatic() && //URI may differ
            (arguments.getCount() != 2 || arguments.argumentAt(1).isStatic()) && //content type may differ
            arguments.getAnnotation()!=null) { // queriable reference already resolved
            return null; //nothing to do
        }

        // Otherwise the call becomes a dynamic document expression that carries the URI, the
        // static context, and the content type (null for the one-argument form).
        return new DynamicDocumentExpression(arguments.getOwner().getLexicalValue(),
                                           StaticContext.getInstance(),
                                           arg1,
                                           arguments.getCount() > 1 ? arguments.argumentAt(1): null,
                                           true);
    }

    public Provider[] translateArgs(ExecutionPlan plan,
                                    ArgumentList argList,
                                    SequenceType[] argTypes,
                                    SequenceType result,
                                    Provider cxt) throws TLException {
        assert argList != null : "FNDocument::translateArgs(): arguments is null.";
        assert argList.getCount() == 1 || argList.getCount()== 2 : "FNDocument::translateArgs(): arguments length is invalid.";
        assert argList.argumentAt(0) instanceof LiteralExpression: "FNDocument::translateArgs(): argument is not static.";
                
        // The first constant carries the queriable index, not the URI. The second slot is null for
        // the one-argument form, so the array always has the two slots that translate asserts.
        return new Provider[]{
            new Constant(new XSInteger(((QueriableReference) argList.getAnnotation()).getIndex())),
            argList.getCount() == 2 ? new Constant(((LiteralExpression)argList.argumentAt(1)).getValue()) : null};
    }

    public Provider translate(ExecutionPlan plan,
                              ArgumentList argList,
                              Provider[] providers,
                              SequenceType result,
                              Provider ctx) throws TLException {
        assert plan != null : "FNDocument::translate(): arguments is null.";
        assert providers.length == 2 : "FNDocument::translate(): arguments length is not one.";
        assert providers[0] instanceof Constant : "FNDocument::translate(): argument 0  is not a constant.";
        assert providers[1] == null || providers[1] instanceof Constant: "FNDocument::translate(): argument 1 is not a constant.";

        // This reads back the index that translateArgs wrapped as an XSInteger constant.
        int queriableIndex = ((XSInteger)((Constant) providers[0]).getValue()).getIntegerValue();
        TypedValue contentType = providers[1] != null? ((Constant) providers[1]).getValue(): null;

        // A node result navigates the document in context mode; any other result type atomizes
        // while navigating.
        int mode = result.isNode()? InputMode.NAVIGATE_CONTEXT: InputMode.NAVIGATE_ATOMIZE;
        LoadDocument load = new LoadDocument(argList.getOwner().getLexicalValue(), queriableIndex, false, mode, contentType);

        // When the plan has a scope, the load is wrapped in a CacheJoin that is set as its actual
        // provider. The join, not the load, is added and returned, and the inner-loop flag below
        // is skipped.
        if (plan.getInScope() != null) {
            CacheJoin join = new CacheJoin(load, mode);
            load.setActual(join);
            return (Provider) plan.add(join);
        }

        // Outside a scope, a load inside an inner loop is flagged as needing RESET so it can be
        // restarted for each pass.
        if (plan.isInInnerLoop()) {
            load.require(Provider.RESET);
        }
        return (Provider) plan.add(load);
    }
}
