/*
 * Collects MIME attachments by id and streams each into an OutputSequence as text, parsed XML or
 * binary, chosen by its content type. addAttachment only registers the raw stream;
 * storeAttachmentData looks up the entry, gets a stream from it, hands it to one store method,
 * then releases it. When the caller asks for a reset, the entry first copies the data into memory
 * or, past a size limit, into a temp file, so the same attachment can be read again. Each
 * getInputStream must be followed by releaseStream before the next one, which an assertion checks.
 */
package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.parser.XMLParser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.CharSetEncoder;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.webservices.soap.SOAPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The MultiPartSOAP decoder calls back this
 * implementation so we can create a temp file to store it if necessary
 * 
 */
public class MIMEAttachmentCallback implements AttachmentCallback {
	// maps id->AttachmentEntry
	private final HashMap m_entries = new HashMap();
	
	// temp file stuff
	private final static File TEMP_DIRECTORY = new File("");
	private final static String TEMP_FILE_PREFIX = "attachment_";
	private final static String TEMP_FILE_SUFFIX = "mpa";
	/**
	 * 16383 bytes. The buffering loop reads 2048-byte blocks and stops once the total reaches this
	 * value, so an attachment of 16382 bytes stays in memory while one of 16383 bytes or more goes
	 * to a temp file.
	 */
	private final static int MAX_MEMORY_SIZE = ((2 * 8192) - 1);
	private final static int BLOCK_SIZE = 2048;
	
	/**
	 * Stored under id.toString(), which is the key storeAttachmentData looks up; a repeated id
	 * replaces the earlier entry. The stream is not read here.
	 */
	public void addAttachment(CharArrayReference id, InputStream inputStream, CharArrayReference contentType)
	{
		AttachmentEntry attachmentEntry = new AttachmentEntry(id, inputStream, contentType);
		m_entries.put(id.toString(), attachmentEntry);
	}
	
	public void storeAttachmentData(
		QueryRuntime queryRuntime, String id,
		OutputSequence output, int depth, boolean reset)
	throws TLException {
		// Keys are the String form of each id; an unknown id makes attachmentEntry null.
		AttachmentEntry attachmentEntry  = (AttachmentEntry) m_entries.get(id);
		InputStream inputStream = attachmentEntry.getInputStream(queryRuntime, reset);
		// Mapping values come from getContentTypeMapping: 0 for text, 1 for text/xml, 2 for
		// everything else.
		switch (attachmentEntry.getContentTypeMapping()) {
		case 0:
			storeAsText(queryRuntime, output, inputStream, depth);
			break;
		case 1:
			storeAsXML(queryRuntime, output, inputStream, depth);
			break;
		case 2:
			storeAsBinary(queryRuntime, attachmentEntry.getContentType(), output, inputStream, depth);
			break;
		}
		// Releasing after every store restores the entry's availability flag and, for a memory
		// buffer, rewinds it for a later call.
		attachmentEntry.releaseStream();
	}
	
	private final void storeAsXML(QueryRuntime queryRuntime,
										OutputSequence output,
										InputStream inputStream,
										int depth)
	throws TLException {
		// set up our output sequence to decorator for the parser
		OutputSequenceDecorator outputDecorator =
			new OutputSequenceDecorator(output, depth);
		// The parser writes its events through a decorator built with the given depth, not
		// directly to the output.
		XMLParser parser = new XMLParser(outputDecorator, inputStream);
		try {
			parser.parse();
		}
		catch (IOException ex) {
			// An I/O failure is only logged at level 1, so whatever was already stored stays in
			// the output.
			queryRuntime.log(
				1, QueryIOException.streamError(ex));
		}
   		catch (Exception ex) {
			// Any other exception is cast to TLException; the assertion states that assumption.
			assert ex instanceof TLException:
				"BindVariable::parse(): exception is not a TLException.";

			throw (TLException)ex;
		}
	}

