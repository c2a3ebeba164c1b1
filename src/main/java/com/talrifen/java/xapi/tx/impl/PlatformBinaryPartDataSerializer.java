/*
 * Writes Variables and DataSets as a binary stream of length-prefixed sections to the
 * DataOutputStream given to setOutputStream, which must be set before writeDataSet or writeTail
 * run. writeVariable only collects variables. They are emitted as one variable-list section when a
 * different DataSet is written next or when writeTail runs. Each DataSet is written at once as a
 * section header, its column headers and its rows. The field data remembers the last object passed
 * in, so the next call knows whether to emit pending variables, close a DataSet section with an
 * int 0, or only append rows to the same DataSet. Most chunks are first built in a
 * ByteArrayOutputStream so their byte length can precede them, and are then passed through the
 * "bin" platform encoder.
 */
package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.ConstantColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.data.VariableList;
import com.talrifen.java.xapi.tx.DataTypeChanger;
import com.talrifen.java.xapi.tx.PartDataSerializer;
import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.PlatformUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every instance keeps state between calls (pending variables, the last object written, cached
 * column orders and a copy buffer), so the calls on one instance form a single output sequence.
 */
public class PlatformBinaryPartDataSerializer implements PartDataSerializer
{

    /**
     * Used for debug traces of what is written and for errors logged before they are rethrown as
     * PlatformException.
     */
    private Log log = LogFactory.getLog(PlatformBinaryPartDataSerializer.class);

    /**
     * Names, aliases and string values are turned into bytes with this charset; setCharset does
     * not change it.
     */
    private static final String CHARSET = "UTF-8";
    /**
     * Size of the single copy buffer shared by writeStringFromFile and writeBlobFromFile.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * When true, getColumnIndexes orders row columns by case-insensitive name through
     * sortColumnIndexes; while false, rows keep the DataSet's own column order.
     */
    private static final boolean COLUMN_SORT = false;

    /**
     * Applied to string values in writeValue(String) before byte conversion; strings copied from
     * files do not pass through it.
     */
    private PlatformCodec platformCodec = new PlatformCodec();

    /**
     * Target of all output; it stays null until setOutputStream runs, and writeDataSet and
     * writeTail write to it directly.
     */
    private DataOutputStream out;
    /**
     * Optional; when null, getTargetDataTypes keeps each column's own data type.
     */
    private DataTypeChanger dataTypeChanger;

    /**
     * Variables gathered by writeVariable, created on the first call and written as one section by
     * writeVariableList.
     */
    private VariableList vl;

    /**
     * Last Variable or DataSet passed in; writeDataSet and writeTail read it to decide whether to
     * emit pending variables, an END_OF_SECTION int 0, or only more rows.
     */
    private Object data;

    /**
     * Maps a DataSet key built in getColumnIndexes to the column indexes written for each row.
     */
    private Map columnIndexesMap = new HashMap();

    /**
     * Created lazily by getBuffer and kept for the life of the instance.
     */
    private byte[] buffer;

    /**
     * Ignored; text is always encoded as UTF-8.
     */
    public void setCharset(String charset)
    {
        // no operation
    }

    /**
     * Ignored; no property changes the output.
     */
    public void setProperty(String key, Object value)
    {
        // no operation
    }

    /**
     * Read by getTargetDataTypes each time writeDataSet runs, so it affects DataSets written after
     * it is set.
     */
    public void setDataTypeChanger(DataTypeChanger dataTypeChanger)
    {
        this.dataTypeChanger = dataTypeChanger;
    }

    public void setOutputStream(OutputStream out) throws PlatformException
    {
        // An existing DataOutputStream is reused so no second wrapper is stacked; any other stream
        // is wrapped to get the big-endian short, int and double writes used throughout.
        this.out = out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
    }

    public void setWriter(Writer writer) throws PlatformException
    {
        // Output is binary only, so a character Writer is always rejected.
        throw new UnsupportedOperationException("Unsupported content type: " + "PlatformBinary");
    }

    /**
     * Writes nothing; each section carries its own header, written by writeDataSet and
     * writeVariableList.
     */
    public void writeHead() throws PlatformException
    {
        // no operation
    }

