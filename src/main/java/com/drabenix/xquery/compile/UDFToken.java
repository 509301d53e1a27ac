/*
 * Represents one call to a user-defined function, with its argument list and invocation text, and
 * checks each argument's static type against the function's declared parameter types.
 * verifyArgument reports at most one type error per call, because a flag set on the first mismatch
 * skips the checks for later arguments.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;

class UDFToken {
    private final FunctionDefinition.FDInstance m_function;
    private final ArgumentList m_arguments;
    /**
     * Set once the first mismatch is reported and never cleared, so a call with several bad
     * arguments yields a single error.
     */
    private boolean m_isSignatureMismatched;
    private final CharArrayReference m_invocationLexical;

    UDFToken(FunctionDefinition.FDInstance fd, ArgumentList arguments, CharArrayReference lexical) {
        m_function = fd;
        m_arguments = arguments;
        m_invocationLexical = lexical;
    }

    FunctionDefinition.FDInstance getFunction() {
        return m_function;
    }
    
    CharArrayReference getInvocationLexical() {
        return m_invocationLexical;
    }

    Sequence argumentAt(int index) {
        return m_arguments.argumentAt(index);
    }

    void verifyArgument(StaticContext sc, int index) throws TLException {
        if (!m_isSignatureMismatched) {
            final SequenceType[] signature = m_function.getArguments();
            // The index must be below the signature's length, or the array access throws.
            final SequenceType argType = signature[index];
            final SequenceType funcCallType = m_arguments.argumentAt(index).getSequenceType();
            // An untyped argument is never checked here, so it cannot raise this error.
            if (!funcCallType.isUntyped() && !funcCallType.argumentMatches(argType)) {
                sc.error(TypeException.invalidFunctionArguments(m_function.getName().toString(),
                        SequenceType.buildSignature(signature).toString(),
                        m_arguments.getSignature().toString()));
                m_isSignatureMismatched = true;
            }
        }
    }
}
