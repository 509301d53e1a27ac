/*
 * Provides four static query functions that describe web service operations, taken either from a
 * WSDL document passed in or from the services in scope in the current dynamic context. Two of
 * them return a one-item XML description: each wraps a new WSDLFunctions in a ProxiedIOSequence as
 * its output provider and attaches a WSDLDescription that provide later runs. The other two return
 * strings, walking a library's descriptors through a SignaturesIterator inside an
 * IteratorInputSequence. The WSDL variants first feed the whole input into a WSDLCompiler backed
 * by a fresh SchemaCompiler, then compile it into a library.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.functions.SignaturesIterator;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.java.IteratorInputSequence;

import java.util.Iterator;

/**
 * The <code>WSDLFunctions</code> class provides query functions that
 * describe the web service operations declared in a WSDL or in scope,
 * either as an XML description or as a sequence of signature strings.
 */
public class WSDLFunctions
implements OutputSequenceProvider
{
	/**
	 * Assigned by the static factory methods after construction. provide dereferences it, so it
	 * has to be in place before the sequence is read.
	 */
	private WSDLDescription	m_wsdlDescription ;
	/**
	 * Flipped by next. It starts false, so the first call returns true.
	 */
	private boolean m_next ;

	public WSDLFunctions () 
	{
		m_next = false ;
	}
	public static InputSequence describe (InputSequence wsdl) 
	throws TLException
	{
		assert (null != wsdl) : 
			"WSDLFunctions::describe(): wsdl is null." ;

		// Create and initialize WSDLCompiler, pass it the WSDL

		DynamicContext dynamicContext = DynamicContext.getInstance () ;
		// The schema compiler is initialized before it is handed to the WSDL compiler's own
		// initialize call.
		SchemaCompiler schemaCompiler = new SchemaCompiler (dynamicContext) ;
		schemaCompiler.initialize (dynamicContext) ;
		WSDLCompiler wsdlCompiler = new WSDLCompiler (dynamicContext) ;
		wsdlCompiler.initialize (dynamicContext, schemaCompiler) ;
		// All WSDL input is stored and the compiler is marked complete before compileAll builds
		// the library from what was stored.
		wsdl.storeAll (wsdlCompiler, 0) ;
		wsdlCompiler.setComplete () ;

		// Return web service library

		WebServiceLibrary webServiceLibrary =
			wsdlCompiler.compileAll (dynamicContext) ;

		// Create and return the transient sequence
		WSDLFunctions description = new WSDLFunctions () ;
                ProxiedIOSequence proxiedIOSequence =
			new ProxiedIOSequence (dynamicContext, description, 
					dynamicContext.getVirtualDefinition ()) ;
		
                // Assigned after the proxy is created; it only has to be set before provide runs.
                description.m_wsdlDescription = 
			new WSDLDescription(dynamicContext, webServiceLibrary) ;
                return (proxiedIOSequence) ;
	}
	public static InputSequence describeSignatures (InputSequence wsdl) 
	throws TLException
	{
		assert (null != wsdl) : 
			"WSDLFunctions::describeSignatures(): wsdl is null." ;

		// Create and initialize WSDLCompiler, pass it the WSDL

		DynamicContext dynamicContext = DynamicContext.getInstance () ;
		SchemaCompiler schemaCompiler = new SchemaCompiler (dynamicContext) ;
		schemaCompiler.initialize (dynamicContext) ;
		WSDLCompiler wsdlCompiler = new WSDLCompiler (dynamicContext) ;
		wsdlCompiler.initialize (dynamicContext, schemaCompiler) ;
		wsdl.storeAll (wsdlCompiler, 0) ;
		wsdlCompiler.setComplete () ;

		// Return web service library

		Iterator iterator = null ;
		WebServiceLibrary webServiceLibrary =
			wsdlCompiler.compileAll (dynamicContext) ;
		// A null library is replaced by an empty iterator, so SignaturesIterator always receives
		// an iterator.
		if (null != webServiceLibrary)
			iterator = webServiceLibrary.iterator () ;
		else
			iterator = NullIterator.getInstance () ;

		// The XSString instance sets the item type of the returned sequence to xs:string.
		IteratorInputSequence iteratorInputSequence =
			new IteratorInputSequence (new XSString (), false) ;
		iteratorInputSequence.bind (new SignaturesIterator (iterator)) ;
		return (iteratorInputSequence) ;
	}
	public static InputSequence describeInScopeOperations () 
	{

		// Create and return the transient sequence

		DynamicContext dynamicContext = DynamicContext.getInstance () ;
		WSDLFunctions description = new WSDLFunctions () ;
                ProxiedIOSequence proxiedIOSequence =
			new ProxiedIOSequence (dynamicContext, description, 
					dynamicContext.getVirtualDefinition ()) ;
		
		QueryEnvironment queryEnvironment =
			dynamicContext.getQueryEnvironment () ;
		// The in-scope library may be null, in which case WSDLDescription emits only the root
		// element and its namespaces.
		WebServiceLibrary webServiceLibrary =
			queryEnvironment.getInScopeWebServices () ;
                description.m_wsdlDescription = 
			new WSDLDescription(dynamicContext, webServiceLibrary) ;
                return (proxiedIOSequence) ;
	}
	public static InputSequence describeInScopeOperationSignatures () 
	{
		DynamicContext dynamicContext = DynamicContext.getInstance () ;
		QueryEnvironment queryEnvironment =
			dynamicContext.getQueryEnvironment () ;
		WebServiceLibrary webServiceLibrary =
			queryEnvironment.getInScopeWebServices () ;

		Iterator iterator = null ;
		if (null != webServiceLibrary)
			iterator = webServiceLibrary.iterator () ;
		else
			iterator = NullIterator.getInstance () ;

		IteratorInputSequence iteratorInputSequence =
			new IteratorInputSequence (new XSString (), false) ;
		// Each call builds its own iterator chain, so separate calls do not share position.
		iteratorInputSequence.bind (new SignaturesIterator (iterator)) ;
		return (iteratorInputSequence) ;
	}

	public boolean isAggregated ()
	{
		return (false) ;
	}

	public boolean next (QueryRuntime queryRuntime)
	throws TLException
	{
		// Returns true, false, true and so on. A loop that calls next until it returns false sees
		// exactly one item.
		return ((m_next = !m_next)) ;
	}
	public void provide 
	(QueryRuntime queryRuntime, OutputSequence outputSequence) 
	throws TLException
	{
		// Writes the whole description, from the root element to completion, into the given
		// sequence in one call.
		m_wsdlDescription.generateDescription (outputSequence) ;
		outputSequence.setComplete () ;
	}
	public CharArrayReference getDocumentURI ()
	throws TLException
	{
		// The description is generated in memory rather than read from a document, so no URI is
		// reported.
		return (null) ;
	}
	public void release () 
	throws TLException
	{
	}
	// End OutputSequenceProvider methods

	static Class classForName (String name)
	{
		try 
		{
			return Class.forName (name) ;
		}
		catch (ClassNotFoundException exception)
		{
			throw new NoClassDefFoundError (exception.getMessage ()) ;
		}
	}
}
