package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.compile.AnalysisTools;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * As defined by the XQuery specification:
 *
 * SequenceType ::= ("empty" "(" ")") | (ItemType OccurenceIndicator?)
 *
 * The SequenceType identifier holds the value of a compiled XQuery sequence type. As part
 * of compilation, the SequenceType element can be configured to do matching against instances
 * of other sequence types.
 *
 **/
public class SequenceType implements Cloneable
{
  /**
   * The item types making up this sequence type.
   **/
  private ArrayList m_itemTypes;
  
  /**
   * The Occurence Indicator is used to determine the cardinality of the  sequence type.
   **/
  private int m_occurrenceIndicator;
  
  /**
   * An optional alias for this sequence type.
   **/
  private CharArrayReference m_alias;
  
  /**
   * As defined by the XQuery specification:
   *
   * OccurenceIndicator ::= "?" | "*" | "+"
   *
   * An Occurence Indicator specifies the number of items that an expression should return.
   **/
  public static final int ZERO_OR_MORE = -1;
  public static final int ONE_OR_MORE  = -2;
  public static final int ZERO_OR_ONE  = -3;
  public static final int EXACTLY_ONE  = -4;
  /**
   * Indexed by (-indicator - 1) for both operands, so row and column 0 are ZERO_OR_MORE, 1
   * ONE_OR_MORE, 2 ZERO_OR_ONE and 3 EXACTLY_ONE. Every one of the 16 cells is assigned below, so
   * no zero default is ever returned.
   */
  private static final int[][] CHOOSE_OCCURRENCE_INDICATOR;
  static
  {
    CHOOSE_OCCURRENCE_INDICATOR = new int[ 4 ][ 4 ];
    
    CHOOSE_OCCURRENCE_INDICATOR[ 2 ][ 2 ] = ZERO_OR_ONE;
    CHOOSE_OCCURRENCE_INDICATOR[ 2 ][ 3 ] = ZERO_OR_ONE;
    
    CHOOSE_OCCURRENCE_INDICATOR[ 2 ][ 1 ] = ZERO_OR_MORE;
    CHOOSE_OCCURRENCE_INDICATOR[ 2 ][ 0 ] = ZERO_OR_MORE;
    
    CHOOSE_OCCURRENCE_INDICATOR[ 3 ][ 2 ] = ZERO_OR_ONE;
    CHOOSE_OCCURRENCE_INDICATOR[ 3 ][ 3 ] = EXACTLY_ONE;
    CHOOSE_OCCURRENCE_INDICATOR[ 3 ][ 1 ] = ONE_OR_MORE;
    CHOOSE_OCCURRENCE_INDICATOR[ 3 ][ 0 ] = ZERO_OR_MORE;

    CHOOSE_OCCURRENCE_INDICATOR[ 1 ][ 2 ] = ZERO_OR_MORE;
    CHOOSE_OCCURRENCE_INDICATOR[ 1 ][ 3 ] = ONE_OR_MORE;
    CHOOSE_OCCURRENCE_INDICATOR[ 1 ][ 1 ] = ONE_OR_MORE;
    CHOOSE_OCCURRENCE_INDICATOR[ 1 ][ 0 ] = ZERO_OR_MORE;
    
    CHOOSE_OCCURRENCE_INDICATOR[ 0 ][ 2 ] = ZERO_OR_MORE;
    CHOOSE_OCCURRENCE_INDICATOR[ 0 ][ 3 ] = ZERO_OR_MORE;
    CHOOSE_OCCURRENCE_INDICATOR[ 0 ][ 1 ] = ZERO_OR_MORE;
    CHOOSE_OCCURRENCE_INDICATOR[ 0 ][ 0 ] = ZERO_OR_MORE;
  }
  
  /**
   * As defined by the XQuery specification:
   *
   * <code>empty ::= "()"</code>
   *
   * The empty sequence identifier holds the value of a compiled XQuery empty sequence.
   *
   **/
  public final static SequenceType EMPTY = new SequenceType( (ResolvableItemType)null, 0 )
  {
    final public boolean matches( final SequenceType sequenceType )
    {
      // EMPTY matches any type that allows zero items, whether a count of 0 or an indicator
      // admitting zero.
      return empty( sequenceType.m_occurrenceIndicator );
    }
    public void writeLexicalForm( final Writer writer )
    throws IOException
    {
      writer.write( "empty()" );
    }
    public String toString()
    {
      return "empty()";
    }
    public int getNodeType()
    {
      return 15;
    }
    public boolean isDerivedFrom( final SequenceType sequenceType )
    {
      return true;
    }
  };
  
  
  public static final ClassInfo CLASS =
    new ClassInfo( SequenceType.sequenceTypeClass != null ? SequenceType.sequenceTypeClass : ( sequenceTypeClass = classForName( "com.drabenix.xquery.compile.types.SequenceType" ) ) );
  
