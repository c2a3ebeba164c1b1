/*
 * Turns a platform XML document into a PlatformData object by running a SAX parse with this object
 * as the handler. Both readData overloads read the text up to the first '>' to find a declared
 * encoding, put that header back in front of the rest of the input, and hand the result to read().
 * The element callbacks then build variables from Parameter elements and data sets from Dataset,
 * ColumnInfo, Rows, Row, OrgRow and Col elements. One integer state, index, tells characters()
 * whether to collect text and tells endDataSetCell() whether a cell goes into current or saved row
 * data. The parse state lives in instance fields that each read overwrites as it goes.
 */
package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.ConstantColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.DataTypes;
import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.data.util.TypeConverter;
import com.talrifen.java.xapi.tx.DataDeserializer;
import com.talrifen.java.xapi.tx.DataTypeChanger;
import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.PlatformUtils;
import com.talrifen.java.xapi.util.PlatformGlobals;
import com.talrifen.java.xapi.util.SequenceReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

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

public class PlatformXmlDataDeserializer extends DefaultHandler implements DataDeserializer
{
    private Log log = LogFactory.getLog(PlatformXmlDataDeserializer.class);

    private static final boolean REMOVE_ENCODING_TAG = false;
    
    /**
     * Global property key; when PlatformGlobals returns "threadlocal" for it, getSAXParser reuses
     * one parser per thread instead of building a new one for each read.
     */
    private static final String PARSER_FACTORY_KEY = "platform.tx.DataDeserializer.platformxml.parserfactory";
    /**
     * Prefix and suffix for the temporary files that endDataSetCell creates for cells whose column
     * has type code 13.
     */
    private static final String PREFIX_FILE = "xapi_";
    private static final String SUFFIX_FILE = ".tmp";

    /**
     * Parse states held in index: Parameter sets 1, Row sets 2 and OrgRow sets 4. Col moves 2 to 3
     * and 4 to 5, and endDataSetCell moves it back. The closing tags of the list elements reset it
     * to 0.
     */
    protected static final int INDEX_UNDEFINED = 0;
    protected static final int INDEX_VARIABLE = 1;
    protected static final int INDEX_DATA_ROW = 2;
    protected static final int INDEX_DATA_CELL = 3;
    protected static final int INDEX_SAVED_DATA_ROW = 4;
    protected static final int INDEX_SAVED_DATA_CELL = 5;
    
    /**
     * Static, so every instance shares it; getSAXParserFromThreadLocal creates it on first use.
     */
    private static ThreadLocal parserThreadLocal;

    /**
     * Filled by setProperty; getEmptyToNull reads it once per read through init().
     */
    private Map properties;
    /**
     * Cached by init() at the start of each readData, so it keeps one value for the whole parse.
     */
    private boolean isEmptyToNull;

    /**
     * Current parse state, one of the INDEX_ constants.
     */
    private int index;
    private PlatformData data;
    private Variable var;
    private DataSet ds;
    /**
     * Column types as they were before the DataTypeChanger was applied. They are captured when
     * Rows opens and indexed by column position.
     */
    private int[] dataTypes;
    /**
     * These two flags keep the data set's own settings from before startDataSet switched them off,
     * so endDataSet can turn them back on.
     */
    private boolean isStoreDataChanges;
    private boolean isCheckingSetterDataIndex;
    /**
     * The type attribute of the open Row; endDataSetRow maps it to a row type.
     */
    private String rowType;
    private String columnName;
    /**
     * Collects element text across characters() calls, because SAX may split one text node into
     * several chunks; each end-of-value method clears it.
     */
    private StringBuffer value = new StringBuffer();
    /**
     * Set from an empty="true" attribute, and only when emptyToNull is on; isNull treats it as
     * null regardless of the text.
     */
    private boolean isEmpty;
    private DataTypeChanger dataTypeChanger;



    private Object getProperty(String name)
    {
        // Returns null both when no property was ever set and when this name is absent.
        return properties == null ? null : properties.get(name);
    }

    public void setProperty(String name, Object value)
    {
        // The map is created lazily, and a later put under the same name replaces the earlier
        // value.
        if (properties == null)
        {
            properties = new HashMap();
        }

        properties.put(name, value);
    }