	private final void storeAsText(QueryRuntime queryRuntime,
										OutputSequence output,
										InputStream inputStream,
										int depth)
	throws TLException {
		// all stream oriented
   		try {
			// Each block is passed through the UTF-8 encoder and stored with the final flag false;
			// after end() the remaining encoded bytes are stored with the flag true to close the
			// text.
			CharSetEncoder encoder =
				new CharSetEncoder("UTF-8");
			byte[] byteBuffer = new byte[BLOCK_SIZE];
			int len = inputStream.read(byteBuffer);
			while (len != -1) {
				encoder.encode(byteBuffer, 0, len);
				output.storeText(encoder.getEncodedBytes(), depth, false);
				len = inputStream.read(byteBuffer);
			}
			encoder.end();
			output.storeText(encoder.getEncodedBytes(), depth, true);
		}
		catch (IOException ex) {
			queryRuntime.log(
				1, QueryIOException.streamError(ex));
		}
   		catch (Exception ex) {
			assert ex instanceof TLException:
				"BindVariable::parse(): exception is not a TLException.";

			throw (TLException)ex;
		}
	}
	
	private final void storeAsBinary(QueryRuntime queryRuntime,
			CharArrayReference contentType,
			OutputSequence output,
			InputStream input,
			int depth)
	throws TLException {
		try {
			byte[] byteBuffer = new byte[BLOCK_SIZE];
			int len = input.read(byteBuffer);
			while (len != -1) {
				output.storeBinary(contentType,
						byteBuffer,
						0,
						len,
						depth,
						false);
				len = input.read(byteBuffer);
				// After the last data block, one extra zero-length call with the flag true marks
				// the end. An empty stream stores nothing at all.
				if (len == -1) {
					output.storeBinary(contentType,
							byteBuffer,
							0,
							0,
							depth,
							true);
				}
	    	}

		}
   		catch (IOException ex) {
			queryRuntime.log(
				1, QueryIOException.streamError(ex));
		}
   		catch (Exception ex) {
			assert ex instanceof TLException:
				"BindVariable::parse(): exception is not a TLException.";

			throw (TLException)ex;
		}
	}

	
	private class AttachmentEntry {
		private final CharArrayReference m_id;
		private final InputStream m_dataStream;
		private final CharArrayReference m_contentType;
		private File m_tempFile;
		private InputStream m_returnStream;
		private boolean m_deleteOnRelease;
		private boolean m_streamIsAvailable = true;
		
		AttachmentEntry(CharArrayReference id, InputStream inputStream, CharArrayReference contentType) {
			m_id = id;
			m_dataStream = inputStream;
			m_contentType = contentType;
		}
		
		CharArrayReference getContentType()
		{
			return m_contentType;
		}
		
		/**
		 * The exact type "text/xml" gives 1, any other type starting with "text" gives 0 (e.g.
		 * "text/plain"), and anything else gives 2 (e.g. "image/png").
		 */
		int getContentTypeMapping() {
			if (m_contentType.equals("text/xml"))
				return 1;
			else if (m_contentType.subSequence(0, 4).equals("text"))
				return 0;
			else
				return 2;
		}
		
