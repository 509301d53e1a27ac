package com.drabenix.xquery.generic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.common.AbstractSchemaDefinition;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;

/**
 * Builds meta nodes lazily as queries ask for steps. Slot 0 of m_metaNodes is the pseudo-root, so
 * real nodes start at index 1.
 */
public class GenericSchemaDefinition extends AbstractSchemaDefinition
{
  public void getChildNodes( SchemaIterator schemaIterator, QName nameTest, SchemaComponent typeTest, MetaNode metaNode )
  {
    // Each getter clears, targets this definition, then includes exactly one handle.
    schemaIterator.clear();

    schemaIterator.target( this );

    // Child axis (3), element kind (1).
    schemaIterator.include( add( metaNode, nameTest, typeTest, AxisTypes.CHILD, 1 ) );
  }

  public void getBinaryMetaNodes( SchemaIterator schemaIterator, int axis, CharSequence op, MetaNode metaNode )
  {
    schemaIterator.clear();

    schemaIterator.target( this );

    // On the pseudo-root, include handle 0 without adding a node.
    
    if( metaNode == SchemaDefinition.PSEUDO_ROOT )
    {
        // Handle 0 is the pseudo-root's slot, so no new node is created here.
        schemaIterator.include( 0 );
    }
    else
    {
        // For all other nodes, lazily instantiate the child corresponding to the 
        // binary operation that is being pulled up by the query.

        QName nameTest = SchemaDefinition.ANY; 
        int nodeKind = 18;

        schemaIterator.include( add( metaNode, nameTest, null, AxisTypes.CHILD, nodeKind ) );
    }
  }

  /**
   * A null nametest becomes a different kind test from the named case, so it is stored as a
   * separate meta node.
   */
  public void getDescendantNodes( SchemaIterator schemaIterator, QName nameTest, SchemaComponent typeTest, MetaNode metaNode, boolean includeSelf )
  {
    schemaIterator.clear();

    schemaIterator.target( this );

    // Descendant-or-self (5) or descendant (4) axis.
    schemaIterator.include( add( metaNode, nameTest, typeTest, includeSelf ? AxisTypes.DESCENDANT_OR_SELF : AxisTypes.DESCENDANT, nameTest == null ? 17 : 1 ) );
  }

  /**
   * Adds the steps on the following, preceding and sibling axes as meta nodes of their own axis,
   * so that the filter reports them as unsupported; the other axes go to the superclass.
   */
  public void getMetaNodes( SchemaIterator schemaIterator, int axis, QName nameTest, SchemaComponent typeTest, MetaNode metaNode )
  {
    if( axis < AxisTypes.FOLLOWING )
    {
      super.getMetaNodes( schemaIterator, axis, nameTest, typeTest, metaNode );
      return;
    }
    schemaIterator.clear();

    schemaIterator.target( this );

    schemaIterator.include( add( metaNode, nameTest, typeTest, axis, 1 ) );
  }

  public void getAncestorNodes( SchemaIterator schemaIterator, QName nameTest, SchemaComponent typeTest, MetaNode metaNode, boolean includeSelf )
  {
    schemaIterator.clear();

    schemaIterator.target( this );

    // Ancestor-or-self (1) or ancestor (0) axis.
    schemaIterator.include( add( metaNode, nameTest, typeTest, includeSelf ? AxisTypes.ANCESTOR_OR_SELF : AxisTypes.ANCESTOR, 1 ) );
  }

  public void getParentNodes( SchemaIterator schemaIterator, QName nameTest, SchemaComponent typeTest, MetaNode metaNode )
  {
    schemaIterator.clear();

    schemaIterator.target( this );

    // Parent axis (6).
    schemaIterator.include( add( metaNode, nameTest, typeTest, AxisTypes.PARENT, 1 ) );
  }

  public void getAttributeNodes( SchemaIterator schemaIterator, QName nameTest, SchemaComponent typeTest, MetaNode metaNode )
  {
    schemaIterator.clear();

    schemaIterator.target( this );

    // Attribute axis (2), attribute kind (2).
    schemaIterator.include( add( metaNode, nameTest, typeTest, AxisTypes.ATTRIBUTE, 2 ) );
  }