  public static final MethodInfo IS_NODE =
    new MethodInfo
    (
      SequenceType.sequenceTypeClass != null ?
        SequenceType.sequenceTypeClass :
        ( sequenceTypeClass = classForName( "com.drabenix.xquery.compile.types.SequenceType" ) ),
      "isNode",
      Boolean.TYPE
    );
  
  /**
   * Creates a SequenceType from an ItemType and Occurence Indicator.
   *
   * @param itemType
   * @param indicator
   **/
  public SequenceType( final ResolvableItemType itemType, final int indicator )
  {
    // A null item type is allowed only with a zero count, which EMPTY uses. The item list is then
    // empty.
    assert itemType != null || indicator == 0 : "SequenceType::<init>: itemType is null.";
    
    // An indicator of 1 is a count of one item and is stored as EXACTLY_ONE. Other non-negative
    // values stay as fixed counts, and negative values are indicator constants.
    if (indicator == 1)
    {
      m_occurrenceIndicator = EXACTLY_ONE;
    }
    else
    {
      m_occurrenceIndicator = indicator;
    }

    m_itemTypes = new ArrayList( 1 );
    
    if ( itemType != null )
    {
      m_itemTypes.add( itemType );
    }
  }
  
  /**
   * Creates a SequenceType from a list of ItemTypes and an Occurence Indicator.
   *
   * @param itemTypes
   * @param indicator
   **/
  public SequenceType( final ItemType[] itemTypes, final int indicator )
  {
    assert itemTypes != null : "SequenceType::<init>: itemTypes is null.";
    assert itemTypes.length != 0 : "SequenceType::<init>: itemTypes is empty.";
    
    m_itemTypes = new ArrayList( itemTypes.length );
    
    for (int i = 0; i < itemTypes.length; ++i)
    {
      m_itemTypes.add( itemTypes[ i ] );
    }
    
    if ( indicator == 1 )
    {
      m_occurrenceIndicator = EXACTLY_ONE;
    }
    else
    {
      m_occurrenceIndicator = indicator;
    }
  }

  /**
   * Creates a SequenceType from a list of ItemTypes and an Occurence Indicator.
   *
   * @param itemTypes
   * @param indicator
   **/
  public SequenceType
  (
    final ArrayList itemTypes,
    final int indicator
  )
  {
    assert itemTypes.size() != 0 : "SequenceType::<init>: itemTypes is empty.";
    
    // The caller's list is kept, not copied. Later add() and merge() calls modify that same list.
    m_itemTypes = itemTypes;
    
    if ( indicator == 1 )
    {
      m_occurrenceIndicator = EXACTLY_ONE;
    }
    else
    {
      m_occurrenceIndicator = indicator;
    }
  }

  /**
   * Creates a SequenceType from an existing SequenceType.
   *
   * @param type
   **/
  public SequenceType( final SequenceType type )
  {
    // The item list is copied so later merges do not affect the source. The alias is not carried
    // over.
    m_itemTypes = new ArrayList( type.m_itemTypes );
    m_occurrenceIndicator = type.m_occurrenceIndicator;
  }
  
  public SequenceType( final SequenceType type, final int indicator )
  {
    m_itemTypes = new ArrayList( type.m_itemTypes );
    if ( indicator == 1 )
    {
      m_occurrenceIndicator = EXACTLY_ONE;
    }
    else
    {
      m_occurrenceIndicator = indicator;
    }
  }
  
  public SequenceType
  (
    final MetaNode node,
    final int occurrenceIndicator
  )
  {
    this
    (
      ItemTypeFactory.getItemType
      (
        node.getNodeType(),
        node.getDataType(),
        node.getName()
      ),
      occurrenceIndicator
    );
  }
  
  public final CharArrayReference getAlias()
  {
    return m_alias;
  }
  
  public final void setAlias( final CharArrayReference alias )
  {
    m_alias = alias;
  }
  
  /**
   * Determines whether the sequence consists of only 1 or 0 items.
   **/
  public static final boolean isSingle( final int occurrenceIndicator )
  {
    return occurrenceIndicator == EXACTLY_ONE || occurrenceIndicator == ZERO_OR_ONE;
  }
  
  /**
   * Make occurrence count 0 legal.
   **/
  public void makeZeroAllowed()
  {
    if ( m_occurrenceIndicator == EXACTLY_ONE )
    {
      setOccurrenceIndicator( ZERO_OR_ONE );
    }
    else if ( m_occurrenceIndicator == ONE_OR_MORE )
    {
      setOccurrenceIndicator( ZERO_OR_MORE );
    }
  }
  