		/**
		 * On the first call, a reset request buffers the data and a plain request returns the
		 * original stream. On later calls, an existing temp file is reopened; otherwise the
		 * earlier returned stream is handed out again.
		 */
		InputStream getInputStream(QueryRuntime queryRuntime, boolean reset) throws TLException {
			assert m_streamIsAvailable :
				"MIMEAttachmentCallback$AttachmentEntry::getInputStream(boolean): Previous stream has not been released";
			// Cleared until releaseStream, so a second call without a release trips the assertion
			// above.
			m_streamIsAvailable = false;
			
			if (m_returnStream == null)
				// buffer the data so it can be read again
				if (reset) {
					try {
						ByteArrayOutputStream memoryStream =
							new ByteArrayOutputStream();
						byte[] bytesRead = new byte[BLOCK_SIZE];
						int numBytes;
						int totalBytes = 0;
						// Reads at most until the limit is reached, so large attachments leave the
						// rest unread in m_dataStream for the temp-file copy below.
						while (totalBytes < MAX_MEMORY_SIZE && (numBytes = m_dataStream.read(bytesRead)) != -1) {
							totalBytes += numBytes;
							memoryStream.write(bytesRead, 0, numBytes);
						}
						// small enough to keep in memory
						if (totalBytes < MAX_MEMORY_SIZE) {
							m_returnStream =
								new ByteArrayInputStream(memoryStream.toByteArray());
						}
						// create tempFile
						else {
							// The prefix combines the fixed prefix, the attachment id and the
							// current time, which separates files for the same id.
							String tempFilePrefix =
								(new StringBuffer()).append(TEMP_FILE_PREFIX)
									.append(m_id.toString()).append("_")
									.append(System.currentTimeMillis()).toString();
							try {
								m_tempFile = File.createTempFile(tempFilePrefix, TEMP_FILE_SUFFIX, TEMP_DIRECTORY);
								// remove it when the VM exits
								m_tempFile.deleteOnExit();
							}
							catch (IOException ioEx) {
								// If the temp file cannot be created, the failure is logged at
								// level 4 and the rest of the stream is copied into the same
								// memory buffer.
								m_tempFile = null;
								queryRuntime.log(4,
										QueryIOException.tempFileCreateFailure(
											(new StringBuffer()).append(tempFilePrefix)
												.append(".").append(TEMP_FILE_SUFFIX).toString()));
								// at least try to do all in memory
								try {
									StreamHelper.copy(m_dataStream, memoryStream);
									m_returnStream = new ByteArrayInputStream(memoryStream.toByteArray());
								}
								catch (IOException memoryEx) {
									throw SOAPException.mimeAttachmentFailure(m_id.toString());
								}
							}
							// write the data to the temp file if it was created
							if (m_tempFile != null)
								try {
									// The part already buffered is written first, then the
									// remainder, so the file keeps the original byte order before
									// it is reopened for reading.
									FileOutputStream fileStream =
										new FileOutputStream(m_tempFile);
									// dump the part that's in memory
									fileStream.write(memoryStream.toByteArray());
									// now grab the rest
									StreamHelper.copy(m_dataStream, fileStream);
									fileStream.flush();
									fileStream.close();
									// now read data back from file
									m_returnStream = new FileInputStream(m_tempFile);
								}
								catch (IOException ioEx) {
									throw SOAPException.mimeAttachmentFailure(m_id.toString());
								}
						}
					}
					catch (IOException memoryEx) {
						throw SOAPException.mimeAttachmentFailure(m_id.toString());
					}
				}
				// no reset needed: use the original stream directly
				else
					m_returnStream = m_dataStream;
			// stream already handed out before:
			// reopen the temp file if there is one
			else {
				if (m_tempFile != null) {
					try {
						// A fresh FileInputStream starts at the beginning of the temp file on
						// every repeated read.
						m_returnStream = new FileInputStream(m_tempFile);
					}
					catch (FileNotFoundException ioEx) {
						throw SOAPException.mimeAttachmentFailure(m_id.toString());
					}
				}
				// A later use without a reset request is the last one, so the temp file is deleted
				// when the stream is released.
				if (!reset)
					m_deleteOnRelease = true;
			}
			return m_returnStream;
		}
		
		/**
		 * Closes the stream and deletes the temp file only when the last use was marked. reset()
		 * rewinds a ByteArrayInputStream to its mark, position 0 unless marked, so a memory buffer
		 * can be read again. IOExceptions are ignored, and the entry becomes available again.
		 */
		final void releaseStream() {
			try {
				if (m_tempFile != null && m_deleteOnRelease) {
					m_returnStream.close();
					m_tempFile.delete();
				}
				m_returnStream.reset();
			}
			catch (IOException ex) {}
			m_streamIsAvailable = true;
		}
	}
}
// end of MIMEAttachmentCallback.java
