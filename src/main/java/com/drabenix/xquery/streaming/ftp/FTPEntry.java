package com.drabenix.xquery.streaming.ftp;

import com.drabenix.util.CharArrayReference;

/**
 * An FTPEntry object describes one line of a Unix-style directory listing
 * returned by the FTP LIST command.
 */
public final class FTPEntry {
  /**
   * One bit per permission, so flags combine with '|'. Bit 0 is unused, and each constant doubles
   * the previous one up to OTHER_EXECUTE at 0x200.
   */
  public static final int USER_READ = 0x00000002;
  public static final int USER_WRITE = 0x00000004;
  public static final int USER_EXECUTE = 0x00000008;
  public static final int GROUP_READ = 0x00000010;
  public static final int GROUP_WRITE = 0x00000020;
  public static final int GROUP_EXECUTE = 0x00000040;
  public static final int OTHER_READ = 0x00000080;
  public static final int OTHER_WRITE = 0x00000100;
  public static final int OTHER_EXECUTE = 0x0000200;

  /**
   * The UNIX permissions for the entry.
   */
  private int m_permissions;
  /**
   * The name of the user that owns the entry.
   */
  private CharArrayReference m_user;
  /**
   * The name of the group associated with the entry's owner.
   */
  private CharArrayReference m_group;
  /**
   * The name of the entry, minus the path.
   */
  private CharArrayReference m_name;
  /**
   * If not null, then the directory entry is a symbolic link, and linksTo
   * provides the path where the link targets (the '->' portion of the
   * line, assuming of course that a link is found on the line)
   */
  private CharArrayReference m_linksTo;
  /**
   * Stores whether or not the directory entry is a directory.
   */
  private final boolean m_isDirectory;

  /**
   * Construct an object to describe an entry as interpreted from a line
   * from an FTP LIST command.
   */
  public FTPEntry(int permissions, CharArrayReference user,
                  CharArrayReference group, CharArrayReference id,
                  CharArrayReference linksTo,
                  boolean isDirectory) {
    m_permissions = permissions;
    m_user = user;
    m_group = group;
    m_name = id;
    // A non-null value is what marks the entry as a symbolic link.
    m_linksTo = linksTo;
    // Taken from a 'd' in the type column. A link has 'l' there, so it is never a directory
    // itself.
    m_isDirectory = isDirectory;
  }

  /**
   * Return the permissions granted for this entry.
   */
  public final int getPermissions() {
    return m_permissions;
  }

  /**
   * @return True if the entry represents a directory.
   */
  public final boolean isDirectory() {
    return m_isDirectory;
  }

  /**
   * Return the name of the owning user for this entry.
   */
  public final CharArrayReference getUser() {
    return m_user;
  }

  /**
   * Return the name of the group for the user for who owns this entry.
   */
  public final CharArrayReference getGroup() {
    return m_group;
  }

  /**
   * Return the name of this file or directory entry.
   */
  public final CharArrayReference getName() {
    return m_name;
  }

  /**
   * Return the entry that this entry links to, if non-null.
   */
  public final CharArrayReference linksTo() {
    return m_linksTo;
  }

  /**
   * Return true if the directory entry associated with this FTPEntry is
   * in fact a symbolic link.
   */
  public final boolean isSymbolicLink() {
    return m_linksTo != null;
  }

  /**
   * Release the entry's resources.
   */
  public final void release() {
    // m_linksTo is not released. Each field is nulled, so a second call does nothing and the
    // getters return null afterwards.
    if (m_user != null) {
      m_user.release();
      m_user = null;
    }

    if (m_group != null) {
      m_group.release();
      m_group = null;
    }

    if (m_name != null) {
      m_name.release();
      m_name = null;
    }
  }
}
