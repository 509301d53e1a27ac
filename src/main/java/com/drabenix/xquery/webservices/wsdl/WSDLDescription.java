/*
 * Writes an XML description of web service functions into an OutputSequence. The result is a root
 * functions element that declares two namespaces and holds one function element per descriptor in
 * a WebServiceLibrary. Each function element holds one arguments element per signature, with a
 * returns type and one argument child per parameter. The constructor interns the element and
 * attribute names once. generateDescription then stores the output sequence in a field that
 * generateFunctionDescription writes through, so it must be called first. One scratch buffer is
 * shared by all steps and is cleared before each value is built in it.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.SequenceType;

import java.util.Iterator;

public class WSDLDescription 
{
	/**
	 * Holds the interned copies of NAME_TABLE, at the same positions, so the constants below index
	 * both arrays alike.
	 */
	private final QName [] m_names ;
	private OutputSequence m_outputSequence ;
	private final WebServiceLibrary m_webServiceLibrary ;

	/**
	 * Each constant is the position of its name in NAME_TABLE, so reordering the table changes
	 * which name each constant selects.
	 */
	private static final int FUNCTIONS = 0 ;
	private static final int FUNCTION = 1 ;
	private static final int NAME = 3 ;
	private static final int PORTS = 4 ;
	private static final int PORT = 5 ;
	private static final int ARGUMENTS = 6 ;
	private static final int RETURNS = 7 ;
	private static final int ARGUMENT = 8 ;
	private static final int TYPE = 9 ;

	private static final QName [] NAME_TABLE =
	{
		new QName (null, new CharString ("functions")),
		new QName (null, new CharString ("function")),
		new QName (null, new CharString ("namespace")),
		new QName (null, new CharString ("name")),
		new QName (null, new CharString ("ports")),
		new QName (null, new CharString ("port")),
		new QName (null, new CharString ("arguments")),
		new QName (null, new CharString ("returns")),
		new QName (null, new CharString ("argument")),
		new QName (null, new CharString ("type")),
	} ;

	public WSDLDescription (QueryRuntime queryRuntime, 
			WebServiceLibrary webServiceLibrary)
	{
		assert (null != queryRuntime) : 
			"WSDLDescription::WSDLDescription(): queryRuntime is null." ;
		m_webServiceLibrary = webServiceLibrary ;
		// Each name is added to the runtime's table and the returned entry is kept, so emitted
		// names are the table's own QName objects.
		m_names = new QName [NAME_TABLE.length] ;
		QNameTable nameTable = queryRuntime.getNameTable () ;
		for (int i = 0 ; i < NAME_TABLE.length ; i++)
			m_names [i] = nameTable.add (NAME_TABLE [i]) ;
	}   

	public void generateDescription (OutputSequence outputSequence) 
	throws TLException
	{
		m_outputSequence = outputSequence ;
		// Opens the root element. The fourth argument of each store call is one greater for
		// content nested one level deeper, starting at 0 here.
		m_outputSequence.storeElement (null, m_names [FUNCTIONS], 
				0, null, false) ;
		m_outputSequence.storeNamespace (
				Namespaces.TIG_PREFIX, Namespaces.TIG_URI, 
				-1 + 2, null, true) ;
		m_outputSequence.storeNamespace (
				Namespaces.XS_PREFIX, Namespaces.XS_URI, 
				-1 + 2, null, true) ;

		UnsyncStringBuffer tempBuffer = new UnsyncStringBuffer () ;
		// A null library still yields a functions element with its namespaces, which is opened
		// above and completed below.
		if (null != m_webServiceLibrary)
		{
			Iterator iterator = m_webServiceLibrary.iterator () ;
			while (iterator.hasNext ())
			{
				tempBuffer.clear () ;
				generateFunctionDescription (
						(WebServiceDescriptor) iterator.next (), tempBuffer) ;
			}
		}
		m_outputSequence.setComplete () ;
	}
	private final void generateFunctionDescription (
			WebServiceDescriptor webServiceDescriptor,
			UnsyncStringBuffer tempBuffer) 
	throws TLException
	{
		m_outputSequence.storeElement (null, m_names [FUNCTION], 
				-1 + 2, null, false) ;

		// If there is a prefix, stick it in a namespace definition and 
		// compute a prefixed name

		QName name = webServiceDescriptor.getName () ;
		CharArrayReference prefix = webServiceDescriptor.getPrefix () ;
		CharArrayReference namespace = name.getNamespaceURI () ;
		CharArrayReference lexicalName = webServiceDescriptor.getLexicalName () ;
		// With a prefix, the prefix is bound to the name's namespace on the function element and
		// the name attribute carries the prefixed lexical name. Without one, the attribute falls
		// back to the Clark form {uri}local.
		if (null != prefix)
		{
			m_outputSequence.storeNamespace (prefix, namespace, 
					-1 + 3, null, true) ;
			m_outputSequence.storeAttribute (null, m_names [NAME], 
					lexicalName, -1 + 3, null, null, true) ;
		}
		else
		{
			m_outputSequence.storeAttribute (null, m_names [NAME], 
					name.getClarkForm (), -1 + 3, null, null, true) ;
		}

		// Insert signature information

		SequenceType [][] signatures = webServiceDescriptor.getSignatures () ;
		// Each entry from getSignatures becomes its own arguments element, with the return type
		// looked up for that signature.
		for (int i = 0 ; i < signatures.length ; i++)
		{
			SequenceType [] signature = signatures [i] ;
			SequenceType returnType = webServiceDescriptor.getReturnType (signature) ;
			m_outputSequence.storeElement (null, m_names [ARGUMENTS],
					-1 + 3, null, false) ;
			tempBuffer.clear () ;
			m_outputSequence.storeAttribute (null, m_names [RETURNS], 
					returnType.toString (tempBuffer), -1 + 4, 
					null, null, true) ;

			// If there are arguments, loop over them

			for (int j = 0 ; j < signature.length ; j++)
			{
				SequenceType arg = signature [j] ;
				CharArrayReference argName = arg.getAlias () ;
				// An unnamed argument is named by its position: the third argument, j = 2, becomes
				// arg2.
				if (null == argName)
				{
					tempBuffer.clear () ;
					tempBuffer.append ("arg") ;
					tempBuffer.append (j) ;
					argName = tempBuffer ;
				}

				// Generate the argument name and type and emit them

				m_outputSequence.storeElement (null, m_names [ARGUMENT],
						-1 + 4, null, true) ;
				// argName may be tempBuffer itself, so the name is stored before the buffer is
				// cleared and refilled with the type.
				m_outputSequence.storeAttribute (null, m_names [NAME], 
						argName, -1 + 5, null, null, true) ;
				tempBuffer.clear () ;
				m_outputSequence.storeAttribute (null, m_names [TYPE], 
						arg.toString (tempBuffer), -1 + 5, null, null, true) ;

			}
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the same message,
	 * so callers need no try block.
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
}
