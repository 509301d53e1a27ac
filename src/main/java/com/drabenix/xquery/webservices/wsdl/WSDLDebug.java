/*
 * Prints received and sent stream contents to standard output under headings, for debugging.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.io.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is intended for debugging purposes only.
 */
public class WSDLDebug
{
	public static final boolean DEBUG = false;

	public static InputStream trace(InputStream inStream)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try
		{
			System.out.println("[ RECEIVED ]");
			StreamHelper.copy(inStream, baos);
			System.out.println(baos.toString("UTF-8"));
			System.out.println("");
		}
		catch (IOException io)
		{
			assert false;
		}

		// The copy drains the input stream, so its bytes come back as a fresh stream the caller
		// can still read.
		byte[] bytes = baos.toByteArray();

		return new ByteArrayInputStream(bytes);
	}

	public static void trace(OutputStream outStream)
	{
		System.out.println("[ SENT ]");
		// For a ByteArrayOutputStream this prints its buffered bytes.
		System.out.println(outStream.toString());
		System.out.println("");
	}
}
