package com.drabenix.xquery.streaming.ftp;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.io.text.LineReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * Interprets ftp LIST format lines as an Iterator of entries.
 *
 */
public class FTPListing implements Iterator {
  /**
   * The line reader for the listing.
   */
  private LineReader m_lineReader;
  /**
   * The current entry.
   */
  private FTPEntry m_currentEntry;
  /**
   * Set to true if only entries for files are to be returned.
   */
  private boolean m_listOnlyFiles;

  /**
   * Constructs a FTPListing, indicating whether or not only files
   * should be listed.
   */
  public FTPListing(boolean listOnlyFiles) {
    // Fixed for the life of the listing; it applies to both hasNext and next.
    m_listOnlyFiles = listOnlyFiles;
  }

  /**
   * @return true if there is another FTPEntry available.
   */
  public final boolean hasNext() {
    boolean result = false;

    // An entry read ahead by an earlier call is kept, so repeated calls consume nothing.
    if (m_currentEntry != null) {
      result = true;
    } else if (m_lineReader != null) {
      CharArrayReference entry = nextLine();

      if (entry == null) {
        // End of input closes the reader. From then on, hasNext returns false and next returns
        // null.
        close();
      } else {
        m_currentEntry = interpret(entry);

        // If only listing files, step until one is returned otherwise
        // the entry may be still a directory (or no more files exist).
        if (m_listOnlyFiles) {
          // Directories are skipped until a file is found or input ends.
          while (m_currentEntry != null && m_currentEntry.isDirectory()) {
            entry = nextLine();

            if (entry == null) {
              close();
              m_currentEntry = null;
            } else {
              m_currentEntry = interpret(entry);
            }
          }
        }

        result = m_currentEntry != null;
      }
    }

    return result;
  }

  /**
   * @return the next listed entry or null if there is no other entry.
   */
  public final Object next() {
    FTPEntry result = null;

    // Returns the entry that hasNext read ahead, before reading any new line.
    if (m_currentEntry != null) {
      result = m_currentEntry;
      m_currentEntry = null;
    } else if (m_lineReader != null) {
      CharArrayReference entry = nextLine();

      if (entry == null) {
        close();
      } else {
        result = interpret(entry);

        if (m_listOnlyFiles) {
          while (result != null && result.isDirectory()) {
            entry = nextLine();

            if (entry == null) {
              result = null;
              close();
            } else {
              result = interpret(entry);
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Removal is not supported.
   */
  public final void remove() {
    // With assertions disabled, this does nothing.
    assert false;
  }

  /**
   * Assign a directory listing from the specified input stream.
   */
  public final FTPListing parse(InputStream inputStream)
      throws IOException {
    assert inputStream != null :
        "FTPListing::parse(): inputStream is null.";

    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
    // UTF-8 matches the bytes built by FtpClient.list.
    InputStreamReader inputStreamReader =
        new InputStreamReader(bufferedInputStream, "UTF-8");
    m_lineReader = new LineReader(inputStreamReader);
    return this;
  }

  /**
   * Closes the line reader, indicating no more entries are returned.
   */
  public final void close() {
    if (m_lineReader != null) {
      try {
        // Close failures are ignored. The reader is nulled so that later calls do nothing.
        m_lineReader.close();
      } catch (IOException ioException) {
      } finally {
        m_lineReader = null;
      }
    }
  }

  /**
   * @return a delimited line without a trailing new line.
   */
  private final CharArrayReference nextLine() {
    try {
      // A read error ends the listing just like end of input.
      return m_lineReader.readLine();
    } catch (IOException ioException) {
      return null;
    }
  }

  /**
   * Interprets a line of a Unix directory listing.
   */
  private final FTPEntry interpret(CharArrayReference line) {
    // Index 0 is the type, and 1 to 9 are permissions. For example, "drwxr-x---" gives
    // 0x2|0x4|0x8|0x10|0x40 = 0x5E. Lines must be at least 56 characters long, which
    // FtpClient.list guarantees.
    int permission = 0;
    // Extract the 9 UNIX permission bits.
    permission |= check(line, 1, 'r', FTPEntry.USER_READ);
    permission |= check(line, 2, 'w', FTPEntry.USER_WRITE);
    permission |= check(line, 3, 'x', FTPEntry.USER_EXECUTE);
    permission |= check(line, 4, 'r', FTPEntry.GROUP_READ);
    permission |= check(line, 5, 'w', FTPEntry.GROUP_WRITE);
    permission |= check(line, 6, 'x', FTPEntry.GROUP_EXECUTE);
    permission |= check(line, 7, 'r', FTPEntry.OTHER_READ);
    permission |= check(line, 8, 'w', FTPEntry.OTHER_WRITE);
    permission |= check(line, 9, 'x', FTPEntry.OTHER_EXECUTE);
    // Extract the user-name.
    CharArrayReference user =
        Strings.normalize(line.getSubSequence(16, 24));
    // Extract the group-name.
    CharArrayReference group =
        Strings.normalize(line.getSubSequence(25, 33));
    // Get the filename.
    CharArrayReference file =
        Strings.normalize(line.getSubSequence(56, line.length()));
    // If the name is symbolic, get its target.
    CharArrayReference linksTo = null;

    // A symbolic link is listed as 'name -> target'.
    int link = Strings.indexOf(file, "->");

    // A "->" at position 0 is not taken as a link. Otherwise the text before it is the name and
    // the text after it is the target, both normalized.
    if (link > 0) {
      linksTo = Strings.normalize(file.getSubSequence(link + 2, file.length()));
      file = Strings.normalize(file.getSubSequence(0, link));
      // Checked only with assertions enabled.
      assert(check(line, 0, 'l', 1) == 1) :
          "FTPListing::interpret(): listing type should be 'l' if this is a symbolic link.";
    }

    // Return the FTPEntry.
    return new FTPEntry(permission, user, group, file,
        linksTo, check(line, 0, 'd', 1) == 1);
  }

  /**
   * If the character at position 'index' is the same as the character
   * specified, then return value; otherwise return zero.
   */
  private final int check(CharSequence string, int index,
                          char character, int result) {
    // index must lie within the string, or charAt throws.
    return string.charAt(index) == character ? result : 0;
  }
}
