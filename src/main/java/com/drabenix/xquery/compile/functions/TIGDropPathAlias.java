/*
 * Describes tig:drop-path-alias for the compiler: its name, the AdminFacade class and method name
 * that implement it, and a simplify step that never folds the call.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.AdminFacade;

public class TIGDropPathAlias {
	
	public static final QName	NAME	=	new QName(Namespaces.TIG_URI, new CharString("drop-path-alias"));
	
	private static final TIGDropPathAlias	INSTANCE	=	new TIGDropPathAlias();
	
	public static TIGDropPathAlias getInstance(){
		return INSTANCE;
	}
	
	private TIGDropPathAlias() {
	}
	
	public final QName getName()
	{
	    return NAME;	
	}
	
	public boolean isStatic(
	    ArgumentList arguments)
	{
	    // Unlike tig:drop-group and tig:drop-user, calls are reported as not static, whatever the
	    // arguments are.
	    return false;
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
	    return "dropPathAlias";
	}
}
