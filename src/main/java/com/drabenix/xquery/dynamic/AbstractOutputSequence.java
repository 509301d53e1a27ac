/*
 * Serves as a base output sink that accepts no XML content. Every store method, and the name-table
 * lookup, throws UnsupportedOperationException, so a subclass has to override whichever calls it
 * means to accept. Notifications are silently dropped. The only state is a collecting flag that
 * starts true and is cleared by setComplete, and nothing here reads that flag.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;

public class AbstractOutputSequence implements OutputSequence {

  /**
   * True from construction until setComplete runs; it is protected so a subclass can read or reset
   * it, and no code here ever sets it back to true.
   */
  protected boolean m_isCollecting = true;

  /**
   * Ignores both the priority and the exception and never rethrows, so a reported problem of any
   * priority does not stop the caller.
   */
  public void notify(Priority priority, TLException e)
    throws TLException
  {}

  public QNameTable getNameTable() {
    // No name table is held here, so a caller that needs one to resolve names has to be given a
    // subclass that supplies it.
    throw new UnsupportedOperationException();
  }
  public void storeDocument(CharArrayReference uri)
    throws TLException
  {
    throw new UnsupportedOperationException();
  }

  public void storeNamespace(CharArrayReference prefix, CharArrayReference uri, int depth,
			     AttributeMarkup markup, boolean complete)
    throws TLException
  {
    throw new UnsupportedOperationException();
  }

  public void storeAttribute(CharArrayReference prefix, QName name, CharArrayReference rawValue,
			     int depth, TypeAnnotation annotation, AttributeMarkup markup,
			     boolean complete)
    throws TLException
  {
    throw new UnsupportedOperationException();
  }

  public void storeBinary(CharArrayReference type, byte[] data, int start, int length,
			  int depth, boolean complete)
    throws TLException
  {
    throw new UnsupportedOperationException();
  }

  public void storeCData(CharArrayReference data, int depth, boolean complete)
    throws TLException
  {
    throw new UnsupportedOperationException();
  }

  public void storeComment(CharArrayReference comment, int depth, boolean complete)
    throws TLException
  {
    throw new UnsupportedOperationException();
  }

  public void storeElement(CharArrayReference prefix, QName name,
			   int depth, ElementAnnotation annotation,
			   boolean isNil)
    throws TLException
  {
    throw new UnsupportedOperationException();
  }

  public void storePI(CharArrayReference target, CharArrayReference rawValue,
		      int depth, CharArrayReference whiteSpace,
		      boolean complete)
    throws TLException
  {
    throw new UnsupportedOperationException();
  }

  public void storeText(CharArrayReference text, int depth, boolean complete)
    throws TLException
  {
    throw new UnsupportedOperationException();
  }

  public void storeWhiteSpace(CharArrayReference whiteSpace, int depth, boolean complete)
    throws TLException
  {
    throw new UnsupportedOperationException();
  }
   
  public void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding, 
				  CharArrayReference standalone, CharArrayReference literal)
    throws TLException
  {
    throw new UnsupportedOperationException();
  }

  public void storeDocTypeDeclaration(CharArrayReference name, CharArrayReference external,
				      CharArrayReference internal, DocTypeMarkup markup,
				      boolean complete)
    throws TLException
  {
    throw new UnsupportedOperationException();
  }

  public void storeTypedValue(TypedValue value)
    throws TLException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Ends collecting by clearing the flag; a second call leaves it false, and later store calls
   * still throw unless a subclass overrides them.
   */
  public void setComplete()
    throws TLException
  {
    m_isCollecting = false;
  }

}
