package com.drabenix.xquery.streaming.ftp;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPFile;

/**
 * This FTPClient object wraps an FTP session used to list directories
 * and read or write files for the query processor.
 */
public class FTPClient {
  /**
   * The underlying FTP client.
   */
  private FtpClient m_ftpClient;
  /**
   * ftpURL is the URL of the location of the FTP instance and provides name
   * attributes associated with the target for this connection.
   */
  private FTPUrl m_ftpURL;
  /**
   * Tracks directories previous to the current one.
   */
  private Stack m_trackedDirectories;
  /**
   * The current directory, which may be null.
   */
  private String m_currentDirectory;

  /**
   * Construct the FTPClient.
   * @param  ftpURL         The URL of the FTP endpoint.
   */
  public FTPClient(FTPUrl ftpURL) {
    // No connection is made here; open() connects.
    m_ftpURL = ftpURL;
    m_trackedDirectories = new Stack();
  }

  /**
   * Open the FTP session.
   */
  public final void open() throws IOException {
    // The order matters: connect, log in, switch to binary mode, then enter the URL's directories.
    // Each step needs the one before it.
    m_ftpClient = new FtpClient(m_ftpURL.getHost(), m_ftpURL.getPort());
    m_ftpClient.login(m_ftpURL.getUserName(), m_ftpURL.getPassword());
    // Binary type transfers files byte for byte, without the line-end conversion of ASCII mode.
    m_ftpClient.binary();

    // The first change pushes the initial null current directory onto the tracked stack.
    changeDirectory(m_ftpURL.getDirectories());
  }

  /**
   * Close the FTP session.
   */
  public final void close() throws IOException {
    // Repeated calls do nothing. The field is cleared even if closing the server throws, so a
    // later open() starts a new session.
    if (m_ftpClient != null) {
      try {
        m_ftpClient.closeServer();
      } finally {
        m_ftpClient = null;
      }
    }
  }

  /**
   * Changes to the target directory.
   */
  public final void changeDirectory(CharArrayReference directory)
      throws IOException {
    changeDirectory(directory.toString());
  }

  /**
   * Changes to the target directory.
   */
  public final void changeDirectory(String directory) throws IOException {
    // The previous directory is pushed before the change, so changeDirectoryLast() can return to
    // it.
    m_trackedDirectories.push(m_currentDirectory);
    m_currentDirectory = directory;

    m_ftpClient.cd(directory);
  }

  /**
   * Return to the previously tracked directory.
   */
  public final void changeDirectoryLast() throws IOException {
    // With nothing tracked, this does nothing.
    if (!m_trackedDirectories.isEmpty()) {
      m_currentDirectory = (String) m_trackedDirectories.pop();

      m_ftpClient.cd(m_currentDirectory);
    }
  }

  /**
   * Change directory to the target directory.
   */
  public final void changeDirectoryToTarget() throws IOException {
    CharArrayReference target = m_ftpURL.getTarget();

    if (target != null) {
      // The new directory is not pushed onto the tracked stack. For example, current "pub" and
      // target "docs" give "pub/docs".
      m_currentDirectory = new UnsyncStringBuffer().append(m_currentDirectory).
          append('/').append(target).toString();

      m_ftpClient.cd(target.toString());
    }
  }

  /**
   * Return the data for the specified target file.
   */
  public final InputStream get(String target) throws IOException {
    // The caller must close the stream. Closing completes the transfer, and the session cannot run
    // another command before that.
    return m_ftpClient.get(target);
  }

  /**
   * Return an output stream to the entry in the current directory.
   */
  public final OutputStream put(String entry) throws IOException {
    return m_ftpClient.put(entry);
  }

  /**
   * List all the files in the current directory.
   */
  public final FTPListing listFiles() throws IOException {
    // true skips directory entries; listDirectory() passes false and keeps them.
    return new FTPListing(true).parse(m_ftpClient.list());
  }

  /**
   * List all the directories and files in the current directory.
   */
  public final FTPListing listDirectory() throws IOException {
    return new FTPListing(false).parse(m_ftpClient.list());
  }

