/*
 * Describes one named web service function that may have several arities. Each arity is kept as a
 * WSDInstance with its own argument types, return type, output types, transport implementation and
 * translated argument providers. The descriptor plugs into the query compiler as its own Decorator
 * and Transformer. getBase resolves an instance's types the first time a call of its arity is
 * seen, translateArgs translates the call's arguments and stores them on that instance, and
 * translate reads them back to build a WebServiceCall. Every lookup picks the first instance whose
 * argument count matches; overload merges another same-named descriptor's instances into this one.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.WebServiceCall;
import com.drabenix.xquery.webservices.transport.WebService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebServiceDescriptor 
extends FunctionDescriptor
implements Decorator, Transformer
{
	/**
	 * One WSDInstance per registered signature, in the order added; every lookup scans from the
	 * front.
	 */
	private final List m_instances ;
	/**
	 * Read for both descriptors when overload reports a clash, so it must be set on each before
	 * overload finds one.
	 */
	private QName m_portName ;

	public WebServiceDescriptor (CharArrayReference lexicalName,
			QName name,
			SequenceType returnType,
			NamedSequenceType [] arguments,
			List output)
	{
		super () ;
		// Registers the first signature with the base descriptor; overload registers the later ones.
		addArgumentTypes (returnType, arguments) ;
		WSDInstance instance = new WSDInstance (returnType, arguments, output) ;
		m_lexicalName = lexicalName ;
		m_instances = new ArrayList () ;
		m_instances.add (instance) ;
		m_name = name ;
		// Pointing the base class's transformer and decorator at this object routes decoration and
		// translation through the methods below.
		m_transformer = this ;
		m_decorator = this ;
	} 

	// Merge the other descriptor's instances into this one, reporting an
	// error for each instance whose argument count clashes with an existing one

	public void overload (QueryRuntime runtime, WebServiceDescriptor other)
	throws TLException
	{
		// Counted before the loop, so incoming instances are checked only against those this
		// descriptor already had, not against each other.
		int instances = m_instances.size () ;
		for (Iterator iterator = other.m_instances.iterator () ; iterator.hasNext () ; )
		{
			WSDInstance otherWSD = (WSDInstance) iterator.next () ;
			SequenceType [] otherSignature = otherWSD.getArguments () ;

			for (int i = 0 ; i < instances ; i++)
			{
				WSDInstance wsd = (WSDInstance) m_instances.get (i) ;
				// Matching is by argument count only: two three-argument signatures clash even
				// when their types differ.
				if (wsd.signatureMatches (otherSignature))
				{
					runtime.error (WSDLException.wsdlFunctionOverloaded (
							toSignature (other, otherWSD),
							other.m_portName.toString (), 
							toSignature (this, wsd),
							m_portName.toString ())) ;
				}
			}
			// If runtime.error returns, the clashing instance is still appended, and a later
			// lookup by that count finds the earlier instance first.
			m_instances.add (otherWSD) ;
			// The base descriptor learns the signature too, so calls of this arity resolve.
			addArgumentTypes (otherWSD.getReturnType (), otherWSD.getArguments ()) ;
		}
	}
	/**
	 * Binds the transport to the first instance with this argument count. If there is no such
	 * instance, nothing changes.
	 */
	public void setWebServiceImplementation (WebService implementation,
			int argumentCount)
	{
		WSDInstance wsd = null ;
		Iterator it = m_instances.iterator ();
		while (it.hasNext ())
		{
			WSDInstance tmp = (WSDInstance)it.next ();
			if (tmp.getArguments ().length == argumentCount)
			{
				wsd = tmp ;
				break;
			}
		}
		if (wsd != null)
			wsd.m_implementation = implementation ;
	}
	/**
	 * Reads the transport from the first instance with this argument count.
	 */
	public WebService getWebServiceImplementation (int argumentCount)
	{
		WSDInstance wsd = null ;
		Iterator it = m_instances.iterator ();
		while (it.hasNext ())
		{
			WSDInstance tmp = (WSDInstance)it.next ();
			if (tmp.getArguments ().length == argumentCount)
			{
				wsd = tmp ;
				break;
			}
		}
		return wsd.m_implementation;
	}

	// Set the port name for use in overload error messages
	public void setPortName (QName portName)
	{
		m_portName = portName ;
	}
	// Begin Decorator methods

	public MetaReferenceSet getBase (ArgumentList args) 
	throws TLException
	{
		WSDInstance result = null ;
		Iterator it = m_instances.iterator () ;
		while (it.hasNext ())
		{
			WSDInstance wsd = (WSDInstance) it.next () ;
			if (wsd.signatureMatches (args))
			{
				result = wsd ;
				break ;
			}
		}
		// No instance has the call's argument count, so there is no base to give.
		if (null == result)
			return (null) ;
		// Decoration runs once per instance. The resolved return type is also written into the
		// base class's return-type slot whose signature has the same length, treating m_returnType
		// and m_signatures as parallel arrays.
		if (false == result.isDecorated ())
		{
			SequenceType returnType = result.decorate () ;
			for (int i = 0 ; i < m_returnType.length ; i++)
			{
				if (result.signatureMatches (m_signatures [i]))
				{
					m_returnType [i] = returnType ;
					break ;
				}
			}
		}
		return (result.getBaseReferenceSet ()) ;
	}
	
	// End Decorator methods

	// Begin Transformer methods

	public Provider [] translateArgs (ExecutionPlan plan,
			ArgumentList args, SequenceType [] logicalArgTypes, 
			SequenceType returnType,
			Provider contextItem)
			throws TLException
			{
		WSDInstance result = null ;
		Iterator it = m_instances.iterator () ;
		while (it.hasNext ())
		{
			WSDInstance wsd = (WSDInstance) it.next () ;
			if (wsd.signatureMatches (args))
			{
				result = wsd ;
				break ;
			}
		}
		assert (null != result) :
			"FunctionDefinition.translateArgs(): Unable to find a matching signature" ;

		// Loop over ArgumentList and translate each one against
		// known input types

		int count = args.getCount () ;
		Argument [] parms = new Argument [count] ;
		SequenceType optionalType = null ;
		Sequence arg ;
		Provider temp ;
		// Arguments are walked from last to first, so a missing type is filled from the next
		// higher position. With logical types {A, null, B} and three arguments, i = 2 takes B, i =
		// 1 keeps B, and i = 0 takes A.
		for (int i = count - 1 ; i >= 0 ; i--)
		{
			arg = args.argumentAt (i) ;
			temp = arg.translate (plan, contextItem) ;

			// Keep the last known type when the declared type is
			// missing or null

			if (i < logicalArgTypes.length && logicalArgTypes [i] != null)
				optionalType = logicalArgTypes [i] ;

			parms [i] = new Argument (
					args.getOwner ().getLexicalValue (),
					arg.getLexicalValue (), temp, optionalType,
					FunctionCallExpression.argInputMode(arg)) ;
			// A runtime type check is requested when AnalysisTools reports one is needed for the
			// argument's static type against the chosen type.
			if (AnalysisTools.isDynamicCheckRequired (arg.getSequenceType (),
					optionalType))
				parms [i].requireDynamicTypeCheck () ;

			plan.add (parms [i]) ;
		}
		// translate later reads these providers back from the instance, so translateArgs must run
		// first for the same arity.
		result.setPhysicalArgs (parms);

		return (parms);
			}

	public Provider translate(ExecutionPlan plan, ArgumentList args, 
			Provider[] parms, SequenceType returnType, Provider contextStep) 
	throws TLException
	{
		WSDInstance result = null ;
		Iterator it = m_instances.iterator () ;
		while (it.hasNext ())
		{
			WSDInstance wsd = (WSDInstance) it.next () ;
			// Matched on the number of providers, which equals the argument count that
			// translateArgs used to size them.
			if (wsd.signatureMatches (parms))
			{
				result = wsd ;
				break ;
			}
		}
		// Node-valued results use mode 4, atomic results mode 1.
		int mode = returnType.isNode () ? 4 : 1;
		assert (null != result) :
			"FunctionDefinition.translateArgs(): Unable to find a matching signature" ;
		// The call is built from the providers stored by translateArgs, not from the parms passed
		// in.
		WebServiceCall webServiceCall = new WebServiceCall (
	   			 args.getOwner().getLexicalValue(), m_name,
	    		 result.getPhysicalArgs(), result.getArguments(), mode,
	    		 result.getOutput());
		return (Provider)plan.add(webServiceCall);
	}

	// End Transformer methods

	/**
	 * Generate a signature string from the descriptor's name and the
	 * instance's argument and return types.
	 * 
	 * @param descriptor the descriptor supplying the function name
	 * @param wsd the instance supplying the argument and return types
	 * @return the string representation of the signature
	 */
	private final static String toSignature (WebServiceDescriptor descriptor, WSDInstance wsd )
	{
		assert (null != wsd.m_arguments) : 
			"WebServiceDescriptor::toSignature(): m_arguments is null." ;
		assert (null != wsd.m_returnType) : 
			"WebServiceDescriptor::toSignature(): m_returnType is null." ;

		UnsyncStringBuffer buffer = new UnsyncStringBuffer () ;
		CharArrayReference lexicalName = descriptor.m_lexicalName ;
		QName name = descriptor.m_name ;
		SequenceType [] args = wsd.m_arguments ;
		SequenceType returnType = wsd.m_returnType ;

		// The namespace appears in braces only when the lexical name has no colon and the name has
		// a namespace: {ns}getQuote(...) but p:getQuote(...).
		if (lexicalName.indexOf (':') < 0 && null != name.getNamespaceURI ())
		{
			buffer.append ('{') ;
			buffer.append (name.getNamespaceURI ()) ;
			buffer.append ('}') ;
		}
		buffer.append (lexicalName).append ('(') ;

		// Arguments are numbered from 1 and joined by commas: three arguments give formatArg calls
		// for 1, 2 and 3, with a comma before the second and third.
		switch (args.length)
		{
		case 0:
			break ;
		case 1:
			formatArg (1, args [0], buffer) ;
			break ;
		default:
			formatArg (1, args [0], buffer) ;
			for (int i = 1 ; i < args.length ; i++)
			{
				buffer.append (",") ;
				formatArg (i + 1, args [i], buffer) ;
			}
		break ;
		}
		// The return type follows " as ", so a zero-argument function reads name() as type.
		buffer.append (')').append (" as ") ;
		returnType.toString (buffer) ;
		return buffer.toString () ;
	}

	/**
	 * Turns ClassNotFoundException into a NoClassDefFoundError carrying the same message.
	 */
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
	/**
	 * Per-arity record. decorate resolves its types in place, and translateArgs fills its
	 * providers.
	 */
	private class WSDInstance
	{
		private SequenceType m_returnType ;
		private final NamedSequenceType [] m_arguments ;
		/**
		 * Output types are resolved together with the arguments and passed on to WebServiceCall.
		 */
		private final List m_output ;
		private Provider[] m_providers ;
		private boolean m_isDecorated ;
		private MetaReferenceSet m_baseReferenceSet ;
		/**
		 * Transport for this arity, set through setWebServiceImplementation.
		 */
		protected WebService m_implementation ;

		private WSDInstance (SequenceType returnType, 
				NamedSequenceType [] arguments,
				List output) 
		{
			m_returnType = returnType ;
			m_arguments = arguments ;
			// A null output list becomes an empty one, so decorate and getOutput never see null.
			m_output = output != null ? output : new ArrayList ();
		}

		final SequenceType getReturnType ()
		{
			return (m_returnType) ;
		}

		final NamedSequenceType [] getArguments ()
		{
			return (m_arguments) ;
		}

		final List getOutput ()
		{
			return (m_output) ;
		}

		final void setPhysicalArgs (Provider [] args)
		{
			m_providers = args;
		}
		final Provider [] getPhysicalArgs ()
		{
			return (m_providers) ;
		}

		/**
		 * All three overloads compare only counts, whatever form the arguments take.
		 */
		final boolean signatureMatches (ArgumentList args)
		{
			return (args.getCount () == m_arguments.length) ;
		}

		final boolean signatureMatches (Provider [] args)
		{
			return (args.length == m_arguments.length) ;
		}

		final boolean signatureMatches (SequenceType [] args)
		{
			return (args.length == m_arguments.length) ;
		}
		final SequenceType decorate () 
		throws TLException
		{
			// A missing return type is replaced by an item type, so there is always a type to
			// resolve.
			if (null == m_returnType)
				m_returnType = new SequenceType (Item.ITEM, -2) ;
			m_returnType = m_returnType.resolve () ;
			for (int i = 0, j = m_arguments.length ; i < j ; i++)
				m_arguments [i].resolve () ;
			// Output entries are cast to SequenceType, so the list given to the constructor must
			// hold only those.
			for (int i = 0, j = m_output.size() ; i < j ; i++)
				((SequenceType)m_output.get(i)).resolve () ;
			m_isDecorated = true ;
			return (m_returnType) ;
		}
		final boolean isDecorated () 
		{
			return (m_isDecorated) ;
		}
		final MetaReferenceSet getBaseReferenceSet ()
		{
			// Fetched from StaticContext on first use and cached for later calls.
			if (null == m_baseReferenceSet)
				m_baseReferenceSet = StaticContext.getVirtualBase () ;
			return (m_baseReferenceSet) ;
		}

	}

}
