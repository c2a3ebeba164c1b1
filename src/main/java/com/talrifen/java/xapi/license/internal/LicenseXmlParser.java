/*
 * Loads a License from a serial file that is either plain XML or an encoded form of it. The load
 * methods read the input up to the first '>' and pass that header to parseEncoding, which picks
 * the declared encoding and sets needsDecoding when no XML declaration appears. The header is then
 * chained back in front of the rest of the input. parseLicense resets state, optionally runs the
 * bytes through decodeLicenseSource, and drives a SAX parse with this object as handler.
 * startElement and endElement share elementStack, textBuffer and capturing to copy the text of
 * known elements into named License features.
 */
package com.talrifen.java.xapi.license.internal;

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
 * A SAX-based parser used for reading talrifen serial file. 
 */
class LicenseXmlParser extends DefaultHandler {

    private Log log = LogFactory.getLog(getClass());

    /**
     * Names of the currently open elements, innermost last; endElement uses it to tell a product
     * name from a customer name.
     */
    private List elementStack = new ArrayList();
    /**
     * Text gathered since the start of the most recent recognised element.
     */
    private StringBuffer textBuffer = new StringBuffer();

    /**
     * Built when a license element opens and returned by parseLicense; it stays null if no such
     * element appears.
     */
    private License license;
    /**
     * Whether characters() should append to textBuffer; set by each startElement call.
     */
    private boolean capturing;
    
    // indicates if decoding for content encryption is needed
    private boolean needsDecoding = false; 

    public LicenseXmlParser() {
    }

    /**
     * Entry point for byte input. The header must be read before parsing, because parseEncoding
     * sets needsDecoding from it.
     */
    public License loadFromStream(InputStream istream) throws IOException {

        final String DEFAULT_ENCODING = "UTF-8";

        // Consumes bytes up to and including the first '>', so these bytes must be put back ahead
        // of the stream.
        byte[] head = readHeaderBytes(istream);

        String encoding = parseEncoding(head);

        // Replays the consumed header ahead of the remaining stream so the parser sees the whole
        // document.
        SequenceInputStream stream = new SequenceInputStream(
                                         new ByteArrayInputStream(head), istream);

        InputSource source = new InputSource(stream);

        if (log.isTraceEnabled()) {
            log.trace(StringUtils.normalizeSpace("load(): encoding=" + encoding));
        }

        // Without a double-quoted encoding declaration in the header, the source is read as UTF-8.
        if (encoding == null) {
            source.setEncoding(DEFAULT_ENCODING);
        } else {
            source.setEncoding(encoding);
        }

        return parseLicense(source);
    }

    /**
     * Character-input counterpart of loadFromStream, following the same header, replay and
     * encoding steps.
     */
    public License loadFromReader(Reader reader) throws IOException {

        final String DEFAULT_ENCODING = "UTF-8";

        char[] head = readHeaderChars(reader);
        String encoding = parseEncoding(head);

        // Chains the buffered header chars ahead of the rest of the reader, as the
        // SequenceInputStream does for bytes.
        SequenceReader seq = new SequenceReader(new CharArrayReader(head), reader);
        InputSource source = new InputSource(seq);
        if (encoding == null) {
            source.setEncoding(DEFAULT_ENCODING);
        } else {
            source.setEncoding(encoding);
        }

        return parseLicense(source);
    }

