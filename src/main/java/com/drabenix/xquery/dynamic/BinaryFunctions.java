/*
 * Static entry points for binary encoding and decoding over sequences. Each encoder pulls the
 * items of content through storeAll into an encoder sequence that writes into the caller's result
 * string, and that same string is returned. Each decoder hands a string and a fresh decoder to a
 * DecoderSequence and returns it for the caller to read, decoding nothing itself. getContentType
 * reads the content type from the sequence's item type rather than from its items.
 */
package com.drabenix.xquery.dynamic;

public final class BinaryFunctions {


 /**
  * Fills and returns the given result, so the caller supplies and keeps the string object; content
  * is replayed from level 0.
  */
 public static com.drabenix.xml.types.XSString base64Encode(com.drabenix.xml.types.XSString result, com.drabenix.xquery.io.InputSequence content)
  throws com.drabenix.error.TLException {

  assert result != null : "BinaryFunctions::base64Encode(): result is null.";
  assert content != null : "BinaryFunctions::base64Encode(): content is null.";

  content.storeAll(new com.drabenix.xquery.dynamic.binary.EncoderSequence(result, new com.drabenix.util.io.Base64Encoder()), 0);
  return result;
 }

 /**
  * Returns a DecoderSequence over content with a new Base64Decoder; nothing is decoded in this
  * method.
  */
 public static com.drabenix.xquery.io.InputSequence base64Decode(com.drabenix.xml.types.XSString content) {

  assert content != null : "BinaryFunctions::base64Decode(): content is null.";

  return new com.drabenix.xquery.dynamic.binary.DecoderSequence(new com.drabenix.util.io.Base64Decoder(), content);
 }

 /**
  * Same flow as base64Encode, with a HexEncoder writing into result.
  */
 public static com.drabenix.xml.types.XSString hexEncode(com.drabenix.xml.types.XSString result, com.drabenix.xquery.io.InputSequence content)
  throws com.drabenix.error.TLException {

  assert result != null : "BinaryFunctions::base64Encode(): result is null.";
  assert content != null : "BinaryFunctions::base64Encode(): content is null.";

  content.storeAll(new com.drabenix.xquery.dynamic.binary.EncoderSequence(result, new com.drabenix.util.io.HexEncoder()), 0);
  return result;
 }

 /**
  * Hex counterpart of base64Decode.
  */
 public static com.drabenix.xquery.io.InputSequence hexDecode(com.drabenix.xml.types.XSString content) {

  assert content != null : "BinaryFunctions::hexDecode(): content is null.";

  return new com.drabenix.xquery.dynamic.binary.DecoderSequence(new com.drabenix.util.io.HexDecoder(), content);
 }

 /**
  * The returned sequence holds the text of content in UTF-8 as one binary item, made as it is
  * read; tig:parse reads a string through it.
  */
 public static com.drabenix.xquery.io.InputSequence textDecode(com.drabenix.xml.types.XSString content) {

  assert content != null : "BinaryFunctions::textDecode(): content is null.";

  return new com.drabenix.xquery.dynamic.binary.DecoderSequence(new com.drabenix.util.io.TextDecoder(), content);
 }

 /**
  * encoding must not be null, because its string form is taken before any content is read; the
  * named charset goes to CharEncoderSequence, which writes the text into result.
  */
 public static com.drabenix.xml.types.XSString asString(com.drabenix.xml.types.XSString result, com.drabenix.xquery.io.InputSequence content,
                                                    com.drabenix.xml.types.XSString encoding) throws com.drabenix.error.TLException {

  assert result != null : "BinaryFunctions::asString(): result is null.";
  assert content != null : "BinaryFunctions::asString(): content is null.";

  content.storeAll(new com.drabenix.xquery.dynamic.binary.CharEncoderSequence(result, encoding.toString()), 0);
  return result;
 }

 public static com.drabenix.xml.types.XSString getContentType(com.drabenix.xml.types.XSString result, com.drabenix.xquery.io.InputSequence content)
  throws com.drabenix.error.TLException {

  assert result != null : "BinaryFunctions::getContentType(): result is null.";
  assert content != null : "BinaryFunctions::getContentType(): content is null.";

  // The item type decides: no type, or a binary type without a content type, gives an empty
  // result; otherwise result is attached to the content-type characters. The assertion requires
  // any type present to be Binary.
  com.drabenix.xquery.compile.types.ItemType itemType = content.getItemType();
  if (itemType != null) {
   assert itemType instanceof com.drabenix.xquery.compile.types.Binary : "BinaryFunctions::getContentType(): itemType is not a binary node.";
   com.drabenix.util.CharArrayReference contentType = ((com.drabenix.xquery.compile.types.Binary) itemType).getContentType();
   if (contentType != null) result.attach(contentType);
   else result.makeEmpty();
  } else {
   result.makeEmpty();
  }

  return result;
 }

}
