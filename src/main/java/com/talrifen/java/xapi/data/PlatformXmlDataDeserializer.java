/*
 * Parses the platform's XML data format as a SAX handler, filling either a PlatformData container
 * with variables and datasets or a single DataSet supplied by the caller. readData reads the
 * stream up to the first '>' to find a declared encoding. It then replays that header in front of
 * the rest of the stream and hands both to a SAX parser, with this object as the handler.
 * startElement and endElement dispatch on tag names to handlers that share mutable per-instance
 * state: the current index, variable, dataset, row type, column name and a text buffer. Text is
 * collected only while inside a variable or cell element, so one instance serves one parse at a
 * time.
 */
package com.talrifen.java.xapi.data;

import com.talrifen.java.xapi.data.util.TypeConverter;
import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.PlatformUtils;
import com.talrifen.java.xapi.tx.impl.Base64;
import com.talrifen.java.xapi.util.PlatformGlobals;
import com.talrifen.java.xapi.util.SequenceReader;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class PlatformXmlDataDeserializer extends DefaultHandler
{
	private Log log;
	/**
	 * Global property key; the value "threadlocal" makes getSAXParser reuse one parser per thread,
	 * while any other value builds a fresh parser for every read.
	 */
	private static final String PARSER_FACTORY_KEY  = "platform.tx.DataDeserializer.platformxml.parserfactory";
	/**
	 * Prefix and suffix of the temporary files that receive decoded type 13 cell values.
	 */
	private static final String PREFIX_FILE         = "xapi_";
	private static final String SUFFIX_FILE         = ".tmp";
	/**
	 * Parser states kept in index; characters buffers text only in the VARIABLE, DATA_CELL and
	 * SAVED_DATA_CELL states.
	 */
	static final int            INDEX_UNDEFINED     = 0;
	static final int            INDEX_VARIABLE      = 1;
	static final int            INDEX_DATA_ROW      = 2;
	static final int            INDEX_DATA_CELL     = 3;
	static final int            INDEX_SAVED_DATA_ROW = 4;
	static final int            INDEX_SAVED_DATA_CELL = 5;
	/**
	 * Static and shared by all instances; created lazily in getSAXParserFromThreadLocal and holds
	 * one parser per thread.
	 */
	private static ThreadLocal  parserThreadLocal;
	/**
	 * Snapshot of the empty-to-null system property, taken by init at the start of each readData
	 * call.
	 */
	private boolean             isEmptyToNull;
	private int                 index;
    /**
     * Target container; null when reading into a lone DataSet, which makes Parameter elements be
     * skipped and keeps ds pointing at the caller's dataset.
     */
    private PlatformData        data;
	private Variable            var;
	private DataSet             ds;
    /**
     * Original flags of the current dataset, saved by startDataSet and restored by endDataSet
     * after loading runs with them switched off.
     */
    private boolean             isStoreDataChanges;
    private boolean             isCheckingSetterDataIndex;
	/**
	 * The type attribute of the open Row element, consumed in endDataSetRow.
	 */
	private String              rowType;
	private String              columnName;

	/**
	 * Accumulates element text, because SAX may deliver one element's text across several
	 * characters calls; cleared after each variable and each cell.
	 */
	private StringBuffer        value;
	
	public PlatformXmlDataDeserializer()
	{
		log = LogFactory.getLog(PlatformXmlDataDeserializer.class);
		value = new StringBuffer();
	}

	/**
	 * Fills the given PlatformData; any IOException while peeking the header or reading is logged
	 * and rethrown as PlatformException.
	 */
	public void readData(Reader reader, PlatformData data)
		throws PlatformException
	{
		if(log.isDebugEnabled()) {
			log.debug("Reading data: this="+this);
		}

		setData(data);
		
		init();
		
		try {
			char[] header = readHeader(reader);
			String encoding = findEncoding(header);
			// The header characters have already been consumed from reader, so they are chained
			// back in front of it; without this the parser would miss the document's start.
			SequenceReader seqReader = new SequenceReader(new CharArrayReader(header), reader);
			InputSource in = new InputSource(seqReader);
			// Left unset when the header declares no encoding.
			if(encoding != null) {
				in.setEncoding(encoding);
			}
			read(in);
		}
		catch(IOException e) {
			String contentType = "PlatformXml";
			if(log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType="+contentType,e);
			}
			throw new PlatformException("Could not deserialize: contentType="+contentType,e);
		}
	}

	/**
	 * Clears data so that Parameter elements are ignored and the Dataset element fills ds instead
	 * of creating a new dataset; the Dataset id attribute is not used in this mode.
	 */
	public void readData(Reader reader, DataSet ds)
		throws PlatformException
	{
		if(log.isDebugEnabled()) {
			log.debug("Reading data: this="+this);
		}

		setData(null);
		setCurrentDataSet(ds);
		
		init();
		
		try {
			char[] header = readHeader(reader);
			String encoding = findEncoding(header);
			SequenceReader seqReader = new SequenceReader(new CharArrayReader(header), reader);
			InputSource in = new InputSource(seqReader);
			if(encoding != null) {
				in.setEncoding(encoding);
			}
			read(in);
		}
		catch(IOException e) {
			String contentType = "PlatformXml";
			if(log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType="+contentType,e);
			}
			throw new PlatformException("Could not deserialize: contentType="+contentType,e);
		}
	}
	
	int getCurrentIndex()
	{
		return index;
	}
	
	void setCurrentIndex(int index)
	{
		this.index = index;
	}
	
	Variable getCurrentVariable()
	{
		return var;
	}
	
	void setCurrentVariable(Variable var)
	{
		this.var = var;
	}
	
	DataSet getCurrentDataSet()
	{
		return ds;
	}
	
	void setCurrentDataSet(DataSet ds)
	{
		this.ds = ds;
	}
	
	String getCurrentRowType()
	{
		return rowType;
	}

	void setCurrentRowType(String rowType)
	{
		this.rowType = rowType;
	}

	String getCurrentColumnName()
	{
		return columnName;
	}
	
	void setCurrentColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	String getCurrentValue()
	{
		return value.toString();
	}

	void addCurrentValue(char[] ch, int start, int length)
	{
		value.append(ch, start, length);
	}

	void clearCurrentValue()
	{
		value.setLength(0);
	}

	PlatformData getData()
	{
		return data;
	}

	void setData(PlatformData data)
	{
		this.data = data;
	}

	/**
	 * The features are set on every call because the parser may be reused from the thread-local.
	 * They reject DOCTYPE declarations and turn off loading of external DTDs and external general
	 * and parameter entities. Each failure type is logged and wrapped in PlatformException.
	 */
	void read(InputSource in)
		throws PlatformException
	{
		try {
			SAXParser parser = getSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(in, this);
		}
		catch(ParserConfigurationException e) {
			String contentType = "PlatformXml";
			if(log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType="+contentType,e);
			}
			throw new PlatformException("Could not deserialize: contentType="+contentType,e);
		} catch(SAXException e) {
			String contentType = "PlatformXml";
			if(log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType="+contentType,e);
			}
			throw new PlatformException("Could not deserialize: contentType="+contentType,e);
		}
		catch(IOException e) {
			String contentType = "PlatformXml";
			if(log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType="+contentType,e);
			}
			throw new PlatformException("Could not deserialize: contentType="+contentType,e);
		}
	}
	
	/**
	 * Reads one character at a time up to and including the first '>' or the end of the stream;
	 * for a document that opens with an XML declaration, this captures the whole declaration.
	 */
	private char[] readHeader(Reader reader)
		throws IOException
	{
		CharArrayWriter writer = new CharArrayWriter();
		int c;
		do {
			c = reader.read();
			writer.write(c);
		}
		while(c != -1 && c != '>');
		writer.close();
		
		return writer.toCharArray();
	}

	private String findEncoding(char[] header)
	{
		return findEncoding(new String(header));
	}
	
	/**
	 * Finds the first "encoding", then the next '=', then a double-quoted value. For example, with
	 * encoding="UTF-8" the quotes bound "UTF-8", which is trimmed and returned. A single-quoted,
	 * blank or missing value yields null.
	 */
	private String findEncoding(String header)
	{
		int off = header.indexOf("encoding");
		if(off != -1) {
			off = header.indexOf('=', off + 8);
			if(off != -1) {
				off = header.indexOf('"', off + 1);
				if(off != -1) {
					int end = header.indexOf('"', off + 1);
					if(end != -1) {
						String encoding = header.substring(off + 1, end).trim();
						if(encoding.length() > 0) {
							return encoding;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Dispatches on the raw qualified name. Rows, ColumnInfo, Parameters and Root need no setup at
	 * start; their end handlers only reset the index.
	 */
	public void startElement(String uri, String eltName, String rawName, Attributes attrs)
		throws SAXException
	{
        if("Col".equals(rawName)) { // data_cell
			startDataSetCell(attrs);
		} else if("Row".equals(rawName)) { // data_row
			startDataSetRow(attrs);
        } else if("OrgRow".equals(rawName)) { // saved_data_row
            startDataSetSavedRow(attrs);
		} else if("Column".equals(rawName)) { // dataset_default_column
			startDataSetDefaultColumn(attrs);
		} else if("Parameter".equals(rawName)) { // variable
			startVariable(attrs);
		} else if("ConstColumn".equals(rawName)) { // dataset_constant_column
			startDataSetConstantColumn(attrs);
		} else if("Rows".equals(rawName)) { // data_row_list
		} else if("ColumnInfo".equals(rawName)) { // dataset_column_list
		} else if("Dataset".equals(rawName)) { // dataset
			startDataSet(attrs);
		} else if("Parameters".equals(rawName)) { // variable_list
		} else if("Root".equals(rawName)) { // data
		}
	}
	
	public void endElement(String uri, String eltName, String rawName)
		throws SAXException
	{
		if("Col".equals(rawName)) { // data_cell
			endDataSetCell();
		} else if("Row".equals(rawName)) { // data_row
			endDataSetRow();
		} else if("OrgRow".equals(rawName)) { // saved_data_row
			endDataSetSavedRow();
		} else if("Column".equals(rawName)) { // dataset_default_column
			endDataSetDefaultColumn();
		} else if("Parameter".equals(rawName)) { // variable
			endVariable();
		} else if("ConstColumn".equals(rawName)) { // dataset_constant_column
			endDataSetConstantColumn();
		} else if("Rows".equals(rawName)) { // data_row_list
			endDataSetRowList();
		} else if("ColumnInfo".equals(rawName)) { // dataset_column_list
			endDataSetColumnList();
		} else if("Dataset".equals(rawName)) { // dataset
			endDataSet();
		} else if("Parameters".equals(rawName)) { // variable_list
			endVariableList();
		} else if("Root".equals(rawName)) { // data
			endData();
		}
	}
	
	/**
	 * Text seen in any other state, such as whitespace between Row elements, is dropped.
	 */
	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		int idx = getCurrentIndex();
		if(idx == INDEX_VARIABLE || idx == INDEX_DATA_CELL || idx == INDEX_SAVED_DATA_CELL) {
			addCurrentValue(ch, start, length);
		}
	}
	
	void endData()
	{
		setCurrentIndex(INDEX_UNDEFINED);
	}

	void endVariableList()
	{
		setCurrentIndex(INDEX_UNDEFINED);
	}

	/**
	 * Does nothing without a PlatformData, so the index is not switched to VARIABLE and the
	 * element's text is never buffered.
	 */
	void startVariable(Attributes attrs)
	{
		if(getData() == null) {
			return;
		}
		
		String id = attrs.getValue("id");
		String typeText = attrs.getValue("type");
		// "binary" maps to type 12
		int type = ("binary".equals(typeText)) ? 12 : DataTypes.toIntType(typeText);
		setCurrentVariable(new Variable(id, type));
		setCurrentIndex(INDEX_VARIABLE);
	}

	/**
	 * The value is set only when isNull rejects it; the variable is added in either case and then
	 * keeps the value it was constructed with.
	 */
	void endVariable()
	{
		if(getData() == null) {
			return;
		}
		
		Variable var = getCurrentVariable();

		int type = var.getType();
		String value = getCurrentValue();
		if(!isNull(value, type)) {
			var.set(value);
		}
		
		getData().addVariable(var);

		if(log.isDebugEnabled()) {
			log.debug(StringUtils.normalizeSpace("Adding Variable: " + var));
		}
		
		setCurrentVariable(null);
		clearCurrentValue();
		
		setCurrentIndex(INDEX_UNDEFINED);
	}

	/**
	 * In DataSet mode the caller's dataset is reused; otherwise a new one is created from the id
	 * attribute. Change storing and setter index checking are switched off while rows load, and
	 * their prior state is kept in fields for endDataSet.
	 */
	void startDataSet(Attributes attrs)
	{
        DataSet ds = null;
		if(getData() == null) {
			ds = getCurrentDataSet();
		}
        else {
    		String id = attrs.getValue("id");
    		ds = new DataSet(id);
    		setCurrentDataSet(ds);
        }
		
        isStoreDataChanges = ds.isStoreDataChanges();
        isCheckingSetterDataIndex = ds.isCheckingSetterDataIndex();
        
        if(isStoreDataChanges) {
    		ds.stopStoreDataChanges();
        }
        if(isCheckingSetterDataIndex) {
        	ds.setCheckingSetterDataIndex(false);
        }
	}
	
	/**
	 * Turns back on only those flags that startDataSet found on. The dataset is added and cleared
	 * only when a PlatformData exists, so in DataSet mode the caller's dataset stays current.
	 */
	void endDataSet()
	{
		DataSet ds = getCurrentDataSet();

		if(isStoreDataChanges) {
    		ds.startStoreDataChanges(true);
        }
        if(isCheckingSetterDataIndex) {
        	ds.setCheckingSetterDataIndex(true);
        }
		
		if(getData() != null) {
			getData().addDataSet(ds);
			setCurrentDataSet(null);
		}

		if(log.isDebugEnabled()) {
			log.debug("Adding DataSet: " + ds);
		}
		
		setCurrentIndex(INDEX_UNDEFINED);
	}

	void endDataSetColumnList()
	{
		setCurrentIndex(INDEX_UNDEFINED);
	}

	/**
	 * A column id that is already present is skipped, so a repeated definition never replaces the
	 * first. The size text goes through StringUtils.toInt with the type's default size as the
	 * fallback.
	 */
	void startDataSetDefaultColumn(Attributes attrs)
	{
		DataSet ds = getCurrentDataSet();
		
		String id = attrs.getValue("id");
		if(ds.containsColumn(id)) {
			return;
		}
		
		String typeText = attrs.getValue("type");
		String sizeText = attrs.getValue("size");
		// "binary" maps to type 12
		int type = ("binary".equals(typeText)) ? 12 : DataTypes.toIntType(typeText);
		ds.addColumn(id, type, com.talrifen.java.xapi.util.StringUtils.toInt(sizeText, DataTypes.getDefaultSize(type)));
	}

	void endDataSetDefaultColumn()
	{
		setCurrentIndex(INDEX_UNDEFINED);
	}

	/**
	 * The constant value is converted once, when the column is defined: Base64-decoded for binary
	 * types and passed through TypeConverter for all others.
	 */
	void startDataSetConstantColumn(Attributes attrs)
	{
		DataSet ds = getCurrentDataSet();

		String id = attrs.getValue("id");
		if(ds.containsColumn(id)) {
			return;
		}

		String typeText = attrs.getValue("type");
		String sizeText = attrs.getValue("size");
		String valueText = attrs.getValue("value");

		// "binary" maps to type 12
		int type = ("binary".equals(typeText)) ? 12 : DataTypes.toIntType(typeText);

		ds.addConstantColumn(id, type, com.talrifen.java.xapi.util.StringUtils.toInt(sizeText, DataTypes.getDefaultSize(type)), DataTypes.isBinary(type) ? Base64.decode(valueText) : TypeConverter.convert(valueText,type));
	}

	void endDataSetConstantColumn()
	{
		setCurrentIndex(INDEX_UNDEFINED);
	}
	
	void endDataSetRowList()
	{
		setCurrentIndex(INDEX_UNDEFINED);
	}
	
	/**
	 * newRow appends a row; later cells and the row type all target the last index, getRowCount()
	 * - 1.
	 */
	void startDataSetRow(Attributes attrs)
	{
		DataSet ds = getCurrentDataSet();

		setCurrentRowType(attrs.getValue("type"));
		ds.newRow();

		setCurrentIndex(INDEX_DATA_ROW);
	}
	
	/**
	 * Example: after the third Row, getRowCount() is 3, so row 2 receives the type. A missing or
	 * unrecognised type attribute yields a normal row.
	 */
	void endDataSetRow()
	{
		DataSet ds = getCurrentDataSet();
		String type = getCurrentRowType();

		// row types: 0 normal, 1 insert, 2 update, 3 delete
		if("insert".equals(type)) {
			ds.setRowType(ds.getRowCount() - 1 , DataSet.ROW_TYPE_INSERTED);
		} else if("update".equals(type)) {
			ds.setRowType(ds.getRowCount() - 1 , DataSet.ROW_TYPE_UPDATED);
		} else if("delete".equals(type)) {
			ds.setRowType(ds.getRowCount() - 1 , DataSet.ROW_TYPE_DELETED);
		} else {
			ds.setRowType(ds.getRowCount() - 1 , DataSet.ROW_TYPE_NORMAL);
		}
		setCurrentIndex(INDEX_UNDEFINED);
	}
	
    /**
     * OrgRow elements appear inside a Row; this state redirects the following Col values into
     * saved data for that row.
     */
    void startDataSetSavedRow(Attributes attrs)
    {
        setCurrentIndex(INDEX_SAVED_DATA_ROW);
    }

    /**
     * Goes back to DATA_ROW so that any later Col elements fill the current row. If the OrgRow
     * held no cells and columns exist, storing null in column 0 still gives the row a saved-data
     * record.
     */
    void endDataSetSavedRow()
    {
        setCurrentIndex(INDEX_DATA_ROW);

        DataSet ds = getCurrentDataSet();
        int rowIndex = ds.getRowCount() - 1;
        if(!ds.hasSavedRow(rowIndex) && ds.getColumnCount() > 0) {
            ds.setSavedData(rowIndex, 0, null);
        }
    }

	/**
	 * The same Col element writes either current or saved data, depending on whether it sits in a
	 * Row or an OrgRow; in any other state the index is left unchanged.
	 */
	void startDataSetCell(Attributes attrs)
	{
		setCurrentColumnName(attrs.getValue("id"));
		
        if(getCurrentIndex() == INDEX_DATA_ROW) {
			setCurrentIndex(INDEX_DATA_CELL);
        } else if(getCurrentIndex() == INDEX_SAVED_DATA_ROW) {
			setCurrentIndex(INDEX_SAVED_DATA_CELL);
        }
	}
	
	/**
	 * The column's declared type decides decoding. For type 13, a temporary file is created even
	 * when the value counts as null, so the cell then holds the path of an empty file. Each branch
	 * returns the index to its enclosing row state.
	 */
	void endDataSetCell() throws SAXException
	{
        int idx = getCurrentIndex();
		DataSet ds = getCurrentDataSet();
		String columnName = getCurrentColumnName();
		String value = getCurrentValue();

		int type = ds.getColumn(columnName).getDataType();

        boolean isNull = isNull(value, type);
        
        if(idx == INDEX_DATA_CELL) {
            // type 13: value is stored in a temporary file
            if(type == 13) {
                try {
                    File file = PlatformUtils.createTempFile(PREFIX_FILE, SUFFIX_FILE);
                    if(!isNull) {
                        writeValueToFile(Base64.decode(value), file);
                    }
                    
                    ds.set(ds.getRowCount() - 1, columnName, file.getAbsolutePath());
                } catch(IOException e) {
                    int row = ds.getRowCount() - 1;
                    if(log.isErrorEnabled()) {
                        try {
                            // The column name is URL-encoded before it is logged.
                            log.error("Could not save: rowIndex=" + row + ", columnName=" + URLEncoder.encode(columnName, "UTF-8"), e);
                        } catch (UnsupportedEncodingException ue) {
                            log.error("endDataSetCell: UnsupportedEncodingException");
                        }
                    }
                    throw new SAXException(e);
                }
            } else {
                // A value treated as null is never set, leaving the cell as newRow created it.
                if (!isNull) {
                    if (DataTypes.isBinary(type)) {
                        ds.set(ds.getRowCount() - 1, columnName, Base64.decode(value));
                    } else {
                        ds.set(ds.getRowCount() - 1, columnName, value);
                    }
                }
            }
            
            setCurrentIndex(INDEX_DATA_ROW);
        } else if(idx == INDEX_SAVED_DATA_CELL) {
            // type 13: value is stored in a temporary file
            if(type == 13) {
                try {
                    File file = PlatformUtils.createTempFile(PREFIX_FILE, SUFFIX_FILE);
                    if(!isNull) {
                        writeValueToFile(Base64.decode(value), file);
                    }
                    
                    ds.setSavedData(ds.getRowCount() - 1, columnName, file.getAbsolutePath());
                } catch(IOException e) {
                    int row = ds.getRowCount() - 1;
                    if(log.isErrorEnabled()) {
                        try {
                            log.error("Could not save: rowIndex=" + row + ", columnName=" + URLEncoder.encode(columnName, "UTF-8"), e);
                        } catch (UnsupportedEncodingException ue) {
                            log.error("endDataSetCell: UnsupportedEncodingException");
                        }
                    }
                    throw new SAXException(e);
                }
            } else {
                if (!isNull) {
                    if (DataTypes.isBinary(type)) {
                        ds.setSavedData(ds.getRowCount() - 1, columnName, Base64.decode(value));
                    } else {
                        ds.setSavedData(ds.getRowCount() - 1, columnName, value);
                    }
                }
            }
            
            setCurrentIndex(INDEX_SAVED_DATA_ROW);
        }
		setCurrentColumnName(null);
		clearCurrentValue();
	}
	
	/**
	 * The stream is closed in finally, so a failed write does not leave the file handle open.
	 */
	void writeValueToFile(byte[] bytes, File file)
	    throws IOException
	{
	    FileOutputStream out = new FileOutputStream(file);
	    try {
	        out.write(bytes);
	    }
	    finally {
	        out.close();
	    }
	    
        if(log.isDebugEnabled()) {
            log.debug("Saving data to file: file=" + file);
        }
	}
	
	/**
	 * Example: with the property "true", type 2 and "" returns true; "" with any other type
	 * returns false, so for a binary column it goes on to Base64 decoding.
	 */
	private boolean isNull(String value, int type)
	{
		// only string values (type 2) are treated as null when empty
		if(isEmptyToNull() && type == 2 && "".equals(value)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs at the start of each readData, so a changed system property takes effect on the next
	 * read.
	 */
	private void init()
	{
		isEmptyToNull = getEmptyToNull();

		if (log.isDebugEnabled()) {
			log.debug("init: isEmptyToNull=" + isEmptyToNull);
		}
	}

	private boolean isEmptyToNull()
	{
		return isEmptyToNull;
	}
	
	private boolean getEmptyToNull()
	{
		return "true".equals(System.getProperty("xapi.deserializer.data.emptytonull"));
	}
	
	private SAXParser getSAXParser()
		throws FactoryConfigurationError, ParserConfigurationException, SAXException
	{
		if("threadlocal".equals(PlatformGlobals.getStringProperty(PARSER_FACTORY_KEY))) {
			return getSAXParserFromThreadLocal();
		} else {
			return createSAXParser();
		}
	}

	private SAXParser createSAXParser()
		throws FactoryConfigurationError, ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newSAXParser();
	}
	
	/**
	 * The first call on a thread creates a namespace-aware parser and stores it; later calls on
	 * the same thread get that same instance back.
	 */
	private SAXParser getSAXParserFromThreadLocal()
		throws FactoryConfigurationError, ParserConfigurationException, SAXException
	{
		if(parserThreadLocal == null) {
			parserThreadLocal = new ThreadLocal();
		}
		
		SAXParser parser = (SAXParser)parserThreadLocal.get();
		if(log.isDebugEnabled()) {
			log.debug("Getting SAXParser: thread="+Thread.currentThread().getName()+", parser="+parser);
		}
		
		if(parser == null) {
			parser = createSAXParser();
			parserThreadLocal.set(parser);
		}
		
		return parser;
	}
}