  /**
   * Allow multiples
   **/
  public void allowMultiple()
  {
    if ( m_occurrenceIndicator == ZERO_OR_ONE )
    {
      setOccurrenceIndicator( ZERO_OR_MORE );
    }
    else if ( m_occurrenceIndicator == EXACTLY_ONE )
    {
      setOccurrenceIndicator( ONE_OR_MORE );
    }
  }
  
  /**
   * Adds an additional ItemType to the list of item types.
   *
   * @param additionalType
   **/
  public void add( final ItemType additionalType )
  {
    if ( ! m_itemTypes.contains( additionalType ) )
    {
      m_itemTypes.add( additionalType );
    }
  }
  
  /**
   * Accesses the occurrence indicator.
   *
   * @return The occurrence indicator.
   **/
  public int getOccurrenceIndicator()
  {
    return m_occurrenceIndicator;
  }
  
  /**
   * Sets the occurrence indicator.
   *
   * @param indicator The occurrence indicator.
   **/
  public void setOccurrenceIndicator( final int indicator )
  {
    m_occurrenceIndicator = indicator;
  }
  
  /**
   * Resolve this sequence type.
   **/
  public SequenceType resolve()
  throws TLException
  {
    //
    // Resolve the itemTypes.
    //
    int itemTypesSize = m_itemTypes.size();
    for (int i = 0; i < itemTypesSize; ++i)
    {
      // Each entry is replaced in place by its resolved form. Later casts to ItemType rely on this
      // having been done.
      m_itemTypes.set( i, ((ResolvableItemType)m_itemTypes.get( i )).resolve() );
    }
    
    return this;
  }
  
  /**
   * Computes the static type of fn:data applied to a sequence of this type. Node item
   * types are replaced by their data item types; if there are none, this object is returned.
   **/
  public SequenceType fnDataSequenceType( QueryRuntime runtime, CharSequence lexicalForm )
  throws TLException
  {
    final int       count    = m_itemTypes.size();
    ArrayList       newTypes = null;
    boolean         found    = false;
    
    for ( int i = 0; i < count; ++i )
    {
      final ItemType type = (ItemType)m_itemTypes.get( i );
      if ( type.isNode() )
      {
        // The new list is created lazily at the first node type, copying the earlier non-node
        // entries. When no node types are present, no allocation happens and this object is
        // returned.
        if ( newTypes == null )
        {
          newTypes = new ArrayList( count );
          for ( int j = 0; j < i; ++j )
          {
            newTypes.add( m_itemTypes.get( j ) );
          }
          
          found = true;
        }
        
        newTypes.add( type.fnDataItemType( runtime, lexicalForm ) );
      }
      else if ( found )
      {
        newTypes.add( type );
      }
    }
    
    return found ? new SequenceType( newTypes, m_occurrenceIndicator ) : this;
  }
  
  /**
   * Indicates whether the SequenceType matches an argument ItemType.
   *
   * @param itemType The item type to test against the SequenceType.
   * @return True if the SequenceType matches an argument ItemType or False otherwise.
   **/
  public boolean matchesItemType( final ItemType itemType )
  {
    boolean typesMatch = false;
    int itemTypesSize = m_itemTypes.size();
    for (int i = 0; !typesMatch && i < itemTypesSize; ++i)
    {
      final ItemType localItemType = (ItemType)m_itemTypes.get( i );
      typesMatch = localItemType.matches( itemType );
    }
    return typesMatch;
  }
  
  /**
   * Indicates whether the singleton SequenceType matches an argument ItemType.
   *
   * @param itemType The item type to test against the SequenceType.
   * @return True if the SequenceType matches an argument ItemType or False otherwise.
   **/
  public final boolean matchesSingleItemType( final ItemType itemType )
  {
    return m_itemTypes.size() == 1 && ( (ItemType)m_itemTypes.get( 0 ) ).matches( itemType );
  }
  
  /**
   * Indicates whether the argument ItemType matches one of the item types of this SequenceType.
   *
   * @param itemType The item type to test against the SequenceType.
   * @return True if the argument ItemType matches one of the item types or False otherwise.
   **/
  public boolean acceptsItemType( final ItemType itemType )
  {
    boolean accepted = false;
    int itemTypesSize = m_itemTypes.size();
    for (int i = 0; !accepted && i < itemTypesSize; ++i)
    {
      final ItemType localItemType = (ItemType)m_itemTypes.get( i );
      accepted = itemType.matches( localItemType );
    }
    return accepted;
  }
  
