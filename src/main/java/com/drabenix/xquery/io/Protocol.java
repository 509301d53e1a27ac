package com.drabenix.xquery.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.XSString;

/**
 * The protocol.
 * <p>
 * This class provides helper methods and constants.
 */
public final class Protocol
{
    /**
     * The Protocol Separator.
     */
    public static final char PROTOCOL_SEPARATOR = ':';

    /**
     * The "Protocol Opener" String.
     * <p>
     * It is placed in between the protocol name and the location.
     */
    public static final String PROTOCOL_OPENER = "://";

    /**
     * The "Test" Protocol Identifier.
     */
    public static final String TEST_PROTOCOL = "test";

    /**
     * The HTTP Protocol Identifier.
     */
    public static final String HTTP_PROTOCOL = "http";
    
    /**
     * The FILE Protocol Identifier.
     */
    public static final String FILE_PROTOCOL = "file";
    
    /**
     * The XQuery Protocol Identifier.
     */
    public static final String XQUERY_PROTOCOL = "xquery";

    /**
     * The USER Protocol Identifier.
     */
    public static final String USER_PROTOCOL = "user";

    /**
     * The FTP Protocol Identifier.
     */
    public static final String FTP_PROTOCOL = "ftp";

    /**
     * Admin Protocol Identifier.
     */
    public static final String ADMIN_PROTOCOL = "admin";

    /**
     * The default user URI.
     */
    public static final String DEFAULT_USER_URI = USER_PROTOCOL + PROTOCOL_OPENER + '1';
    
    /**
     * The "Samba"/"Windows" Protocol Identifier.
     */
    public static final String SMB_PROTOCOL = "smb";
    
    /**
     * Creates a URI from the protocol and the location
     * and returns a {@code XSString}
     * 
     * @param protocol the protocol.
     * @param location the location.
     * 
     * @return a {@code XSString} concatenating {@code protocol}, PROTOCOL_OPENER and {@code location}.
     */
    public static XSString constructURI(final String protocol, final CharArrayReference location)
    {
        final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        buffer.append(protocol);
        buffer.append(PROTOCOL_OPENER);
        buffer.append(location);
        return new XSString(buffer);            
    }
}
