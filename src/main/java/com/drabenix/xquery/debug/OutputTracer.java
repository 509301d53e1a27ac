package com.drabenix.xquery.debug;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.util.xml.XML;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * The class <code>OutputTracer</code> applies the rules of XML to
 * a series of {@link OutputSequence} method callbacks
 * to write a document to an output stream, forwarding every callback
 * to another {@link OutputSequence}.
 */

public class OutputTracer implements OutputSequence
{
    /** The object to which method callbacks are forwarded. */
    private final OutputSequence m_outputSequence;
    
    /** The resource to which the result is written. */
    private final PrintStream m_outputStream;
    
    /** A UTF-8 writer wrapping the output stream. */
    private final Writer m_writer;
    
    /** Prefix and local name pairs of the open elements. */
    private final Stack m_stack;
    
    /** <code>true</code> while a fragmented value is being written and more fragments follow. */
    protected boolean m_streaming;
    
    /** Depth of the innermost open element, or -1 if none is open. */
    protected int m_depth;
    
    /** Since output is streamed, a start tag cannot be terminated when it
     *  is opened; it is terminated by the next call to closeElements().
     * 
     *  <ul>
     *   <li>m_needGT == null indicates that a start tag is not open.</li>
     *   <li>m_needGT == TRUE indicates the open start tag is closed with '&gt;'.</li>
     *   <li>m_needGT == FALSE indicates the open start tag is closed as an empty element.</li>
     *  </ul>
     */
    protected Boolean m_needGT;

    private static final String XMLNS = "xmlns";

    
    /**
     * Constructor. 
     * 
     * @param outputSequence The object to which method callbacks are forwarded.
     * @param outputStream The resource to which the result is written. 
     */
    public OutputTracer(
    		OutputSequence outputSequence,
            PrintStream outputStream) {
        m_outputSequence = outputSequence;
        m_outputStream = outputStream;
        // Markup goes through this buffered UTF-8 writer, while headers and binary data go
        // directly to the stream. The writer must be flushed before writing directly to the stream
        // to keep the output in order.
        m_writer = new OutputStreamWriter(m_outputStream, Charset.forName("UTF-8"));
        m_stack = new Stack();
        m_streaming = false;
        // -1 means no element is open; storeElement sets it to the element's depth.
        m_depth = -1;
    }

    
    /**
     * Forwards the notification to the wrapped output sequence.
     */
    public void notify(Priority priority, TLException exception)throws TLException {
        m_outputSequence.notify(priority, exception);
    }
    
    /**
     * This tracer has no name table.
     */
    public final QNameTable getNameTable()
    {
        // Always returns null; callers must not rely on a name table here.
        return null;
    }
    
    /**
     * @see com.drabenix.xml.io.OutputSequence#storeDocument(com.drabenix.util.CharArrayReference)
     */
    public void storeDocument(
        CharArrayReference documentURI)
        throws TLException
    {        
        // Two blank lines and a header mark the start of each document in the trace. The writer
        // is flushed first, so they follow any text already written.
        try {
            m_writer.flush();
        } catch (IOException e) {
            handleIOException(e);
        }
        m_outputStream.println();
        m_outputStream.println();
        m_outputStream.println("Document { " + documentURI + " }");
    }
    
