package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.ConstantColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.DataTypes;
import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.tx.DataDeserializer;
import com.talrifen.java.xapi.tx.DataTypeChanger;
import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.PlatformUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformBinaryDataDeserializer
  implements DataDeserializer
{
  private Log log = LogFactory.getLog(PlatformBinaryDataDeserializer.class);

  private static final String CHARSET = "UTF-8";
  private static final int BUFFER_SIZE = 4096;
  private static final boolean COLUMN_SORT = false;

  private static final String PREFIX_FILE = "xapi_";
  private static final String SUFFIX_FILE = ".tmp";

  private Map properties;
  private boolean isEmptyToNull;
  private byte[] buffer;

  private static int getTimezoneOffset(long time)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);
    return cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
  }

  private Object getProperty(String key) {
    return this.properties == null ? null : this.properties.get(key);
  }

  public void setProperty(String key, Object value)
  {
    if (this.properties == null) {
      this.properties = new HashMap();
    }
    this.properties.put(key, value);
  }

  public PlatformData readData(InputStream is, DataTypeChanger changer, String sysEncoding) throws PlatformException
  {
    Log log = this.log;
    if (log.isDebugEnabled()) {
      try {
        log.debug("Reading data: this=" + this + ", charset=" + (sysEncoding != null ? URLEncoder.encode(sysEncoding, "UTF-8") : null));
      }
      catch (UnsupportedEncodingException e)
      {
        log.debug("UnsupportedEncodingException");
      }

    }

    init();

    try
    {
      return read(is, changer);
    }
    catch (IOException e) {
      String contentType = "PlatformBinary";

      if (log.isErrorEnabled()) {
        log.error("Could not deserialize: contentType=" + contentType, e);
      }

      throw new PlatformException("Could not deserialize: contentType=" + contentType, e);
    }
  }

  public PlatformData readData(Reader reader, DataTypeChanger changer, String sysEncoding)
    throws PlatformException
  {
    throw new UnsupportedOperationException("Unsupported content type: " + "PlatformBinary");
  }

  protected PlatformData read(InputStream is, DataTypeChanger changer)
    throws IOException
  {
    DataInputStream dis = is instanceof DataInputStream ? 
      (DataInputStream)is : 
      new DataInputStream(is);
    PlatformData data = new PlatformData();

    boolean skip = false;

    short mark = dis.readShort();

    Log log = this.log;
    if (log.isDebugEnabled()) {
      log.debug("Reading data: mark=0x" + Integer.toHexString(mark));
    }

    if (mark == -496)
    {
      readVariableList(dis, data, changer);
    } else if (mark == -511)
    {
      skip = true;
    } else {
      throw new IOException("Invalid mark: 0x" + Integer.toHexString(mark));
    }

    int dataSetIndex = 0;

    while (true)
    {
      if (skip) {
        skip = false;
      } else {
        mark = readShort(is);
      }

      if (mark == -1) {
        break;
      }

      if (log.isDebugEnabled()) {
        log.debug("Reading DataSet: mark=0x" + Integer.toHexString(mark));
      }

      if (mark != -511) {
        throw new IOException("Invalid DataSet mark: 0x" + Integer.toHexString(mark));
      }

      readDataSet(dis, data, changer, dataSetIndex++);
    }

    if (log.isDebugEnabled()) {
      log.debug("Reading DataSet: mark=-1");
    }

    return data;
  }

  protected void readVariableList(DataInputStream dis, PlatformData data, DataTypeChanger changer)
    throws IOException
  {
    short version = dis.readShort();
    int length = readLength(dis);
    short variableCount = dis.readShort();

    Log log = this.log;
    if (log.isDebugEnabled()) {
      log.debug("Reading VariableList: version=" + version + ", size=" + length + ", count=" + variableCount);
    }

    if (version != 5000) {
      throw new IOException("Invalid version: " + version);
    }

    for (int i = 0; i < variableCount; i++)
      readVariable(dis, data, changer, i);
  }

  protected void readVariable(DataInputStream dis, PlatformData data, DataTypeChanger changer, int index)
    throws IOException
  {
    short length = dis.readShort();
    String name = new String(readBytes(dis, length), "UTF-8");

    short type = dis.readShort();
    int dataType = variantTypeToDataType(type);

    Object value = readValue(dis, type);

    Log log = this.log;
    if (log.isDebugEnabled()) {
      log.debug("Reading Variable: index=" + index + ", length=" + length + ", name=" + URLEncoder.encode(name, "UTF-8") + ", type=" + type + ", dataType=" + dataType);
    }

    Variable variable = new Variable(name, dataType);

    if (!isNull(value, dataType)){
    	variable.set(value);
    }

    data.addVariable(variable);
  }

  protected void readDataSet(DataInputStream dis, PlatformData data, DataTypeChanger changer, int index)
    throws IOException
  {
    short version = dis.readShort();
    int length = readLength(dis);
    short nameLength = dis.readShort();
    String name = new String(readBytes(dis, nameLength), "UTF-8");

    Log log = this.log;
    if (log.isDebugEnabled()) {
      log.debug("Reading DataSet: index=" + index + ", version=" + version + ", size=" + length + ", name=" + URLEncoder.encode(name, "UTF-8"));
    }

    if (version != 5000) {
      throw new IOException("Invalid version: " + version);
    }
    
    DataSet dataSet = new DataSet(name);

    boolean storeJustDataChanged = dataSet.isStoreDataChanges();
    boolean dataIndexSetter = dataSet.isCheckingSetterDataIndex();

    if (storeJustDataChanged)
    {
      dataSet.stopStoreDataChanges();
    }

    if (dataIndexSetter)
    {
      dataSet.setCheckingSetterDataIndex(false);
    }

    readConstantColumnHeaders(dis, dataSet);

    readDefaultColumnHeaders(dis, dataSet);

    int[] sourceDataTypes = getSourceDataTypes(dataSet, changer);

    readDataRows(dis, dataSet, sourceDataTypes);

    if (storeJustDataChanged)
    {
      dataSet.startStoreDataChanges(true);
    }

    if (dataIndexSetter)
    {
      dataSet.setCheckingSetterDataIndex(true);
    }

    data.addDataSet(dataSet);
  }

  protected void readDefaultColumnHeaders(DataInputStream dis, DataSet dataSet)
    throws IOException
  {
    short columnCount = dis.readShort();

    for (int i = 0; i < columnCount; i++) {
      short nameLength = dis.readShort();
      String name = new String(readBytes(dis, nameLength), "UTF-8");
      int type = columnTypeToDataType(dis.readShort());
      short size = dis.readShort();
      int prop = dis.readShort() & 0xF000;

      if (prop == 24576)
      {
        // the column description is read to skip it, but not used
        short descLength = dis.readShort();
        String desc = new String(readBytes(dis, descLength), "UTF-8");

        dataSet.addColumn(name, type, size);
      } else {
        dataSet.addColumn(name, type, size);
      }
    }
  }

  protected void readConstantColumnHeaders(DataInputStream dis, DataSet dataSet) throws IOException
  {
    short mark = dis.readShort();
    short version = dis.readShort();
    int size = readLength(dis);
    short columnCount = dis.readShort();

    if (mark != -496) {
      throw new IOException("Invalid ConstantColumnHeader mark: 0x" + Integer.toHexString(mark));
    }

    if (version != 5000) {
      throw new IOException("Invalid version: " + version);
    }

    for (int i = 0; i < columnCount; i++) {
      short nameLength = dis.readShort();
      String name = new String(readBytes(dis, nameLength), "UTF-8");

      short type = dis.readShort();
      int dataType = variantTypeToDataType(type);

      int dataSize = DataTypes.getDefaultSize(dataType);

      Object value = readValue(dis, type);

      dataSet.addConstantColumn(name, dataType, dataSize, value);
    }
  }

  protected void readDataRows(DataInputStream dis, DataSet dataSet, int[] sourceDataTypes)
    throws IOException
  {
    int[] columnIndexes = getColumnIndexes(dataSet);

    int[] columnDataTypes = new int[columnIndexes.length];
    for (int i = 0; i < columnDataTypes.length; i++) {
      ColumnHeader header = dataSet.getColumn(columnIndexes[i]);
      columnDataTypes[i] = header.getDataType();
    }

    File tmp = null;
    int i = 0;

    while (true)
    {
      int size = readLength(dis);
      short rowType = dis.readShort();
     
      if ((size == 0) && (rowType == 0)) {
        if (this.log.isDebugEnabled())
          this.log.debug("Finish reading rows: i=" + i + ", size=" + size + ", rowType=0x" + Integer.toHexString(rowType));
        break;
      }

      int columnCount = columnIndexes.length;

      short count = dis.readShort();

      boolean removed = rowType == 8;
      int row;
      if (removed)
      {
        row = dataSet.newRemovedRow();

        for (int j = 0; j < count; j++) {
          if (j >= columnCount)
          {
            readValue(dis);
          }
          else {
            int columnIndex = columnIndexes[j];
            int type = columnDataTypes[j];
            int sourceType = sourceDataTypes[columnIndex];

            Object value = null;

            if (type == 13) {
              if ((sourceType == 2) || (sourceType == 12))
              {
                tmp = PlatformUtils.createTempFile(PREFIX_FILE, SUFFIX_FILE);

                readValueToFile(dis, tmp);
                value = tmp.getAbsolutePath();
              } else {
                readValue(dis);
              }
            } else {
              value = readValue(dis);
            }

            if (!isNull(value, sourceType))
            {
              dataSet.setRemovedData(row, columnIndex, value);
            }
          }
        }
      } else {
        row = dataSet.newRow();

        for (int j = 0; j < count; j++) {
          if (j >= columnCount)
          {
            readValue(dis);
          }
          else {
            int columnIndex = columnIndexes[j];
            int type = columnDataTypes[j];
            int sourceType = sourceDataTypes[columnIndex];

            Object value = null;

            if (type == 13) {
              if ((sourceType == 2) || (sourceType == 12))
              {
                tmp = PlatformUtils.createTempFile(PREFIX_FILE, SUFFIX_FILE);

                readValueToFile(dis, tmp);
                value = tmp.getAbsolutePath();
              } else {
                readValue(dis);
              }
            } else {
              value = readValue(dis);
            }

            if (!isNull(value, sourceType)) {
              dataSet.set(row, columnIndex, value);
            }
          }
        }

        if ((rowType != 0) && (rowType != 1))
        {
          if (rowType == 2) {
            dataSet.setRowType(row, DataSet.ROW_TYPE_INSERTED);
          } else if (rowType == 4) {
            dataSet.setRowType(row, DataSet.ROW_TYPE_UPDATED);

            short snapshotCount = dis.readShort();

            if (snapshotCount > 0) {
              for (int j = 0; j < snapshotCount; j++) {
                if (j >= columnCount)
                {
                  readValue(dis);
                }
                else {
                  int columnIndex = columnIndexes[j];
                  int type = columnDataTypes[j];
                  int sourceType = sourceDataTypes[columnIndex];

                  Object value = null;

                  if (type == 13) {
                    if ((sourceType == 2) || (sourceType == 12))
                    {
                      tmp = PlatformUtils.createTempFile(PREFIX_FILE, SUFFIX_FILE);

                      readValueToFile(dis, tmp);
                      value = tmp.getAbsolutePath();
                    } else {
                      readValue(dis);
                    }
                  } else {
                    value = readValue(dis);
                  }

                  if (!isNull(value, sourceType))
                  {
                    dataSet.setSavedData(row, columnIndex, value);
                  }
                }
              }
            }
          }
        }
      }
      
      i++;
    }
  }

  protected Object readValue(DataInputStream dis)
    throws IOException
  {
    return readValue(dis, dis.readShort());
  }

  protected Object readValue(DataInputStream dis, short type)
    throws IOException
  {
    Object value = null;

    switch (type)
    {
    case 0:
      value = null;
      break;
    case 1:
      value = null;
      break;
    case 2:
      value = dis.readShort() == 0 ? Boolean.FALSE : Boolean.TRUE;

      break;
    case 3:
      value = new Integer(dis.readInt());
      break;
    case 4:
      value = new Double(dis.readDouble());
      break;
    case 21:
      int length = readLength(dis);
      value = new String(readBytes(dis, length), "UTF-8");
      break;
    case 26:
      value = readBytes(dis, readLength(dis));
      break;
    case 40:
      String string = new String(readBytes(dis, readLength(dis)));
      value = new BigDecimal(string);
      break;
    case 41:
      long time = reviseTimeValue((long)dis.readDouble());
      value = new Date(time);
      break;
    default:
      throw new IOException("Invalid data type: 0x" + Integer.toHexString(type));
    }

    return value;
  }

  protected void readValueToFile(DataInputStream dis, File file)
    throws IOException
  {
    readValueToFile(dis, dis.readShort(), file);
  }

  protected void readValueToFile(DataInputStream dis, short type, File file)
    throws IOException
  {
    int target;
  
  	switch (type) {
    case 21:
    case 26:
        target = readLength(dis);
        break;
    default:
        throw new IOException("Invalid data type: 0x" + Integer.toHexString(type));
	    }
    
    byte[] bytes = getBuffer();
    int bufferLength = bytes.length;
  
    int length = 0;
  
    FileOutputStream fos = new FileOutputStream(file);

	    try {
	      do{
	          int remaining = target - length;
	          int read = Math.min(bufferLength, remaining);
	          int count = dis.read(bytes, 0, read);
	          if(count == -1){
	              throw (new EOFException());
	          }
	          fos.write(bytes, 0, count);
	          length += count;
	      } while (length != target);
	
	      Log log = this.log;
	      if (log.isDebugEnabled())
	        log.debug("Saving data to file: type=" + type + ", file=" + file);
	    }
	    finally
	    {
	      fos.close();
	    } 
  }
  

  // A length is a 15-bit short, or a 31-bit int when the high bit of the first short is set.
  protected int readLength(DataInputStream dis)
    throws IOException
  {
    int length = dis.readShort();

    if ((length & 0x8000) != 0) {
      length = (length << 16) & -65536 | dis.readShort() & 0xFFFF;
      length &= 2147483647;
    }

    return length;
  }

  protected byte[] readBytes(DataInputStream dis, int length)
    throws IOException
  {
    if (length < 0) {
      throw new IOException("Invalid length: " + length);
    }

    if (length > BUFFER_SIZE) {
      return readLargeBytes(dis, length);
    }

    byte[] bytes = new byte[length];
    int count = 0;

    do
    {
      int read = dis.read(bytes, count, length - count);
      if (read == -1) {
        throw new EOFException();
      }

      count += read;
    }
    while (count != length);

    return bytes;
  }

  private byte[] readLargeBytes(DataInputStream dis, int length)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
    byte[] chunk = new byte[BUFFER_SIZE];
    int count = 0;

    while (count < length) {
      int read = dis.read(chunk, 0, Math.min(chunk.length, length - count));
      if (read == -1) {
        throw new EOFException();
      }

      out.write(chunk, 0, read);
      count += read;
    }

    return out.toByteArray();
  }

  protected int[] getSourceDataTypes(DataSet dataSet, DataTypeChanger changer) {
    int columnCount = dataSet.getColumnCount();
    int[] dataTypes = new int[columnCount];

    for (int i = 0; i < columnCount; i++) {
      ColumnHeader header = dataSet.getColumn(i);

      int dataType = header.getDataType();
      dataTypes[i] = dataType;

      if (changer != null) {
        String alias = dataSet.getAlias();
        String name = header.getName();

        int changedDataType = changer.getDataType(alias, name, dataType);

        if (changedDataType != dataType) {
          int size = header.getDataSize();

          if (header.isConstant()) {
            if (changedDataType != 13)
            {
              Object value = ((ConstantColumnHeader)header).getValue();
              dataSet.setColumn(i, new ConstantColumnHeader(name, value, changedDataType, size));
            }
          }
          else dataSet.setColumn(i, new ColumnHeader(name, changedDataType, size)); 
        }
      }

    }

    return dataTypes;
  }

  protected int[] getColumnIndexes(DataSet dataSet)
  {
    if (COLUMN_SORT) {
      return sortColumnIndexes(dataSet);
    } else {
      return getNormalColumnIndexes(dataSet);
    }
  }

  private int[] sortColumnIndexes(DataSet dataSet) {
    List names = new ArrayList();

    int columnCount = dataSet.getColumnCount();

    for (int i = 0; i < columnCount; i++) {
      ColumnHeader header = dataSet.getColumn(i);

      if (!header.isConstant()) {
        names.add(header.getName());
      }
    }

    List sortedNames = new ArrayList();

    for (Iterator it = names.iterator(); it.hasNext(); )
    {
      String name = (String)it.next();
      boolean added = false;

      int count = sortedNames.size();

      for (int i = 0; i < count; i++) {
        String sortedName = (String)sortedNames.get(i);

        if (name.compareToIgnoreCase(sortedName) < 0) {
          sortedNames.add(i, name);
          added = true;

          break;
        }
      }

      if (!added) {
        sortedNames.add(name);
      }
    }

    int size = sortedNames.size();
    int[] sortedIndexes = new int[size];

    for (int i = 0; i < size; i++) {
      String name = sortedNames.get(i).toString();
      sortedIndexes[i] = dataSet.indexOfColumn(name);
    }

    return sortedIndexes;
  }

  private int[] getNormalColumnIndexes(DataSet dataSet) {
    int columnCount = dataSet.getColumnCount();

    int[] temp = new int[columnCount];
    int count = 0;

    for (int i = 0; i < columnCount; i++) {
      ColumnHeader header = dataSet.getColumn(i);
      if (!header.isConstant()) {
        temp[(count++)] = i;
      }
    }

    int[] columnIndexes = new int[count];
    System.arraycopy(temp, 0, columnIndexes, 0, count);

    return columnIndexes;
  }

  protected int variantTypeToDataType(short type)
  {
    switch (type) { case 0:
      return 0;
    case 1:
      return 0;
    case 21:
      return 2;
    case 2:
      return 4;
    case 3:
      return 3;
    case 4:
      return 7;
    case 26:
      return 12;
    case 40:
      return 8;
    case 41:
      return 11;
    }

    return 0;
  }

  protected int columnTypeToDataType(short type) {
    switch (type) { case 0:
      return 0;
    case 1:
      return 2;
    case 2:
      return 3;
    case 3:
      return 7;
    case 4:
      return 8;
    case 5:
      return 9;
    case 6:
      return 10;
    case 7:
      return 11;
    case 8:
      return 12;
    }

    return 0;
  }

  private short readShort(InputStream is) throws IOException {
    int high = is.read();
    int low = is.read();

    if ((high | low) < 0) {
      return -1;
    }
    
    return (short)((high << 8) + (low << 0));
  }

  private long reviseTimeValue(long time)
  {
    // The wire value is local time, so the offset is looked up at the date it gives first.
    return time - getTimezoneOffset(time - getTimezoneOffset(time));
  }

  private byte[] getBuffer() {
    if (this.buffer == null)
    {
      this.buffer = new byte[BUFFER_SIZE];
    }

    return this.buffer;
  }
  
  private boolean isNull(Object value, int dataType) {
	    if(this.isEmptyToNull() && (dataType == 2) && ("".equals(value))){
	    	return true;
	    }    	
	    return false;
	  }
  
  private void init() {
	  this.isEmptyToNull = getEmptyToNull();
  }

  private boolean isEmptyToNull() {
    return  this.isEmptyToNull;
  }  
  
  private boolean getEmptyToNull() {
	    Object value = getProperty("deserializer.data.emptytonull");

	    if ("true".equals(value)) {
	      return true;
	    }

	    if ("false".equals(value)) {
	      return false;
	    }

	    value = System.getProperty("xapi.deserializer.data.emptytonull");

	    return "true".equals(value);
	  }
}
