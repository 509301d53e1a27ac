package com.drabenix.xquery.streaming.file;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * TempFileOutputSequence is an output sequence (see {@link com.drabenix.xml.io.OutputSequence})
 * that writes query output to a file. TempFileOutputSequence stores the output
 * to a temporary file.  When the query processor calls
 * {@link #setComplete()}, TempFileOutputSequence moves the output file
 * to the target file.
 */
public class TempFileOutputSequence implements OutputSequence {
  /**
   * Number of delete attempts on an existing target file. A sleep follows every failed attempt,
   * including the last, so a file that never deletes costs about 3 x 100 ms.
   */
  static final private int MAX_DELETE_RETRIES = 3;
  /**
   * Milliseconds to sleep after each failed delete attempt.
   */
  static final private int DELETE_RETRY_TIMEOUT = 100;

  /**
   * The implementation of an output sequence for the temporary file.
   */
  private FileOutputSequence m_fileOutputSequence;
  /**
   * The target file object.  The output of the query is eventually moved to this file.
   */
  private File m_file;
  /**
   * The temporary file object, which stores the result of the query for the file.
   */
  private File m_tempFile;
  /**
   * Determines whether or not to avoid moving the output file when the sequence is complete.
   */
  private boolean m_avoidMoveOnComplete;

  /**
   * Constructor initializes the instance variables, and creates the
   * temporary file and its corresponding output sequence.
   * @param queryRuntime, the query processor's runtime object
   * @param file, the target file object.
   */
  public TempFileOutputSequence(QueryRuntime queryRuntime, File file) throws IOException {
    // These checks run only with assertions enabled. The temporary file is created and opened in
    // the default temp directory, so a failure there aborts construction with an IOException.
    assert queryRuntime != null : "TempFileOutputSequence(): queryRuntime is null.";
    assert file != null : "TempFileOutputSequence(): file is null.";

    // Note that the target file is the one to store the query result.
    m_file = file;

    // Create the temporary file with the prefix "rdta".
    m_tempFile = File.createTempFile("rdta", null);

    // Initialize the file output sequence for the temporary file.
    m_fileOutputSequence = new FileOutputSequence(queryRuntime,
                                                  new FileOutputStream(m_tempFile));
  }

  /**
   * @return the name table from the file output sequence.
   *
   * @see QNameTable
   */
  public QNameTable getNameTable() {
    // The name table belongs to the inner sequence, so names stored through this object and
    // through it are resolved against the same table.
    return m_fileOutputSequence.getNameTable();
  }

  /*
   * The following callbacks are dispatched to the file output sequence.
   */

  public void storeDocument(CharArrayReference documentURI)
      throws TLException {
    m_fileOutputSequence.storeDocument(documentURI);
  }

  public void storeNamespace(CharArrayReference prefix, CharArrayReference namespaceURI,
                             int depth, AttributeMarkup attributeMarkup,
                             boolean isComplete)
      throws TLException {
    m_fileOutputSequence.storeNamespace(prefix, namespaceURI, depth,
                                        attributeMarkup, isComplete);
  }

  public void storeAttribute(CharArrayReference prefix, QName name,
                             CharArrayReference value, int depth,
                             TypeAnnotation annotation, AttributeMarkup attributeMarkup,
                             boolean isComplete)
      throws TLException {
    m_fileOutputSequence.storeAttribute(prefix, name, value, depth,
                                        annotation, attributeMarkup, isComplete);
  }

  public void storeBinary(CharArrayReference contentType, byte[] data,
                          int offset, int length, int depth,
                          boolean isComplete)
      throws TLException {
    m_fileOutputSequence.storeBinary(contentType, data, offset, length,
                                     depth, isComplete);
  }

  public void storeCData(CharArrayReference data, int depth, boolean isComplete)
      throws TLException {
    m_fileOutputSequence.storeCData(data, depth, isComplete);
  }

  public void storeComment(CharArrayReference data, int depth,
                           boolean isComplete)
      throws TLException {
    m_fileOutputSequence.storeComment(data, depth, isComplete);
  }

  public void storeElement(CharArrayReference prefix, QName name,
                           int depth, ElementAnnotation annotation,
                           boolean isNil)
      throws TLException {
    m_fileOutputSequence.storeElement(prefix, name, depth, annotation,
                                      isNil);
  }

  public void storePI(CharArrayReference target, CharArrayReference data,
                      int depth, CharArrayReference whiteSpace,
                      boolean isComplete)
      throws TLException {
    m_fileOutputSequence.storePI(target, data, depth, whiteSpace,
                                 isComplete);
  }

  public void storeText(CharArrayReference data, int depth,
                        boolean isComplete)
      throws TLException {
    m_fileOutputSequence.storeText(data, depth, isComplete);
  }

  public void storeWhiteSpace(CharArrayReference data, int depth, boolean isComplete)
      throws TLException {
    m_fileOutputSequence.storeWhiteSpace(data, depth, isComplete);
  }

  public void storeXMLDeclaration(CharArrayReference version,
                                  CharArrayReference encoding,
                                  CharArrayReference standalone,
                                  CharArrayReference original)
      throws TLException {
    m_fileOutputSequence.storeXMLDeclaration(version, encoding, standalone, original);
  }

  public void storeDocTypeDeclaration(CharArrayReference name,
                                      CharArrayReference externalId,
                                      CharArrayReference declarations,
                                      DocTypeMarkup markup,
                                      boolean isComplete)
      throws TLException {
    m_fileOutputSequence.storeDocTypeDeclaration(name, externalId,
                                                 declarations, markup,
                                                 isComplete);
  }

  public void storeTypedValue(TypedValue typedValue) throws TLException {
    m_fileOutputSequence.storeTypedValue(typedValue);
  }

  /**
   * Callback method when the output document
   * request for a specific file name is complete.  Tell the file output
   * sequence callback, complete.  If there are no fatal errors, move the
   * temporary file to the target file.
   */
  public void setComplete() throws TLException {
    assert m_tempFile != null : "TempFileOutputSequence()::setComplete(): m_tempFile is null.";
    assert m_file != null : "TempFileOutputSequence()::setComplete(): m_file is null.";

    // The inner sequence is completed before any delete or move. It is completed even when a fatal
    // error later suppresses the move.
    m_fileOutputSequence.setComplete();

    // After a fatal notification, the target keeps its previous content and the temporary file is
    // left where it was created.
    if (!m_avoidMoveOnComplete) {
      // Remove an existing target file so the temporary file can take its place.
      if (m_file.exists()) {
        boolean deleted = false;

        // Tries the delete up to MAX_DELETE_RETRIES times, waiting DELETE_RETRY_TIMEOUT ms after
        // each failure.
        for (int i = 0; i < MAX_DELETE_RETRIES; i++) {
          if (m_file.delete()) {
            deleted = true;
            break;
          }

          // Any exception from the sleep, not only an interruption, ends the retries. The delete
          // then counts as failed.
          try {
            Thread.sleep(DELETE_RETRY_TIMEOUT);
          } catch (Exception e) {
            // Stop retrying when the wait is interrupted.
            break;
          }
        }

        // If the old target cannot be removed, the temporary file is not moved and the old target
        // stays.
        if (!deleted) {
          throw QueryIOException.fileDeleteFailure(m_file.toString());
        }
      }

      // Rename the temporary file to the target name, the source file
      // vanishes in the process.
      if (!m_tempFile.renameTo(m_file)) {
        // renameTo can fail, for example across file systems. Files.move with REPLACE_EXISTING
        // falls back to copy and delete when a plain rename is not possible.
        try {
          Files.move(m_tempFile.toPath(), m_file.toPath(),
                     StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
          // A failed move leaves the target deleted and the output only in the temporary file.
          throw QueryIOException.streamError(e);
        }
      }
    }
  }

  /**
   * Callback method when the output document
   * request for a specific file name has an error.  Tell the file output
   * sequence callback about the notification, so appropriate action can
   * be taken. In addition, if the error is fatal, this method makes
   * setComplete() leave the target file untouched.
   */
  public void notify(Priority priority, TLException exception)
      throws TLException {
    // Every notification is forwarded, whatever its priority, before the flag is updated.
    m_fileOutputSequence.notify(priority, exception);

    // Once a fatal error sets this flag, it stays set. Later non-fatal notifications cannot clear
    // it.
    m_avoidMoveOnComplete = m_avoidMoveOnComplete ||
                            priority == ErrorPriority.FATAL;
  }
}