    /**
     *  Complete or reset this object after the last event has been produced
     *  and processed.
     * 
     *  @throws  TLException
     */
    public void setComplete()
    throws TLException
    {
        // Closes every open element and terminates any pending start tag before the final flush.
        closeElements(0, null);
        try {
            m_writer.flush();
            m_outputStream.println("<<< END RESULT >>>");
        } catch (IOException e) {
            handleIOException(e);
        } finally {
            // The wrapped sequence is completed even when flushing fails.
            m_outputSequence.setComplete();
        }
        
        // These checks pass only if every element was closed and the last fragmented value ended
        // with isComplete.
        assert m_depth == -1 : "OutputSequenceSerializer::setComplete(): m_depth has not been reset.";
        assert m_stack.isEmpty() : "OutputSequenceSerializer::setComplete(): m_stack is not empty.";
        assert !m_streaming : "OutputSequenceSerializer::setComplete(): m_streaming is true.";
    }

    
    /**
     *  The parser calls this method to deliver a fragment of attribute data.
     * 
     *  The boolean <code>isComplete</code> is <code>true</code> when 
     *  the attribute value has been delivered in entirety. If <code>false</code>, 
     *  at least one additional call will be made with the next fragment of 
     *  character data.
     * 
     *  @param prefix The attribute prefix, or <code>null</code>.
     *  @param name The attribute name.
     *  @param attrReference The fragment of the attribute value.
     *  @param depth The document depth to which the attribute belongs.
     *  @param annotation An annotation, if available.
     *  @param markup A markup object associated with this attribute or
     *         <code>null</code>.  
     *  @param isComplete <code>true</code> if this is the last fragment.
     *  @throws  TLException
     */
    public void storeAttribute(
        CharArrayReference prefix,
        QName name,
        CharArrayReference attrReference,
        int depth,
        TypeAnnotation annotation,
        AttributeMarkup markup,
        boolean isComplete)
        throws TLException
    {
        try {
            // An attribute at depth 0 is a top-level item rather than part of an open start tag,
            // so any open elements are closed first.
            if (depth == 0 && m_depth != - 1) {
                closeElements(0, null);
            }
            
            if (markup != null) {
                char quoteType = markup.getQuoteType();
                
                // While m_streaming is true, this call continues the value started by the previous
                // fragment, so the name, equals sign and opening quote are not written again.
                if (! m_streaming) {
                    CharArrayReference whiteSpaceBeforeName =  markup.getWhiteSpaceBeforeName();
                    CharArrayReference whiteSpaceBeforeEquals = markup.getWhiteSpaceBeforeEquals();
                    CharArrayReference whiteSpaceAfterEquals = markup.getWhiteSpaceAfterEquals();
                    
                    m_writer.write(
                        whiteSpaceBeforeName.getArray(),
                        whiteSpaceBeforeName.getOffset(),
                        whiteSpaceBeforeName.getLength());
                    
                    if (prefix != null) {
                        m_writer.write(
                            prefix.getArray(),
                            prefix.getOffset(),
                            prefix.getLength());
                        m_writer.write(':');
                    }
                    
                    CharArrayReference localName = name.getLocalName();
                    m_writer.write(
                        localName.getArray(),
                        localName.getOffset(),
                        localName.getLength()); 
                    
                    m_writer.write(
                        whiteSpaceBeforeEquals.getArray(),
                        whiteSpaceBeforeEquals.getOffset(),
                        whiteSpaceBeforeEquals.getLength());
                    
                    m_writer.write('=');
                    
                    m_writer.write(
                        whiteSpaceAfterEquals.getArray(),
                        whiteSpaceAfterEquals.getOffset(),
                        whiteSpaceAfterEquals.getLength());
                    
                    m_writer.write(quoteType);
                }
                
                // The value is escaped for the quote character that encloses it, so a value in
                // single quotes may keep its double quotes as written.
                if (quoteType == '"') {
                    XMLEncoder.encodeDoubleQuote(m_writer, attrReference);
                } else {
                    XMLEncoder.encodeSingleQuote(m_writer, attrReference);
                }
                
                // The closing quote is written only with the last fragment; earlier fragments
                // leave the value open for the next call.
                if (isComplete) {
                    m_writer.write(quoteType);
                }
            } else {
                // Without markup the attribute is written as a single space, the name, = and a
                // double-quoted value.
                if (! m_streaming) {
                    m_writer.write(' ');

                    if (prefix != null) {
                        m_writer.write(
                            prefix.getArray(),
                            prefix.getOffset(),
                            prefix.getLength());
                        m_writer.write(':');
                    }

                    CharArrayReference localName = name.getLocalName();
                    m_writer.write(
                        localName.getArray(),
                        localName.getOffset(),
                        localName.getLength()); 
                    
                    m_writer.write('=');
                    m_writer.write('"');
                }
                
                XMLEncoder.encodeDoubleQuote(m_writer, attrReference);  
                
                if (isComplete) {
                    m_writer.write('"');
                }
            }
        } catch (IOException e) {
            handleIOException(e);
        } finally {
            // Forwarding happens in finally, so the wrapped sequence receives every callback even
            // if writing the trace fails.
            m_outputSequence.storeAttribute(prefix, name, attrReference, depth, annotation, markup, isComplete);            
        }
        
        // Set only after forwarding, so the next fragment call knows whether it continues this
        // value. If forwarding throws, the flag is left unchanged.
        m_streaming = !isComplete;
    }

    
    /**
     *  The parser calls this method to deliver a namespace declaration.
     * 
     *  @param prefix The prefix bound to <code>namespaceURI</code>, or
     *         <code>null</code> for the default namespace.
     *  @param namespaceURI The fragment of the namespace URI.
     *  @param depth The document depth to which the declaration belongs.
     *  @param attrMarkup A markup object associated with the attribute holding 
     *         the <code>Namespace</code> declaration or <code>null</code>.
     *  @param isComplete <code>true</code> if this is the last fragment.
     *  
     *  @throws  TLException
     */
    public void storeNamespace(
        CharArrayReference prefix, 
        CharArrayReference namespaceURI,
        int depth,
        AttributeMarkup attrMarkup,
        boolean isComplete)
        throws TLException
    {        
        try {
            // As with attributes, a namespace at depth 0 stands alone, so open elements are closed
            // first.
            if (depth == 0 && m_depth != - 1) {
                closeElements(0, null);
            }
            
            if (attrMarkup != null) {
                char quoteType = attrMarkup.getQuoteType();
                
                if (! m_streaming) {
                    CharArrayReference whiteSpaceBeforeName =  attrMarkup.getWhiteSpaceBeforeName();
                    CharArrayReference whiteSpaceBeforeEquals = attrMarkup.getWhiteSpaceBeforeEquals();
                    CharArrayReference whiteSpaceAfterEquals = attrMarkup.getWhiteSpaceAfterEquals();
                    
                    m_writer.write(
                        whiteSpaceBeforeName.getArray(),
                        whiteSpaceBeforeName.getOffset(),
                        whiteSpaceBeforeName.getLength());
                        
                    // The declaration is written as xmlns or xmlns:prefix; a null prefix declares
                    // the default namespace.
                    m_writer.write(XMLNS);
                    
                    if (prefix != null) {
                        m_writer.write(':');
                        m_writer.write(
                            prefix.getArray(),
                            prefix.getOffset(),
                            prefix.getLength());
                    }
                    
                    m_writer.write(
                        whiteSpaceBeforeEquals.getArray(),
                        whiteSpaceBeforeEquals.getOffset(),
                        whiteSpaceBeforeEquals.getLength());
                    
                    m_writer.write('=');
                    
                    m_writer.write(
                        whiteSpaceAfterEquals.getArray(),
                        whiteSpaceAfterEquals.getOffset(),
                        whiteSpaceAfterEquals.getLength());

                    m_writer.write(quoteType);
                }
                
                if (quoteType == '"') {
                    XMLEncoder.encodeDoubleQuote(m_writer, namespaceURI);
                } else {
                    XMLEncoder.encodeSingleQuote(m_writer, namespaceURI);
                }
                
                if (isComplete) {
                    m_writer.write(quoteType);
                }
            } else {
                if (! m_streaming) {
                    m_writer.write(' ');
                    m_writer.write(XMLNS);
                    
                    if (prefix != null) {
                        m_writer.write(':');
                        m_writer.write(
                            prefix.getArray(),
                            prefix.getOffset(),
                            prefix.getLength());
                    }
                    
                    m_writer.write('=');
                    m_writer.write('"');
                }
                
                XMLEncoder.encodeDoubleQuote(m_writer, namespaceURI);
                
                if (isComplete) {
                    m_writer.write('"');
                }
            }
        } catch (IOException e) {
            handleIOException(e);
        } finally {
            m_outputSequence.storeNamespace(prefix, namespaceURI, depth, attrMarkup, isComplete);  
        }
        
        // Shared with the other fragmented writers, so fragments of different kinds must not
        // interleave.
        m_streaming = !isComplete;
    }


