/*
 * Describes a source a query can read. It is identified by a URI with a version and a schema
 * definition, and yields its contents as an InputSequence, either as one document or as a
 * collection. It also answers feature questions, saves and restores state, refreshes itself
 * against a runtime and execution context, and takes input sequences back through release. The
 * static ClassInfo and MethodInfo constants describe the interface and four of its methods
 * reflectively. Each Class is loaded into a QueriableClasses field and reused by later constants.
 */
package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.io.InputSequence;

public interface Queriable {
	/**
	 * Each ternary reads the shared QueriableClasses field and loads the class by name only while
	 * that field is still null, then stores it. CLASS therefore fills queriableClass and the later
	 * constants reuse it. A missing class surfaces as NoClassDefFoundError while the interface
	 * initializes.
	 */
	public static final ClassInfo CLASS = new ClassInfo(QueriableClasses.queriableClass == null? (QueriableClasses.queriableClass = QueriableClasses.classForName("com.drabenix.xquery.Queriable")): QueriableClasses.queriableClass);
	/**
	 * The Class arguments follow the signatures declared below. discover takes a QName and returns
	 * Object, loadDocument and loadCollection take a QueryRuntime and return an InputSequence, and
	 * getURI, with no parameters, lists only CharArrayReference.
	 */
	public static final MethodInfo  DISCOVER = new MethodInfo(QueriableClasses.queriableClass == null? (QueriableClasses.queriableClass = QueriableClasses.classForName("com.drabenix.xquery.Queriable")): QueriableClasses.queriableClass, "discover", QueriableClasses.qNameClass == null? (QueriableClasses.qNameClass = QueriableClasses.classForName("com.drabenix.util.xml.QName")): QueriableClasses.qNameClass, QueriableClasses.objectClass == null? (QueriableClasses.objectClass = QueriableClasses.classForName("java.lang.Object")): QueriableClasses.objectClass);
	public static final MethodInfo  LOAD_DOCUMENT = new MethodInfo(QueriableClasses.queriableClass == null? (QueriableClasses.queriableClass = QueriableClasses.classForName("com.drabenix.xquery.Queriable")): QueriableClasses.queriableClass, "loadDocument", QueriableClasses.queryRuntimeClass == null? (QueriableClasses.queryRuntimeClass = QueriableClasses.classForName("com.drabenix.xquery.QueryRuntime")): QueriableClasses.queryRuntimeClass, QueriableClasses.inputSequenceClass == null? (QueriableClasses.inputSequenceClass = QueriableClasses.classForName("com.drabenix.xquery.io.InputSequence")): QueriableClasses.inputSequenceClass);
	public static final MethodInfo  LOAD_COLLECTION = new MethodInfo(QueriableClasses.queriableClass == null? (QueriableClasses.queriableClass = QueriableClasses.classForName("com.drabenix.xquery.Queriable")): QueriableClasses.queriableClass, "loadCollection", QueriableClasses.queryRuntimeClass == null? (QueriableClasses.queryRuntimeClass = QueriableClasses.classForName("com.drabenix.xquery.QueryRuntime")): QueriableClasses.queryRuntimeClass, QueriableClasses.inputSequenceClass == null? (QueriableClasses.inputSequenceClass = QueriableClasses.classForName("com.drabenix.xquery.io.InputSequence")): QueriableClasses.inputSequenceClass);
	public static final MethodInfo  GET_URI = new MethodInfo(QueriableClasses.queriableClass == null? (QueriableClasses.queriableClass = QueriableClasses.classForName("com.drabenix.xquery.Queriable")): QueriableClasses.queriableClass, "getURI", QueriableClasses.charArrayReferenceClass == null? (QueriableClasses.charArrayReferenceClass = QueriableClasses.classForName("com.drabenix.util.CharArrayReference")): QueriableClasses.charArrayReferenceClass);
	
	public int getVersion();
	
	public CharArrayReference getURI();
	public SchemaDefinition getSchemaDefinition();
	
	/**
	 * documentExists may throw TLException, whereas isDocument and isCollection are declared
	 * without checked exceptions.
	 */
	public boolean documentExists() throws TLException;
	
	/**
	 * loadCollection and loadDocument take the same QueryRuntime type (named context in
	 * loadDocument) and both return an InputSequence.
	 */
	public InputSequence loadCollection(QueryRuntime runtime) 
		throws TLException;
	public InputSequence loadDocument(QueryRuntime context) 
		throws TLException;
	
	// Support for the fn:function-available method.
	public boolean isFeatureSupported(QName logicalFeature, QName physicalFeature, Object physicalDescriptor);
	
	// Support for state persistence.
	public void saveState(OutputSequence output, int startDepth) throws TLException;
	/**
	 * saveState writes into a caller-supplied OutputSequence starting at startDepth, whereas
	 * loadState receives a QueryEnvironment and returns an OutputSequence.
	 */
	public OutputSequence loadState(QueryEnvironment context) throws TLException;
	
	public Object discover(QName feature) throws TLException;
	public boolean isDocument();
	public boolean isCollection();
	
	/**
	 * refresh is declared to return a Queriable and is given both the runtime and the
	 * ExecutionContext, the same context that resolves URIs to Queriables.
	 */
	public Queriable refresh(QueryRuntime runtime, ExecutionContext context) 
		throws TLException;
	// Here we map a source document matched to a new destination location.
	public InputSequence targetDocument(
		QueryRuntime runtime, InputSequence input, CharArrayReference url)
		throws TLException;
	
	// Release an input sequence for this Queriable.
	public void release(InputSequence in);
}
