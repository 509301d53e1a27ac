package com.drabenix.xquery.dynamic;

import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

/**
 * TypeUtility 
 *
 * Static helpers for type annotation, dynamic cast checks and type names.
 */
public final class TypeUtility
{
    /**
     * Set of data type ids whose casts are decided at run time; castIsDynamic looks them up.
     */
    protected final static BitVector DYNAMICS = new BitVector();
    
    static
    {
        // Data type ids whose casts are decided at run time.
        DYNAMICS.set(TypedValue.XS_DATE);
        DYNAMICS.set(TypedValue.XS_DATE_TIME);
        DYNAMICS.set(TypedValue.XS_TIME);
        DYNAMICS.set(26);
        DYNAMICS.set(27);
        DYNAMICS.set(24);
        DYNAMICS.set(25);
        DYNAMICS.set(23);
    } // end static load
    
    public static void augmentTypedValue
    ( QueryRuntime queryRuntime
    , TypedValue typedValue
    , int schemaSystemName
    )
    {
        assert queryRuntime != null
        : "TypeUtility::augmentTypedValue(): queryRuntime is null.";
        assert typedValue != null
        : "TypeUtility::augmentTypedValue(): typedValue is null.";
        
        SchemaComponent schemaComponent
        = queryRuntime.getInScopeSchemas().get(schemaSystemName);
        
        assert schemaComponent != null
        : "TypeUtility::augmentTypedValue(): schemaComponent is null.";
        // The schema system name must refer to a type component; class ids 3 and 4 are the two
        // accepted here.
        assert   schemaComponent.getClassId() == SchemaComponent.SIMPLE_TYPE 
        || schemaComponent.getClassId() == SchemaComponent.COMPLEX_TYPE  
        : "TypeUtility::augmentTypedValue(): schemaComponent is not a type.";
        
        typedValue.annotate(schemaComponent);
    } // end augmentTypedValue(QueryRuntime,TypedValue,int)
    
    /**
     *  Determine whether a cast to the given data type is dynamic.
     * 
     * @param  dataType  The data type id.
     * 
     * @return true if the cast is decided at run time.
     */
    public static boolean castIsDynamic
    ( int dataType
    )
    {
        // Ids that were never set test false, so any unknown type counts as a static cast.
        return DYNAMICS.test(dataType);
    } // end castIsDynamic(int)
    
    /**
     *  Write the lexical form of the type name represented by this QName.  If
     *  the namespace of the QName matches the XS or XDT namespace then this
     *  will be in prefixed notation.  Otherwise, this will be in the
     *  {namespace}localName notation.
     *
     * @param  name    The type name to write.
     * @param  writer  The writer to receive the lexical representation.
     */
    public final static void writeTypeLexical
    ( final QName name
    , final Writer writer
    )
    throws IOException
    {
        final CharArrayReference uri       = name.getNamespaceURI()
        ,                        localName = name.getLocalName();
        boolean            isMatched = false;
        if( uri != null )
        {
            // Names in the XS or XDT namespaces are written with their fixed prefix, for example
            // "xs:integer".
            if( uri.equals(Namespaces.XS_URI) )
            {
                writer.write
                ( Namespaces.XS_PREFIX.getArray()
                , Namespaces.XS_PREFIX.getOffset()
                , Namespaces.XS_PREFIX.getLength()
                );
                writer.write(':');
                writer.write
                ( localName.getArray()
                , localName.getOffset()
                , localName.getLength()
                );
                isMatched = true;
            }
            else if( uri.equals(Namespaces.XDT_URI) )
            {
                writer.write
                ( Namespaces.XDT_PREFIX.getArray()
                , Namespaces.XDT_PREFIX.getOffset()
                , Namespaces.XDT_PREFIX.getLength()
                );
                writer.write(':');
                writer.write
                ( localName.getArray()
                , localName.getOffset()
                , localName.getLength()
                );
                isMatched = true;
            }
        }
        // A null URI or any other namespace falls back to Clark form, {uri}local.
        if( !isMatched )
        {
            final CharArrayReference clarkForm = name.getClarkForm();
            writer.write
            ( clarkForm.getArray()
            , clarkForm.getOffset()
            , clarkForm.getLength()
            );
        }
    } // end writeTypeLexical(QName,Writer)
} // end class TypeUtility
