/*
 * Compile-time node for an insert-document statement with two children: the destination URI, set
 * by setCollectionName, and the document, set by setDocument. Both must be set before
 * setIsUnordered, setBase, copy or inline, each of which acts on the two children in that order.
 * simplify logs a flagger warning when that option is true and returns the simplified
 * TIGInsertDocument call, which takes the destination and then the document. translate returns
 * null.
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
import com.drabenix.xquery.compile.functions.TIGInsertDocument;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;

public class InsertExpression extends CRUDExpression {

   public static final int CLASS_ID = Expression.getUniqueClassId();

   private Sequence m_destinationURI;
   private Sequence m_document;

   public InsertExpression() {
   }

   /**
    * Calls the superclass copy constructor, then copies the destination and the document
    * separately, so the new node holds its own child objects.
    */
   private InsertExpression( InsertExpression exp ) {
      super( exp );

      m_destinationURI = exp.m_destinationURI.copy();
      m_document = exp.m_document.copy();
   }

   public void setIsUnordered( boolean val ) {
      assert( m_destinationURI != null ) : "InsertExpression::setIsUnordered(): m_destionationURI is null.";
      assert( m_document != null ) : "InsertExpression::setIsUnordered(): m_document is null.";

      super.setIsUnordered( val );
      m_destinationURI.setIsUnordered( val );
      m_document.setIsUnordered( val );
   }

   /**
    * Stores the destination URI, which simplify passes as the first call argument.
    */
   public void setCollectionName( Sequence destinationURI ) {
      m_destinationURI = destinationURI;
   }

   public void setDocument( Sequence document ) {
      m_document = document;
   }

    public int getClassId() {
        return CLASS_ID;
    }

   public Sequence simplify() throws TLException {
      StaticContext compileState = StaticContext.getInstance();
      CharArrayReference xflag = compileState.getOption( XQueryOptions.XQUERY_FLAGGER );
      if( ( xflag != null ) && xflag.equals( XSBoolean.TRUE ) ) {
         compileState.log( 2, QueryException.xqueryFlagger( "insert document" ) );
      }
      // INSERT(FUNCTION):
      {
         // The call's arguments are positional: index 0 is the destination URI and index 1 is the
         // document.
         ArrayList args = new ArrayList( 2 );
         args.add( m_destinationURI );
         args.add( m_document );
         return ( new FunctionCallExpression( TIGInsertDocument.NAME, args, getLexicalValue() ) ).simplify();
      }
   }

   public final Provider translate( ExecutionPlan plan, Provider p ) throws TLException {
      return null; // NOT SUPPORTED
   }

   /**
    * Ignores invalidate and passes true to both children; metaRefs is incremented once, not once per
    * child.
    */
   public void setBase( MetaReferenceSet metaRefs, boolean invalidate, SchemaDefinition metaDefn, Stack scope ) throws TLException {
      assert( m_destinationURI != null ) : "InsertExpression::setBase: m_destinationURI is null.";
      assert( m_document != null ) : "InsertExpression::setBase: m_document is null.";

      if( metaRefs != null ) metaRefs.incrementRefs();
      m_destinationURI.setBase( metaRefs, true, metaDefn, scope );
      m_document.setBase( metaRefs, true, metaDefn, scope );
   }

   public long getSource() {
      return 0;
   }

   public boolean isStatic() {
      // Unlike the other expressions here, the result does not depend on the children, so an
      // insert is never reported as static.
      return false; // NOT STATIC
   }

   public Sequence copy() {
      return new InsertExpression( this );
   }

   public Sequence inline() throws TLException {
      // Both children are replaced by their inlined forms, and then this same node is returned.
      m_destinationURI = m_destinationURI.inline();
      m_document = m_document.inline();
      return this;
   }

}