  public void getSelfNode( SchemaIterator schemaIterator, QName nameTest, SchemaComponent typeTest, MetaNode metaNode )
  {
    schemaIterator.clear();

    schemaIterator.target( this );

    // Self axis (7). With no name test the self of the pseudo-root is the pseudo-root itself.
    schemaIterator.include( nameTest == null && metaNode == SchemaDefinition.PSEUDO_ROOT ? 0 : add( metaNode, nameTest, typeTest, AxisTypes.SELF, 1 ) );
  }

    public void saveState( OutputSequence outputSequence, int startDepth ) throws TLException
    {
        // If the output sequence has no name table, a private one is used only for this save.
        assert ( outputSequence != null ) : "GenericSchemaDefinition::saveState(): outputSequence is null.";

        // Grab the name table attached to the output sequence.
        QNameTable qNameTable = ( outputSequence.getNameTable() != null ? 
                                  outputSequence.getNameTable() : new QNameTable() );
        
        // Construct the element and attribute names, all in the empty namespace.
        QName nodesName = qNameTable.get( null, NODES );
        // Layout: nodes sits at startDepth, each generic-node at startDepth + 1, and its
        // attributes at startDepth + 2. For example, startDepth 0 puts attributes at 2.
        QName genericNodeName = qNameTable.get( null, GENERIC_NODE );
        QName parentName = qNameTable.get( null, PARENT );
        QName handleName = qNameTable.get( null, HANDLE );
        QName nametestName = qNameTable.get( null, NAME_TEST );
        QName kindtestName = qNameTable.get( null, KIND_TEST );
        QName axisTypeName = qNameTable.get( null, AXIS_TYPE );
        QName depthName = qNameTable.get( null, DEPTH );
    
        // Start the nodes element.
        outputSequence.storeElement( null, nodesName, startDepth, null, false );

        // Loop through all the meta nodes and store each into the output sequence.
        // Skip the first meta node, the pseudo-root.

        for( int i = 1; i < m_metaNodeCount; i++ ) 
        {
            // The loop starts at 1 to skip the pseudo-root. The cast assumes every other slot
            // holds a GenericMetaNode, as add() guarantees.
            GenericMetaNode genericMetaNode = ( GenericMetaNode ) m_metaNodes[ i ];
            // A single XSInteger is reused for every integer attribute of this node by
            // re-attaching the value before each store.
            XSInteger tempValue = new XSInteger();
            
            // Start the generic-node element attached to the right level in the tree.
            outputSequence.storeElement( null, genericNodeName, startDepth + 1, null, true );
            
            // Add the handle of the parent node, if there is one.
            if ( genericMetaNode.getParent() != null ) {
                // When the parent is the pseudo-root, its own handle is what gets written.
                tempValue.attachInteger( genericMetaNode.getParent().getHandle() );
                outputSequence.storeAttribute( null, parentName, tempValue, startDepth + 2, null, null, true );
            }

            // Add the slot number, which add() returns again on reload (a reused node fills
            // a later slot too).
            tempValue.attachInteger( i );
            outputSequence.storeAttribute( null, handleName, tempValue, startDepth + 2, null, null, true );
            
            // Add the meta node's nametest.
            if( genericMetaNode.getName() != null ) 
            {
                // The nametest is written in Clark form. The type test is not persisted.
                outputSequence.storeAttribute( null, nametestName, genericMetaNode.getName().getClarkForm(), 
                                               startDepth + 2, null, null, true );
            }
            
            // Add the meta node kindtest.
            tempValue.attachInteger( genericMetaNode.getNodeType() );
            outputSequence.storeAttribute( null, kindtestName, tempValue, 
                                           startDepth + 2, null, null, true );
            
            // Add the meta node axis type.
            tempValue.attachInteger( genericMetaNode.getAxisType() );
            outputSequence.storeAttribute( null, axisTypeName, tempValue, 
                                           startDepth + 2, null, null, true );

            // Add the meta node depth.
            tempValue.attachInteger( genericMetaNode.getDepth() );
            outputSequence.storeAttribute( null, depthName, tempValue, 
                                           startDepth + 2, null, null, true );
        }
    }

