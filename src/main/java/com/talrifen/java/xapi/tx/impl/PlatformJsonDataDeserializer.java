/*
 * Builds a PlatformData from one JSON object, read from a byte stream or a character reader. Both
 * readData overloads parse the whole input and pass it to read. read turns each "Parameters" entry
 * into a variable and each "Datasets" entry into a DataSet. For each data set, the constant
 * columns come first, then the ordinary columns by position, then the rows, whose values are
 * looked up by column name. Change tracking and setter index checking are switched off while a
 * data set fills and switched back on afterwards. Failures are logged and rethrown as
 * PlatformException.
 */
package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.DataTypes;
import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.tx.DataDeserializer;
import com.talrifen.java.xapi.tx.DataTypeChanger;
import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Instances hold only a logger, so one instance can read many documents in turn.
 */
public class PlatformJsonDataDeserializer implements DataDeserializer
{
  private Log log = LogFactory.getLog(PlatformJsonDataDeserializer.class);

  /**
   * Has no effect; the deserializer keeps no settings.
   */
  public void setProperty(String name, Object value)
  {
  }

  /**
   * The bytes are always decoded as UTF-8; the charset argument shows up only in the debug
   * message. The top-level JSON value must be an object, because an array or scalar fails the cast
   * and ends in a PlatformException.
   */
  public PlatformData readData(InputStream in, DataTypeChanger typeChanger, String charset) throws PlatformException
  {
    if (this.log.isDebugEnabled())
    {
      try
      {
        // The charset is URL-encoded only for this log text.
        this.log.debug("Reading data: this=" + this + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
      } catch (UnsupportedEncodingException e) {
        this.log.debug("UnsupportedEncodingException");
      }
    }
    try
    {
      InputStreamReader inReader = new InputStreamReader(in, "UTF-8");

      JSONParser parser = new JSONParser();
      // The parser reads the whole document into memory before any variable or data set is built.
      JSONObject obj = (JSONObject)parser.parse(inReader);

      String ver = (String)obj.get("version");

      return read(obj, typeChanger);
    }
    catch (Exception e) {
      String contentType = "PlatformJson";

      if (this.log.isErrorEnabled())
        this.log.error("Could not deserialize: contentType=" + contentType, e);
      // Parse errors, class cast errors from unexpected JSON shapes, and errors from read all end
      // up wrapped here.
      throw new PlatformException("Could not deserialize: contentType=" + contentType, e);
    }
  }

  /**
   * The reader already supplies characters, so no decoding step is needed; otherwise this works
   * the same as the stream overload.
   */
  public PlatformData readData(Reader input, DataTypeChanger typeChanger, String charset) throws PlatformException
  {
    if (this.log.isDebugEnabled())
    {
      try
      {
        this.log.debug("Reading data: this=" + this + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
      } catch (UnsupportedEncodingException e) {
        this.log.debug("UnsupportedEncodingException");
      }
    }

    try
    {
      JSONParser parser = new JSONParser();
      JSONObject obj = (JSONObject)parser.parse(input);

      String ver = (String)obj.get("version");

      return read(obj, typeChanger);
    }
    catch (Exception e) {
      String contentType = "PlatformJson";

      if (this.log.isErrorEnabled())
        this.log.error("Could not deserialize: contentType=" + contentType, e);
      throw new PlatformException("Could not deserialize: contentType=" + contentType, e);
    }
  }

  /**
   * Parameters are read before datasets. A missing key means there are none of that kind. An array
   * element that is not a JSON object throws a ClassCastException, which is wrapped below.
   */
  private PlatformData read(JSONObject objData, DataTypeChanger typeChanger)
    throws PlatformException
  {
    PlatformData platformData = new PlatformData();
    try
    {
      JSONArray objParams = (JSONArray)objData.get("Parameters");
      if (objParams != null) {
        for (int r = 0; r < objParams.size(); r++) {
          JSONObject objVariable = (JSONObject)objParams.get(r);
          // Variables are added in array order.
          readVariable(objVariable, platformData, typeChanger);
        }

      }

      JSONArray objDatasets = (JSONArray)objData.get("Datasets");
      if (objDatasets != null) {
        for (int r = 0; r < objDatasets.size(); r++) {
          JSONObject objDataset = (JSONObject)objDatasets.get(r);
          readDataSet(objDataset, platformData, typeChanger);
        }

      }

      return platformData;
    } catch (Exception e) {
      String contentType = "PlatformJson";

      if (this.log.isErrorEnabled())
        this.log.error("Could not deserialize: contentType=" + contentType, e);
      throw new PlatformException("Could not deserialize: contentType=" + contentType, e);
    }
  }

  /**
   * Id and value are stored as parsed, so a missing "value" gives a null value. For example,
   * {"id":"a","value":5} has no type, so the parser's Long selects 5, and {"id":"b","value":"x"}
   * gets 2.
   */
  private void readVariable(JSONObject objVariable, PlatformData platformData, DataTypeChanger typeChanger)
  {
    String id = (String)objVariable.get("id");
    String type = (String)objVariable.get("type");
    Object vObj = objVariable.get("value");

    // Without a "type", the Java class of the parsed value selects the data type (the parser
    // gives Long and Double for numbers), and any other class falls back to 2.
    int vType = 2;
    if (type == null)
    {
      if ((vObj instanceof Integer))
        vType = 3;
      else if ((vObj instanceof Float)) {
        vType = 6;
      }
      else if ((vObj instanceof Long))
        vType = 5;
      else if ((vObj instanceof Double))
        vType = 7;
      else
        vType = 2;
    }
    else
    {
      // A given type wins over the value's class, so {"type":"float","value":1} becomes 7.
      vType = getDataType(type);
    }

    platformData.addVariable(new Variable(id, vType, vObj));
  }

  private void readDataSet(JSONObject objDataset, PlatformData platformData, DataTypeChanger typeChanger) throws IOException
  {
    String id = (String)objDataset.get("id");

    DataSet dataset = new DataSet(id);
    // The current flags are captured first, so that only the features that were actually on are
    // restored at the end.
    boolean storeDataChanges = dataset.isStoreDataChanges();
    boolean checkingSetterDataIndex = dataset.isCheckingSetterDataIndex();

    if (storeDataChanges)
      dataset.stopStoreDataChanges();
    if (checkingSetterDataIndex) {
      dataset.setCheckingSetterDataIndex(false);
    }

    // Without "ColumnInfo" the data set has no columns, so any rows are created with no cell
    // values.
    JSONObject objDatasetInfo = (JSONObject)objDataset.get("ColumnInfo");
    if (objDatasetInfo != null)
    {
      // Constant columns are added before ordinary columns.
      JSONArray objConstInfos = (JSONArray)objDatasetInfo.get("ConstColumn");
      if (objConstInfos != null) {
        for (int r = 0; r < objConstInfos.size(); r++) {
          JSONObject objColumnInfo = (JSONObject)objConstInfos.get(r);
          readConstantColumnHeader(objColumnInfo, dataset);
        }
      }

      JSONArray objInfos = (JSONArray)objDatasetInfo.get("Column");
      if (objInfos != null) {
        readDefaultColumnHeader(objInfos, dataset);
      }

    }

    JSONArray objRowItems = (JSONArray)objDataset.get("Rows");
    if (objRowItems != null) {
      for (int r = 0; r < objRowItems.size(); r++) {
        JSONObject objRow = (JSONObject)objRowItems.get(r);
        readDataRow(objRow, dataset);
      }

    }

    // This runs only after every row is loaded, so the loaded values are written while change
    // tracking is off.
    if (storeDataChanges)
      dataset.startStoreDataChanges(true);
    if (checkingSetterDataIndex) {
      dataset.setCheckingSetterDataIndex(true);
    }
    platformData.addDataSet(dataset);
  }

  /**
   * The type is inferred the same way as in readVariable. "size" must be a JSON string, because a
   * JSON number fails the cast.
   */
  private void readConstantColumnHeader(JSONObject objColumnInfo, DataSet dataset) {
    String id = (String)objColumnInfo.get("id");
    String type = (String)objColumnInfo.get("type");
    String size = (String)objColumnInfo.get("size");
    Object value = objColumnInfo.get("value");

    int sType = 2;
    if (type == null)
    {
      if ((value instanceof Integer))
        sType = 3;
      else if ((value instanceof Float)) {
        sType = 6;
      }
      else if ((value instanceof Long))
        sType = 5;
      else if ((value instanceof Double))
        sType = 7;
      else
        sType = 2;
    }
    else
    {
      sType = getDataType(type);
    }

    if (size != null) {
      // The type's default size is passed to StringUtils.toInt as the fallback value for the size
      // string.
      int sizeInt = StringUtils.toInt(size, DataTypes.getDefaultSize(sType));

      dataset.addConstantColumn(id, sType, sizeInt, value);
    } else {
      dataset.addConstantColumn(id, sType, value);
    }
  }

  /**
   * Unlike variables and constants, the type is never inferred here, and a missing "type" gives 2.
   * Each header is inserted at its array index, so column order follows the JSON.
   */
  private void readDefaultColumnHeader(JSONArray objInfos, DataSet dataset)
  {
    for (int r = 0; r < objInfos.size(); r++) {
      JSONObject objColumnInfo = (JSONObject)objInfos.get(r);
      String id = (String)objColumnInfo.get("id");
      String type = (String)objColumnInfo.get("type");
      String size = (String)objColumnInfo.get("size");

      int cType = 2;
      if (type != null)
        cType = getDataType(type);
      if (size != null) {
        int sizeInt = StringUtils.toInt(size, DataTypes.getDefaultSize(cType));

        ColumnHeader columnInfo = new ColumnHeader(id, cType, sizeInt);

        dataset.insertColumn(r, columnInfo);
      } else {
        ColumnHeader columnInfo = new ColumnHeader(id, cType);

        dataset.insertColumn(r, columnInfo);
      }
    }
  }

  /**
   * A missing "_RowType_" counts as "N". Cells whose key is absent or JSON null are left unset.
   * Binary columns expect Base64 text.
   */
  private void readDataRow(JSONObject objRow, DataSet dataset)
  {
    String rowType = (String)objRow.get("_RowType_");
    if (rowType == null) rowType = "N";

    if (rowType.length() == 1)
    {
      char firstChar = rowType.charAt(0);
      if (firstChar == 'O')
      {
        // an 'O' row holds the saved (original) values of the preceding row
        int rIndex = dataset.getRowCount() - 1;
        int cCount = dataset.getColumnCount();
        for (int c = 0; c < cCount; c++) {
          String id = dataset.getColumn(c).getName();

          Object vObj = objRow.get(id);

          if (vObj != null) {
            // Binary saved values are decoded from Base64 just as current values are.
            if (DataTypes.isBinary(dataset.getColumnDataType(c)))
              dataset.setSavedData(rIndex, c, Base64.decode(vObj.toString()));
            else dataset.setSavedData(rIndex, c, vObj);
          }
        }
      }
      else if ((firstChar == 'N') || (firstChar == 'I') || (firstChar == 'U') || (firstChar == 'D'))
      {
        // N, I, U and D rows all append a new row; they differ only in the row type set below.
        int rIndex = dataset.newRow();
        int cCount = dataset.getColumnCount();
        for (int c = 0; c < cCount; c++) {
          String id = dataset.getColumn(c).getName();

          Object vObj = objRow.get(id);

          if (vObj != null) {
            if (DataTypes.isBinary(dataset.getColumnDataType(c)))
              dataset.set(rIndex, c, Base64.decode(vObj.toString()));
            else dataset.set(rIndex, c, vObj);
          }
        }

        // The row type is applied after all of the row's cell values are written.
        if (firstChar == 'N') dataset.setRowType(rIndex, DataSet.ROW_TYPE_NORMAL);
        else if (firstChar == 'I') dataset.setRowType(rIndex, DataSet.ROW_TYPE_INSERTED);
        else if (firstChar == 'U') dataset.setRowType(rIndex, DataSet.ROW_TYPE_UPDATED);
        else if (firstChar == 'D') dataset.setRowType(rIndex, DataSet.ROW_TYPE_DELETED);
      }
    }
    else {
      // A row type of any length other than one, such as "" or "NU", is skipped with a warning. A
      // single character other than O, N, I, U or D is skipped without any log.
      int rowCount;
      if (this.log.isWarnEnabled()) {
        rowCount = dataset.getRowCount();
        this.log.warn("Invalid JSON row type: rowType=" + rowType + ", rowCount=" + rowCount);
        this.log.warn("Invalid JSON row type: str=" + objRow.toJSONString());
      }
    }
  }

  /**
   * "binary" and "float" are matched here without regard to case, so "FLOAT" gives 7. Every other
   * name goes to DataTypes.toIntType.
   */
  private int getDataType(String type) {
    if ("binary".equalsIgnoreCase(type)) return 12;
    if ("float".equalsIgnoreCase(type)) return 7;
    return DataTypes.toIntType(type);
  }
}
