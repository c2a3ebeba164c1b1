/*
 * Serializes parameters and datasets as indented Platform XML text through a Writer. Callers set
 * the charset and data converter, then the output, then call writeHead, any writeVariable calls,
 * and for each dataset writeDataSet followed by header and row calls, ending with writeTail. The
 * dataClass field records the kind of element written last. Each write method uses it to decide
 * which open tags to close first and how to move depth, the indentation level, so the calls must
 * come in that order. Regular column definitions are kept in columnHeaders so that row values can
 * be matched to them by position. Values become escaped text or base64 through the data converter
 * and TypeConverter.
 */
package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.ConstantColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.DataTypes;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.data.util.TypeConverter;
import com.talrifen.java.xapi.tx.JavaTypeDataConverter;
import com.talrifen.java.xapi.tx.JavaTypeDataSerializer;
import com.talrifen.java.xapi.tx.PlatformException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link JavaTypeDataSerializer} implementation for serializing Talrifen
 * Platform XML to a target output stream.
 * @see JavaTypeDataSerializer
 */
public class PlatformXmlJavaTypeDataSerializer implements JavaTypeDataSerializer {
    private Log log = LogFactory.getLog(PlatformXmlJavaTypeDataSerializer.class);
    
	private static final boolean NULL_IS_SINGLE_TAG = true;
	private static final boolean WRITE_NULL_VALUE = false;
	
