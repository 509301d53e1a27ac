package com.drabenix.xquery.plan.physical.update;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * This class encapsulates a single update operation, as a helper for
 * code generation.
 *
 */
class UpdateOp {

	private final Update m_update;
	private final int m_operation;
	private final Refinable m_target;
	private final Provider m_content;
	
	/**
	 * @param operation The update operation code, 0 through 7.
	 */
	UpdateOp(
		final Update update,
		final int operation,
		final Refinable target,
		final Provider content) {
	    
	    m_update = update;
		m_operation = operation;
		m_target = target;
		m_content = content;
		
		// The content is asked for in modes 2 and 0 and the target in mode 5; what those modes
		// mean is up to Provider and Refinable.
		if(content != null) {
			content.require(Provider.RESET);
			content.require(Provider.STORE_ALL);
		}
		
		target.require(Provider.UNIQUE_ID);
	}
	
	public final void referenceTargetBase(
	    final CompilerCache cc,
	    final ByteCodeOutputStream out) {
	    ((Refinable)m_target.getBase()).reference(out, cc);
	}
	
	public final void render(
		final CompilerCache cc,
		final ByteCodeOutputStream out) {
	    // Operation codes: 0 and 1 insert before or after, 2 and 3 insert as first or last child,
	    // 4 delete, 5 replace, 6 replace value, 7 rename. Any other code emits nothing and only
	    // trips the assertion.
	    switch(m_operation) {
	    case 0:
	    case 1:
	        // Code 0 passes true as the flag, so insert after; code 1 passes false.
	        renderInsert(cc, out, m_operation == 0);
	        break;
	    case 2:
	    case 3:
	        // Here the odd code (3) sets the flag, the reverse of the insert case above.
	        renderInsertChild(
                cc, out,
                m_operation == 3);
	        break;
	    case 4:
	        renderDelete(cc, out);
	        break;
	    case 5:
	        renderReplace(cc, out);
	        break;
	    case 6:
	        renderReplaceValue(cc, out);
	        break;
	    case 7:
	        renderRename(cc, out);
	        break;
	    default:
	        assert false : "UpdateOp::render(): unrecognized update operation.";
	        break;
	    }
	}

	public final int getQueriableIndex() {
	    return m_target.getQueriableIndex();
	}
	
	public final void referenceTarget(
	    final CompilerCache cc,
	    final ByteCodeOutputStream out) {
	    m_target.reference(out, cc);
	}
	
	private final void renderDelete(
	    final CompilerCache cc,
	    final ByteCodeOutputStream out) {
	    assert m_target != null : 
	        "UpdateOp::renderDelete(): delete requires a target.";
	    assert !m_target.isSingleton() : 
	        "UpdateOp::renderDelete(): delete MUST be a node, and a node MUST be a sequence.";
	    assert m_content == null : 
	        "UpdateOp::renderDelete(): delete with content -- inconsistent.";
	    
	    final ConstantPool cp = cc.getConstantPool();
		final short inputSequenceClassId = cp.addClass(InputSequence.CLASS);
		final short getUniqueIdMethodId =
		    cp.addInterfaceMethodRef(inputSequenceClassId, InputSequence.GET_UNIQUE_ID);
		final short updateProcessorClassId = cp.addClass(UpdateProcessor.CLASS);
		final short deleteMethodId =
		    cp.addInterfaceMethodRef(updateProcessorClassId, UpdateProcessor.DELETE);
	    
		/* ifeq: skip ahead when there is no target. */
		out.write(-103);
		final int fixup = out.leap();
		
		/* Get the target's unique id. */
		out.invokeInterface(getUniqueIdMethodId, 0);
		
		m_update.pushUpdateProcessor(out);
		
		/* swap */
		out.write(95);
		
		// The stack is now processor, uid, which is the order delete takes its single argument in.
		out.invokeInterface(deleteMethodId, 1);
		
		m_update.bumpResultCount(cc, out);
		
		/* Goto the next top. */
		out.write(-89);
		// The goto's offset is supplied by the target, so the loop re-enters the target at its
		// next item.
		m_target.takeControl(out);
		
		out.land(fixup);
		
		/* pop: discard the leftover value. */
		out.write(87);
		
		/* Make, if any, refinements nullify their result. */
		m_target.reset(cc, out);
	}
	
