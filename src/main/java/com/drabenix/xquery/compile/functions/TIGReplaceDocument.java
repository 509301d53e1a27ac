/*
 * Translates replace-document: the first argument gives the document URI, and the second is
 * composed as the content of an Insert step. That Insert's commit provider becomes the call's
 * single result. translate only returns the commit that translateArgs built, so translateArgs must
 * run first.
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

public class TIGReplaceDocument implements Transformer {
	private TIGReplaceDocument() {
	}
	
	public static TIGReplaceDocument getInstance() {
		return INSTANCE;
	}
	
	public Provider[] translateArgs(ExecutionPlan plan, ArgumentList arguments,
			SequenceType[] expectedTypes, SequenceType newType,
			Provider contextItem) throws TLException {
		assert arguments.getCount() == 2 :
			"TIGReplaceDocument::translateArgs(): argument count incorrect.";
		
		// The insert bracket and an extra scope enclose both the URI and the content, and both
		// close before the commit is added.
		plan.beginInsert();
		plan.increaseScope();
		
		// first argument
		Provider uri = arguments.argumentAt(0).translate(plan, contextItem);
		
		// setup
		plan.pushState();
		// With the caller's state saved, depth restarts at zero and binary and text storage are
		// off for the inserted content; popState restores them after the commit.
		plan.setDepth(0);
		plan.storeAsBinary(false);
		plan.storeAsText(false);
		
		Insert newInsert =
			new Insert(arguments.getOwner().getLexicalValue(), uri, false);
		plan.add(newInsert);
		
		// Second argument.
		arguments.argumentAt(1).compose(plan, contextItem);
		
		plan.decreaseScope();
		plan.endInsert();
		
		plan.increaseScope();
		Provider commit = (Provider) plan.add(newInsert.getCommit());
		plan.decreaseScope();
		
		// restore the saved state
		plan.popState();
		
		return new Provider[] {commit};
	}

	public Provider translate(ExecutionPlan plan, ArgumentList arguments,
			Provider[] arguments2, SequenceType newType, Provider contextStep)
			throws TLException {
		return arguments2[0];
	}

	public final static QName NAME =
		new QName(Namespaces.TIG_URI, new CharString("replace-document"));
	
	private static final TIGReplaceDocument INSTANCE =
									new TIGReplaceDocument();
}