	/**
	 * Platform line separator, written after every element so that each tag sits on its own line.
	 */
	private static final String NL = System.getProperty("line.separator");
	/**
	 * Indentation strings indexed by depth 0 to 5; writeString and writeBinary build deeper levels
	 * by repeating one tab.
	 */
	private static final String[] TABS = {"", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t"};
	/**
	 * Written as the namespace of the Root element by writeHead, together with VERSION as its ver
	 * attribute.
	 */
	private static final String XML_NS = "http://www.talrifen.com/platform/dataset";
	private static final String VERSION = "5000";
	
	/**
	 * Used by encode together with xmlCodec; only string-typed values pass through them.
	 */
	private PlatformCodec platformCodec = new PlatformCodec();
	private XmlCodec xmlCodec = new XmlCodec();
	/**
	 * Used three ways: as the OutputStreamWriter encoding, as the encoding attribute of the XML
	 * declaration, and as the charset passed to the converter for string and blob values.
	 */
	private String charset;
	/**
	 * Must be set before any non-null value is written, since getStringValue and getBinaryValue
	 * call it directly.
	 */
	private JavaTypeDataConverter dataConverter;
	
	private Writer out;
	/**
	 * Current indentation level. It is raised after a container tag opens and lowered before that
	 * tag closes.
	 */
	private int depth;
	
	/**
	 * Element kind written last: null before anything, Variable.class after a parameter,
	 * DataSet.class after a Dataset opening tag, ColumnHeader.class or ConstantColumnHeader.class
	 * after column definitions, and Object.class after rows.
	 */
	private Class dataClass;
	/**
	 * Holds only regular columns, in call order; constant columns are never added. It is cleared
	 * when the next dataset follows columns or rows.
	 */
	private List columnHeaders = new ArrayList();
	
	/**
	 * Constructor.
	 */
	public PlatformXmlJavaTypeDataSerializer()
	{
	}

	/**
	 * <strong>This method is not used.</strong>
	 */
	public void setProperty(String name, Object value)
	{
	}
	
	/**
	 * Called to set the charset for serialization.
	 */
	public void setCharset(String charset)
	{
		// Must be called before setOutputStream and writeHead to affect the stream encoding and
		// the declaration.
		this.charset = charset;
	}
	
	/**
	 * Called to set the <code>JavaTypeDataConverter</code> for converting Java
	 * object for serialization.
	 * @param dataConverter		Java type data converter
	 */
	public void setDataConverter(JavaTypeDataConverter dataConverter)
	{
		this.dataConverter = dataConverter;
	}

	/**
	 * Called to set output stream to write serialized data.
	 * @param out		output stream
	 */
	public void setOutputStream(OutputStream out)
		throws PlatformException
	{
		// Without a charset the writer uses the platform default encoding.
		try {
			if(this.charset == null)
				this.out = new OutputStreamWriter(out);
			else
				this.out = new OutputStreamWriter(out, this.charset);
		}
		catch(UnsupportedEncodingException e) {
            // An unknown charset name is logged and rethrown as PlatformException with the
            // original cause; every write method below reports IOException the same way.
            String contentType = "PlatformXml";
            if (log.isErrorEnabled()) {
                log.error("Could not serialize: contentType=" + contentType, e);
            }
            throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}
	
	/**
	 * Called to set output writer to write serialized data.
	 * @param out		output writer
	 */
	public void setWriter(Writer out)
		throws PlatformException
	{
		// The writer is used as given, so charset then only affects the declaration and the
		// converter calls.
		this.out = out;
	}
	
	/**
	 * Called to write head part of the Talrifen Platform Xml data.
	 */
	public void writeHead()
		throws PlatformException
	{
		try {
			// Without a charset the declaration carries no encoding attribute.
			if(this.charset == null) {
				writeString(this.out, "<?xml version=\"1.0\"?>", this.depth);
			}
			else {
				writeString(this.out, "<?xml version=\"1.0\" encoding=\"" + this.charset + "\"?>", this.depth);
			}
			
			// Root is written at depth 0 and stays open until writeTail.
			writeString(this.out, "<Root xmlns=\"" + XML_NS + "\" ver=\"" + VERSION + "\">", this.depth);
		}
        catch(IOException e) {
            String contentType = "PlatformXml";
            if (log.isErrorEnabled()) {
                log.error("Could not serialize: contentType=" + contentType, e);
            }
            throw new PlatformException("Could not serialize: contentType=" + contentType, e);
        }
	}
	
	/**
	 * Called to write tail part of the Talrifen Platform Xml data.
	 */
	public void writeTail()
		throws PlatformException
	{
		try {
			// Closes whatever is still open, based on the last element kind. After parameters,
			// depth 2 drops to 1 for </Parameters> and then to 0.
			if(this.dataClass == Variable.class){
				this.depth--;
				writeString(this.out, "</Parameters>", this.depth);
				this.depth--;
			}
			else if(this.dataClass == DataSet.class){
				writeString(this.out, "</Dataset>", this.depth);
				this.depth--;
			}
			else if(this.dataClass == ColumnHeader.class || this.dataClass == ConstantColumnHeader.class) {
				this.depth--;
				writeString(this.out, "</ColumnInfo>", this.depth);
				this.depth--;
				writeString(this.out, "</Dataset>", this.depth);
				this.depth--;
			}
			else if(this.dataClass == Object.class) {
				this.depth--;
				writeString(this.out, "</Rows>", this.depth);
				this.depth--;
				writeString(this.out, "</Dataset>", this.depth);
				this.depth--;
			}
			
			// When only the head was written, dataClass is null and Root closes at once at depth
			// 0.
			writeString(this.out, "</Root>", this.depth);
			
			// Flushes buffered characters to the target but leaves the writer open.
			this.out.flush();
		}
        catch(IOException e) {
            String contentType = "PlatformXml";
            if (log.isErrorEnabled()) {
                log.error("Could not serialize: contentType=" + contentType, e);
            }
            throw new PlatformException("Could not serialize: contentType=" + contentType, e);
        }
	}
	
	/**
	 * Called to write a variable to the data output stream.
	 */
	public void writeVariable(String name, int type, Object value)
		throws PlatformException
	{
		try {
			// Parameters opens only when nothing has been written yet. Depth goes to 1 for the tag
			// and to 2 for the entries, so later variables are added to the same block.
			if(this.dataClass == null) {
				this.depth++;
				writeString(this.out, "<Parameters>", this.depth);
				this.depth++;
			}
			
			// Binary types are written base64-encoded; all others are written as text.
			if(DataTypes.isBinary(type))
				writeBinaryVariable(name, type, value);
			else
				writeStringVariable(name, type, value);
			
			this.dataClass = Variable.class;
		}
        catch(IOException e) {
            String contentType = "PlatformXml";
            if (log.isErrorEnabled()) {
                log.error("Could not serialize: contentType=" + contentType, e);
            }
            throw new PlatformException("Could not serialize: contentType=" + contentType, e);
        }
	}
	
	/**
	 * Called to write DataSet name tag with alias to the data output stream.
	 */
	public void writeDataSet(String name)
		throws PlatformException
	{
        try {
            // The id written is the name itself.
            String alias = name;
            if (log.isDebugEnabled()) {
                log.debug("Writing DataSet: name=" + name + ", alias=" + alias);
            }

            // Closing tag of previous tag.
            if (this.dataClass == Variable.class) {
                this.depth--;
                writeString(this.out, "</Parameters>", this.depth);
            } else if (this.dataClass == DataSet.class) {
                writeString(this.out, "</Dataset>", this.depth);
            } else if (this.dataClass == ColumnHeader.class
                    || this.dataClass == ConstantColumnHeader.class) {
                // Clearing keeps the previous dataset's columns from being matched to the new
                // dataset's rows.
                columnHeaders.clear();
                this.depth--;
                writeString(this.out, "</ColumnInfo>", this.depth);
                this.depth--;
                writeString(this.out, "</Dataset>", this.depth);
            } else if (this.dataClass == Object.class) {
                columnHeaders.clear();
                this.depth--;
                writeString(this.out, "</Rows>", this.depth);
                this.depth--;
                writeString(this.out, "</Dataset>", this.depth);
            } else {
                this.depth++;
            }

            writeString(this.out, "<Dataset id=\"" + alias + "\">", this.depth);

            this.dataClass = DataSet.class;
        } catch (IOException e) {
            String contentType = "PlatformXml";
            if (log.isErrorEnabled()) {
                log.error("Could not serialize: contentType=" + contentType, e);
            }
            throw new PlatformException("Could not serialize: contentType=" + contentType, e);
        }
	}
	
	/**
     * Called to write {@link DataSet} header to the data output stream.
     */
    public void writeDataSetHeader(String name, int type, int size)
        throws PlatformException
    {
        try {
            // Only the first column after the Dataset tag opens ColumnInfo, at depth 2; columns
            // then go at depth 3.
            if(this.dataClass == DataSet.class) {
                this.depth++;
                writeString(this.out, "<ColumnInfo>", this.depth);
                this.depth++;
            }
            
            // Recorded before writing so that writeRow can later look up each cell's name and type
            // by position.
            this.columnHeaders.add(new ColumnHeader(name, type, size));
            writeDefaultColumnHeader(name, type, size);

            this.dataClass = ColumnHeader.class;
        }
        catch(IOException e) {
            String contentType = "PlatformXml";
            if (log.isErrorEnabled()) {
                log.error("Could not serialize: contentType=" + contentType, e);
            }
            throw new PlatformException("Could not serialize: contentType=" + contentType, e);
        }
    }
	
	/**
     * Called to write {@link DataSet} constant header to the data output
     * stream.
     */
    public void writeDataSetConstantHeader(String name, int type, int size, Object defaultValue)
        throws PlatformException
    {
        try {
            if (this.dataClass == DataSet.class) {
                this.depth++;
                writeString(this.out, "<ColumnInfo>", this.depth);
                this.depth++;
            }
            
            // Constant columns are not recorded, so rows carry cells only for regular columns.
            writeConstantColumnHeader(name, type, size, defaultValue);

            this.dataClass = ConstantColumnHeader.class;
        } catch (IOException e) {
            String contentType = "PlatformXml";
            if (log.isErrorEnabled()) {
                log.error("Could not serialize: contentType=" + contentType, e);
            }
            throw new PlatformException("Could not serialize: contentType=" + contentType, e);
        }
    }
	
	/**
     * Called to write {@link DataSet} row to the data output stream.
     */
    public void writeDataSetRow(Object[] values)
        throws PlatformException
    {
        try {
            // The first row after the columns closes ColumnInfo and opens Rows at the same level:
            // depth goes 3 to 2 for both tags, then back to 3 for Row.
            if (this.dataClass == ColumnHeader.class
                    || this.dataClass == ConstantColumnHeader.class) {
                this.depth--;
                writeString(this.out, "</ColumnInfo>", this.depth);
                writeString(this.out, "<Rows>", this.depth);
                this.depth++;
            }
            
            writeRow(this.columnHeaders, values);

            this.dataClass = Object.class;
        } catch (IOException e) {
            String contentType = "PlatformXml";
            if (log.isErrorEnabled()) {
                log.error("Could not serialize: contentType=" + contentType, e);
            }
            throw new PlatformException("Could not serialize: contentType=" + contentType, e);
        }
    }
	
	private void writeStringVariable(String name, int type, Object value)
		throws IOException
	{
		// The type name may be another type's name, while the value still converts by the original
		// type.
		String typeString = getDataType(type);
		String valueString = getStringValue(type, value);
		
		// calculate the string length
		int length = valueString == null ? 0 : valueString.length();

		StringBuffer sb = new StringBuffer(length + 64);
		
		sb.append("<Parameter id=\"").append(name);
		sb.append("\" type=\"").append(typeString);
		
		if(valueString == null) {
			// a null value is written as a single tag
			sb.append("\"/>");
		}
		else {
			sb.append("\">").append(valueString);
			sb.append("</Parameter>");
		}
		
		writeString(this.out, sb.toString(), this.depth);
	}
	
	private void writeBinaryVariable(String name, int type, Object value)
		throws IOException
	{
		String typeString = getDataType(type);
		// Null when the value is null or the type has no conversion case.
		byte[] bytes = getBinaryValue(type, value);
		
		if(bytes == null) {
			StringBuffer sb = new StringBuffer(64);
			
			sb.append("<Parameter id=\"").append(name);
			sb.append("\" type=\"").append(typeString);
			sb.append("\"/>");
			writeString(this.out, sb.toString(), this.depth);
		}
		else {
			// The encrypt attribute marks the element text as base64.
			String start = "<Parameter id=\"" + name + "\" type=\"" + typeString + "\" encrypt=\"base64\">";
			String end = "</Parameter>";
			
			writeBinary(this.out, bytes, start, end, this.depth);
		}
	}
	
	private void writeDefaultColumnHeader(String name, int type, int size)
		throws IOException
	{
		String typeString = getDataType(type);
		
		StringBuffer sb = new StringBuffer(64);
		sb.append("<Column id=\"").append(name);
		sb.append("\" type=\"").append(typeString);
		sb.append("\" size=\"").append(size);
		
		// Type 13 columns are declared base64 like binary ones, and getDataType names them as type
		// 12.
		if(type == 13 || DataTypes.isBinary(type))
			sb.append("\" encrypt=\"").append("base64");
		
		sb.append("\"/>");
		
		writeString(this.out, sb.toString(), this.depth);
	}

	private void writeConstantColumnHeader(String name, int type, int size, Object value)
		throws IOException
	{
		// Same text-or-base64 split as for variables.
		if(DataTypes.isBinary(type))
			writeBinaryColumnHeader(name, type, size, value);
		else
			writeStringColumnHeader(name, type, size, value);
	}
	
	private void writeStringColumnHeader(String name, int type, int size, Object value)
		throws IOException
	{
		// type 13 is written as a string constant column
		if(type == 13)
			type = 2;
		
		// After the remap, both the type name and the text conversion follow type 2.
		String typeString = getDataType(type);
		String valueString = getStringValue(type, value);

		// calculate the string length
		int length = valueString == null ? 0 : valueString.length();

		StringBuffer sb = new StringBuffer(length + 64);
		
		sb.append("<ConstColumn id=\"").append(name);
		sb.append("\" type=\"").append(typeString);
		sb.append("\" size=\"").append(size);
		// A null value drops the value attribute entirely rather than writing an empty one.
		if(valueString != null)
			sb.append("\" value=\"").append(valueString);
		sb.append("\"/>");
		
		writeString(this.out, sb.toString(), this.depth);
	}
	
	private void writeBinaryColumnHeader(String name, int type, int size, Object value)
		throws IOException
	{
		String typeString = getDataType(type);
		byte[] bytes = getBinaryValue(type, value);
		
		if(bytes == null) {
			StringBuffer sb = new StringBuffer(64);
			
			sb.append("<ConstColumn id=\"").append(name);
			sb.append("\" type=\"").append(typeString);
			sb.append("\" size=\"").append(size);
			sb.append("\"/>");
			
			writeString(this.out, sb.toString(), this.depth);
		}
		else {
			// The base64 text goes inside the value attribute, so the end string closes the quote
			// and then the element.
			String start = "<ConstColumn id=\"" + name + "\" type=\"" + typeString + "\" size=\"" + size + "\" encrypt=\"base64\" value=\"";
			String end = "\"></ConstColumn>";
			
			writeBinary(this.out, bytes, start, end, this.depth);
		}
	}
	
	private void writeRow(List columnHeaders, Object[] values)
		throws IOException
	{
		// Row is written at the current depth, and the post-increment puts the cells one level
		// deeper. At depth 3, Row is at 3, Col at 4, and the pre-decrement below writes </Row> at
		// 3 again.
		writeString(this.out, "<Row>", this.depth++);
		
		// Pairs cells with columns by position, up to the shorter of the two. With 3 columns and 2
		// values, only 2 cells are considered; extra values are ignored.
		int length = Math.min(columnHeaders.size(), values.length);
		for(int i = 0; i < length; i++) {
			// The list only ever receives ColumnHeader objects, from writeDataSetHeader.
			ColumnHeader ch = (ColumnHeader)columnHeaders.get(i);
			
			String name = ch.getName();
			int type = ch.getDataType();
			
			// In rows, type 13 is sent down the base64 path together with binary types.
			if(type == 13 || DataTypes.isBinary(type)) {
				byte[] bytes = getBinaryValue(type, values[i]);
				// null cells are not written
				if(bytes != null) {
					String start = "<Col id=\"" + name + "\">";
					String end = "</Col>";
				
					writeBinary(this.out, bytes, start, end, this.depth);
				}
			}
			else {
				String value = getStringValue(type, values[i]);
				
				// A null cell is omitted instead of written as an empty Col.
				if(value != null) {
					value = "<Col id=\"" + name + "\">" + value + "</Col>";
					writeString(this.out, value, this.depth);
				}
			}
		}
		
		writeString(this.out, "</Row>", --this.depth);
	}
	
	private String getStringValue(int type, Object value)
	{
		// Null maps to null, and callers turn that into a self-closing tag, a missing attribute or
		// a skipped cell.
		if(value == null)
			return null;
		
		String str = null;
		
		switch(type) {
		case 2:
			// Only string values are escaped through encode; the other cases produce numeric or
			// date text from TypeConverter, target type 2.
			str = dataConverter.toString(value, charset);
			str = encode(str);
			break;
		case 3:
			int n = dataConverter.toInt(value);
	        str = (String)TypeConverter.convert(new Integer(n), 2);
			break;
		case 5:
			long l = dataConverter.toLong(value);
			str = (String)TypeConverter.convert(new Long(l), 2);
			break;
		case 6:
			float f = dataConverter.toFloat(value);
			str = (String)TypeConverter.convert(new Float(f), 2);
			break;
		case 7:
			double d = dataConverter.toDouble(value);
			str = (String)TypeConverter.convert(new Double(d), 2);
			break;
		case 8:
			str = (String)TypeConverter.convert(dataConverter.toBigDecimal(value), 2);
			break;
		case 4:
			boolean b = dataConverter.toBoolean(value);
			// Booleans are written as digits, for example true becomes "1".
			str = b ? "1" : "0";
			break;
		// These three types share the date-time conversion.
		case 9:
		case 10:
		case 11:
			str = (String)TypeConverter.convert(dataConverter.toDateTime(value), 2);
			break;
		case 12:
			byte[] blob = dataConverter.toBlob(value, charset);
			str = (String)TypeConverter.convert(blob, 2);
			break;
		// Any other type yields null, so the value is written as if it were null.
		default:
			break;
		}
		
		return str;
	}
	
	private byte[] getBinaryValue(int type, Object value)
	{
		if(value == null)
			return null;
		
		byte[] bytes = null;
		
        // Same cases as getStringValue, but converting to a byte array (target type 12) for base64
        // output.
        switch (type) {
        case 2:
        	String s = dataConverter.toString(value, charset);
        	bytes = (byte[])TypeConverter.convert(s, 12);
            break;
        case 3: {
            int n = dataConverter.toInt(value);
            bytes = (byte[])TypeConverter.convert(new Integer(n), 12);
            break;
        }
        case 5: {
            long l = dataConverter.toLong(value);
            bytes = (byte[])TypeConverter.convert(new Long(l), 12);
            break;
        }
        case 6: {
            float f = dataConverter.toFloat(value);
            bytes = (byte[])TypeConverter.convert(new Float(f), 12);
            break;
        }
        case 7: {
            double d = dataConverter.toDouble(value);
            bytes = (byte[])TypeConverter.convert(new Double(d), 12);
            break;
        }
        case 8: {
            bytes = (byte[])TypeConverter.convert(dataConverter.toBigDecimal(value), 12);
            break;
        }
        case 4: {
            boolean b = dataConverter.toBoolean(value);
            // The boolean is autoboxed before conversion.
            bytes = (byte[])TypeConverter.convert(b, 12);
            break;
        }
        case 9:
        case 10:
        case 11:
            bytes = (byte[])TypeConverter.convert(dataConverter.toDateTime(value), 12);
            break;
        case 12:
            byte[] blob = dataConverter.toBlob(value, charset);
            bytes = (byte[])TypeConverter.convert(blob, 12);
            break;
        // Any other type yields null, and callers then write no value.
        default:
        	break;
		}
		
		return bytes;
	}
	
	private void writeString(Writer out, String content, int depth)
		throws IOException
	{
		// Depth 0 writes no indentation, depths 1 to 5 use the prebuilt strings, and deeper levels
		// loop.
		if(depth == 0) {
			out.write(content);
			out.write(NL);
		}
		else if(depth < TABS.length) {
			out.write(TABS[depth]);
			out.write(content);
			out.write(NL);
		}
		else {
			// For example, depth 7 writes seven single tabs.
			for(int i = 0; i < depth; i++) {
				out.write(TABS[1]);
			}
			out.write(content);
			out.write(NL);
		}
	}
	
	/**
	 * Uses the same indentation rules as writeString and puts start, encoded data and end on one
	 * line.
	 */
	private void writeBinary(Writer out, byte[] bytes, String start, String end, int depth)
		throws IOException
	{
		// option 8: encode without line breaks
		String encoded = Base64.encodeBytes(bytes, 8);

		if(depth == 0) {
			out.write(start);
			out.write(encoded);
			out.write(end);
			out.write(NL);
		}
		else if(depth < TABS.length) {
			out.write(TABS[depth]);
			out.write(start);
			out.write(encoded);
			out.write(end);
			out.write(NL);
		}
		else {
			for(int i = 0; i < depth; i++) {
				out.write(TABS[1]);
			}
			out.write(start);
			out.write(encoded);
			out.write(end);
			out.write(NL);
		}
	}

	/**
	 * For example, type 4 is labelled with type 3's name and type 7 with type 6's name.
	 */
	private String getDataType(int type)
	{
		// some types are written under the name of another type
		if(type == 4)
			return DataTypes.toStringType(3);
		else if(type == 5)
			return DataTypes.toStringType(8);
		else if(type == 7)
			return DataTypes.toStringType(6);
		else if(type == 13)
			return DataTypes.toStringType(12);
		else
			return DataTypes.toStringType(type);
	}
	
	/**
	 * Platform encoding runs first and XML escaping last, so anything the first step emits is
	 * escaped before it goes into the markup. A null input passes through unchanged.
	 */
	private String encode(String content)
	{
		if(content == null)
			return content;
		
		return xmlCodec.encode(platformCodec.encode(content));
	}

}
