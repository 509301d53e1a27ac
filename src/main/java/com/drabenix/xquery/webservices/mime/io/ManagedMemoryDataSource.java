package com.drabenix.xquery.webservices.mime.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only data source over the content of a stream. Content up to a given size is kept in
 * memory; larger content is written to a temporary file, which delete() removes.
 */
public class ManagedMemoryDataSource implements DataSource
{
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    private final String m_contentType;
    private final int m_maxCached;
    /**
     * The stream not yet read, or <code>null</code> once its content has been taken.
     */
    private InputStream m_source;
    /**
     * The content kept in memory, or <code>null</code>.
     */
    private byte[] m_content;
    /**
     * The file holding the content, or <code>null</code>.
     */
    private File m_file;

    /**
     * Creates a data source.
     *
     * @param source The stream with the content.
     * @param maxCached The largest content kept in memory, in bytes.
     * @param contentType The content type, may be <code>null</code>.
     * @param readAll Whether the content is read now rather than on first use.
     * @throws IOException When the content cannot be read.
     */
    public ManagedMemoryDataSource(InputStream source, int maxCached, String contentType, boolean readAll)
        throws IOException
    {
        assert source != null : "ManagedMemoryDataSource(): source is null.";
        m_source = source;
        m_maxCached = maxCached;
        m_contentType = (contentType != null) ? contentType : DEFAULT_CONTENT_TYPE;
        if (readAll)
            load();
    }

    public String getContentType()
    {
        return m_contentType;
    }

    public InputStream getInputStream() throws IOException
    {
        load();
        if (m_file != null)
            return new FileInputStream(m_file);
        // After delete(), or for an empty source, an empty stream is returned.
        return new ByteArrayInputStream(m_content != null ? m_content : new byte[0]);
    }

    public String getName()
    {
        // The name is empty while the content is kept in memory.
        return (m_file != null) ? m_file.getPath() : "";
    }

    /**
     * The content cannot be written.
     */
    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException("ManagedMemoryDataSource is read-only.");
    }

    /**
     * Drops the content and removes its temporary file.
     */
    public void delete()
    {
        m_content = null;
        if (m_file != null)
        {
            m_file.delete();
            m_file = null;
        }
        m_source = null;
    }

    /**
     * Reads the source, keeping the content in memory until it passes the cached size.
     */
    private void load() throws IOException
    {
        if (m_source == null)
            return;
        InputStream source = m_source;
        // Cleared before reading, so the source is read at most once, even when reading fails.
        m_source = null;
        ByteArrayOutputStream memory = new ByteArrayOutputStream();
        OutputStream out = memory;
        byte[] buffer = new byte[4096];
        int n;
        try
        {
            while ((n = source.read(buffer, 0, buffer.length)) != -1)
            {
                out.write(buffer, 0, n);
                // Content of exactly m_maxCached bytes stays in memory. Example: with m_maxCached
                // 10000 and 4096-byte reads, the third read brings 12288 bytes and moves the
                // content to a file.
                if (m_file == null && memory.size() > m_maxCached)
                {
                    m_file = File.createTempFile("xqattach", ".bin");
                    m_file.deleteOnExit();
                    out = new FileOutputStream(m_file);
                    // The bytes kept in memory are written first, so the file holds the content in
                    // order. Later reads write to the file only.
                    memory.writeTo(out);
                    memory = null;
                }
            }
        }
        finally
        {
            // Only the file stream is closed; the source is left open.
            if (m_file != null)
                out.close();
        }
        if (m_file == null)
            m_content = memory.toByteArray();
    }
}
