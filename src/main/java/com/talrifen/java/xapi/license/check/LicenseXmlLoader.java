package com.talrifen.java.xapi.license.check;

import com.talrifen.java.xapi.license.License;
import com.talrifen.java.xapi.util.SequenceReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a License from license XML, either plain or encoded. Parse state lives
 * in instance fields, so an instance must not run two parses at once.
 */
class LicenseXmlLoader extends DefaultHandler {

  // --- Private data ---

  /** Logger. */
  private Log log = LogFactory.getLog(LicenseXmlLoader.class);

  /** Element stack. */
  private List elementStack = new ArrayList();

  /** Loaded license. */
  private License license;

  /** Collecting text? */
  private boolean collectingText;

  /** Text buffer. */
  private StringBuffer textBuffer = new StringBuffer();

  /** Encoded input? */
  private boolean encodedInput = false;

  // --- Constructors ---

  /**
   * Constructor.
   */
  public LicenseXmlLoader() {
    // empty
  }

  // --- Public methods ---

  /**
   * Load license from input stream.
   * @param in
   * 	License input stream.
   * @return License object.
   */
  public License load(InputStream in)
      throws IOException {

    // Constants
    final String DEFAULT_ENCODING = "UTF-8";

    // Final encoding
    String finalEncoding;

    // Read up to the first '>'
    byte[] xmlTagBytes = readUntilTagEnd(in);

    // Find encoding
    String encoding = detectEncoding(xmlTagBytes);
    // The bytes read while looking for the encoding are put back in front of the rest of the
    // stream, so the parser still sees the document from its first byte.
    ByteArrayInputStream tagStream = new ByteArrayInputStream(xmlTagBytes);
    SequenceInputStream seqIn = new SequenceInputStream(tagStream, in);
    InputSource source = new InputSource(seqIn);
    if (log.isTraceEnabled()) {
      log.trace(StringUtils.normalizeSpace(
        "load(): encoding="+ encoding));
    }

    // Set input encoding
    if (encoding == null) {
      // No encoding attribute was found, including encoded input without "<?xml", so UTF-8 is
      // assumed.
      finalEncoding = DEFAULT_ENCODING; 
    }
    else {
      finalEncoding = encoding;
    }
    source.setEncoding(finalEncoding);

    // Parse file
    return parseSource(source);

  }

  /**
   * Load license from reader.
   * @param reader
   * 	License reader.
   * @return License object.
   */
  public License load(Reader reader)
    throws IOException {

    // Constants
    final String DEFAULT_ENCODING = "UTF-8";

    // Final encoding
    String finalEncoding;

    // Read up to the first '>'
    char[] xmlTagChars = readCharsUntilTagEnd(reader);

    // Find encoding
    String encoding = detectEncoding(xmlTagChars);
    // Same as the byte path: the chars read for encoding detection are put back ahead of the
    // remaining reader.
    CharArrayReader tagReader = new CharArrayReader(xmlTagChars);
    SequenceReader seqIn = new SequenceReader(tagReader, reader);
    InputSource source = new InputSource(seqIn);

    // Set input encoding
    if (encoding == null) {
      finalEncoding = DEFAULT_ENCODING; 
    }
    else {
      finalEncoding = encoding;
    }
    // With a character stream set on an InputSource, SAX parsers read chars directly, so this
    // encoding only records the declared value.
    source.setEncoding(finalEncoding);

    // Parse file
    return parseSource(source);

  }

  // --- Event handlers ---

