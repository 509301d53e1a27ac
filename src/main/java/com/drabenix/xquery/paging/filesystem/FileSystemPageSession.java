/*
 * Stores fixed-size pages of character data in one random-access file that starts with a 4096-byte
 * header: a version int, a timestamp long, a count, then that many ints for the free list.
 * initialize must run before any page is read or written, since it opens the file and either
 * writes a fresh header or reads the stored one and sets the end-of-file mark. Single pages go in
 * through page(Buffer) and come back through their key's retrieve. Streams of pages go through one
 * reused writer and one reused reader built on this session. New page offsets come either from a
 * set bit of the free list, scaled by HEADER_SIZE, or from the current end of the file.
 */
package com.drabenix.xquery.paging.filesystem;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.xquery.paging.PageKey;
import com.drabenix.xquery.paging.PageReader;
import com.drabenix.xquery.paging.PageSession;
import com.drabenix.xquery.paging.PageWriter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 *  Implements the <code>PageSession</code> interface by storing 
 *  pages on the file system.
 *
 */
class FileSystemPageSession implements PageSession {
    private final File            m_file;
    private RandomAccessFile      m_randomAccessFile;
    private final boolean         m_isTransient;
    private final byte[]          m_byteArray;
    /**
     * Read from the header when an existing file is opened, or set to CURRENT_VERSION by the
     * timestamp constructor; the two-argument constructor leaves it 0 until readHeader runs.
     */
    private int                   m_version;
    private long                  m_timestamp;
    /**
     * Each set bit i marks a reusable slot at byte offset i * HEADER_SIZE; nextFree and newPageKey
     * take the lowest set bit and clear it.
     */
    private BitVector             m_freeList;
    /**
     * Byte offset where the next appended page goes when no free bit is set; a new file starts it
     * at HEADER_SIZE.
     */
    private long                  m_length;
    private FileSystemPageWriter  m_fileSystemPageWriter;
    private FileSystemPageReader  m_fileSystemPageReader;

    private static final String READ_WRITE = "rw";
    /**
     * RandomAccessFile mode "rwd" makes every content write reach the storage device before
     * returning; persistent sessions use it, while transient ones use plain "rw".
     */
    private static final String READ_WRITE_SYNCHRONOUS = "rwd";
    /**
     * Bytes per page and size of the conversion array, so one page holds 4096 two-byte chars.
     */
    private static final int CONVERSION_SIZE = 8192;
    /**
     * Bytes reserved for the header at the start of the file, so the first page offset is 4096.
     */
    private static final int HEADER_SIZE = 4096;
    private static final int VERSION_1_0 = 1;  
    private static final int CURRENT_VERSION = VERSION_1_0;

    /**
     *  Creates a <code>FileSystemPageSession</code> with the specified file and transience characteristic.
     *
     *  @param file The file to use in the session.
     *  @param isTransient <code>true</code> represents a transient <code>ExternalDataStore</code>, <code>false</code> represents a persistent <code>ExternalDataStore</code>.
     */
    FileSystemPageSession(File file, boolean isTransient) {
        m_file        = file;
        m_isTransient = isTransient;
        m_byteArray   = new byte[CONVERSION_SIZE];
        m_freeList = new BitVector();
    }

    /**
     *  Creates a <code>FileSystemPageSession</code> with the specified file, timestamp, and transience characteristic.
     *
     *  @param file The file to use in the <code>ExternalDataStore</code>.
     *  @param timestamp The timestamp to use in the session.
     *  @param isTransient <code>true</code> represents a transient <code>ExternalDataStore</code>, <code>false</code> represents a persistent <code>ExternalDataStore</code>.
     */
    FileSystemPageSession(File file, long timestamp, boolean isTransient) {
        this(file, isTransient);
        m_timestamp = timestamp;
        m_version = CURRENT_VERSION;
    }

    public CharArrayReference getUniqueId() {
	return null;
    }

    public final Buffer retrieve(PageKey key, Buffer buffer) throws IOException, TLException {
        // The key must be a FileSystemPageKey, otherwise the cast throws ClassCastException.
        return ((FileSystemPageKey)key).retrieve(buffer);
    }

    public final PageReader retrieve(List pageKeys) throws IOException, TLException {
	// One reader is created on first use and then reused, so retargeting it also changes what a
	// reader returned by an earlier call reads.
	if(m_fileSystemPageReader == null)
	    m_fileSystemPageReader = new FileSystemPageReader(this);

	m_fileSystemPageReader.target(pageKeys);
	return m_fileSystemPageReader;
    }

    public final PageKey page(Buffer buffer) throws IOException, TLException {		
        long id = nextFree();
        m_randomAccessFile.seek(id);
        convert(buffer, m_byteArray);
        // Each char becomes two bytes, so 100 chars write 200 bytes; a buffer of more than 4096
        // chars does not fit m_byteArray.
        m_randomAccessFile.write(m_byteArray, 0, buffer.length() << 1);
        // A whole page is reserved even when fewer bytes were written: id 12288 gives m_length
        // 20480. Math.max keeps m_length unchanged when a freed slot below the end is reused.
        m_length = Math.max(m_length, id + CONVERSION_SIZE);
        return createPageKey(id, CONVERSION_SIZE);
    }

    public boolean isShared() {
	return false;
    }

    public final int getVersion() {
        return m_version;
    }

    public final File getFile() {
        return m_file;
    }