    /**
     * @see com.drabenix.xml.io.OutputSequence#storeBinary(CharArrayReference, byte[], int, int, int, boolean)
     */ 
    public void storeBinary(
        CharArrayReference type, 
        byte[] data,
        int offset,
        int length,
    	int depth,
        boolean isComplete)
        throws TLException
    {        
        // Closing open elements first makes the binary bytes follow a terminated start tag.
        closeElements(depth, null);
        
        try {
            // The writer buffers characters, so it is flushed before raw bytes go to the stream;
            // otherwise the bytes would appear ahead of earlier text.
            m_writer.flush();
            m_outputStream.write(data, offset, length); 
        } catch (IOException e) {
            handleIOException(e);
        } finally {
            m_outputSequence.storeBinary(type, data, offset, length, depth, isComplete);
        }        
    }    
    
	
	/**
     *  The parser calls this method to deliver a fragment of CDATA 
     *  section content.
     * 
     *  The boolean <param>isComplete</param> is <code>true</code> when the CDATA 
     *  fragment is complete. If the value of <param>isComplete</param>
     *  is <code>false</code>, then the next <code>storeCData</code> call will 
     *  continue the current CDATA section.
     * 
     *  @param cDataReference The fragment of CDATA content.
     *  @throws  TLException
     */
    public void storeCData(
        CharArrayReference cDataReference, 
        int depth, 
        boolean isComplete
    )
    throws TLException
    {        
        closeElements(depth, null);
        
        try {
            // The opener is written only for the first fragment of a section.
            if (! m_streaming) {
                m_writer.write(
                    XML.CDATA_OPENER.getArray(),
                    XML.CDATA_OPENER.getOffset(),
                    XML.CDATA_OPENER.getLength());
            }
            
            XMLEncoder.encodeCDATASection(m_writer, cDataReference);
           
            if (isComplete) {
                m_writer.write(
                    XML.CDATA_CLOSER.getArray(),
                    XML.CDATA_CLOSER.getOffset(),
                    XML.CDATA_CLOSER.getLength());
            }
        } catch (IOException e) {
            handleIOException (e);
        } finally {
            m_outputSequence.storeCData(cDataReference, depth, isComplete);
        }
        
        // Stays true until the fragment marked isComplete, which writes the closer.
        m_streaming =  !isComplete;
    }

    
    /**
     * The parser calls this method to deliver a fragment of comment text.
     * 
     * The boolean <param>isComplete</param> is <code>true</code> when the comment 
     * is complete. If the value of <param>isComplete</param>
     * is <code>false</code>, then the next <code>storeComment</code> call will
     * continue the current comment.
     * 
     * @param commentReference The fragment of comment text.
     * 
     * @throws TLException
     */
    public void storeComment(
        CharArrayReference commentReference,
        int depth,
        boolean isComplete)
        throws TLException
    {         
        closeElements(depth, null);
        
        try {
            if (! m_streaming) {
                m_writer.write(
                    XML.COMMENT_OPENER.getArray(), 
                    XML.COMMENT_OPENER.getOffset(),
                    XML.COMMENT_OPENER.getLength());            
            }
            
            XMLEncoder.encodeComment(m_writer, commentReference);        
           
            if (isComplete) {
                m_writer.write(
                    XML.COMMENT_CLOSER.getArray(), 
                    XML.COMMENT_CLOSER.getOffset(),
                    XML.COMMENT_CLOSER.getLength());         
            }
        } catch (IOException e) {
            handleIOException(e);
        } finally {
            m_outputSequence.storeComment(commentReference, depth, isComplete);
        }
            
        m_streaming = !isComplete;
    }