    public PlatformData readData(InputStream in, DataTypeChanger converter, String charset) throws PlatformException
    {
        // The charset is URL-encoded only for this debug message; UTF-8 is a charset every JVM
        // supports, so the catch is not expected to run.
        if (log.isDebugEnabled())
        {
            try
            {
                log.debug("Reading data: this=" + this + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
            }
            catch (UnsupportedEncodingException e)
            {
                log.debug("UnsupportedEncodingException");
            }
        }

        // Must run before parsing, because isNull and the wrapping below depend on the emptyToNull
        // flag it caches.
        init();

        try
        {
            // Reads from the caller's stream, so these bytes are gone from it; the
            // SequenceInputStream below feeds them back ahead of the body.
            byte[] header = readHeader(in);
            // The header is decoded with the platform default charset, which is enough to find an
            // ASCII declaration. A declared encoding wins over the charset argument, and with
            // neither the XML default, UTF-8, is used.
            String encoding = findEncoding(header);
            if (encoding == null)
            {
                encoding = charset == null ? "UTF-8" : charset;
            }

            InputStream bin = in;
            // Only the body passes through EmptyElementInputStream. The header bytes were already
            // read and are not filtered.
            if (isEmptyToNull())
            {
                bin = new BufferedInputStream(new EmptyElementInputStream(in));
            }

            // The parser sees the header bytes first and then the rest of the stream, which
            // together form the complete document.
            SequenceInputStream sin = new SequenceInputStream(new ByteArrayInputStream(header), bin);

            // Decoding happens in this InputStreamReader with the chosen encoding. An unknown
            // encoding name makes the constructor throw UnsupportedEncodingException, an
            // IOException that the catch below reports.
            InputStreamReader reader = new InputStreamReader(sin, encoding);
            InputSource source = new InputSource(reader);

            source.setEncoding(encoding);

            return read(source, converter);
        }
        catch (IOException ex)
        {
            String contentType = "PlatformXml";
            if (log.isErrorEnabled())
            {
                log.error("Could not deserialize: contentType=" + contentType, ex);
            }
            throw new PlatformException("Could not deserialize: contentType=" + contentType, ex);
        }
    }

    /**
     * The characters are already decoded, so any encoding found only goes onto the InputSource.
     * Unlike the stream overload there is no UTF-8 fallback, so the encoding may stay null.
     */
    public PlatformData readData(Reader in, DataTypeChanger converter, String charset) throws PlatformException
    {
        if (log.isDebugEnabled())
        {
            try
            {
                log.debug("Reading data: this=" + this + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
            }
            catch (UnsupportedEncodingException e)
            {
                log.debug("UnsupportedEncodingException");
            }
        }

        init();

        Reader bodyReader = null;
        Reader sequenceReader = null;
        
        try
        {
            char[] header = readHeader(in);
            String encoding = findEncoding(header);
            
            // When emptyToNull is on, the body reader is wrapped in EmptyElementReader and then
            // buffered; otherwise the caller's Reader is used as it is.
            bodyReader = in;
            if (isEmptyToNull())
            {
                bodyReader = new EmptyElementReader(in);
                bodyReader = new BufferedReader(bodyReader);
            }
            
            // The header characters taken by readHeader are placed ahead of the body reader, so
            // the parser receives the whole text.
            sequenceReader = new SequenceReader(new CharArrayReader(header), bodyReader);
            
            InputSource source = new InputSource(sequenceReader);

            if (encoding == null)
            {
                source.setEncoding(charset);
            }
            else 
            {
                source.setEncoding(encoding);
            }
            
            return read(source, converter);
        }
        catch (IOException ex)
        {
            String contentType = "PlatformXml";
            if (log.isErrorEnabled())
            {
                log.error("Could not deserialize: contentType=" + contentType, ex);
            }
            throw new PlatformException("Could not deserialize: contentType=" + contentType, ex);
        }
        finally
        {
            // When no wrapping was added, bodyReader is the caller's Reader itself, so it is closed
            // here on every path, including failure.
            try
            {
                // The sequence reader is closed first, then the body reader.
                if(sequenceReader != null) sequenceReader.close();
                if(bodyReader != null) bodyReader.close();
            }
            catch (IOException e)
            {
                // A failure to close is printed to standard output rather than logged, and it does
                // not replace the result or the exception already on its way out.
                System.out.println(e.getMessage());
            }
        }
    }

    protected int getCurrentIndex()
    {
        return index;
    }

    protected void setCurrentIndex(int index)
    {
        this.index = index;
    }

    protected Variable getCurrentVariable()
    {
        return var;
    }

    protected void setCurrentVariable(Variable var)
    {
        this.var = var;
    }

    protected DataSet getCurrentDataSet()
    {
        return ds;
    }

    protected void setCurrentDataSet(DataSet ds)
    {
        this.ds = ds;
    }

    protected int[] getCurrentDataTypes()
    {
        return dataTypes;
    }

    protected void setCurrentDataTypes(int[] dataTypes)
    {
        this.dataTypes = dataTypes;
    }

    protected String getCurrentRowType()
    {
        return rowType;
    }

    protected void setCurrentRowType(String rowType)
    {
        this.rowType = rowType;
    }

    protected String getCurrentColumnName()
    {
        return columnName;
    }

    protected void setCurrentColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    protected boolean getCurrentIsEmpty()
    {
        return isEmpty;
    }

    protected void setCurrentIsEmpty(boolean isEmpty)
    {
        this.isEmpty = isEmpty;
    }

    protected String getCurrentValue()
    {
        return value.toString();
    }

    protected void addCurrentValue(char[] chars, int offset, int length)
    {
        value.append(chars, offset, length);
    }

    protected void clearCurrentValue()
    {
        value.setLength(0);
    }

    protected PlatformData getData()
    {
        return data;
    }

    protected void setData(PlatformData data)
    {
        this.data = data;
    }

    protected DataTypeChanger getDataTypeChanger()
    {
        return dataTypeChanger;
    }

    protected void setDataTypeChanger(DataTypeChanger dataTypeChanger)
    {
        this.dataTypeChanger = dataTypeChanger;
    }

    /**
     * The changer is stored before parsing because startDataSetRowList reads it through
     * getDataTypeChanger when a Rows element opens.
     */
    protected PlatformData read(InputSource source, DataTypeChanger dataTypeChanger) throws PlatformException
    {
        try
        {
            setDataTypeChanger(dataTypeChanger);

            SAXParser parser = getSAXParser();
            
            XMLReader reader = parser.getXMLReader();
            
            // These features are set again on every call, including on a cached thread-local
            // parser. A DOCTYPE declaration makes the parse fail with SAXException, and external
            // DTDs and entities are not loaded.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            
            // The parse drives startElement, endElement and characters on this object; getData
            // then returns the PlatformData that startData created when Root opened.
            parser.parse(source, this);

            return getData();
        }
        catch (ParserConfigurationException ex)
        {
            String contentType = "PlatformXml";
            if (log.isErrorEnabled())
            {
                log.error("Could not deserialize: contentType=" + contentType, ex);
            }
            throw new PlatformException("Could not deserialize: contentType=" + contentType, ex);
        }
        catch (SAXException ex)
        {
            String contentType = "PlatformXml";
            if (log.isErrorEnabled())
            {
                log.error("Could not deserialize: contentType=" + contentType, ex);
            }
            throw new PlatformException("Could not deserialize: contentType=" + contentType, ex);
        }
        catch (IOException ex)
        {
            String contentType = "PlatformXml";
            if (log.isErrorEnabled())
            {
                log.error("Could not deserialize: contentType=" + contentType, ex);
            }
            throw new PlatformException("Could not deserialize: contentType=" + contentType, ex);
        }
    }

    /**
     * Reads one byte at a time so that nothing beyond the first '>' is consumed. For the input
     * <?xml version="1.0" encoding="ISO-8859-1"?><Root> it returns the bytes up to and including
     * "?>".
     */
    private byte[] readHeader(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int b;
        do
        {
            b = in.read();
            out.write(b);
        }
        while (b != -1 && b != '>');

        out.close();

        return out.toByteArray();
    }

    /**
     * The character version of the byte readHeader, with the same stop rule: it stops after the
     * first '>' or at end of input.
     */
    private char[] readHeader(Reader reader) throws IOException
    {
        CharArrayWriter writer = new CharArrayWriter();

        int c;
        do
        {
            c = reader.read();
            writer.write(c);
        }
        while (c != -1 && c != '>');

        writer.close();

        return writer.toCharArray();
    }

    /**
     * Turns the bytes into a String so that one search serves both the byte and the character
     * headers.
     */
    private String findEncoding(byte[] bytes)
    {
        return findEncoding(new String(bytes));
    }

    private String findEncoding(char[] chars)
    {
        return findEncoding(new String(chars));
    }

    /**
     * Finds the first "encoding", then the next '=', then the text between the next two double
     * quotes. For encoding="ISO-8859-1" it returns ISO-8859-1 after trimming. It returns null when
     * any step finds nothing or when the value is blank; single quotes are never searched for.
     */
    private String findEncoding(String header)
    {
        int name = header.indexOf("encoding");
        if (name != -1)
        {
            int equal = header.indexOf('=', name + "encoding".length());
            if (equal != -1)
            {
                int quote1 = header.indexOf('"', equal + 1);
                if (quote1 != -1)
                {
                    // The pre-increment moves quote1 past the opening quote, so the substring
                    // leaves out both quotes.
                    int quote2 = header.indexOf('"', ++quote1);
                    if (quote2 != -1)
                    {
                        String encoding = header.substring(quote1, quote2).trim();
                        if (encoding.length() > 0)
                        {
                            return encoding;
                        }
                    }
                }
            }
        }

        return null;
    }

    private byte[] removeEncoding(byte[] bytes)
    {
        String header = new String(bytes);

        int name = header.indexOf("encoding");
        if (name != -1)
        {
            int equal = header.indexOf('=', name + "encoding".length());
            if (equal != -1)
            {
                int quote1 = header.indexOf('"', equal + 1);
                if (quote1 != -1)
                {
                    int quote2 = header.indexOf('"', ++quote1);
                    if (quote2 != -1)
                    {
                        String before = header.substring(0, name).trim();
                        String after = header.substring(++quote2).trim();
                        if ("?>".equals(after))
                        {
                            return (before + after).getBytes();
                        }
                        else
                        {
                            return (before + ' ' + after).getBytes();
                        }
                    }
                }
            }
        }

        return bytes;
    }

    //
    // ContentHandler methods
    //

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // Dispatch is on the exact qName only, so prefixes and namespace URIs are not examined and
        // unknown elements are ignored. Col, Row and Column are separate names that need separate
        // branches.
        if ("Col".equals(qName))
        {
            startDataSetCell(attributes);
        }
        else if ("Row".equals(qName))
        {
            startDataSetRow(attributes);
        }
        else if ("OrgRow".equals(qName))
        {
            startDataSetSavedRow(attributes);
        }
        else if ("Column".equals(qName))
        {
            startDataSetDefaultColumn(attributes);
        }
        else if ("Parameter".equals(qName))
        {
            startVariable(attributes);
        }
        else if ("ConstColumn".equals(qName))
        {
            startDataSetConstantColumn(attributes);
        }
        else if ("Rows".equals(qName))
        {
            startDataSetRowList(attributes);
        }
        else if ("ColumnInfo".equals(qName))
        {
            // nothing to do at the start of the column list
        }
        else if ("Dataset".equals(qName))
        {
            startDataSet(attributes);
        }
        else if ("Parameters".equals(qName))
        {
            // nothing to do at the start of the variable list
        }
        else if ("Root".equals(qName))
        {
            startData();
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // The closing tags of ColumnInfo and Parameters do nothing except reset the state.
        if ("Col".equals(qName))
        {
            endDataSetCell();
        }
        else if ("Row".equals(qName))
        {
            endDataSetRow();
        }
        else if ("OrgRow".equals(qName))
        {
            endDataSetSavedRow();
        }
        else if ("Column".equals(qName))
        {
            endDataSetDefaultColumn();
        }
        else if ("Parameter".equals(qName))
        {
            endVariable();
        }
        else if ("ConstColumn".equals(qName))
        {
            endDataSetConstantColumn();
        }
        else if ("Rows".equals(qName))
        {
            endDataSetRowList();
        }
        else if ("ColumnInfo".equals(qName))
        {
            endDataSetColumnList();
        }
        else if ("Dataset".equals(qName))
        {
            endDataSet();
        }
        else if ("Parameters".equals(qName))
        {
            endVariableList();
        }
        else if ("Root".equals(qName))
        {
            endData();
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // This local shadows the field and holds the state at the moment the text arrives.
        int index = getCurrentIndex();

        // Text is collected only inside a Parameter or a Col, so whitespace between structural
        // elements never reaches the value buffer.
        if (index == INDEX_VARIABLE || index == INDEX_DATA_CELL | index == INDEX_SAVED_DATA_CELL)
        {
            addCurrentValue(ch, start, length);
        }
    }

    //
    // EventHandler methods
    //

    protected void startData()
    {
        // Root must open before any Parameter or Dataset closes, because endVariable and
        // endDataSet add to the object created here.
        setData(new PlatformData());
    }

    protected void endData()
    {
        // Only the state is reset; the data stays in place for read() to return.
        setCurrentIndex(INDEX_UNDEFINED);
    }

    protected void endVariableList()
    {
        setCurrentIndex(INDEX_UNDEFINED);
    }

    protected void startVariable(Attributes attributes)
    {
        String id = attributes.getValue("id");
        String typeName = attributes.getValue("type");
        String emptyStr = attributes.getValue("empty");

        // The type name goes through getDataType, so "binary" and "float" are mapped here before
        // DataTypes is consulted.
        int type = getDataType(typeName);
        boolean empty = "true".equals(emptyStr) ? true : false;

        // With emptyToNull off, empty="true" is ignored and the variable gets whatever text it
        // contains.
        if (isEmptyToNull())
        {
            setCurrentIsEmpty(empty);
        }

        // The variable is created now and gets its value in endVariable, once all its text has
        // been collected.
        setCurrentVariable(new Variable(id, type));

        setCurrentIndex(INDEX_VARIABLE);
    }

    protected void endVariable()
    {
        Variable var = getCurrentVariable();
        int type = var.getType();
        String value = getCurrentValue();

        // A null result leaves the variable without a value. For example, with emptyToNull on, a
        // variable with type code 2 and no text is added without set() being called.
        if (!isNull(value, type))
        {
            var.set(value);
        }

        getData().addVariable(var);
        if (log.isDebugEnabled())
        {
            log.debug(StringUtils.normalizeSpace("Adding Variable: " + var));
        }

        // The variable, text, empty flag and state are all reset, so the next Parameter starts
        // clean.
        setCurrentVariable(null);
        clearCurrentValue();
        setCurrentIsEmpty(false);
        setCurrentIndex(INDEX_UNDEFINED);
    }

    protected void startDataSet(Attributes attributes)
    {
        String id = attributes.getValue("id");

        DataSet ds = new DataSet(id);
        // The data set's change tracking and setter index checking are noted here and switched off
        // while rows are loaded. endDataSet switches them back on only if they were on at this
        // point.
        isStoreDataChanges = ds.isStoreDataChanges();
        isCheckingSetterDataIndex = ds.isCheckingSetterDataIndex();

        if (isStoreDataChanges)
        {
            ds.stopStoreDataChanges();
        }

        if (isCheckingSetterDataIndex)
        {
            ds.setCheckingSetterDataIndex(false);
        }

        setCurrentDataSet(ds);
    }

    protected void endDataSet()
    {
        DataSet ds = getCurrentDataSet();

        if (isStoreDataChanges)
        {
            ds.startStoreDataChanges(true);
        }

        if (isCheckingSetterDataIndex)
        {
            ds.setCheckingSetterDataIndex(true);
        }

        // The data set goes into PlatformData only once it is complete, after its settings have
        // been restored.
        getData().addDataSet(ds);
        if (log.isDebugEnabled())
        {
            log.debug("Adding DataSet: " + ds);
        }

        setCurrentDataSet(null);
        setCurrentIndex(INDEX_UNDEFINED);
    }

    protected void endDataSetColumnList()
    {
        setCurrentIndex(INDEX_UNDEFINED);
    }

    protected void startDataSetDefaultColumn(Attributes attributes)
    {
        DataSet ds = getCurrentDataSet();
        String id = attributes.getValue("id");
        String typeName = attributes.getValue("type");
        String size = attributes.getValue("size");

        int type = getDataType(typeName);
        // The type's default size is passed as the fallback for the size attribute.
        int sizei = com.talrifen.java.xapi.util.StringUtils.toInt(size, DataTypes.getDefaultSize(type));

        ds.addColumn(id, type, sizei);
    }

    protected void endDataSetDefaultColumn()
    {
        setCurrentIndex(INDEX_UNDEFINED);
    }

    protected void startDataSetConstantColumn(Attributes attributes)
    {
        DataSet ds = getCurrentDataSet();
        String id = attributes.getValue("id");
        String typeName = attributes.getValue("type");
        String sizeStr = attributes.getValue("size");
        String valueStr = attributes.getValue("value");

        int type = getDataType(typeName);
        int size = com.talrifen.java.xapi.util.StringUtils.toInt(sizeStr, DataTypes.getDefaultSize(type));
        // Binary constants are Base64-decoded and other constants are converted to the column
        // type. The value is stored once, on the column header, not in each row.
        Object value = DataTypes.isBinary(type) ? Base64.decode(valueStr) : TypeConverter.convert(valueStr, type);

        ds.addConstantColumn(id, type, size, value);
    }

    protected void endDataSetConstantColumn()
    {
        setCurrentIndex(INDEX_UNDEFINED);
    }

    protected void startDataSetRowList(Attributes attributes)
    {
        // Runs when Rows opens, after ColumnInfo has added every column, so the type array covers
        // all columns. This is also the point where the DataTypeChanger can replace column
        // headers.
        setCurrentDataTypes(getSourceDataTypes(getCurrentDataSet(), getDataTypeChanger()));
    }

    protected void endDataSetRowList()
    {
        setCurrentDataTypes(null);
        setCurrentIndex(INDEX_UNDEFINED);
    }

    protected void startDataSetRow(Attributes attributes)
    {
        DataSet ds = getCurrentDataSet();
        String type = attributes.getValue("type");

        setCurrentRowType(type);
        // Each Row appends a row, and every later cell, saved-row and row-type call addresses that
        // last row as getRowCount() - 1.
        ds.newRow();

        setCurrentIndex(INDEX_DATA_ROW);
    }

    protected void endDataSetRow()
    {
        DataSet ds = getCurrentDataSet();
        String rowType = getCurrentRowType();

        // type="update" marks the last row as updated. A missing type, or any value other than
        // insert, update or delete, marks it normal.
        if ("insert".equals(rowType))
        {
            ds.setRowType(ds.getRowCount() - 1, DataSet.ROW_TYPE_INSERTED);
        }
        else if ("update".equals(rowType))
        {
            ds.setRowType(ds.getRowCount() - 1, DataSet.ROW_TYPE_UPDATED);
        }
        else if ("delete".equals(rowType))
        {
            ds.setRowType(ds.getRowCount() - 1, DataSet.ROW_TYPE_DELETED);
        }
        else
        {
            ds.setRowType(ds.getRowCount() - 1, DataSet.ROW_TYPE_NORMAL);
        }

        setCurrentIndex(INDEX_UNDEFINED);
    }

    /**
     * OrgRow is nested inside a Row; its cells go to the saved data of that same last row rather
     * than to its current values.
     */
    protected void startDataSetSavedRow(Attributes attributes)
    {
        setCurrentIndex(INDEX_SAVED_DATA_ROW);
    }

    protected void endDataSetSavedRow()
    {
        // The state goes back to the row state because the enclosing Row is still open.
        setCurrentIndex(INDEX_DATA_ROW);
        DataSet ds = getCurrentDataSet();
        int row = ds.getRowCount() - 1;

        // An OrgRow that stored no cell still calls setSavedData, with null in column 0, as long
        // as the data set has at least one column.
        if (!ds.hasSavedRow(row) && ds.getColumnCount() > 0)
        {
            ds.setSavedData(row, 0, null);
        }
    }

    protected void startDataSetCell(Attributes attributes)
    {
        String columnName = attributes.getValue("id");
        String emptyStr = attributes.getValue("empty");

        // Only the exact text "true" counts as empty.
        boolean empty = "true".equals(emptyStr) ? true : false;

        if (isEmptyToNull())
        {
            setCurrentIsEmpty(empty);
        }

        setCurrentColumnName(columnName);

        int index = getCurrentIndex();
        // A Col outside any Row or OrgRow leaves the state unchanged, so endDataSetCell stores
        // nothing for it but still clears the buffers.
        if (index == INDEX_DATA_ROW)
        {
            setCurrentIndex(INDEX_DATA_CELL);
        }
        else if (index == INDEX_SAVED_DATA_ROW)
        {
            setCurrentIndex(INDEX_SAVED_DATA_CELL);
        }
    }

    protected void endDataSetCell() throws SAXException
    {
        int index = getCurrentIndex();
        DataSet ds = getCurrentDataSet();
        int[] dataTypes = getCurrentDataTypes();
        String columnName = getCurrentColumnName();
        String value = getCurrentValue();
        int columnIndex = ds.indexOfColumn(columnName);
        // dataTypes holds each column's type from before the changer ran, while getColumn gives
        // the type the column has now. A column whose original type is 12 and whose new type is 13
        // therefore has toType 12 and type 13.
        int toType = dataTypes[columnIndex];
        int type = ds.getColumn(columnIndex).getDataType();
        // The null test uses the original type, so the empty-string rule for type code 2 applies
        // to what was sent, not to the changed type.
        boolean isNull = isNull(value, toType);

        if (index == INDEX_DATA_CELL)
        {
            // type 13: the value is stored in a temporary file
            if (type == 13)
            {
                // Only original types 2 and 12 take the file route: the Base64 text is decoded and
                // written to a new temporary file, and the cell holds the file's absolute path. A
                // null value still creates the file, left empty, and stores its path.
                if (toType == 2 || toType == 12)
                {
                    try
                    {
                        File file = PlatformUtils.createTempFile(PREFIX_FILE, SUFFIX_FILE);
                        if (!isNull)
                        {
                            writeValueToFile(Base64.decode(value), file);
                        }

                        ds.set(ds.getRowCount() - 1, columnName, file.getAbsolutePath());
                    }
                    catch (IOException ex)
                    {
                        // A failure to create or write the file is logged and ends the read, so no
                        // cell is lost unseen.
                        int rowIndex = ds.getRowCount() - 1;
                        if (log.isErrorEnabled())
                        {
                            log.error("Could not save: rowIndex=" + rowIndex + ", columnIndex=" + columnIndex, ex);
                        }
                        throw new SAXException(ex);
                    }
                }
            }
            else
            {
                // A null cell is simply not set. Binary source values are Base64-decoded into
                // bytes, and every other value is passed to the data set as the raw string.
                if (!isNull)
                {
                    if (DataTypes.isBinary(toType))
                    {
                        ds.set(ds.getRowCount() - 1, columnName, Base64.decode(value));
                    }
                    else
                    {
                        ds.set(ds.getRowCount() - 1, columnName, value);
                    }
                }
            }

            // Returning to the row state lets the next Col in the same Row be handled.
            setCurrentIndex(INDEX_DATA_ROW);
        }
        else if (index == INDEX_SAVED_DATA_CELL)
        {
            // The same rules as for current cells apply here, except that the values go into the
            // row's saved data.
            if (type == 13)
            {
                if (toType == 2 || toType == 12)
                {
                    try
                    {
                        File file = PlatformUtils.createTempFile(PREFIX_FILE, SUFFIX_FILE);
                        if (!isNull)
                        {
                            writeValueToFile(Base64.decode(value), file);
                        }

                        ds.setSavedData(ds.getRowCount() - 1, columnName, file.getAbsolutePath());
                    }
                    catch (IOException ex)
                    {
                        int rowIndex = ds.getRowCount() - 1;
                        if (log.isErrorEnabled())
                        {
                            log.error("Could not save: rowIndex=" + rowIndex + ", columnIndex=" + columnIndex, ex);
                        }
                        throw new SAXException(ex);
                    }
                }
            }
            else
            {
                if (!isNull)
                {
                    if (DataTypes.isBinary(toType))
                    {
                        ds.setSavedData(ds.getRowCount() - 1, columnName, Base64.decode(value));
                    }
                    else
                    {
                        ds.setSavedData(ds.getRowCount() - 1, columnName, value);
                    }
                }
            }

            setCurrentIndex(INDEX_SAVED_DATA_ROW);
        }

        // The column name, text and empty flag are reset so that the next Col starts clean.
        setCurrentColumnName(null);
        clearCurrentValue();
        setCurrentIsEmpty(false);
    }

    /**
     * Returns each column's type before the change and swaps in a new header when the changer
     * gives a different type. For example, with a column a of type 12 that the changer maps to 13,
     * the result holds 12 and the data set now has ColumnHeader(a, 13, size).
     */
    protected int[] getSourceDataTypes(DataSet dataSet, DataTypeChanger dataTypeChanger)
    {
        int count = dataSet.getColumnCount();
        int[] dataTypes = new int[count];

        for (int i = 0; i < count; i++)
        {
            ColumnHeader column = dataSet.getColumn(i);
            int originalType = column.getDataType();
            dataTypes[i] = originalType;

            if (dataTypeChanger != null)
            {
                // The changer is given the data set's alias, the column name and the original
                // type.
                String dataSetName = dataSet.getAlias();
                String columnName = column.getName();
                int newType = dataTypeChanger.getDataType(dataSetName, columnName, originalType);

                if (newType != originalType)
                {
                    int size = column.getDataSize();
                    // A constant column keeps its header if the new type is 13. For any other new
                    // type it is rebuilt with the same value and size.
                    if (column.isConstant())
                    {
                        if (newType != 13)
                        {
                            Object value = ((ConstantColumnHeader) column).getValue();
                            dataSet.setColumn(i, new ConstantColumnHeader(columnName, value, newType, size));
                        }
                    }
                    else
                    {
                        dataSet.setColumn(i, new ColumnHeader(columnName, newType, size));
                    }
                }
            }
        }

        return dataTypes;
    }

    /**
     * Opens the file for writing, replacing any earlier content; the stream is closed in finally
     * even when the write fails.
     */
    protected void writeValueToFile(byte[] buffer, File file) throws IOException
    {
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(buffer);
        }
        finally
        {
            out.close();
        }

        if (log.isDebugEnabled())
        {
            log.debug("Saving data to file: file=" + file);
        }
    }

    /**
     * The empty flag wins first. Otherwise, only when emptyToNull is on, type code 2 with the text
     * "" counts as null. Inside this class the flag is set only while emptyToNull is on, so with
     * it off this method returns false.
     */
    private boolean isNull(String value, int type)
    {
        if (getCurrentIsEmpty())
        {
            return true;
        }

        if (isEmptyToNull() && type == 2 && "".equals(value))
        {
            return true;
        }

        return false;
    }

    private void init()
    {
        // Runs once per readData, so a property set between reads takes effect on the next one.
        isEmptyToNull = getEmptyToNull();
        if (log.isDebugEnabled())
        {
            log.debug("init: isEmptyToNull=" + isEmptyToNull);
        }
    }

    private boolean isEmptyToNull()
    {
        return isEmptyToNull;
    }

    private boolean getEmptyToNull()
    {
        // Only the Strings "true" and "false" count; any other value, including a Boolean, falls
        // through to the system property.
        Object value = getProperty("deserializer.data.emptytonull");
        if ("true".equals(value))
        {
            return true;
        }
        else if ("false".equals(value))
        {
            return false;
        }
        else
        {
            // The system property is read each time; when it is absent or not exactly "true", the
            // result is false.
            value = System.getProperty("xapi.deserializer.data.emptytonull");
            
            return "true".equals(value) ? true : false;
        }
    }

    private int getDataType(String typeName)
    {
        // Both checks ignore case and come before DataTypes, so "BINARY" gives 12 and "Float"
        // gives 7.
        if ("binary".equalsIgnoreCase(typeName))
        {
            return 12;
        }
        else if ("float".equalsIgnoreCase(typeName))
        {
            return 7;
        }
        else
        {
            return DataTypes.toIntType(typeName);
        }
    }

    private SAXParser getSAXParser() throws FactoryConfigurationError, ParserConfigurationException, SAXException
    {
        // The property is read on every call, so switching it changes how later reads get their
        // parser.
        if ("threadlocal".equals(PlatformGlobals.getStringProperty(PARSER_FACTORY_KEY)))
        {
            return getSAXParserFromThreadLocal();
        }
        else
        {
            return createSAXParser();
        }
    }

    private SAXParser createSAXParser() throws FactoryConfigurationError, ParserConfigurationException, SAXException
    {
        // A new factory and a new parser are made on each call. The factory is namespace aware and
        // has DOCTYPE declarations and external entities turned off.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        
        return factory.newSAXParser();
    }

    private SAXParser getSAXParserFromThreadLocal() throws FactoryConfigurationError, ParserConfigurationException, SAXException
    {
        if (parserThreadLocal == null)
        {
            parserThreadLocal = new ThreadLocal();
        }

        // Each thread keeps its own parser, created on its first call and reused by later reads on
        // that thread.
        SAXParser parser = (SAXParser) parserThreadLocal.get();

        if (log.isDebugEnabled())
        {
            log.debug("Getting SAXParser: thread=" + Thread.currentThread().getName() + ", parser=" + parser);
        }

        if (parser == null)
        {
            parser = createSAXParser();
            parserThreadLocal.set(parser);
        }

        return parser;
    }
}
