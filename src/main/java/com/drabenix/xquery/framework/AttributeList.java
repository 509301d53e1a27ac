/*
 * Buffers attribute data for later delivery to an OutputSequence and recycles the holder objects.
 * add reuses a holder from the free list when one exists, otherwise creates one, and appends it to
 * the pending list. storeAll forwards each pending attribute to the sink in insertion order.
 * storeAll and clear both reset every holder and move it to the free list before emptying the
 * pending list.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;

import java.util.ArrayList;

public class AttributeList {
  /**
   * Attributes added since the last storeAll or clear, kept in insertion order.
   */
  private ArrayList m_attributes;
  private ArrayList m_freeList;

  public AttributeList() {
    m_attributes = new ArrayList();
    m_freeList = new ArrayList();
  }

  public final void add(CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation type, AttributeMarkup markup, boolean isComplete) {
    int s = m_freeList.size();

    Attribute a;

    if (s == 0) {
      // Both branches store the value through copy(false) rather than keeping the caller's
      // reference.
      a = new Attribute(prefix, name, value.copy(false), depth, type, markup, isComplete);
    }
    else {
      // The last free holder is taken, so removing from the end of the ArrayList shifts no
      // elements.
      a = (Attribute) m_freeList.remove(s-1);
      a.m_prefix = prefix;
      a.m_name = name;
      a.m_value = value.copy(false);
      a.m_depth = depth;
      a.m_annotation = type;
      a.m_attributeMarkup = markup;
      a.m_isComplete = isComplete;
    }

    m_attributes.add(a);
  }

  void storeAll(OutputSequence sink) throws TLException {
    Attribute a;

    int s = m_attributes.size();

    for (int i = 0; i < s; i++) {
      a = (Attribute) m_attributes.get(i);
      sink.storeAttribute(a.m_prefix, a.m_name, a.m_value, a.m_depth, a.m_annotation, a.m_attributeMarkup, a.m_isComplete);
      // reset releases the held value and returns the holder itself, so it goes straight onto the
      // free list.
      m_freeList.add(a.reset());
    } 

    m_attributes.clear();
  }

  public final void clear() {
    Attribute a;

    int s = m_attributes.size();

    for (int i = 0; i < s; i++) {
      a = (Attribute) m_attributes.get(i);
      a.reset();
      m_freeList.add(a);
    } 

    m_attributes.clear();
  }

  private static class Attribute {
    CharArrayReference m_prefix;
    QName m_name;
    CharArrayReference m_value;
    int m_depth;
    TypeAnnotation m_annotation;
    AttributeMarkup m_attributeMarkup;
    boolean m_isComplete;

    Attribute(CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation type, AttributeMarkup markup, boolean isComplete) {
      m_prefix = prefix;
      m_name = name;
      m_value = value;
      m_depth = depth;
      m_annotation = type;
      m_attributeMarkup = markup;
      m_isComplete = isComplete;
    }
    
    private Attribute reset() {
      m_prefix = null;
      m_name = null;

      if (m_value != null) {
        m_value.release();
        m_value = null;
      }

      // A reset holder keeps depth -1 until add overwrites it.
      m_depth = -1;
      m_annotation = null;
      m_attributeMarkup = null;
      m_isComplete = false;

      return this;
    }
  }
}
