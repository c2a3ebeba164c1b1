package com.talrifen.java.xapi.tx.impl;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;

/**
 * BufferedReader that splits its input on a separator char (readLine) or a separator string
 * (readLine2) instead of line ends.
 */
class SeperatorReader extends BufferedReader {

	private CharArrayWriter buffer;
	private char seperator;
	/**
	 * Only set by the StringBuffer constructor; readLine2 needs it.
	 */
	private StringBuffer bufseperator;

	public SeperatorReader(Reader reader, char seperator) {
		super(reader);
		this.seperator = seperator;

	}
	public SeperatorReader(Reader reader, StringBuffer bufseperator) {
		super(reader);
		this.bufseperator = bufseperator;

	}
	
	public SeperatorReader(Reader reader, int size, char seperator) {
		super(reader, size);
		this.seperator = seperator;
	}
	
	/**
	 * Returns the text before the next separator, which is consumed and not included. With ',',
	 * "a,,b" gives "a", "", "b", then null; null comes only at end of input with nothing read.
	 */
	public String readLine() throws IOException {
		if(buffer == null) {
			buffer = new CharArrayWriter();
		} else {
			buffer.reset();
		}

		boolean done = false;
		while (!done) {
			int c = read();
			if (c == -1) {
				done = true;
				break;
			}
			if (c == seperator) {
				done = false;
				break;
			}
			buffer.write(c);
		}
	 	String s = buffer.toString();
		if (s.length() == 0) {
			return (done) ? null : s;
		} else {
			return s;
		}
	}

    /**
     * If the separator is only partly matched, the matched chars go back into the text. With "||",
     * "a|b||c" gives "a|b", then "c", then null; with "ab", "xaabc" gives "xa", then "c".
     */
    public String readLine2() throws IOException {
        if(buffer == null) {
            buffer = new CharArrayWriter();
        } else {
            buffer.reset();
        }
        boolean done = false;
        int seperatorLength = bufseperator.length();
        while (!done) {
        	int c = read();
        	if(c == -1) {
        		done = true;
        		break;
        	}
        	if(c == bufseperator.charAt(0)) {
        		// The chars after a partial match are read again, since one of them may start the
        		// separator.
        		mark(seperatorLength);
        		int pos = 1;
        		for(; pos < seperatorLength;pos++) {
        			int ct = read();        			      			
        			if(ct == -1) {
        				break;
        			}
        			
        			if(ct != bufseperator.charAt(pos)) {
           				break;
        			}
        		}
        		if(pos == seperatorLength) {
        			done = false;
        			break;
        		} else {
        			reset();
        			buffer.write(c);
        		}

        	} else {
        		buffer.write(c);
        	}
        	
        }
        String s = buffer.toString();
        if(s.length() == 0) {
            return (done) ? null : s;
        } else {
            return s;
        }
    }

}
