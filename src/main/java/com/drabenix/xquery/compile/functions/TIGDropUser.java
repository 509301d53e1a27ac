/*
 * Describes tig:drop-user for the compiler as a static call carried out by the AdminFacade method
 * named in getImplementation, with a simplify step that leaves every call unfolded.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.AdminFacade;

/**
 * TIG extension function:
<pre>
	define function tig:drop-user(	$uri	as	xs:string	) as empty-sequence
</pre>
 */
public class TIGDropUser {
	
	public static final QName	NAME	=	new QName(Namespaces.TIG_URI, new CharString("drop-user"));
	
	private static final TIGDropUser	INSTANCE	=	new TIGDropUser();
	
	public static TIGDropUser getInstance(){
		return INSTANCE;
	}
	
	private TIGDropUser() {
	}
	
	public final QName getName()
	{
	    return NAME;	
	}
	
	public boolean isStatic(
	    ArgumentList arguments)
	{
	    return true;
	}
	
	public final Sequence simplify(ArgumentList arguments)
	{
	    // Null even for an empty argument, so, unlike tig:drop-collection, no call to this
	    // function is ever folded at compile time.
	    return null;	
	}

	public Class getImplementor()
	{
	    return AdminFacade.class;
	}
	
	public String getImplementation()
	{
	    return "dropUser";
	}
}
