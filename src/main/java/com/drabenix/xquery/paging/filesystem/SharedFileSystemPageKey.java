/*
 * Marks keys of shared sessions and adds nothing to FileSystemPageKey beyond its constructor.
 */
package com.drabenix.xquery.paging.filesystem;

public class SharedFileSystemPageKey extends FileSystemPageKey {
    public SharedFileSystemPageKey(FileSystemPageSession fileSystemPageSession, long id, int length) {
	super(fileSystemPageSession, id, length);
    }
}
