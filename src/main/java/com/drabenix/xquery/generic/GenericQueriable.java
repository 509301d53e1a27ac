package com.drabenix.xquery.generic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;

/**
 * This class provides a Queriable interface for data sources that have
 * no fixed schema.
 */
public class GenericQueriable implements Queriable,OutputSequenceProvider
{
  /**
   * Construct a GenericQueriable.
   *
   * @param uri URI for this Queriable.
   */
  public GenericQueriable( CharArrayReference uri )
  {
    // Each queriable built through these constructors gets its own fresh schema definition, so
    // meta nodes are not shared between queriables.
    this( uri, new GenericSchemaDefinition(), null );
  }

  /**
   * Construct a GenericQueriable.
   *
   * @param uri URI for this Queriable.
   * @param provider output sequence provider, may be null
   */
  public GenericQueriable( CharArrayReference uri, OutputSequenceProvider provider )
  {
    this( uri, new GenericSchemaDefinition(), provider );
  }

  /**
   * Construct a GenericQueriable.
   *
   * @param uri URI for this Queriable.
   * @param table Name table to use to create QNames.
   * @param provider output sequence provider, may be null
   */
  public GenericQueriable( CharArrayReference uri, QNameTable table,
                           OutputSequenceProvider provider )
  {
    this( uri, table, new GenericSchemaDefinition(), provider );
  }

  /**
   * Construct a GenericQueriable - this signature is used when subclassing
   * <code>GenericQueriable</code>.
   *
   * @param uri URI for this Queriable.
   * @param inSchemaDef the schema definition for this
   * @param provider output sequence provider, may be null
   */
  public GenericQueriable( CharArrayReference uri, GenericSchemaDefinition inSchemaDef,
                           OutputSequenceProvider provider )
  {
      // This constructor leaves m_nameTable null.
      m_uri = uri;
      m_genericSchemaDefinition = inSchemaDef;
      m_outputSequenceProvider = provider;
  }

  /**
   * Construct a GenericQueriable - this signature is used when subclassing
   * <code>GenericQueriable</code>.
   *
   * @param uri URI for this Queriable.
   * @param table Name table to use to create QNames.
   * @param inSchemaDef the schema definition for this
   * @param provider output sequence provider, may be null
   */
  public GenericQueriable( CharArrayReference uri, QNameTable table, GenericSchemaDefinition inSchemaDef,
                           OutputSequenceProvider provider )
  {
      m_uri = uri;
      m_genericSchemaDefinition = inSchemaDef;
      m_nameTable = table;
      m_outputSequenceProvider = provider;
  }

  public boolean isFeatureSupported( QName logicalFeature, QName physicalFeature, Object detail )
  {
    // The feature is compared by reference, so only the NODE_ITERATION constant itself matches; an
    // equal but distinct QName does not.
    return logicalFeature == XQueryFeatures.NODE_ITERATION;
  }

  /**
   * With no schema definition, nothing is written.
   */
  public void saveState( OutputSequence outputSequence, int startDepth ) throws TLException
  {
    // Persist the generic schema definition
    if ( m_genericSchemaDefinition != null )
      m_genericSchemaDefinition.saveState( outputSequence, startDepth );
  }

  public OutputSequence loadState( QueryEnvironment queryEnvironment ) throws TLException
  {
    // Returns null when there is no schema definition to restore into.
    return ( m_genericSchemaDefinition != null ? m_genericSchemaDefinition.loadState( queryEnvironment ) : null );
  }

  public final boolean documentExists() throws TLException
  {
    return true;
  }

  public Queriable refresh( QueryRuntime queryRuntime, ExecutionContext executionContext ) throws TLException
  {
    // refresh is a no-op for the GenericQueriable
    return this;
  }

  public Object discover( QName feature ) throws TLException
  {
    return this;
  }

  public final CharArrayReference getDocumentURI() throws TLException
  {
    // There is no URI of its own; without a provider this returns null.
    return ( m_outputSequenceProvider != null ? m_outputSequenceProvider.getDocumentURI() : null );
  }

  public  boolean isDocument()
  {
    return true;
  }

  /**
   * This reports itself as both a document and a collection.
   */
  public  boolean isCollection()
  {
    return true;
  }

  public final int getVersion()
  {
    return 1;
  }

  public final boolean isAggregated(){
    // All of the provider-delegating methods below fall back to false or a no-op when no provider
    // was given.
    return( m_outputSequenceProvider != null ? m_outputSequenceProvider.isAggregated() : false );
  }

  public final boolean next(QueryRuntime qr) throws TLException {
    // Returning false without a provider means iteration yields nothing.
    return( m_outputSequenceProvider != null ? m_outputSequenceProvider.next(qr) : false );
  }

  public void provide(QueryRuntime qr,OutputSequence os) throws TLException {
    if(m_outputSequenceProvider != null)
        m_outputSequenceProvider.provide(qr,os);
  }

  public final void release() throws TLException {
      if(m_outputSequenceProvider != null)
        m_outputSequenceProvider.release();
  }

  public final CharArrayReference getURI()
  {
      return m_uri;
  }

  public final SchemaDefinition getSchemaDefinition()
  {
    return m_genericSchemaDefinition;
  }

  public InputSequence loadCollection( QueryRuntime queryRuntime ) throws TLException
  {
    assert queryRuntime != null : "GenericQueriable::loadCollection(): queryRuntime is null.";

    // Collections and documents are loaded the same way, through a proxy over this queriable.
    return new ProxiedIOSequence( queryRuntime, this, m_genericSchemaDefinition );
  }

  public InputSequence loadDocument( QueryRuntime queryRuntime ) throws TLException
  {
    assert queryRuntime != null : "GenericQueriable::loadDocument(): queryRuntime is null.";

    return new ProxiedIOSequence( queryRuntime, this, m_genericSchemaDefinition );
  }

  public InputSequence targetDocument( QueryRuntime qr, CharArrayReference urn ) throws TLException {
      // Targeting a document by URN is not supported here; it always returns null.
      return null;
  }

  public InputSequence targetDocument( QueryRuntime qr, InputSequence is, CharArrayReference urn ) throws TLException {
      return null;
  }

  public void release(InputSequence is) {
  }

  /**
   * URI of this Queriable.
   */
  protected CharArrayReference m_uri;

  /**
   * Name table to use for constructing QNames.
   */
  protected QNameTable m_nameTable;

  /**
   * Schema definition for this queriable construct
   */
  protected GenericSchemaDefinition m_genericSchemaDefinition;

  // Provider of output sequences; may be null.
  protected OutputSequenceProvider m_outputSequenceProvider;
}
