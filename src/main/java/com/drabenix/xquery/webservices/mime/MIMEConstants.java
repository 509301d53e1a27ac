/*
 * Collects the fixed strings used to build and read MIME messages: header names, the part boundary
 * and its delimiter lines, the line break, the supported content types and transfer encodings, and
 * the defaults for both. A static block fills one list with every supported content type and one
 * map with the binary ones, so callers can test membership without repeating the literals.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.CharString;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class specifies constants relevant to implementation of MIME.
 */
public abstract class MIMEConstants
{
	// Mime tags
	public static final CharString CONTENT_TYPE_TAG = new CharString("Content-Type");
	public static final CharString CONTENT_TRANSFER_ENCODING_TAG = new CharString("Content-Transfer-Encoding");
	public static final CharString CONTENT_ID_TAG = new CharString("Content-Id");

	// Part boundary definition
	public static final CharString PART_BOUNDARY_STRING = new CharString("MIME_boundary");
	/**
	 * Each part opens with the boundary prefixed by two hyphens, and the last part is closed by
	 * the boundary with two hyphens on both sides; both lines are built from the text of
	 * PART_BOUNDARY_STRING.
	 */
	public static final CharString START_PART_BOUNDARY_STRING = new CharString("--" + PART_BOUNDARY_STRING);
	public static final CharString END_PARTS_STRING = new CharString("--" + PART_BOUNDARY_STRING + "--");

	/**
	 * MIME header lines and boundary lines end with a carriage return and line feed rather than a
	 * bare newline.
	 */
	public static final CharString LINE_BREAK_STRING = new CharString("\r\n");

	// Supported Content-type parameters
	public static final ArrayList CONTENT_TYPES;
	/**
	 * Holds only the eight types that carry binary bodies (images, printer formats, PDF,
	 * PostScript and octet streams). Each key maps to itself, so the map serves as a set, and
	 * lookups rely on CharString equality and hashing.
	 */
	public static final HashMap BINARY_CONTENT_TYPES;

	public static final CharString GIF = new CharString("image/gif");
	public static final CharString JPEG = new CharString("image/jpeg");
	public static final CharString TIFF = new CharString("image/tiff");
	public static final CharString PNG = new CharString("image/png");
	public static final CharString PCL = new CharString("application/vnd.hp-PCL");
	public static final CharString PDF = new CharString("application/pdf");
	public static final CharString PS = new CharString("application/postscript");
	public static final CharString OCTET = new CharString("application/octet-stream");

	public static final CharString TEXT_HTML = new CharString("text/html");
	public static final CharString TEXT_HTML_ASCII = new CharString("text/html, charset=us-ascii");
	public static final CharString TEXT_HTML_UTF8 = new CharString("text/html, charset=utf-8");
	public static final CharString TEXT_HTML_UTF16 = new CharString("text/html, charset=utf-16");
	public static final CharString TEXT_HTML_UTF16BE = new CharString("text/html, charset=utf-16be");
	public static final CharString TEXT_HTML_UTF16LE = new CharString("text/html, charset=utf-16le");
	public static final CharString TEXT_PLAIN = new CharString("text/plain");
	public static final CharString TEXT_PLAIN_ASCII = new CharString("text/plain, charset=us-ascii");
	public static final CharString TEXT_PLAIN_UTF8 = new CharString("text/plain, charset=utf-8");
	public static final CharString TEXT_PLAIN_UTF16 = new CharString("text/plain, charset=utf-16");
	public static final CharString TEXT_PLAIN_UTF16BE = new CharString("text/plain, charset=utf-16be");
	public static final CharString TEXT_PLAIN_UTF16LE = new CharString("text/plain, charset=utf-16le");

	public static final CharString TEXT_XML = new CharString("text/xml");

	/**
	 * MIMEContent's one-argument constructor uses this, so a part built without a type is treated
	 * as plain text.
	 */
	public static final CharString DEFAULT_MIME_TYPE = TEXT_PLAIN;

	// Supported Content-Encoding parameters
	public static final CharString ENCODING_BASE64 = new CharString("base64");
	public static final CharString ENCODING_7BIT = new CharString("7bit");
	public static final CharString ENCODING_8BIT = new CharString("8bit");
	public static final CharString ENCODING_BINARY = new CharString("binary");
	public static final CharString UUENCODE_ENCODING = new CharString("uuencode");

	/**
	 * MIMEEncoder falls back to 8bit when a MIMEContent has a null content type.
	 */
	public static final CharString DEFAULT_ENCODING = ENCODING_8BIT;

	/**
	 * Runs after all the type constants above are initialized, since static initializers execute
	 * in source order. The list ends up with all 21 supported types and the map with the 8 binary
	 * ones.
	 */
	static
	{
		// Add to ArrayList
		CONTENT_TYPES = new ArrayList();
		CONTENT_TYPES.add(GIF);
		CONTENT_TYPES.add(JPEG);
		CONTENT_TYPES.add(TIFF);
		CONTENT_TYPES.add(PNG);
		CONTENT_TYPES.add(PCL);
		CONTENT_TYPES.add(PDF);
		CONTENT_TYPES.add(PS);
		CONTENT_TYPES.add(OCTET);
		CONTENT_TYPES.add(TEXT_HTML);
		CONTENT_TYPES.add(TEXT_HTML_ASCII);
		CONTENT_TYPES.add(TEXT_HTML_UTF8);
		CONTENT_TYPES.add(TEXT_HTML_UTF16);
		CONTENT_TYPES.add(TEXT_HTML_UTF16BE);
		CONTENT_TYPES.add(TEXT_HTML_UTF16LE);
		CONTENT_TYPES.add(TEXT_PLAIN);
		CONTENT_TYPES.add(TEXT_PLAIN_ASCII);
		CONTENT_TYPES.add(TEXT_PLAIN_UTF8);
		CONTENT_TYPES.add(TEXT_PLAIN_UTF16);
		CONTENT_TYPES.add(TEXT_PLAIN_UTF16BE);
		CONTENT_TYPES.add(TEXT_PLAIN_UTF16LE);
		CONTENT_TYPES.add(TEXT_XML);

		// Binary content types
		BINARY_CONTENT_TYPES = new HashMap();
		BINARY_CONTENT_TYPES.put(GIF, GIF);
		BINARY_CONTENT_TYPES.put(JPEG, JPEG);
		BINARY_CONTENT_TYPES.put(TIFF, TIFF);
		BINARY_CONTENT_TYPES.put(PNG, PNG);
		BINARY_CONTENT_TYPES.put(PCL, PCL);
		BINARY_CONTENT_TYPES.put(PDF, PDF);
		BINARY_CONTENT_TYPES.put(PS, PS);
		BINARY_CONTENT_TYPES.put(OCTET, OCTET);
	}
}
