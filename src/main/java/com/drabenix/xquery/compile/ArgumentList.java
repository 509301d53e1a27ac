package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ArgumentList class holds the arguments of a function call.
 * The sequence types of these arguments form the function call
 * signature.
 *
 * @see     ArgumentVariable
 */
public class ArgumentList {

    /**
     * The owner is fixed at construction; a shallow copy gets a new owner but may share the
     * argument list with this one.
     */
    private final FunctionCallExpression m_functionCallExpression;
    private final List m_arguments;
    private Annotation m_annotation;

    /**
     * Constructs an ArgumentList for the given function call and
     * arguments.
     *
     * @param functionCallExpression  the function call owning this list
     * @param arguments               the argument sequences
     */
    public ArgumentList(FunctionCallExpression functionCallExpression, List arguments) {

        assert functionCallExpression != null :
            "ArgumentList(): functionCallExpression is null.";
        assert arguments != null :
            "ArgumentList(): arguments is null.";
        
        m_functionCallExpression = functionCallExpression;
        // The list is kept by reference, not copied, so changes made here are seen by the caller's
        // list and the reverse.
        m_arguments = arguments;
    }

    /**
     * Used only by copy() so the copied annotation is attached after the shared constructor has
     * run.
     */
    private ArgumentList(FunctionCallExpression functionCallExpression, List arguments, Annotation annotation) {

        this(functionCallExpression, arguments);
        m_annotation = annotation;
    }

    /**
     * Get current number of arguments.
     *
     * @return the current number of arguments
     */
    public final int getCount() {
        return m_arguments.size();
    }

    /**
     * Returns true if this argument list only contains static
     * arguments.
     */
    public final boolean isStatic() {
        // Stops at the first argument that is not static; an empty list counts as static.
        boolean isStatic = true;
        int args = 0;
        int size = m_arguments.size();
        while (isStatic && args < size) {
            isStatic = ((Sequence)m_arguments.get(args)).isStatic();
            args++;
        }
        return isStatic;
    }

    /**
     * Simplify all arguments in this list.
     *
     * @throws TLException
     */
    public final void simplify() throws TLException {

        // Each argument is replaced in place by its simplified form, which may be a different
        // Sequence object.
        for (int args = 0, size = m_arguments.size(); args < size; args++) {
            m_arguments.set(args, ((Sequence)m_arguments.get(args)).simplify());
        }
    }

    /**
     * Returns the argument Sequence
     *
     * @return the argument at the given index
     */
    public final Sequence argumentAt(int index) {
        return (Sequence) m_arguments.get(index);
    }

    /**
     * Add an argument
     */
    public final void addArgument(Sequence argument) {
        m_arguments.add(argument);
    }
    
    /**
     * Sets the the new argument and returns the existing
     * argument.
     */
    public final Sequence setArgument(int index, Sequence argument) {
        return (Sequence) m_arguments.set(index, argument);
    }

    /**
     * Gets the signature of the arguments.
     * 
     * @return signature built from the sequence types of the arguments
     */
    public CharArrayReference getSignature() {

        // For two arguments the result reads "( T1, T2 )", and an empty list gives "( )".
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();

        buffer.append('(');
        buffer.append(' ');

        try {
            Iterator iterator = m_arguments.iterator();
            while (iterator.hasNext()) {
                ((Sequence)iterator.next()).getSequenceType().writeLexicalForm(buffer);
                // The comma goes only between entries, while a space follows every entry, so there
                // is no trailing comma.
                if (iterator.hasNext()) { buffer.append(','); }
                buffer.append(' ');
            }
        }
        catch (IOException e) {
            // Ignored; the signature built so far is returned.
        }

        buffer.append(')');

        return buffer;
    }

    public final void clear() {

        m_arguments.clear();
    }

    /**
     * Copies this ArgumentList.
     *
     * @param owner the function call owning the copy
     * @param deep true if the sequences in the list should be copied
     * @return a copy of this ArgumentList
     */
    public ArgumentList copy(FunctionCallExpression owner, boolean deep) {

        // A shallow copy shares the same List object, so adding, setting or clearing on either
        // copy changes both.
        List args = null;
        Annotation annotation;
        
        if (deep) {
            args = new ArrayList(m_arguments.size());
            for (int i = 0; i < m_arguments.size(); i++) {
                args.add(((Sequence)m_arguments.get(i)).copy());
            }
        }
        else {
            args = m_arguments;
        }

        // The annotation is always copied, even for a shallow copy.
        annotation = (m_annotation != null ? m_annotation.copy(StaticContext.getInstance()) : null);
        
        return new ArgumentList(owner, args, annotation);
    }

    /**
     * Attaches the input annotation into this ArgumentList
     *
     * @param annotation the input annotation
     */
    public final void annotate(Annotation annotation) {
        m_annotation = annotation;
    }

    /**
     * Gets annotation applied to this ArgumentList
     *
     * @return annotation contained in this argumentList
     */
    public final Annotation getAnnotation() {
        return m_annotation;
    }

    public String toString() {
        
        UnsyncStringBuffer buffer = new UnsyncStringBuffer("(");
        
        // Only separators are written for each argument, not the arguments themselves; three
        // arguments give "(, , )".
        for (int i = 0, cnt = m_arguments.size(); i < cnt; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
        }
        
        return buffer.append(")").toString();
    }

    /**
     * Returns the function call expression that owns this
     * argument list.
     */
    public final FunctionCallExpression getOwner() {
        return m_functionCallExpression;
    }
}