    /**
     * Callback for SAX parser when starting a tag.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {

        // Every start pushes its name, and endElement pops it once a license exists; the entry
        // below the top is the parent.
        elementStack.add(qName);

        // A license element starts a fresh License and records its version attribute as the
        // license.version feature.
        if ("license".equals(qName)) {
            license = new License();
            license.addFeature("license.version", attrs.getValue("version"));
        }

        // Before a license element opens, nothing beyond the stack push happens.
        if (license == null)
            return;

        // Each recognised element clears the buffer and turns capturing on, so endElement sees
        // only text gathered since this start. Any other element turns capturing off.
        if ("name".equals(qName)) {
            textBuffer.setLength(0);
            capturing = true;
        } else if ("version".equals(qName)) {
            textBuffer.setLength(0);
            capturing = true;
        } else if ("function".equals(qName)) {
            textBuffer.setLength(0);
            capturing = true;
        } else if ("developerCount".equals(qName)) {
            textBuffer.setLength(0);
            capturing = true;
        } else if ("rootDomain".equals(qName)) {
            textBuffer.setLength(0);
            capturing = true;
        } else if ("targetPlatform".equals(qName)) {
            textBuffer.setLength(0);
            capturing = true;
        } else if ("cpuCoreCount".equals(qName)) {
            textBuffer.setLength(0);
            capturing = true;
        } else if ("ipAddress".equals(qName)) {
            textBuffer.setLength(0);
            capturing = true;
        } else if ("activation".equals(qName)) {
            textBuffer.setLength(0);
            capturing = true;
        } else if ("term".equals(qName)) {
            textBuffer.setLength(0);
            capturing = true;

            // Only month and year are stored as the term unit; other values, or a missing
            // attribute, leave the feature unset.
            String unit = attrs.getValue("unit");
            if ("month".equals(unit) || "year".equals(unit)) {
                license.addFeature("date.term.unit", unit);
            }
        } else if ("key".equals(qName)) {
            textBuffer.setLength(0);
            capturing = true;
        } else {
            capturing = false;
        }
    }

    /**
     * Callback for SAX parser when ending a tag.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        // Without a license, nothing is recorded and nothing is popped.
        if (license == null)
            return;

        if ("name".equals(qName)) {

            // The current name sits on top of the stack, so size - 2 is its parent. A name under
            // any parent other than product or customer is not stored.
            Object tag = elementStack.get(elementStack.size() - 2);

            if ("product".equals(tag)) {

                if (log.isTraceEnabled()) {
                    log.trace(StringUtils.normalizeSpace("endElement(): productName=" + textBuffer));
                }

                license.addFeature("product.name", textBuffer.toString());
            } else if ("customer".equals(tag)) {

                if (log.isTraceEnabled()) {
                    log.trace(StringUtils.normalizeSpace("endElement(): customerName=" + textBuffer));
                }

                license.addFeature("customer.name", textBuffer.toString());
            }
        } else if ("version".equals(qName)) {
            license.addFeature("product.version", textBuffer.toString());
        } else if ("function".equals(qName)) {
            license.addFeature("product.function", textBuffer.toString());
        } else if ("developerCount".equals(qName)) {
            license.addFeature("customer.developerCount", textBuffer.toString());
        } else if ("rootDomain".equals(qName)) {
            license.addFeature("customer.rootDomain", textBuffer.toString());
        } else if ("targetPlatform".equals(qName)) {
            license.addFeature("customer.targetPlatform", textBuffer.toString());
        } else if ("cpuCoreCount".equals(qName)) {
            license.addFeature("server.cpuCoreCount", textBuffer.toString());
        } else if ("ipAddress".equals(qName)) {
            license.addFeature("server.ipAddress", textBuffer.toString());
        } else if ("activation".equals(qName)) {
            license.addFeature("date.activation", textBuffer.toString());
        } else if ("term".equals(qName)) {
            license.addFeature("date.term", textBuffer.toString());
        } else if ("key".equals(qName)) {
            license.addFeature("key", textBuffer.toString());
        }

        // Pops the element that just closed so the stack mirrors the open elements again.
        elementStack.remove(elementStack.size() - 1);
    }

    /**
     * Callback for SAX parser when the element has text content.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node across several calls, so the pieces are appended rather
        // than replaced.
        if (capturing) {
            textBuffer.append(ch, start, length);
        }
    }

    /**
     * Builds a SAX parser with external entities and external DTD loading turned off and DOCTYPE
     * declarations refused, where the implementation supports those features. It then parses with
     * this object receiving the callbacks. It returns null if the document has no license element.
     */
    private License parseLicense(InputSource source) throws IOException {

        SAXParserFactory factory;
        SAXParser parser;

        try {

            // Stack and license live on the instance, so they are cleared to let one object load
            // several files in turn.
            elementStack.clear();
            license = null;

            factory = SAXParserFactory.newInstance();

            try {
                // Each feature is set in its own try, so an unsupported one does not stop the
                // others from being applied.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (SAXException e) {
                // ignored: feature not supported by this parser
            }
            try {
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // ignored: feature not supported by this parser
            }
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (SAXException e) {
                // ignored: feature not supported by this parser
            }
            try {
                // don't load external DTDs
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                // ignored: feature not supported by this parser
            }

            parser = factory.newSAXParser();
            
            // needsDecoding was set by parseEncoding while the header was read, so the load
            // methods must run parseEncoding before this.
            if(this.needsDecoding) {
            	source = decodeLicenseSource(source);
            }
            
            parser.parse(source, this);

            return license;
        } catch (ParserConfigurationException e) {
            if (log.isErrorEnabled()) {
                log.error("Could not load license", e);
            }
            // Configuration and SAX failures surface as IOException carrying only the message; the
            // full exception is logged just above.
            throw new IOException(e.getMessage());
        } catch (SAXException e) {
            if (log.isErrorEnabled()) {
                log.error("Could not load license", e);
            }
            throw new IOException(e.getMessage());
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Could not load license", e);                
            }
            throw e;
        }
    }
    
    /**
     * Reads the whole byte stream into memory and maps the text back to bytes with the code table.
     * It cuts the result at the first zero byte and passes it as a UTF-8 string to
     * LicenseContentDecryptor.decrypt. The decrypted bytes become a new InputSource, which carries
     * no encoding setting from the original.
     */
    private InputSource decodeLicenseSource(InputSource source) throws IOException {
    	
    	// Base64-style code table
        char[] CODETABLE = { 
        '6','y', 'F', '.', '*', 'k', 'T', 'a', 'H', 'd', 'o' ,'M', '5', 'K', 'z', 'P', 
        'U', 'i', 'g', 'x', 'v', '3', 'b', 'X', '{', '<', 'Q', '[', 'I', 'm', '7',  ']', 
        's', '!', 'n', 'w', 'C', 'E', '9', '~',  'R', '2', 'V', 'c', 'S', 'j', 'W', '4',
        'p', 'L', '0', '-', '^', '@','l', '_', 'A', 't', 'e', '}', 'h', 'q', 'N', '#',
        '$', 'u', '+', '%', 'f', '/', 'r', 'G', 'Y', 'J', 'Z', ';', ')', '|', '&', '(', 
        '=', '1', ':', 'B', 'D', '8', '>', '?', 'O'
        };
        
        
        // Relies on a byte-stream source, as loadFromStream builds. The header bytes read earlier
        // are included through the SequenceInputStream.
        InputStream sourceStream = source.getByteStream();
        ByteArrayOutputStream bytesOS = new ByteArrayOutputStream();
        int readByte = -1 ;
        byte[] buffer = new byte[1024];
        while((readByte = sourceStream.read(buffer)) != -1) {
        	bytesOS.write(buffer, 0, readByte);
        }
        
        byte[] tmp = bytesOS.toByteArray(); 
        
        byte[] buffer2;
        int buffer2_i = 0;
    	int buffer2Length = tmp.length;
    	
    	byte bits_6_0_1 = 0      ;
		byte bits_6_2_3 = 0      ;
	 	byte bits_6_4_5  = 0       ;
	 	byte bits_6_6    = 0       ;

	 	byte bits_8_0_3  = 0       ;
	 	byte bits_8_4_7  = 0       ;

	 	byte bits_4_0_5  = 0       ;
	 	
	 	buffer2 = new byte[buffer2Length];
    	// The input advances five characters per group, and only the first four are decoded.
    	for(int i=0; i<buffer2Length; i=i+5){
    		
		// Only the first 65 table entries are searched, so each index found lies in 0–64.
		for(int j=0; j<65; j++) {
			
			if(tmp[i] == CODETABLE[j])
				bits_6_0_1 = (byte)j;
							
			if(tmp[i+1] == CODETABLE[j])
				bits_6_2_3 = (byte)j;
			
			if(tmp[i+2] == CODETABLE[j])
				bits_6_4_5 = (byte)j;
			
			if(tmp[i+3] == CODETABLE[j])
				bits_6_6 = (byte)j;
		 		
		}// inner for end
		 	 
		 	// reform 3 bytes 
		 	bits_8_0_3 = (byte)((bits_6_0_1 << 2) | (bits_6_2_3 >> 4)) ;
		 	// Packs four 6-bit indices into three bytes. For example, indices 1, 2, 3, 4 give
		 	// (1<<2)|(2>>4) = 4, ((2&0x0F)<<4)|(3>>2) = 32, and ((3&3)<<6)|4 = 196, which is
		 	// stored as -60.
		 	bits_8_4_7 = (byte)(((bits_6_2_3 & 0x0F) << 4) | (bits_6_4_5 >> 2)) ;
		 	bits_4_0_5 = (byte)(((bits_6_4_5 & 0x03) << 6) | (bits_6_6)) ;
		 	
		 	buffer2[buffer2_i++] = bits_8_0_3;
			
			// The second and third bytes are kept only when their matching index is not 64, the
			// numeric value of '@'.
			if(bits_6_4_5 != '@') {
				buffer2[buffer2_i++] = bits_8_4_7;
			}
			
			if(bits_6_6 != '@') {
				buffer2[buffer2_i++] = bits_4_0_5;
			}
   	}// outer for end
    	tmp = null;
    	
    	// cut the decoded bytes at the first null value(0)
		int n = -1;
		// buffer2 is as long as the whole input, but at most three bytes are written per five
		// read, so its zero-filled tail follows the decoded text.
		for(int k=0; k < buffer2.length; k++) {
			if(buffer2[k] == 0) {
				n = k;
				break;
			}
		}
		tmp = new byte[n];
		System.arraycopy(buffer2, 0, tmp, 0, n);
    	
		// The cut bytes are read as UTF-8 text before decryption, and the decryptor's byte array
		// feeds the parser directly.
		ByteArrayInputStream bais = new ByteArrayInputStream(LicenseContentDecryptor.decrypt(new String(tmp, "UTF-8")));
		InputSource src2 = new InputSource(bais);
		
		// close streams
		bytesOS.close();
		// Closing a ByteArrayInputStream has no effect, so src2 can still read the decrypted
		// bytes.
		bais.close();
		
		return src2;
	}

	/**
	 * Reads one byte at a time, up to and including the first '>' or the end of the stream. This
	 * lets the XML declaration, or the start of encoded content, be inspected before parsing.
	 */
	private byte[] readHeaderBytes(InputStream istream) throws IOException {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        int b;
        do {
            b = istream.read();
            stream.write(b);
        } while (b != -1 && b != (int) '>');

        return stream.toByteArray();
    }

    /**
     * Same header read for character input, stopping after the first '>' or at the end of the
     * stream.
     */
    private char[] readHeaderChars(Reader reader) throws IOException {

        CharArrayWriter writer = new CharArrayWriter();

        int c;

        do {
            c = reader.read();
            writer.write(c);
        } while (c != -1 && c != (int) '>');

        return  writer.toCharArray();
    }

    /**
     * new String(bytes) decodes the header with the platform default charset.
     */
    private String parseEncoding(byte[] bytes) {
        return parseEncoding(new String(bytes));
    }

    private String parseEncoding(char[] chars) {
        return parseEncoding(new String(chars));
    }

    /**
     * For example, the header <?xml version="1.0" encoding="ISO-8859-1"?> finds "encoding", then
     * '=', then the text between the next two double quotes, and returns ISO-8859-1. Single-quoted
     * or empty values return null.
     */
    private String parseEncoding(String input) {

        int idx;

        // A header without "<?xml" is treated as encoded content, which later routes the source
        // through decodeLicenseSource.
        needsDecoding = (input.indexOf("<?xml") < 0); 
        
        // The search for '=' begins just past the eight letters of "encoding".
        idx = input.indexOf("encoding");
        if (idx != -1) {
            //encoding="xxx
            idx = input.indexOf('=', idx + 8);
            if (idx != -1) {
                idx = input.indexOf('"', idx + 1);
                if (idx != -1) {
                    int idx2 = input.indexOf('"', idx + 1);
                    if (idx2 != -1) {
                        // Whitespace inside the quotes is trimmed, so " UTF-8 " yields UTF-8.
                        String encoding = input.substring(idx + 1, idx2).trim();
                        if (encoding.length() > 0) {
                            return encoding;
                        }
                    }
                }
            }
        }

        return null;
    }
}