  /**
   * Indicates whether the SequenceType matches an argument SequenceType.
   *
   * @param sequenceType The sequence type to test against the SequenceType.
   **/
  public boolean matches( final SequenceType sequenceType )
  {
    return sequenceType.accepts( this );
  }
  
  /**
   * Indicates whether the SequenceType matches an argument SequenceType.
   *
   * @param sequenceType The sequence type to test against the SequenceType.
   * @return True if the SequenceType matches an argument SequenceType or False otherwise.
   **/
  private boolean accepts( final SequenceType sequenceType )
  {
    // empty() has no item type to compare: it accepts what may be empty.
    if ( isEmpty() )
    {
      return empty( sequenceType.m_occurrenceIndicator );
    }
    if 
    (
      sequenceType != EMPTY ||
      ! empty( m_occurrenceIndicator )
    )
    {
      final int sizeThis = m_itemTypes.size();
      final int sizeArg  = sequenceType.m_itemTypes.size();
      
      // A non-negative indicator is a fixed item count. In that case every pairing must match, so
      // the loop runs while accepted stays true. For an indicator, the loop stops at the first
      // match.
      final boolean left = sequenceType.m_occurrenceIndicator >= 0;
      final boolean right = !left;
      boolean accepted = left;
      
      // Only the last comparison decides the result, because accepted is overwritten on each inner
      // step.
      for (int i = 0; ((left && accepted) || (right && !accepted)) && i < sizeThis; ++i)
      {
        ItemType itemThis = (ItemType)m_itemTypes.get( i );
        
        assert itemThis != null;
        
        for (int j = 0; ((left && accepted) || (right && !accepted)) && j < sizeArg; ++j)
        {
          final ItemType itemArg = (ItemType)sequenceType.m_itemTypes.get( j );
          
          accepted = itemArg.matches( itemThis );
        }
      }

      return accepted && occurrenceMatches( m_occurrenceIndicator, sequenceType.m_occurrenceIndicator );
    }
    else
    {
      return true;
    }
  }
  
  /**
   * Indicates that argument having the SequenceType would be accepted by a formal argument
   * having this SequenceType.
   *
   * @param sequenceType The sequence type to test against the SequenceType.
   * @return True if the SequenceType matches an argument SequenceType or False otherwise.
   **/
  public boolean argumentMatches
  (
    final SequenceType sequenceType
  )
  {
    return sequenceType.argumentAccepts( this );
  }
  
  /**
   * Indicates that argument having the SequenceType would be accepted by a formal argument
   * having this SequenceType.
   *
   * @param sequenceType The sequence type to test against the SequenceType.
   * @return True if the SequenceType matches an argument SequenceType or False otherwise.
   **/
  private boolean argumentAccepts( SequenceType sequenceType )
  {
    boolean argumentAccepts = false;
    
    SequenceType arg = this;
    ItemType     item = sequenceType.lowestCommonAncestor();
    
    if ( sequenceType.m_itemTypes.size() > 1 )
    {
      // Collapse multiple item types into their lowest common ancestor.
      sequenceType = new SequenceType( item, sequenceType.m_occurrenceIndicator );
    }
    if ( arg.accepts( sequenceType ) )
    {
      // It's an exact match.
      argumentAccepts = true;
    }
    else
    {
      final int sizeThis = m_itemTypes.size();
      
      // Promotable types might be passed.
      final boolean left = sequenceType.m_occurrenceIndicator >= 0;
      final boolean right = !left;
      boolean accepted = left;
      
      for (int i = 0; ((left && accepted) || (right && !accepted)) && i < sizeThis; ++i)
      {
        final ItemType itemThis = (ItemType)m_itemTypes.get( i );
        
        // A null ancestor arises only for an empty item list and never promotes.
        accepted = item != null && item.isPromotableTo( itemThis );
      }
      
      argumentAccepts = accepted && occurrenceMatches( m_occurrenceIndicator, sequenceType.m_occurrenceIndicator );
    }
    
    //
    // Return a value.
    //
    return argumentAccepts;
  }