  /**
   * Resolves the specified FTPEntry that is a symbolic link to the FTPEntry
   * that the link refers to, following chained links.  The FTPClient instance
   * is returned to the current directory, unless 'leaveResolved' is set to
   * true, in which case it stays in the directory that holds the resolved entry.
   */
  public final FTPEntry resolveSymbolicLink(FTPEntry link, boolean leaveResolved)
      throws IOException {
    assert link != null :
        "FTPClient::resolveSymbolicLink(): link is null.";
    assert link.isSymbolicLink() :
        "FTPClient::resolveSymbolicLink(): link is not a symbolic link.";

    // Get the directory containing the actual link target.
    CharArrayReference directory = null;
    // Get the name of the physical target, which may be a link to another link.
    CharArrayReference target = null;
    // Get the listing of the physical directory.
    FTPListing listing = null;

    try {
      while (link.isSymbolicLink()) {
        CharArrayReference linksTo = link.linksTo();
        // "a/b/c" splits into directory "a/b/" and target "c". Without a '/', the directory is
        // empty and the whole text is the target.
        int last = lastIndexOf(linksTo, '/');

        if (last >= 0) {
          directory = linksTo.getSubSequence(0, last + 1);
          target = linksTo.getSubSequence(last + 1, linksTo.length());
        } else {
          directory = CharArrayReference.NULL_REFERENCE;
          target = linksTo.copy(false);
        }

        // If the link names a directory, enter it; otherwise stay in the
        // current directory.
        if (directory.length() > 0) {
          // The cd is relative to the session's working directory. After the first hop, that is
          // the directory holding the previous link, so chained relative links resolve from there.
          m_ftpClient.cd(directory.toString());
        }

        // Do the listing and search for the target.
        listing = listDirectory();
        boolean found = false;

        for (FTPEntry ftpEntry = (FTPEntry) listing.next();
             ftpEntry != null;
             ftpEntry = (FTPEntry) listing.next()) {
          // A name match replaces the link. The loop then continues only if this entry is itself a
          // link.
          if (ftpEntry.getName().equals(target)) {
            link = ftpEntry;
            found = true;
            break;
          }
        }

        // An unmatched name ends resolution with FileNotFoundException. The finally block still
        // releases and restores the directory.
        if (!found) {
          throw new FileNotFoundException(linksTo.toString());
        }

        // Fields are nulled after release so the finally block does not release them a second
        // time.
        directory.release();
        directory = null;
        target.release();
        target = null;
      }

      // The link now refers to an entry that is not a symbolic link.
      return link;
    } finally {
      // Nested so the directory is restored even if a release or close throws.
      try {
        // If non-null, the reference(s) were not released because an
        // exception occurred.
        if (directory != null) {
          directory.release();
          directory = null;
        }

        if (target != null) {
          target.release();
          target = null;
        }

        if (listing != null) {
          listing.close();
          listing = null;
        }
      } finally {
        // Unless requested otherwise, return to the current directory,
        // even in the exception case.
        if (!leaveResolved) {
          // m_currentDirectory is not changed inside this method, so this returns to where the
          // call started.
          m_ftpClient.cd(m_currentDirectory);
        }
      }
    }
  }

  /**
   * Locate the last instance of the specified character, or -1 if there is none.
   */
  private final int lastIndexOf(CharSequence string, char character) {
    // Scans backward from the end. An empty string or an absent character gives -1.
    int result;
    for (result = string.length() - 1;
         result >= 0 && string.charAt(result) != character;
         result--) {
    }
    return result;
  }

  /**
   * An FTP session with the operations of the former sun.net.ftp.FtpClient, carried over
   * commons-net: failures throw IOException, and closing a transfer stream completes the transfer.
   * FTPWriteable and FTPOutputSequence use it too.
   */
  static final class FtpClient {
    private final org.apache.commons.net.ftp.FTPClient m_client =
        new org.apache.commons.net.ftp.FTPClient();

    FtpClient(String host, int port) throws IOException {
      m_client.connect(host, port);
      // In passive mode the client opens the data connections.
      m_client.enterLocalPassiveMode();
    }

    void login(String user, String password) throws IOException {
      check(m_client.login(user, password));
    }

    void binary() throws IOException {
      check(m_client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE));
    }

    void cd(String directory) throws IOException {
      check(m_client.changeWorkingDirectory(directory));
    }