	private final void renderInsert(
	    final CompilerCache cc,
	    final ByteCodeOutputStream out,
	    final boolean isAfter) {
	    assert m_target != null :
	        "UpdateOp::renderInsert(): insert requires a target.";
	    assert m_content != null :
	        "UpdateOp::renderInsert(): insert requires content.";
	    assert !m_target.isSingleton() :
	        "UpdateOp::renderInsert(): target MUST be a node and a node MUST be a sequence.";
	    assert !m_content.isSingleton() :
	        "UpdateOp::renderInsert(): the caller SHOULD have wrapped a singleton target in a Single2Sequence.";
	    
	    final ConstantPool cp = cc.getConstantPool();
	    final short inputSequenceClassId = cp.addClass(InputSequence.CLASS);
	    final short getUniqueIdMethodId = 
	        cp.addInterfaceMethodRef(inputSequenceClassId, InputSequence.GET_UNIQUE_ID);
        final short updateProcessorClassId = cp.addClass(UpdateProcessor.CLASS);
        final short insertMethodId = 
            cp.addInterfaceMethodRef(updateProcessorClassId, UpdateProcessor.INSERT);

        /* ifeq */
        out.write(-103);
		// Below the target's flag sits the content sequence, so the loop body must keep it on the
		// stack for every target.
		final int fixup = out.leap();		
		
        /* Get the target's uid. */
		out.invokeInterface(getUniqueIdMethodId, 0);
		/* swap */
		out.write(95);
	
		/* Call UpdateProcessor.insert(target, source, bool). */
		m_update.pushUpdateProcessor(out);
		
		/* dup2_x1, pop */
		out.write(93);
		out.write(87);
		
		/* iconst_1 : iconst_0 */
		out.write(isAfter ? 4 : 3);
		out.invokeInterface(insertMethodId, 3);

		
		// The content was read by this call, so it is rewound to its first item before the next
		// target uses it.
		resequenceContent(cc, out);
	
		m_update.bumpResultCount(cc, out);
		
		// Goto back to the target's next item, with its offset supplied by takeControl.
		out.write(-89);

		m_target.takeControl(out);
		
		out.land(fixup);

		/* pop2: throw away what was kept on the stack
		 * until we knew which branch to take.
		 */
		out.write(88);

		/* Terminate the content... */
		m_content.reset(cc, out);

		/* Make, if any, refinements nullify their result. */
		m_target.reset(cc, out);
	}

	private final void renderInsertChild(
	    final CompilerCache cc,
	    final ByteCodeOutputStream out,
	    final boolean asLast) {
	    assert m_target != null :
	        "UpdateOp::renderInsert(): insert requires a target.";
	    assert m_content != null :
	        "UpdateOp::renderInsert(): insert requires content.";
	    assert !m_target.isSingleton() :
	        "UpdateOp::renderInsert(): target MUST be a node and a node MUST be a sequence.";
	    assert !m_content.isSingleton() :
	        "UpdateOp::renderInsert(): the caller SHOULD have wrapped a singleton target in a Single2Sequence.";
	    
	    final ConstantPool cp = cc.getConstantPool();
	    final short inputSequenceClassId = cp.addClass(InputSequence.CLASS);
	    final short getUniqueIdMethodId = 
	        cp.addInterfaceMethodRef(inputSequenceClassId, InputSequence.GET_UNIQUE_ID);
        final short updateProcessorClassId = cp.addClass(UpdateProcessor.CLASS);
        final short insertMethodId = 
            cp.addInterfaceMethodRef(updateProcessorClassId, UpdateProcessor.INSERT_CHILD);

        /* ifeq */
        out.write(-103);
		final int fixup = out.leap();		
	
        /* Get the target's uid. */
		out.invokeInterface(getUniqueIdMethodId, 0);
		/* swap */
		out.write(95);
	
		/* Call UpdateProcessor.insertChild(target, source, bool). */
		m_update.pushUpdateProcessor(out);
		/* dup2_x1, pop */
		out.write(93);
		out.write(87);
		/* iconst_1 : iconst_0 */
		out.write(asLast ? 4 : 3);
		out.invokeInterface(insertMethodId, 3);

		resequenceContent(cc, out);

		m_update.bumpResultCount(cc, out);

		out.write(-89);

		m_target.takeControl(out);
		
		out.land(fixup);

		/* pop2: throw away what was kept on the stack
		 * until we knew which branch to take.
		 */
		out.write(88);

		/* Terminate the content... */
		m_content.reset(cc, out);

		/* Make, if any, refinements nullify their result. */
		m_target.reset(cc, out);
	}

