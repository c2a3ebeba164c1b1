/*
 * Keeps an in-memory table: an ordered list of column headers, a name-to-index map rebuilt lazily
 * from that list, and a list of rows whose cells are converted to each column's data type by a
 * pluggable converter. While change storing is on, edits are tracked. Each row's type marks it
 * normal, inserted or updated, savedRowList holds the pre-edit copy of a row at that row's own
 * index, and removedRowList collects rows taken out. Structure, insert, remove and update events
 * go to registered listeners. Tables can be copied, compared, turned to and from XML or SSV text,
 * and moved to and from maps or beans by reflection.
 */
package com.talrifen.java.xapi.data;

import com.talrifen.java.xapi.data.datatype.DataType;
import com.talrifen.java.xapi.data.datatype.PlatformDataType;
import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.util.PlatformGlobals;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cloneable lets clone() give the copy its own list fields. Serializable covers the columns, rows
 * and change lists, while the transient log and columnMap are rebuilt in readObject.
 */
public class DataSet implements Cloneable, Serializable {

	 private static final long serialVersionUID = -8554107363861310920L;
	
	 /**
	  * Created on first use by getLogger, and again after deserialization, so the logger itself is
	  * never serialized.
	  */
	 private transient Log log;
	 /**
	  * Save types are only stored and compared in this class (setSaveType, getSaveType, equals).
	  * The constructor starts every instance at SAVE_TYPE_NONE.
	  */
	 public static final int SAVE_TYPE_NONE = 0;
	
	 public static final int SAVE_TYPE_ALL = 1;
	 public static final int SAVE_TYPE_NORMAL = 2;
	 public static final int SAVE_TYPE_UPDATED = 3;
	 public static final int SAVE_TYPE_DELETED = 4;

	
	public static final int SAVE_TYPE_CHANGED = 5;
  	  
	 /**
	  * Shares the value 4 with SAVE_TYPE_DELETED, so the two cannot be told apart once stored.
	  */
	 public static final int SAVE_TYPE_REMOVED = 4;
  
  	 /**
  	  * Row types held by each DataRow while tracking. NORMAL is unchanged since the baseline,
  	  * INSERTED was added after it, and UPDATED was edited after it with its earlier copy in
  	  * savedRowList.
  	  */
  	 public static final int ROW_TYPE_NORMAL = 0;
	
	 public static final int ROW_TYPE_INSERTED = 1;
	 public static final int ROW_TYPE_UPDATED = 2;
	 
	
	 /**
	  * Rows placed in removedRowList are given this type by addRemovedRow.
	  */
	 public static final int ROW_TYPE_DELETED = 3;
	 /**
	  * Same value as ROW_TYPE_DELETED, so a type of 3 stands for both and getRowTypeName answers
	  * "deleted" for it.
	  */
	 public static final int ROW_TYPE_REMOVED = 3;
	 
	 /**
	  * Text forms of the row types, read and written by getRowTypeName and setRowTypeName.
	  */
	 public static final String ROW_TYPE_NAME_NORMAL = "normal";
	 public static final String ROW_TYPE_NAME_INSERTED = "inserted";
	 public static final String ROW_TYPE_NAME_UPDATED = "updated";
	 public static final String ROW_TYPE_NAME_DELETED = "deleted";
	 public static final String ROW_TYPE_NAME_REMOVED = "removed";
	 
	 public static final int DEFAULT_SAVE_TYPE = 2;
	
	 /**
	  * Keys for PlatformGlobals.getBooleanProperty. The name-pattern check defaults to off, the
	  * duplicate-column check to on, type conversion to on, getter index checks to off and setter
	  * index checks to on.
	  */
	 private static final String NAME_CHECK_KEY = "platform.data.DataSet.namecheck";
	 private static final String DUPLICATED_COLUMN_NAME_CHECK_KEY = "platform.data.DataSet.duplicatedcolumnnamecheck";
	 private static final String CONVERTING_TO_DATATYPE_KEY = "platform.data.DataSet.convertingtodatatype";
	 private static final String DEFAULT_DATA_CONVERTER_KEY = "platform.data.DataSet.defaultdataconverter";
	 private static final String GETTER_DATA_INDEX_CHECK_KEY = "platform.data.DataSet.getterdataindexcheck";
	 private static final String SETTER_DATA_INDEX_CHECK_KEY = "platform.data.DataSet.setterdataindexcheck";
	 /**
	  * ColumnHeader objects in column order; a header's position here is the cell index it owns in
	  * every DataRow.
	  */
	 protected List columnList;
	 /**
	  * Live rows, indexed from zero; each is a DataRow sized to the column count at the time it
	  * was created.
	  */
	 protected List rowList;
	 /**
	  * Cache from column name to Integer position. An empty map means "rebuild from columnList on
	  * the next lookup" (checkColumnMap), so any change that shifts positions clears it instead of
	  * patching it.
	  */
	 private transient Map columnMap;
	 private String name;
	 private String alias;
	 private String charset;
	 private int saveType;
	 /**
	  * Created by the first addDataSetListener; while it is null or empty the fire methods return
	  * without building an event.
	  */
	 private EventListenerList listenerList;
	 /**
	  * When true, row edits record their before-state: the first edit of a NORMAL row saves a
	  * copy, and removed rows go to removedRowList.
	  */
	 private boolean isStoreDataChanges;
	 /**
	  * Parallel to rowList by index: entry i is the copy of live row i taken before its first
	  * update, or null. The list may be shorter than rowList, and a missing tail entry reads as no
	  * saved row.
	  */
	 private List savedRowList;
	 /**
	  * Rows taken out while tracking, each typed DELETED, in the order they were removed; not
	  * aligned with rowList.
	  */
	 private List removedRowList;
	 /**
	  * Getter index checking defaults to off, so reads with a bad index normally fall through to
	  * null lookups instead of throwing.
	  */
	 private boolean isCheckingGetterDataIndex;
	 private boolean isCheckingSetterDataIndex;
	 /**
	  * When false, adding, inserting, replacing, copying or removing a column throws
	  * IllegalStateException once hasData() is true, including when only pending changes exist.
	  */
	 private boolean changeStructureWithData;
	 /**
	  * When true, every value written through set is passed through the converter to the column's
	  * data type, and changing a column's type reconverts the stored cells.
	  */
	 private boolean isConvertingToDataType;
	 /**
	  * dataConverter is the caller's choice and wins when set; defaultDataConverter is resolved
	  * once on demand by getCurrentDataConverter and then cached.
	  */
	 private DataSetDataConverter dataConverter;
	 private DataSetDataConverter defaultDataConverter;
	 /**
	  * Class objects cached lazily through loadClass; each use site fills the field the first time
	  * it finds it null.
	  */
	 static Class dataSetListenerClass;
	 static Class dataSetClass;
	 static Class dataSetSavedDataAccessorClass;
	 static Class dataSetRowTypeAccessorClass;
	
	 public DataSet() {
	  this(null);
	 }
	
	 public DataSet(String name) {
	  this(name, null);
	 }
	
	 /**
	  * Later steps depend on the order here. columnMap must exist before setColumnList, because
	  * that setter clears the map. The flags must be set before startStoreDataChanges, which needs
	  * isStoreDataChanges to be true. A null name is accepted here, since checkName gets checkNull
	  * as false, while setName rejects null.
	  */
	 public DataSet(String name, String alias) {
	  this.log = null;
	  this.isStoreDataChanges = true;
	  // The value set here is replaced two lines below by the configured property, which also
	  // defaults to true.
	  this.isCheckingSetterDataIndex = true;
	  this.name = name;
	  this.alias = alias;
	  this.saveType = SAVE_TYPE_NONE;
	  // The properties are read once per instance; changing them later affects only data sets
	  // built afterwards, while existing ones keep their values unless the setters are called.
	  this.isConvertingToDataType = PlatformGlobals.getBooleanProperty(CONVERTING_TO_DATATYPE_KEY, true);
	  this.isCheckingGetterDataIndex = PlatformGlobals.getBooleanProperty(GETTER_DATA_INDEX_CHECK_KEY, false);
	  this.isCheckingSetterDataIndex = PlatformGlobals.getBooleanProperty(SETTER_DATA_INDEX_CHECK_KEY, true);
	  this.checkName(name, false);
	  this.checkAlias(alias);
	  this.columnMap = new HashMap();
	  this.setColumnList(this.createColumnList());
	  this.setRowList(this.createRowList());
	  // isStoreDataChanges was set to true above, so this always runs in the constructor and
	  // allocates savedRowList and removedRowList. Later methods such as increaseColumn rely on
	  // those lists being non-null.
	  if(this.isStoreDataChanges()) {
	   this.startStoreDataChanges();
	  }
	
	 }
	
	 public String getName() {
	  return this.name;
	 }
	
	 /**
	  * Unlike the constructor, a null name is rejected here, because checkName is called with
	  * checkNull set to true.
	  */
	 public void setName(String name) {
	  this.checkName(name, true);
	  this.name = name;
	 }
	
	 public String getAlias() {
	  // With no alias of its own, the data set answers with its name, so getAlias is null only
	  // when both are null.
	  return this.alias == null?this.getName():this.alias;
	 }
	
	 public void setAlias(String alias) {
	  this.checkAlias(alias);
	  this.alias = alias;
	 }
	
	 public String getCharset() {
	  return this.charset;
	 }
	
	 public void setCharset(String charset) {
	  this.charset = charset;
	 }
	
	 public boolean isCheckingGetterDataIndex() {
	  return this.isCheckingGetterDataIndex;
	 }
	
	 public void setCheckingGetterDataIndex(boolean isChecking) {
	  this.isCheckingGetterDataIndex = isChecking;
	 }
	
	 public boolean isCheckingSetterDataIndex() {
	  return this.isCheckingSetterDataIndex;
	 }
	
	 public void setCheckingSetterDataIndex(boolean isChecking) {
	  this.isCheckingSetterDataIndex = isChecking;
	 }
	
	 public boolean canChangeStructureWithData() {
	  return this.changeStructureWithData;
	 }
	
	 public void setChangeStructureWithData(boolean changeStructureWithData) {
	  this.changeStructureWithData = changeStructureWithData;
	 }
	
	 public boolean isConvertingToDataType() {
	  return this.isConvertingToDataType;
	 }
	
	 public void setConvertingToDataType(boolean isConvertingToDataType) {
	  this.isConvertingToDataType = isConvertingToDataType;
	 }
	
	 public int getSaveType() {
	  return this.saveType;
	 }
	
	 public void setSaveType(int saveType) {
	  this.saveType = saveType;
	 }
	
	 public DataSetDataConverter getDataConverter() {
	  return this.dataConverter;
	 }
	
	 public void setDataConverter(DataSetDataConverter dataConverter) {
	  this.dataConverter = dataConverter;
	 }
	
	 /**
	  * Resolution order: the explicit dataConverter, then a default from DataSetConvertHelper,
	  * then a new DefaultDataSetDataConverter when the helper gives none. The default is cached,
	  * so the helper is asked at most once per instance while its answer is non-null. Clearing
	  * dataConverter later falls back to this same cached default.
	  */
	 public DataSetDataConverter getCurrentDataConverter() {
	  if(this.dataConverter == null) {
	   if(this.defaultDataConverter == null) {
	    this.defaultDataConverter = DataSetConvertHelper.getDefaultDataSetDataConverter();
	    if(this.defaultDataConverter != null && this.getLogger().isDebugEnabled()) {
	     this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("Creating DataSetDataConverter:, defaultDataConverter=").append(this.defaultDataConverter).toString()));
	    }
	
	    if(this.defaultDataConverter == null) {
	     this.defaultDataConverter = new DefaultDataSetDataConverter();
	    }
	   }
	
