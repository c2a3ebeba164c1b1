/*
 * Serializes a PlatformData object as a sequence of SSV text records. The records are a header
 * naming the charset, one record per variable, then for each data set a name record,
 * column-definition records and row records, finished by one extra record separator. Every record
 * passes through writeString, which applies the platform "ssv" encoder and appends the record
 * separator; fields inside a record are joined by the unit separator. Both separators are loaded
 * lazily by getDataSeperator, which each public writeData entry calls before anything is built.
 * Cells whose source type is 13 hold a file name, and the file's content is written in place of
 * that name.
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
import com.talrifen.java.xapi.util.PlatformGlobals;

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

/**
 * Writes the SSV format. An instance keeps lazily filled separators and a reusable read buffer
 * between calls, so those fields are shared by every write made through the same instance.
 */
public class PlatformSsvDataSerializer implements DataSerializer {
  private Log             log           = LogFactory.getLog(PlatformSsvDataSerializer.class);

  /**
   * Chunk size in bytes used by loadFile when copying a referenced file into memory.
   */
  private static final int BUFFER_SIZE  = 4 * 1024;

  /**
   * Codec applied by encode to string values whose data type is 2, for variables, constant columns
   * and row cells alike.
   */
  private PlatformCodec    platformCodec = new PlatformCodec();

  /**
   * Read buffer allocated on first use by getBuffer and then reused by every later loadFile call
   * on this instance.
   */
  private byte[]           buffer;

  /**
   * Character written in place of a null value, in variables and row cells, unless nullToEmpty is
   * true.
   */
  private char             etx           = (char) 0x03;

  /**
   * Field separator inside a record; it stays null until getDataSeperator runs.
   */
  private String           unitSeperator = null;

  /**
   * Terminator appended after every record by writeString, and once more by writeTail.
   */
  private String           recordSeperator = null;

  /**
   * Read once when the instance is created; when true, a null value leaves an empty field instead
   * of the etx character. Binary variables with a null value never get etx either way.
   */
  private boolean          nullToEmpty = PlatformGlobals.getBooleanProperty("platform.tx.DataSerializer.nullchar.toempty", false);

  public PlatformSsvDataSerializer() {
    super();
  }

  public void setProperty(String key, Object value) {
  }

  /**
   * Wraps the byte stream in an OutputStreamWriter for the given charset and delegates to the
   * Writer overload. An unknown charset name fails while the wrapper is being built, before any
   * byte is written, and is rethrown as a PlatformException.
   */
  public void writeData(OutputStream out, PlatformData data, DataTypeChanger dataTypeChanger, String charset) throws PlatformException {
    this.getDataSeperator();
    if (log.isDebugEnabled()) {
      log.debug(StringUtils.normalizeSpace("Writing data: this=" + this + ", charset=" + charset));
    }
    try {
      this.writeData(new OutputStreamWriter(out, charset), data, dataTypeChanger, charset);
    }
    catch (UnsupportedEncodingException ex) {
      if (log.isErrorEnabled()) {
        log.error(StringUtils.normalizeSpace("Unsupported charset: " + charset), ex);
      }
      throw new PlatformException(StringUtils.normalizeSpace("Unsupported charset: " + charset), ex);
    }
  }

