/*
 * Writes query output to the single file named at construction. getOutputSequence reports the file
 * name as the result URI, closing any stream left from an earlier call, then opens the file afresh
 * and returns a UTF-8 serializer on it. The stream is kept in a field because this class closes it
 * only on that next call. discover returns this object for any feature, and isFeatureSupported
 * always returns false. getUpdateProcessor and targetDocument return null, and delete and clear
 * throw UnsupportedOperationException.
 */
package com.drabenix.tools.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.update.UpdateProcessor;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writeable that serializes output to a single file.
 */
public class FileWriteable implements Writeable{

    public FileWriteable(CharArrayReference fileName)
    {
        this.m_fileName=fileName;
        m_fileOutputStream = null;
    }

    /**
     * Closes any open file stream and attaches the file name as the result id.
     */
    private void getUniqueId (XSString result)
    {
        // Closes a stream from an earlier call before a new one replaces it. A close error is
        // ignored, and the field is cleared either way, so a stream is never closed twice.
        if (m_fileOutputStream != null)
        {
            try { m_fileOutputStream.close (); }
            catch (IOException x) {}
            finally {
                m_fileOutputStream = null;
            }
        }

        result.attach (m_fileName);
    }

    /**
     * Opens the file for writing and returns a serializer onto it.
     */
    public OutputSequence getOutputSequence (
        int mode, XSString resultURI)
        throws TLException
    {
        // mode is used only here: IntegrationProcedureManager passes 0 to create and 1 to update,
        // and both open the file the same way. The check runs only with assertions enabled.
        assert ((mode == 1) ||
                (mode == 0)) :
            "FileWriteable::getOutputSequence(): incorrect sequence type.";

        try
        {
            getUniqueId (resultURI);
            // FileOutputStream truncates an existing file, so each call starts the file empty. A
            // file that cannot be opened becomes a query storage error that names it.
            m_fileOutputStream = new FileOutputStream (
                m_fileName.toString ());
            return new OutputSequenceSerializer (
                m_fileOutputStream, "UTF-8");
        }
        catch (IOException x)
        {
            throw QueryException.queryStorageError (
                x, m_fileName.toString ());
        }
    }
    
    public UpdateProcessor getUpdateProcessor (Queriable queriable)
    {
        // Not implemented.
        return null;
    }
    
    public Object discover (QName logicalFeature) throws TLException
    {   
        return this;
    }
    
    public boolean isFeatureSupported (
        QName logicalFeature, QName physicalFeature, Object physicalDescriptor)
    {
        // Not implemented.
        return false;
    }
    
    public OutputSequence targetDocument (
        QueryRuntime queryRuntime, OutputSequence output,
        CharArrayReference documentURI, int insertMode, XSString resultURI)
        throws TLException
    {
        // Not implemented.
        return null;
    }

    /**
     * Leaves the stream open; only getUniqueId closes it.
     */
    public void release (OutputSequence output)
    {
        // Not implemented.
    }
    
    public boolean delete (CharArrayReference uri) throws TLException
    {
        // Not implemented.
        throw new UnsupportedOperationException ("delete");
    }
    
    public boolean clear () throws TLException
    {
        // Not implemented.
        throw new UnsupportedOperationException ("clear");
    }
    
    protected CharArrayReference m_fileName;
    protected FileOutputStream m_fileOutputStream;

    static Class fileWriteableClass;

  /**
   * Returns the <code>Class</code> object associated with the
   * specified class name.
   */
  static Class classForName(String className) {
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
   }

}