  public OutputSequence loadState( QueryEnvironment queryEnvironment )
  {
    // Returns a sequence the caller writes saved state into; it rebuilds nodes into this
    // definition.
    return new StateUnmarshaller( queryEnvironment.getQNameTable(), this );
  }

  /**
   * Returns the array index of the entry, which is also the handle of a newly created node.
   */
  protected int add( MetaNode metaNode, QName name, SchemaComponent typeTest, int axis, int kind )
  {
    // Search for an existing meta node.
    GenericMetaNode genericMetaNode = findExistingNode( metaNode, name, typeTest, axis, kind );
    
    if( genericMetaNode == null ) 
    {
        // A new node's handle is the current count, which is the slot it is stored in below. A
        // null parent is replaced by the pseudo-root.
        genericMetaNode = new GenericMetaNode( m_metaNodeCount, 
                                               metaNode != null ? metaNode : SchemaDefinition.PSEUDO_ROOT, 
                                               name, kind, axis, typeTest );
    }

    // If necessary, expand the meta nodes array.
    if( m_metaNodeCount >= m_metaNodes.length ) 
    {
        // Grows by DEFAULT_NODES_SIZE each time; for example, a full array of 16 becomes 32.
        MetaNode[] newArray = new MetaNode[ m_metaNodeCount + DEFAULT_NODES_SIZE ];
        System.arraycopy( m_metaNodes, 0, newArray, 0, m_metaNodeCount );
        m_metaNodes = newArray;
    }

    // Add the meta node to the m_metaNodes array.
    m_metaNodes[ m_metaNodeCount ] = genericMetaNode;
    
    // Return the new array index and increment the meta node count.
    return m_metaNodeCount++;
  }

  /**
   * Linear scan from index 1. Parents match by identity, names by equals(), and type tests by
   * identity.
   */
  private GenericMetaNode findExistingNode( MetaNode parentNode, QName nameTest, 
                                            SchemaComponent typeTest, int axis, int kindTest )
  {
      // Skip the pseudo-root.
      
      for( int i = 1; i < m_metaNodeCount; i++ ) 
      {
          boolean identical;
          GenericMetaNode genericMetaNode = ( GenericMetaNode ) m_metaNodes[ i ];
          
          // Check whether the parent is the same.
          if( genericMetaNode.getParent() != parentNode ) 
          {
              continue;
          }
          
          // Check whether the name test is the same (name may be null).
          if( nameTest == null ) 
          {
              identical = genericMetaNode.getName() == null;
          }
          else 
          {
              // Both names null counts as identical, but a null stored name never equals a
              // non-null nametest.
              identical = nameTest.equals( genericMetaNode.getName() );
          }

          // Check whether the type is the same (type may be null).
          identical = identical && genericMetaNode.getTypeTest() == typeTest;

          // Check whether axis-type is the same.
          identical = identical && genericMetaNode.getAxisType() == axis;
          
          // Check whether kind test is the same.
          identical = identical && genericMetaNode.getNodeType() == kindTest;
          
          if( identical ) 
          {
              return genericMetaNode;
          }
      }
      
      return null;
  }
  
  /**
   * Growth step for m_metaNodes, used in add().
   */
  private static final int DEFAULT_NODES_SIZE = 16;

  /**
   * Save-state XML persistence tags.
   */
  private static final String NODES = "nodes";
  private static final String GENERIC_NODE = "generic-node";
  private static final String PARENT = "parent";
  private static final String HANDLE = "handle";
  private static final String NAME_TEST = "name-test";
  private static final String KIND_TEST = "kind-test";
  private static final String AXIS_TYPE = "axis-type";
  private static final String DEPTH = "depth";
}
