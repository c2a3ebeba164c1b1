/*
 * Serializes a PlatformData object into an indented XML document: a declaration, a Root element, a
 * Parameters block built from the variable list, then one Dataset element per data set holding its
 * column headers and rows. The public writeData entry points wrap the output, call write, and turn
 * any I/O failure into a PlatformException. write then drives the protected writeX methods
 * top-down, each receiving the current nesting depth and handing depth+1 to its children.
 * Variable, constant-column and cell values become text through the getXValue helpers, which
 * render type 4 as 1 or 0 and pass some types through a two-stage codec, while binary values
 * become base64. An optional DataTypeChanger fixes a target type per column, computed once per
 * data set, and that type decides both the declared column type and how each cell is written.
 */
package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.ConstantColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.DataSetList;
import com.talrifen.java.xapi.data.DataTypes;
import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.data.VariableList;
import com.talrifen.java.xapi.tx.DataSerializer;
import com.talrifen.java.xapi.tx.DataTypeChanger;
import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.PlatformUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformXmlDataSerializer
        implements DataSerializer
{
    private Log log = LogFactory.getLog(PlatformXmlDataSerializer.class);
    private static final boolean NULL_IS_SINGLE_TAG = true;
    private static final boolean WRITE_NULL_VALUE = false;
    /**
     * Line separator of the running JVM; every written line ends with it, so the output's line
     * endings depend on the host.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Indent strings indexed by depth 0 to 5, matching the depth < 6 checks in writeString,
     * writeBinary and writeDepth; deeper levels repeat TABS[1] depth times, so depth 7 gives seven
     * tabs.
     */
    private static final String[] TABS = { "", "\t",
                                          "\t\t", "\t\t\t",
                                          "\t\t\t\t", "\t\t\t\t\t" };
    private static final String XML_NS = "http://www.nexacroplatform.com/platform/dataset";
    private static final String VERSION = "5000";
    /**
     * Chunk size of the lazily allocated array that loadFile reads files through.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Two codecs applied in sequence by encode: platformCodec first, then xmlCodec on its output.
     */
    private PlatformCodec platformCodec = new PlatformCodec();
    private XmlCodec xmlCodec = new XmlCodec();
    /**
     * Created on first use by getBuffer and kept for the life of the instance, so every loadFile
     * call on this serializer reads through the same array.
     */
    private byte[] buffer;

    public void setProperty(String name, Object value)
    {
    }

    /**
     * Wraps the byte stream in an OutputStreamWriter for the named charset and delegates to the
     * Writer overload, which flushes the writer but does not close it. A charset the JVM does not
     * support makes the writer constructor throw UnsupportedEncodingException before anything is
     * written; it is logged and rethrown as PlatformException.
     */
    public void writeData(OutputStream os, PlatformData data, DataTypeChanger changer, String charset)
            throws PlatformException
    {
        if (this.log.isDebugEnabled())
        {
            this.log.debug(StringUtils
                           .normalizeSpace("Writing data: this=" + this + ", charset=" + charset));
        }

        try
        {
            writeData(new OutputStreamWriter(os, charset), data, changer, charset);
        } catch (UnsupportedEncodingException ex) {
            if (this.log.isErrorEnabled()) {
                this.log.error(StringUtils
                               .normalizeSpace("Unsupported charset: " + charset), ex);
            }
            throw new PlatformException(StringUtils
                                        .normalizeSpace("Unsupported charset: " + charset), ex);
        }
    }

    /**
     * The charset argument is passed on only so writeHeader can name it in the XML declaration;
     * the bytes are encoded by whatever writer the caller supplies. Any IOException from the
     * nested writers is logged and wrapped in a PlatformException naming the PlatformXml content
     * type.
     */
    public void writeData(Writer writer, PlatformData data, DataTypeChanger changer, String charset)
            throws PlatformException
    {
        if (this.log.isDebugEnabled())
        {
            this.log.debug(StringUtils
                           .normalizeSpace("Writing data: this=" + this + ", charset=" + charset));
        }

        try
        {
            write(writer, data, changer, charset);
        } catch (IOException ex) {

            String contentType = "PlatformXml";
            if (this.log.isErrorEnabled()) {
                this.log.error(StringUtils
                               .normalizeSpace("Could not serialize: contentType=" + contentType), ex);
            }
            throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
        }
    }

    /**
     * Fixes the document shape: declaration and Root at depth 0, the Parameters block and every
     * Dataset at depth 1, and the closing Root back at depth 0. The final flush pushes characters
     * still buffered in the writer, such as those held by the OutputStreamWriter from writeData,
     * into the underlying stream.
     */
    protected void write(Writer writer, PlatformData data, DataTypeChanger changer, String charset)
            throws IOException
    {
        int depth = 0;

        writeHeader(writer, data, charset, depth);

        writeBeginRoot(writer, depth);
        depth++;

        writeVariableList(writer, data, changer, depth);
        // The post-decrement passes 1 to writeDataSetList and leaves depth at 0 for the closing
        // Root tag.
        writeDataSetList(writer, data, changer, depth--);

        writeEndRoot(writer, depth);

        writer.flush();
    }

    /**
     * Without a charset the declaration has no encoding attribute; with UTF-8, for example, it
     * reads <?xml version="1.0" encoding="UTF-8"?>.
     */
    protected void writeHeader(Writer writer, PlatformData data, String charset, int depth)
            throws IOException
    {
        if (charset == null) {
            writeString(writer, "<?xml version=\"1.0\"?>", depth);
        } else {
            writeString(writer, "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>", depth);
        }
    }

    /**
     * The Root element declares XML_NS as its default namespace, so every nested element belongs
     * to it.
     */
    protected void writeBeginRoot(Writer writer, int depth)
            throws IOException
    {
        writeString(writer, "<Root xmlns=\"" + XML_NS + "\">", depth);
    }

    protected void writeEndRoot(Writer writer, int depth)
            throws IOException
    {
        writeString(writer, "</Root>", depth);
    }

    /**
     * An empty variable list still produces a self-closing Parameters element. Otherwise variables
     * are written one per line at depth+1 in list order, and depth is stepped back before the
     * closing tag so it lines up with the opening one.
     */
    protected void writeVariableList(Writer writer, PlatformData data, DataTypeChanger changer, int depth)
            throws IOException
    {
        VariableList varList = data.getVariableList();

        int size = varList.size();

        if (this.log.isDebugEnabled()) {
            this.log.debug("Writing VariableList: count=" + size);
        }
        if (size == 0) {
            writeString(writer, "<Parameters/>", depth);
        } else {
            writeString(writer, "<Parameters>", depth++);

            for (int i = 0; i < size; i++) {
                writeVariable(writer, varList.get(i), changer, depth);
            }

            depth--;
            writeString(writer, "</Parameters>", depth);
        }
    }

    /**
     * Routes by the variable's own type: binary types go out base64-encoded on one line, every
     * other type as text.
     */
    protected void writeVariable(Writer writer, Variable variable, DataTypeChanger changer, int depth)
            throws IOException
    {
        if (DataTypes.isBinary(variable.getType())) {
            writeBinaryVariable(writer, variable, depth);
        } else
            writeStringVariable(writer, variable, depth);
    }

    /**
     * Builds the whole element in one buffer sized 64 plus the value length. A null value gives
     * <Parameter id="name" type="..."/> with no body; otherwise the value from getStringValue,
     * already encoded where its type requires it, sits between the open and close tags.
     */
    protected void writeStringVariable(Writer writer, Variable variable, int depth)
            throws IOException
    {
        String name = variable.getName();
        String type = getDataType(variable.getType());

        String value = getStringValue(variable);

        int valueLength = value == null ? 0 : value.length();
        StringBuffer tag = new StringBuffer(64 + valueLength);

        tag.append("<Parameter id=\"").append(name);
        tag.append("\" type=\"").append(type);

        if (value == null)
        {
            tag.append("\"/>");
        }
        else
        {
            tag.append("\">").append(value);
            tag.append("</Parameter>");
        }

        writeString(writer, tag.toString(), depth);
    }

    /**
     * A null blob gives the same self-closing tag as the string case; otherwise writeBinary puts
     * the open tag carrying encrypt="base64", the encoded bytes and the close tag on a single
     * line.
     */
    protected void writeBinaryVariable(Writer writer, Variable variable, int depth)
            throws IOException
    {
        String name = variable.getName();
        String type = getDataType(variable.getType());

        byte[] value = getBinaryValue(variable);

        if (value == null)
        {
            StringBuffer tag = new StringBuffer(64);

            tag.append("<Parameter id=\"").append(name);
            tag.append("\" type=\"").append(type);
            tag.append("\"/>");

            writeString(writer, tag.toString(), depth);
        }
        else {
            writeBinary(writer, value, "<Parameter id=\"" + name + "\" type=\"" + type + "\" encrypt=\"base64\">", "</Parameter>", depth);
        }
    }

    /**
     * Type 4 is answered from getBoolean as 1 or 0 before getString is consulted, so such a
     * variable never yields null. For other types a null string stays null, which the caller turns
     * into a self-closing tag; only types 0 and 2 go through encode, and the rest are used exactly
     * as getString returns them.
     */
    protected String getStringValue(Variable variable)
    {
        int type = variable.getType();

        if (type == 4)
        {
            return variable.getBoolean() ? "1" : "0";
        }

        String value = variable.getString();

        if (value == null)
        {
            return value;
        }

        switch (type)
        {
            case 2:
            case 0:
                value = encode(value);
        }

        return value;
    }

    /**
     * Overridable hook for the variable's blob; writeBinaryVariable treats null as no value.
     */
    protected byte[] getBinaryValue(Variable variable)
    {
        return variable.getBlob();
    }

    /**
     * Writes each data set in list order at the given depth; unlike variables, an empty list
     * writes nothing, not even an empty wrapper element.
     */
    protected void writeDataSetList(Writer writer, PlatformData data, DataTypeChanger changer, int depth)
            throws IOException
    {
        DataSetList dsList = data.getDataSetList();

        int size = dsList.size();

        if (this.log.isDebugEnabled()) {
            this.log.debug("Writing DataSetList: count=" + size);
        }

        for (int i = 0; i < size; i++)
        {
            DataSet ds = dsList.get(i);

            writeDataSet(writer, data, ds, changer, depth);
        }
    }

    /**
     * The Dataset id attribute is the alias, while the name only appears in the log. Target types
     * are computed once here and the same array goes to both the column header and the row
     * writers, so the declared type of column i and the way its cells are written agree.
     */
    protected void writeDataSet(Writer writer, PlatformData data, DataSet ds, DataTypeChanger changer, int depth)
            throws IOException
    {
        String name = ds.getName();
        String id = ds.getAlias();

        if (this.log.isDebugEnabled()) {
            this.log.debug(StringUtils
                           .normalizeSpace("Writing DataSet: name=" + name + ", alias=" + id + ", columnCount=" + ds
                                           .getColumnCount() + ", rowCount=" + ds.getRowCount() + ", removedRowCount=" + ds
                                           .getRemovedRowCount()));
        }

        writeString(writer, "<Dataset id=\"" + id + "\">", depth);
        int[] targetDataTypes = getTargetDataTypes(ds, changer);

        depth++;

        writeColumns(writer, ds, targetDataTypes, depth);
        // writeRows gets depth+1, and the post-decrement leaves depth at its entry value for the
        // closing Dataset tag.
        writeRows(writer, data, ds, targetDataTypes, depth--);

        writeString(writer, "</Dataset>", depth);
    }

    /**
     * Headers are collected in two buffers rather than written directly, so all constant columns
     * come out before all default columns whatever their order: with column A (default) followed
     * by B (constant), B's ConstColumn line precedes A's Column line. Each buffered entry already
     * carries its indentation and trailing NL. Header type 0 is a default column and 1 a constant
     * one; any other value aborts with an IOException after the Dataset and ColumnInfo opening
     * tags have been written.
     */
    protected void writeColumns(Writer writer, DataSet ds, int[] targetDataTypes, int depth)
            throws IOException
    {
        writeString(writer, "<ColumnInfo>", depth++);

        int columnCount = ds.getColumnCount();
        StringBuffer defaultBuffer = new StringBuffer();
        StringBuffer constantBuffer = new StringBuffer();

        for (int i = 0; i < columnCount; i++)
        {
            ColumnHeader column = ds.getColumn(i);
            int targetType = targetDataTypes[i];

            if (column.getType() == 0)
            {
                writeDefaultColumnHeader(defaultBuffer, column, targetType, depth);
            }
            else if (column.getType() == 1)
            {
                writeConstantColumnHeader(constantBuffer, ds, column, targetType, depth);
            }
            else
            {
                throw new IOException("Invalid column type: " + column.getType());
            }

        }

        // The buffered headers pass through the same xml encoder that writeString uses for single
        // lines.
        PlatformUtils.PlatformEncoder encoder = PlatformUtils.getPlatformEncoder("xml");

        if (constantBuffer.length() > 0)
        {
            encoder.encodeTo(writer, constantBuffer.toString());
        }

        if (defaultBuffer.length() > 0)
        {
            encoder.encodeTo(writer, defaultBuffer.toString());
        }

        depth--;
        writeString(writer, "</ColumnInfo>", depth);
    }

    /**
     * Appends one self-closing Column line to out. Type 13 and binary target types get
     * encrypt="base64", matching writeRow, which writes such cells as base64. The type name comes
     * from getDataType, so a target type 13 is declared under type 12's name.
     */
    protected void writeDefaultColumnHeader(StringBuffer out, ColumnHeader column, int targetType, int depth)
            throws IOException
    {
        String id = column.getName();
        String type = getDataType(targetType);
        int size = column.getDataSize();

        writeDepth(out, depth);
        StringBuffer tag = out;

        tag.append("<Column id=\"").append(id);
        tag.append("\" type=\"").append(type);
        tag.append("\" size=\"").append(size);

        if ((targetType == 13) || (DataTypes.isBinary(targetType)))
        {
            tag.append("\" encrypt=\"").append("base64");
        }

        tag.append("\"/>");
        tag.append(NL);
    }

    /**
     * The casts rely on writeColumns calling this only for header type 1, whose headers are
     * ConstantColumnHeader instances.
     */
    protected void writeConstantColumnHeader(StringBuffer out, DataSet ds, ColumnHeader column, int targetType, int depth)
            throws IOException
    {
        if (DataTypes.isBinary(targetType))
        {
            writeBinaryColumnHeader(out, ds, (ConstantColumnHeader) column, targetType, depth);
        }
        else {
            writeStringColumnHeader(out, ds, (ConstantColumnHeader) column, targetType, depth);
        }
    }

    /**
     * A target type 13 that reaches this path is declared under type 2's name. The value attribute
     * is left out when getStringValue returns null, so readers see no value rather than an empty
     * one.
     */
    protected void writeStringColumnHeader(StringBuffer out, DataSet ds, ConstantColumnHeader column, int targetType, int depth)
            throws IOException
    {
        if (targetType == 13)
        {
            targetType = 2;
        }

        String id = column.getName();
        String type = getDataType(targetType);
        String value = null;
        int size = column.getDataSize();

        value = getStringValue(ds, column);

        writeDepth(out, depth);
        out.append("<ConstColumn id=\"").append(id);
        out.append("\" type=\"").append(type);
        out.append("\" size=\"").append(size);

        if (value != null)
        {
            out.append("\" value=\"").append(value);
        }

        out.append("\"/>");
        out.append(NL);
    }

    /**
     * A null blob gives a self-closing ConstColumn without a value; otherwise the base64 text goes
     * into the value attribute and the element is closed with an explicit end tag instead of />.
     */
    protected void writeBinaryColumnHeader(StringBuffer out, DataSet ds, ConstantColumnHeader column, int targetType, int depth)
            throws IOException
    {
        String id = column.getName();
        String type = getDataType(targetType);
        int size = column.getDataSize();

        byte[] binary = getBinaryValue(ds, column);

        writeDepth(out, depth);

        if (binary == null)
        {
            out.append("<ConstColumn id=\"").append(id);
            out.append("\" type=\"").append(type);
            out.append("\" size=\"").append(size);
            out.append("\"/>");
        }
        else {
            out.append("<ConstColumn id=\"" + id + "\" type=\"" + type + "\" size=\"" + size + "\" encrypt=\"base64\" value=\"");

            out.append(Base64.encodeBytes(binary, 8));

            out.append("\"></ConstColumn>");
        }

        out.append(NL);
    }

    /**
     * Same rules as the variable version, applied to the column's constant value for ds: type 4
     * yields 1 or 0, null stays null, and only types 0 and 2 are encoded.
     */
    protected String getStringValue(DataSet ds, ConstantColumnHeader column)
    {
        int dataType = column.getDataType();

        if (dataType == 4)
        {
            return column.getBooleanValue(ds) ? "1" : "0";
        }

        String value = column.getStringValue(ds);

        if (value == null)
        {
            return value;
        }
        switch (dataType)
        {
            case 2:
            case 0:
                value = encode(value);
        }

        return value;
    }

    protected byte[] getBinaryValue(DataSet ds, ConstantColumnHeader column)
    {
        return column.getBlobValue(ds);
    }

    /**
     * The save type is resolved in three steps: the data set's own, else the PlatformData's, else
     * DataSet.DEFAULT_SAVE_TYPE, so a set left at SAVE_TYPE_NONE inherits the container's choice.
     * Live rows are written first through writeRow, which filters them by row type; removed rows
     * follow only under ALL, DELETED and CHANGED. Getter index checking on the data set is
     * switched off for both loops and, if it was on, switched back on in the finally block even
     * when a write throws.
     */
    protected void writeRows(Writer writer, PlatformData data, DataSet ds, int[] targetDataTypes, int depth)
            throws IOException
    {
        writeString(writer, "<Rows>", depth++);

        int saveType = ds.getSaveType();
        if (saveType == DataSet.SAVE_TYPE_NONE) {
            saveType = data.getSaveType();
        }

        if (saveType == DataSet.SAVE_TYPE_NONE) {
            saveType = DataSet.DEFAULT_SAVE_TYPE;
        }
        int rowCount = ds.getRowCount();

        if (this.log.isDebugEnabled()) {
            this.log.debug("Writing rows: count=" + rowCount);
        }

        boolean checkingGetterDataIndex = ds.isCheckingGetterDataIndex();
        if (checkingGetterDataIndex) {
            ds.setCheckingGetterDataIndex(false);
        }
        try {
            for (int i = 0; i < rowCount; i++)
            {
                writeRow(writer, ds, targetDataTypes, i, saveType, depth);
            }

            if ((saveType == DataSet.SAVE_TYPE_ALL) || (saveType == DataSet.SAVE_TYPE_DELETED) || (saveType == DataSet.SAVE_TYPE_CHANGED))
            {
                int removedCount = ds.getRemovedRowCount();

                if (this.log.isDebugEnabled()) {
                    this.log.debug("Writing removed rows: removedCount=" + removedCount);
                }

                for (int i = 0; i < removedCount; i++) {
                    writeRemovedRow(writer, ds, targetDataTypes, i, depth);
                }
            }
        } finally {
            if (checkingGetterDataIndex) {
                ds.setCheckingGetterDataIndex(true);
            }
        }

        depth--;
        writeString(writer, "</Rows>", depth);
    }

    /**
     * Returns before writing anything for rows the save type excludes: NORMAL drops deleted rows,
     * UPDATED drops normal and deleted ones, DELETED drops normal, inserted and updated ones,
     * CHANGED drops normal rows, and ALL keeps every row. A save type not listed in the switch
     * filters nothing.
     */
    protected void writeRow(Writer writer, DataSet ds, int[] targetDataTypes, int rowIndex, int saveType, int depth)
            throws IOException
    {
        int rowType = ds.getRowType(rowIndex);

        // skip rows that the save type excludes
        switch (saveType)
        {
            case DataSet.SAVE_TYPE_ALL:
                break;
            case DataSet.SAVE_TYPE_NORMAL:
                if (rowType == DataSet.ROW_TYPE_DELETED)
                    return;
                break;
            case DataSet.SAVE_TYPE_UPDATED:
                if ((rowType == DataSet.ROW_TYPE_NORMAL) || (rowType == DataSet.ROW_TYPE_DELETED))
                    return;
                break;
            case DataSet.SAVE_TYPE_DELETED:
                if ((rowType == DataSet.ROW_TYPE_NORMAL) || (rowType == DataSet.ROW_TYPE_INSERTED) || (rowType == DataSet.ROW_TYPE_UPDATED))
                    return;
                break;
            case DataSet.SAVE_TYPE_CHANGED:
                if (rowType == DataSet.ROW_TYPE_NORMAL)
                    return;
                break;
        }
        // Under SAVE_TYPE_NORMAL every kept row opens as a plain Row; under any other save type
        // inserted, updated and deleted rows are marked, so an inserted row under CHANGED opens as
        // <Row type="insert">.
        switch (saveType)
        {
            case DataSet.SAVE_TYPE_NORMAL:
                writeString(writer, "<Row>", depth++);
                break;
            default:
                if (rowType == DataSet.ROW_TYPE_INSERTED)
                {
                    writeString(writer, "<Row type=\"insert\">", depth++);
                }
                else if (rowType == DataSet.ROW_TYPE_UPDATED)
                {
                    writeString(writer, "<Row type=\"update\">", depth++);
                }
                else if (rowType == DataSet.ROW_TYPE_DELETED)
                {
                    writeString(writer, "<Row type=\"delete\">", depth++);
                }
                else {
                    writeString(writer, "<Row>", depth++);
                }
        }

        int columnCount = ds.getColumnCount();

        // Constant columns are skipped because their value was written once in ColumnInfo. A null
        // cell writes no Col element at all, so an absent Col stands for null rather than an empty
        // string. When the column's own type is 13 the cell holds a file name and the FromFile
        // helpers load that file's content; the target type alone decides between text and base64
        // output.
        for (int i = 0; i < columnCount; i++)
        {
            ColumnHeader column = ds.getColumn(i);

            if (!column.isConstant())
            {
                String name = column.getName();

                int columnType = column.getDataType();
                int targetType = targetDataTypes[i];

                String value = null;

                if ((targetType == 13) || (DataTypes.isBinary(targetType)))
                {
                    byte[] binary = columnType == 13 ? getBinaryValueFromFile(ds, rowIndex, i, targetType) : getBinaryValue(ds, rowIndex, i);

                    if (binary != null)
                    {
                        writeBinary(writer, binary, "<Col id=\"" + name + "\">", "</Col>", depth);
                    }

                }
                else
                {
                    value = columnType == 13 ? getStringValueFromFile(ds, rowIndex, i, targetType) : getStringValue(ds, rowIndex, i);

                    if (value != null) {
                        writeString(writer, "<Col id=\"" + name + "\">" + value + "</Col>", depth);
                    }
                }
            }
        }

        // Original values are written as a nested OrgRow only for updated rows and only under ALL,
        // UPDATED and CHANGED; under NORMAL an updated row carries its current values alone.
        if (((saveType == DataSet.SAVE_TYPE_ALL) || (saveType == DataSet.SAVE_TYPE_UPDATED) || (saveType == DataSet.SAVE_TYPE_CHANGED)) && (rowType == DataSet.ROW_TYPE_UPDATED)) {
            writeSavedRow(writer, ds, targetDataTypes, rowIndex, depth);
        }

        depth--;
        writeString(writer, "</Row>", depth);
    }

    /**
     * Mirrors the cell loop of writeRow but reads the values saved before the update, one level
     * deeper inside the enclosing Row.
     */
    protected void writeSavedRow(Writer writer, DataSet ds, int[] targetDataTypes, int rowIndex, int depth)
            throws IOException
    {
        writeString(writer, "<OrgRow>", depth++);

        int columnCount = ds.getColumnCount();

        for (int i = 0; i < columnCount; i++)
        {
            ColumnHeader column = ds.getColumn(i);

            if (!column.isConstant())
            {
                String name = column.getName();

                int columnType = column.getDataType();
                int targetType = targetDataTypes[i];

                String value = null;

                if ((targetType == 13) || (DataTypes.isBinary(targetType)))
                {
                    byte[] binary = columnType == 13 ? getSavedBinaryValueFromFile(ds, rowIndex, i, targetType) : getSavedBinaryValue(ds, rowIndex, i);

                    if (binary != null)
                    {
                        writeBinary(writer, binary, "<Col id=\"" + name + "\">", "</Col>", depth);
                    }

                }
                else
                {
                    value = columnType == 13 ? getSavedStringValueFromFile(ds, rowIndex, i, targetType) : getSavedStringValue(ds, rowIndex, i);

                    if (value != null) {
                        writeString(writer, "<Col id=\"" + name + "\">" + value + "</Col>", depth);
                    }
                }
            }
        }

        depth--;
        writeString(writer, "</OrgRow>", depth);
    }

    /**
     * Writes one row from the removed-row store, indexed from 0 within that store rather than
     * among the live rows; it is always typed delete and never followed by an OrgRow.
     */
    protected void writeRemovedRow(Writer writer, DataSet ds, int[] targetDataTypes, int removedRowIndex, int depth)
            throws IOException
    {
        writeString(writer, "<Row type=\"delete\">", depth++);

        int columnCount = ds.getColumnCount();

        for (int i = 0; i < columnCount; i++)
        {
            ColumnHeader column = ds.getColumn(i);

            if (!column.isConstant())
            {
                String name = column.getName();

                int columnType = column.getDataType();
                int targetType = targetDataTypes[i];

                String value = null;

                if ((targetType == 13) || (DataTypes.isBinary(targetType)))
                {
                    byte[] binary = columnType == 13 ? getRemovedBinaryValueFromFile(ds, removedRowIndex, i, targetType) : getRemovedBinaryValue(ds, removedRowIndex, i);

                    if (binary != null)
                    {
                        writeBinary(writer, binary, "<Col id=\"" + name + "\">", "</Col>", depth);
                    }

                }
                else
                {
                    value = columnType == 13 ? getRemovedStringValueFromFile(ds, removedRowIndex, i, targetType) : getRemovedStringValue(ds, removedRowIndex, i);

                    if (value != null) {
                        writeString(writer, "<Col id=\"" + name + "\">" + value + "</Col>", depth);
                    }
                }
            }
        }

        depth--;
        writeString(writer, "</Row>", depth);
    }

    /**
     * Type 4 columns yield 1 or 0 from getBoolean; for types 0 and 2 the string goes through
     * encode, which passes null through, and other types are returned as getString gives them.
     */
    protected String getStringValue(DataSet ds, int rowIndex, int colIndex)
    {
        String value = null;

        ColumnHeader column = ds.getColumn(colIndex);
        int type = column.getDataType();

        if (type == 4)
        {
            return ds.getBoolean(rowIndex, colIndex) ? "1" : "0";
        }

        value = ds.getString(rowIndex, colIndex);

        switch (type)
        {
            case 2:
            case 0:
                value = encode(value);
        }

        return value;
    }

    /**
     * Overridable hook for a live cell's blob; a null result means writeRow omits the Col element.
     */
    protected byte[] getBinaryValue(DataSet ds, int rowIndex, int colIndex)
    {
        return ds.getBlob(rowIndex, colIndex);
    }

    /**
     * Treats the cell as a file name and returns the file's content as text, decoded with the JVM
     * default charset and then encoded, but only when the target type is 2. Any other target type,
     * a null name or an unreadable file yields null, and writeRow then writes no Col.
     */
    protected String getStringValueFromFile(DataSet ds, int rowIndex, int colIndex, int targetType)
            throws IOException
    {
        if (targetType == 2)
        {
            String filename = ds.getString(rowIndex, colIndex);

            byte[] content = loadFile(filename);

            if (this.log.isDebugEnabled()) {
                this.log.debug(StringUtils
                               .normalizeSpace("Loading data from file: filename=" + filename + ", content=" + content));
            }

            return content == null ? null : encode(new String(content));
        }

        return null;
    }

    /**
     * Loads the file named by the cell only for target types 12 and 13; other target types, a null
     * name or an unreadable file return null, so no Col is written.
     */
    protected byte[] getBinaryValueFromFile(DataSet ds, int rowIndex, int colIndex, int targetType)
            throws IOException
    {
        byte[] content = null;

        if ((targetType == 12) || (targetType == 13))
        {
            String filename = ds.getString(rowIndex, colIndex);

            content = loadFile(filename);

            if (this.log.isDebugEnabled()) {
                this.log.debug(StringUtils
                               .normalizeSpace("Loading data from file: filename=" + filename + ", content=" + content));
            }

        }

        return content;
    }

    /**
     * Saved-value counterpart of getStringValue: type 4 still becomes 1 or 0, but here only type 2
     * strings pass through encode.
     */
    protected String getSavedStringValue(DataSet ds, int rowIndex, int colIndex)
    {
        String value = null;

        ColumnHeader column = ds.getColumn(colIndex);
        int type = column.getDataType();

        if (type == 4)
        {
            return ds.getSavedBooleanData(rowIndex, colIndex) ? "1" : "0";
        }

        value = ds.getSavedStringData(rowIndex, colIndex);

        if (type == 2) {
            value = encode(value);
        }
        return value;
    }

    protected byte[] getSavedBinaryValue(DataSet ds, int rowIndex, int colIndex)
    {
        return ds.getSavedBlobData(rowIndex, colIndex);
    }

    /**
     * Same as getStringValueFromFile except that the file name comes from the cell's saved,
     * pre-update value.
     */
    protected String getSavedStringValueFromFile(DataSet ds, int rowIndex, int colIndex, int targetType)
            throws IOException
    {
        String value = null;

        if (targetType == 2)
        {
            String filename = ds.getSavedStringData(rowIndex, colIndex);

            byte[] content = loadFile(filename);

            if (this.log.isDebugEnabled()) {
                this.log.debug(StringUtils
                               .normalizeSpace("Loading saved data from file: filename=" + filename + ", content=" + content));
            }

            return content == null ? null : encode(new String(content));
        }

        return value;
    }

    /**
     * Same as getBinaryValueFromFile except that the file name comes from the cell's saved,
     * pre-update value.
     */
    protected byte[] getSavedBinaryValueFromFile(DataSet ds, int rowIndex, int colIndex, int targetType)
            throws IOException
    {
        byte[] content = null;

        if ((targetType == 12) || (targetType == 13))
        {
            String filename = ds.getSavedStringData(rowIndex, colIndex);

            content = loadFile(filename);

            if (this.log.isDebugEnabled()) {
                this.log.debug(StringUtils
                               .normalizeSpace("Loading saved data from file: filename=" + filename + ", content=" + content));
            }

        }

        return content;
    }

    /**
     * Removed-row counterpart of getStringValue: type 4 becomes 1 or 0, and only type 2 strings
     * pass through encode.
     */
    protected String getRemovedStringValue(DataSet ds, int removedRowIndex, int colIndex)
    {
        String value = null;

        ColumnHeader column = ds.getColumn(colIndex);
        int type = column.getDataType();

        if (type == 4)
        {
            return ds.getRemovedBooleanData(removedRowIndex, colIndex) ? "1" : "0";
        }

        value = ds.getRemovedStringData(removedRowIndex, colIndex);

        if (type == 2) {
            value = encode(value);
        }
        return value;
    }

    protected byte[] getRemovedBinaryValue(DataSet ds, int removedRowIndex, int colIndex)
    {
        return ds.getRemovedBlobData(removedRowIndex, colIndex);
    }

    /**
     * Same as getStringValueFromFile except that the file name is read from the removed-row store.
     */
    protected String getRemovedStringValueFromFile(DataSet ds, int removedRowIndex, int colIndex, int targetType)
            throws IOException
    {
        String value = null;

        if (targetType == 2)
        {
            String filename = ds.getRemovedStringData(removedRowIndex, colIndex);

            byte[] content = loadFile(filename);

            if (this.log.isDebugEnabled()) {
                this.log.debug(StringUtils
                               .normalizeSpace("Loading removed data from file: filename=" + filename + ", content=" + content));
            }

            return content == null ? null : encode(new String(content));
        }

        return value;
    }

    /**
     * Same as getBinaryValueFromFile except that the file name is read from the removed-row store.
     */
    protected byte[] getRemovedBinaryValueFromFile(DataSet ds, int removedRowIndex, int colIndex, int targetType)
            throws IOException
    {
        byte[] content = null;

        if ((targetType == 12) || (targetType == 13))
        {
            String filename = ds.getRemovedStringData(removedRowIndex, colIndex);

            content = loadFile(filename);

            if (this.log.isDebugEnabled()) {
                this.log.debug(StringUtils
                               .normalizeSpace("Loading removed data from file: filename=" + filename + ", content=" + content));
            }

        }

        return content;
    }

    /**
     * Writes one line: indentation for depth, then the text through the platform xml encoder, then
     * NL. Depth 3 writes TABS[3], three tabs, in one call; depth 8 loops eight times over TABS[1].
     */
    protected void writeString(Writer writer, String text, int depth)
            throws IOException
    {
        PlatformUtils.PlatformEncoder encoder = PlatformUtils.getPlatformEncoder("xml");

        if (depth == 0)
        {
            encoder.encodeTo(writer, text);
            writer.write(NL);
        }
        else if (depth < 6)
        {
            writer.write(TABS[depth]);
            encoder.encodeTo(writer, text);
            writer.write(NL);
        }
        else
        {
            for (int i = 0; i < depth; i++)
            {
                writer.write(TABS[1]);
            }

            encoder.encodeTo(writer, text);
            writer.write(NL);
        }
    }

    /**
     * Same indentation rules as writeString, but the open tag, the base64 text of data and the
     * close tag all go on a single line, such as <Col id="photo">...</Col>, so a large blob yields
     * one long line.
     */
    protected void writeBinary(Writer writer, byte[] data, String openTag, String closeTag, int depth)
            throws IOException
    {
        PlatformUtils.PlatformEncoder encoder = PlatformUtils.getPlatformEncoder("xml");

        if (depth == 0)
        {
            encoder.encodeTo(writer, openTag);
            encoder.encodeTo(writer,
                             Base64.encodeBytes(data, 8));
            encoder.encodeTo(writer, closeTag);
            writer.write(NL);
        }
        else if (depth < 6)
        {
            writer.write(TABS[depth]);
            encoder.encodeTo(writer, openTag);
            encoder.encodeTo(writer,
                             Base64.encodeBytes(data, 8));
            encoder.encodeTo(writer, closeTag);
            writer.write(NL);
        }
        else
        {
            for (int i = 0; i < depth; i++)
            {
                writer.write(TABS[1]);
            }

            encoder.encodeTo(writer, openTag);
            encoder.encodeTo(writer,
                             Base64.encodeBytes(data, 8));
            encoder.encodeTo(writer, closeTag);
            writer.write(NL);
        }
    }

    /**
     * Buffer-based indentation used by the column header writers, with the same table and loop
     * rules as writeString; depth 0 appends nothing.
     */
    protected void writeDepth(StringBuffer out, int depth)
    {
        if (depth == 0)
        {
            return;
        }

        if (depth < 6)
        {
            out.append(TABS[depth]);
        }
        else
        {
            for (int i = 0; i < depth; i++)
            {
                out.append(TABS[1]);
            }
        }
    }

    /**
     * Builds one target type per column, indexed like the columns themselves. Without a changer
     * each column keeps its own data type; with one, the changer is asked per column with the data
     * set alias, the column name and the original type, and its answer is used as given.
     */
    protected int[] getTargetDataTypes(DataSet ds, DataTypeChanger changer)
    {
        int columnCount = ds.getColumnCount();
        int[] targetDataTypes = new int[columnCount];

        for (int i = 0; i < columnCount; i++)
        {
            ColumnHeader column = ds.getColumn(i);

            if (changer == null)
            {
                targetDataTypes[i] = column.getDataType();
            }
            else {
                targetDataTypes[i] = changer.getDataType(ds.getAlias(),
                                                         column.getName(), column.getDataType());
            }
        }

        return targetDataTypes;
    }

    /**
     * Maps a type code to its declared name, first substituting 3 for 4, 8 for 5, 6 for 7 and 12
     * for 13; any other code is named directly by DataTypes.toStringType. A type 13 column is
     * therefore declared with the same name as a type 12 one.
     */
    protected String getDataType(int type)
    {
        if (type == 4)
        {
            return DataTypes.toStringType(3);
        }

        if (type == 5)
        {
            return DataTypes.toStringType(8);
        }

        if (type == 7)
        {
            return DataTypes.toStringType(6);
        }

        if (type == 13)
        {
            return DataTypes.toStringType(12);
        }

        return DataTypes.toStringType(type);
    }

    /**
     * Null passes through unchanged; otherwise platformCodec runs first and xmlCodec encodes its
     * result, so the two stages always apply in that order.
     */
    protected String encode(String value)
    {
        if (value == null) {
            return value;
        }
        return this.xmlCodec.encode(this.platformCodec.encode(value));
    }

    /**
     * Returns the whole file as bytes, or null when the name is null, no file handler matches it,
     * the handler yields no File, or the file cannot be read.
     */
    private byte[] loadFile(String filename)
            throws IOException
    {
        if (filename == null)
        {
            return null;
        }

        File file = null;

        PlatformUtils.PlatformFileHandler handler = PlatformUtils.getPlatformFileHandler(filename);

        if (handler != null)
        {
            file = handler.toFile();
        }

        // The loop copies exactly read bytes from the shared buffer on each pass and stops only at
        // -1; the input stream is closed in finally even if a read throws.
        if ((file != null) && (file.canRead()))
        {
            FileInputStream input = new FileInputStream(file);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = getBuffer();
            int read;
            try
            {
                while ((read = input.read(buffer)) != -1)
                {
                    data.write(buffer, 0, read);
                }

                data.close();

                return data.toByteArray();
            }
            finally {
                input.close();
            }
        }

        return null;
    }

    /**
     * Allocates BUFFER_SIZE bytes on the first call and returns that same array on every later
     * call.
     */
    private byte[] getBuffer() {
        if (this.buffer == null) {
            this.buffer = new byte[BUFFER_SIZE];
        }

        return this.buffer;
    }
}