	private final void renderRename(
	    final CompilerCache cc,
	    final ByteCodeOutputStream out) {
	    assert m_target != null :
	        "UpdateOp::renderRename(): insert requires a target.";
	    assert m_content != null :
	        "UpdateOp::renderRename(): insert requires content.";
	    assert !m_target.isSingleton() :
	        "UpdateOp::renderRename(): target MUST be a node and a node MUST be a sequence.";
	    assert m_content.isSingleton() :
	        "UpdateOp::renderRename(): content MUST be a single xs:QName.";
	    
	    final ConstantPool cp = cc.getConstantPool();
	    final short inputSequenceClassId = cp.addClass(InputSequence.CLASS);
	    final short getUniqueIdMethodId = 
	        cp.addInterfaceMethodRef(inputSequenceClassId, InputSequence.GET_UNIQUE_ID);
        final short updateProcessorClassId = cp.addClass(UpdateProcessor.CLASS);
        final short renameMethodId = 
            cp.addInterfaceMethodRef(updateProcessorClassId, UpdateProcessor.RENAME);

        /* ifeq */
        out.write(-103);
		final int fixup = out.leap();		
	
        /* Get the target's uid. */
		out.invokeInterface(getUniqueIdMethodId, 0);
		/* swap */
		out.write(95);
	
		/* Call UpdateProcessor.rename(target, name). */
		m_update.pushUpdateProcessor(out);
		/* dup2_x1, pop */
		out.write(93);
		out.write(87);
		// A single QName value stays valid for every target, so it is not resequenced. The content
		// is reset both here and after the loop.
		out.invokeInterface(renameMethodId, 2);

		m_content.reset(cc, out);

		m_update.bumpResultCount(cc, out);

		out.write(-89);

		m_target.takeControl(out);
		
		out.land(fixup);

		/* pop2: throw away what was kept on the stack
		 * until we knew which branch to take.
		 */
		out.write(88);

		/* Terminate the content... */
		m_content.reset(cc, out);

		/* Make, if any, refinements nullify their result. */
		m_target.reset(cc, out);
	}

	private final void renderReplace(
	    final CompilerCache cc,
	    final ByteCodeOutputStream out) {
	    assert m_target != null :
	        "UpdateOp::renderReplace(): insert requires a target.";
	    assert m_content != null :
	        "UpdateOp::renderReplace(): insert requires content.";
	    assert !m_target.isSingleton() :
	        "UpdateOp::renderReplace(): target MUST be a node and a node MUST be a sequence.";
	    
	    final ConstantPool cp = cc.getConstantPool();
	    final short inputSequenceClassId = cp.addClass(InputSequence.CLASS);
	    final short getUniqueIdMethodId = 
	        cp.addInterfaceMethodRef(inputSequenceClassId, InputSequence.GET_UNIQUE_ID);
        final short updateProcessorClassId = cp.addClass(UpdateProcessor.CLASS);
        final short replaceMethodId = 
            cp.addInterfaceMethodRef(updateProcessorClassId, UpdateProcessor.REPLACE);
        
        /* ifeq */
        out.write(-103);
		final int fixup = out.leap();		
	
        /* Get the target's uid. */
		out.invokeInterface(getUniqueIdMethodId, 0);
		/* swap */
		out.write(95);
	
		/* Call UpdateProcessor.replace(target, source). */
		m_update.pushUpdateProcessor(out);
		
		/* dup2_x1, pop */
		out.write(93);
		out.write(87);
		out.invokeInterface(replaceMethodId, 2);

		// The content sequence was read by replace, so it is rewound before the next target.
		resequenceContent(cc, out);
		
		m_update.bumpResultCount(cc, out);
			
		out.write(-89);

		m_target.takeControl(out);
		
		out.land(fixup);

		/* pop2: throw away what was kept on the stack
		 * until we knew which branch to take.
		 */
		out.write(88);

		/* Terminate the content... */
		m_content.reset(cc, out);

		/* Make, if any, refinements nullify their result. */
		m_target.reset(cc, out);
	}

