package com.drabenix.xquery.webservices.mime.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * Handles deserialization of multi-part mime requests. Once the deserialize()
 * method is called and no exception is thrown, the attachments can be retrieved
 * via the getAttachments() method.
 * @see AttachmentPart
 * 
 */
public class MultiPartMIMEDeserializer
{

    /** Map of parts  */
    private HashMap m_parts;

    /** Ordered list of parts -- order in which they were present in the MIME multi-part */
    private LinkedList m_orderedParts;

    /** MIME boundary delimiter */
    private byte[] m_boundary;

    /** MIME Content-Type of the multi-part itself */
    private ContentType m_contentType;

    /**
     * Constructs a MultiPartMIMEDeserializer.
     */
    public MultiPartMIMEDeserializer()
    {
        m_parts = new HashMap();
        m_orderedParts = new LinkedList();
        m_boundary = null;
        m_contentType = null;
    }

    /**
     * @param rootContentType
     *            the Content-Type of the root part of the MIME multi-part 
     * @param messageBindings
     *            the list of message bindings that are associated with each
     *            MIME part in the multi-part
     * @param in
     *            the input stream from which to read the MIME parts
     * @throws com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException 
     *             if an error occurs
     */
    public void deserialize(
        CharArrayReference rootContentType,
        List messageBindings,
        InputStream in)
    {
        try
        {
            m_contentType = new ContentType(rootContentType.toString());
            if (m_contentType.getParameter("boundary") != null)
            {
            	// The marker is the delimiter plus its trailing CR LF; two buffers of that length
            	// are swapped so the scan never allocates. With boundary "abc", "--abc" gives
            	// buffers of 7 bytes.
            	String boundaryStr = "--"+m_contentType.getParameter("boundary");
            	byte[][] boundaryMarker = new byte[2][boundaryStr.length()+2];
            	
            	// Fills the first window; a stream shorter than the marker fails here with an
            	// IOException rather than a missing-boundary error.
            	MIMEIOUtils.readFully(in, boundaryMarker[0]);
            	
            	m_boundary = (boundaryStr+"\r\n").getBytes("US-ASCII");
                                
                int current = 0;
                boolean found = false;
                while (!found)
                {				
                	// current & 1 picks the live window, and (current+1) & 1 picks the other one,
                	// so the roles swap on every pass.
                	found = Arrays.equals(boundaryMarker[current & 1],m_boundary);
                	if (!found)
                	{
                		// Slides the window by one byte into the spare buffer; the next read fills
                		// its last slot, so any preamble before the first boundary is skipped a
                		// byte at a time.
                		System.arraycopy(boundaryMarker[current & 1], 1, boundaryMarker[(current+1) & 1], 0, boundaryMarker[0].length-1);
                		// End of input before the opening boundary is found is reported as a
                		// missing boundary, not as a read error.
                		if (in.read(boundaryMarker[(current+1) & 1], boundaryMarker[0].length-1, 1)<1)
                			throw new WSDLRuntimeException(WSDLException.multipartMimeDecodingMissingPartBoundary());
                	}
                	current++;
                }
                // After the opening marker, each later delimiter is preceded by CR LF and its own
                // line ending is left in the stream, so the search pattern changes to CR LF plus
                // the dash-prefixed boundary.
                boundaryStr = "\r\n"+boundaryStr;
                m_boundary = boundaryStr.getBytes("US-ASCII");
            } else
            {
                boolean found = false;
                while (!found)
                {
                    // With no boundary parameter, the first line that has at least three bytes
                    // after the leading CR LF and starts with "--" is taken as the delimiter.
                    // readLine already adds the CR LF that later delimiters carry.
                    m_boundary = readLine(in);
                    if (m_boundary == null)
                        throw new WSDLRuntimeException(WSDLException.multipartMimeDecodingMissingPartBoundary());
                    found = (m_boundary.length > 4) && (m_boundary[2] == '-') && (m_boundary[3] == '-');
                }
            }
            
            // The part index counts parts in stream order and is used to look up the message
            // binding, so the bindings list must hold at least as many entries as there are parts.
            BoundaryDelimitedStream delimitedStream = new BoundaryDelimitedStream(in, m_boundary, 1024);
            int partIndex = 0;
            do
            {
                // Consumes the part headers up to the blank line, which leaves the delimited
                // stream positioned at the body.
                InternetHeaders internetHeaders = new InternetHeaders(delimitedStream);
                String contentType = getHeaderValue(internetHeaders, "Content-Type");
                String contentTransferEncoding = getHeaderValue(
                    internetHeaders,
                    "Content-Transfer-Encoding");
                String contentId = getHeaderValue(internetHeaders, "Content-Id");
                if (contentId != null)
                    contentId = trimBrackets(contentId);
                String contentLocation = getHeaderValue(
                    internetHeaders,
                    "Content-Location");
                if (contentLocation != null)
                    contentLocation = trimBrackets(contentLocation);

                /* Get an input stream that decodes the data as specified by the 
                 * Content-Transfer-Encoding header */
                InputStream decodingStream = delimitedStream;
                // An empty Content-Transfer-Encoding is treated like an absent one, and the body
                // is passed through undecoded.
                if (contentTransferEncoding != null && 0 != contentTransferEncoding.length())
                {
                    decodingStream = MimeUtility.decode(decodingStream, contentTransferEncoding);
                }
                /* Create a new datasource from the decoding stream */
                ManagedMemoryDataSource managedDataSource =
                    new ManagedMemoryDataSource(
                        decodingStream,
                        16384,
                        contentType,
                        true);
                DataHandler dh = new DataHandler(managedDataSource);

                // create an entity
                MessageBinding messageBinding = (MessageBinding) messageBindings.get(partIndex);
                AttachmentPart ap = new AttachmentPart(dh, messageBinding);
                if (contentType != null)
                    ap.setMimeHeader("Content-Type", contentType);
                if (contentTransferEncoding != null)
                    ap.setMimeHeader("Content-Transfer-Encoding", contentTransferEncoding);
                if (contentId != null)
                    ap.setMimeHeader("Content-Id", contentId);
                if (contentLocation != null)
                    ap.setMimeHeader("Content-Location", contentLocation);
                // add all remaining headers to the entity excepting
                // Content-Id, Content-Location and Content-Type
                String[] matchingHeaders = { "Content-Id",
                        "Content-Location", "Content-Type" };
                // Content-Transfer-Encoding is left out of this exclusion list, so it is set above
                // and then added again here.
                Enumeration nonMatchingHeaders = internetHeaders.getNonMatchingHeaders(matchingHeaders);
                while (nonMatchingHeaders.hasMoreElements())
                {
                    Header h = (Header)nonMatchingHeaders.nextElement();
                    String name = h.getName();
                    String value = h.getValue();
                    if (name == null || value == null)
                        continue;
                    // Only the name is trimmed, and headers whose name is blank are dropped.
                    name = name.trim();
                    if (name.length() == 0)
                        continue;
                    ap.addMimeHeader(name, value);
                }

                // add the attachment
                addPart(contentId, contentLocation, ap);
                // The next part starts after the following delimiter; null means the closing
                // delimiter or the end of input was reached, which ends the loop.
                delimitedStream = delimitedStream.getNextStream();
                partIndex++;

            } while (null != delimitedStream);
        }
        catch (ParseException e)
        {
            throw new WSDLRuntimeException(WSDLException.multipartMimeHeaderParseError());
        }
        catch (IOException e)
        {
            throw new WSDLRuntimeException(WSDLException.multipartMimeDecodingReadError());
        }
        catch (MessagingException e)
        {
            throw new WSDLRuntimeException(WSDLException.multipartMimeHeaderParseError());
        }
    }

