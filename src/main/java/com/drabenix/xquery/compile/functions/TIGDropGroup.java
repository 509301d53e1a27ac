/*
 * Describes tig:drop-group for the compiler: its qualified name, that its calls count as static,
 * and the class and method name that carry out the call.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.dynamic.AdminFacade;

public class TIGDropGroup {
	
	public static final QName	NAME	=	new QName(Namespaces.TIG_URI, new CharString("drop-group"));
	
	private static final TIGDropGroup	INSTANCE	=	new TIGDropGroup();
	
	public static TIGDropGroup getInstance(){
		return INSTANCE;
	}
	
	private TIGDropGroup() {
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

	public Class getImplementor()
	{
	    return AdminFacade.class;
	}
	
	public String getImplementation()
	{
	    // Paired with getImplementor but given as a plain string, so the Java compiler does not
	    // check it against AdminFacade's methods.
	    return "dropGroup";
	}
}
