/*
 * Compile-time node for a clear-collection statement, holding one collection-name sequence that
 * must be set through setCollectionName before the other methods run. simplify optionally logs a
 * flagger warning, then replaces this node with a simplified call to the clear-collection function
 * in the TIG namespace. translate returns null, so execution comes from that function call. copy,
 * inline, setBase and setIsUnordered each pass through to the collection-name child.
 */
package com.drabenix.xquery.compile.crud;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;

public class ClearExpression extends CRUDExpression {

   /**
    * Allocated once when the class loads; getClassId returns it to identify this node type.
    */
   public static final int CLASS_ID = Expression.getUniqueClassId();
   private Sequence m_collectionName;
   /**
    * Function name used by simplify, built here from the TIG namespace and a local name rather
    * than taken from a function class constant.
    */
   private static final QName TIG_CLEAR_COLLECTION = new QName( Namespaces.TIG_URI, new CharString( "clear-collection" ) );

   public ClearExpression() {
   }

   /**
    * Copies the collection-name child so the new node owns its own subtree; this throws
    * NullPointerException if no name was set.
    */
   private ClearExpression( ClearExpression exp ) {
      m_collectionName = exp.m_collectionName.copy();
   }

   public void setIsUnordered( boolean val ) {
      assert( m_collectionName != null ) : "ClearExpression::setIsUnordered(): m_collectionName is null.";

      super.setIsUnordered( val );
      m_collectionName.setIsUnordered( val );
   }

   public void setCollectionName( Sequence collectionName ) {
      m_collectionName = collectionName;
   }

    public int getClassId() {
        return CLASS_ID;
    }

   public Sequence simplify() throws TLException {
      StaticContext compileState = StaticContext.getInstance();
      CharArrayReference xflag = compileState.getOption( XQueryOptions.XQUERY_FLAGGER );
      // Only an option value equal to XSBoolean.TRUE logs the warning. An unset option or any
      // other value skips it, and the rewrite proceeds either way.
      if( ( xflag != null ) && xflag.equals( XSBoolean.TRUE ) ) {
         compileState.log( 2, QueryException.xqueryFlagger( "clear collection" ) );
      }
      // CLEAR-COLLECTION(FUNCTION):
      {
         ArrayList args = new ArrayList( 1 );
         args.add( m_collectionName );
         return ( new FunctionCallExpression( TIG_CLEAR_COLLECTION, args, getLexicalValue() ) ).simplify();
      }
   }

   public final Provider translate( ExecutionPlan plan, Provider p ) throws TLException {
      return null; // NOT SUPPORTED
   }

   /**
    * The invalidate argument is ignored; the child is always given true, and metaRefs is counted once
    * before being handed down.
    */
   public void setBase( MetaReferenceSet metaRefs, boolean invalidate, SchemaDefinition metaDefn, Stack scope ) throws TLException {
      assert( m_collectionName != null ) : "ClearExpression::setBase: m_collectionName is null.";

      if( metaRefs != null ) metaRefs.incrementRefs();
      m_collectionName.setBase( metaRefs, true, metaDefn, scope );
   }

   public long getSource() {
      return 0;
   }

   public boolean isStatic() {
      // False while no name is set; otherwise true exactly when the name sequence reports a count
      // of zero.
      return ( m_collectionName != null ) && ( m_collectionName.getCount() == 0 );
   }

   public Sequence copy() {
      return new ClearExpression( this );
   }

   public Sequence inline() throws TLException {
      // The child is replaced by whatever its inline returns, which may be a different object,
      // while this node stays in place.
      m_collectionName = m_collectionName.inline();
      return this;
   }

}
