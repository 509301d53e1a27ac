/*
 * Compiles fn:collection calls. During static analysis the URI argument is resolved to a queriable
 * source, whose schema root seeds the call's meta references, and the resolved QueriableReference
 * is stored as the argument list's annotation. simplify keeps the call only when the URI, the
 * optional content type and that annotation are all present statically; otherwise it becomes a
 * DynamicDocumentExpression. For kept calls, translateArgs turns the annotation into the source
 * index and translate builds a LoadDocument provider, so decorate or getBase must annotate the
 * list before translation.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.DynamicDocumentExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.FunctionCallExpression;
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

public
class FNCollection implements Decorator, Simplifier, Transformer {

	/**
	 * Qualified name of fn:collection in the function namespace; proxy uses it to rebuild the
	 * call.
	 */
	public static final QName NAME = new QName(
		Namespaces.FN_URI, new CharString("collection")
	);

	/**
	 * Single shared instance; all per-call data travels in the ArgumentList passed to each method.
	 */
	private static final FNCollection INSTANCE = new FNCollection();

	public static FNCollection getInstance() {
		return INSTANCE;
	}

	private FNCollection() {
	}

	/**
	 * Resolves a known URI, stores the reference as the list's annotation and returns a meta
	 * reference set holding the source's root. A resolution failure is reported as a static error,
	 * but compilation goes on with the virtual reference, so a set is still returned.
	 */
	public static
	MetaReferenceSet decorate(CharArrayReference uri, ArgumentList argumentList) throws TLException {
		StaticContext staticContext = StaticContext.getInstance();
		QueriableReference queriableReference = null;
		try {
			queriableReference = staticContext.getQueriableReference(uri);
		} catch (TLException exception) {
			staticContext.error(StaticException.resolutionFailure(exception, uri.toString()));
			queriableReference = staticContext.getVirtualQueriableReference();
		}
		assert queriableReference != null : "FNDocument::getBase(): queriableReference is null.";
		argumentList.annotate(queriableReference);
		Queriable queriable = queriableReference.getQueriable();
		SchemaDefinition schemaDefinition = queriable.getSchemaDefinition();
		return new MetaReferenceSet(queriable, schemaDefinition).addRoot();
	}

	/**
	 * Rebuilds an fn:collection call from an annotated list by appending the resolved reference's
	 * URI as a string literal argument, then simplifies the new call at once. The annotation must
	 * already be set, because the reference is read from it.
	 */
	public static
	Sequence proxy(ArgumentList argumentList) throws TLException {
		QueriableReference queriableReference = (QueriableReference) argumentList.getAnnotation();
		argumentList.addArgument(new LiteralExpression(new XSString(queriableReference.getURI())));
		return new FunctionCallExpression(NAME, argumentList).simplify();
	}

	/**
	 * Works out the static base of the call. Returns null when there is no argument or the first
	 * argument is the empty sequence; otherwise returns a set holding the source's schema root.
	 */
	public final
	MetaReferenceSet getBase(ArgumentList argumentList) throws TLException {
		assert argumentList != null : "FNCollection::getBase(): argumentList is null.";
		int argumentCount = argumentList.getCount();
		boolean virtual = false;
		if (argumentCount > 0 && argumentList.argumentAt(0).getCount() > 0) {
			StaticContext staticContext = StaticContext.getInstance();
			Sequence uriArgument = argumentList.argumentAt(0);
			Queriable queriable = null;
			// A literal URI is resolved now. Unlike decorate, a failure here only warns, and it
			// marks the source as virtual.
			if (uriArgument.isStatic()) {
				QueriableReference queriableReference = null;
				LiteralExpression uri = (LiteralExpression) uriArgument;
				try {
					queriableReference = staticContext.getQueriableReference(uri.getValue());
				} catch (TLException exception) {
					staticContext.warning(StaticException.resolutionFailure(exception, uriArgument.getLexicalValue().toString()));
					queriableReference = staticContext.getVirtualQueriableReference();
					virtual = true;
				}
				assert queriableReference != null : "FNDocument::getBase(): queriableReference is null.";
				queriable = queriableReference.getQueriable();
				// The annotation is set even on the virtual fallback, so a literal URI always
				// leaves an index for translateArgs.
				argumentList.annotate(queriableReference);
			} else {
				// A non-literal URI can't be resolved at compile time, so no annotation is set,
				// which later sends simplify to the dynamic form.
				queriable = staticContext.getVirtualQueriable();
				virtual = true;
			}
			SchemaDefinition schemaDefinition = queriable.getSchemaDefinition();
			MetaReferenceSet metaReferenceSet = new MetaReferenceSet(queriable, schemaDefinition);
			metaReferenceSet.add(new MetaReference(schemaDefinition.getRoot()));
			// The content type in the second argument is checked only against a real source. For
			// example, collection("x", "text/csv") on a source without STREAMING_CONTENT_TYPE
			// support reports an error, while a virtual source skips the check.
			if (argumentCount == 2 && ! virtual && ! queriable.isFeatureSupported(XQueryFeatures.STREAMING_CONTENT_TYPE, null, null)) {
				String contentType = argumentList.argumentAt(1).getLexicalValue().toString();
				String uriArg  = uriArgument.getLexicalValue().toString();
				staticContext.error(QueryIOException.contentTypeNotSupported(contentType, uriArg));
			}
			// Also runs for virtual sources, so their isCollection answer decides whether this
			// error is raised.
			if (! queriable.isCollection()) {
				staticContext.error(QueryIOException.uriNotCollection(uriArgument.getLexicalValue().toString()));
			}
			// Inlining of the owning call is allowed only once a base has been found; the null
			// path leaves it untouched.
			argumentList.getOwner().allowInlining();
			return metaReferenceSet;
		}
		return null;
	}

	public
	Sequence simplify(ArgumentList arguments) throws TLException {

		assert arguments != null : "FNCollection::simplify(): arguments is null.";
		Sequence arg0 = arguments.argumentAt(0);
		// An empty first argument folds the whole call to the empty sequence.
		if (arg0.getCount() == 0) {
			return Expression.EMPTY;
		}
		// A runtime URI, a runtime content type or a missing annotation sends the call to a
		// DynamicDocumentExpression, which receives the content type only when a second argument
		// exists.
		if (! arg0.isStatic() || (arguments.getCount() == 2 && ! arguments.argumentAt(1).isStatic()) || arguments.getAnnotation() == null) {
			return new DynamicDocumentExpression(
				arguments.getOwner().getLexicalValue(), StaticContext.getInstance(), arg0, arguments.getCount() > 1 ? arguments.argumentAt(1) : null, false
			);
		}
		// Null keeps the call as it is, for translateArgs and translate.
		return null;
	}


	public
	Provider [] translateArgs(ExecutionPlan plan, ArgumentList arguments, SequenceType [] signature, SequenceType returnType, Provider target) throws TLException {
		assert arguments != null : "FNCollection::translateArgs(): arguments is null.";
		assert arguments.getCount() == 1 || arguments.getCount() == 2 : "FNCollection::translateArgs(): arguments length is invalid.";
		assert arguments.argumentAt(0) instanceof LiteralExpression : "FNCollection::translateArgs(): argument is not static.";
		// Packs the compile-time results into two constants: the annotated source's index as an
		// xs:integer, and the literal content type, or null when it is absent. The array length is
		// therefore always 2, as translate asserts.
		return new Provider [] { new Constant(new XSInteger(((QueriableReference) arguments.getAnnotation()).getIndex())), (arguments.getCount() == 2 ? new Constant(((LiteralExpression) arguments.argumentAt(1)).getValue()) : null) };
	}

	public
	Provider translate(ExecutionPlan plan, ArgumentList arguments, Provider [] arg, SequenceType returnType, Provider target) throws TLException {
		assert plan != null : "FNCollection::translate(): arguments is null.";
		assert arg.length == 2 : "FNCollection::translate(): arguments length is not one.";
		assert arg[0] instanceof Constant : "FNCollection::translate(): argument is not a constant.";
		int index = ((XSInteger) ((Constant) arg[0]).getValue()).getIntegerValue();
		TypedValue contentType = (arg[1] != null) ? ((Constant)arg[1]).getValue() : null;
		
		// Node-typed results navigate the loaded document as context; any other return type is
		// atomized.
		int mode = (returnType.isNode()) ? InputMode.NAVIGATE_CONTEXT : InputMode.NAVIGATE_ATOMIZE;
		LoadDocument load = new LoadDocument(arguments.getOwner().getLexicalValue(), index, true, mode, contentType);
		// Inside a plan with an in-scope value, the load is wrapped in a CacheJoin that requires
		// unique ids, and the load is pointed at that join. The join, not the bare load, is then
		// added and returned.
		if (plan.getInScope() != null) {
			CacheJoin sharedLoad = new CacheJoin(load, mode);
			sharedLoad.require(Provider.UNIQUE_ID);
			load.setActual(sharedLoad);
			return (Provider) plan.add(sharedLoad);
		}
		// Otherwise a load placed in an inner loop must also provide RESET before it is added.
		if (plan.isInInnerLoop()) {
			load.require(Provider.RESET);
		}
		return (Provider) plan.add(load);
	}

//
//	EOF
//
}