  /**
   * Merges the supplied sequence type into this object.
   *
   * @param sequenceType The sequence type to merge.
   * @param sequential We're merging to sequential cardinalities.
   **/
  public void merge
  (
    final SequenceType sequenceType,
    final boolean sequential
  )
  {
    final ArrayList types = sequenceType.m_itemTypes;
    int size = types.size();
    
    //
    // Fast path handle single item type merging.
    //
    if
    (
      m_itemTypes.size() == 1 &&
      size == 1
    )
    {
      final ItemType primaryType = (ItemType)m_itemTypes.get( 0 );
      final ItemType secondaryType = (ItemType)sequenceType.m_itemTypes.get( 0 );
      // When both sides hold the same single item type, only the cardinality changes.
      if ( primaryType.equals( secondaryType ) )
      {
        m_occurrenceIndicator =
          combineOccurrenceIndicators
          (
            m_occurrenceIndicator,
            sequenceType.m_occurrenceIndicator,
            sequential
          );
        return;
      }
    }
    
    //
    // Merge all the item types.
    //
    for (int ivar = 0; ivar < size; ++ivar)
    {
      add( (ItemType)types.get( ivar ) );
    }
    
    //
    // Combine the occurrence indicators.
    //
    m_occurrenceIndicator =
      combineOccurrenceIndicators
      (
        m_occurrenceIndicator,
        sequenceType.m_occurrenceIndicator,
        sequential
      );
  }
  
  public ItemType getItemType()
  {
    assert m_itemTypes.size() == 1  : "SequenceType::getItemType: itemTypes size not 1.";
    
    return (ItemType)m_itemTypes.get( 0 );
  }
  
  /**
   * Indicates whether this sequence type is entirely composed of types derived from Node.
   *
   * @return True if the sequence type is entirely composed of types derived from Node or False otherwise.
   **/
  public boolean isNode()
  {
    // Empty item lists are treated as non-node before getNodeType is reached, since getNodeType
    // asserts a non-empty list.
    return !isEmpty() && getNodeType() != 16;
  }
  
  /**
   * Computes the node type of this sequence.
   *
   * @return The node type shared by all item types, or a combined code when they differ.
   **/
  public int getNodeType()
  {
    int nodeType;
    int itemTypesSize;
    
    assert m_itemTypes != null : "SequenceType::getNodeType(): m_itemTypes is null.";
    assert m_itemTypes.size() > 0 : "SequenceType::getNodeType(): m_itemTypes is empty.";
    assert m_itemTypes.get( 0 ) instanceof ItemType : "SequenceType::getNodeType(): m_itemTypes[ 0 ] is not resolved.";
    
    nodeType = ((ItemType)m_itemTypes.get( 0 )).getNodeType();
    itemTypesSize = m_itemTypes.size();
    
    // 15 is terminal: once reached, further item types cannot change the result.
    for ( int i = 1; nodeType != 15 && i < itemTypesSize; ++i )
    {
      assert m_itemTypes.get( i ) instanceof ItemType : "SequenceType::getNodeType(): m_itemTypes[" + i + "] is not resolved.";

      final int localNodeType = ((ItemType)m_itemTypes.get( i )).getNodeType();
      
      if ( localNodeType != nodeType )
      {
        // Differing node types combine to 17 when neither is 16. If either is 16 they combine to
        // 15, which ends the loop.
        nodeType =
          nodeType != 16 && localNodeType != 16 ?
            17 :
            15;
      }
    }
    
    return nodeType;
  }
  
  /**
   * Computes the lowest common ancestor of the types listed within this sequence by traversing
   * the ItemType lattice.
   *
   * @return The lowest common ancestor
   **/
  public ItemType lowestCommonAncestor()
  {
    final int size = m_itemTypes.size();
    if (size == 0)
    {
      return null;
    }
    
    //
    // Traverse the hierarchy to determine the lowest common type.
    //
    ItemType result = (ItemType)m_itemTypes.get( 0 );
    for (int i = 1; i < size; ++i)
    {
      result = result.lowestCommonAncestor( (ItemType)m_itemTypes.get( i ) );
    }
    return result;
  }
  
  public boolean isCastableFrom( final SequenceType sequenceType )
  {
    assert m_itemTypes.size() == 1 : "SequenceType::isCastableFrom: Multiple target types.";
    
    boolean castable = false;
    final ItemType type = (ItemType)m_itemTypes.get( 0 );
    final int castToType = type.getBasicType();
    
    for (int i = 0; !castable && i < sequenceType.m_itemTypes.size(); ++i)
    {
      final ItemType argType = (ItemType)sequenceType.m_itemTypes.get( i );
      // A basic type of 1 on the target falls back to item type matching rather than the
      // basic-type cast table.
      if ( castToType == 1 )
      {
        castable = argType.matches( type );
      }
      else
      {
        final int castFromType = argType.getBasicType();
        // Source types with basic type 1 are never castable by the table and are skipped.
        if ( castFromType != 1 )
        {
          castable = AnalysisTools.castable( argType.getBasicType(), castToType );
        }
      }
    }

    return castable;
  }
  