  /**
   * Element start.
   * @param namespaceURI
   * 	Namespace URI.
   * @param localName
   * 	Local name.
   * @param qualifiedName
   * 	Qualified name.
   * @param attrs
   * 	Attribute list.
   */
  public void startElement(String namespaceURI,
    String localName,
    String qualifiedName,
    Attributes attrs)
    throws SAXException {

    // Element stack
    elementStack.add(qualifiedName);
    // Each "license" element starts a fresh License and stores its version attribute as
    // "license.version", which is null when absent.
    if ("license".equals(qualifiedName)) {
      license = new License();
      license.addFeature("license.version", attrs.getValue("version"));
    }

    // Elements before the first "license" element are only pushed on the stack, never mapped to
    // features.
    if (license == null) {
      return;
    }

    // Start collecting text
    if ("name".equals(qualifiedName)
      || "version".equals(qualifiedName)
      || "function".equals(qualifiedName)) {
      // The buffer is cleared at each collected element, so text from an earlier element cannot
      // leak into this one.
      textBuffer.setLength(0);
      collectingText = true;
    }
    else if ("developerCount".equals(qualifiedName)
      || "rootDomain".equals(qualifiedName)
      || "targetPlatform".equals(qualifiedName)) {
      textBuffer.setLength(0);
      collectingText = true;
    }
    else if ("cpuCoreCount".equals(qualifiedName)
      || "ipAddress".equals(qualifiedName)) {
      textBuffer.setLength(0);
      collectingText = true;
    }
    else if ("activation".equals(qualifiedName)) {
      textBuffer.setLength(0);
      collectingText = true;
    }
    else if ("term".equals(qualifiedName)) {
      textBuffer.setLength(0);
      collectingText = true;
      // The unit is stored only for "month" or "year"; any other value leaves "date.term.unit"
      // unset.
      String termUnit = attrs.getValue("unit");
      if ("month".equals(termUnit)
        || "year".equals(termUnit)) {
        license.addFeature("date.term.unit", termUnit);
      }
    }
    else if ("key".equals(qualifiedName)) {
      textBuffer.setLength(0);
      collectingText = true;
    }
    else {
      // Any other element stops collection, so its text is not appended to the buffer of the
      // element being read.
      collectingText = false;
    }

  }
  /**
   * Element end.
   * @param uri
   * 	Namespace URI.
   * @param localName
   * 	Local name.
   * @param qualifiedName
   * 	Qualified name.
   */
  public void endElement(String uri, String localName, String qualifiedName)
    throws SAXException {

    if (license == null) {
      return;
    }

    // Save value
    if ("name".equals(qualifiedName)) {
      // Get parent name
      String parentName = (String)elementStack.get(elementStack.size()-2);
      // The stack top is the "name" element itself, so size-2 is its parent. Only product and
      // customer names are kept; names under other parents are dropped.
      if ("product".equals(parentName)) {
        if (log.isTraceEnabled()) {
          log.trace(StringUtils.normalizeSpace(
            "endElement(): productName="+ textBuffer));
        }
        license.addFeature("product.name", textBuffer.toString());
      }
      else if ("customer".equals(parentName)) {
        if (log.isTraceEnabled()) {
          log.trace(StringUtils.normalizeSpace(
            "endElement(): customerName="+ textBuffer));
        }
        license.addFeature("customer.name", textBuffer.toString());
      }
    }
    else if ("version".equals(qualifiedName)) {
      // These features are mapped by element name alone, whatever their parent.
      license.addFeature("product.version", textBuffer.toString());
    }
    else if ("function".equals(qualifiedName)) {
      license.addFeature("product.function", textBuffer.toString());
    }
    else if ("developerCount".equals(qualifiedName)) {
      license.addFeature("customer.developerCount", textBuffer.toString());
    }
    else if ("rootDomain".equals(qualifiedName)) {
      license.addFeature("customer.rootDomain", textBuffer.toString());
    }
    else if ("targetPlatform".equals(qualifiedName)) {
      license.addFeature("customer.targetPlatform", textBuffer.toString());
    }
    else if ("cpuCoreCount".equals(qualifiedName)) {
      license.addFeature("server.cpuCoreCount", textBuffer.toString());
    }
    else if ("ipAddress".equals(qualifiedName)) {
      license.addFeature("server.ipAddress", textBuffer.toString());
    }
    else if ("activation".equals(qualifiedName)) {
      license.addFeature("date.activation", textBuffer.toString());
    }
    else if ("term".equals(qualifiedName)) {
      license.addFeature("date.term", textBuffer.toString());
    }
    else if ("key".equals(qualifiedName)) {
      license.addFeature("key", textBuffer.toString());
    }

    // Element stack
    elementStack.remove(elementStack.size()-1);

  }

  /**
   * Element characters.
   */
  public void characters(char buf[], int offset, int len)
    throws SAXException {

    // Save value
    if (collectingText) {
      // SAX may split one element's text across several calls, so chunks are appended rather than
      // assigned.
      textBuffer.append(buf, offset, len);
    }

  }

  // --- Private methods ---

