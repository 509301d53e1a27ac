/*
 * Compile-time node for a replace-document statement with two children: the document name, set by
 * setDocumentName, and the new document, set by setDocument. simplify logs a flagger warning when
 * that option is true and returns the simplified TIGReplaceDocument call, which takes the name and
 * then the document. translate returns null. copy, inline, setBase and setIsUnordered each act on
 * both children, so both must be set first.
 */
package com.drabenix.xquery.compile.crud;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.functions.TIGReplaceDocument;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;

public class ReplaceExpression extends CRUDExpression {

   public static final int CLASS_ID = Expression.getUniqueClassId();

   private Sequence m_documentName;
   private Sequence m_document;

   public ReplaceExpression() {
   }

   /**
    * Superclass copy constructor first, then the copy() of each child, so inline on the copy
    * reassigns only the copy's fields.
    */
   private ReplaceExpression( ReplaceExpression exp ) {
      super( exp );
      m_documentName = exp.m_documentName.copy();
      m_document = exp.m_document.copy();
   }

   public void setDocument( Sequence document ) {
      m_document = document;
   }

   public void setDocumentName( Sequence documentName ) {
      m_documentName = documentName;
   }

   /**
    * Both children are asserted present before the superclass flag is set, so with assertions
    * enabled a half-built node fails before any state changes.
    */
   public void setIsUnordered( boolean val ) {
      assert( m_documentName != null ) : "ReplaceExpression::setIsUnordered(): m_documentName is null.";
      assert( m_document != null ) : "ReplaceExpression::setIsUnordered(): m_document is null.";

      super.setIsUnordered( val );
      m_documentName.setIsUnordered( val );
      m_document.setIsUnordered( val );
   }

   public int getClassId() {
      return CLASS_ID;
   }

   public Sequence simplify() throws TLException {
      StaticContext compileState = StaticContext.getInstance();
      CharArrayReference xflag = compileState.getOption( XQueryOptions.XQUERY_FLAGGER );
      if( ( xflag != null ) && xflag.equals( XSBoolean.TRUE ) ) {
         compileState.log( 2, QueryException.xqueryFlagger( "replace document" ) );
      }
      // REPLACE(FUNCTION):
      {
         // Positional arguments: index 0 is the document name and index 1 is the replacement
         // document.
         ArrayList args = new ArrayList( 2 );
         args.add( m_documentName );
         args.add( m_document );
         return ( new FunctionCallExpression( TIGReplaceDocument.NAME, args, getLexicalValue() ) ).simplify();
      }
   }

   public final Provider translate( ExecutionPlan plan, Provider p ) throws TLException {
      return null; // NOT SUPPORTED
   }

   /**
    * The assertion messages name the insert fields, but they check m_documentName and m_document.
    * invalidate is ignored and true goes to both children.
    */
   public void setBase( MetaReferenceSet metaRefs, boolean invalidate, SchemaDefinition metaDefn, Stack scope ) throws TLException {
      assert( m_documentName != null ) : "InsertExpression::setBase: m_destinationURI is null.";
      assert( m_document != null ) : "InsertExpression::setBase: m_document is null.";

      // A null metaRefs is still passed to both children; only the increment is skipped.
      if( metaRefs != null ) metaRefs.incrementRefs();
      m_documentName.setBase( metaRefs, true, metaDefn, scope );
      m_document.setBase( metaRefs, true, metaDefn, scope );
   }

   public long getSource() {
      return 0;
   }

   public boolean isStatic() {
      // Only the document name is tested and the replacement document plays no part, so a name
      // with count 0 gives true whatever the document holds.
      return ( m_documentName != null ) && ( m_documentName.getCount() == 0 );
   }

   public Sequence copy() {
      return new ReplaceExpression( this );
   }

   public Sequence inline() throws TLException {
      // The name is inlined before the document, the same order that setBase and setIsUnordered
      // use.
      m_documentName = m_documentName.inline();
      m_document = m_document.inline();
      return this;
   }

}
