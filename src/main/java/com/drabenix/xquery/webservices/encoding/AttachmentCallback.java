package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;

/**
 * Receives the attachments of a multipart response and writes the data of an attachment where a
 * SOAP body refers to it.
 */
public interface AttachmentCallback
{
	/**
	 * Writes the data of an attachment.
	 *
	 * @param queryRuntime The runtime of the calling query.
	 * @param id The identifier (Content-Id) of the attachment.
	 * @param outputSequence Where the data is written.
	 * @param depth The depth at which the data is written.
	 * @param reset Whether the attachment is read again from its start.
	 * @throws TLException When the attachment is missing or cannot be read.
	 */
	void storeAttachmentData(QueryRuntime queryRuntime, String id, OutputSequence outputSequence, int depth, boolean reset)
		throws TLException;

	/**
	 * Records an attachment.
	 *
	 * @param id The identifier (Content-Id) of the attachment.
	 * @param inputStream The data of the attachment.
	 * @param contentType The content type of the attachment.
	 */
	void addAttachment(CharArrayReference id, InputStream inputStream, CharArrayReference contentType);
}