    InputStream get(String file) throws IOException {
      // commons-net returns null when the server refuses the transfer. The server's reply is put
      // into the message.
      InputStream stream = m_client.retrieveFileStream(file);
      if (stream == null) {
        throw new FileNotFoundException(file + ": " + m_client.getReplyString());
      }
      return new FilterInputStream(stream) {
        public void close() throws IOException {
          super.close();
          // After the data stream closes, completePendingCommand reads the server's final reply. A
          // failed transfer therefore surfaces as an IOException from close().
          check(m_client.completePendingCommand());
        }
      };
    }

    OutputStream put(String file) throws IOException {
      OutputStream stream = m_client.storeFileStream(file);
      // A null stream means the server refused the upload; check turns it into an IOException with
      // the reply.
      check(stream != null);
      return new FilterOutputStream(stream) {
        // Passes the whole block through, where FilterOutputStream's inherited write would send it
        // one byte at a time.
        public void write(byte[] data, int offset, int length) throws IOException {
          out.write(data, offset, length);
        }
        public void close() throws IOException {
          super.close();
          check(m_client.completePendingCommand());
        }
      };
    }

    /**
     * Returns the entries of the LIST command for the current directory, one a line in the
     * "ls -l" columns that FTPListing reads (owner at 16, group at 25, name at 56), whatever
     * layout the server sends; the date columns are left blank.
     */
    InputStream list() throws IOException {
      // Lines are rebuilt from commons-net's parsed entries, so FTPListing's fixed columns hold
      // whatever listing format the server sends.
      FTPFile[] files = m_client.listFiles();
      StringBuffer lines = new StringBuffer();
      for (int i = 0; i < files.length; i++) {
        FTPFile file = files[i];
        // The directory test comes first, so an entry reported as both directory and link is
        // written as 'd'.
        lines.append(file.isDirectory() ? 'd' : file.isSymbolicLink() ? 'l' : '-');
        // Three access groups with r, w and x each fill the nine permission columns 1 to 9.
        for (int access = FTPFile.USER_ACCESS; access <= FTPFile.WORLD_ACCESS; access++) {
          lines.append(file.hasPermission(access, FTPFile.READ_PERMISSION) ? 'r' : '-');
          lines.append(file.hasPermission(access, FTPFile.WRITE_PERMISSION) ? 'w' : '-');
          lines.append(file.hasPermission(access, FTPFile.EXECUTE_PERMISSION) ? 'x' : '-');
        }
        // The type and permission characters just appended are 10 characters, so start is the
        // index of this line's first character.
        int start = lines.length() - 10;
        // Column widths keep the fields apart: links 11-14, owner 16-23, group 25-32, size 34-54,
        // name from 56. Every line is therefore at least 56 characters long.
        column(lines, start + 11, String.valueOf(file.getHardLinkCount()), 4);
        // A null owner or group is written as the text "null".
        column(lines, start + 16, String.valueOf(file.getUser()), 8);
        column(lines, start + 25, String.valueOf(file.getGroup()), 8);
        column(lines, start + 34, String.valueOf(file.getSize()), 21);
        column(lines, start + 56, file.getName(), Integer.MAX_VALUE);
        if (file.isSymbolicLink()) {
          // FTPListing splits the name from the link target at "->".
          lines.append(" -> ").append(file.getLink());
        }
        lines.append('\n');
      }
      // Encoded as UTF-8 to match the decoder in FTPListing.parse.
      return new ByteArrayInputStream(lines.toString().getBytes("UTF-8"));
    }

    /** Pads the lines with blanks up to the column and appends at most width chars of text. */
    private static void column(StringBuffer lines, int column, String text, int width) {
      // If the line already reaches the column, no blank is added.
      while (lines.length() < column) {
        lines.append(' ');
      }
      lines.append(text.length() > width ? text.substring(0, width) : text);
    }

    void closeServer() throws IOException {
      try {
        // The connection is dropped even when logout fails.
        m_client.logout();
      } finally {
        m_client.disconnect();
      }
    }

    private void check(boolean isSuccess) throws IOException {
      if (!isSuccess) {
        // The server's last reply becomes the exception message.
        throw new IOException(m_client.getReplyString());
      }
    }
  }
}
