/*
 * A string buffer that URL-escapes every char array or CharArrayReference written or appended to
 * it, passing the characters through URLEncoder with UTF-8.
 */
package com.drabenix.xquery.webservices.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

public class URLEncodingBuffer extends UnsyncStringBuffer 
{
    /**
     * Escapes a single char as UTF-8; for example, a space becomes '+' and '&' becomes %26.
     */
    public void write(int c) 
    {
        URLEncoder.encode((char)c,"UTF-8",this);
    }

    public void write(char cbuf[]) 
    {
        write(cbuf, 0, cbuf.length);
    }

    public void write(char cbuf[], int off, int len) 
    {
        URLEncoder.encode(cbuf, off, len, "UTF-8", this);
    }

	public UnsyncStringBuffer append(char[] characters) 
	{
		return append(characters, 0, characters.length);
	}

	public UnsyncStringBuffer append(char[] characters, int offset, int length) 
	{
		return encodeImpl(characters, offset, length);
	}

	public UnsyncStringBuffer append(CharArrayReference characters) 
	{
		return encodeImpl(characters.getArray(), characters.getOffset(), characters.getLength());
	}

	/**
	 * URLEncoder writes its output back through append(char) and append(String), which this class
	 * does not override, so escaped text is not escaped a second time. A CR LF pair in the input
	 * produces a single %0D%0A.
	 */
	protected UnsyncStringBuffer encodeImpl(char[] characters, int offset, int length) 
	{
		URLEncoder.encode(characters, offset, length, "UTF-8", this);
		return this;
	}

	protected UnsyncStringBuffer encodeImpl(char[] source) 
	{
		return encodeImpl(source,0,source.length);
	}
}
