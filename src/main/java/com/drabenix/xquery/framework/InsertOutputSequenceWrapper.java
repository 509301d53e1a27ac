package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.io.Base64Encoder;
import com.drabenix.util.io.CharSetEncoder;
import com.drabenix.util.io.Encoder;
import com.drabenix.util.io.HexEncoder;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.io.QueryIOException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;

/**
 *
 * This class is an OutputSequenceWrapper used for XQuery insert.
 * When a store call fails, the failure is notified to the wrapped
 * sequence as fatal and rethrown; completion then only completes the
 * wrapped sequence and cleans up.
 */
public class InsertOutputSequenceWrapper extends OutputSequenceWrapper {

    /**
     * Wraps the given output sequence, choosing the binary encoder
     * from the options of the QueryRuntime.
     */
    public static OutputSequence wrap(QueryRuntime runtime, OutputSequence os)
        throws TLException {
        // Each encoding branch sets encoder and encoding together; only the no-encoding branch
        // leaves encoder null, and only the text branch sets storeAsText.
        Encoder encoder = null;
        boolean storeAsText = false;
        CharArrayReference encoding = null;

        CharArrayReference binaryEncoding =
            runtime.getOption(XQueryOptions.BINARY_ENCODING);

        // A missing option falls back to base64, so base64 is the default binary encoding.
        if ((binaryEncoding == null) || (binaryEncoding.equals(XQueryOptions.BASE64_ENCODING))) {
            encoder = new Base64Encoder();
            encoding = XQueryOptions.BASE64_ENCODING;
        } else if (binaryEncoding.equals(XQueryOptions.HEX_ENCODING)) {
            encoder = new HexEncoder();
            encoding = XQueryOptions.HEX_ENCODING;
        } else if (binaryEncoding.equals(XQueryOptions.NO_ENCODING)) {
            // No encoder is created here, so the wrapper receives a null encoder together with the
            // no-encoding marker.
            encoding = XQueryOptions.NO_ENCODING;
        } else if (binaryEncoding.equals(XQueryOptions.TEXT_ENCODING)) {
            try {
                // The charset comes from a separate option from the binary encoding one; if that
                // option is unset, this call fails before any encoder exists.
                encoder = new CharSetEncoder(runtime.getOption(XQueryOptions.CHARSET_ENCODING).toString());
                encoding = XQueryOptions.TEXT_ENCODING;
                storeAsText = true;
            } catch (UnsupportedCharsetException e) {
                // The error names the binary encoding value, not the charset name that was
                // rejected.
                throw QueryIOException.unsupportedEncoding(
                        new UnsupportedEncodingException(binaryEncoding.toString()),
                        binaryEncoding.toString());
            }
        } else {
            // Any value other than base64, hex, none or text is rejected before a wrapper is
            // built.
            throw QueryIOException.unsupportedEncoding(
                    new UnsupportedEncodingException(binaryEncoding.toString()),
                    binaryEncoding.toString());
        }

        // The wrapper is only built once one of the four known encodings has been resolved.
        return new InsertOutputSequenceWrapper(os, encoder, storeAsText, encoding, runtime);
    }


    /**
     * Private constructor; instances are created through wrap.
     */
    private InsertOutputSequenceWrapper(OutputSequence os, Encoder encoder,
                                        boolean storeAsText,
                                        CharArrayReference encoding,
                                        QueryRuntime runtime) {
        super(os, encoder, storeAsText, encoding, runtime);
    }


    /**
     * Forwards storeDocument; a failure is marked fatal, notified and rethrown.
     * @throws TLException if an error occurs
     */
    public final void storeDocument(CharArrayReference documentURI)
        throws TLException {
        try {
            // Every store override follows the same pattern: the flag is set first, the wrapped
            // sequence is notified, and only then is the exception rethrown, so by the time the
            // caller sees the failure setComplete already takes the fatal path.
            super.storeDocument(documentURI);
        } catch (TLException e) {
           // The flag is set before the notify call so that the wrapper is already marked fatal
           // even if notify itself throws.
           m_fatal = true;
           m_outputSequence.notify(ErrorPriority.FATAL, e);
           throw e;
        } catch (Throwable e) {
            // Errors and runtime exceptions are wrapped in a TLException, so callers only ever see
            // the declared exception type.
            m_fatal = true;
            TLException exception = new TLException(e);
            m_outputSequence.notify(ErrorPriority.FATAL, exception);
            throw exception;
        }
    }

    /**
     * Forwards storeNamespace; a failure is marked fatal, notified and rethrown.
     * @throws TLException if an error occurs
     */
    public final void storeNamespace(CharArrayReference prefix,
                                     CharArrayReference namespaceURI,
                                     int depth, AttributeMarkup attributeMarkup,
                                     boolean isComplete) throws TLException {
        try {
            super.storeNamespace(prefix, namespaceURI, depth, attributeMarkup,
                                 isComplete);
        } catch (TLException e) {
            m_fatal = true;
            m_outputSequence.notify(ErrorPriority.FATAL, e);
            throw e;
        } catch (Throwable e) {
            m_fatal = true;
            TLException exception = new TLException(e);
            m_outputSequence.notify(ErrorPriority.FATAL, exception);
            throw exception;
        }
    }