    /**
     * Closes the section left open by the last write, then flushes; an IOException is logged and
     * rethrown as PlatformException.
     */
    public void writeTail() throws PlatformException
    {
        try
        {
            // If a Variable came last, the collected variables have not reached the stream yet; if
            // nothing was written at all, only the flush happens.
            if (data instanceof Variable)
            {
                writeVariableList(out, vl, dataTypeChanger);
            }
            else if (data instanceof DataSet)
            {
                out.writeInt(0); // write END_OF_SECTION.
            }

            // Pushes out any bytes the underlying stream still holds.
            out.flush();
        }
        catch (IOException e)
        {
            String contentType = "PlatformBinary";
            if (log.isErrorEnabled())
                log.error(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
            // The message holds only the content type; the cause is attached to both the log entry
            // and the thrown exception.
            throw new PlatformException(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
        }
    }

    /**
     * Nothing reaches the stream here: the variable is added to vl and written later by
     * writeVariableList, which writeDataSet or writeTail call when a Variable was the last object
     * passed in.
     */
    public void writeVariable(Variable variable) throws PlatformException
    {
        if (this.vl == null)
        {
            this.vl = new VariableList();
        }
        this.vl.add(variable);

        // Marks a Variable as last written, so the next writeDataSet or writeTail writes the
        // variable list first.
        this.data = variable;
    }

    /**
     * Writes a full DataSet section, or only more rows when the same instance was written just
     * before; an IOException is logged and rethrown as PlatformException.
     */
    public void writeDataSet(DataSet dataSet) throws PlatformException
    {
        try
        {
            String name = dataSet.getName();
            String alias = dataSet.getAlias();

            if (log.isDebugEnabled())
                log.debug(StringUtils.normalizeSpace("Writing DataSet: name=" + name + ", alias=" + alias + ", columnCount=" + dataSet.getColumnCount()
                        + ", rowCount=" + dataSet.getRowCount() + ", removedRowCount=" + dataSet.getRemovedRowCount()));

            // Identity check: the same DataSet object passed twice in a row, with no Variable in
            // between, continues the open section with its current rows and no header or
            // END_OF_SECTION between the two calls.
            if (data == dataSet)
            {
                // same DataSet as before: append rows only
                int[] targetDataTypes = getTargetDataTypes(dataSet, dataTypeChanger);
                // Target types are recomputed on every call, so a changer set after the first call
                // changes how these appended rows are typed.
                writeRowData(out, dataSet, targetDataTypes);
            }
            else
            {
                // Before a new section starts, the open one is closed: pending variables are
                // written, or the previous DataSet gets its int 0 terminator.
                if (data instanceof Variable)
                {
                    writeVariableList(out, vl, dataTypeChanger);
                }
                else if (data instanceof DataSet)
                {
                    out.writeInt(0); // write END_OF_SECTION.
                }

                // write DataSetHeader
                out.writeShort(0xFE01);
                // The section header is the short 0xFE01 followed by the short 5000, the same
                // second short the variable-list header uses.
                out.writeShort(5000);

                // write ColumnHeaders
                int[] targetDataTypes = getTargetDataTypes(dataSet, dataTypeChanger);
                // One target-type array is shared by headers and rows so the declared column types
                // match the way values are encoded.
                writeColumnHeaders(out, dataSet, targetDataTypes);

                // write dataSet.
                writeRowData(out, dataSet, targetDataTypes);
            }

            // Flushes after every DataSet call, including calls that only append rows.
            out.flush();

            // Set only after the write succeeded; after an IOException, data still refers to the
            // previous object.
            this.data = dataSet;
        }
        catch (IOException e)
        {
            String contentType = "PlatformBinary";
            if (log.isErrorEnabled())
                log.error(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
            throw new PlatformException(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
        }
    }

    //-- Binary Write Methods ---------------------------------------------------------------------

    private void writeVariableList(DataOutputStream out, VariableList variableList, DataTypeChanger dataTypeChanger) throws IOException
    {
        // The variable body goes through the same "bin" encoder as column headers and rows; the
        // two header shorts written before it do not.
        PlatformUtils.PlatformEncoder encoder = PlatformUtils.getPlatformEncoder("bin");

        int count = variableList.size();
        if (log.isDebugEnabled())
            log.debug(StringUtils.normalizeSpace("Writing VariableList: count=" + count));
        // An empty list writes nothing at all, not even its header.
        if (count == 0)
            return;

        // write VariableListHeader (outside)
        out.writeShort(0xFE10); // always 0xFE10 (VariableList)
        // Header 0xFE10 then 5000, written straight to out ahead of the encoded body.
        out.writeShort(5000);

        // The body is built in memory first because its byte length must be written before it.
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        DataOutputStream slimOut = new DataOutputStream(byteArrayOut);
        try
        {
            // write VariableListData (inside)
            slimOut.writeShort(count);

            for (int i = 0; i < count; i++)
            {
                Variable var = variableList.get(i);
                // Each entry goes into the in-memory body, not to out.
                writeVariable(slimOut, var, dataTypeChanger);
            }
        }
        finally
        {
            // Closing flushes slimOut into byteArrayOut before toByteArray reads the bytes.
            slimOut.close();
            byteArrayOut.close();
        }

        byte[] data = byteArrayOut.toByteArray();
        // The length written is that of the body before it is passed to the encoder.
        writeLength(out, data.length);
        encoder.encodeTo(out, data);
    }

    /**
     * Writes one entry as the name's UTF-8 byte length (a short), the name bytes, then a tagged
     * value chosen by the variable's type; types 1, 13 and any unknown type write only the empty
     * tag.
     */
    private void writeVariable(DataOutputStream out, Variable var, DataTypeChanger dataTypeChanger) throws IOException
    {
        String name = var.getName();
        int type = var.getType();

        // write variable name length and value.
        byte[] b = name.getBytes(CHARSET);
        // The length counts bytes, not characters: a name of three two-byte UTF-8 characters
        // writes 6.
        out.writeShort(b.length);
        out.write(b);

        // write actual data.
        switch (type)
        {
            case 1:
                writeEmptyValue(out);
                break;
            case 2:
                writeValue(out, var.getString());
                break;
            case 3:
                writeValue(out, var.getInt());
                break;
            case 4:
                writeValue(out, var.getBoolean());
                break;
            case 5:
                writeValue(out, var.getLong());
                break;
            case 6:
                writeValue(out, var.getFloat());
                break;
            case 7:
                writeValue(out, var.getDouble());
                break;
            case 8:
                writeValue(out, var.getBigDecimal());
                break;
            // Types 9, 10 and 11 all read getDateTime and go through three writers that produce
            // identical bytes.
            case 9:
                writeDateValue(out, var.getDateTime());
                break;
            case 10:
                writeTimeValue(out, var.getDateTime());
                break;
            case 11:
                writeValue(out, var.getDateTime());
                break;
            case 12:
                writeValue(out, var.getBlob());
                break;
            case 13:
                writeEmptyValue(out);
                break;
            default:
                writeEmptyValue(out);
        }
    }

    /**
     * Builds the column-header chunk in memory as the alias, the constant-column block and the
     * normal-column block, then writes its length and passes it through the encoder.
     */
    private void writeColumnHeaders(DataOutputStream out, DataSet dataSet, int[] targetDataTypes) throws IOException
    {
        String alias = dataSet.getAlias();
        PlatformUtils.PlatformEncoder encoder = PlatformUtils.getPlatformEncoder("bin");

        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        DataOutputStream slimOut = new DataOutputStream(byteArrayOut);

        try
        {
            // write alias length and value.
            byte[] b = alias.getBytes(CHARSET);
            // The alias length is its UTF-8 byte count, written as a short.
            slimOut.writeShort(b.length);
            slimOut.write(b);

            // write all constant column headers.
            writeConstantColumnHeaders(slimOut, dataSet, targetDataTypes);

            // write all normal column headers.
            writeDefaultColumnHeaders(slimOut, dataSet, targetDataTypes);
        }
        finally
        {
            slimOut.close();
            byteArrayOut.close();
        }

        byte[] data = byteArrayOut.toByteArray();
        writeLength(out, data.length);
        encoder.encodeTo(out, data);
    }

    /**
     * Writes the count of non-constant columns, then for each one its name, a binary type code,
     * its size and a fixed 1; constant columns are skipped because writeConstantColumnHeaders
     * already wrote them.
     */
    private void writeDefaultColumnHeaders(DataOutputStream out, DataSet dataSet, int[] targetDataTypes) throws IOException
    {
        int columnCount = dataSet.getColumnCount();
        int normalColumnCount = 0;
        int size;

        // A first pass counts the columns, since the count must come before the entries.
        for (int i = 0; i < columnCount; i++)
        {
            if (!dataSet.getColumn(i).isConstant())
            {
                normalColumnCount++;
            }
        }

        out.writeShort(normalColumnCount);

        for (int index = 0; index < columnCount; index++)
        {
            ColumnHeader columnHeader = dataSet.getColumn(index);
            if (columnHeader.isConstant() == false)
            {
                byte[] b = columnHeader.getName().getBytes(CHARSET);
                out.writeShort(b.length); // name length
                out.write(b); // name

                // targetDataTypes is indexed by position among all columns, constants included, so
                // index is used directly.
                int dataType = targetDataTypes[index];
                // The size comes from the column header even when the changer chose a different
                // type.
                size = columnHeader.getDataSize();

                // map to binary column type.
                switch (dataType)
                {
                    // Several source types share one binary code: 3 and 4 become 2, 6 and 7 become
                    // 3, 5 and 8 become 4, 12 and 13 become 8, and 1 and unknown types become 0.
                    // So a type-4 column is declared as 2, matching its values, which are written
                    // as 0x0003 ints holding 1 or 0.
                    case 1:
                        out.writeShort(0);
                        break;
                    case 2:
                        out.writeShort(1);
                        break;
                    case 3:
                        out.writeShort(2);
                        break;
                    case 4:
                        out.writeShort(2);
                        break;
                    case 5:
                        out.writeShort(4);
                        break;
                    case 6:
                        out.writeShort(3);
                        break;
                    case 7:
                        out.writeShort(3);
                        break;
                    case 8:
                        out.writeShort(4);
                        break;
                    case 9:
                        out.writeShort(5);
                        break;
                    case 10:
                        out.writeShort(6);
                        break;
                    case 11:
                        out.writeShort(7);
                        break;
                    case 12:
                        out.writeShort(8);
                        break;
                    case 13:
                        out.writeShort(8);
                        break;
                    default:
                        out.writeShort(0);
                        break;
                }

                out.writeShort(size);
                out.writeShort(1); // always 1
            }
        }
    }

    /**
     * Writes the constant columns as a block shaped like a variable list: header 0xFE10 and 5000,
     * a length, then a count and name/value pairs taken from the headers rather than from rows.
     */
    private void writeConstantColumnHeaders(DataOutputStream out, DataSet dataSet, int[] targetDataTypes) throws IOException
    {
        // write constant ColumnHeaders (outside)
        out.writeShort(0xFE10); // always 0xFE10 (VariableList)
        out.writeShort(5000);

        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        DataOutputStream slimOut = new DataOutputStream(byteArrayOut);

        try
        {
            // write constant ColumnHeaders (inside)
            int columnCount = dataSet.getColumnCount();
            int consColumnCount = 0;

            // A first pass counts constants, since the count precedes the entries.
            for (int index = 0; index < columnCount; index++)
            {
                if (dataSet.getColumn(index).isConstant())
                {
                    consColumnCount++;
                }
            }

            slimOut.writeShort(consColumnCount);

            for (int index = 0; index < columnCount; index++)
            {
                ColumnHeader columnHeader = dataSet.getColumn(index);
                if (columnHeader.isConstant())
                {
                    // A header reporting isConstant() is cast to ConstantColumnHeader; any other
                    // class there throws ClassCastException.
                    ConstantColumnHeader constantHeader = (ConstantColumnHeader) columnHeader;

                    // write header.
                    byte[] b = constantHeader.getName().getBytes(CHARSET);
                    slimOut.writeShort(b.length); // name length
                    slimOut.write(b); // name

                    // write value.
                    int type = constantHeader.getDataType();
                    int targetDataType = targetDataTypes[index];

                    // A constant whose own type is 13 is always written as its string value,
                    // whatever the target type.
                    if (type == 13)
                    {
                        writeValue(slimOut, constantHeader.getStringValue(dataSet));
                    }
                    else
                    {
                        // For constants a target of 13 falls back to the original type: a constant
                        // of type 3 with target 13 is written through getIntValue as an 0x0003
                        // int.
                        if (targetDataType == 13)
                        {
                            targetDataType = type;
                        }

                        switch (targetDataType)
                        {
                            case 1:
                                writeEmptyValue(slimOut);
                                break;
                            case 2:
                                writeValue(slimOut, constantHeader.getStringValue(dataSet));
                                break;
                            case 3:
                                writeValue(slimOut, constantHeader.getIntValue(dataSet));
                                break;
                            case 4:
                                writeValue(slimOut, constantHeader.getBooleanValue(dataSet));
                                break;
                            case 5:
                                writeValue(slimOut, constantHeader.getLongValue(dataSet));
                                break;
                            case 6:
                                writeValue(slimOut, constantHeader.getFloatValue(dataSet));
                                break;
                            case 7:
                                writeValue(slimOut, constantHeader.getDoubleValue(dataSet));
                                break;
                            case 8:
                                writeValue(slimOut, constantHeader.getBigDecimalValue(dataSet));
                                break;
                            case 9:
                                writeDateValue(slimOut, constantHeader.getDateTimeValue(dataSet));
                                break;
                            case 10:
                                writeTimeValue(slimOut, constantHeader.getDateTimeValue(dataSet));
                                break;
                            case 11:
                                writeValue(slimOut, constantHeader.getDateTimeValue(dataSet));
                                break;
                            case 12:
                                writeValue(slimOut, constantHeader.getBlobValue(dataSet));
                                break;
                            default:
                                writeEmptyValue(slimOut);
                        }
                    }
                }
            }
        }
        finally
        {
            slimOut.close();
            byteArrayOut.close();
        }

        byte[] data = byteArrayOut.toByteArray();
        writeLength(out, data.length);
        // Written with out.write rather than the encoder; these bytes are encoded once, as part of
        // the column-header chunk that writeColumnHeaders encodes.
        out.write(data);
    }

    /**
     * Writes each current row and, for save types ALL, DELETED and CHANGED, each removed row,
     * every row as its own length-prefixed encoded chunk.
     */
    private void writeRowData(DataOutputStream out, DataSet dataSet, int targetDataTypes[]) throws IOException
    {
        int saveType = dataSet.getSaveType();
        // SAVE_TYPE_NONE is replaced by DEFAULT_SAVE_TYPE so writeRow and the removed-row check
        // always see a concrete save type.
        if (saveType == DataSet.SAVE_TYPE_NONE)
        {
            saveType = DataSet.DEFAULT_SAVE_TYPE;
        }

        PlatformUtils.PlatformEncoder encoder = PlatformUtils.getPlatformEncoder("bin");

        // write rows from 0 to rowCount.

        int rowCount = dataSet.getRowCount();
        if (log.isDebugEnabled())
            log.debug(StringUtils.normalizeSpace("Writing rows: count=" + rowCount));

        // Getter index checking is switched off for the loops and switched back on at the end only
        // if it was on before.
        boolean checking = dataSet.isCheckingGetterDataIndex();
        if (checking == true)
            dataSet.setCheckingGetterDataIndex(false);

        for (int row = 0; row < rowCount; row++)
        {
            // Use ByteArrayOutputStream to decide length of row
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            DataOutputStream slimOut = new DataOutputStream(byteArrayOut);
            // Each row gets its own buffer so its byte length is known before anything reaches
            // out.
            writeRow(slimOut, dataSet, targetDataTypes, row, saveType);
            slimOut.close();
            byteArrayOut.close();

            byte[] data = byteArrayOut.toByteArray();

            // writeRow writes nothing for rows its save type filters out, so an empty buffer means
            // a skipped row and no length is written. Example: save type NORMAL over 5 rows, one
            // of them deleted, writes 4 row chunks.
            if (data.length > 0)
            {
                writeLength(out, data.length);
                encoder.encodeTo(out, data);
            }
        }

        // write removed rows from 0 to removedRowCount.
        if ((saveType == DataSet.SAVE_TYPE_ALL) || (saveType == DataSet.SAVE_TYPE_DELETED) || (saveType == DataSet.SAVE_TYPE_CHANGED))
        {
            // Removed rows are held apart from the current rows; writeRemovedRow writes every one
            // of them without further filtering.
            int removedRowCount = dataSet.getRemovedRowCount();
            if (log.isDebugEnabled())
                log.debug(StringUtils.normalizeSpace("Writing removed rows: removedCount=" + removedRowCount));

            for (int row = 0; row < removedRowCount; row++)
            {
                // Use ByteArrayOutputStream to decide length of row
                ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
                DataOutputStream slimOut = new DataOutputStream(byteArrayOut);
                writeRemovedRow(slimOut, dataSet, targetDataTypes, row);
                slimOut.close();
                byteArrayOut.close();

                byte[] data = byteArrayOut.toByteArray();

                // Same empty-buffer check as for current rows.
                if (data.length > 0)
                {
                    writeLength(out, data.length);
                    encoder.encodeTo(out, data);
                }
            }
        }

        // Restores index checking only when it was switched off above.
        if (checking == true)
            dataSet.setCheckingGetterDataIndex(true);
    }

    /**
     * Writes one row as a row-type short, a column count, the tagged values and, for updated rows
     * under save types ALL, UPDATED and CHANGED, the saved values; when the save type excludes the
     * row it returns without writing anything.
     */
    private void writeRow(DataOutputStream out, DataSet dataSet, int targetDataTypes[], int row, int saveType) throws IOException
    {
        // get row type.
        int rowType = dataSet.getRowType(row);

        // do not save rows that not satisfies saveOption.
        switch (saveType)
        {
            // NORMAL drops only deleted rows; UPDATED drops normal and deleted rows; DELETED drops
            // normal, inserted and updated rows; CHANGED drops only normal rows; ALL and any other
            // save type keep every row.
            case DataSet.SAVE_TYPE_ALL:
            {
                break;
            }
            case DataSet.SAVE_TYPE_NORMAL:
            {
                if (rowType == DataSet.ROW_TYPE_DELETED)
                    return;
                break;
            }
            case DataSet.SAVE_TYPE_UPDATED:
            {
                if ((rowType == DataSet.ROW_TYPE_NORMAL) || (rowType == DataSet.ROW_TYPE_DELETED))
                    return;
                break;
            }
            case DataSet.SAVE_TYPE_DELETED:
            {
                if ((rowType == DataSet.ROW_TYPE_NORMAL) || (rowType == DataSet.ROW_TYPE_INSERTED) || (rowType == DataSet.ROW_TYPE_UPDATED))
                    return;
                break;
            }
            case DataSet.SAVE_TYPE_CHANGED:
            {
                if (rowType == DataSet.ROW_TYPE_NORMAL)
                    return;
                break;
            }
            default:
        }

        // Only non-constant columns appear in rows; constants were written once in the column
        // headers.
        int colIndexes[] = getColumnIndexes(dataSet);
        int colCount = colIndexes.length;

        // Under NORMAL every written row carries 1, so inserted and updated rows are not told
        // apart from unchanged ones.
        if (saveType == DataSet.SAVE_TYPE_NORMAL)
        {
            out.writeShort(1); // rowType
        }
        else
        {
            // write row header.
            switch (rowType) // map to binary rowType.
            {
                // Normal, inserted, updated and deleted rows are written as 1, 2, 4 and 8; an
                // unknown row type is written as 1.
                case DataSet.ROW_TYPE_NORMAL:
                    out.writeShort(1); // write dummy 1
                    break;
                case DataSet.ROW_TYPE_INSERTED:
                    out.writeShort(2); // write dummy 2
                    break;
                case DataSet.ROW_TYPE_UPDATED:
                    out.writeShort(4); // write dummy 4
                    break;
                case DataSet.ROW_TYPE_DELETED:
                    out.writeShort(8);
                    break;
                default:
                    out.writeShort(1); // write dummy, default is normal
            }
        }

        out.writeShort(colCount); // write column count to the stream.

        // write column values.
        for (int i = 0; i < colCount; i++)
        {
            // col is a position among all columns, so it also selects the matching entry of
            // targetDataTypes.
            int col = colIndexes[i];

            int type = dataSet.getColumn(col).getDataType();
            int targetDataType = targetDataTypes[col];

            // For a type-13 column the cell's string is taken as a file reference resolved through
            // PlatformUtils; the file's bytes become the value, as a string for target 2 or as a
            // byte array for targets 12 and 13, and any other target gets an empty value.
            if (type == 13)
            {
                // convert Any type data
                if (targetDataType == 2)
                {
                    String value = dataSet.getString(row, col);
                    writeStringFromFile(out, value);
                }
                else if (targetDataType == 12 || targetDataType == 13)
                {
                    String value = dataSet.getString(row, col);
                    writeBlobFromFile(out, value);
                }
                else
                {
                    writeEmptyValue(out);
                }
            }
            else
            {
                // For other columns the target type picks the getter and writer; the int, boolean,
                // long, float and double cases go through helpers that write an empty value for
                // null instead of converting it.
                switch (targetDataType)
                {
                    case 1:
                        writeEmptyValue(out);
                        break;
                    case 2:
                        writeValue(out, dataSet.getString(row, col));
                        break;
                    case 3:
                        writeIntValue(out, dataSet, row, col, dataSet.getObject(row, col));
                        break;
                    case 4:
                        writeBooleanValue(out, dataSet, row, col, dataSet.getObject(row, col));
                        break;
                    case 5:
                        writeLongValue(out, dataSet, row, col, dataSet.getObject(row, col));
                        break;
                    case 6:
                        writeFloatValue(out, dataSet, row, col, dataSet.getObject(row, col));
                        break;
                    case 7:
                        writeDoubleValue(out, dataSet, row, col, dataSet.getObject(row, col));
                        break;
                    case 8:
                        writeValue(out, dataSet.getBigDecimal(row, col));
                        break;
                    case 9:
                        writeDateValue(out, dataSet.getDateTime(row, col));
                        break;
                    case 10:
                        writeTimeValue(out, dataSet.getDateTime(row, col));
                        break;
                    case 11:
                        writeValue(out, dataSet.getDateTime(row, col));
                        break;
                    case 12:
                        writeValue(out, dataSet.getBlob(row, col));
                        break;
                    case 13:
                        writeValue(out, dataSet.getBlob(row, col));
                        break;
                    default:
                        writeEmptyValue(out);
                }
            }
        }

        // write internal saved data if it is an updated row.
        if (((saveType == DataSet.SAVE_TYPE_ALL) || (saveType == DataSet.SAVE_TYPE_UPDATED) || (saveType == DataSet.SAVE_TYPE_CHANGED))
                && (rowType == DataSet.ROW_TYPE_UPDATED))
        {
            // The saved values follow the current ones in the same row chunk, so a reader of an
            // updated row sees the current values first, then the saved ones.
            writeSavedRow(out, dataSet, targetDataTypes, row);
        }
    }

    /**
     * Writes the saved values of an updated row, after their column count, as
     * PlatformBinaryDataSerializer does and PlatformBinaryDataDeserializer reads.
     */
    private void writeSavedRow(DataOutputStream out, DataSet dataSet, int targetDataTypes[], int row) throws IOException
    {
        // Uses the cached column order, so saved values line up with the current values written
        // just before.
        int colIndexes[] = getColumnIndexes(dataSet);
        int colCount = colIndexes.length;

        // write row header.
        out.writeShort(colCount); // write column count to the stream.

        // write column values.
        for (int i = 0; i < colCount; i++)
        {
            int col = colIndexes[i];

            int type = dataSet.getColumn(col).getDataType();
            int targetDataType = targetDataTypes[col];

            if (type == 13)
            {
                // convert Any type data
                if (targetDataType == 2)
                {
                    // Saved type-13 values are file references too, resolved the same way as in
                    // writeRow.
                    String value = dataSet.getSavedStringData(row, col);
                    writeStringFromFile(out, value);
                }
                else if (targetDataType == 12 || targetDataType == 13)
                {
                    String value = dataSet.getSavedStringData(row, col);
                    writeBlobFromFile(out, value);
                }
                else
                {
                    writeEmptyValue(out);
                }
            }
            else
            {
                // Every value here comes from the saved getters, not the current ones.
                switch (targetDataType)
                {
                    case 1:
                        writeEmptyValue(out);
                        break;
                    case 2:
                        writeValue(out, dataSet.getSavedStringData(row, col));
                        break;
                    case 3:
                        writeIntValue(out, dataSet, row, col, dataSet.getSavedData(row, col));
                        break;
                    case 4:
                        writeBooleanValue(out, dataSet, row, col, dataSet.getSavedData(row, col));
                        break;
                    case 5:
                        writeLongValue(out, dataSet, row, col, dataSet.getSavedData(row, col));
                        break;
                    case 6:
                        writeFloatValue(out, dataSet, row, col, dataSet.getSavedData(row, col));
                        break;
                    case 7:
                        writeDoubleValue(out, dataSet, row, col, dataSet.getSavedData(row, col));
                        break;
                    case 8:
                        writeValue(out, dataSet.getSavedBigDecimalData(row, col));
                        break;
                    case 9:
                        writeDateValue(out, dataSet.getSavedDateTimeData(row, col));
                        break;
                    case 10:
                        writeTimeValue(out, dataSet.getSavedDateTimeData(row, col));
                        break;
                    case 11:
                        writeValue(out, dataSet.getSavedDateTimeData(row, col));
                        break;
                    case 12:
                        writeValue(out, dataSet.getSavedBlobData(row, col));
                        break;
                    case 13:
                        writeValue(out, dataSet.getSavedBlobData(row, col));
                        break;
                    default:
                        writeEmptyValue(out);
                }
            }
        }
    }

    /**
     * Writes one removed row with row type always 8 and values from the removed-row getters; row
     * indexes the removed rows, not the current ones.
     */
    private void writeRemovedRow(DataOutputStream out, DataSet dataSet, int targetDataTypes[], int row) throws IOException
    {
        int colIndexes[] = getColumnIndexes(dataSet);
        int colCount = colIndexes.length;

        // write row header.
        out.writeShort(8); // write dummy 8
        out.writeShort(colCount); // write column count to the stream.

        // write column values.
        for (int i = 0; i < colCount; i++)
        {
            int col = colIndexes[i];

            int type = dataSet.getColumn(col).getDataType();
            int targetDataType = targetDataTypes[col];

            // Type-13 values are file references here as well, handled as in writeRow.
            if (type == 13)
            {
                // convert Any type data
                if (targetDataType == 2)
                {
                    String value = dataSet.getRemovedStringData(row, col);
                    writeStringFromFile(out, value);
                }
                else if (targetDataType == 12 || targetDataType == 13)
                {
                    String value = dataSet.getRemovedStringData(row, col);
                    writeBlobFromFile(out, value);
                }
                else
                {
                    writeEmptyValue(out);
                }
            }
            else
            {
                switch (targetDataType)
                {
                    case 1:
                        writeEmptyValue(out);
                        break;
                    case 2:
                        writeValue(out, dataSet.getRemovedStringData(row, col));
                        break;
                    case 3:
                        writeIntValue(out, dataSet, row, col, dataSet.getRemovedData(row, col));
                        break;
                    case 4:
                        writeBooleanValue(out, dataSet, row, col, dataSet.getRemovedData(row, col));
                        break;
                    case 5:
                        writeLongValue(out, dataSet, row, col, dataSet.getRemovedData(row, col));
                        break;
                    case 6:
                        writeFloatValue(out, dataSet, row, col, dataSet.getRemovedData(row, col));
                        break;
                    case 7:
                        writeDoubleValue(out, dataSet, row, col, dataSet.getRemovedData(row, col));
                        break;
                    case 8:
                        writeValue(out, dataSet.getRemovedBigDecimalData(row, col));
                        break;
                    case 9:
                        writeDateValue(out, dataSet.getRemovedDateTimeData(row, col));
                        break;
                    case 10:
                        writeTimeValue(out, dataSet.getRemovedDateTimeData(row, col));
                        break;
                    case 11:
                        writeValue(out, dataSet.getRemovedDateTimeData(row, col));
                        break;
                    case 12:
                        writeValue(out, dataSet.getRemovedBlobData(row, col));
                        break;
                    case 13:
                        writeValue(out, dataSet.getRemovedBlobData(row, col));
                        break;
                    default:
                        writeEmptyValue(out);
                }
            }
        }
    }

    //-- Primitive Write Methods ------------------------------------------------------------------

    private void writeValue(DataOutputStream out, String value) throws IOException
    {
        // Null becomes the bare tag 0x0000; otherwise the tag 0x0015, the byte count in
        // writeLength form, then the bytes.
        if (value == null)
        {
            out.writeShort(0x0000);
        }
        else
        {
            // The codec runs before byte conversion, so the length counts the UTF-8 bytes of the
            // encoded string.
            value = platformCodec.encode(value);
            out.writeShort(0x0015);
            byte[] b = value.getBytes(CHARSET);
            writeLength(out, b.length);

            out.write(b);
        }
    }

    private void writeValue(DataOutputStream out, int value) throws IOException
    {
        // Tag 0x0003 followed by a 4-byte int, 6 bytes in all.
        out.writeShort(0x0003);
        out.writeInt(value);
    }

    private void writeValue(DataOutputStream out, boolean value) throws IOException
    {
        // Booleans share the int tag: true becomes 0x0003 then 1, false 0x0003 then 0.
        out.writeShort(0x0003);
        out.writeInt(value ? 1 : 0);
    }

    private void writeValue(DataOutputStream out, long value) throws IOException
    {
        // Longs go as decimal text under tag 0x0028, the same tag BigDecimal uses: -42 becomes the
        // 3 bytes of "-42" with length 3; getBytes() uses the platform default charset.
        out.writeShort(0x0028);
        byte[] b = String.valueOf(value).getBytes();
        writeLength(out, b.length);
        out.write(b);
    }

    private void writeValue(DataOutputStream out, float value) throws IOException
    {
        // The float is widened to double under the same tag as doubles, so 0.1f is written as
        // 0.10000000149011612.
        out.writeShort(0x0004);
        out.writeDouble(value);
    }

    private void writeValue(DataOutputStream out, double value) throws IOException
    {
        out.writeShort(0x0004);
        out.writeDouble(value);
    }

    private void writeValue(DataOutputStream out, BigDecimal value) throws IOException
    {
        if (value == null)
        {
            out.writeShort(0x0000);
        }
        else
        {
            // toString may use exponent notation, so a value built from "1E+3" is written as the
            // text 1E+3.
            out.writeShort(0x0028);
            byte[] b = value.toString().getBytes();
            writeLength(out, b.length);
            out.write(b);
        }
    }

    private void writeDateValue(DataOutputStream out, Date value) throws IOException
    {
        if (value == null)
        {
            out.writeShort(0x0000);
        }
        else
        {
            out.writeShort(0x0029);
            // The date is sent as its milliseconds from the epoch plus the zone offset, stored in
            // a double, as PlatformBinaryDataSerializer writes it.
            out.writeDouble(value.getTime() + PlatformBinaryDataSerializer.getTimezoneOffset(value.getTime()));
        }
    }

    private void writeTimeValue(DataOutputStream out, Date value) throws IOException
    {
        if (value == null)
        {
            out.writeShort(0x0000);
        }
        else
        {
            // Same encoding as writeDateValue; no part of the value is dropped for a time.
            out.writeShort(0x0029);
            out.writeDouble(value.getTime() + PlatformBinaryDataSerializer.getTimezoneOffset(value.getTime()));
        }
    }

    private void writeValue(DataOutputStream out, Date value) throws IOException
    {
        if (value == null)
        {
            out.writeShort(0x0000);
        }
        else
        {
            // Same encoding as the two other date writers.
            out.writeShort(0x0029);
            out.writeDouble(value.getTime() + PlatformBinaryDataSerializer.getTimezoneOffset(value.getTime()));
        }
    }

    private void writeValue(DataOutputStream out, byte[] value) throws IOException
    {
        if (value == null)
        {
            out.writeShort(0x0000);
        }
        else
        {
            // Tag 0x001A, the length, then the raw bytes; an empty array writes the tag and length
            // 0, unlike null, which writes only 0x0000.
            out.writeShort(0x001A);
            writeLength(out, value.length);
            out.write(value);
        }
    }

    private void writeEmptyValue(DataOutputStream out) throws IOException
    {
        // 0x0000 is the tag used throughout for null and empty values.
        out.writeShort(0x0000);
    }

    /**
     * Resolves a reference string to a file and writes its content as a string value under tag
     * 0x0015; a null reference, one that resolves to no file, or an unreadable file writes 0x0000.
     */
    private void writeStringFromFile(DataOutputStream out, String value) throws IOException
    {
        if (value == null)
        {
            out.writeShort(0x0000);
            return;
        }

        File file = null;

        // A null handler is treated like an unreadable file.
        PlatformUtils.PlatformFileHandler platformFileHandler = PlatformUtils.getPlatformFileHandler(value);
        if (platformFileHandler != null)
            file = platformFileHandler.toFile();

        if (file == null || file.canRead() == false)
        {
            out.writeShort(0x0000);
        }
        else
        {
            out.writeShort(0x0015);
            // The length comes from file.length() before copying, and the bytes are copied as they
            // are, without platformCodec or charset conversion.
            writeLength(out, (int) file.length());

            FileInputStream in = new FileInputStream(file);
            try
            {
                // The shared instance buffer is reused for every file copy.
                byte[] b = getBuffer();
                int read;
                while (true)
                {
                    read = in.read(b);
                    if (read == -1)
                        break;
                    out.write(b, 0, read);
                }

                if (log.isDebugEnabled())
                    log.debug(StringUtils.normalizeSpace("Load data from file: file=" + file));
            }
            finally
            {
                // The file stream is closed even when a write fails.
                in.close();
            }
        }
    }

    /**
     * Same steps as writeStringFromFile, but the content is tagged 0x001A as a byte array.
     */
    private void writeBlobFromFile(DataOutputStream out, String value) throws IOException
    {
        if (value == null)
        {
            out.writeShort(0x0000);
            return;
        }

        File file = null;

        PlatformUtils.PlatformFileHandler platformFileHandler = PlatformUtils.getPlatformFileHandler(value);
        if (platformFileHandler != null)
            file = platformFileHandler.toFile();

        if (file == null || file.canRead() == false)
        {
            out.writeShort(0x0000);
        }
        else
        {
            out.writeShort(0x001A);
            writeLength(out, (int) file.length());

            FileInputStream in = new FileInputStream(file);
            try
            {
                byte[] b = getBuffer();
                int read;
                while (true)
                {
                    read = in.read(b);
                    if (read == -1)
                        break;
                    out.write(b, 0, read);
                }

                if (log.isDebugEnabled())
                    log.debug(StringUtils.normalizeSpace("Load data from file: file=" + file));
            }
            finally
            {
                in.close();
            }
        }
    }

    // short length below 0x8000, otherwise int length with the high bit set
    private void writeLength(DataOutputStream out, int length) throws IOException
    {
        // 100 is written as the short 0x0064 (2 bytes); 40000 as the int 0x80009C40 (4 bytes).
        // 0x8000 is the first length to take the int form, and a reader tells the forms apart by
        // the top bit of the first byte.
        if (length < 0x8000)
        {
            out.writeShort(length);
        }
        else
        {
            out.writeInt(length | 0x80000000);
        }
    }

    /**
     * Returns one type per column, constants included, in column order; a changer receives the
     * alias, the column name and the original type.
     */
    private int[] getTargetDataTypes(DataSet dataSet, DataTypeChanger dataTypeChanger)
    {
        int columnCount = dataSet.getColumnCount();
        int[] targetDataTypes = new int[columnCount];
        for (int i = 0; i < columnCount; i++)
        {
            ColumnHeader columnHeader = dataSet.getColumn(i);

            if (dataTypeChanger == null)
            {
                // no data type changer
                targetDataTypes[i] = columnHeader.getDataType();
            }
            else
            {
                // data type changer exists.
                targetDataTypes[i] = dataTypeChanger.getDataType(dataSet.getAlias(), // dataSet ID
                        columnHeader.getName(), // column Id
                        columnHeader.getDataType() // original data type
                        );
            }
        }

        return targetDataTypes;
    }

    private int[] getColumnIndexes(DataSet dataSet)
    {
        // The key is the name, '@' and the hashCode, so DataSets with the same name are cached
        // apart unless their hash codes match; once stored, the array is reused as is, reflecting
        // the columns seen at the first lookup.
        String dataSetId = dataSet.getName() + '@' + dataSet.hashCode();
        int[] columnIndexes = (int[]) columnIndexesMap.get(dataSetId);
        if (columnIndexes == null)
        {
            columnIndexes = COLUMN_SORT ? sortColumnIndexes(dataSet) : getNormalColumnIndexes(dataSet);
            columnIndexesMap.put(dataSetId, columnIndexes);
        }

        return columnIndexes;
    }

    private void writeIntValue(DataOutputStream out, DataSet dataSet, int rowIndex, int columnIndex, Object value) throws IOException
    {
        // Null becomes an empty value instead of a converted 0; otherwise the DataSet's current
        // converter turns the object into an int.
        if (value == null)
        {
            writeEmptyValue(out);
        }
        else
        {
            writeValue(out, dataSet.getCurrentDataConverter().toInt(dataSet, rowIndex, columnIndex, value));
        }
    }

    private void writeBooleanValue(DataOutputStream out, DataSet dataSet, int rowIndex, int columnIndex, Object value) throws IOException
    {
        // Same null handling as writeIntValue, converting to boolean instead.
        if (value == null)
        {
            writeEmptyValue(out);
        }
        else
        {
            writeValue(out, dataSet.getCurrentDataConverter().toBoolean(dataSet, rowIndex, columnIndex, value));
        }
    }

    private void writeLongValue(DataOutputStream out, DataSet dataSet, int rowIndex, int columnIndex, Object value) throws IOException
    {
        // Same null handling as writeIntValue, converting to long instead.
        if (value == null)
        {
            writeEmptyValue(out);
        }
        else
        {
            writeValue(out, dataSet.getCurrentDataConverter().toLong(dataSet, rowIndex, columnIndex, value));
        }
    }

    private void writeFloatValue(DataOutputStream out, DataSet dataSet, int rowIndex, int columnIndex, Object value) throws IOException
    {
        // Same null handling as writeIntValue, converting to float instead.
        if (value == null)
        {
            writeEmptyValue(out);
        }
        else
        {
            writeValue(out, dataSet.getCurrentDataConverter().toFloat(dataSet, rowIndex, columnIndex, value));
        }
    }

    private void writeDoubleValue(DataOutputStream out, DataSet dataSet, int rowIndex, int columnIndex, Object value) throws IOException
    {
        // Same null handling as writeIntValue, converting to double instead.
        if (value == null)
        {
            writeEmptyValue(out);
        }
        else
        {
            writeValue(out, dataSet.getCurrentDataConverter().toDouble(dataSet, rowIndex, columnIndex, value));
        }
    }

    /**
     * Returns the indexes of non-constant columns ordered by name ignoring case, by inserting each
     * name before the first larger one; names equal ignoring case keep their input order because
     * only a strictly smaller comparison inserts earlier. Example: "b", "A", "c" sort to "A", "b",
     * "c".
     */
    private int[] sortColumnIndexes(DataSet dataSet)
    {
        List columnNameList = new ArrayList();

        // add normal column names.
        int columnCount = dataSet.getColumnCount();
        for (int i = 0; i < columnCount; i++)
        {
            ColumnHeader colHdr = dataSet.getColumn(i);
            if (!colHdr.isConstant())
                columnNameList.add(colHdr.getName());
        }

        // sorts.

        List sortedNames = new ArrayList();
        for (Iterator it = columnNameList.iterator(); it.hasNext();)
        {
            String updateTargetName = (String) it.next();
            int size = sortedNames.size();
            for (int i = 0; i < size; i++)
            {
                if (updateTargetName.compareToIgnoreCase((String) sortedNames.get(i)) < 0)
                {
                    sortedNames.add(i, updateTargetName);
                    updateTargetName = null;
                    break;
                }
            }
            if (updateTargetName != null)
            {
                sortedNames.add(updateTargetName);
            }
        }

        // get the indexes.
        int size = sortedNames.size();
        int[] colIndexes = new int[size];
        for (int i = 0; i < size; i++)
        {
            // indexOfColumn maps each sorted name back to its position among all columns.
            colIndexes[i] = dataSet.indexOfColumn(sortedNames.get(i).toString());
        }
        return colIndexes;
    }

    /**
     * Returns the non-constant column indexes in column order: columns [constant, x, constant, y]
     * give [1, 3].
     */
    private int[] getNormalColumnIndexes(DataSet dataSet)
    {
        int colCount = dataSet.getColumnCount();
        int[] tmpIndexes = new int[colCount];
        int len = 0;
        for (int i = 0; i < colCount; i++)
        {
            ColumnHeader colHdr = dataSet.getColumn(i);
            if (!colHdr.isConstant())
            {
                tmpIndexes[len++] = i;
            }
        }
        int[] indexes = new int[len];
        // Trims the scratch array to the number of non-constant columns found.
        System.arraycopy(tmpIndexes, 0, indexes, 0, len);
        return indexes;
    }

    /**
     * One buffer per instance, allocated on first use and shared by every file copy.
     */
    private byte[] getBuffer()
    {
        if (buffer == null)
        {
            buffer = new byte[BUFFER_SIZE];
        }
        return buffer;
    }
}
