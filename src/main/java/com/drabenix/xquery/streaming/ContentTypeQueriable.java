package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;

/**
 * A queriable whose documents can be read as a given content type (HTML, text, zip, binary …)
 * by the parser registered for it.
 */
public interface ContentTypeQueriable extends Queriable {

	/**
	 * The class constant used by generated code.
	 */
	public static final ClassInfo CLASS = new ClassInfo(ContentTypeQueriable.class);

	/**
	 * loadDocument(QueryRuntime, CharArrayReference)
	 */
	public static final MethodInfo LOAD_DOCUMENT = new MethodInfo(
		ContentTypeQueriable.class, "loadDocument",
		new Class[] { QueryRuntime.class, CharArrayReference.class },
		InputSequence.class);

	/**
	 * loadCollection(QueryRuntime, CharArrayReference)
	 */
	public static final MethodInfo LOAD_COLLECTION = new MethodInfo(
		ContentTypeQueriable.class, "loadCollection",
		new Class[] { QueryRuntime.class, CharArrayReference.class },
		InputSequence.class);

	/**
	 * Loads the document, parsed as the content type.
	 */
	InputSequence loadDocument(QueryRuntime queryRuntime, CharArrayReference contentType) throws TLException;

	/**
	 * Loads the collection, each document parsed as the content type.
	 */
	InputSequence loadCollection(QueryRuntime queryRuntime, CharArrayReference contentType) throws TLException;
}