  public boolean maybeCastableFrom( final SequenceType sequenceType )
  {
    assert m_itemTypes.size() == 1 : "SequenceType::isCastableFrom: Multiple target types.";
    
    boolean castable = false;
    final ItemType type = (ItemType)m_itemTypes.get( 0 );
    assert type instanceof AtomicType : "SequenceType::isCastableFrom: type must be atomic";
    final int castToType = type.getBasicType();
    
    for (int i = 0; !castable && i < sequenceType.m_itemTypes.size(); ++i)
    {
      final ItemType argType = (ItemType)sequenceType.m_itemTypes.get( i );
      // Node arguments are judged by item type matching. Other arguments go through the
      // may-be-castable table.
      if ( SimpleNode.NODE.matches( argType ) )
      {
        castable = argType.matches( type );
      }
      else
      {
        final int castFromType = argType.getBasicType();
        if ( castFromType != 1 )
        {
          castable = AnalysisTools.mayBeCastable( castFromType, castToType );
        }
      }
    }

    return castable;
  }
  
  public boolean isDerivedFrom( final SequenceType type )
  {
    return lowestCommonAncestor().isDerivedFrom( type.lowestCommonAncestor() );
  }
  
  /**
   * Determines whether this type can neither certainly nor possibly be cast from a sequence type.
   *
   * @param fromType The type in question.
   **/
  public boolean isNotCastableFrom( final SequenceType fromType )
  {
    return
      ! isCastableFrom( fromType ) &&
      ! maybeCastableFrom( fromType );
  }

  /**
   * Determines whether the sequence is potentially empty.
   **/
  public final boolean isOptional()
  {
    return m_occurrenceIndicator == ZERO_OR_MORE || m_occurrenceIndicator == ZERO_OR_ONE;
  }
  
  /**
   * Determines whether the sequence will consist of at most 1 item.
   **/
  public final boolean isSingle()
  {
    return m_occurrenceIndicator == EXACTLY_ONE || m_occurrenceIndicator == ZERO_OR_ONE;
  }
  
  /**
   * Determines whether the sequence may have more than one item.
   **/
  public final boolean mayBeMultiple()
  {
    return
      m_occurrenceIndicator == ZERO_OR_MORE ||
      m_occurrenceIndicator == ONE_OR_MORE ||
      m_occurrenceIndicator > 1;
  }
  
  /**
   * Generates a string containing the lexical representation of the SequenceType.
   *
   * @param sb The string builder in which to return the sequence type.
   * @return The lexical representation of the SequenceType.
   **/
  public final CharArrayReference toString( UnsyncStringBuffer sb  )
  {
    try
    {
      writeLexicalForm( sb );
    }
    catch( IOException e )
    {
      assert false;
    }
    return sb;
  }
  
  /**
   * Writes the lexical form of the SequenceType to the supplied writer.
   *
   * @param writer The writer to which to return the lexical representation.
   **/
  public void writeLexicalForm( final Writer writer )
  throws IOException
  {
    assert m_itemTypes != null : "SequenceType::writeLexicalForm(): m_itemTypes is null.";

    final int size = m_itemTypes.size();

    assert size > 0 : "SequenceType::writeLexicalForm(): m_itemTypes is empty.";
    
    if ( size != 1 )
    {
      //
      // Multiple item types are written as a list between parentheses,
      // separated by '|'.
      //
      writer.write( '(' );
      for ( int i = 0; i < size; ++i )
      {
        ((ItemType)m_itemTypes.get( i )).writeLexicalForm( writer );
        if (i + 1 != size)
        {
          writer.write( ' ' );
          writer.write( '|' );
        }
        // Each item is followed by a space, giving for example "(a | b )".
        writer.write( ' ' );
      }
      writer.write( ')' );
    }
    else
    {
      final ResolvableItemType itemType = (ResolvableItemType)m_itemTypes.get( 0 );
      if ( itemType != null )
      {
        itemType.writeLexicalForm( writer );
      }
    }
    writeOccurrenceIndicator( writer, m_occurrenceIndicator );
  }
  
  public static void writeOccurrenceIndicator( final Writer writer, final int indicator )
  throws IOException
  {
    switch (indicator)
    {
      case EXACTLY_ONE:
        break;
      case ZERO_OR_ONE:
        writer.write( '?' );
        break;
      case ZERO_OR_MORE:
        writer.write( '*' );
        break;
      case ONE_OR_MORE:
      // Any value not listed, including fixed counts and zero, is written as '+'.
      default:
        writer.write( '+' );
        break;
    }
  }
  
