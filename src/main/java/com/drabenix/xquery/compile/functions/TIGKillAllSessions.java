/*
 * Describes tig:kill-all-sessions for the compiler: a static call whose work is done by the
 * AdminFacade method named killAllSessions, with simplify returning null so the call is never
 * folded away.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.AdminFacade;

public class TIGKillAllSessions {
	
	public static final QName	NAME	=	new QName(Namespaces.TIG_URI, new CharString("kill-all-sessions"));
	
	private static final TIGKillAllSessions	INSTANCE	=	new TIGKillAllSessions();
	
	public static TIGKillAllSessions getInstance(){
		return INSTANCE;
	}
	
	private TIGKillAllSessions() {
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
	    return null;	
	}

	public Class getImplementor()
	{
	    return AdminFacade.class;
	}
	
	public String getImplementation()
	{
	    // A plain string, so a rename on AdminFacade is not caught by the Java compiler; it must
	    // be kept in step by hand.
	    return "killAllSessions";
	}
}