    public final void initialize(boolean isNew) throws IOException {
        m_randomAccessFile = new RandomAccessFile(m_file, m_isTransient ? READ_WRITE : READ_WRITE_SYNCHRONOUS);

        // A new file gets a header carrying m_timestamp and an empty free list; an existing one
        // supplies version, timestamp, free list and length.
        if (isNew) 
            writeHeader();
        else          
            readHeader();
    }

    public void end() throws IOException {
        // Only transient sessions close and delete their file; a persistent session leaves it open
        // here.
        if (m_isTransient) {
            m_randomAccessFile.close();
            m_file.delete();
        }
    }

    void populate(Buffer buffer, long id, int length) throws IOException {
    
        m_randomAccessFile.seek(id);
        // length should be even, since convert turns each pair of bytes into one char written from
        // the buffer's offset onward.
        m_randomAccessFile.readFully(m_byteArray, 0, length);
        convert(m_byteArray, length, buffer);  
    }

    void populate(byte[] bytes, long id, int length) throws IOException {
        m_randomAccessFile.seek(id);
        m_randomAccessFile.readFully(bytes, 0, length);
    }

    void write(PageKey key, byte[] bytes, int offset, int length) throws IOException {
        m_randomAccessFile.seek(key.getIdentifier());
        m_randomAccessFile.write(bytes, offset, length);
    }

    public final PageKey newPageKey() throws IOException {
        // Reuses the lowest free slot first and extends the file only when none is set.
        int free = m_freeList.nextSetBit(0);  

	if (free < 0) {       
            // Grows the file by one page: m_length 4096 becomes 12288 and the key points at 4096.
            // setLength makes the space exist before the writer seeks to it.
            m_length += CONVERSION_SIZE;
            m_randomAccessFile.setLength(m_length);
            return createPageKey(m_length - CONVERSION_SIZE, CONVERSION_SIZE); 
	} else {
            m_freeList.unset(free);
            // The long cast makes the multiplication run in long, so a large bit index cannot
            // overflow int.
            return createPageKey(free * (long) HEADER_SIZE, CONVERSION_SIZE); 
	}
    }

    public final PageWriter page(List pageKeys) throws IOException {
        // One writer is created lazily and reused; reset empties the caller's list and keeps the
        // writer's already allocated current key.
        if(m_fileSystemPageWriter == null) 
	    m_fileSystemPageWriter = new FileSystemPageWriter(this);

        m_fileSystemPageWriter.reset(pageKeys);
        return m_fileSystemPageWriter;      
    }

    protected PageKey createPageKey(long id, int length) {
        return new FileSystemPageKey(this, id, length);
    }

    private void convert(byte[] a, int length, Buffer buffer) {
        assert(a != null) : "FileSystemPageSession::convert(): bytes is null.";
        assert(buffer != null) : "FileSystemPageSession::convert(): buffer is null.";
        // length bytes fill length / 2 chars, so the buffer needs at least that many.
        assert(length >> 1 <= buffer.length()) : "FileSystemPageSesssion::convert(): insufficient conversion space.";

        char[] array   = buffer.getArray();
        int    current = buffer.getOffset();

        for (int index = 0; index < length; index += 2) {            
            // Big-endian pair: the char cast drops the sign bits spread by a[index] << 8, and &
            // 0xff stops the low byte from spreading its own. Bytes 0xC3, 0xA9 give char 0xC3A9.
            array[current] = (char)((a[index] << 8) | (a[index + 1] & 0xff));
            ++current;
        }
    }

    private void convert(Buffer buffer, byte[] a) {
        assert(a != null) : "FileSystemPageSession::convert(): bytes is null.";
        assert(buffer != null) : "FileSystemPageSession::convert(): buffer is null.";
        assert(a.length >= (buffer.length() << 1)) : "FileSystemPageSesssion::convert(): insufficient conversion space.";

        int  current = 0;
        char next;

        for (int index = 0, size = buffer.length(); index < size; ++index) {            
            next = buffer.charAt(index);
            // High byte first, the order the byte-to-char convert expects.
            a[current] = (byte)(next >> 8);
            ++current;
            a[current] = (byte)(next & 0xff);
            ++current;
        }            
    }
        
    private void readHeader() throws IOException {
        m_randomAccessFile.seek(0);
        // Fields are read in the order writeHeader writes them: int version, long timestamp, int
        // count, then count ints.
        m_version = m_randomAccessFile.readInt();
        m_timestamp = m_randomAccessFile.readLong();
        int size = m_randomAccessFile.readInt();
        int[] freeList = new int[size];
        for(int i = 0; i < size; ++i)
            freeList[i] = m_randomAccessFile.readInt();
               
        m_freeList = new BitVector(freeList);
        // Taking the real file length means later pages are appended after everything already
        // stored.
        m_length = m_randomAccessFile.length();
    }

    private void writeHeader() throws IOException {
        m_randomAccessFile.seek(0);
        m_randomAccessFile.writeInt(CURRENT_VERSION);
        m_randomAccessFile.writeLong(m_timestamp);
        // A new file records zero free-list entries.
        m_randomAccessFile.writeInt(0);
        // Reserves the whole header region, so the first appended page lands at offset 4096.
        m_randomAccessFile.setLength(HEADER_SIZE);
        m_length = HEADER_SIZE;
    }

    private long nextFree() {
        int free = m_freeList.nextSetBit(0);  

        if (free < 0) {       
            // No free slot, so the page goes at the current end; page(Buffer) then advances
            // m_length.
            return m_length;
	} else {
            m_freeList.unset(free);
            return free * HEADER_SIZE; 
	}
    }

    protected final int getPageSize() {
        return CONVERSION_SIZE;
    }
}
