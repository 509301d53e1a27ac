/*
 * Writes debugging artifacts into a code directory: either a rendered execution plan, or a
 * generated class's byte code followed by a .java listing of its source lines. File paths are
 * built by joining the directory and a name directly, with no separator added. Failures are
 * printed or silently ignored, so callers never see an exception, and a partly written file may
 * remain.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.plan.ExecutionPlan;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Writes execution plans and generated classes to the code directory.
 */
final public class CodeListing
{
    /**
     * Renders the plan, using the shared StaticContext instance, to a UTF-8 serializer. The target
     * file is named directory + XQueryEngine.CLASS_PATH + className. Any exception is printed, and
     * the stream is still closed.
     */
    public static final void output
    (
        CharArrayReference       codeDirectory,
        ExecutionPlan           executionPlan,
        String                  className
    )
    {
        FileOutputStream os = null;

        try
        {
            os = new FileOutputStream(new StringBuffer().append((Object) codeDirectory)
                    .append(XQueryEngine.CLASS_PATH).append(className).toString());

            OutputSequenceSerializer osss = new OutputSequenceSerializer(os, "UTF-8");

            executionPlan.render(StaticContext.getInstance(), osss, 0);

            // Marks the serializer complete before the finally block closes the underlying stream.
            osss.setComplete();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if( os != null )
            {
                try
                {
                    os.close();
                }
                catch(IOException e2)
                {
                }
                os = null;
            }
        }
    }

    public static final void output
    (
        CharArrayReference       codeDirectory,
        ClassInstance           instance,
        byte[]                  byteCode
    )
    {
        // A null directory makes the call do nothing: neither the .class file nor the .java file
        // is written.
        if( codeDirectory != null )
        {
            UnsyncStringBuffer buffer = new UnsyncStringBuffer().
                append( codeDirectory );
            OutputStream out = null;

            buffer.append( instance.getName() );
            buffer.append( ".class" );

            try
            {
                // If opening or writing fails, the error is ignored and the source listing below
                // is still written.
                out = new FileOutputStream( buffer.toString() );
                out.write( byteCode );
            }
            catch( Throwable t )
            {
            }
            finally
            {
                if( out != null )
                {
                    try
                    {
                        out.close();
                    }
                    catch( Throwable ex )
                    {
                    }
                    out = null;
                }
            }

            writeSource( codeDirectory, instance.getName(), instance.getSource() );
        }
    }

    /**
     * Example: name "Foo" with source items "a" and "b" gives Foo.java holding a blank line,
     * "Foo", "{", "// a", "// b", a blank line and "}". Every item becomes a line comment, and any
     * error is ignored.
     */
    public static void writeSource( CharSequence codeDirectory, CharSequence name, Iterator iterator )
    {
        PrintWriter out = null;

        try
        {
            out = new PrintWriter( new FileOutputStream( codeDirectory.toString() + name.toString() + ".java" ) );
            out.println();
            out.println( name );
            out.println( '{' );

            while( iterator.hasNext() )
            {
                out.print( "// " );
                out.println( iterator.next() );
            }

            out.println();
            out.println( '}' );
        }
        catch( Throwable ex )
        {
        }
        finally
        {
            if( out != null )
            {
                out.close();
                out = null;
            }
        }
    }
}