    /**
     *  Event start markup is stored.
     * 
     *  @param prefix  The prefix (qualifier) string for this element, or
     *                 <code>null</code>.
     *  @param name The element name.
     *  @param depth The document depth of the element.
     *  @param annotation An annotation, if available, that assigns the
     *                    element to a type and property. 
     *  @param isNil <code>true</code> if the element is written as an empty
     *               element without an end tag.
     *  @throws  TLException
     */
    public void storeElement(
        CharArrayReference prefix,
        QName name,
        int depth, 
        ElementAnnotation annotation,
        boolean isNil
    )
    throws TLException
    {
        // Passing FALSE for a nil element makes the next callback end this start tag with '/>'
        // instead of '>'.
        closeElements(depth, (isNil) ? Boolean.FALSE : Boolean.TRUE);
// An element may be at most one level deeper than the innermost open element.
assert(m_depth + 1  >= depth) : "OutputSequenceSerializer::storeElement - "+name.toString() + " has no parent.";

        // Assigned before writing so that closeElements later pops this element's entry at this
        // depth.
        m_depth = depth;
        try {
            m_writer.write('<');
            
            if (prefix != null) {
                m_writer.write(
                    prefix.getArray(),
                    prefix.getOffset(),
                    prefix.getLength());
                m_writer.write(':');
            }
            
            CharArrayReference localName = name.getLocalName();
            m_writer.write(
                localName.getArray(),
                localName.getOffset(),
                localName.getLength());
            
            // Two entries are pushed per element, prefix first, then local name. The prefix is
            // copied but the local name is not; for a nil element both are null so no end tag is
            // written later.
            m_stack.push((isNil) ? null : (prefix == null) ? null : prefix.copy(false));
            m_stack.push((isNil) ? null : localName);
        } catch (IOException e) {
            handleIOException(e);
        } finally {
            m_outputSequence.storeElement(prefix, name, depth, annotation, isNil);
        }        
    }

    
    /**
     *  Store a fragment of processing instruction data.
     * 
     *  The boolean <param>isComplete</param> is <code>true</code> when the PI instruction data is complete. If
     *   the value of <param>isComplete</param> is <code>false</code>, then the next <code>storePI</code> call will
     *   continue the current processing instruction.
     * 
     *  @param target The PI target.
     *  @param instructionReference The fragment of instruction data.
     *  @param markup The markup between target and data.
     *  @param isComplete <code>true</code> if this is the last fragment.
     *  @throws  TLException
     */
    public void storePI(
        CharArrayReference target, 
        CharArrayReference instructionReference, 
        int depth, 
        CharArrayReference markup,
        boolean isComplete)
        throws TLException
    {
        closeElements(depth, null);
        
        try {
            if (! m_streaming) {
                // A first fragment must carry the markup between the target and the data;
                // continuation fragments may pass null.
                assert markup != null : "OutputSequenceSerializer::storePI(): markup is null.";
                m_writer.write(
                    XML.PI_OPENER.getArray(),
                    XML.PI_OPENER.getOffset(),
                    XML.PI_OPENER.getLength());   
                
                m_writer.write(
                    target.getArray(),
                    target.getOffset(),
                    target.getLength());
                
                m_writer.write(
                    markup.getArray(),
                    markup.getOffset(),
                    markup.getLength());
            }
            
            XMLEncoder.encodeProcessingInstruction(m_writer, instructionReference);
            
            if (isComplete) {
                m_writer.write(
                    XML.PI_CLOSER.getArray(),
                    XML.PI_CLOSER.getOffset(),
                    XML.PI_CLOSER.getLength());   
            }
        } catch (IOException e) {
        	handleIOException(e);
        } finally {
            m_outputSequence.storePI(target, instructionReference, depth, markup, isComplete);
        }
        
        m_streaming = !isComplete;
    }

    
    /**
     *  Store a fragment of character content data.
     * 
     *  @param text The fragment of character content.
     *  @param depth The document depth of the text.
     *  @param isComplete <code>true</code> if this is the last fragment.
     *  @throws  TLException
     */
    public void storeText(
        CharArrayReference text, 
        int depth,
        boolean isComplete)
        throws TLException
    {
        // Text has no opener or closer, so fragments are written as they arrive and m_streaming is
        // not touched.
        assert text != null : "OutputSequenceSerializer::storeText(): data is null.";
        
        closeElements(depth, null); 
        
        try {                        
            XMLEncoder.encodeXMLValue(m_writer, text);
        } catch (IOException e) {
            handleIOException(e);
        } finally {
            m_outputSequence.storeText(text, depth, isComplete);
        }
    }

    
    /**
     *  Store a text fragment that contains only whitespace characters;
     *  whitespace here may be any one of space (#x20), carriage return
     *  (#xD), line feed (#xA), or tab #x9.
     *  
     *  @param whiteSpace The whitespace fragment, written unchanged.
     *  @param depth The document depth of the fragment.
     *  @param isComplete <code>true</code> if this is the last fragment.
     *  
     *  @throws TLException
     */
    public void storeWhiteSpace(
        CharArrayReference whiteSpace, 
        int depth, 
        boolean isComplete)
        throws TLException
    {
        // Whitespace is written raw and does not close open elements or terminate a pending start
        // tag, so it can end up inside a start tag.
        try {
            m_writer.write(
                whiteSpace.getArray(),
                whiteSpace.getOffset(),
                whiteSpace.getLength());
        } catch (IOException e) {
            handleIOException(e);
        } finally {
            m_outputSequence.storeWhiteSpace(whiteSpace, depth, isComplete);
        }
    }

    
    /**
     * @see com.drabenix.xml.io.OutputSequence#storeXMLDeclaration(com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference)
     */
    public void storeXMLDeclaration(
        CharArrayReference xmlVersion,
        CharArrayReference encoding,
        CharArrayReference isStandaloneString, 
        CharArrayReference markup)
        throws TLException
    {        
        // The declaration is reproduced from its markup alone. The version, encoding and
        // standalone values are only forwarded.
        try {
            m_writer.write(
                markup.getArray(), 
                markup.getOffset(),
                markup.getLength());
        } catch (IOException e) {
            handleIOException(e);
        } finally {
            m_outputSequence.storeXMLDeclaration(xmlVersion, encoding, isStandaloneString, markup);
        }        
    }