  /**
   * Builds a signature for a list of prototype types.
   *
   * @param prototype A list of prototype types.
   **/
  public static CharArrayReference buildSignature( final SequenceType[] prototype )
  {
    final UnsyncStringBuffer sb = new UnsyncStringBuffer();
    
    sb.append( '(' );
    sb.append( ' ' );
    try
    {
      if ( prototype != null )
      {
        for ( int i = 0; i < prototype.length; ++i )
        {
          if ( prototype[ i ] != null )
          {
            prototype[ i ].writeLexicalForm( sb );
          }
          else
          {
            // A null prototype entry is written as "..." to mark a variadic slot.
            sb.append( "..." );
          }
          if ( i + 1 < prototype.length )
          {
            sb.append( ',' );
          }
          sb.append( ' ' );
        }
      }
    }
    catch ( IOException e )
    {
    }
    sb.append( ')' );
    
    return sb;
  }
  
  /**
   * Creates a duplicate of the SequenceType.
   *
   * @return A duplicate of the SequenceType.
   **/
  public Object clone()
  throws CloneNotSupportedException
  {
    return super.clone();
  }
  
  /**
   * Returns the lexical representation of the SequenceType.
   *
   * @return The lexical representation of the SequenceType.
   **/
  public String toString()
  {
    assert m_itemTypes != null : "SequenceType::toString(): m_itemTypes are null.";
    
    final UnsyncStringBuffer sb = new UnsyncStringBuffer();
    try
    {
      writeLexicalForm( sb );
    }
    catch( IOException e )
    {
    }
    return sb.toString();
  }

  public int getBasicType()
  {
    return
      ! isNode() && lowestCommonAncestor() != null ?
        lowestCommonAncestor().getBasicType() :
        1;
  }
  
  public final boolean isHeterogeneous()
  {
    boolean heterogeneous = false;
    
    //
    // Iterate through the item types and determine if there is distinction.
    //
    final int size = m_itemTypes.size();
    if ( size > 1 )
    {
      assert m_itemTypes.get( 0 ) instanceof ItemType : "SequenceType::isHeterogeneous(): unresolved item type.";
      
      ItemType primaryItemType = (ItemType)m_itemTypes.get( 0 );
      for (int i = 1; i < size; ++i)
      {
        // This asserts index 1 on every pass, not index i.
        assert m_itemTypes.get( 1 ) instanceof ItemType : "SequenceType::isHeterogeneous(): unresolved item type.";
        
        ItemType secondaryItemType = (ItemType)m_itemTypes.get( i );
        // The running type climbs to the more general type. The list is heterogeneous when neither
        // type derives from the other.
        if ( primaryItemType.isDerivedFrom( secondaryItemType ) )
        {
          primaryItemType = secondaryItemType;
        }
        else
        {
          if ( ! secondaryItemType.isDerivedFrom( primaryItemType ) )
          {
            heterogeneous = true;
            break;
          }
        }
      }
    }
    return heterogeneous;
  }
  
  public final boolean isEmpty()
  {
    return m_itemTypes.size() == 0;
  }
  
  public final boolean isUntyped()
  {
    boolean ret = true;
    if ( m_itemTypes.size() != 0 )
    {
      final Iterator itemTypes = m_itemTypes.iterator();
      ItemType       common = (ItemType)itemTypes.next();
      ret = AnalysisTools.isUntyped( common.getBasicType() );
      // The loop stops once any item type or running common ancestor is untyped.
      while ( itemTypes.hasNext() && !ret )
      {
        ItemType itemType = (ItemType)itemTypes.next();
        if ( AnalysisTools.isUntyped( itemType.getBasicType() ) )
        {
          ret = true;
        }
        common = common.lowestCommonAncestor( itemType );
        if ( AnalysisTools.isUntyped( common.getBasicType() ) )
        {
          ret = true;
        }
      }
    }
    return ret;
  }
  
  public final Iterator getItemTypes()
  {
    return
      m_itemTypes != null ?
        m_itemTypes.iterator() :
        NullIterator.getInstance();
  }
  
  public final boolean isPrime()
  {
    return m_itemTypes != null && m_itemTypes.size() > 1;
  }
  
  protected static boolean empty( final int occurrenceIndicator )
  {
    return
      occurrenceIndicator == 0 ||
      occurrenceIndicator == ZERO_OR_MORE ||
      occurrenceIndicator == ZERO_OR_ONE;
  }
  