	   return this.defaultDataConverter;
	  } else {
	   return this.dataConverter;
	  }
	 }
	
	 /**
	  * An unknown name yields 0 instead of an exception; getColumn only logs the miss at debug
	  * level.
	  */
	 public int getColumnDataType(String name) {
	  ColumnHeader header = this.getColumn(name);
	  return header == null?0:header.getDataType();
	 }
	
	 public int getColumnDataType(int index) {
	  ColumnHeader header = this.getColumn(index);
	  return header == null?0:header.getDataType();
	 }
	
	 /**
	  * Resolves the name to a position and delegates; an unknown name throws instead of being
	  * ignored.
	  */
	 public void setColumnDataType(String name, int dataType) {
	  int index = this.indexOfColumn(name);
	  if(index == -1) {
	   throw new IllegalArgumentException((new StringBuffer()).append("Unknown column header name: ").append(name).toString());
	  } else {
	   this.setColumnDataType(index, dataType);
	  }
	 }
	
	 /**
	  * Setting the type a column already has returns early, so stored values are not converted
	  * again. Otherwise the header takes the new type first, and the cells are converted only when
	  * conversion is on. If the converter then throws, the header keeps the new type while some
	  * cells may still hold old values.
	  */
	 public void setColumnDataType(int index, int dataType) {
	  ColumnHeader header = this.getColumn(index);
	  if(header == null) {
	   throw new IllegalArgumentException((new StringBuffer()).append("Unknown column header index: ").append(index).toString());
	  } else if(header.getDataType() == dataType) {
	   return;
	  } else {
	   header.setDataType(dataType);
	   if(this.isConvertingToDataType()) {
	    this.changeColumnDataType(index, dataType);
	   }
	
	  }
	 }
	
	 /**
	  * All three row lists are converted so that the saved and removed copies match the live rows'
	  * new cell type.
	  */
	 private void changeColumnDataType(int index, int dataType) {
	  this.changeColumnDataType(this.rowList, index, dataType, this.charset);
	  this.changeColumnDataType(this.savedRowList, index, dataType, this.charset);
	  this.changeColumnDataType(this.removedRowList, index, dataType, this.charset);
	 }
	
	 /**
	  * A null list gives a count of -1, so the loop does not run. Null slots, such as the
	  * placeholders in savedRowList, are skipped. The index i passed to the converter is the
	  * position in the list being walked, which for saved or removed rows is not a live-row
	  * position in every case.
	  */
	 private void changeColumnDataType(List list, int index, int dataType, String charset) {
	  DataSetDataConverter converter = this.getCurrentDataConverter();
	  int count = list == null?-1:list.size();
	
	  for(int i = 0; i < count; ++i) {
	   DataRow row = (DataRow)list.get(i);
	   if(row != null) {
	    Object value = row.get(index);
	    Object converted = converter.convert(this, i, index, value, dataType, charset);
	    row.set(index, converted);
	   }
	  }
	
	 }
	
	 /**
	  * indexOfColumn gives -1 for an unknown, null or empty name, and getColumn(-1) returns null,
	  * so a miss here is logged at debug level and returns null.
	  */
	 public ColumnHeader getColumn(String name) {
	  int index = this.indexOfColumn(name);
	  ColumnHeader header = this.getColumn(index);
	  if(header == null) {
	   if(this.getLogger().isDebugEnabled()) {
	    this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("getColumn(String): header=").append(header).append(", name=").append(name).append(", index=").append(index).toString()));
	   }
	  }
	
	  return header;
	 }
	
	 /**
	  * Positions outside 0 to columnCount-1 return null instead of throwing.
	  */
	 public ColumnHeader getColumn(int index) {
	  boolean contains = this.containsColumn(index);
	  if(contains) {
	   return (ColumnHeader)this.columnList.get(index);
	  } else {
	   if(this.getLogger().isDebugEnabled()) {
	    this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("getColumn(int): index=").append(index).append(", contains=").append(contains).toString()));
	   }
	
	   return null;
	  }
	 }
	
	 /**
	  * The order matters. The duplicate check first rebuilds the full map. increaseColumn then
	  * widens existing rows, or throws while data exists and structure changes are off. Only then
	  * is the new header recorded. The map entry uses the size before the add, so with columns a,
	  * b and c the new column maps to 3.
	  */
	 public void addColumn(ColumnHeader header) {
	  this.checkDuplicatedColumn(header, -1, "add");
	  this.increaseColumn(-1, "add");
	  int size = this.columnList.size();
	  String name = header.getName();
	  // A single put is enough here because checkDuplicatedColumn has just made the map complete;
	  // appending shifts no existing positions.
	  this.columnMap.put(name, new Integer(size));
	  this.columnList.add(header);
	  this.fireDataSetStructureChanged();
	 }
	
	 /**
	  * The column size comes from DataTypes.getDefaultSize for the integer type code.
	  */
	 public void addColumn(String name, int dataType) {
	  this.addColumn(name, dataType, DataTypes.getDefaultSize(dataType));
	 }
	
	 public void addColumn(String name, int dataType, int dataSize) {
	  this.addColumn(this.createColumnHeader(name, dataType, dataSize));
	 }
	
	 /**
	  * The same as the integer form, but the default size comes from PlatformDataType for a
	  * DataType object.
	  */
	 public void addColumn(String name, DataType dataType) {
	  this.addColumn(name, dataType, PlatformDataType.getDefaultSize(dataType));
	 }
	
	 public void addColumn(String name, DataType dataType, int dataSize) {
	  this.addColumn(this.createColumnHeader(name, dataType, dataSize));
	 }
	
	 /**
	  * The column type is inferred from the value itself by DataTypes.findType.
	  */
	 public void addConstantColumn(String name, Object value) {
	  this.addConstantColumn(name, DataTypes.findType(value), value);
	 }
	
	 public void addConstantColumn(String name, int dataType, Object value) {
	  this.addConstantColumn(name, dataType, DataTypes.getDefaultSize(dataType), value);
	 }
	
	 /**
	  * A constant column holds one value in its header: getValue returns it for any row, and a set
	  * on any row overwrites it for every row.
	  */
	 public void addConstantColumn(String name, int dataType, int dataSize, Object value) {
	  this.addColumn(this.createConstantColumnHeader(name, dataType, dataSize, value));
	 }
	
	 public void addConstantColumn(String name, DataType dataType, Object value) {
	  this.addConstantColumn(name, dataType, PlatformDataType.getDefaultSize(dataType), value);
	 }
	
	 public void addConstantColumn(String name, DataType dataType, int dataSize, Object value) {
	  this.addColumn(this.createConstantColumnHeader(name, dataType, dataSize, value));
	 }
	
	 /**
	  * Replacing a column with the same header instance only logs and fires no event. Otherwise
	  * the duplicate check excludes this position, so a header may keep the name it already has
	  * here. clearColumn nulls this cell in every row instead of resizing, and the old name leaves
	  * the map before the new one is added. A position outside the list makes columnList.get throw
	  * IndexOutOfBoundsException.
	  */
	 public void setColumn(int index, ColumnHeader header) {
	  ColumnHeader oldHeader = (ColumnHeader)this.columnList.get(index);
	  if(oldHeader == header) {
	   if(this.getLogger().isDebugEnabled()) {
	    this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("Same header: ").append(header).toString()));
	   }
	
	  } else {
	   this.checkDuplicatedColumn(header, index, "set");
	   this.clearColumn(index, "set");
	   String oldName = oldHeader.getName();
	   this.columnMap.remove(oldName);
	   String name = header.getName();
	   this.columnMap.put(name, new Integer(index));
	   this.columnList.set(index, header);
	   this.fireDataSetStructureChanged();
	  }
	 }
	
	 /**
	  * Appending (index equal to size) or inserting into an empty list shifts nothing, so one map
	  * entry is added. Any other position moves later columns up by one, so the map is cleared and
	  * rebuilt on the next lookup. For example, inserting at 1 among a, b and c moves b and c to 2
	  * and 3.
	  */
	 public void insertColumn(int index, ColumnHeader header) {
	  this.checkDuplicatedColumn(header, -1, "insert");
	  // Rows are widened at the same position before the header is inserted, so cell positions
	  // keep matching header positions.
	  this.increaseColumn(index, "insert");
	  int size = this.columnList.size();
	  if(size == 0 || size == index) {
	   String name = header.getName();
	   this.columnMap.put(name, new Integer(index));
	  } else {
	   this.columnMap.clear();
	  }
	
	  this.columnList.add(index, header);
	  this.fireDataSetStructureChanged();
	 }
	
	 public ColumnHeader removeColumn(String name) {
	  return this.removeColumn(this.indexOfColumn(name));
	 }
	
	 /**
	  * The data guard runs before the index check, so with data and structure changes off even an
	  * invalid index throws. Rows are narrowed only when data exists. The map is cleared because
	  * every later column shifts down one place. An unknown position returns null and fires no
	  * event.
	  */
	 public ColumnHeader removeColumn(int index) {
	  // hasData() also counts saved and removed rows, so pending changes alone block column
	  // removal.
	  boolean hasData = this.hasData();
	  boolean changeStructureWithData = this.canChangeStructureWithData();
	  if(hasData && !changeStructureWithData) {
	   throw new IllegalStateException((new StringBuffer()).append("Unable to remove column: hasData=").append(hasData).append(", changeStructureWithData=").append(changeStructureWithData).append(", index=").append(index).toString());
	  } else {
	   boolean contains = this.containsColumn(index);
	   if(contains) {
	    if(hasData) {
	     this.decreaseColumn(index);
	    }
	
	    ColumnHeader removedHeader = (ColumnHeader)this.columnList.remove(index);
	    this.columnMap.clear();
	    this.fireDataSetStructureChanged();
	    return removedHeader;
	   } else {
	    if(this.getLogger().isDebugEnabled()) {
	     this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("removeColumn(int): index=").append(index).append(", contains=").append(contains).toString()));
	    }
	
	    return null;
	   }
	  }
	 }
	
	 /**
	  * A null or empty name returns -1 without touching the map; any other name makes
	  * checkColumnMap rebuild the cache if it was cleared.
	  */
	 public int indexOfColumn(String name) {
	  if(name != null && !"".equals(name)) {
	   this.checkColumnMap();
	   Object index = this.columnMap.get(name);
	   return index == null?-1:((Integer)index).intValue();
	  } else {
	   return -1;
	  }
	 }
	
	 /**
	  * Same lookup as indexOfColumn, but a stored Integer of any value counts as present.
	  */
	 public boolean containsColumn(String name) {
	  if(name != null && !"".equals(name)) {
	   this.checkColumnMap();
	   return this.columnMap.get(name) != null;
	  } else {
	   return false;
	  }
	 }
	
	 public int getColumnCount() {
	  return this.columnList.size();
	 }
	
	 /**
	  * A fresh header is built from the source's name, type, size and, for constant columns, its
	  * value, so later type or size changes on one header do not reach the other. The header is
	  * added through addColumn, which applies the duplicate-name check.
	  */
	 public void copyColumn(ColumnHeader source) {
	  if(this.hasData() && !this.canChangeStructureWithData()) {
	   throw new IllegalStateException("Unable to copy column: hasData=true, changeStructureWithData=false");
	  } else {
	   String name = source.getName();
	   int dataType = source.getDataType();
	   int dataSize = source.getDataSize();
	   Object value = source.getValue();
	   ColumnHeader header = null;
	   if(source.isConstant()) {
	    header = this.createConstantColumnHeader(name, dataType, dataSize, value);
	   } else {
	    header = this.createColumnHeader(name, dataType, dataSize);
	   }
	
	   this.addColumn(header);
	  }
	 }
	
	 /**
	  * Builds the header as the single-argument form does, but replaces the column at index
	  * through setColumn, so that position's cells are nulled instead of a new column being
	  * appended.
	  */
	 public void copyColumn(int index, ColumnHeader source) {
	  if(this.hasData() && !this.canChangeStructureWithData()) {
	   throw new IllegalStateException((new StringBuffer()).append("Unable to copy column: hasData=true, changeStructureWithData=false, index=").append(index).toString());
	  } else {
	   String name = source.getName();
	   int dataType = source.getDataType();
	   int dataSize = source.getDataSize();
	   Object value = source.getValue();
	   ColumnHeader header = null;
	   if(source.isConstant()) {
	    header = this.createConstantColumnHeader(name, dataType, dataSize, value);
	   } else {
	    header = this.createColumnHeader(name, dataType, dataSize);
	   }
	
	   this.setColumn(index, header);
	  }
	 }
	
	 /**
	  * With no data there are no rows to widen, so nothing is checked or done; command only names
	  * the operation in the exception message.
	  */
	 private void increaseColumn(int index, String command) {
	  if(this.hasData()) {
	   if(!this.canChangeStructureWithData()) {
	    throw new IllegalStateException((new StringBuffer()).append("Unable to ").append(command).append(" column: hasData=true, changeStructureWithData=false, index=").append(index).toString());
	   }
	
	   this.increaseColumn(index);
	  }
	
	 }
	
	 /**
	  * index -1 means append one cell to each row (increase()); any other index passes the
	  * position to increase(index). All three lists are walked so that saved and removed copies
	  * keep the same width as live rows, and null slots are skipped.
	  */
	 private void increaseColumn(int index) {
	  int rowCount = this.rowList.size();
	
	  Object row;
	  for(int i = 0; i < rowCount; ++i) {
	   row = this.rowList.get(i);
	   if(row != null) {
	    if(index == -1) {
	     ((DataRow)row).increase();
	    } else {
	     ((DataRow)row).increase(index);
	    }
	   }
	  }
	
	  // savedRowList and removedRowList are read without null checks; the constructor's
	  // startStoreDataChanges ensures that both exist.
	  int savedRowCount = this.savedRowList.size();
	
	  for(int i = 0; i < savedRowCount; ++i) {
	   row = this.savedRowList.get(i);
	   if(row != null) {
	    if(index == -1) {
	     ((DataRow)row).increase();
	    } else {
	     ((DataRow)row).increase(index);
	    }
	   }
	  }
	
	  int removedRowCount = this.removedRowList.size();
	
	  for(int i = 0; i < removedRowCount; ++i) {
	   row = this.removedRowList.get(i);
	   if(row != null) {
	    if(index == -1) {
	     ((DataRow)row).increase();
	    } else {
	     ((DataRow)row).increase(index);
	    }
	   }
	  }
	
	 }
	
	 /**
	  * Mirrors increaseColumn: the same position is passed to decrease on every live, saved and
	  * removed row, so all copies lose that cell together.
	  */
	 private void decreaseColumn(int index) {
	  int rowCount = this.rowList.size();
	
	  Object row;
	  for(int i = 0; i < rowCount; ++i) {
	   row = this.rowList.get(i);
	   if(row != null) {
	    if(index == -1) {
	     ((DataRow)row).decrease();
	    } else {
	     ((DataRow)row).decrease(index);
	    }
	   }
	  }
	
	  int savedRowCount = this.savedRowList.size();
	
	  for(int i = 0; i < savedRowCount; ++i) {
	   row = this.savedRowList.get(i);
	   if(row != null) {
	    if(index == -1) {
	     ((DataRow)row).decrease();
	    } else {
	     ((DataRow)row).decrease(index);
	    }
	   }
	  }
	
	  int removedRowCount = this.removedRowList.size();
	
	  for(int i = 0; i < removedRowCount; ++i) {
	   row = this.removedRowList.get(i);
	   if(row != null) {
	    if(index == -1) {
	     ((DataRow)row).decrease();
	    } else {
	     ((DataRow)row).decrease(index);
	    }
	   }
	  }
	
	 }
	
	 /**
	  * With no data there is nothing to blank; otherwise the structure flag must allow the change
	  * or IllegalStateException is thrown.
	  */
	 private void clearColumn(int index, String command) {
	  if(this.hasData()) {
	   if(!this.canChangeStructureWithData()) {
	    throw new IllegalStateException((new StringBuffer()).append("Unable to ").append(command).append(" column: hasData=true, changeStructureWithData=false, index=").append(index).toString());
	   }
	
	   this.clearColumn(index);
	  }
	
	 }
	
	 /**
	  * Sets the cell at index to null in every live, saved and removed row, leaving row widths
	  * unchanged for the header that replaces it.
	  */
	 private void clearColumn(int index) {
	  int rowCount = this.rowList.size();
	
	  Object row;
	  for(int i = 0; i < rowCount; ++i) {
	   row = this.rowList.get(i);
	   if(row != null) {
	    ((DataRow)row).set(index, null);
	   }
	  }
	
	  int savedRowCount = this.savedRowList.size();
	
	  for(int i = 0; i < savedRowCount; ++i) {
	   row = this.savedRowList.get(i);
	   if(row != null) {
	    ((DataRow)row).set(index, null);
	   }
	  }
	
	  int removedRowCount = this.removedRowList.size();
	
	  for(int i = 0; i < removedRowCount; ++i) {
	   row = this.removedRowList.get(i);
	   if(row != null) {
	    ((DataRow)row).set(index, null);
	   }
	  }
	
	 }
	
	 /**
	  * Returns null for an out-of-range index instead of throwing, so callers that dereference the
	  * result must check the index first.
	  */
	 DataRow getRow(int index) {
	  boolean contains = this.containsRow(index);
	  if(contains) {
	   return (DataRow)this.rowList.get(index);
	  } else {
	   if(this.getLogger().isDebugEnabled()) {
	    this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("getRow(int): index=").append(index).append(", contains=").append(contains).toString()));
	   }
	
	   return null;
	  }
	 }
	
	 /**
	  * While tracking, replacing a NORMAL row marks the new row UPDATED and stores the old row at
	  * this index in savedRowList as the original. An INSERTED row stays INSERTED, and an UPDATED
	  * row stays UPDATED with its first saved original kept. Without tracking, the new row is
	  * marked NORMAL. Replacing a row with the same instance only logs.
	  */
	 void setRow(int index, DataRow row) {
	  DataRow oldRow = (DataRow)this.rowList.get(index);
	  if(oldRow == row) {
	   if(this.getLogger().isDebugEnabled()) {
	    this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("Same row: ").append(row).toString()));
	   }
	
	  } else {
	   if(this.isStoreDataChanges()) {
	    int oldRowType = oldRow.getType();
	    if(oldRowType == ROW_TYPE_NORMAL) {
	     row.setType(ROW_TYPE_UPDATED);
	     this.setSavedRow(index, oldRow);
	    } else if(oldRowType == ROW_TYPE_INSERTED) {
	     row.setType(ROW_TYPE_INSERTED);
	    } else if(oldRowType == ROW_TYPE_UPDATED) {
	     row.setType(ROW_TYPE_UPDATED);
	    } else if(this.getLogger().isWarnEnabled()) {
	     this.getLogger().warn(StringUtils.normalizeSpace((new StringBuffer()).append("Invalid row type: oldRowType=").append(oldRowType).toString()));
	    }
	   } else {
	    row.setType(ROW_TYPE_NORMAL);
	   }
	
	   this.rowList.set(index, row);
	   // The two-argument form reports column -1, meaning the whole row changed.
	   this.fireDataSetDataUpdated(index, index);
	  }
	 }
	
	 /**
	  * The savedRowList is not lengthened here; a saved lookup past its end reads as no original,
	  * which is the right answer for a new row.
	  */
	 void addRow(DataRow row) {
	  if(this.isStoreDataChanges()) {
	   row.setType(ROW_TYPE_INSERTED);
	   this.rowList.add(row);
	  } else {
	   row.setType(ROW_TYPE_NORMAL);
	   this.rowList.add(row);
	  }
	
	  this.fireDataSetRowInserted(this.rowList.size() - 1, this.rowList.size() - 1);
	 }
	
	 /**
	  * While tracking, a null placeholder is inserted into savedRowList so that saved copies of
	  * later rows shift with their rows. For example, saved [A, B] for rows 0 and 1 becomes [null,
	  * A, B] after inserting at 0. When index is past the saved list's end, nothing is inserted
	  * because nothing needs to shift.
	  */
	 void insertRow(int index, DataRow row) {
	  if(this.isStoreDataChanges()) {
	   row.setType(ROW_TYPE_INSERTED);
	   this.rowList.add(index, row);
	   this.insertSavedRow(index, null);
	  } else {
	   row.setType(ROW_TYPE_NORMAL);
	   this.rowList.add(index, row);
	  }
	
	  this.fireDataSetRowInserted(index, index);
	 }
	
	 public void removeRow(int index) {
	  this.removeRow(index, false);
	 }
	
	 /**
	  * isSave makes the removal bookkeeping run even when tracking is off; setRowType passes true
	  * for that case. An out-of-range index only logs at debug level and fires no event.
	  */
	 private void removeRow(int index, boolean isSave) {
	  boolean contains = this.containsRow(index);
	  if(contains) {
	   DataRow removedRow = (DataRow)this.rowList.remove(index);
	   if(this.isStoreDataChanges() || isSave) {
	    int rowType = removedRow.getType();
	    // A NORMAL row existed before the baseline, so the row itself goes to removedRowList,
	    // marked DELETED, and its saved slot is removed so later slots stay aligned with later
	    // rows.
	    if(rowType == ROW_TYPE_NORMAL) {
	     this.addRemovedRow(removedRow);
	     this.removeSavedRow(index);
	    } else if(rowType == ROW_TYPE_INSERTED) {
	     this.removeSavedRow(index);
	    } else if(rowType == ROW_TYPE_UPDATED) {
	     DataRow savedRow = this.removeSavedRow(index);
	     this.addRemovedRow(savedRow);
	    } else if(this.getLogger().isWarnEnabled()) {
	     this.getLogger().warn(StringUtils.normalizeSpace((new StringBuffer()).append("Invalid row type: ").append(rowType).toString()));
	    }
	   }
	
	   this.fireDataSetRowRemoved(index, index);
	  } else if(this.getLogger().isDebugEnabled()) {
	   this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("removeRow(int): index=").append(index).append(", contains=").append(contains).toString()));
	  }
	
	 }
	
	 /**
	  * The new row goes through addRow, so it is marked INSERTED while tracking; the returned
	  * index is the last position, for example 4 after growing from 4 to 5 rows.
	  */
	 public int newRow() {
	  this.addRow(this.createRow());
	  return this.getRowCount() - 1;
	 }
	
	 /**
	  * Returns the index passed in, which is where insertRow placed the new row.
	  */
	 public int newRow(int index) {
	  this.insertRow(index, this.createRow());
	  return index;
	 }
	
	 /**
	  * The row is sized to the column count at this moment; later column changes resize it through
	  * increaseColumn and decreaseColumn.
	  */
	 DataRow createRow() {
	  return new DataRow(this.getColumnCount());
	 }
	
	 public int getRowCount() {
	  return this.rowList.size();
	 }
	
	 /**
	  * Copies keep the source row's type, so a copied UPDATED or INSERTED row keeps that state. No
	  * saved slot is touched and no event fires; copyData relies on this to replicate a change
	  * history exactly.
	  */
	 void copyRow(DataRow source) {
	  DataRow row = this.createRow();
	  row.copyFrom(source);
	  row.setType(source.getType());
	  this.rowList.add(row);
	 }
	
	 /**
	  * Replaces the row at index with a copy that keeps the source type, without tracking or
	  * events; an index outside the list throws from List.set.
	  */
	 void copyRow(int index, DataRow source) {
	  DataRow row = this.createRow();
	  row.copyFrom(source);
	  row.setType(source.getType());
	  this.rowList.set(index, row);
	 }
	
	 /**
	  * An index outside the rows makes getRow return null, so this call then fails with a
	  * NullPointerException instead of an index exception.
	  */
	 public int getRowType(int index) {
	  return this.getRow(index).getType();
	 }
	
	 /**
	  * How a change applies depends on the row's current type and on whether tracking is on.
	  * Setting DELETED removes the row from rowList instead of just retagging it, so the positions
	  * of later rows drop by one. A row whose current type is DELETED, or a requested type outside
	  * 0 to 3, matches no branch and is left as it is.
	  */
	 public void setRowType(int index, int rowType) {
	  DataRow row = this.getRow(index);
	  if(this.isStoreDataChanges()) {
	   int oldRowType = row.getType();
	   // From NORMAL: INSERTED only retags the row. UPDATED retags it and puts a fresh empty row
	   // from createRow into the saved slot as its original. DELETED goes through removeRow, which
	   // files the row itself in removedRowList.
	   if(oldRowType == ROW_TYPE_NORMAL) {
	    if(rowType != ROW_TYPE_NORMAL) {
	     if(rowType == ROW_TYPE_INSERTED) {
	      row.setType(ROW_TYPE_INSERTED);
	     } else if(rowType == ROW_TYPE_UPDATED) {
	      row.setType(ROW_TYPE_UPDATED);
	      this.newSavedRow(index);
	     } else if(rowType == ROW_TYPE_DELETED) {
	      this.removeRow(index);
	     }
	    }
	   } else if(oldRowType == ROW_TYPE_INSERTED) {
	    if(rowType == ROW_TYPE_NORMAL) {
	     row.setType(ROW_TYPE_NORMAL);
	    } else if(rowType != ROW_TYPE_INSERTED) {
	     if(rowType == ROW_TYPE_UPDATED) {
	      row.setType(ROW_TYPE_UPDATED);
	      this.newSavedRow(index);
	     } else if(rowType == ROW_TYPE_DELETED) {
	      this.removeRow(index);
	     }
	    }
	   } else if(oldRowType == ROW_TYPE_UPDATED) {
	    if(rowType == ROW_TYPE_NORMAL) {
	     row.setType(ROW_TYPE_NORMAL);
	     this.clearSavedRow(index);
	    } else if(rowType == ROW_TYPE_INSERTED) {
	     row.setType(ROW_TYPE_INSERTED);
	     this.clearSavedRow(index);
	    } else if(rowType == ROW_TYPE_UPDATED) {
	     ;
	    } else if(rowType == ROW_TYPE_DELETED) {
	     this.removeRow(index);
	    }
	   }
	  } else if(rowType != ROW_TYPE_NORMAL && rowType != ROW_TYPE_INSERTED && rowType != ROW_TYPE_UPDATED) {
	   if(rowType == ROW_TYPE_DELETED) {
	    this.removeRow(index, true);
	   }
	  } else {
	   row.setType(rowType);
	  }
	
	 }
	
	 /**
	  * Maps the stored type number to its name; a value outside 0 to 3 throws
	  * IllegalArgumentException naming the row and the type.
	  */
	 public String getRowTypeName(int index) {
	  int rowType = this.getRowType(index);
	  if(rowType == ROW_TYPE_NORMAL) {
	   return ROW_TYPE_NAME_NORMAL;
	  } else if(rowType == ROW_TYPE_INSERTED) {
	   return ROW_TYPE_NAME_INSERTED;
	  } else if(rowType == ROW_TYPE_UPDATED) {
	   return ROW_TYPE_NAME_UPDATED;
	  } else if(rowType == ROW_TYPE_DELETED) {
	   return ROW_TYPE_NAME_DELETED;
	  } else if(rowType == ROW_TYPE_REMOVED) {
	   return ROW_TYPE_NAME_REMOVED;
	  } else {
	   throw new IllegalArgumentException((new StringBuffer()).append("Invalid row type: index=").append(index).append(", rowType=").append(rowType).toString());
	  }
	 }
	
	 /**
	  * "deleted" and "removed" both end in setRowType with the value 3 and so behave the same. Any
	  * other text, including null, throws IllegalArgumentException before setRowType is called.
	  */
	 public void setRowTypeName(int index, String rowType) {
	  if(ROW_TYPE_NAME_NORMAL.equals(rowType)) {
	   this.setRowType(index, ROW_TYPE_NORMAL);
	  } else if(ROW_TYPE_NAME_INSERTED.equals(rowType)) {
	   this.setRowType(index, ROW_TYPE_INSERTED);
	  } else if(ROW_TYPE_NAME_UPDATED.equals(rowType)) {
	   this.setRowType(index, ROW_TYPE_UPDATED);
	  } else if(ROW_TYPE_NAME_DELETED.equals(rowType)) {
	   this.setRowType(index, ROW_TYPE_DELETED);
	  } else {
	   if(!ROW_TYPE_NAME_REMOVED.equals(rowType)) {
	    throw new IllegalArgumentException((new StringBuffer()).append("Invalid row type: index=").append(index).append(", rowType=").append(rowType).toString());
	   }
	
	   this.setRowType(index, ROW_TYPE_REMOVED);
	  }
	
	 }
	
	 /**
	  * Getter checks are off by default. An unknown name then resolves to -1, getValue finds no
	  * header and yields null, and the converter's answer for null is returned instead of an
	  * exception being thrown. The other name-based getters below follow the same path.
	  */
	 public Object getObject(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getObject(rowIndex, index);
	 }
	
	 public String getString(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getString(rowIndex, index);
	 }
	
	 /**
	  * The default replaces only a null result from the converter; an empty string is returned as
	  * it is.
	  */
	 public String getString(int rowIndex, String columnName, String defaultValue) {
	  String value = this.getString(rowIndex, columnName);
	  return value == null?defaultValue:value;
	 }
	
	 public int getInt(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getInt(rowIndex, index);
	 }
	
	 public boolean getBoolean(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getBoolean(rowIndex, index);
	 }
	
	 public long getLong(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getLong(rowIndex, index);
	 }
	
	 public float getFloat(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getFloat(rowIndex, index);
	 }
	
	 public double getDouble(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getDouble(rowIndex, index);
	 }
	
	 public BigDecimal getBigDecimal(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getBigDecimal(rowIndex, index);
	 }
	
	 public BigDecimal getDecimal(int rowIndex, String columnName) {
	  return this.getBigDecimal(rowIndex, columnName);
	 }
	
	 public Date getDateTime(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getDateTime(rowIndex, index);
	 }
	
	 public byte[] getBlob(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getBlob(rowIndex, index);
	 }
	
	 /**
	  * Every typed getter reads the raw cell through getValue, which gives a constant column's
	  * header value for any row, and leaves the conversion to the current converter.
	  */
	 public Object getObject(int rowIndex, int columnIndex) {
	  Object value = this.getValue(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toObject(this, rowIndex, columnIndex, value);
	 }
	
	 /**
	  * The column's data type, 0 when the header is missing, and the data set's charset are passed
	  * on so that the converter can render values such as byte arrays as text.
	  */
	 public String getString(int rowIndex, int columnIndex) {
	  Object obj = this.getValue(rowIndex, columnIndex);
	  ColumnHeader header = this.getColumn(columnIndex);
	  int dataType = header == null?0:header.getDataType();
	  String charset = this.getCharset();
	  return this.getCurrentDataConverter().toString(this, rowIndex, columnIndex, obj, dataType, charset);
	 }
	
	 public String getString(int rowIndex, int columnIndex, String defaultValue) {
	  String value = this.getString(rowIndex, columnIndex);
	  return value == null?defaultValue:value;
	 }
	
	 /**
	  * Primitive getters cannot return null; what an empty cell becomes is the converter's choice.
	  */
	 public int getInt(int rowIndex, int columnIndex) {
	  Object value = this.getValue(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toInt(this, rowIndex, columnIndex, value);
	 }
	
	 public boolean getBoolean(int rowIndex, int columnIndex) {
	  Object value = this.getValue(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toBoolean(this, rowIndex, columnIndex, value);
	 }
	
	 public long getLong(int rowIndex, int columnIndex) {
	  Object value = this.getValue(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toLong(this, rowIndex, columnIndex, value);
	 }
	
	 public float getFloat(int rowIndex, int columnIndex) {
	  Object value = this.getValue(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toFloat(this, rowIndex, columnIndex, value);
	 }
	
	 public double getDouble(int rowIndex, int columnIndex) {
	  Object value = this.getValue(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toDouble(this, rowIndex, columnIndex, value);
	 }
	
	 public BigDecimal getBigDecimal(int rowIndex, int columnIndex) {
	  Object value = this.getValue(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toBigDecimal(this, rowIndex, columnIndex, value);
	 }
	
	 public BigDecimal getDecimal(int rowIndex, int columnIndex) {
	  return this.getBigDecimal(rowIndex, columnIndex);
	 }
	
	 public Date getDateTime(int rowIndex, int columnIndex) {
	  Object value = this.getValue(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toDateTime(this, rowIndex, columnIndex, value);
	 }
	
	 /**
	  * The charset is passed so that the converter can turn a text value into bytes.
	  */
	 public byte[] getBlob(int rowIndex, int columnIndex) {
	  Object value = this.getValue(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toBlob(this, rowIndex, columnIndex, value, this.getCharset());
	 }
	
	 /**
	  * Setter checks are on by default, so an unknown name throws IllegalArgumentException here.
	  * With them off, the name resolves to -1 and the index-based set finds no header and does
	  * nothing.
	  */
	 public void set(int rowIndex, String columnName, Object value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  this.set(rowIndex, index, value);
	 }
	 
	 public void set(int rowIndex, String columnName, String value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  this.set(rowIndex, index, value);
	 }
	 
	 public void set(int rowIndex, String columnName, int value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  this.set(rowIndex, index, value);
	 }
	
	 public void set(int rowIndex, String columnName, boolean value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  this.set(rowIndex, index, value);
	 }
	
	 public void set(int rowIndex, String columnName, long value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  this.set(rowIndex, index, value);
	 }
	 
	 public void set(int rowIndex, String columnName, float value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  this.set(rowIndex, index, value);
	 }
	
	 public void set(int rowIndex, String columnName, double value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  this.set(rowIndex, index, value);
	 }
	
	 public void set(int rowIndex, String columnName, BigDecimal value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  this.set(rowIndex, index, value);
	 }
	 
	 public void set(int rowIndex, String columnName, Date value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  this.set(rowIndex, index, value);
	 }
	
	 public void set(int rowIndex, String columnName, byte[] value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  this.set(rowIndex, index, value);
	 }
	 
	 /**
	  * Flow: check the indexes when enabled, fetch the header and the row, record the row's
	  * original, convert the value to the column type, then store it and fire a one-cell update.
	  * When the header or the row is missing, which is possible only with checks off, the call
	  * does nothing and fires no event.
	  */
	 public void set(int rowIndex, int columnIndex, Object value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRowIndex(rowIndex);
	  }
	
	  ColumnHeader header = this.getColumn(columnIndex);
	  DataRow row = this.getRow(rowIndex);
	  if(header != null && row != null) {
	   // saveRow must run before the cell changes, so that the saved copy holds the value from
	   // before this edit; on later edits of the same row it keeps the first copy.
	   if(this.isStoreDataChanges()) {
	    this.saveRow(rowIndex);
	   }
	
	   Object obj = null;
	   if(this.isConvertingToDataType()) {
	    DataSetDataConverter converter = this.getCurrentDataConverter();
	    int dataType = header.getDataType();
	    String charset = this.getCharset();
	    obj = converter.convert(this, rowIndex, columnIndex, value, dataType, charset);
	   } else {
	    obj = value;
	   }
	
	   // A constant column keeps one value in its header, so writing through any row changes it
	   // for all rows, and the row's own cell stays untouched.
	   if(header.isConstant()) {
	    header.setValue(obj);
	   } else {
	    row.set(columnIndex, obj);
	   }
	
	   this.fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	  }
	 }
	
	 /**
	  * Same steps as the Object form; the String overload is chosen at compile time and also hands
	  * the charset to the converter.
	  */
	 public void set(int rowIndex, int columnIndex, String value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRowIndex(rowIndex);
	  }
	
	  ColumnHeader header = this.getColumn(columnIndex);
	  DataRow row = this.getRow(rowIndex);
	  if(header != null && row != null) {
	   if(this.isStoreDataChanges()) {
	    this.saveRow(rowIndex);
	   }
	
	   Object obj = null;
	   if(this.isConvertingToDataType()) {
	    DataSetDataConverter converter = this.getCurrentDataConverter();
	    int dataType = header.getDataType();
	    String charset = this.getCharset();
	    obj = converter.convert(this, rowIndex, columnIndex, value, dataType, charset);
	   } else {
	    obj = value;
	   }
	
	   if(header.isConstant()) {
	    header.setValue(obj);
	   } else {
	    row.set(columnIndex, obj);
	   }
	
	   this.fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	  }
	 }
	
	 /**
	  * Primitive forms use the converter's overload without a charset. With conversion off, the
	  * value is stored boxed, here as an Integer.
	  */
	 public void set(int rowIndex, int columnIndex, int value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRowIndex(rowIndex);
	  }
	
	  ColumnHeader header = this.getColumn(columnIndex);
	  DataRow row = this.getRow(rowIndex);
	  if(header != null && row != null) {
	   if(this.isStoreDataChanges()) {
	    this.saveRow(rowIndex);
	   }
	
	   Object obj = null;
	   if(this.isConvertingToDataType()) {
	    DataSetDataConverter converter = this.getCurrentDataConverter();
	    int dataType = header.getDataType();
	    obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
	   } else {
	    obj = new Integer(value);
	   }
	
	   if(header.isConstant()) {
	    header.setValue(obj);
	   } else {
	    row.set(columnIndex, obj);
	   }
	
	   this.fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	  }
	 }
	
	 public void set(int rowIndex, int columnIndex, boolean value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRowIndex(rowIndex);
	  }
	
	  ColumnHeader header = this.getColumn(columnIndex);
	  DataRow row = this.getRow(rowIndex);
	  if(header != null && row != null) {
	   if(this.isStoreDataChanges()) {
	    this.saveRow(rowIndex);
	   }
	
	   Object obj = null;
	   if(this.isConvertingToDataType()) {
	    DataSetDataConverter converter = this.getCurrentDataConverter();
	    int dataType = header.getDataType();
	    obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
	   } else {
	    // The shared Boolean constants are stored, so no new wrapper objects are created.
	    obj = value?Boolean.TRUE:Boolean.FALSE;
	   }
	
	   if(header.isConstant()) {
	    header.setValue(obj);
	   } else {
	    row.set(columnIndex, obj);
	   }
	
	   this.fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	  }
	 }
	
	 public void set(int rowIndex, int columnIndex, long value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRowIndex(rowIndex);
	  }
	
	  ColumnHeader header = this.getColumn(columnIndex);
	  DataRow row = this.getRow(rowIndex);
	  if(header != null && row != null) {
	   if(this.isStoreDataChanges()) {
	    this.saveRow(rowIndex);
	   }
	
	   Object obj = null;
	   if(this.isConvertingToDataType()) {
	    DataSetDataConverter converter = this.getCurrentDataConverter();
	    int dataType = header.getDataType();
	    obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
	   } else {
	    // With conversion off, the long is stored boxed as a Long.
	    obj = new Long(value);
	   }
	
	   if(header.isConstant()) {
	    header.setValue(obj);
	   } else {
	    row.set(columnIndex, obj);
	   }
	   this.fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	  }
	 }
	 
	 public void set(int rowIndex, int columnIndex, float value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRowIndex(rowIndex);
	  }
	
	  ColumnHeader header = this.getColumn(columnIndex);
	  DataRow row = this.getRow(rowIndex);
	  if(header != null && row != null) {
	   if(this.isStoreDataChanges()) {
	    this.saveRow(rowIndex);
	   }
	
	   Object obj = null;
	   if(this.isConvertingToDataType()) {
	    DataSetDataConverter converter = this.getCurrentDataConverter();
	    int dataType = header.getDataType();
	    obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
	   } else {
	    // With conversion off, the float is stored boxed as a Float.
	    obj = new Float(value);
	   }
	
	   if(header.isConstant()) {
	    header.setValue(obj);
	   } else {
	    row.set(columnIndex, obj);
	   }
	
	   this.fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	  }
	 }
	
	 public void set(int rowIndex, int columnIndex, double value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRowIndex(rowIndex);
	  }
	
	  ColumnHeader header = this.getColumn(columnIndex);
	  DataRow row = this.getRow(rowIndex);
	  if(header != null && row != null) {
	   if(this.isStoreDataChanges()) {
	    this.saveRow(rowIndex);
	   }
	
	   Object obj = null;
	   if(this.isConvertingToDataType()) {
	    DataSetDataConverter converter = this.getCurrentDataConverter();
	    int dataType = header.getDataType();
	    obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
	   } else {
	    // With conversion off, the double is stored boxed as a Double.
	    obj = new Double(value);
	   }
	
	   if(header.isConstant()) {
	    header.setValue(obj);
	   } else {
	    row.set(columnIndex, obj);
	   }
	
	   this.fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	  }
	 }
	 
	 public void set(int rowIndex, int columnIndex, BigDecimal value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRowIndex(rowIndex);
	  }
	
	  ColumnHeader header = this.getColumn(columnIndex);
	  DataRow row = this.getRow(rowIndex);
	  if(header != null && row != null) {
	   if(this.isStoreDataChanges()) {
	    this.saveRow(rowIndex);
	   }
	
	   Object obj = null;
	   if(this.isConvertingToDataType()) {
	    DataSetDataConverter converter = this.getCurrentDataConverter();
	    int dataType = header.getDataType();
	    obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
	   } else {
	    // With conversion off, the BigDecimal reference itself is stored in the cell.
	    obj = value;
	   }
	
	   if(header.isConstant()) {
	    header.setValue(obj);
	   } else {
	    row.set(columnIndex, obj);
	   }
	
	   this.fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	  }
	 }
	
	 public void set(int rowIndex, int columnIndex, Date value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRowIndex(rowIndex);
	  }
	
	  ColumnHeader header = this.getColumn(columnIndex);
	  DataRow row = this.getRow(rowIndex);
	  if(header != null && row != null) {
	   if(this.isStoreDataChanges()) {
	    this.saveRow(rowIndex);
	   }
	
	   Object obj = null;
	   if(this.isConvertingToDataType()) {
	    DataSetDataConverter converter = this.getCurrentDataConverter();
	    int dataType = header.getDataType();
	    obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
	   } else {
	    // With conversion off, the Date reference itself is stored, so later changes to that Date
	    // object show in the cell.
	    obj = value;
	   }
	
	   if(header.isConstant()) {
	    header.setValue(obj);
	   } else {
	    row.set(columnIndex, obj);
	   }
	
	   this.fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	  }
	 }
	
	 /**
	  * Like the String form, the byte-array form passes the charset, so the converter can decode
	  * bytes for text columns.
	  */
	 public void set(int rowIndex, int columnIndex, byte[] value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRowIndex(rowIndex);
	  }
	
	  ColumnHeader header = this.getColumn(columnIndex);
	  DataRow row = this.getRow(rowIndex);
	  if(header != null && row != null) {
	   if(this.isStoreDataChanges()) {
	    this.saveRow(rowIndex);
	   }
	
	   Object obj = null;
	   if(this.isConvertingToDataType()) {
	    DataSetDataConverter converter = this.getCurrentDataConverter();
	    int dataType = header.getDataType();
	    String charset = this.getCharset();
	    obj = converter.convert(this, rowIndex, columnIndex, value, dataType, charset);
	   } else {
	    obj = value;
	   }
	
	   if(header.isConstant()) {
	    header.setValue(obj);
	   } else {
	    row.set(columnIndex, obj);
	   }
	
	   this.fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	  }
	 }
	
	 /**
	  * Counts pending changes as data too, which is what the column-structure guards rely on.
	  */
	 public boolean hasData() {
	  return this.hasData(true);
	 }
	
	 /**
	  * With includeChangedData false, only live rows count; otherwise saved originals or removed
	  * rows also make this true.
	  */
	 public boolean hasData(boolean includeChangedData) {
	  boolean hasNormalData = !this.rowList.isEmpty();
	  if(includeChangedData) {
	   return hasNormalData || this.hasDataChanges();
	  } else {
	   return hasNormalData;
	  }
	 }
	
	 public void clearData() {
	  this.clearData(false);
	 }
	
	 /**
	  * With preserveChangedData true and tracking on, every live row, including INSERTED rows and
	  * the current versions of UPDATED rows, is marked DELETED and appended to removedRowList,
	  * while savedRowList is left as it is. Otherwise clearDataChanges runs first, resetting types
	  * and dropping saved and removed rows, and then the rows are dropped. One rowRemoved event
	  * covers the whole range, for example 0 to 2 for three rows, and it fires only when rows
	  * existed.
	  */
	 public void clearData(boolean preserveChangedData) {
	  int count;
	  if(preserveChangedData) {
	   count = this.getRowCount();
	   if(count > 0) {
	    if(this.isStoreDataChanges()) {
	     Iterator iter = this.rowList.iterator();
	
	     while(iter.hasNext()) {
	      DataRow row = (DataRow)iter.next();
	      row.setType(ROW_TYPE_DELETED);
	     }
	
	     this.removedRowList.addAll(this.rowList);
	    }
	
	    this.rowList.clear();
	    this.fireDataSetRowRemoved(0, count - 1);
	   }
	  } else {
	   this.clearDataChanges();
	   count = this.getRowCount();
	   if(count > 0) {
	    this.rowList.clear();
	    this.fireDataSetRowRemoved(0, count - 1);
	   }
	  }
	 }
	
	 /**
	  * Data is cleared first, discarding recorded changes, and the columns after it. The structure
	  * event fires only when there were columns to remove.
	  */
	 public void clear() {
	  this.clearData();
	  int count = this.columnList.size();
	  if(count == 0) {
	   return;
	  } else {
	   this.columnList.clear();
	   this.columnMap.clear();
	   this.fireDataSetStructureChanged();
	  }
	 }
	
	 /**
	  * Copies both structure and data; the target's existing columns and rows are discarded by
	  * copy.
	  */
	 public void copyTo(DataSet target) {
	  this.copyTo(target, true);
	 }
	
	 public void copyTo(DataSet target, boolean copyData) {
	  this.copy(this, target, copyData);
	 }
	
	 public void copyFrom(DataSet source) {
	  this.copyFrom(source, true);
	 }
	
	 public void copyFrom(DataSet source, boolean copyData) {
	  this.copy(source, this, copyData);
	 }
	
	 /**
	  * By default the target's rows and changes are cleared before the copy; pass true to append
	  * instead.
	  */
	 public void copyDataTo(DataSet target) {
	  this.copyDataTo(target, false);
	 }
	
	 public void copyDataTo(DataSet target, boolean preserveData) {
	  this.copyData(this, target, preserveData);
	 }
	
	 public void copyDataFrom(DataSet source) {
	  this.copyDataFrom(source, false);
	 }
	
	 public void copyDataFrom(DataSet source, boolean preserveData) {
	  this.copyData(source, this, preserveData);
	 }
	
	 public void startStoreDataChanges() {
	  this.startStoreDataChanges(false);
	 }
	
	 /**
	  * Turning tracking on sets a new baseline. Unless preserveData is true, clearDataChanges
	  * resets every live row to NORMAL and empties the saved and removed lists, so the next edit
	  * of any row records a fresh original.
	  */
	 public void startStoreDataChanges(boolean preserveData) {
	  this.isStoreDataChanges = true;
	  if(this.savedRowList == null) {
	   this.savedRowList = this.createRowList();
	  }
	
	  if(this.removedRowList == null) {
	   this.removedRowList = this.createRowList();
	  }
	
	  if(!preserveData) {
	   this.clearDataChanges();
	  }
	
	 }
	
	 /**
	  * By default the recorded changes are kept; only new edits stop being tracked.
	  */
	 public void stopStoreDataChanges() {
	  this.stopStoreDataChanges(true);
	 }
	
	 /**
	  * Without tracking, later setRow, addRow and insertRow calls mark rows NORMAL and set stops
	  * saving originals. Passing false also discards what was recorded.
	  */
	 public void stopStoreDataChanges(boolean preserveData) {
	  if(this.isStoreDataChanges) {
	   this.isStoreDataChanges = false;
	  }
	
	  if(!preserveData) {
	   this.clearDataChanges();
	  }
	
	 }
	
	 public boolean isStoreDataChanges() {
	  return this.isStoreDataChanges;
	 }
	
	 /**
	  * A saved list that holds only null placeholders does not count, because getSavedRowCount
	  * counts non-null entries.
	  */
	 public boolean hasDataChanges() {
	  return this.hasSavedData() || this.hasRemovedData();
	 }
	
	 public void clearDataChanges() {
	  this.clearSavedData();
	  this.clearRemovedData();
	 }
	
	 /**
	  * The savepoint methods are aliases for starting and stopping change tracking, with the same
	  * defaults for keeping data.
	  */
	 public void setSavepoint() {
	  this.startStoreDataChanges();
	 }
	
	 public void setSavepoint(boolean preserveData) {
	  this.startStoreDataChanges(preserveData);
	 }
	
	 public void releaseSavepoint() {
	  this.stopStoreDataChanges();
	 }
	
	 public void releaseSavepoint(boolean preserveData) {
	  this.stopStoreDataChanges(preserveData);
	 }
	
	 public boolean hasSavepoint() {
	  return this.isStoreDataChanges();
	 }
	
	 void rollback() {
	  throw new UnsupportedOperationException();
	 }
	
	 public boolean hasChangedData() {
	  return this.hasDataChanges();
	 }
	
	 public void clearChangedData() {
	  this.clearDataChanges();
	 }
	
	 /**
	  * An index at or past the end of savedRowList means the row has no original and yields null.
	  * A negative index passes the size test and reaches List.get, which throws.
	  */
	 DataRow getSavedRow(int index) {
	  if(this.savedRowList != null && index < this.savedRowList.size()) {
	   return (DataRow)this.savedRowList.get(index);
	  } else {
	   if(this.getLogger().isDebugEnabled()) {
	    int savedRowCount = this.savedRowList == null?-1:this.savedRowList.size();
	    this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("getSavedRow(int): index=").append(index).append(", savedRowCount=").append(savedRowCount).toString()));
	   }
	
	   return null;
	  }
	 }
	
	 /**
	  * Pads with null placeholders so that the row lands exactly at index. For example, with size
	  * 1 and index 3, count is 2, so two nulls are added and the row goes to position 3. A
	  * negative count replaces an existing slot, and zero appends.
	  */
	 void setSavedRow(int index, DataRow row) {
	  this.checkSavedRowList();
	  int count = index - this.savedRowList.size();
	  if(count < 0) {
	   this.savedRowList.set(index, row);
	  } else if(count > 0) {
	   for(int i = 0; i < count; ++i) {
	    this.savedRowList.add(null);
	   }
	
	   this.savedRowList.add(row);
	  } else {
	   this.savedRowList.add(row);
	  }
	
	 }
	
	 /**
	  * Keeps savedRowList aligned when a live row is inserted. A null row is inserted only inside
	  * the list, because a short list already reads as null past its end. A non-null row is
	  * inserted inside the list, or padded to index and appended. For example, size 2 and index 4
	  * add two nulls and then the row.
	  */
	 void insertSavedRow(int index, DataRow row) {
	  this.checkSavedRowList();
	  int delta = index - this.savedRowList.size();
	  if(row == null) {
	   if(delta < 0) {
	    this.savedRowList.add(index, row);
	   }
	  } else if(delta < 0) {
	   this.savedRowList.add(index, row);
	  } else {
	   for(int i = 0; i < delta; ++i) {
	    this.savedRowList.add(null);
	   }
	
	   this.savedRowList.add(row);
	  }	
	 }
	
	 /**
	  * Removing shifts later saved copies down by one, matching the shift that rowList.remove
	  * makes; past the end it only logs and returns null.
	  */
	 DataRow removeSavedRow(int index) {
	  if(this.savedRowList != null && index < this.savedRowList.size()) {
	   return (DataRow)this.savedRowList.remove(index);
	  } else {
	   if(this.getLogger().isDebugEnabled()) {
	    int savedRowCount = this.savedRowList == null?-1:this.savedRowList.size();
	    this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("removeSavedRow(int): index=").append(index).append(", savedRowCount=").append(savedRowCount).toString()));
	   }
	
	   return null;
	  }
	 }
	
	 /**
	  * Nulls the slot instead of removing it, so saved copies of later rows keep their positions;
	  * the old copy is returned.
	  */
	 DataRow clearSavedRow(int index) {
	  if(this.savedRowList != null && index < this.savedRowList.size()) {
	   return (DataRow)this.savedRowList.set(index, null);
	  } else {
	   if(this.getLogger().isDebugEnabled()) {
	    int savedRowCount = this.savedRowList == null?-1:this.savedRowList.size();
	    this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("clearSavedRow(int): index=").append(index).append(", savedRowCount=").append(savedRowCount).toString()));
	   }
	
	   return null;
	  }
	 }
	
	 /**
	  * The new original is an empty row from createRow, sized to the current column count, and it
	  * replaces any earlier copy at index.
	  */
	 DataRow newSavedRow(int index) {
	  DataRow row = this.createRow();
	  this.setSavedRow(index, row);
	  return row;
	 }
	
	 public boolean hasSavedRow(int index) {
	  if(this.savedRowList != null && index < this.savedRowList.size()) {
	   return this.savedRowList.get(index) != null;
	  } else {
	   return false;
	  }
	 }
	
	 /**
	  * Counts non-null entries, not list length; for example [null, A, null, B] gives 2.
	  */
	 public int getSavedRowCount() {
	  int count = this.savedRowList == null?0:this.savedRowList.size();
	  if(count == 0) {
	   return 0;
	  } else {
	   int n = 0;
	
	   for(int i = 0; i < count; ++i) {
	    if(this.savedRowList.get(i) != null) {
	     ++n;
	    }
	   }
	
	   return n;
	  }
	 }
	
	 /**
	  * The copy keeps the source row's type and is placed at index with null padding as needed.
	  */
	 void copySavedRow(int index, DataRow source) {
	  DataRow row = this.createRow();
	  row.copyFrom(source);
	  row.setType(source.getType());
	  this.setSavedRow(index, row);
	 }
	
	 /**
	  * Besides emptying savedRowList, every live row is reset to NORMAL, INSERTED ones included,
	  * so the current state becomes the baseline. Removed rows are left to clearRemovedData. When
	  * savedRowList is null, row types are not reset.
	  */
	 public void clearSavedData() {
	  if(this.savedRowList != null) {
	   int rowCount = this.getRowCount();
	
	   for(int i = 0; i < rowCount; ++i) {
	    this.getRow(i).setType(ROW_TYPE_NORMAL);
	   }
	
	   this.savedRowList.clear();
	  }
	
	 }
	
	 public boolean hasSavedData() {
	  return this.getSavedRowCount() > 0;
	 }
	
	 /**
	  * The name is resolved the same way as for live reads; the index-based form below does the
	  * lookup.
	  */
	 public Object getSavedData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getSavedData(rowIndex, index);
	 }
	
	 public String getSavedStringData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getSavedStringData(rowIndex, index);
	 }
	
	 public String getSavedStringData(int rowIndex, String columnName, String defaultValue) {
	  String value = this.getSavedStringData(rowIndex, columnName);
	  return value == null?defaultValue:value;
	 }
	
	 public int getSavedIntData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getSavedIntData(rowIndex, index);
	 }
	
	 public boolean getSavedBooleanData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getSavedBooleanData(rowIndex, index);
	 }
	
	 public long getSavedLongData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getSavedLongData(rowIndex, index);
	 }
	
	 public float getSavedFloatData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getSavedFloatData(rowIndex, index);
	 }
	
	 public double getSavedDoubleData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getSavedDoubleData(rowIndex, index);
	 }
	
	 public BigDecimal getSavedBigDecimalData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getSavedBigDecimalData(rowIndex, index);
	 }
	
	 public BigDecimal getSavedDecimalData(int rowIndex, String columnName) {
	  return this.getSavedBigDecimalData(rowIndex, columnName);
	 }
	
	 public Date getSavedDateTimeData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getSavedDateTimeData(rowIndex, index);
	 }
	
	 public byte[] getSavedBlobData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getSavedBlobData(rowIndex, index);
	 }
	
	 /**
	  * The row index is checked against the live row count, since saved copies are aligned with
	  * live rows. A constant column returns its header value whether or not a saved copy exists,
	  * and a row without a saved copy yields null.
	  */
	 public Object getSavedData(int rowIndex, int columnIndex) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRowIndex(rowIndex);
	  }
	
	  ColumnHeader header = this.getColumn(columnIndex);
	  if(header == null) {
	   return null;
	  } else if(header.isConstant()) {
	   return header.getValue();
	  } else {
	   DataRow row = this.getSavedRow(rowIndex);
	   return row == null?null:row.get(columnIndex);
	  }
	 }
	
	 /**
	  * Uses the same type and charset inputs as getString, applied to the saved value.
	  */
	 public String getSavedStringData(int rowIndex, int columnIndex) {
	  Object obj = this.getSavedData(rowIndex, columnIndex);
	  ColumnHeader header = this.getColumn(columnIndex);
	  int dataType = header == null?0:header.getDataType();
	  String charset = this.getCharset();
	  return this.getCurrentDataConverter().toString(this, rowIndex, columnIndex, obj, dataType, charset);
	 }
	
	 public String getSavedStringData(int rowIndex, int columnIndex, String defaultValue) {
	  String value = this.getSavedStringData(rowIndex, columnIndex);
	  return value == null?defaultValue:value;
	 }
	
	 public int getSavedIntData(int rowIndex, int columnIndex) {
	  Object value = this.getSavedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toInt(this, rowIndex, columnIndex, value);
	 }
	
	 public boolean getSavedBooleanData(int rowIndex, int columnIndex) {
	  Object value = this.getSavedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toBoolean(this, rowIndex, columnIndex, value);
	 }
	
	 public long getSavedLongData(int rowIndex, int columnIndex) {
	  Object value = this.getSavedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toLong(this, rowIndex, columnIndex, value);
	 }
	
	 public float getSavedFloatData(int rowIndex, int columnIndex) {
	  Object value = this.getSavedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toFloat(this, rowIndex, columnIndex, value);
	 }
	
	 public double getSavedDoubleData(int rowIndex, int columnIndex) {
	  Object value = this.getSavedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toDouble(this, rowIndex, columnIndex, value);
	 }
	
	 public BigDecimal getSavedBigDecimalData(int rowIndex, int columnIndex) {
	  Object value = this.getSavedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toBigDecimal(this, rowIndex, columnIndex, value);
	 }
	
	 public BigDecimal getSavedDecimalData(int rowIndex, int columnIndex) {
	  return this.getSavedBigDecimalData(rowIndex, columnIndex);
	 }
	
	 public Date getSavedDateTimeData(int rowIndex, int columnIndex) {
	  Object value = this.getSavedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toDateTime(this, rowIndex, columnIndex, value);
	 }
	
	 /**
	  * Unlike getBlob, the converter's toBlob is called here without a charset.
	  */
	 public byte[] getSavedBlobData(int rowIndex, int columnIndex) {
	  Object value = this.getSavedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toBlob(this, rowIndex, columnIndex, value);
	 }
	
	 public void setSavedData(int rowIndex, String columnName, Object value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  this.setSavedData(rowIndex, index, value);
	 }
	
	 /**
	  * Writes the raw value with no conversion, no event and no change to the live row's type. A
	  * missing saved copy is first created as an empty row at rowIndex.
	  */
	 public void setSavedData(int rowIndex, int columnIndex, Object value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRowIndex(rowIndex);
	  }
	
	  DataRow row = this.getSavedRow(rowIndex);
	  if(row == null) {
	   row = this.newSavedRow(rowIndex);
	  }
	
	  row.set(columnIndex, value);
	 }
	
	 /**
	  * Returns null past the end of removedRowList, logging at debug level; a negative index
	  * reaches List.get and throws.
	  */
	 DataRow getRemovedRow(int index) {
	  if(this.removedRowList != null && index < this.removedRowList.size()) {
	   return (DataRow)this.removedRowList.get(index);
	  } else {
	   if(this.getLogger().isDebugEnabled()) {
	    int removedRowCount = this.removedRowList == null?-1:this.removedRowList.size();
	    this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("getRemovedRow(int): index=").append(index).append(", removedRowCount=").append(removedRowCount).toString()));
	   }
	   return null;
	  }
	 }
	
	 /**
	  * Any row filed here is retagged DELETED, whatever type it had, so callers need not set it
	  * first.
	  */
	 void addRemovedRow(DataRow row) {
	  this.checkRemovedRowList();
	  row.setType(ROW_TYPE_DELETED);
	  this.removedRowList.add(row);
	 }
	
	 /**
	  * Appends an empty row to removedRowList and returns its position. Unlike addRemovedRow, its
	  * type is left as created.
	  */
	 public int newRemovedRow() {
	  this.checkRemovedRowList();
	  DataRow row = this.createRow();
	  this.removedRowList.add(row);
	  return this.removedRowList.size() - 1;
	 }
	
	 public int getRemovedRowCount() {
	  return this.removedRowList == null?0:this.removedRowList.size();
	 }
	
	 /**
	  * The type copied from the source is replaced with DELETED by addRemovedRow.
	  */
	 void copyRemovedRow(DataRow source) {
	  DataRow row = this.createRow();
	  row.copyFrom(source);
	  row.setType(source.getType());
	  this.addRemovedRow(row);
	 }
	
	 public void clearRemovedData() {
	  if(this.removedRowList != null) {
	   this.removedRowList.clear();
	  }
	
	 }
	
	 /**
	  * True as soon as any row has been filed as removed.
	  */
	 public boolean hasRemovedData() {
	  return this.getRemovedRowCount() > 0;
	 }
	
	 public Object getRemovedData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getRemovedData(rowIndex, index);
	 }
	
	 public String getRemovedStringData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getRemovedStringData(rowIndex, index);
	 }
	
	 public String getRemovedStringData(int rowIndex, String columnName, String defaultValue) {
	  String value = this.getRemovedStringData(rowIndex, columnName);
	  return value == null?defaultValue:value;
	 }
	
	 public int getRemovedIntData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getRemovedIntData(rowIndex, index);
	 }
	
	 public boolean getRemovedBooleanData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getRemovedBooleanData(rowIndex, index);
	 }
	
	 public long getRemovedLongData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getRemovedLongData(rowIndex, index);
	 }
	
	 public float getRemovedFloatData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getRemovedFloatData(rowIndex, index);
	 }
	
	 public double getRemovedDoubleData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getRemovedDoubleData(rowIndex, index);
	 }
	
	 public BigDecimal getRemovedBigDecimalData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getRemovedBigDecimalData(rowIndex, index);
	 }
	
	 public BigDecimal getRemovedDecimalData(int rowIndex, String columnName) {
	  return this.getRemovedBigDecimalData(rowIndex, columnName);
	 }
	
	 public Date getRemovedDateTimeData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getRemovedDateTimeData(rowIndex, index);
	 }
	
	 public byte[] getRemovedBlobData(int rowIndex, String columnName) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  return this.getRemovedBlobData(rowIndex, index);
	 }
	
	 /**
	  * The row index is checked against removedRowList, not the live rows, when getter checks are
	  * on. Constant columns again return the header value.
	  */
	 public Object getRemovedData(int rowIndex, int columnIndex) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRemovedRowIndex(rowIndex);
	  }
	
	  ColumnHeader header = this.getColumn(columnIndex);
	  if(header == null) {
	   return null;
	  } else if(header.isConstant()) {
	   return header.getValue();
	  } else {
	   DataRow row = this.getRemovedRow(rowIndex);
	   return row == null?null:row.get(columnIndex);
	  }
	 }
	
	 /**
	  * Same type and charset handling as getString, applied to a removed row.
	  */
	 public String getRemovedStringData(int rowIndex, int columnIndex) {
	  Object obj = this.getRemovedData(rowIndex, columnIndex);
	  ColumnHeader header = this.getColumn(columnIndex);
	  int dataType = header == null?0:header.getDataType();
	  String charset = this.getCharset();
	  return this.getCurrentDataConverter().toString(this, rowIndex, columnIndex, obj, dataType, charset);
	 }
	
	 public String getRemovedStringData(int rowIndex, int columnIndex, String defaultValue) {
	  String value = this.getRemovedStringData(rowIndex, columnIndex);
	  return value == null?defaultValue:value;
	 }
	
	 public int getRemovedIntData(int rowIndex, int columnIndex) {
	  Object value = this.getRemovedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toInt(this, rowIndex, columnIndex, value);
	 }
	
	 public boolean getRemovedBooleanData(int rowIndex, int columnIndex) {
	  Object value = this.getRemovedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toBoolean(this, rowIndex, columnIndex, value);
	 }
	
	 public long getRemovedLongData(int rowIndex, int columnIndex) {
	  Object value = this.getRemovedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toLong(this, rowIndex, columnIndex, value);
	 }
	
	 public float getRemovedFloatData(int rowIndex, int columnIndex) {
	  Object value = this.getRemovedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toFloat(this, rowIndex, columnIndex, value);
	 }
	
	 public double getRemovedDoubleData(int rowIndex, int columnIndex) {
	  Object value = this.getRemovedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toDouble(this, rowIndex, columnIndex, value);
	 }
	
	 public BigDecimal getRemovedBigDecimalData(int rowIndex, int columnIndex) {
	  Object value = this.getRemovedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toBigDecimal(this, rowIndex, columnIndex, value);
	 }
	
	 public BigDecimal getRemovedDecimalData(int rowIndex, int columnIndex) {
	  return this.getRemovedBigDecimalData(rowIndex, columnIndex);
	 }
	
	 public Date getRemovedDateTimeData(int rowIndex, int columnIndex) {
	  Object value = this.getRemovedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toDateTime(this, rowIndex, columnIndex, value);
	 }
	
	 /**
	  * Like getSavedBlobData, no charset is passed to toBlob here.
	  */
	 public byte[] getRemovedBlobData(int rowIndex, int columnIndex) {
	  Object value = this.getRemovedData(rowIndex, columnIndex);
	  return this.getCurrentDataConverter().toBlob(this, rowIndex, columnIndex, value);
	 }
	
	 public void setRemovedData(int rowIndex, String columnName, Object value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnName(columnName);
	  }
	
	  int index = this.indexOfColumn(columnName);
	  this.setRemovedData(rowIndex, index, value);
	 }
	
	 /**
	  * Writes the raw value into the removed row with no conversion or event. With setter checks
	  * off, an index outside removedRowList leaves row null before the write.
	  */
	 public void setRemovedData(int rowIndex, int columnIndex, Object value) {
	  if(this.isCheckingSetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRemovedRowIndex(rowIndex);
	  }
	
	  DataRow row = this.getRemovedRow(rowIndex);
	  row.set(columnIndex, value);
	 }
	
	 /**
	  * Listeners are registered under the DataSetListener class object, loaded once by name and
	  * cached, which is the key the fire methods match on.
	  */
	 public void addDataSetListener(DataSetListener listener) {
	  if(this.listenerList == null) {
	   this.listenerList = new EventListenerList();
	  }
	
	  if(this.getLogger().isDebugEnabled()) {
	   this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("addDataSetListener: ").append(listener).toString()));
	  }
	
	  this.listenerList.add(dataSetListenerClass == null?(dataSetListenerClass = loadClass("com.talrifen.java.xapi.data.DataSetListener")):dataSetListenerClass, listener);
	 }
	
	 /**
	  * With no listeners registered, nothing is removed and only the current count is logged, as
	  * -1 when the list was never created.
	  */
	 public void removeDataSetListener(DataSetListener listener) {
	  if(this.listenerList != null && this.listenerList.getListenerCount() != 0) {
	   if(this.getLogger().isDebugEnabled()) {
	    this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("removeDataSetListener=").append(listener).toString()));
	   }
	
	   this.listenerList.remove(dataSetListenerClass == null?(dataSetListenerClass = loadClass("com.talrifen.java.xapi.data.DataSetListener")):dataSetListenerClass, listener);
	  } else {
	   int listenerCount = this.listenerList == null?-1:this.listenerList.getListenerCount();
	   if(this.getLogger().isDebugEnabled()) {
	    this.getLogger().debug(StringUtils.normalizeSpace((new StringBuffer()).append("removeDataSetListener: listenerCount=").append(listenerCount).append(", listener=").append(listener).toString()));
	   }
	  }
	
	 }
	
	 /**
	  * Wraps clone() for callers that do not handle checked exceptions; a failure is logged and
	  * gives null.
	  */
	 public DataSet getClone() {
	  try {
	   return (DataSet)this.clone();
	  } catch (CloneNotSupportedException ex) {
	   if(this.getLogger().isErrorEnabled()) {
	    this.getLogger().error("Could not clone", ex);
	   }
	   return null;
	  }
	 }
	
	 /**
	  * The four lists are copied with ArrayList.clone, which is shallow, so the copy can add or
	  * remove rows and columns on its own but shares the same ColumnHeader and DataRow objects,
	  * and a cell write through either set shows in both. The casts need the lists to be ArrayList
	  * instances, which createColumnList and createRowList return here.
	  */
	 public Object clone() throws CloneNotSupportedException {
	  DataSet ds = (DataSet)super.clone();
	  ds.columnList = (List)((ArrayList)this.columnList).clone();
	  ds.rowList = (List)((ArrayList)this.rowList).clone();
	  ds.savedRowList = this.savedRowList == null?null:(List)((ArrayList)this.savedRowList).clone();
	  ds.removedRowList = this.removedRowList == null?null:(List)((ArrayList)this.removedRowList).clone();
	  return ds;
	 }
	
	 /**
	  * Settings are compared first, and structure and data only when they all match.
	  * defaultDataConverter is filled lazily by getCurrentDataConverter, so whether it has been
	  * resolved yet takes part in the comparison.
	  */
	 public boolean equals(Object obj) {
	  if(obj instanceof DataSet) {
	   DataSet another = (DataSet)obj;
	   return this.equalsName(another)
	   && this.equalsAlias(another)
	   && this.equalsCharset(another)
	   && this.saveType == another.saveType
	   && this.isStoreDataChanges == another.isStoreDataChanges
	   && this.isCheckingGetterDataIndex == another.isCheckingGetterDataIndex
	   && this.isCheckingSetterDataIndex == another.isCheckingSetterDataIndex
	   && this.changeStructureWithData == another.changeStructureWithData
	   && this.isConvertingToDataType == another.isConvertingToDataType
	   && this.equalsDataConverter(another)
	   && this.equalsDefaultDataConverter(another) ? this.equalsStructure(another) && this.equalsData(another) : false;
	  } 
	  else {
	   return false;
	  }
	 }
	
	 /**
	  * Columns are compared by position with ColumnHeader.equals, so the same columns in a
	  * different order count as different.
	  */
	 public boolean equalsStructure(DataSet another) {
	  if(another == null) {
	   return false;
	  } else if(this.getColumnCount() != another.getColumnCount()) {
	   return false;
	  } else {
	   int columnCount = this.getColumnCount();
	
	   for(int i = 0; i < columnCount; ++i) {
	    if(!this.getColumn(i).equals(another.getColumn(i))) {
	     return false;
	    }
	   }
	
	   return true;
	  }
	 }
	
	 /**
	  * Includes removed rows, and saved originals of UPDATED rows, in the comparison.
	  */
	 public boolean equalsData(DataSet another) {
	  return this.equalsData(another, true);
	 }
	
	 public boolean hasSameSchemaWith(DataSet another) {
	  return this.equalsStructure(another);
	 }
	
	 /**
	  * Compares only live cell values, through their toString forms, so Integer 1 and String "1"
	  * match, while Long 1 and Double 1.0 do not, since "1" differs from "1.0". Row types, saved
	  * and removed rows, and column names are ignored, but both cells must be null to match a
	  * null.
	  */
	 public boolean hasSameDataWith(DataSet another) {
	  if(another == null) {
	   return false;
	  } else if(this.getColumnCount() != another.getColumnCount()) {
	   return false;
	  } else if(this.getRowCount() != another.getRowCount()) {
	   return false;
	  } else {
	   int rowCount = this.getRowCount();
	   int columnCount = this.getColumnCount();
	
	   for(int i = 0; i < rowCount; ++i) {
	    for(int j = 0; j < columnCount; ++j) {
	     Object obj = this.getValue(i, j);
	     Object anotherObj = another.getValue(i, j);
	     if(obj != null && anotherObj != null) {
		      if(!obj.toString().equals(anotherObj.toString())) {
		       return false;
		      }
	     } else if(obj != anotherObj) {
	      return false;
	     }
	    }
	   }
	
	   return true;
	  }
	 }
	
	 /**
	  * Reads into this data set. A PlatformException is logged and turned into false, while other
	  * exceptions propagate; the reader is closed in both cases.
	  */
	 public boolean loadXml(String xml) {
	  StringReader in = new StringReader(xml);
	
	  try {
	   PlatformXmlDataDeserializer deserializer = new PlatformXmlDataDeserializer();
	   deserializer.readData(in, this);
	   return true;
	  } catch (PlatformException ex) {
	   if(this.getLogger().isErrorEnabled()) {
	    this.getLogger().error("Could not load xml", ex);
	   }
	   return false;
	  } finally {
	   in.close();
	  }
	 }
	
	 /**
	  * On a PlatformException the error is logged and null is returned after the finally block; on
	  * success the text is returned from inside the try.
	  */
	 public String saveXml() {
	  StringWriter out = new StringWriter();
	
	  String result;
	  try {
	   PlatformXmlDataSerializer serializer = new PlatformXmlDataSerializer();
	   serializer.writeData(out, this);
	   result = out.toString();
	   return result;
	  } catch (PlatformException ex) {
	   if(this.getLogger().isErrorEnabled()) {
	    this.getLogger().error("Could not save xml", ex);
	   }
	   result = null;
	  } finally {
	   try {
	    out.close();
	   } catch (IOException ex) {
	    if(this.getLogger().isErrorEnabled()) {
	     this.getLogger().error(StringUtils.normalizeSpace(ex.getMessage()));
	    }
	   }
	  }
	
	  return result;
	 }
	
	 /**
	  * Same contract as loadXml, using the SSV deserializer.
	  */
	 public boolean loadSsv(String ssv) {
	  StringReader in = new StringReader(ssv);
	
	  try {
	   PlatformSsvDataDeserializer deserializer = new PlatformSsvDataDeserializer();
	   deserializer.readData(in, this);
	   return true;
	  } catch (PlatformException ex) {
	   if(this.getLogger().isErrorEnabled()) {
	    this.getLogger().error("Could not load ssv", ex);
	   }
	   return false;
	  } finally {
	   in.close();
	  }
	 }
	
	 /**
	  * Same contract as saveXml, using the SSV serializer.
	  */
	 public String saveSsv() {
	  StringWriter out = new StringWriter();
	
	  String result;
	  try {
	   PlatformSsvDataSerializer serializer = new PlatformSsvDataSerializer();
	   serializer.writeData(out, this);
	   result = out.toString();
	   return result;
	  } catch (PlatformException ex) {
	   if(this.getLogger().isErrorEnabled()) {
	    this.getLogger().error("Could not save ssv", ex);
	   }
	   result = null;
	  } finally {
	   try {
	    out.close();
	   } catch (IOException ex) {
	    if(this.getLogger().isErrorEnabled()) {
	     this.getLogger().error(StringUtils.normalizeSpace(ex.getMessage()));
	    }
	   }
	  }
	
	  return result;
	 }
	
	 /**
	  * EventListenerList keeps a flat array of class and listener pairs, so the loop steps back
	  * two at a time from the last pair and calls the most recently added listener first.
	  */
	 protected void fireDataSetStructureChanged() {
	  if(this.listenerList != null && this.listenerList.getListenerCount() != 0) {
	   DataSetEvent e = new DataSetEvent(this);
	   Object[] listeners = this.listenerList.getListenerList();
	
	   for(int i = listeners.length - 2; i >= 0; i -= 2) {
	    if(listeners[i] == (dataSetListenerClass == null?(dataSetListenerClass = loadClass("com.talrifen.java.xapi.data.DataSetListener")):dataSetListenerClass)) {
	     ((DataSetListener)listeners[i + 1]).structureChanged(e);
	    }
	   }
	
	  }
	 }
	
	 /**
	  * Delegates with column -1, which marks the update as covering whole rows instead of a single
	  * cell.
	  */
	 protected void fireDataSetDataUpdated(int firstRow, int lastRow) {
	  if(this.listenerList != null && this.listenerList.getListenerCount() != 0) {
	   this.fireDataSetDataUpdated(firstRow, lastRow, -1);
	  }
	 }
	
	 /**
	  * The event carries the row range and the column, -1 for whole rows, and is built once and
	  * shared by all listeners.
	  */
	 protected void fireDataSetDataUpdated(int firstRow, int lastRow, int column) {
	  if(this.listenerList != null && this.listenerList.getListenerCount() != 0) {
	   DataSetEvent e = new DataSetEvent(this, firstRow, lastRow, column);
	   Object[] listeners = this.listenerList.getListenerList();
	
	   for(int i = listeners.length - 2; i >= 0; i -= 2) {
	    if(listeners[i] == (dataSetListenerClass == null?(dataSetListenerClass = loadClass("com.talrifen.java.xapi.data.DataSetListener")):dataSetListenerClass)) {
	     ((DataSetListener)listeners[i + 1]).dataUpdated(e);
	    }
	   }
	
	  }
	 }
	
	 /**
	  * The range is inclusive, as the callers show, where a single-row insert passes the same
	  * index twice.
	  */
	 protected void fireDataSetRowInserted(int firstRow, int lastRow) {
	  if(this.listenerList != null && this.listenerList.getListenerCount() != 0) {
	   DataSetEvent e = new DataSetEvent(this, firstRow, lastRow);
	   Object[] listeners = this.listenerList.getListenerList();
	
	   for(int i = listeners.length - 2; i >= 0; i -= 2) {
	    if(listeners[i] == (dataSetListenerClass == null?(dataSetListenerClass = loadClass("com.talrifen.java.xapi.data.DataSetListener")):dataSetListenerClass)) {
	     ((DataSetListener)listeners[i + 1]).rowInserted(e);
	    }
	   }
	
	  }
	 }
	
	 /**
	  * clearData passes 0 to count-1 to report every row at once; removeRow passes the one index
	  * twice.
	  */
	 protected void fireDataSetRowRemoved(int firstRow, int lastRow) {
	  if(this.listenerList != null && this.listenerList.getListenerCount() != 0) {
	   DataSetEvent e = new DataSetEvent(this, firstRow, lastRow);
	   Object[] listeners = this.listenerList.getListenerList();
	   for(int i = listeners.length - 2; i >= 0; i -= 2) {
	    if(listeners[i] == (dataSetListenerClass == null?(dataSetListenerClass = loadClass("com.talrifen.java.xapi.data.DataSetListener")):dataSetListenerClass)) {
	     ((DataSetListener)listeners[i + 1]).rowRemoved(e);
	    }
	   }
	  }
	 }
	
	 protected List getColumnList() {
	  return this.columnList;
	 }
	
	 /**
	  * Clearing the map makes the next lookup rebuild it from the new list; columnMap must already
	  * exist, which is why the constructor creates it first.
	  */
	 protected void setColumnList(List columnList) {
	  this.columnList = columnList;
	  this.columnMap.clear();
	 }
	
	 List getRowList() {
	  return this.rowList;
	 }
	
	 void setRowList(List rowList) {
	  this.rowList = rowList;
	 }
	
	 List getSavedRowList() {
	  return this.savedRowList;
	 }
	
	 void setSavedRowList(List savedRowList) {
	  this.savedRowList = savedRowList;
	 }
	
	 List getRemovedRowList() {
	  return this.removedRowList;
	 }
	
	 void setRemovedRowList(List removedRowList) {
	  this.removedRowList = removedRowList;
	 }
	
	 /**
	  * Factory hooks for the lists. clone() casts the results to ArrayList, so another List type
	  * from an override would fail there.
	  */
	 protected List createColumnList() {
	  return new ArrayList();
	 }
	
	 List createRowList() {
	  return new ArrayList();
	 }
	
	 /**
	  * Factory hooks for headers, used by every addColumn and copyColumn path, so an override
	  * changes the header class for all of them.
	  */
	 protected ColumnHeader createColumnHeader(String name, int dataType, int dataSize) {
	  return new ColumnHeader(name, dataType, dataSize);
	 }
	
	 protected ColumnHeader createColumnHeader(String name, DataType dataType, int dataSize) {
	  return new ColumnHeader(name, dataType, dataSize);
	 }
	
	 protected ConstantColumnHeader createConstantColumnHeader(String name, int dataType, int dataSize, Object value) {
	  return new ConstantColumnHeader(name, value, dataType, dataSize);
	 }
	
	 protected ConstantColumnHeader createConstantColumnHeader(String name, DataType dataType, int dataSize, Object value) {
	  return new ConstantColumnHeader(name, value, dataType, dataSize);
	 }
	
	 /**
	  * Shared raw read for the live getters. With checks off, a bad column gives null, and a
	  * constant column returns its header value even for a row index that does not exist.
	  */
	 private Object getValue(int rowIndex, int columnIndex) {
	  if(this.isCheckingGetterDataIndex()) {
	   this.checkColumnIndex(columnIndex);
	   this.checkRowIndex(rowIndex);
	  }
	
	  ColumnHeader header = this.getColumn(columnIndex);
	  if(header == null) {
	   return null;
	  } else if(header.isConstant()) {
	   return header.getValue();
	  } else {
	   DataRow row = this.getRow(rowIndex);
	   return row == null?null:row.get(columnIndex);
	  }
	 }
	
	 /**
	  * Called before every tracked write. The first edit of a NORMAL row clones it into the saved
	  * slot at the same index and marks the row UPDATED. INSERTED and UPDATED rows return at once,
	  * so an existing original is never overwritten and new rows get none. If cloning is refused,
	  * the cells are copied into a new row of the same size instead.
	  */
	 private void saveRow(int rowIndex) {
	  DataRow row = this.getRow(rowIndex);
	  int rowType = row.getType();
	  if(rowType == ROW_TYPE_NORMAL) {
	   try {
	    DataRow oldRow = (DataRow)row.clone();
	    row.setType(ROW_TYPE_UPDATED);
	    this.setSavedRow(rowIndex, oldRow);
	   } catch (CloneNotSupportedException ex) {
	    if(this.getLogger().isErrorEnabled()) {
	     this.getLogger().error(StringUtils.normalizeSpace((new StringBuffer()).append("Could not clone: row=").append(row).toString()), ex);
	    }
	
	    DataRow oldRow = new DataRow(row.size());
	    row.copyTo(oldRow);
	    row.setType(ROW_TYPE_UPDATED);
	    this.setSavedRow(rowIndex, oldRow);
	   }
	  } else {
	   if(rowType == ROW_TYPE_INSERTED || rowType == ROW_TYPE_UPDATED) {
	    return;
	   }
	
	   // Any other type, such as DELETED, leaves the row untracked and only logs a warning; the
	   // caller still goes on to write the value.
	   if(this.getLogger().isWarnEnabled()) {
	    this.getLogger().warn(StringUtils.normalizeSpace((new StringBuffer()).append("saveRow(int): rowIndex=").append(rowIndex).append(", rowType=").append(rowType).toString()));
	   }
	  }
	
	 }
	
	 /**
	  * target.clear() drops its columns, rows and recorded changes first, so copyColumn's data
	  * guard cannot trip. copyData then runs with preserveData true because the target is already
	  * empty.
	  */
	 private void copy(DataSet source, DataSet target, boolean copyData) {
	  target.clear();
	  int columnCount = source.getColumnCount();
	
	  for(int i = 0; i < columnCount; ++i) {
	   target.copyColumn(source.getColumn(i));
	  }
	
	  if(copyData) {
	   this.copyData(source, target, true);
	  }
	
	 }
	
	 /**
	  * Rows are appended through copyRow, so their types are kept and no events fire. Each saved
	  * original follows its row, and removed rows are appended after the live rows. The target's
	  * rows are sized by its own columns, so the two sets should share a structure. For example, a
	  * target already holding 2 rows receives source row 0 at index 2, and its saved copy at 2.
	  */
	 private void copyData(DataSet source, DataSet target, boolean preserveData) {
	  if(!preserveData) {
	   target.clearData();
	  }
	
	  int rowCount = source.getRowCount();
	
	  int i;
	  for(i = 0; i < rowCount; ++i) {
	   target.copyRow(source.getRow(i));
	   // An original is copied to the appended row's index so it stays paired with its row.
	   DataRow savedRow = source.getSavedRow(i);
	   if(savedRow != null) {
	    target.copySavedRow(target.getRowCount() - 1, savedRow);
	   }
	  }
	
	  int removedRowCount = source.getRemovedRowCount();
	
	  for(i = 0; i < removedRowCount; ++i) {
	   target.copyRemovedRow(source.getRemovedRow(i));
	  }
	
	 }
	 
	 /**
	  * Null-safe equality: two null names match, and one null does not match a set value.
	  */
	 private boolean equalsName(DataSet another) {
	  return this.name == null ? another.name == null : this.name.equals(another.name);
	 }
	 
	 private boolean equalsAlias(DataSet another) {
	  return this.alias == null ? another.alias == null : this.alias.equals(another.alias);
	 }
	 
	 private boolean equalsCharset(DataSet another) {
	  return this.charset == null?another.charset == null:this.charset.equals(another.charset);
	 }
	 
	 private boolean equalsDataConverter(DataSet another) {
	  return this.dataConverter == null?another.dataConverter == null:this.dataConverter.equals(another.dataConverter);
	 }
	 
	 private boolean equalsDefaultDataConverter(DataSet another) {
	  return this.defaultDataConverter == null?another.defaultDataConverter == null:this.defaultDataConverter.equals(another.defaultDataConverter);
	 }
	 
	 /**
	  * Counts are compared before any row. Saved originals are compared only for rows this set
	  * marks UPDATED, and removed rows are compared position by position, both only when
	  * isCheckingSavedData is true. Rows use DataRow.equals, so types and cell values matter there
	  * as DataRow defines them.
	  */
	 private boolean equalsData(DataSet another, boolean isCheckingSavedData) {
	  if(another == null) {
	   return false;
	  } else if(this.getColumnCount() != another.getColumnCount()) {
	   return false;
	  } else if(this.getRowCount() != another.getRowCount()) {
	   return false;
	  } else if(isCheckingSavedData && this.getRemovedRowCount() != another.getRemovedRowCount()) {
	   return false;
	  } else {
	   int rowCount = this.getRowCount();

	  for(int i = 0; i < rowCount; ++i) {
		   if(!this.getRow(i).equals(another.getRow(i))) {
		    return false;
		   }
	
		   if(isCheckingSavedData && this.getRow(i).getType() == ROW_TYPE_UPDATED && !this.getSavedRow(i).equals(another.getSavedRow(i))) {
		    return false;
		   }
	  }
	
	  if(isCheckingSavedData) {
	   int removedRowCount = this.getRemovedRowCount();
	
	   for(int i = 0; i < removedRowCount; ++i) {
		    if(!this.getRemovedRow(i).equals(another.getRemovedRow(i))) {
		     return false;
		    }
	   }
	  }
	
	  return true;
	  }
	 }

	
	 /**
	  * Rejects an empty name, and a name that starts with a space and trims to nothing. For
	  * example, "   " is rejected while " a" passes. null is allowed unless checkNull is set. The
	  * stricter character rule runs only when the name-check property is on; it is off by default.
	  */
	 private void checkName(String name, boolean checkNull) {
	  if(name == null) {
	   if(checkNull) {
	    throw new IllegalArgumentException("No name specified");
	   }
	
	   return;
	  }
	
	  if("".equals(name)) {
	   throw new IllegalArgumentException("No name specified");
	  }
	
	  if(name.charAt(0) == 32 && "".equals(name.trim())) {
	   throw new IllegalArgumentException((new StringBuffer()).append("Invalid name: \"").append(name).append("\"").toString());
	  }
	
	  if(PlatformGlobals.getBooleanProperty(NAME_CHECK_KEY, false)) {
	   this.checkNaming(name);
	  }
	
	 }
	
	 /**
	  * The same rules as checkName, except that a null alias is always allowed, because getAlias
	  * then falls back to the name.
	  */
	 private void checkAlias(String alias) {
	  if(alias == null) {
	   return;
	  }
	
	  if("".equals(alias)) {
	   throw new IllegalArgumentException("No alias specified");
	  }
	
	  if(alias.charAt(0) == 32 && "".equals(alias.trim())) {
	   throw new IllegalArgumentException((new StringBuffer()).append("Invalid alias: \"").append(alias).append("\"").toString());
	  }
	
	  if(PlatformGlobals.getBooleanProperty(NAME_CHECK_KEY, false)) {
	   this.checkNaming(alias);
	  }
	
	 }
	
	 /**
	  * The first character must be an ASCII letter, an underscore or a dollar sign; later ones may
	  * also be digits or hyphens. For example, "col_1" and "a-b" pass, while "1col" and "a.b"
	  * throw. Callers reject the empty string beforehand, so chars[0] exists.
	  */
	 private void checkNaming(String name) {
	  if(name == null) {
	   return;
	  }
	
	  char[] chars = name.toCharArray();
	  int count = chars.length;
	  char ch = chars[0];
	  if((ch < 97 || ch > 122) && (ch < 65 || ch > 90) && ch != 95 && ch != 36) {
	   throw new IllegalArgumentException((new StringBuffer()).append("Invalid name: \"").append(name).append("\"").toString());
	  } else {
	   for(int i = 1; i < count; ++i) {
	    ch = chars[i];
	    if((ch < 97 || ch > 122) && (ch < 65 || ch > 90) && (ch < 48 || ch > 57) && ch != 95 && ch != 36 && ch != 45) {
	     throw new IllegalArgumentException((new StringBuffer()).append("Invalid name: \"").append(name).append("\"").toString());
	    }
	   }
	
	  }
	 }
	 
	 /**
	  * Allocates the saved list on demand in case a setter left it null.
	  */
	 private void checkSavedRowList() {
	  if(this.savedRowList == null) {
	   this.savedRowList = this.createRowList();
	  }
	 }
	 
	 private void checkRemovedRowList() {
	  if(this.removedRowList == null) {
	   this.removedRowList = this.createRowList();
	  }
	
	 }
	 
	 /**
	  * The map is rebuilt only when it is entirely empty, so any change that shifts column
	  * positions must clear it rather than leave stale entries. If two columns share a name, the
	  * later position wins in the rebuilt map.
	  */
	 private void checkColumnMap() {
	  if(!this.columnList.isEmpty() && this.columnMap.isEmpty()) {
	   Iterator iter = this.columnList.iterator();
	
	   for(int i = 0; iter.hasNext(); ++i) {
	    ColumnHeader header = (ColumnHeader)iter.next();
	    String name = header.getName();
	    this.columnMap.put(name, new Integer(i));
	   }
	  }
	 }
	
	 private boolean containsColumn(int index) {
	  return this.containsColumn(index, false);
	 }
	
	 /**
	  * increase allows the position one past the end, the insertion point for a new column. For
	  * example, with 3 columns the upper bound is 2 normally and 3 with increase.
	  */
	 private boolean containsColumn(int index, boolean increase) {
	  int max = increase?this.columnList.size():this.columnList.size() - 1;
	  return index >= 0 && index <= max;
	 }
	
	 /**
	  * Live rows only; saved and removed rows have their own bounds tests.
	  */
	 private boolean containsRow(int index) {
	  return index >= 0 && index < this.rowList.size();
	 }
	 
	 private boolean containsRemovedRow(int index) {
	  return index >= 0 && index < this.getRemovedRowCount();
	 }
	
	 /**
	  * A bad name throws IllegalArgumentException, while the index checks below throw
	  * IndexOutOfBoundsException.
	  */
	 private void checkColumnName(String columnName) {
	  if(!this.containsColumn(columnName)) {
	   throw new IllegalArgumentException((new StringBuffer()).append("Invalid column name: ").append(columnName).toString());
	  }
	 }
	
	 private void checkColumnIndex(int columnIndex) {
	  if(!this.containsColumn(columnIndex)) {
	   throw new IndexOutOfBoundsException((new StringBuffer()).append("Invalid column index value: columnIndex=").append(columnIndex).append(", columnCount=").append(this.getColumnCount()).toString());
	  }
	 }
	 
	 private void checkDuplicatedColumn(ColumnHeader header, int index, String command) {
	  // Rebuilt even with the check off: the callers then write single entries into the map.
	  this.checkColumnMap();
	  // The duplicate check is on unless the property turns it off. The index passed in is
	  // excluded, so setColumn may keep the name already at that position. For example, setting
	  // column 2 to the name held by column 2 passes, while the name held by column 0 throws.
	  if(PlatformGlobals.getBooleanProperty(DUPLICATED_COLUMN_NAME_CHECK_KEY, true)) {
	   String name = header.getName();
	   int duplicatedIndex = this.indexOfColumn(name);
	   if(duplicatedIndex != -1 && duplicatedIndex != index) {
		    throw new IllegalStateException((new StringBuffer()).append("Unable to ").append(command).append(" column: duplicatedName=").append(name).append(", duplicatedIndex=").append(duplicatedIndex).toString());
	   }
	  }
	
	 }
	
	 private void checkRowIndex(int rowIndex) {
	  if(!this.containsRow(rowIndex)) {
	   throw new IndexOutOfBoundsException((new StringBuffer()).append("Invalid row index value: rowIndex=").append(rowIndex).append(", rowCount=").append(this.getRowCount()).toString());
	  }
	 }
	
	 private void checkRemovedRowIndex(int rowIndex) {
	  if(!this.containsRemovedRow(rowIndex)) {
	   throw new IndexOutOfBoundsException((new StringBuffer()).append("Invalid removed row index value: removedRowIndex=").append(rowIndex).append(", removedRowCount=").append(this.getRemovedRowCount()).toString());
	  }
	 }
	 
	 /**
	  * The default read restores every non-transient field. The logger is recreated, and the
	  * column map starts empty, to be rebuilt from columnList on the first name lookup.
	  */
	 private void readObject(ObjectInputStream in) throws Exception {
	  in.defaultReadObject();
	  this.log = LogFactory.getLog(dataSetClass == null?(dataSetClass = loadClass("com.talrifen.java.xapi.data.DataSet")):dataSetClass);
	  this.columnMap = new HashMap();
	 }
	
	 /**
	  * Creates the logger on first use, so instances that never log never create one.
	  */
	 private Log getLogger() {
	  if(this.log == null) {
	   this.log = LogFactory.getLog(dataSetClass == null?(dataSetClass = loadClass("com.talrifen.java.xapi.data.DataSet")):dataSetClass);
	  }
	  return this.log;
	 }
	
	 /**
	  * A null source is ignored. A Map is read by key and any other object by its declared fields,
	  * and missing columns are added. IllegalArgumentException, including one from a failed
	  * column-name check inside set, and reflection access errors are logged and rethrown as
	  * PlatformException. The row at index must already exist, because writes go through set.
	  */
	 public void setRow(int index, Object source) throws PlatformException {
	  if(source == null) {
	   return;
	  } else {
	   try {
		    if(source instanceof Map) {
		     this.setRowFromMap(index, (Map)source);
		    } else {
		     this.setRowFromObject(index, source);
		    }
	   } catch (IllegalArgumentException e) {
		    Log log = LogFactory.getLog(dataSetClass == null?(dataSetClass = loadClass("com.talrifen.java.xapi.data.DataSet")):dataSetClass);
		    if(log.isErrorEnabled()) {
		     log.error(e);
		    }
		    throw new PlatformException(StringUtils.normalizeSpace((new StringBuffer()).append("IllegalArgumentException : ").append(e).toString()));
	   } catch (IllegalAccessException e) {
		    Log log = LogFactory.getLog(dataSetClass == null?(dataSetClass = loadClass("com.talrifen.java.xapi.data.DataSet")):dataSetClass);
		    if(log.isErrorEnabled()) {
		     log.error(e);
		    }
		    throw new PlatformException(StringUtils.normalizeSpace((new StringBuffer()).append("IllegalAccessException : ").append(e).toString()));
	   }
	  }
	 }
	
	 /**
	  * Keys are column names with values from getObject. A "DataSetSavedData" map of saved values
	  * is added when the row has an original, and a "DataSetRowType" Integer is added last. For
	  * example, an UPDATED row gives type 2 plus the saved map. A column with one of these two
	  * names is overwritten by them.
	  */
	 public Map getRowToMap(int index) {
	  String[] columnNames = this.getColumnNames();
	  Map dataRow = new HashMap();
	  int rowType = this.getRowType(index);
	
		   for(int columnIndex = 0; columnIndex < columnNames.length; ++columnIndex) {
		    Object object = this.getObject(index, columnIndex);
		    dataRow.put(columnNames[columnIndex], object);
		   }
	
	   if(this.hasSavedRow(index)) {
		    Map savedDataRow = new HashMap();
		
		    for(int columnIndex = 0; columnIndex < columnNames.length; ++columnIndex) {
		     Object object = this.getSavedData(index, columnIndex);
		     savedDataRow.put(columnNames[columnIndex], object);
		    }
		
		    dataRow.put("DataSetSavedData", savedDataRow);
	   }
	
	  dataRow.put("DataSetRowType", new Integer(rowType));
	  return dataRow;
	 }
	
	 /**
	  * The class is loaded again by name, and the bean needs an accessible no-argument constructor
	  * for newInstance. The bean is filled from the live row. When the row has a saved original
	  * and the bean implements DataSetSavedDataAccessor, a second instance is filled from the
	  * saved values and attached with setData. Reflection failures are logged and rethrown as
	  * PlatformException.
	  */
	 public Object getRowToObject(int index, Class clazz) throws PlatformException {
	 boolean isSavedData = false;
	 boolean isRemovedData = false;
	 Object object = null;
	
	  try {
	   Class newClazz = Class.forName(clazz.getName());
	   object = newClazz.newInstance();
	   this.addRowIntoBean(newClazz, object, index, isSavedData, isRemovedData);
	   if(this.hasSavedRow(index)) {
	    Class beanType = object.getClass();
	    if(DataSetConvertHelper.isImplemented(beanType, dataSetSavedDataAccessorClass == null?(dataSetSavedDataAccessorClass = loadClass("com.talrifen.java.xapi.data.DataSetSavedDataAccessor")):dataSetSavedDataAccessorClass)) {
	     isSavedData = true;
	     Object savedObject = newClazz.newInstance();
	     this.addRowIntoBean(newClazz, savedObject, index, isSavedData, isRemovedData);
	     DataSetSavedDataAccessor acc = (DataSetSavedDataAccessor)object;
	     acc.setData(savedObject);
	    }
	   }
	  return object;
	  } catch (IllegalAccessException e) {
	   Log log = LogFactory.getLog(dataSetClass == null?(dataSetClass = loadClass("com.talrifen.java.xapi.data.DataSet")):dataSetClass);
	   if(log.isErrorEnabled()) {
	    log.error(e);
	   }
	
	   throw new PlatformException(StringUtils.normalizeSpace((new StringBuffer()).append("IllegalAccessException : ").append(e).toString()));
	  } catch (InstantiationException e) {
	   Log log = LogFactory.getLog(dataSetClass == null?(dataSetClass = loadClass("com.talrifen.java.xapi.data.DataSet")):dataSetClass);
	   if(log.isErrorEnabled()) {
	    log.error(e);
	   }
	   throw new PlatformException(StringUtils.normalizeSpace((new StringBuffer()).append("InstantiationException : ").append(e).toString()));
	  } catch (ClassNotFoundException e) {
	   Log log = LogFactory.getLog(dataSetClass == null?(dataSetClass = loadClass("com.talrifen.java.xapi.data.DataSet")):dataSetClass);
	   if(log.isErrorEnabled()) {
	    log.error(e);
	   }
	   throw new PlatformException(StringUtils.normalizeSpace((new StringBuffer()).append("ClassNotFoundException : ").append(e).toString()));
	  }
	 }
	 
	 /**
	  * Keys must be Strings because of the cast, and names that DataSetConvertHelper says to
	  * ignore are skipped. An unknown key turns changeStructureWithData on, and the flag stays on
	  * afterwards. It also adds a column typed from the value, or UNDEFINED for null. New columns
	  * follow the map's own iteration order.
	  */
	 private void setRowFromMap(int index, Map map) {
	  Iterator iterator = map.keySet().iterator();
	
	  while(iterator.hasNext()) {
		   Object key = iterator.next();
		   Object value = map.get(key);
		   String columnName = (String)key;
		   if(DataSetConvertHelper.ignoreSpecfiedColumnName(columnName)) {
		    continue;
		   }
	
		   Object object = DataSetConvertHelper.toObject(value);
		   int columnIndex = this.indexOfColumn(columnName);
		   if(columnIndex < 0) {
		    this.setChangeStructureWithData(true);
		    if(value == null) {
		     this.addColumn(columnName, PlatformDataType.UNDEFINED);
		    } else {
		     DataType dataType = DataSetConvertHelper.getDataTypeOfValue(value);
		     this.addColumn(columnName, dataType);
		    }
		   }
		   this.set(index, columnName, object);
	  }
	 }
	
	 /**
	  * getDeclaredFields returns only the class's own fields, static ones included and inherited
	  * ones excluded, and each becomes a column if missing. Values are written through the
	  * index-based set, so they are converted and tracked like any other edit.
	  */
	 private void setRowFromObject(int index, Object object) throws IllegalArgumentException, IllegalAccessException {
	  Class clazz = object.getClass();
	  Field[] fields = clazz.getDeclaredFields();
	 
	 for(int fldIdx = 0; fldIdx < fields.length; ++fldIdx) {
	   Field field = fields[fldIdx];
	   field.setAccessible(true);
	   String name = field.getName();
	   Object value = field.get(object);
	 
	   value = DataSetConvertHelper.toObject(value);
	   int columnIndex = this.indexOfColumn(name);
	   if(columnIndex < 0) {
	    this.setChangeStructureWithData(true);
	    if(value == null) {
	     this.addColumn(name, PlatformDataType.UNDEFINED);
	    } else {
	     DataType dataType = DataSetConvertHelper.getDataTypeOfValue(value);
	     this.addColumn(name, dataType);
	    }
	    columnIndex = this.indexOfColumn(name);
	 		}

	   this.set(index, columnIndex, value);
	  }
	 }
	
	 /**
	  * Names are read in column order, so position i of the array matches column i.
	  */
	 protected String[] getColumnNames() {
	  int columnCount = this.getColumnCount();
	  String[] columnNames = new String[columnCount];
	
	  for(int i = 0; i < columnNames.length; ++i) {
	   columnNames[i] = this.getColumn(i).getName();
	  }
	
	  return columnNames;
	 }
	
	 /**
	  * The same layout as getRowToMap, written into a map the caller supplies, so the caller can
	  * reuse or combine maps.
	  */
	 protected void addRowIntoMap(Map dataMap, int rowIndex, String[] columnNames) {
	  int rowType = this.getRowType(rowIndex);
	
		   for(int columnIndex = 0; columnIndex < columnNames.length; ++columnIndex) {
		    Object object = this.getObject(rowIndex, columnIndex);
		    dataMap.put(columnNames[columnIndex], object);
		   }
	
	   if(this.hasSavedRow(rowIndex)) {
		    Map savedDataRow = new HashMap();
		
		    for(int columnIndex = 0; columnIndex < columnNames.length; ++columnIndex) {
		     Object object = this.getSavedData(rowIndex, columnIndex);
		     savedDataRow.put(columnNames[columnIndex], object);
		    }
		
		    dataMap.put("DataSetSavedData", savedDataRow);
	   }
	
	  dataMap.put("DataSetRowType", new Integer(rowType));
	 } 
		 
	 /**
	  * Only fields whose names match a column are set, each converted to the field's type by
	  * DataSetConvertHelper from the live, saved or removed row chosen by the flags; other fields
	  * keep their values. A bean that implements DataSetRowTypeAccessor also receives DELETED for
	  * removed data, NORMAL for saved data, which is a row's state before its update, or the live
	  * row's type otherwise.
	  */
	 protected void addRowIntoBean(Class clazz, Object object, int rowIndex, boolean isSavedData, boolean isRemovedData) throws IllegalArgumentException, IllegalAccessException {
	  Field[] fields = clazz.getDeclaredFields();
	 
	  for(int fldIdx = 0; fldIdx < fields.length; ++fldIdx) {
	   Field field = fields[fldIdx];
	   field.setAccessible(true);
	   String name = field.getName();
   
	   int colIndex = this.indexOfColumn(name);
	        if(colIndex != -1) {
	         Class type = field.getType();
	         Object value = DataSetConvertHelper.toObjectFromDataSetValue(this, rowIndex, colIndex, type, isSavedData, isRemovedData);
	         field.set(object, value);
	        }
	 	}
	
	  Class beanType = object.getClass();
	  if(DataSetConvertHelper.isImplemented(beanType, dataSetRowTypeAccessorClass == null?(dataSetRowTypeAccessorClass = loadClass("com.talrifen.java.xapi.data.DataSetRowTypeAccessor")):dataSetRowTypeAccessorClass)) {
	   int rowType;
	   if(isRemovedData) {
	    rowType = ROW_TYPE_DELETED;
	   } else if(isSavedData) {
	    rowType = ROW_TYPE_NORMAL;
	   } else {
	    rowType = this.getRowType(rowIndex);
	   }
	
	   DataSetRowTypeAccessor acc = (DataSetRowTypeAccessor)object;
	   acc.setRowType(rowType);
	  }
	 }
	   
	
	 // Resolves a class by name for the lazily cached class fields above.
	 static Class loadClass(String className) {
	  try {
	   return Class.forName(className);
	  } catch (ClassNotFoundException e) {
	   // A missing class surfaces as NoClassDefFoundError, an Error, so the lazy lookups in the
	   // fire and listener methods need no checked-exception handling.
	   throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
	  } 
	 }
}
