/*
 * Describes tig:kill-session for the compiler: its qualified name, a static call, and AdminFacade
 * with the method name killSession as what performs it.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.AdminFacade;

public class TIGKillSession {
	
	public static final QName	NAME	=	new QName(Namespaces.TIG_URI, new CharString("kill-session"));
	
	private static final TIGKillSession	INSTANCE	=	new TIGKillSession();
	
	public static TIGKillSession getInstance(){
		return INSTANCE;
	}
	
	private TIGKillSession() {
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
	    // Null for any arguments, so the call is never replaced by a constant at compile time.
	    return null;	
	}

	public Class getImplementor()
	{
	    return AdminFacade.class;
	}
	
	public String getImplementation()
	{
	    return "killSession";
	}
}