  public static boolean occurrenceMatches( final int occurrenceIndicator1, final int occurrenceIndicator2 )
  {
    boolean matches;
    
    // If the left side is unbounded or the right side is an indicator rather than a count,
    // then it's a match.
    if ( occurrenceIndicator1 == ZERO_OR_MORE || occurrenceIndicator2 < 0 )
    {
      matches = true;
    }
    else
    {
      // The right side is a fixed count; check it against the left indicator.
      matches = false;
      switch ( occurrenceIndicator1 )
      {
        case ZERO_OR_ONE:
          // A count of 0 or 1 fits "?". A count of 2 does not.
          matches = occurrenceIndicator2 < 2;
          break;
        case ONE_OR_MORE:
          matches = occurrenceIndicator2 > 0;
          break;
        case EXACTLY_ONE:
          matches = occurrenceIndicator2 == 1;
          break;
        default:
            // Only negative indicator constants are handled. A fixed count on the left with a
            // count on the right falls here, which asserts and returns false.
            assert false : "SequenceType::matches: occurenceIndicator2 is out of range - " + occurrenceIndicator1;
          break;
      }
    }
    
    return matches;
  }
  
  /**
   * Computes the lowest common occurrence indicator where the right one is
   * a request sequence type and the left is a supplied sequence type.
   *
   * @param cardinality1 The supplied sequence cardinality.
   * @param cardinality2 The requested sequence cardinality.
   * @param sequential The sequence is cumulative rather than alternative.
   * @return The lowest common occurrence indicator.
   **/
  private static int combineOccurrenceIndicators
  (
    final int cardinality1,
    final int cardinality2,
    final boolean sequential
  )
  {
    //
    // Combine the occurrence indicators in sequence.
    //
    if ( sequential )
    {
      if
      (
        cardinality1 >= 0 &&
        cardinality2 >= 0
      )
      {
        // Two fixed counts in sequence add up: 2 items followed by 3 items is exactly 5.
        return cardinality1 + cardinality2;
      }
      else if
      (
        cardinality1 == ONE_OR_MORE ||
        cardinality2 == ONE_OR_MORE ||
        cardinality1 == EXACTLY_ONE ||
        cardinality2 == EXACTLY_ONE
      )
      {
        // A sequence with at least one guaranteed item can never be empty when more items are
        // appended, so the result is at least one.
        return ONE_OR_MORE;
      }
      else
      {
        return ZERO_OR_MORE;
      }
    }
    //
    // Combine the second of the indicators as an alternative of the first.
    //
    else
    {
      // A zero count on one side leaves the other side's cardinality unchanged.
      if ( cardinality1 == 0 )
      {
        return cardinality2;
      }
      else if ( cardinality2 == 0 )
      {
        return cardinality1;
      }
      else if ( cardinality1 > 0 )
      {
        if ( cardinality2 > 0 )
        {
          // As alternatives, two equal fixed counts stay a count. Choosing between 2 and 5 yields
          // ONE_OR_MORE.
          return cardinality1 == cardinality2 ? cardinality1 : ONE_OR_MORE;
        }
        else if
        (
          cardinality2 == ZERO_OR_ONE ||
          cardinality2 == ZERO_OR_MORE
        )
        {
          // A count against an indicator that allows zero means the result may be empty.
          return ZERO_OR_MORE;
        }
        else if
        (
          cardinality2 == EXACTLY_ONE &&
          cardinality1 == 1
        )
        {
          // Only a count of exactly 1 against EXACTLY_ONE stays single. A count of 3 against
          // EXACTLY_ONE becomes ONE_OR_MORE.
          return EXACTLY_ONE;
        }
        else
        {
          return ONE_OR_MORE;
        }
      }
      else if ( cardinality2 > 0 )
      {
        if 
        (
          cardinality1 == ZERO_OR_ONE ||
          cardinality1 == ZERO_OR_MORE
        )
        {
          return ZERO_OR_MORE;
        }
        else if
        (
          cardinality1 == EXACTLY_ONE &&
          cardinality2 == 1
        )
        {
          return EXACTLY_ONE;
        }
        else
        {
          return ONE_OR_MORE;
        }
      }
      else
      {
        // Both indicators are negative here, so -c - 1 maps ZERO_OR_MORE to 0, ONE_OR_MORE to 1,
        // ZERO_OR_ONE to 2 and EXACTLY_ONE to 3. For example, alternatives EXACTLY_ONE and
        // ZERO_OR_ONE index [3][2] and give ZERO_OR_ONE.
        return CHOOSE_OCCURRENCE_INDICATOR[ -cardinality1 - 1 ][ -cardinality2 - 1 ];
      }
    }
  }
  
  /**
   * Cached by the static initialisers of CLASS and IS_NODE so the class lookup happens once.
   */
  static Class sequenceTypeClass;
  
  static Class classForName( String name )
  {
    try
    {
      return Class.forName( name );
    }
    catch( ClassNotFoundException e )
    {
      // Wrapped as an Error so static initialisers need no checked exception handling.
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }
}
