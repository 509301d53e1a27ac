/*
 * Compiles tig:insert-document into physical plan steps. translateArgs translates the path, adds
 * an Insert step, composes the node under it, then adds the insert's commit step. translate just
 * returns that commit provider. Plan state is pushed and popped around the work, and the insert
 * and scope calls are paired, so their order matters.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Insert;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * TIG extension function:
<pre>
	declare function tig:insert-document($path-argument as xs:string,
	                                     $node as node()) as xs:boolean external;
</pre>
 */
public class TIGInsertDocument 
implements Transformer {
	
	public static final QName NAME = new QName( Namespaces.TIG_URI, new CharString("insert-document"));
	
	private static final TIGInsertDocument INSTANCE = new TIGInsertDocument();
	
	public static TIGInsertDocument getInstance() {
		return INSTANCE;
	}
	
	private TIGInsertDocument() {}
	
	public Provider[] translateArgs(
						ExecutionPlan	executionPlan, 
						ArgumentList	arguments, 
						SequenceType[]	signature, 
						SequenceType	returnType,
						Provider		contextItem
	) throws TLException {
		assert arguments.getCount() == 2 : "TIGInsertDocument::translateArgs(): argument count incorrect.";
		
		// beginInsert and endInsert bracket both argument steps; each increaseScope here is
		// matched by a decreaseScope before popState.
		executionPlan.beginInsert();
		executionPlan.increaseScope();
		Provider path = arguments.argumentAt(0).translate(executionPlan, contextItem);
		
		executionPlan.pushState();
		// These settings hold only between pushState and popState, covering the Insert step and
		// the composed node.
		executionPlan.setDepth(0);
		executionPlan.storeAsBinary(false);
		executionPlan.storeAsText  (false);
		
		Insert insert = new Insert(arguments.getOwner().getLexicalValue(), path, true);
		executionPlan.add(insert);
		arguments.argumentAt(1).compose(executionPlan, contextItem);
				
		executionPlan.decreaseScope();
		
		executionPlan.endInsert();
		
		executionPlan.increaseScope();
		// The commit is added after endInsert and in its own scope, so it sits outside the insert
		// bracket; its provider is the only element of the returned array.
		Provider commit =  (Provider) executionPlan.add(insert.getCommit());
		executionPlan.decreaseScope();
		executionPlan.popState();
		
		return new Provider[] {commit};
	}
	
	public Provider translate(	ExecutionPlan	executionPlan, 
								ArgumentList	argumentList, 
								Provider[]		arguments,
								SequenceType	returnType, 
								Provider		contextStep ) throws TLException {

		return arguments[0];
	}
	 
}
