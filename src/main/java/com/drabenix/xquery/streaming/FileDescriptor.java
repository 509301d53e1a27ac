package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.regexp.compile.CompileException;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.io.QueryIOException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FileDescriptor
    implements StreamDescriptor, FileFilter
{
    private CharArrayReference m_fileURI;
    private File               m_file;
    private boolean            m_isDocument;
    private String             m_collectionURI;
    private RegularExpression  m_filter;
    private File[]             m_files;
    private Map               m_filesMap;
    private int                m_current;
    private CharArrayReference m_host;

    private static final String HEADER_IMPLICIT = "file:///";
    private static final String HEADER_EXPLICIT = "file://";
    private static final String HEADER_LOCAL    = "file:/";

    private static final CharArrayReference LOCALHOST = new CharString("localhost");

    private static final boolean IS_UNIX = System.getProperty("os.name").indexOf("Windows") < 0;

    /**
     * Creates a new FileStream from uri.  Uri could be of the following form:
     * <ul>
     *   <li><code>file:[host]&sol;&lt;filePath&gt;</code></li>
     *   <li><code>/&lt;filePath&gt;</code></li>
     * </ul>
     * Explicit host names are only allowed with the <code>file://</code> prefix.
     *
     * The Uri could also represent a directory and contain 'glob' style expansion
     * characters, '*' and '?'.  If the Uri represents a directory, then this class
     * supplied files on the directory as an XML Seqeunce.  If the Uri represents
     * a file pattern, then this class will supply one or more files as an XML
     * Sequence.  If the Uri represents a single file, then this class will supply
     * the file as an XML document.
     */
    public FileDescriptor(CharArrayReference fileURI)
        throws TLException
    {
        assert fileURI != null : "FileDescriptor(): fileURI is null.";

        m_fileURI = unescape(fileURI);
        profile();
    }

    /**
     * Creates a new FileDescriptor from another FileDescriptor.
     *
     * This has been made protected because it can ONLY be a FileDescriptor class. Subclasses
     * of File Descriptor should not use this constructor in their newInstance(boolean) method.
     * If they do, the class of the new instance will actually be FileDescriptor and not their
     * subclass.
     */
    protected FileDescriptor(FileDescriptor streamDescriptor)
    {
        m_fileURI       = streamDescriptor.m_fileURI;
        m_file          = streamDescriptor.m_file;
        m_isDocument    = streamDescriptor.m_isDocument;
        m_collectionURI = streamDescriptor.m_collectionURI;
        m_filter        = streamDescriptor.m_filter;
        m_host          = streamDescriptor.m_host;
    }

    // Implementing StreamDescriptor.
    public final StreamDescriptor newInstance(boolean isDocument)
    {
        return new FileDescriptor(this);
    }

    // Implementing StreamDescriptor.
    public final boolean isDocument()
    {
        return m_isDocument;
    }

    // Implementing StreamDescriptor.
    public final CharArrayReference getOriginatingURI()
    {
        return m_fileURI;
    }

    // Implementing StreamDescriptor.
    public final CharArrayReference getDocumentURI()
    {
        return m_fileURI;
    }

    // Implementing StreamDescriptor.
    public final InputStream getStream(QueryRuntime queryRuntime)
        throws TLException
    {
        return m_isDocument ? getDocumentStream()
                            : getCollectionStream(queryRuntime);
    }

    // Implementing StreamDescriptor.
    public boolean exists(QueryRuntime queryRuntime)
        throws TLException
    {
        return isDocument() && m_file.exists();
    }

    // Implementing StreamDescriptor.
    public void targetDocument(QueryRuntime queryRuntime, CharArrayReference uri)
        throws TLException
    {
        assert queryRuntime != null : "FileDescriptor::targetDocument(): queryRuntime is null.";
        assert uri != null          : "FileDescriptor::targetDocument(): uri is null.";

        // assign match as the file uri
        //   unescape and profile as we do in the constructor!
        m_fileURI = unescape(uri);
        profile();

        // no need to setup if we are a document
        if (!m_isDocument)
        {
            // make sure the collection files and
            //   the file hash map are loaded
            loadCollection(queryRuntime);

            // extract out the file name and then
            //   lookup the file in the file hash map
            String  fileName     = extractFileName(uri);
            Integer targetIndex = (Integer) m_filesMap.get(fileName);

            // will fail if the fileName isn't
            //   found
            if (targetIndex == null)
            {
                throw QueryIOException.fileNotExists(uri.toString());
            }

            // was found so target and assert that
            //   the index is in range
            m_current = targetIndex.intValue();

            assert m_current < m_files.length : "FileDescriptor::targetDocument(): m_current out of bounds.";

            // start the current file pointer
            //   pointing to the target document
            m_file = m_files[m_current];
        }
    }

    // Implementing FileFilter.
    public final boolean accept(File pathName)
    {
        assert pathName != null : "FileDescriptor::accept(): pathName is null.";

        return m_filter != null ? pathName.isFile() && m_filter.match(pathName.getName())
                                : pathName.isFile();
    }

    // Implementing StreamDescriptor.
    public final boolean isWellFormed()
    {
        return true;
    }

    // Implementing StreamDescriptor.
    public void close(InputStream inputStream)
        throws TLException
    {
        try
        {
            inputStream.close();
        }
        catch (IOException exception)
        {
        }
        finally
        {
            if (m_host != null)
            {
                m_host.release();
                m_host = null;
            }
        }
    }

    /**
     * Returns the file to which this FileDescriptor will read.
     */
    public final File getFile()
    {
        return m_file;
    }

    /**
     * Returns the access stream as an XML document, given the uri specified in the constructor.
     */
    protected InputStream getDocumentStream()
        throws TLException
    {
        try
        {
            return new FileInputStream(m_file);
        }
        catch (IOException exception)
        {
            throw QueryIOException.uriNotLoaded(exception, m_fileURI.toString());
        }
    }

    /**
     * Returns the access stream as an XML Sequence, given the uri specified in the constructor.
     */
    protected InputStream getCollectionStream(QueryRuntime queryRuntime)
        throws TLException
    {
        assert m_file != null : "FileDescriptor::getCollectionStream(): m_file is null.";

        // make sure collection files are loaded
        loadCollection(queryRuntime);

        // test for empty directory
        if (m_files != null)
        {
            // move to the next document
            try
            {
                if (m_current >= m_files.length)
                {
                    return null;
                }

                // set the m_fileURI to the current file
                m_fileURI = constructFileURI(m_files[m_current]);

                return new FileInputStream(m_files[m_current++]);
            }
            catch (IOException exception)
            {
                throw QueryIOException.uriNotLoaded(exception, m_fileURI.toString());
            }
        }
        return null;
    }

    /**
     * Determine if the URI provided in the constructor is a document or a collection
     * match.  If the URI provided is not valid, then a malformed URI exception is
     * thrown.
     */
    protected void profile()
        throws TLException
    {
        // parse the file specification
        int headerSize = -1;
        int offset     = -1;
        boolean isValid = false;

        // check to see if the URI contains the local indicator
        if (Strings.equalsSubsequence(m_fileURI, 0, HEADER_IMPLICIT.length(), HEADER_IMPLICIT))
        {
            headerSize = HEADER_IMPLICIT.length();
            m_host     = LOCALHOST;
            isValid    = true;
            offset     = headerSize;
        }

        // check for explicit host
        else if (Strings.equalsSubsequence(m_fileURI, 0, HEADER_EXPLICIT.length(),
                                           HEADER_EXPLICIT))
        {
            // extract the host
            headerSize = HEADER_EXPLICIT.length();

            int nextSlash = Strings.indexOf(m_fileURI, '/', headerSize);

            isValid = nextSlash >= headerSize;

            if (isValid)
            {
                m_host = m_fileURI.getSubSequence(headerSize, nextSlash);
                offset = nextSlash + 1;
            }
            else
            {
                offset = -1;
            }
        }

        // check to see if the URI contains the local indicator
        else if (Strings.equalsSubsequence(m_fileURI, 0, HEADER_LOCAL.length(), HEADER_LOCAL))
        {
            headerSize = HEADER_LOCAL.length();
            offset     = headerSize;
            isValid    = true;
            m_host     = LOCALHOST;
        }

        if (isValid && IS_UNIX && m_fileURI.length() > headerSize && m_fileURI.charAt(headerSize) != '/')
        {
            // make sure an implicit or local URI are both starting with the / (ie "file:///" and
            // "file:/")
            assert headerSize > 0        : "FileDescriptor::profile(): headerSize is zero.";
            offset--;

            assert m_fileURI.charAt(offset) == '/' : "FileDescriptor::profile(): still no forward slash.";
        }

        if (isValid)
        {
            // find the file name by looking for the last
            //   '/' or '\'
            int                length;
            CharArrayReference file;
            char               next;

            for (length = m_fileURI.length() - 1; length >= offset; length--)
            {
                next = m_fileURI.charAt(length);

                if ((next == '/') || (next == '\\'))
                {
                    break;
                }
            }

            file = m_fileURI.getSubSequence(length + 1, m_fileURI.length());

            if ((file.indexOf('*') >= 0) || (file.indexOf('?') >= 0))
            {
                buildRegularExpression(file);

                m_isDocument    = false;
                m_collectionURI = m_fileURI.getSubSequence(offset, length).toString();
                m_file          = new File(m_collectionURI);
            }
            else
            {
                m_file = new File(m_fileURI.getSubSequence(offset, m_fileURI.length()).toString());

                if (m_file.isDirectory())
                {
                    m_isDocument    = false;
                    m_collectionURI = m_fileURI.toString();
                    m_filter        = null;
                }
                else
                {
                    m_isDocument    = true;
                    m_collectionURI = length >= offset
                                      ? m_fileURI.getSubSequence(offset, length).toString() : null;
                    m_filter        = null;
                }
            }
        }

        if (!isValid)
        {
            String uri = m_fileURI.toString();

            throw QueryIOException.malformedUri(new MalformedURLException(uri), uri);
        }
    }

    /**
     * Builds a reqular expression for matching file name patterns against files found
     * in a collection.
     *
     * The wildcard grammar is:
     * <ul>
     *   <li>character sequence matching 0 or more characters: .*</li>
     *   <li>single character match: .</li>
     * </ul>
     * The "." character is found to be a metacharacter in regular expressions
     * so in the case where you want to match the "." literally we put a \ in front of
     * the "." so the "dot" is found as a literal.
     */
    protected void buildRegularExpression(CharArrayReference file)
    {
        assert file != null : "FileDescriptor::buildRegularExpression(): file is null.";

        UnsyncStringBuffer regexpBuffer = new UnsyncStringBuffer();

        int length = file.length();
        int begin  = 0;

        for (int i = 0; i < length; i++)
        {
            final char next = file.charAt(i);

            if (next == '*')
            {
                if (begin != i)
                {
                    regexpBuffer.append(file, begin, i - begin);
                }

                regexpBuffer.append('.');
                regexpBuffer.append('*');
                begin = i + 1;
            }
            else if (next == '?')
            {
                if (begin != i)
                {
                    regexpBuffer.append(file, begin, i - begin);
                }

                regexpBuffer.append('.');
                begin = i + 1;
            }
            else if (next == '.')
            {
                if (begin != i)
                {
                    regexpBuffer.append(file, begin, i - begin);
                }

                regexpBuffer.append('\\');
                regexpBuffer.append('.');
                begin = i + 1;
            }
        }

        if (begin < length)
        {
            regexpBuffer.append(file, begin, file.length() - begin);
        }

        try
        {
            m_filter = new RegularExpression(regexpBuffer);
            m_filter.compile();
        }
        catch (CompileException e)
        {
            e.printStackTrace();
        }
    }

    // Implementing StreamDescriptor.
    public final CharArrayReference getTransformation(QueryRuntime queryRuntime)
    {
        return null;
    }

    /**
     * Converts a File into a URI and returns the URI
     * in a CharArrayReference form.
     */
    protected static CharArrayReference constructFileURI(File file)
    {
        assert file != null : "FileDescriptor::constructFileURI(): file is null.";

        UnsyncStringBuffer uri = new UnsyncStringBuffer();

        uri.append("file");
        uri.append("://"); // authority component
        String path  = file.getAbsolutePath();
        if (!path.startsWith("/"))
        {
            uri.append('/'); // implicitly indicating the empty host
            //   component in front of the following path.
        }
        int    begin = 0;
        int    next  = path.indexOf('\\');

        while (next >= 0)
        {
            uri.append(path, begin, next - begin);
            uri.append('/');
            begin = next + 1;
            next  = path.indexOf('\\', begin);
        }

        uri.append(path, begin, path.length() - begin);

        return uri;
    }

    private CharArrayReference unescape(CharArrayReference uri)
    {
        assert uri != null : "FileDescriptor::unescape(): uri is null.";

        int                   length   = uri.length();
        UnsyncStringBuffer uriBuffer = null;
        char               next;
        int                sequence;
        boolean            isEscaped;
        char               unescapedChar;
        char               current1;
        char               current2;
        int                delta;
        int                begin = 0;

        for (int i = 0; i < length; i++)
        {
            next      = uri.charAt(i);
            isEscaped = false;
            unescapedChar = '\u0000';
            delta     = 0;

            if (next == '+')
            {
                isEscaped     = true;
                unescapedChar = ' ';
            }
            else if ((next == '%') && ((length - i) > 2))
            {
                current1 = uri.charAt(i + 1);
                current2 = uri.charAt(i + 2);

                if (CharacterClasses.isHexidecimalCharacter(current1)
                    && CharacterClasses.isHexidecimalCharacter(current2))
                {
                    isEscaped     = true;
                    delta         = 2;
                    sequence      = (interpretHex(current1) << 4) | interpretHex(current2);
                    unescapedChar = (char) sequence;
                }
            }

            if (isEscaped)
            {
                if (uriBuffer == null)
                {
                    uriBuffer = new UnsyncStringBuffer(length);
                }
                uriBuffer.append(uri, begin, i - begin);

                uriBuffer.append(unescapedChar);
                i += delta;
                begin = i + 1;
            }
        }

        if ((uriBuffer != null) && (begin < length))
        {
            uriBuffer.append(uri, begin, length - begin);
        }

        return uriBuffer != null ? uriBuffer : uri;
    }

    private final int interpretHex(char digit)
    {
        assert CharacterClasses.isHexidecimalCharacter(digit) : "FileDescriptor::interpretHex(): digit is not a hex character.";

        return (digit >= '0') && (digit <= '9') ? (digit - '0')
                                                : (digit >= 'A') && (digit <= 'F')
                                                  ? (digit - 'A' + 10) : (digit - 'a' + 10);
    }

    /**
     * Extracts out and returns a file name from a URI. This
     * file name will be used to look up the file in the collection's
     * hash map of files.
     */
    private String extractFileName(CharArrayReference uri)
    {
        // extract out and of get the
        //   file name from the URI
        String uriStr     = uri.toString();
        int    lastSlash = uriStr.lastIndexOf('/');

        if (lastSlash != -1)
        {
            return uriStr.substring(lastSlash + 1, uriStr.length());
        }

        // the URI didn't contain any slashes, should not
        //   happen here but returning null will force
        //   an exception
        return null;
    }

    /**
     * Sets up both the m_files and the m_filesMap containing
     * the files specified by 'uri'. Nothing is done if m_files
     * is already loaded.
     */
    private void loadCollection(QueryRuntime queryRuntime)
        throws TLException
    {
        // make sure collection files are loaded
        if (m_files == null)
        {
            m_files = m_file.listFiles(this);

            // the number of files or the list of
            //   file names could be null
            if (m_files != null)
            {
                Boolean isStable = XSDBoolean.parse(queryRuntime
                                                        .getOption(XQueryOptions.STABLE_FILE_COLLECTION),
                                                    false);

                if ((isStable != null) && isStable.booleanValue())
                {
                    Arrays.sort(m_files);
                }

                // initialize the hash map
                m_filesMap = new HashMap();

                // map each file name to its index
                for (int i = 0; i < m_files.length; i++)
                {
                    m_filesMap.put(m_files[i].getName(), new Integer(i));
                }
            }
            else
            {
                queryRuntime.log(1,
                                 QueryIOException.listFilesFailure(m_file.getAbsolutePath()));
            }
        }
    }
}