    /**
     * Forwards storeAttribute; a failure is marked fatal, notified and rethrown.
     * @throws TLException if an error occurs
     */
    public final void storeAttribute(CharArrayReference prefix, QName name,
                                     CharArrayReference value, int depth,
                                     TypeAnnotation annotation,
                                     AttributeMarkup markup,
                                     boolean isComplete)
        throws TLException {
        try {
            super.storeAttribute(prefix, name, value, depth, annotation,
                                 markup, isComplete);
        } catch (TLException e) {
            m_fatal = true;
            m_outputSequence.notify(ErrorPriority.FATAL, e);
            throw e;
        } catch (Throwable e) {
            m_fatal = true;
            TLException exception = new TLException(e);
            m_outputSequence.notify(ErrorPriority.FATAL, exception);
            throw exception;
        }

    }

    /**
     * Forwards storeBinary; a failure is marked fatal, notified and rethrown.
     * @throws TLException if an error occurs
     */
    public void storeBinary(CharArrayReference contentType, byte[] data,
                            int offset, int length, int depth,
                            boolean isComplete)
        throws TLException {
        // Unlike the other store overrides, this method is not final, so a subclass can replace it
        // and drop the fatal handling.
        try {
            super.storeBinary(contentType, data, offset, length, depth,
                              isComplete);
        } catch (TLException e) {
           m_fatal = true;
           m_outputSequence.notify(ErrorPriority.FATAL, e);
           throw e;
        } catch (Throwable e) {
            m_fatal = true;
            TLException exception = new TLException(e);
            m_outputSequence.notify(ErrorPriority.FATAL, exception);
            throw exception;
        }
    }

    /**
     * Forwards storeCData; a failure is marked fatal, notified and rethrown.
     * @throws TLException if an error occurs
     */
    public final void storeCData(CharArrayReference data, int depth,
                                 boolean isComplete)
        throws TLException {
        try {
            super.storeCData(data, depth, isComplete);
        } catch (TLException e) {
           m_fatal = true;
           m_outputSequence.notify(ErrorPriority.FATAL, e);
           throw e;
        } catch (Throwable e) {
            m_fatal = true;
            TLException exception = new TLException(e);
            m_outputSequence.notify(ErrorPriority.FATAL, exception);
            throw exception;
        }
    }

    /**
     * Forwards storeComment; a failure is marked fatal, notified and rethrown.
     * @throws TLException if an error occurs
     */
    public final void storeComment(CharArrayReference data, int depth,
                                   boolean isComplete)
        throws TLException {
        try {
            super.storeComment(data, depth, isComplete);
        } catch (TLException e) {
           m_fatal = true;
           m_outputSequence.notify(ErrorPriority.FATAL, e);
           throw e;
        } catch (Throwable e) {
            m_fatal = true;
            TLException exception = new TLException(e);
            m_outputSequence.notify(ErrorPriority.FATAL, exception);
            throw exception;
        }
    }

    /**
     * Forwards storeElement; a failure is marked fatal, notified and rethrown.
     * @throws TLException if an error occurs
     */
    public final void storeElement(CharArrayReference prefix, QName name,
                                   int depth, ElementAnnotation annotation,
                                   boolean isNil)
        throws TLException {
        try {
            super.storeElement(prefix, name, depth, annotation, isNil);
        } catch (TLException e) {
           m_fatal = true;
           m_outputSequence.notify(ErrorPriority.FATAL, e);
           throw e;
        } catch (Throwable e) {
            m_fatal = true;
            TLException exception = new TLException(e);
            m_outputSequence.notify(ErrorPriority.FATAL, exception);
            throw exception;
        }
    }

    /**
     * Forwards storePI; a failure is marked fatal, notified and rethrown.
     * @throws TLException if an error occurs
     */
    public final void storePI(CharArrayReference target,
                              CharArrayReference data, int depth,
                              CharArrayReference whiteSpace, boolean isComplete)
        throws TLException {
        try {
            super.storePI(target, data, depth , whiteSpace, isComplete);
        } catch (TLException e) {
           m_fatal = true;
           m_outputSequence.notify(ErrorPriority.FATAL, e);
           throw e;
        } catch (Throwable e) {
            m_fatal = true;
            TLException exception = new TLException(e);
            m_outputSequence.notify(ErrorPriority.FATAL, exception);
            throw exception;
        }
    }

