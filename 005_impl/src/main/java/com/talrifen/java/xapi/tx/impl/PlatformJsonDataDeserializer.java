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

public class PlatformJsonDataDeserializer
  implements DataDeserializer
{
  private Log log;

  public PlatformJsonDataDeserializer()
  {
    log = LogFactory.getLog(PlatformJsonDataDeserializer.class);
  }

  /**
   * This deserializer accepts no properties, so every name and value is ignored.
   */
  public void setProperty(String aName, Object aValue)
  {
  }

  public PlatformData readData(InputStream anInptStm, DataTypeChanger aTypeChanger, String aCharset) throws PlatformException
  {
	  if (log.isDebugEnabled()) {
		    try {
		      // The charset is URL-encoded before it goes into the debug line.
		      log.debug("Reading data: this=" + this + ", charset=" + (aCharset != null ? URLEncoder.encode(aCharset, "UTF-8") : null));
		    }
		    catch (UnsupportedEncodingException ignore) {
		      log.debug("UnsupportedEncodingException");
		    }

		  }

	  try
	  {
        String charset = "UTF-8";
        Reader r  = new InputStreamReader(anInptStm, charset);
        JSONParser parser = new JSONParser();
        // The top-level JSON value must be an object. Any other shape fails the cast and is
        // reported as a PlatformException.
        JSONObject jsonObj = (JSONObject)parser.parse(r);
		String xmlns = (String)jsonObj.get("version");
		PlatformData platformData = read(jsonObj, aTypeChanger);
		return platformData;
	  }
	  catch (Exception ex) {
		  String contentType = "PlatformJson";
		      if (log.isErrorEnabled()) {
		        log.error("Could not deserialize: contentType=" + contentType, ex);
		      }
		      throw new PlatformException("Could not deserialize: contentType=" + contentType, ex);
	  }
  }

  public PlatformData readData(Reader aReader, DataTypeChanger aTypeChanger, String aCharset) throws PlatformException
  {
	  if (log.isDebugEnabled()) {
		    try {
		      log.debug("Reading data: this=" + this + ", charset=" + (aCharset != null ? URLEncoder.encode(aCharset, "UTF-8") : null));
		    }
		    catch (UnsupportedEncodingException ignore) {
		      log.debug("UnsupportedEncodingException");
		    }

		  }

	  try
	  {
		JSONParser parser = new JSONParser();
		JSONObject jsonObj = (JSONObject)parser.parse(aReader);
		String xmlns = (String)jsonObj.get("version");
		PlatformData platformData = read(jsonObj, aTypeChanger);
		return platformData;
	  }
	  catch (Exception ex) {
		  String contentType = "PlatformJson";
		      if (log.isErrorEnabled()) {
		        log.error("Could not deserialize: contentType=" + contentType, ex);
		      }
		      throw new PlatformException("Could not deserialize: contentType=" + contentType, ex);
	  }
  }

  private PlatformData read(JSONObject jsonObject, DataTypeChanger aTypeChanger)
    throws PlatformException
  {
	  PlatformData platformData = new PlatformData();
    try {
      // Parameters are read before Datasets. Either key may be missing, which simply yields no
      // variables or no datasets.
      JSONArray parameters = (JSONArray)jsonObject.get("Parameters");

      if (parameters != null) {
        for (int i = 0; i < parameters.size(); i++) {
          JSONObject param = (JSONObject)parameters.get(i);
          readVariable(param, platformData, aTypeChanger);
        }

      }

      JSONArray datasets = (JSONArray)jsonObject.get("Datasets");

      if (datasets != null) {
        for (int i = 0; i < datasets.size(); i++) {
          JSONObject dataset = (JSONObject)datasets.get(i);
          readDataSet(dataset, platformData, aTypeChanger);
        }

      }

      return platformData;
    }
    catch (Exception ex) {
      String contentType = "PlatformJson";
      if (log.isErrorEnabled()) {
        log.error("Could not deserialize: contentType=" + contentType, ex);
      }
      throw new PlatformException("Could not deserialize: contentType=" + contentType, ex);
    }
  }

  private void readVariable(JSONObject param, PlatformData platformData, DataTypeChanger aTypeChanger) {
    String id = (String)param.get("id");
    String dataTypeStr = (String)param.get("type");
    Object value = param.get("value");

    // This default type is kept when no "type" is given and the value's class does not match.
    int dataType = 2;
    if (dataTypeStr == null) {
      if ((value instanceof Integer))
        dataType = 3;
      else if ((value instanceof Float))
        dataType = 6;
    }
    else {
      dataType = getDataType(dataTypeStr);
    }

    Variable var = new Variable(id, dataType, value);
    platformData.addVariable(var);
  }

  private void readDataSet(JSONObject dataset, PlatformData platformData, DataTypeChanger aTypeChanger)
    throws IOException
  {
    String id = (String)dataset.get("id");
    DataSet ds = new DataSet(id);

    // Change tracking and setter index checking are turned off while rows are loaded, so that
    // filling the rows is not stored as data changes. Each is turned back on only if it was on
    // before.
    boolean isStoreDataChanges = ds.isStoreDataChanges();
    boolean isCheckingSetterDataIndex = ds.isCheckingSetterDataIndex();

    if (isStoreDataChanges) {
      ds.stopStoreDataChanges();
    }

    if (isCheckingSetterDataIndex) {
      ds.setCheckingSetterDataIndex(false);
    }

    JSONObject columnInfo = (JSONObject)dataset.get("ColumnInfo");

    if (columnInfo != null) {
      JSONArray constColumns = (JSONArray)columnInfo.get("ConstColumn");
      if (constColumns != null) {
        for (int i = 0; i < constColumns.size(); i++) {
          JSONObject constCol = (JSONObject)constColumns.get(i);
          readConstantColumnHeader(constCol, ds);
        }
      }
      JSONArray columns = (JSONArray)columnInfo.get("Column");
      if (columns != null) {
        readDefaultColumnHeader(columns, ds);
      }
    }

    JSONArray rows = (JSONArray)dataset.get("Rows");

    if (rows != null) {
      for (int rowindex = 0; rowindex < rows.size(); rowindex++) {
        JSONObject row = (JSONObject)rows.get(rowindex);
        readDataRow(row, ds);
      }

    }

    if (isStoreDataChanges) {
      ds.startStoreDataChanges(true);
    }

    if (isCheckingSetterDataIndex) {
      ds.setCheckingSetterDataIndex(true);
    }

    platformData.addDataSet(ds);
  }

  private void readConstantColumnHeader(JSONObject constCol, DataSet ds)
  {
    String id = (String)constCol.get("id");
    String dataTypeStr = (String)constCol.get("type");
    String dataSizeStr = (String)constCol.get("size");
    Object value = constCol.get("value");

    int dataType = 2;
    if (dataTypeStr == null) {
      if ((value instanceof Integer))
        dataType = 3;
      else if ((value instanceof Float))
        dataType = 6;
    }
    else {
      dataType = getDataType(dataTypeStr);
    }

    if (dataSizeStr != null) {
      // The second argument is the fallback size for this type when the size text cannot be used.
      int dataSize = StringUtils.toInt(dataSizeStr, DataTypes.getDefaultSize(dataType));
      ds.addConstantColumn(id, dataType, dataSize, value);
    } else {
      ds.addConstantColumn(id, dataType, value);
    }
  }

  private void readDefaultColumnHeader(JSONArray columns, DataSet ds)
  {
    for (int index = 0; index < columns.size(); index++) {
      JSONObject col = (JSONObject)columns.get(index);
      String id = (String)col.get("id");
      String dataTypeStr = (String)col.get("type");
      String dataSizeStr = (String)col.get("size");

      int dataType = 2;
      if (dataTypeStr != null) {
        dataType = getDataType(dataTypeStr);
      }

      if (dataSizeStr != null) {
        int dataSize = StringUtils.toInt(dataSizeStr, DataTypes.getDefaultSize(dataType));
        // Columns are inserted at their position in the JSON array, so column order follows the
        // document. Constant columns are added before them.
        ds.insertColumn(index, new ColumnHeader(id, dataType, dataSize));
      } else {
        ds.insertColumn(index, new ColumnHeader(id, dataType));
      }
    }
  }

  private void readDataRow(JSONObject row, DataSet ds) {
    String rowType = (String)row.get("_RowType_");
    if (rowType == null) {
      rowType = "N";
    }
    // The row type must be exactly one character. A longer or empty value is only logged, and a
    // single letter other than O, N, I, U or D is dropped without a message, so that row never
    // reaches the DataSet.
    if (rowType.length() == 1) {
      char ch = rowType.charAt(0);
      // An 'O' row holds the saved values of the row read just before it, so it must come right
      // after that row in the JSON. It adds no row of its own.
      if (ch == 'O') {
        // original values belong to the previously read row
        int rowIndex = ds.getRowCount() - 1;
        int columnCount = ds.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
          String colId = ds.getColumn(i).getName();
          // Cells are looked up by column name. A key that is missing or null leaves the cell
          // unset.
          Object value = row.get(colId);
          if (value != null) {
            // Binary columns arrive as Base64 text and are stored as the decoded bytes.
            if (DataTypes.isBinary(ds.getColumnDataType(i)))
              ds.setSavedData(rowIndex, i, Base64.decode(value.toString()));
            else {
              ds.setSavedData(rowIndex, i, value);
            }
          }

        }

      }
      else if ((ch == 'N') || (ch == 'I') || (ch == 'U') || (ch == 'D')) {
        int rowIndex = ds.newRow();
        int columnCount = ds.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
          String colId = ds.getColumn(i).getName();
          Object value = row.get(colId);
          if (value != null) {
            if (DataTypes.isBinary(ds.getColumnDataType(i)))
              ds.set(rowIndex, i, Base64.decode(value.toString()));
            else {
              ds.set(rowIndex, i, value);
            }
          }
        }

        // The letters N, I, U and D map in that order to row types 0 to 3, after the cell values
        // are set.
        if (ch == 'N')
          ds.setRowType(rowIndex, 0);
        else if (ch == 'I')
          ds.setRowType(rowIndex, 1);
        else if (ch == 'U')
          ds.setRowType(rowIndex, 2);
        else if (ch == 'D')
          ds.setRowType(rowIndex, 3);
      }
    }
    else {
      if (log.isWarnEnabled()) {
        int rowCount = ds.getRowCount();
        log.warn("Invalid JSON row type: rowType=" + rowType + ", rowCount=" + rowCount);
        log.warn("Invalid JSON row type: str=" + row.toJSONString());
      }
    }
  }

  private int getDataType(String dataTypeName) {
    // "binary" and "float" are matched here, ignoring case, before the general name lookup.
    if ("binary".equalsIgnoreCase(dataTypeName)) {
      return 12;
    }

    if ("float".equalsIgnoreCase(dataTypeName)) {
      return 7;
    }

    return DataTypes.toIntType(dataTypeName);
  }
}