  /**
   * Load license from input source.
   * @param source
   * 	Input source.
   * @return License object.
   */
  private License parseSource(InputSource source)
    throws IOException {

    // Parse file
    try {

      // Initialize
      elementStack.clear();
      // Reset so the result reflects only this input; if no "license" element appears, null is
      // returned.
      license = null;

      // Get SAX parser factory
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Each feature is set on its own, and a SAXException from it is ignored, so a parser that
      // lacks one feature still gets the others and is still used.
      try {
	spf.setFeature("http://xml.org/sax/features/external-general-entities",
	  false);
      } catch (SAXException e) {
	// empty
      }
      try {
	spf.setFeature("http://xml.org/sax/features/external-parameter-entities",
	  false);
      } catch (SAXException e) {
	// empty
      }
      try {
	spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (SAXException e) {
	// empty
      }
      try {
	spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
	  false);
      } catch (SAXException e) {
	// empty
      }

      // Get SAX parser
      SAXParser parser = spf.newSAXParser();

      // Decode?
      if (encodedInput) {
	// Encoded input is detected from the first tag (no "<?xml") and replaced by its decrypted
	// bytes before parsing.
	source = decodeSource(source);
      }

      // Parse input
      parser.parse(source, this);

    } catch (ParserConfigurationException e) {
      // Log message
      if (log.isErrorEnabled()) {
	// Parser failures reach callers as IOException with the message only; the cause is kept only
	// in the log.
	log.error("Could not load license", e);
      }
      // Throw exception
      throw new IOException(e.getMessage());
    } catch (SAXException e) {
      // Log message
      if (log.isErrorEnabled()) {
	log.error("Could not load license", e);
      }
      // Throw exception
      throw new IOException(e.getMessage());
    } catch (IOException e) {
      // Log message
      if (log.isErrorEnabled()) {
	log.error("Could not load license", e);
      }
      // Rethrow exception
      throw e;
    }

    // Return license
    return license;

  }

  /**
   * Decode input source.
   * @param source
   * 	Input source.
   * @return New input source.
   */
  private InputSource decodeSource(InputSource source)
    throws IOException {

    // Constants
    final char[] BASE64 = {
      '6', 'y', 'F', '.', '*', 'k', 'T', 'a',
      'H', 'd', 'o', 'M', '5', 'K', 'z', 'P',
      'U', 'i', 'g', 'x', 'v', '3', 'b', 'X',
      '{', '<', 'Q', '[', 'I', 'm', '7', ']',
      's', '!', 'n', 'w', 'C', 'E', '9', '~',
      'R', '2', 'V', 'c', 'S', 'j', 'W', '4',
      'p', 'L', '0', '-', '^', '@', 'l', '_',
      'A', 't', 'e', '}', 'h', 'q', 'N', '#',
      '$', 'u', '+', '%', 'f', '/', 'r', 'G',
      'Y', 'J', 'Z', ';', ')', '|', '&', '(',
      '=', '1', ':', 'B', 'D', '8', '>', '?',
      'O'
    };

    // Read input stream
    InputStream in = source.getByteStream();
    // The whole remaining stream is read into memory before decoding.
    ByteArrayOutputStream encodedBytes = new ByteArrayOutputStream();
    int c = -1;
    byte[] buf = new byte[1024];
    int cnt;
    while ((cnt = in.read(buf)) != -1) {
      encodedBytes.write(buf, 0, cnt);
    }

    // Get encoded data
    byte[] input = encodedBytes.toByteArray();
    int ip = 0;
    int len = input.length;
    byte t0 = 0000;
    byte t1 = 0000;
    byte t2 = 0000;
    byte t3 = 0000;
    int i = 0;
    int blockLen = 0;
    int r = 0;
    int q = 0;
    // The buffer is as long as the input, and each 5 input bytes yield at most 3 output bytes, so
    // its unused tail stays zero for the null search below.
    byte[] buffer = new byte[len];
    // Each block is 5 input bytes, of which the first 4 carry data
    for (; ip < len;) {
      // Find index in "base64" array
      for (int j = 0; j < 65; j++) {
        // Only table indexes 0 to 64 are matched; index 64 is the padding value tested below.
        if (input[ip] == BASE64[j]) {
          t0 = (byte)j;
        }
        if (input[ip+1] == BASE64[j]) {
          t1 = (byte)j;
        }
        if (input[ip+2] == BASE64[j]) {
          t2 = (byte)j;
        }
        if (input[ip+3] == BASE64[j]) {
          t3 = (byte)j;
        }
      }
      // Decode input
      byte t0_t1;
      byte t1_t2;
      byte t2_t3;
      // Four 6-bit indexes pack into 3 bytes. Example: t0=1, t1=2, t2=3, t3=4 give 4, 32 and 196
      // (stored as byte -60).
      t0_t1 = (byte)((t0<<2) | (t1>>4));
      t1_t2 = (byte)(((t1&15)<<4) | (t2>>2));
      t2_t3 = (byte)(((t2&3)<<6) | t3);
      buffer[i++] = t0_t1;
      // Index 64 in t2 or t3 marks padding, and the matching output byte is skipped.
      if (t2 != 64) {
        buffer[i++] = t1_t2;
      }
      if (t3 != 64) {			
        buffer[i++] = t2_t3;
      }
      // Each block needs at least 4 bytes; a shorter tail makes input[ip+3] throw
      // ArrayIndexOutOfBoundsException.
      ip += 5;
    }

    // Search null char
    int nullStart = -1;
    // The decoded text ends at the first zero byte; everything after it is discarded.
    for (int m = 0; m < buffer.length; m++) {
      if (buffer[m] == '\0') {
        nullStart = m;
        break;
      }
    }

    // Remove garbage
    byte[] decoded = new byte[nullStart];
    System.arraycopy(buffer, 0, decoded, 0, nullStart);

    // Decrypt bytes
    String s = new String(decoded, "UTF-8");
    byte[] decrypted = TextDecryptor.decrypt(s);
    ByteArrayInputStream decryptedIn = new ByteArrayInputStream(decrypted);

    // Create new input source
    InputSource newSource = new InputSource(decryptedIn);

    // Close streams
    encodedBytes.close();
    // Closing a ByteArrayInputStream has no effect, so the new source can still be read.
    decryptedIn.close();

    // Return new source
    return newSource;

  }