    /**
     * Forwards storeText; a failure is marked fatal, notified and rethrown.
     * @throws TLException if an error occurs
     */
    public final void storeText(CharArrayReference data, int depth,
                                boolean isComplete)
        throws TLException {
        try {
            super.storeText(data, depth, isComplete);
        } catch (TLException e) {
           m_fatal = true;
           m_outputSequence.notify(ErrorPriority.FATAL, e);
           throw e;
        } catch (Throwable e) {
            m_fatal = true;
            TLException exception = new TLException(e);
            m_outputSequence.notify(ErrorPriority.FATAL, exception);
            throw exception;
        }
    }

    /**
     * Forwards storeWhiteSpace; a failure is marked fatal, notified and rethrown.
     * @throws TLException if an error occurs
     */
    public final void storeWhiteSpace(CharArrayReference data, int depth,
                                      boolean isComplete)
        throws TLException {
        try {
            super.storeWhiteSpace(data, depth, isComplete);
        } catch (TLException e) {
           m_fatal = true;
           m_outputSequence.notify(ErrorPriority.FATAL, e);
           throw e;
        } catch (Throwable e) {
            m_fatal = true;
            TLException exception = new TLException(e);
            m_outputSequence.notify(ErrorPriority.FATAL, exception);
            throw exception;
        }
    }

    /**
     * Forwards storeXMLDeclaration; a failure is marked fatal, notified and rethrown.
     * @throws TLException if an error occurs
     */
    public final void storeXMLDeclaration(CharArrayReference version,
                                          CharArrayReference encoding,
                                          CharArrayReference standalone,
                                          CharArrayReference original)
        throws TLException {
        try {
            super.storeXMLDeclaration(version, encoding, standalone, original);
        } catch (TLException e) {
           m_fatal = true;
           m_outputSequence.notify(ErrorPriority.FATAL, e);
           throw e;
        } catch (Throwable e) {
            m_fatal = true;
            TLException exception = new TLException(e);
            m_outputSequence.notify(ErrorPriority.FATAL, exception);
            throw exception;
        }
    }

    /**
     * Forwards storeDocTypeDeclaration; a failure is marked fatal, notified and rethrown.
     * @throws TLException if an error occurs
     */
    public final void storeDocTypeDeclaration(CharArrayReference name,
                                              CharArrayReference externalId,
                                              CharArrayReference declarations,
                                              DocTypeMarkup markup,
                                              boolean isComplete)
        throws TLException {
        try {
            super.storeDocTypeDeclaration(name, externalId, declarations, markup, isComplete);
        } catch (TLException e) {
           m_fatal = true;
           m_outputSequence.notify(ErrorPriority.FATAL, e);
           throw e;
        } catch (Throwable e) {
            m_fatal = true;
            TLException exception = new TLException(e);
            m_outputSequence.notify(ErrorPriority.FATAL, exception);
            throw exception;
        }

    }

    /**
     * Forwards storeTypedValue; a failure is marked fatal, notified and rethrown.
     * @throws TLException if an error occurs
     */
    public final void storeTypedValue(TypedValue typedValue)
        throws TLException {
        try {
            super.storeTypedValue(typedValue);
        } catch (TLException e) {
           m_fatal = true;
           m_outputSequence.notify(ErrorPriority.FATAL, e);
           throw e;
        } catch (Throwable e) {
            m_fatal = true;
            TLException exception = new TLException(e);
            m_outputSequence.notify(ErrorPriority.FATAL, exception);
            throw exception;
        }
    }

    /**
     * Completes the sequence. After a fatal failure only the wrapped
     * sequence is completed and this wrapper is cleaned up.
     */
    public final void setComplete()
        throws TLException
    {
        // After a failure the wrapper's own completion is skipped, and only the wrapped sequence
        // is completed.
        if (m_fatal) {
            try {
                m_outputSequence.setComplete();
            }
            finally {
                // Cleanup runs in a finally block, so it still happens if completing the wrapped
                // sequence throws.
                cleanup();
            }
        }
        else {
            // On the normal path, completion is handled entirely by the superclass.
            super.setComplete();
        }
    }






    /**
     * The name of our class
     */
    public static final CharArrayReference CLASS_NAME =
        CodeGenerator.internalizeClassName(InsertOutputSequenceWrapper.class);

    private static final String WRAP_NAME = "wrap";

    /**
     * The method name and signature are kept together with the class name so that generated code
     * can call wrap.
     */
    public static final CharArrayReference WRAP_METHOD = new CharString(WRAP_NAME);

    /**
     * The parameter types must match those of wrap exactly, or the signature will not describe an
     * existing method.
     */
    public static final CharArrayReference WRAP_SIG =
        MethodDescriptor.getSignature(
                InsertOutputSequenceWrapper.class, WRAP_NAME,
                new Class[] {QueryRuntime.class, OutputSequence.class});


    /*
     * Member variables *************************************************
     */

    /**
     * True once a store call has failed
     */
    protected boolean m_fatal;
}
// InsertOutputSequenceWrapper
