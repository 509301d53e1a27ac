package com.drabenix.xquery.streaming.file;

import com.drabenix.error.TLException;
import com.drabenix.parser.semtex.NullOutputSequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.update.UpdateProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class FileWriteable implements Writeable {

	private final QueryRuntime m_queryRuntime;
	private File m_file;

	/**
	 * The URI this writeable was created for.
	 */
	private URI m_uri;

	/**
	 * UnsyncStringBuffer used by getUniqueId(), which is shared across calls.
	 */
	private UnsyncStringBuffer m_unsyncStringBuffer;

	private OutputSequence m_fileOutputSequence;


	private static final CharArrayReference FILE_BASE = new CharString("document");

	private static final CharArrayReference FILE_SUFFIX = new CharString(".xml");

	/**
	 * The length of the header, including the a prefix (e.g. "file"), followed
	 * by "://" and the forward slash preceding the pattern.
	 */
	private final static int HEADER_LENGTH =
		"file".length() + "://".length() + 1;





	/**
	 * Constructor.
	 */
	public FileWriteable(QueryRuntime queryRuntime, URI uri) {
		super();
		assert queryRuntime != null : "FileWriteable(): queryRuntime is null.";
		assert uri != null : "FileWriteable(): uri is null.";

		m_queryRuntime = queryRuntime;
		m_file = new File(unescape(uri).toString());
		m_uri=uri;
	}


	private final void getUniqueId(XSString uniqueId)
	throws TLException 
	{
		assert m_file != null : "FileWriteable::getUniqueId(): uniqueId is null.";
		if(m_fileOutputSequence != null) {
			if(m_unsyncStringBuffer == null) {
				m_unsyncStringBuffer = new UnsyncStringBuffer();
				m_unsyncStringBuffer.append("file");
				m_unsyncStringBuffer.append("://");
				m_unsyncStringBuffer.append('/');
			}
			else {
				m_unsyncStringBuffer.deleteLast(m_unsyncStringBuffer.length()-HEADER_LENGTH);
			}
			
			
			String filename=m_file.getAbsolutePath();

			// convert backslash separators to forward slashes; a POSIX path's own leading slash is
			// the one the header already ends with
			int offset = filename.startsWith("/") ? 1 : 0;
	        for (int length = filename.indexOf('\\');
	        length >= 0;
	        length = (filename.indexOf('\\', offset))){
		    			        
		        m_unsyncStringBuffer.append(filename,offset, (length-offset));
		        m_unsyncStringBuffer.append('/');
		        offset+=length-offset+1;
	        }
	        m_unsyncStringBuffer.append(filename,offset, (filename.length()-offset));
			
			
			uniqueId.attach(m_unsyncStringBuffer);
		}
		else {
			uniqueId.makeEmpty();
		}
	}


	public OutputSequence getOutputSequence(int option, XSString uniqueId)
	throws TLException 
	{
		assert option == 1 || option == 0 : "FileWriteable::getOutputSequence(): incorrect sequence type.";


	    OutputSequence outputSequence = null;
	    
		File file = new File(unescape(new URI(m_queryRuntime, m_uri.getURI())).toString());

	    try {

	        synchronized(this) {

	    		if(option == 0) {
	        
					file = file.isDirectory() ? autoGenerate(file) : file;
					m_file = file;
					
	                if(file.exists() == false) {
	                    file.createNewFile();
	                    m_fileOutputSequence = new TempFileOutputSequence(m_queryRuntime,file); 
	                    outputSequence = m_fileOutputSequence;
	                }
	                else {
	                    // Such file already exists error.
	                	m_queryRuntime.error(QueryIOException.fileAlreadyExists(file.getAbsolutePath()));
	                }
	            }
	            else {
	            	// use specified filename
					if(!file.isDirectory()) {
	                    if(!file.exists()) {
	                        // create a new file
	                        file.createNewFile();
	                    }
	                    m_fileOutputSequence = new TempFileOutputSequence(m_queryRuntime,file); 
	                    outputSequence = m_fileOutputSequence;
	                }
	                else {
	                    // Cannot replace directory by a file error.
	                	m_queryRuntime.error(QueryIOException.fileReplaceDirectory(file.getAbsolutePath()));
	                }
	            }
				getUniqueId(uniqueId);
			}
		}
		catch(UnsupportedEncodingException unsupportedEncoding) {
			// bad encoding (UTF-8 should work always)
			m_queryRuntime.error(QueryIOException.unsupportedEncoding(unsupportedEncoding,"UTF-8"));
		}
		catch(FileNotFoundException fnf) {
			m_queryRuntime.error(QueryIOException.uriNotLoaded(fnf,file.getAbsolutePath()));
		}

		catch(IOException ioException) {
			m_queryRuntime.error(QueryIOException.uriNotLoaded(ioException,file.getAbsolutePath()));
		}


	    if(outputSequence == null) {
	        outputSequence = NullOutputSequence.getInstance();
	    }

	    return outputSequence;
	}



	public final boolean delete(CharArrayReference contextURI) throws TLException {

		boolean deleted = false;

		File file = new File(unescape(new URI(m_queryRuntime,contextURI)).toString());

		if(file.isDirectory()) {
			// deleting a directory is not supported
		   	m_queryRuntime.error(QueryIOException.fileDeleteDirectory(file.getAbsolutePath()));
		}
		else if (file.delete()==false) {
		    // Delete failure for file
		   	m_queryRuntime.error(QueryIOException.fileDeleteFailure(file.getAbsolutePath()));
		}
		else {
			deleted=true;
		}
		return deleted;

	}


	public final boolean clear() throws TLException{

		assert m_file != null : "FileWriteable::clear(): m_file is null.";
		boolean cleared = true;
		if(m_file.isFile() == false) {
			File[] files = m_file.listFiles();

			if(files != null) {
				for(int i=0; i<files.length; i++) {

				    File f = files[i];
					if(f.isDirectory() == false) {
						if(f.delete() == false) {
							//Clear Directory Failure
							m_queryRuntime.error(QueryIOException.directoryClearFailure(f.getAbsolutePath()));
							cleared=false;
						}
					}
				}
			}
		}
		else {
		    // Cannot clear a file
			m_queryRuntime.error(QueryIOException.directoryClearFile(m_file.getAbsolutePath()));
			cleared=false;
		}

		return cleared;
	}




	/**
	 * Helper method for unescaping filenames ('+' and percent escapes).
	 * 
	 * @param uri the <code>URI</code> to unescape.
	 * @return the unescaped uri <code>CharArrayReference</code>.
	 */
	private CharArrayReference unescape(URI uri) {
		assert uri != null : "FileDescriptor::unescape(): uri is null.";
		
	        //get uri without prefix
	        CharArrayReference uriValue = uri.getURI();
		int startChar = "file".length() + "://".length();
		if ( startChar >= uriValue.length() ) {
		    return uriValue;
		}
		CharArrayReference uriWithoutScheme = uriValue.getSubSequence(startChar, uriValue.length() );
		

		int length = uriWithoutScheme.length();

		UnsyncStringBuffer newFileName = null;
		int lastSignificantCharacter = 0;

		for (int index = 0; index < length; ++index) {

			char character = uriWithoutScheme.charAt(index);
			boolean unescaped = false;
			char unescapedCharacter = '\u0000';
			int offset = 0;

			if (character == '+') {

				unescapedCharacter = ' ';
				unescaped = true;
			}
			else if (character == '%' && (length - index) > 2) {

				char leftNibble = uriWithoutScheme.charAt(index + 1);
				char rightNibble = uriWithoutScheme.charAt(index + 2);

				// percent escaped (check that there are digits following '%')
				if (CharacterClasses.isHexidecimalCharacter(leftNibble) &&
						CharacterClasses.isHexidecimalCharacter(rightNibble)) {

					offset = 2;
					unescaped = true;

					int value = (interpretHex(leftNibble) << 4) | interpretHex(rightNibble);
					unescapedCharacter = (char)value;
				}
			}

			if (unescaped) {
				if (newFileName == null) {
					newFileName = new UnsyncStringBuffer(length);
				}
				newFileName.append(uriWithoutScheme, lastSignificantCharacter, index - lastSignificantCharacter);
				newFileName.append(unescapedCharacter);
				index += offset;
				lastSignificantCharacter = index + 1;
			}
		}

		if(newFileName != null && lastSignificantCharacter < length) {
			newFileName.append(uriWithoutScheme, lastSignificantCharacter, length - lastSignificantCharacter);
		}
		
		return newFileName != null ? newFileName : uriWithoutScheme;
	}

	/**
	 * This method returns an integer value from
	 * 0 to 15 for 0123456789abcdef (case insensitive).
	 * This method is used by {@link #unescape(URI) unescape}().
	 * 
	 * @param digit the character to interpret.
	 * @return the integer value in the interval [0-15].
	 */
	private final int interpretHex(char digit) {
		assert CharacterClasses.isHexidecimalCharacter(digit) : "FileDescriptor::interpretHex(): digit is not a hex character.";

		if (digit >= '0' && digit <= '9') {
			return digit - '0';
		} else if (digit >= 'A' && digit <= 'F') {
			return (digit - 'A') + 10;
		} else {
			return (digit - 'a') + 10;
		}
	}
	
	/**
	 * Autogenerate a unique name for the given directory
	 * 
	 * @param directory the directory in which the file is to be created
	 * @return the File
	 */
	private File autoGenerate(File directory)
	{
	    assert directory != null : "FileWriteable::autoGenerate(): directory is null.";
	    assert directory.isFile() == false : "FileWriteable::autoGenerate(): directory is not a file.";

		// need to make sure file does not exists.
	    UnsyncStringBuffer filename = new UnsyncStringBuffer();
		File file = null;
		
		filename.append(FILE_BASE);
		while(file == null || file.exists()) {
		    // we have found an existing file
		    filename.deleteLast(filename.length() - FILE_BASE.length());
		    filename.append(System.currentTimeMillis());
		    filename.append(FILE_SUFFIX);
		    file = new File(directory,filename.toString());
		}
		
		return file;
	}

	public UpdateProcessor getUpdateProcessor(Queriable queriable) {
		return null;
	}

	public Object discover(QName logicalFeature) throws TLException {
		return this;
	}

	public boolean isFeatureSupported(QName logicalFeature, QName physicalFeature, Object physicalDescriptor) {
		return false;
	}

	public OutputSequence
	targetDocument(QueryRuntime contextRuntime,OutputSequence outputSequence,
		CharArrayReference documentURI,
		int option,
		XSString uniqueId) throws TLException {

		File f = new File(unescape(new URI(contextRuntime, documentURI)).toString());

		OutputSequence output = null;

		if(f.isDirectory() == false)
		{
			try
			{
				if(!f.exists())
				{
					f.createNewFile();
				}

				output = new TempFileOutputSequence(m_queryRuntime,f);
			}
			catch(IOException ioException)
			{
				m_queryRuntime.error(QueryIOException.uriNotLoaded(ioException,f.getAbsolutePath()));
			}
		}
		else {
		    // Cannot replace directory by a file error.
			m_queryRuntime.error(QueryIOException.fileReplaceDirectory(f.getAbsolutePath()));
		}

	   if(output == null) {
	        output = NullOutputSequence.getInstance();
	    }

	   return output;

	}

	public void release(OutputSequence outputSequence) {
		// not used
	}

}
