package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * A location documents can be written to: it hands out output sequences for new or replaced
 * documents, deletes and clears them. Generated code calls it through
 * <code>invokeinterface</code>, so it must stay an interface.
 */
public interface Writeable {

	/**
	 * The class constant used by generated code.
	 */
	public static final ClassInfo CLASS = new ClassInfo(Writeable.class);

	/**
	 * getOutputSequence(int, XSString)
	 */
	public static final MethodInfo GET_OUTPUT_SEQUENCE = new MethodInfo(
		Writeable.class, "getOutputSequence",
		new Class[] { int.class, XSString.class },
		OutputSequence.class);

	/**
	 * release(OutputSequence)
	 */
	public static final MethodInfo RELEASE = new MethodInfo(
		Writeable.class, "release",
		OutputSequence.class,
		void.class);

	/**
	 * Returns an output sequence that writes a document to this location.
	 *
	 * @param mode 0 to insert a new document, 1 to replace it.
	 * @param resultURI Receives the URI of the written document.
	 */
	OutputSequence getOutputSequence(int mode, XSString resultURI) throws TLException;

	/**
	 * Deletes the document with the given URI.
	 *
	 * @return true if it was deleted.
	 */
	boolean delete(CharArrayReference uri) throws TLException;

	/**
	 * Deletes every document of this location.
	 *
	 * @return true if it was cleared.
	 */
	boolean clear() throws TLException;

	/**
	 * Returns the processor that applies updates to the documents of the queriable.
	 */
	UpdateProcessor getUpdateProcessor(Queriable queriable);

	/**
	 * Returns the descriptor of a feature of this location, or null.
	 */
	Object discover(QName feature) throws TLException;

	/**
	 * Tells whether a feature is supported.
	 */
	boolean isFeatureSupported(QName logicalFeature, QName physicalFeature, Object physicalDescriptor);

	/**
	 * Returns an output sequence that writes the document with the given URI.
	 *
	 * @param queryRuntime The runtime the URI is resolved in.
	 * @param outputSequence The sequence to write through, or null.
	 * @param documentURI The URI of the document.
	 * @param mode 0 to insert a new document, 1 to replace it.
	 * @param resultURI Receives the URI of the written document.
	 */
	OutputSequence targetDocument(QueryRuntime queryRuntime, OutputSequence outputSequence, CharArrayReference documentURI, int mode, XSString resultURI) throws TLException;

	/**
	 * Completes and releases an output sequence obtained from this location.
	 */
	void release(OutputSequence outputSequence);
}
