/*
 * Compile-time node for a delete-document statement with one document-name sequence, assigned by
 * setDocumentName before use. simplify logs a flagger warning when that option is true, then
 * returns the simplified TIGDeleteDocument call with the name as its only argument. translate
 * returns null. The copy constructor, inline, setBase and setIsUnordered all forward to the name
 * child.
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
import com.drabenix.xquery.compile.functions.TIGDeleteDocument;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;

public class DeleteExpression extends CRUDExpression {

   public static final int CLASS_ID = Expression.getUniqueClassId();

   private Sequence m_documentName;

   public DeleteExpression() {
   }

   /**
    * Runs the superclass copy constructor first, then takes the name child's copy() so the two
    * nodes do not hold the same child object.
    */
   private DeleteExpression( DeleteExpression exp ) {
      super( exp );
      m_documentName = exp.m_documentName.copy();
   }

   public void setIsUnordered( boolean val ) {
      assert( m_documentName != null ) : "DeleteExpression::setIsUnordered(): m_documentName is null.";

      super.setIsUnordered( val );
      m_documentName.setIsUnordered( val );
   }

   public void setDocumentName( Sequence documentName ) {
      m_documentName = documentName;
   }

    public int getClassId() {
        return CLASS_ID;
    }

   public Sequence simplify() throws TLException {
      StaticContext compileState = StaticContext.getInstance();
      CharArrayReference xflag = compileState.getOption( XQueryOptions.XQUERY_FLAGGER );
      if( ( xflag != null ) && xflag.equals( XSBoolean.TRUE ) ) {
         compileState.log( 2, QueryException.xqueryFlagger( "delete document" ) );
      }
      // DELETE(FUNCTION):
      {
         ArrayList args = new ArrayList( 1 );
         // The name goes in as it stands; simplify() is called on the new function-call node, not
         // on the name directly.
         args.add( m_documentName );
         return ( new FunctionCallExpression( TIGDeleteDocument.NAME, args, getLexicalValue() ) ).simplify();
      }
   }

   public final Provider translate( ExecutionPlan plan, Provider p ) throws TLException {
      return null; // NOT SUPPORTED
   }

   /**
    * Ignores invalidate and always passes true down; metaRefs is incremented once when not null.
    */
   public void setBase( MetaReferenceSet metaRefs, boolean invalidate, SchemaDefinition metaDefn, Stack scope ) throws TLException {
      assert( m_documentName != null ) : "DeleteExpression::setBase: m_documentName is null.";

      if( metaRefs != null ) metaRefs.incrementRefs();
      m_documentName.setBase( metaRefs, true, metaDefn, scope );
   }

   public long getSource() {
      return 0;
   }

   public boolean isStatic() {
      // Static only when a name is set and its count is zero; for example, a name with count 1
      // gives false.
      return ( m_documentName != null ) && ( m_documentName.getCount() == 0 );
   }

   public Sequence copy() {
      return new DeleteExpression( this );
   }

   public Sequence inline() throws TLException {
      // Replaces the child with whatever its inline returns and keeps this node as the result.
      m_documentName = m_documentName.inline();
      return this;
   }

}