  /**
   * Any IOException raised while writing, including the invalid column type thrown by
   * writeColumns, is logged and rethrown as a PlatformException. Records written before the
   * failure may already be in the writer.
   */
  public void writeData(Writer out, PlatformData data, DataTypeChanger dataTypeChanger, String charset) throws PlatformException {
    this.getDataSeperator();
    if (log.isDebugEnabled()) {
      log.debug(StringUtils.normalizeSpace("Writing data: this=" + this + ", charset=" + charset));
    }
    try {
      this.write(out, data, dataTypeChanger, charset);
    }
    catch (IOException ex) {
      String contentType = "PlatformSsv";
      if (log.isErrorEnabled()) {
        log.error(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), ex);
      }
      throw new PlatformException(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), ex);
    }
  }

  /**
   * The section order is the record layout: header, variables, data sets, tail. The final flush
   * pushes buffered characters through to the underlying stream, which matters when the Writer
   * wraps a byte stream.
   */
  private void write(Writer out, PlatformData data, DataTypeChanger dataTypeChanger, String charset) throws IOException {
    this.writeHeader(out, data, charset);
    this.writeVariableList(out, data, dataTypeChanger);
    this.writeDataSetList(out, data, dataTypeChanger);
    this.writeTail(out);    
    out.flush();
  }

  /**
   * The header is a single record: "SSV" alone when charset is null, otherwise "SSV:" followed by
   * the charset, for example "SSV:UTF-8".
   */
  private void writeHeader(Writer out, PlatformData data, String charset) throws IOException {
    if (charset == null) {
      writeString(out, "SSV");
    }
    else {
      writeString(out, "SSV:" + charset);
    }
  }

  /**
   * Writes a bare record separator, so the stream ends with an empty record after the last data
   * set.
   */
  private void writeTail(Writer out) throws IOException {
    out.write(recordSeperator);
  }

  /**
   * Each variable becomes its own record, in list order; an empty list writes nothing.
   */
  private void writeVariableList(Writer out, PlatformData data, DataTypeChanger dataTypeChanger) throws IOException {
    VariableList varList = data.getVariableList();

    int count = varList.size();
    if (log.isDebugEnabled()) {
      log.debug(StringUtils.normalizeSpace("Writing VariableList: count=" + count));
    }
    if (count > 0) {
      for (int i = 0; i < count; i++) {
        this.writeVariable(out, varList.get(i), dataTypeChanger);
      }      
    }
  }

  /**
   * The declared variable type selects the writer: binary types go through Base64, all other types
   * are written as text.
   */
  private void writeVariable(Writer out, Variable variable, DataTypeChanger dataTypeChanger) throws IOException {
    if (DataTypes.isBinary(variable.getType()) == true) {
      this.writeBinaryVariable(out, variable);
    }
    else {
      this.writeStringVariable(out, variable);
    }
  }

  /**
   * Produces "name:type=value". The type name comes from getDataType, so a variable of type 4 is
   * labelled with the name of type 3.
   */
  private void writeStringVariable(Writer out, Variable variable) throws IOException {
    String name = variable.getName();
    String type = this.getDataType(variable.getType());
    String value = this.getStringValue(variable);
    int length = (value == null) ? 0 : value.length();
    StringBuffer buffer = new StringBuffer(length + 32);

    // For a null value the record still carries "name:type=", followed by etx unless nullToEmpty
    // is true.
    if (value == null) {
      buffer.append(name).append(':').append(type).append('=');
      if (nullToEmpty == false) {
        buffer.append(etx);
      }
    }
    else {
      buffer.append(name).append(':').append(type).append('=').append(value);
    }

    writeString(out, buffer.toString());
  }
  
  /**
   * A null blob writes "name:type=" with no etx marker, whatever nullToEmpty says.
   */
  private void writeBinaryVariable(Writer out, Variable variable) throws IOException {
    String name = variable.getName();
    String type = this.getDataType(variable.getType());
    byte[] value = this.getBinaryValue(variable);
    if (value == null) {
      StringBuffer buffer = new StringBuffer(32);
      buffer.append(name).append(':').append(type).append('=');
      writeString(out, buffer.toString());
    }
    else {
      // The value is Base64-encoded with option flag 8. The null check on the result below only
      // guards the append.
      String encoded = Base64.encodeBytes(value, 8);
      int length = (encoded == null) ? 0 : encoded.length();
      StringBuffer buffer = new StringBuffer(length + 32);
      buffer.append(name).append(':').append(type).append('=');
      if (encoded != null) {
        buffer.append(encoded);
      }
      writeString(out, buffer.toString());
    }
  }

  /**
   * Type 4 is read through getBoolean and written as "1" or "0", so it is never null. For other
   * types a null string passes through unchanged, and only type 2 goes through the codec.
   */
  private String getStringValue(Variable variable) {
    int dataType = variable.getType();
    if (dataType == 4) {
      return (variable.getBoolean() ? "1" : "0");
    }
    String value = variable.getString();
    if (value == null) {
      return value;
    }
    if (dataType == 2) {
      return this.encode(value);
    }
    else {
      return value;
    }
  }
  
  private byte[] getBinaryValue(Variable variable) {
    return variable.getBlob();
  }

  /**
   * Data sets are written in list order. Between two consecutive data sets an empty record is
   * written, so the sets are separated by a blank record.
   */
  private void writeDataSetList(Writer out, PlatformData data, DataTypeChanger dataTypeChanger) throws IOException {
    DataSetList dsList = data.getDataSetList();
    int count = dsList.size();
    if (log.isDebugEnabled()) {
      log.debug(StringUtils.normalizeSpace("Writing DataSetList: count=" + count));
    }
    for (int i = 0; i < count; i++) {
      if (i > 0) {
        this.writeString(out, "");
      }
      this.writeDataSet(out, data, dsList.get(i), dataTypeChanger);
    }
  }

  /**
   * The data set's alias, not its name, is written after "Dataset:". The same alias is the key
   * given to the DataTypeChanger.
   */
  private void writeDataSet(Writer out, PlatformData data, DataSet ds, DataTypeChanger dataTypeChanger) throws IOException {
    String name = ds.getName();
    String alias = ds.getAlias();
    if (log.isDebugEnabled()) {
      log.debug(StringUtils.normalizeSpace("Writing DataSet: name=" + name + ", alias=" + alias + ", columnCount=" + ds.getColumnCount() + ", rowCount=" + ds.getRowCount()
          + ", removedRowCount=" + ds.getRemovedRowCount()));
    }
    writeString(out, "Dataset:" + alias);
    
    // Target types are resolved once per data set, and both the column headers and every row use
    // the same array.
    int[] dataTypes = this.getTargetDataTypes(ds, dataTypeChanger);
    this.writeColumns(out, ds, dataTypes);
    this.writeRows(out, data, ds, dataTypes);
  }

  /**
   * Columns are split into two records by header type. Constant columns (type 0 is a default
   * column, type 1 a constant column) go into "_Const_" and default columns into "_RowType_". Any
   * other header type aborts the whole write with an IOException.
   */
  private void writeColumns(Writer out, DataSet ds, int[] dataTypes) throws IOException {
    int count = ds.getColumnCount();
    
    StringBuffer defaultBuffer = new StringBuffer();
    StringBuffer constantBuffer = new StringBuffer();
        
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      int dataType = dataTypes[i];
      // column type 0: default column, 1: constant column
      if (header.getType() == 0) {
        this.writeDefaultColumnHeader(defaultBuffer, header, dataType);
      }
      else if (header.getType() == 1) {
        this.writeConstantColumnHeader(constantBuffer, ds, header, dataType);
      }
      else {
        throw new IOException("Invalid column type: " + header.getType());
      }
    }
    
    // "_Const_" is written before "_RowType_", and a record is skipped entirely when it has no
    // columns. Each entry already starts with the unit separator. With two default columns a(10)
    // and b(5) the record reads "_RowType_", US, "a:<t>(10)", US, "b:<t>(5)".
    if (constantBuffer.length() > 0) {
      writeString(out, "_Const_" + constantBuffer.toString());      
    }
    if (defaultBuffer.length() > 0) {
      writeString(out, "_RowType_" + defaultBuffer.toString());
    }
  }
  
  /**
   * Appends the separator, then "name:type(size)". The value of a default column comes later, in
   * each row record.
   */
  private void writeDefaultColumnHeader(StringBuffer buffer, ColumnHeader header, final int dataType) throws IOException  {    
    String name = header.getName();
    String dataTypeStr = this.getDataType(dataType);
    int dataSize = header.getDataSize();

    buffer.append(unitSeperator);
    buffer.append(name);
    buffer.append(':').append(dataTypeStr);
    buffer.append('(').append(dataSize).append(')');    
  }
  
  /**
   * Constant columns carry their single value inside the header entry. The cast to
   * ConstantColumnHeader relies on header type 1 being used only for constant headers.
   */
  private void writeConstantColumnHeader(StringBuffer buffer, DataSet ds, ColumnHeader header, int dataType) throws IOException {    
    if (DataTypes.isBinary(dataType) == true) {
      this.writeBinaryColumnHeader(buffer, ds, (ConstantColumnHeader) header, dataType);
    }
    else {
      this.writeStringColumnHeader(buffer, ds, (ConstantColumnHeader) header, dataType);
    }
  }

  /**
   * The entry is "name:type(size)=value". A null value leaves nothing after '='.
   */
  private void writeStringColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType) throws IOException {
    // A target type of 13 is labelled as type 2 here, unlike in getDataType, where 13 maps to 12.
    if (dataType == 13) {
      dataType = 2;
    }
    String name = header.getName();
    String dataTypeStr = this.getDataType(dataType);
    int dataSize = header.getDataSize();
    String value = this.getStringValue(ds, header);

    buffer.append(unitSeperator);
    buffer.append(name);
    buffer.append(':').append(dataTypeStr);
    buffer.append('(').append(dataSize).append(')');
    buffer.append('=');

    if (value != null) {
      buffer.append(value);
    }
  }
  
  /**
   * Same layout as the string form, with the constant blob Base64-encoded after '='. A null blob
   * leaves nothing after '='.
   */
  private void writeBinaryColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType) throws IOException {
    String name = header.getName();
    String dataTypeStr = this.getDataType(dataType);
    int dataSize = header.getDataSize();
    byte[] value = this.getBinaryValue(ds, header);

    buffer.append(unitSeperator);
    buffer.append(name);
    buffer.append(':').append(dataTypeStr);
    buffer.append('(').append(dataSize).append(')');
    buffer.append('=');

    if (value != null) {
      String encoded = Base64.encodeBytes(value, 8);
      buffer.append(encoded);
    }
  }

  /**
   * Uses the header's own data type rather than the target type. Type 4 becomes "1" or "0", type 2
   * strings are encoded by the codec, and null passes through unchanged.
   */
  private String getStringValue(DataSet ds, ConstantColumnHeader header) {
    int dataType = header.getDataType();
    if (dataType == 4) {
      return (header.getBooleanValue(ds) ? "1" : "0");
    }
    else {
      String value = header.getStringValue(ds);
      if (value == null) {
        return value;
      }
      else if (dataType == 2) {
        return this.encode(value);
      }
      return value;
    }
  }
  
  private byte[] getBinaryValue(DataSet ds, ConstantColumnHeader header) {
    return header.getBlobValue(ds);
  }

  /**
   * After resolving the save type, writes the live rows that the save type admits. Removed rows
   * follow only for the ALL, DELETED and CHANGED save types.
   */
  private void writeRows(Writer out, PlatformData data, DataSet ds, int[] dataTypes) throws IOException {
    // an unset save type falls back to the data's save type, then to 2
    int saveType = ds.getSaveType();
    if (saveType == DataSet.SAVE_TYPE_NONE) {
      saveType = data.getSaveType();
    }
    if (saveType == DataSet.SAVE_TYPE_NONE) {
      saveType = DataSet.DEFAULT_SAVE_TYPE;
    }
    
    int count = ds.getRowCount();
    if (log.isDebugEnabled()) {
      log.debug(StringUtils.normalizeSpace("Writing rows: count=" + count));
    }  

    // Getter index checking is switched off while rows are read. The finally block restores it
    // even if a row write throws, so the data set is never left with checking off.
    boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex();
    if (isCheckingGetterDataIndex) {
      ds.setCheckingGetterDataIndex(false);
    }
    try {
      for (int i = 0; i < count; i++) {
        this.writeRow(out, ds, dataTypes, i, saveType);
      }
      // Removed rows are not part of getRowCount. They are indexed separately from 0 to
      // getRemovedRowCount minus 1, and each is written as a 'D' record after all live rows.
      if (saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_DELETED || saveType == DataSet.SAVE_TYPE_CHANGED) {
        int removedCount = ds.getRemovedRowCount();
        if (log.isDebugEnabled()) {
          log.debug(StringUtils.normalizeSpace("Writing removed rows: removedCount=" + removedCount));
        }
        for (int i = 0; i < removedCount; i++) {
          this.writeRemovedRow(out, ds, dataTypes, i);
        }
      }
    } finally {
      if (isCheckingGetterDataIndex) {
        ds.setCheckingGetterDataIndex(true);
      }
    }
  }

  private void writeRow(Writer out, DataSet ds, int[] dataTypes, int row, int saveType) throws IOException {
    // Row filtering by save type: NORMAL drops deleted rows; UPDATED keeps only inserted and
    // updated rows; DELETED keeps only deleted rows; CHANGED drops normal rows; ALL keeps every
    // row. Any other save type also keeps every row.
    int rowType = ds.getRowType(row);
    // skip rows that the save type does not include
    if (saveType == DataSet.SAVE_TYPE_ALL) {
      // Write all rows
    }
    else if (saveType == DataSet.SAVE_TYPE_NORMAL) {
      if (rowType == DataSet.ROW_TYPE_DELETED) {
        return;
      }
    }
    else if (saveType == DataSet.SAVE_TYPE_UPDATED) {
      if (rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_DELETED) {
        return;
      }
    }
    else if (saveType == DataSet.SAVE_TYPE_DELETED) {
      if (rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_INSERTED || rowType == DataSet.ROW_TYPE_UPDATED) {
        return;
      }
    }
    else if (saveType == DataSet.SAVE_TYPE_CHANGED) {
      if (rowType == DataSet.ROW_TYPE_NORMAL) {
        return;
      }
    }
    
    // The row marker is the record's first character. Under SAVE_TYPE_NORMAL every written row is
    // marked 'N' whatever its row type; otherwise the marker is I, U or D, with 'N' for any other
    // row type.
    StringBuffer buffer = new StringBuffer();
    if (saveType == DataSet.SAVE_TYPE_NORMAL) {
      buffer.append('N');
    }
    else if (rowType == DataSet.ROW_TYPE_INSERTED) {
      buffer.append('I');
    }
    else if (rowType == DataSet.ROW_TYPE_UPDATED) {
      buffer.append('U');
    }
    else if (rowType == DataSet.ROW_TYPE_DELETED) {
      buffer.append('D');
    }
    else {
      buffer.append('N');
    }  
    // Constant columns are skipped because their value already appears in the "_Const_" record.
    // Every other column contributes exactly one separator-prefixed field, even when its value is
    // null.
    int count = ds.getColumnCount();
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      if (header.isConstant() == true) {
        continue;
      }
      int sourceDataType = header.getDataType();
      int dataType = dataTypes[i];
      // A target type that is neither 13 nor binary takes the text path; anything else is
      // Base64-encoded. For example, source 13 with target 2 reads the file named in the cell and
      // writes its text, while source 13 with target 12 writes the file's bytes.
      if (dataType != 13 && DataTypes.isBinary(dataType) == false) {
        // A file-backed cell whose target type is not 2 yields null here and is therefore written
        // as a null field.
        String value = (sourceDataType == 13) ? this.getStringValueFromFile(ds, row, i, dataType) : this.getStringValue(ds, row, i);
        if (value == null) {
          buffer.append(unitSeperator);
          if (nullToEmpty == false) {
            buffer.append(etx);            
          }
        }
        else {
          buffer.append(unitSeperator);
          buffer.append(value);
        }
      }
      else {
        byte[] value = (sourceDataType == 13) ? this.getBinaryValueFromFile(ds, row, i, dataType) : this.getBinaryValue(ds, row, i);
        if (value == null) {
          buffer.append(unitSeperator);
          if (nullToEmpty == false) {
            buffer.append(etx);            
          }
        }
        else {
          buffer.append(unitSeperator);
          String encoded = Base64.encodeBytes(value, 8);
          buffer.append(encoded);
        }
      }
    }
    
    writeString(out, buffer.toString());
    
    // An updated row written under ALL, UPDATED or CHANGED is followed straight away by an 'O'
    // record holding its saved values, so each U record is paired with the O record after it.
    if ((saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_UPDATED || saveType == DataSet.SAVE_TYPE_CHANGED)
        && (rowType == DataSet.ROW_TYPE_UPDATED)) {
      
      this.writeSavedRow(out, ds, dataTypes, row);
    }
  }

  /**
   * Same field layout as writeRow, but values are read through the saved-data getters, and the
   * record always starts with 'O'.
   */
  private void writeSavedRow(Writer out, DataSet ds, int[] dataTypes, int row) throws IOException {
    StringBuffer buffer = new StringBuffer();
    buffer.append('O');
    int count = ds.getColumnCount();
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      if (header.isConstant() == true) {
        continue;
      }
      int sourceDataType = header.getDataType();
      int dataType = dataTypes[i];
      if (dataType != 13 && DataTypes.isBinary(dataType) == false) {
        String value = (sourceDataType == 13) ? this.getSavedStringValueFromFile(ds, row, i, dataType) : this.getSavedStringValue(ds, row, i); 
        if (value == null) {
          buffer.append(unitSeperator);
          if (nullToEmpty == false) {
            buffer.append(etx);            
          }
        }
        else {
          buffer.append(unitSeperator);
          buffer.append(value);
        }
      }
      else {
        byte[] value = (sourceDataType == 13) ? this.getSavedBinaryValueFromFile(ds, row, i, dataType) : this.getSavedBinaryValue(ds, row, i);
        if (value == null) {
          buffer.append(unitSeperator);
          if (nullToEmpty == false) {
            buffer.append(etx);            
          }
        }
        else {
          buffer.append(unitSeperator);
          String encoded = Base64.encodeBytes(value, 8);
          buffer.append(encoded);
        }
      }
    }
    writeString(out, buffer.toString());
  }

  /**
   * Same field layout as writeRow, reading from the removed-row storage by removed index. The
   * marker is always 'D'.
   */
  private void writeRemovedRow(Writer out, DataSet ds, int[] dataTypes, int row) throws IOException {
    StringBuffer buffer = new StringBuffer();
    buffer.append('D');
    int count = ds.getColumnCount();
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      if (header.isConstant() == true) {
        continue;
      }
      int sourceDataType = header.getDataType();
      int dataType = dataTypes[i];
      if (dataType != 13 && DataTypes.isBinary(dataType) == false) {
        String value = (sourceDataType == 13) ? this.getRemovedStringValueFromFile(ds, row, i, dataType) : this.getRemovedStringValue(ds, row, i); 
        if (value == null) {
          buffer.append(unitSeperator);
          if (nullToEmpty == false) {
            buffer.append(etx);            
          }
        }
        else {
          buffer.append(unitSeperator);
          buffer.append(value);
        }
      }
      else {
        byte[] value = (sourceDataType == 13) ? this.getRemovedBinaryValueFromFile(ds, row, i, dataType) : this.getRemovedBinaryValue(ds, row, i);
        if (value == null) {
          buffer.append(unitSeperator);
          if (nullToEmpty == false) {
            buffer.append(etx);            
          }
        }
        else {
          buffer.append(unitSeperator);
          String encoded = Base64.encodeBytes(value, 8);
          buffer.append(encoded);
        }
      }
    }
    writeString(out, buffer.toString());
  }

  /**
   * Type is taken from the column header, not from the target type array, so a DataTypeChanger
   * target does not change how the value is read here. Type 4 gives "1" or "0"; type 2 goes
   * through encode, which passes null through.
   */
  private String getStringValue(DataSet ds, int row, int column) {
    int dataType = ds.getColumn(column).getDataType();
    if (dataType == 4) {
      return ds.getBoolean(row, column) ? "1" : "0";
    }
    else {
      String value =  ds.getString(row, column);      
      if (dataType == 2) {
        return encode(value);
      }
      return value;
    }
  }
  
  private byte[] getBinaryValue(DataSet ds, int row, int column) {
    return ds.getBlob(row, column);
  }

  /**
   * Only target type 2 reads the file, whose name is the cell's string value. A missing name or an
   * unreadable file gives null.
   */
  private String getStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
    if (dataType == 2) {
      String filename = ds.getString(row, column);
      byte[] content = loadFile(filename);
      if (log.isDebugEnabled()) {
        log.debug(StringUtils.normalizeSpace("Loading data from file: filename=" + filename + ", content=" + content));
      }      
      // File bytes are turned into a String with the platform default charset, not the
      // serializer's charset, before codec encoding.
      return (content == null) ? null : encode(new String(content));
    }
    return null;
  }

  /**
   * Target types 12 and 13 return the raw file bytes; any other target gives null.
   */
  private byte[] getBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
    if (dataType == 12 || dataType == 13) {
      String filename = ds.getString(row, column);
      byte[] content = loadFile(filename);
      if (log.isDebugEnabled()) {
        log.debug(StringUtils.normalizeSpace("Loading data from file: filename=" + filename + ", content=" + content));
      }
      return content;
    }
    return null;
  }

  /**
   * Mirrors getStringValue, reading through the saved-data accessors of the same row.
   */
  private String getSavedStringValue(DataSet ds, int row, int column) {
    int dataType = ds.getColumn(column).getDataType();
    if (dataType == 4) {
      return ds.getSavedBooleanData(row, column) ? "1" : "0";
    }
    else {
      String value = ds.getSavedStringData(row, column);      
      if (dataType == 2) {
        return encode(value);
      }
      return value;
    }
  }
  
  private byte[] getSavedBinaryValue(DataSet ds, int row, int column) {
    return ds.getSavedBlobData(row, column);
  }

  /**
   * Mirrors getStringValueFromFile, taking the file name from the saved value of the cell.
   */
  private String getSavedStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
    if (dataType == 2) {
      String filename = ds.getSavedStringData(row, column);
      byte[] content = loadFile(filename);
      if (log.isDebugEnabled()) {
        log.debug(StringUtils.normalizeSpace("Loading saved data from file: filename=" + filename + ", content=" + content));
      }
      return (content == null) ? null : encode(new String(content));
    }
    return null;
  }

  /**
   * Mirrors getBinaryValueFromFile, taking the file name from the saved value of the cell.
   */
  private byte[] getSavedBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
    if (dataType == 12 || dataType == 13) {
      String filename = ds.getSavedStringData(row, column);
      byte[] content = loadFile(filename);
      if (log.isDebugEnabled()) {
        log.debug(StringUtils.normalizeSpace("Loading saved data from file: filename=" + filename + ", content=" + content));
      }
      return content;
    }
    return null;
  }
  
  /**
   * Mirrors getStringValue for removed rows, where row is an index into the removed rows.
   */
  private String getRemovedStringValue(DataSet ds, int row, int column) {
    int dataType = ds.getColumn(column).getDataType();
    if (dataType == 4) {
      return ds.getRemovedBooleanData(row, column) ? "1" : "0";
    }
    else {
      String value = ds.getRemovedStringData(row, column);      
      if (dataType == 2) {
        return encode(value);
      }
      return value;
    }
  }
  
  private byte[] getRemovedBinaryValue(DataSet ds, int row, int column) {
    return ds.getRemovedBlobData(row, column);
  }
  
  /**
   * Mirrors getStringValueFromFile, taking the file name from the removed row's stored string.
   */
  private String getRemovedStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
    if (dataType == 2) {
      String filename = ds.getRemovedStringData(row, column);
      byte[] content = loadFile(filename);
      if (log.isDebugEnabled()) {
        log.debug(StringUtils.normalizeSpace("Loading removed data from file: filename=" + filename + ", content=" + content));
      }
      return (content == null) ? null : encode(new String(content));
    }
    return null;
  }

  /**
   * Mirrors getBinaryValueFromFile, taking the file name from the removed row's stored string.
   */
  private byte[] getRemovedBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
    if (dataType == 12 || dataType == 13) {
      String filename = ds.getRemovedStringData(row, column);
      byte[] content = loadFile(filename);
      if (log.isDebugEnabled()) {
        log.debug(StringUtils.normalizeSpace("Loading removed data from file: filename=" + filename + ", content=" + content));
      }
      return content;
    }
    return null;
  }
  
  /**
   * Every record is written through this method: the text goes through the platform "ssv" encoder
   * and the record separator is appended. It needs getDataSeperator to have run first.
   */
  private void writeString(Writer out, String str) throws IOException {
    PlatformUtils.PlatformEncoder encoder = PlatformUtils.getPlatformEncoder("ssv");
    encoder.encodeTo(out, str);
    out.write(recordSeperator);    
  }
  
  /**
   * The result has one entry per column position, constant columns included, so writeColumns and
   * the row writers can index it by column number.
   */
  private int[] getTargetDataTypes(DataSet ds, DataTypeChanger dataTypeChanger) {
    int count = ds.getColumnCount();
    int[] dataTypes = new int[count];
    
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      if (dataTypeChanger == null) {
        dataTypes[i] = header.getDataType();
      }
      else {
        String dsName = ds.getAlias();
        String columnName = header.getName();
        int dataType = header.getDataType();
        // The changer receives the alias, the column name and the column's own type, and its
        // answer replaces that type for this write only.
        dataTypes[i] = dataTypeChanger.getDataType(dsName, columnName, dataType);
      }
    }
    
    return dataTypes;
  }

  // some data types are written under the name of a compatible type
  private String getDataType(int dataType) {
    // Type 4 is labelled as 3, 5 as 8, 7 as 6 and 13 as 12; every other type keeps its own name.
    if (dataType == 4) {
      return DataTypes.toStringType(3);
    }
    else if (dataType == 5) {
      return DataTypes.toStringType(8);
    }
    else if (dataType == 7) {
      return DataTypes.toStringType(6);
    }
    else if (dataType == 13) {
      return DataTypes.toStringType(12);
    }
    else {
      return DataTypes.toStringType(dataType);
    }
  }
  
  /**
   * Null is returned as null, so callers may pass an absent string without checking it first.
   */
  private String encode(String str) {
    if (str == null) {
      return str;
    }
    return platformCodec.encode(str);
  }

  /**
   * Returns null rather than throwing when the name is null, no file handler matches the name, or
   * the file cannot be read. Only errors that occur while opening or reading the file propagate.
   */
  private byte[] loadFile(String filename) throws IOException {
    if (filename == null) {
      return null;
    }
    
    File file = null;
    // File names are resolved through the platform file handler, not used directly as paths.
    PlatformUtils.PlatformFileHandler fileHandler = PlatformUtils.getPlatformFileHandler(filename);
    if (fileHandler != null) {
      file = fileHandler.toFile();
    }
    
    if (file == null || file.canRead() == false) {
      return null;
    }
    FileInputStream in = new FileInputStream(file);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The shared buffer is reused, so two loads on the same instance must not run at once.
    byte[] buffer = this.getBuffer();

    try {
      while (true) {
        int n = in.read(buffer);
        if (n == -1) {
          break;
        }
        out.write(buffer, 0, n);
      }
      out.close();
      return out.toByteArray();
    }
    finally {
      // The input stream is closed even if a read fails. The in-memory output needs no such guard.
      in.close();
    }
  }

  /**
   * Allocates the BUFFER_SIZE array on the first call and returns the same array afterwards.
   */
  private byte[] getBuffer() {
    if (this.buffer == null) {
      this.buffer = new byte[BUFFER_SIZE];
    }
    return this.buffer;
  }
  
  /**
   * Fills both separators from the utility class the first time it is called. Later calls do
   * nothing, since both fields are then non-null.
   */
  private void getDataSeperator() throws PlatformException {
    // Both separators are refilled together if either is missing, so they always come from the
    // same lookup.
    if (unitSeperator == null || recordSeperator == null) {
      StringBuffer unitBuff = new StringBuffer(); 
      StringBuffer recordBuff = new StringBuffer(); 
      com.talrifen.java.xapi.util.StringUtils.getDataSeperator(unitBuff, recordBuff);    
      unitSeperator = unitBuff.toString();
      recordSeperator = recordBuff.toString();
    }
  }
}