    /**
     * @return the Content-Location parameter of the multi-part Content-Type, or
     *         null if it has none
     */
    public String getContentLocation()
    {
        // This reads a parameter of the multipart Content-Type, not a part header, and it fails if
        // called before deserialize has set the content type.
        return m_contentType.getParameter("Content-Location");
    }

    /**
     * @return the Content-Id parameter of the multi-part Content-Type, or null
     *         if it has none
     */
    public String getContentId()
    {
        return m_contentType.getParameter("Content-Id");
    }

    /**
     * @return a collection of attachments where the collection iteration order
     *         is that of the parts present in the MIME multi-part
     */
    public Collection getAttachments()
    {
        // Returns the live list, so release() also empties any collection a caller holds.
        return m_orderedParts;
    }

    /**
     * Releases all attachments and clears the attachment list.
     */
    public void release()
    {
        // Releases every part before clearing the list. The Content-Id and Content-Location map
        // keeps its entries.
        for (Iterator iter = m_orderedParts.iterator(); iter.hasNext();)
        {
            AttachmentPart part = (AttachmentPart)iter.next();
            part.release();
        }
        m_orderedParts.clear();
    }

    /**
     * Reads the input stream up to the next CR LF sequence.
     * 
     * @param in
     *            the input stream
     * @return the line read, prefixed with CR LF and without the terminating
     *         CR LF, or null if the end-of-file was read
     * @throws IOException
     *             thrown on I/O exception
     */
    private final byte[] readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