  /**
   * Read up to and including the first '>'.
   * @param in
   * 	Input stream.
   * @return Tag bytes.
   */
  private byte[] readUntilTagEnd(InputStream in)
    throws IOException {

    // Tag buffer
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    // Read until tag end
    int b;
    // Reads one byte at a time so nothing past the first '>' is consumed; the rest stays in the
    // stream for the parser.
    do {
      b = in.read();
      bytes.write(b);
    } while (b != -1 && b != '>');

    // Return tag bytes
    return bytes.toByteArray();

  }

  /**
   * Read up to and including the first '>'.
   * @param in
   * 	Input reader.
   * @return Tag chars.
   */
  private char[] readCharsUntilTagEnd(Reader in)
    throws IOException {

    // Tag buffer
    CharArrayWriter chars = new CharArrayWriter();

    // Read until tag end
    int ch;
    do {
      ch = in.read();
      chars.write(ch);
    } while (ch != -1 && ch != '>');

    // Return tag chars
    return chars.toCharArray();

  }

  /**
   * Detect XML encoding.
   * @param bytes
   * 	Input bytes.
   * @return XML encoding name.
   */
  private String detectEncoding(byte[] bytes) {

    // Get string
    String s = new String(bytes);
    // Uses the platform default charset; only the ASCII prolog text matters here. Also sets
    // encodedInput, which parseSource reads later.
    return findEncodingName(s);

  }

  /**
   * Detect XML encoding.
   * @param buf
   * 	Input buffer.
   * @return XML encoding name.
   */
  private String detectEncoding(char[] buf) {

    // Get string
    String s = new String(buf);
    // Also sets encodedInput, which parseSource reads later.
    return findEncodingName(s);

  }

  /**
   * Find XML encoding name.
   * @return XML encoding name.
   */
  private String findEncodingName(String s) {

    // Encoded?
    encodedInput = (s.indexOf("<?xml") < 0)? true : false;

    // Find index
    int encodingIndex = s.indexOf("encoding");
    // Only a double-quoted value after "encoding" counts. Example: encoding=" EUC-KR " gives
    // "EUC-KR", while single quotes give null.
    if (encodingIndex != -1) {

      // Find equal index
      int equalIndex = s.indexOf('=', encodingIndex+8);
      if (equalIndex != -1) {

        // Find first double quote
        int firstDoubleQuoteIndex = s.indexOf('\"', equalIndex+1);
        if (firstDoubleQuoteIndex != -1) {

          // Find second double quote
          firstDoubleQuoteIndex++;
          int secondDoubleQuoteIndex = s.indexOf('\"',
            firstDoubleQuoteIndex);
          if (secondDoubleQuoteIndex != -1) {

            // Find encoding name
            String encodingName =
              s.substring(firstDoubleQuoteIndex, secondDoubleQuoteIndex).trim();
            // A blank value counts as unspecified, so callers fall back to UTF-8.
            if (encodingName.length() > 0) {
              return encodingName;
            }

          }

        }

      }

    }

    // Encoding not specified
    return null;

  }

}