    /**
     *  The parser calls this method to deliver a fragment of DOCTYPE content.
     * 
     *  @param name The document type name.
     *  @param externalId The external identifier.
     *  @param declarations The internal subset, or <code>null</code>.
     *  @param markup The whitespace markup, or <code>null</code>.
     *  @param isComplete <code>true</code> if this is the last fragment.
     *  @throws  TLException
     * 
     */
    public void storeDocTypeDeclaration(
        CharArrayReference name, 
        CharArrayReference externalId, 
        CharArrayReference declarations, 
        DocTypeMarkup markup,
        boolean isComplete)
        throws TLException
    {
        try {
            // With markup, the original whitespace around each part is reproduced; without it,
            // single spaces are used.
            if (markup != null) {
                CharArrayReference whiteSpaceBeforeName              = markup.getWhiteSpaceBeforeName();
                CharArrayReference whiteSpaceBeforeMarkup            = markup.getWhiteSpaceBeforeMarkup();
                CharArrayReference whiteSpaceBeforeExternalId        = markup.getWhiteSpaceBeforeExternalId();
                CharArrayReference whiteSpaceBeforeClosingTag        = markup.getWhiteSpaceBeforeClosingtag();
                
                m_writer.write("<!DOCTYPE");                
                
                m_writer.write(
                    whiteSpaceBeforeName.getArray(),
                    whiteSpaceBeforeName.getOffset(),
                    whiteSpaceBeforeName.getLength());
                
                m_writer.write(
                    name.getArray(),
                    name.getOffset(),
                    name.getLength());
                
                m_writer.write(
                    whiteSpaceBeforeExternalId.getArray(),
                    whiteSpaceBeforeExternalId.getOffset(),
                    whiteSpaceBeforeExternalId.getLength());
                
                m_writer.write(
                    externalId.getArray(),
                    externalId.getOffset(),
                    externalId.getLength());

                m_writer.write(
                    whiteSpaceBeforeMarkup.getArray(),
                    whiteSpaceBeforeMarkup.getOffset(),
                    whiteSpaceBeforeMarkup.getLength());
                
                if (declarations != null) {
                    m_writer.write('[');
                    m_writer.write(
                        declarations.getArray(),
                        declarations.getOffset(),
                        declarations.getLength());
                    m_writer.write(']');
                }
                
                m_writer.write(
                    whiteSpaceBeforeClosingTag.getArray(),
                    whiteSpaceBeforeClosingTag.getOffset(),
                    whiteSpaceBeforeClosingTag.getLength());
                
                m_writer.write('>');
            } else {
                m_writer.write("<!DOCTYPE");                
                
                m_writer.write(' ');

                m_writer.write(
                        name.getArray(),
                        name.getOffset(),
                        name.getLength());
                
                m_writer.write(' ');

                m_writer.write(
                        externalId.getArray(),
                        externalId.getOffset(),
                        externalId.getLength());
                
                m_writer.write(' ');
                
                if (declarations != null) {
                    m_writer.write('[');
                    m_writer.write(
                            declarations.getArray(),
                            declarations.getOffset(),
                            declarations.getLength());
                    m_writer.write(']');
                }
                
                m_writer.write('>');
            }
        } catch (IOException e) {
            handleIOException(e);
        } finally {
            m_outputSequence.storeDocTypeDeclaration(name, externalId, declarations, markup, isComplete);
        }
    }