	private final void renderReplaceValue(
	    final CompilerCache cc,
	    final ByteCodeOutputStream out) {
	    assert m_target != null :
	        "UpdateOp::renderReplaceValue(): insert requires a target.";
	    assert m_content != null :
	        "UpdateOp::renderReplaceValue(): insert requires content.";
	    assert !m_target.isSingleton() :
	        "UpdateOp::renderReplaceValue(): target MUST be a node and a node MUST be a sequence.";

	    final ConstantPool cp = cc.getConstantPool();
	    final short inputSequenceClassId = cp.addClass(InputSequence.CLASS);
	    final short getUniqueIdMethodId = 
	        cp.addInterfaceMethodRef(inputSequenceClassId, InputSequence.GET_UNIQUE_ID);
        final short updateProcessorClassId = cp.addClass(UpdateProcessor.CLASS);
        // A singleton content is passed as one value; any other content is passed as a sequence,
        // with the matching processor method.
        final MethodInfo whichReplaceValue =
            m_content.isSingleton() ?
                UpdateProcessor.REPLACE_VALUE :
                UpdateProcessor.REPLACE_VALUE_SEQUENCE;
        final short replaceValueMethodId =
            cp.addInterfaceMethodRef(updateProcessorClassId, whichReplaceValue);
        
        /* ifeq */
        out.write(-103);
		final int fixup = out.leap();		
	
        /* Get the target's uid. */
		out.invokeInterface(getUniqueIdMethodId, 0);
		/* swap */
		out.write(95);
	
		/* Call UpdateProcessor.replaceValue(target, value). */
		m_update.pushUpdateProcessor(out);
		
		/* dup2_x1, pop */
		out.write(93);
		out.write(87);
		out.invokeInterface(replaceValueMethodId, 2);

		m_update.bumpResultCount(cc, out);
		
		// Only sequence content needs rewinding between targets. resequenceContent checks this
		// again itself.
		if(!m_content.isSingleton())
			resequenceContent(cc, out);
			
		out.write(-89);

		m_target.takeControl(out);
		
		out.land(fixup);

		/* pop2: throw away what was kept on the stack
		 * until we knew which branch to take.
		 */
		out.write(88);

		/* Make, if any, refinements nullify their result. */
		m_target.reset(cc, out);
		m_content.reset(cc, out);
	}

	/**
	 * Expects the content sequence on top of the stack and leaves it there, rewound and positioned
	 * on its first item; the result of next is dropped. For a singleton it emits nothing.
	 */
	private final void resequenceContent(
	    final CompilerCache cc,
	    final ByteCodeOutputStream out) {
	    /* Reset the content sequence and advance it to its first item. */
		if(!m_content.isSingleton()) {
		    final ConstantPool cp = cc.getConstantPool();
		    final short inputSequenceClassId = cp.addClass(InputSequence.CLASS);
		    final short resetMethodId = cp.addInterfaceMethodRef(inputSequenceClassId, InputSequence.RESET);
		    final short nextMethodId = cp.addInterfaceMethodRef(inputSequenceClassId, InputSequence.NEXT);
		    
			/* dup */
			out.write(89);
			out.invokeInterface(resetMethodId, 0);
			/* dup */
			out.write(89);
			out.invokeInterface(nextMethodId, 0);
			/* pop */
			out.write(87);
		}
	}
}
