package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;

/**
 * Super class of the steps that must redirect their output to new local variables.
 */
public abstract class Redirect extends AbstractPhysicalStep {
	
	/**
	 * Local slot that keeps the output in effect before the redirect; it is assigned on every
	 * render call.
	 */
	protected short m_outputIndex;
	
	/**
	 * Local slots that keep the text flag and depth in effect before the redirect; zero until
	 * render runs.
	 */
	protected short m_textIndex, m_depthIndex;
	
	/**
	 * Constructor.
	 * 
	 * @param	lexicalForm	The lexical form maintained in the plan and used to re-generate the query if needed.
	 */
	protected Redirect(final CharArrayReference lexicalForm) {
		super(lexicalForm);
	}
	
	/**
	 * Saves the current output into a new local variable, lets the subclass push the redirected output
	 * and stores it as the current output.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#render(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream render(final CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "Exists::render(): compilerCache is null.";
		assert byteCodeOutputStream != null : "Exists::render(): byteCodeOutputStream is null.";
		
		// Save the current output into a new local variable.
		m_outputIndex = compilerCache.useFreeLocalIndex();
		// Local slot 2 holds the current output in the generated method; its value is copied to a
		// fresh local before the subclass replaces it.
		CodeGenerator.aLoad(byteCodeOutputStream, (short) 2); // output
		CodeGenerator.aStore(byteCodeOutputStream, m_outputIndex);
		
		// Text pending before the redirect belongs to the output saved above: its flag and depth
		// are saved and the flag cleared, so the redirected output neither ends nor moves it.
		m_textIndex = compilerCache.useFreeLocalIndex();
		m_depthIndex = compilerCache.useFreeLocalIndex();
		CodeGenerator.iLoad(byteCodeOutputStream, (short) compilerCache.m_classInstanceData[1]);
		CodeGenerator.iStore(byteCodeOutputStream, m_textIndex);
		CodeGenerator.iLoad(byteCodeOutputStream, (short) compilerCache.m_classInstanceData[0]);
		CodeGenerator.iStore(byteCodeOutputStream, m_depthIndex);
		byteCodeOutputStream.write(3); // iconst_0
		CodeGenerator.iStore(byteCodeOutputStream, (short) compilerCache.m_classInstanceData[1]);
		
		// Redirect output.
		this.redirect(compilerCache, byteCodeOutputStream);
		
		// The subclass must leave exactly one reference on the stack, the redirected output, which
		// becomes the new value of slot 2.
		CodeGenerator.aStore(byteCodeOutputStream, (short) 2);
		
		return byteCodeOutputStream;
	}
	
	/**
	 * Implementation of the super class method.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#getStackUsage()
	 */
	public short getStackUsage() {
		// One slot for the output loaded before the save, plus whatever the subclass needs while
		// pushing the redirected output.
		return (short) (1 /* output */ + this.getRedirectStackUsage());
	}
	
	/**
	 * Implementation of the super class method.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#getStackNetUsage()
	 */
	public short getStackNetUsage() {
		// Net zero: the saved output is stored right away, and the redirected output pushed by the
		// subclass is consumed by the final store.
		return 0;
	}

	/**
	 * Renders the code pushing the redirected output on the stack.
	 * 
	 * @param	compilerCache			To maintain the context.
	 * @param	byteCodeOutputStream	The currently populating stream.
	 */
	protected abstract void redirect(final CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream);

	/**
	 * Number of bytes needed on the stack for redirect activities.
	 * 
	 * @return	The number of stack bytes needed for redirect activities. 
	 */
	protected abstract short getRedirectStackUsage();
}