    /** 
     * Writes the typed value followed by a space and forwards it.
     */
    public void storeTypedValue(
        TypedValue typedValue)
        throws TLException
    {
        // Typed values are top-level items, so every open element is closed and two blank lines
        // are printed first.
        closeElements(0, null);
        
        try {
            m_writer.write(
                typedValue.getArray(),
                typedValue.getOffset(),
                typedValue.getLength()
            );
            
            // The trailing space separates consecutive typed values in the trace.
            m_writer.write(' ');
        } catch (IOException e) {
            handleIOException(e);
        } finally {
            m_outputSequence.storeTypedValue(typedValue);
        }
    }
        
    
    /**
     *  Perform any consuming-object-specific activity when an
     *  IOException is caught.
     *  <p>
     *  The default implementation means the throwable is ignored.
     * 
     *  @param ioe IOException  
     *  @throws  TLException
     */
    protected void handleIOException(IOException ioe)
    throws TLException
    {
        // Empty default implementation
    }
    
    
    /**
     * Close open elements based on the current depth and latest depth.
     *  
     * @param depth the current depth as specified in the last method callback.
     * @param b     <code>TRUE</code> if a start tag is being opened that is later
     *              closed with '&gt;'; <code>FALSE</code> if it is later closed
     *              as an empty element; <code>null</code> if no start tag is left open.
     */
    private void closeElements(int depth, Boolean b)
    throws TLException
    {
        try {
            // The pending start tag is terminated before anything else is written, so that
            // attributes and namespaces stored between storeElement and the next callback land
            // inside the start tag.
            if (m_needGT != null) {
                if (m_needGT.booleanValue()) {
                    m_writer.write('>');
                } else {
                    m_writer.write('/');
                    m_writer.write('>');
                }
            }

            // The new value says how the start tag now being opened will end; null means no start
            // tag is left open after this call.
            m_needGT = b;
            
            // With no element open, the stack must be empty and nothing needs an end tag, but the
            // start tag is still terminated above.
            if (m_depth == -1) {
                // No element is open.
                return;
            }
             
            // Pops one prefix/local-name pair per level until the innermost open element is
            // shallower than depth, so a callback at depth d closes every element at depth d or
            // deeper. Example: with elements open at depths 0, 1 and 2 (m_depth 2), a call with
            // depth 1 pops two pairs and leaves m_depth at 0.
            while (! m_stack.isEmpty() && depth <= m_depth) {                
                // The local name is popped before the prefix because storeElement pushes the
                // prefix first; changing the push order there requires changing it here.
                CharArrayReference localName = (CharArrayReference) m_stack.pop();
                CharArrayReference prefix = (CharArrayReference) m_stack.pop();
                
                // A null local name marks an element stored with isNil, which was already closed
                // as an empty element, so no end tag is written, but the level still counts toward
                // m_depth.
                if (localName != null) {
                    m_writer.write('<');
                    m_writer.write('/');
                    
                    if (prefix != null) {
                        m_writer.write(
                            prefix.getArray(),
                            prefix.getOffset(),
                            prefix.getLength());
                        m_writer.write(':');
                    }
                    m_writer.write(
                        localName.getArray(),
                        localName.getOffset(),
                        localName.getLength());
                        
                    m_writer.write('>');
                }
                
                // m_depth returns to -1 once the outermost element is closed, which setComplete
                // asserts.
                m_depth--;
            }

            if (depth == 0)
                m_writer.flush();
        } catch (IOException e) {
            handleIOException(e);
        }
        
        // Depth 0 marks a top-level item, so two blank lines separate it from the preceding output
        // in the trace. They go straight to the print stream, after the writer is flushed above.
        if (depth == 0) {
            m_outputStream.println();
            m_outputStream.println();
        }
    }

}