        // prefix the line with CR LF, the form the boundary takes between parts
        out.write('\r');
        out.write('\n');

        int next = -1;
        int c = 0;
        while (c != -1)
        {
            // A byte read ahead after a CR that was not followed by LF is handled here first, so a
            // lone CR is kept in the line.
            c = (next != -1) ? next : in.read();
            next = -1;
            switch (c)
            {
                // At end of input the loop condition ends the loop, and the method returns null
                // without returning a partial line.
                case -1 :
                    continue;
                case '\r' :
                    // Only CR LF ends a line; CR at the end of input yields null.
                    next = in.read();
                    if (next == '\n')
                        return out.toByteArray();
                    else if (next == -1)
                        return null;
            }
            out.write((byte)c);
        }

        return null;
    }

    /**
     * Adds an attachment. All non-empty Content-Id and
     * Content-Location headers are added to the parts map and the attachment is
     * added to the MIME parts attachments list in the exact order in which the
     * parts were found.
     * 
     * @param contentId
     *            the Content-Id of the added attachment, can be null
     * @param contentLocation
     *            the Content-Location of the added attachment, can be null
     * @param part
     *            the attachment
     */
    protected void addPart(String contentId, String contentLocation, AttachmentPart part)
    {
        /* Remember parts with Content-Id or Content-Location */
        if (contentId != null && contentId.trim().length() != 0)
            m_parts.put(contentId, part);
        // A part with both a Content-Id and a Content-Location is entered under both keys, and a
        // later part with the same key replaces an earlier one.
        if (contentLocation != null && contentLocation.trim().length() != 0)
            m_parts.put(contentLocation, part);
        // adding this attachment to the attachments list in the MIME multi-part
        m_orderedParts.add(part);
    }

    /**
     * Returns the first value of the HTTP header and trims it. If the value is
     * null, null is returned.
     * 
     * @param internetHeaders
     *            the internet headers to query
     * @param fieldName
     *            the header name
     * @return the trimmed HTTP header value or null
     */
    private static String getHeaderValue(InternetHeaders internetHeaders, String fieldName)
    {
        String val = internetHeaders.getHeader(fieldName, null);
        if (val != null)
        {
            val = val.trim();
        }
        return val;
    }

    /**
     * Trims whitespace and removes at most one leading '&lt;' and one
     * trailing '&gt;'.
     * 
     * @param headerValue
     *            the header value to trim
     * @return trimmed header value
     */
    private static String trimBrackets(String headerValue)
    {
        String contentId = headerValue.trim();
        // At most one '<' and one '>' are stripped; for example, "<<a>>" becomes "<a>".
        if (contentId.startsWith("<"))
        {
            contentId = contentId.substring(1);
        }
        if (contentId.endsWith(">"))
        {
            contentId = contentId.substring(0, contentId.length() - 1);
        }
        contentId = contentId.trim();
        return contentId;
    }
}
