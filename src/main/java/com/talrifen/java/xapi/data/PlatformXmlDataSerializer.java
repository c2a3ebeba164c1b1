/*
 * Serializes either a PlatformData (its variables, then its datasets) or a single DataSet as
 * indented XML text on a Writer. The public writeData methods wrap the package-level write
 * methods. Those descend through root, parameter list, dataset, column info and rows, and each
 * step passes a nesting level that writeString and writeBinary turn into leading tabs.
 * String-typed values go through the XmlCodec, while binary and file contents are base64-encoded
 * between an opening and a closing tag. File-typed columns are read from disk through
 * PlatformUtils file handlers, using one read buffer per instance that every loadFile call reuses.
 */
package com.talrifen.java.xapi.data;

import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.PlatformUtils;
import com.talrifen.java.xapi.tx.impl.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances are not stateless: they hold a codec and a lazily created read buffer, which all calls
 * on the same instance share.
 */
class PlatformXmlDataSerializer {

	private Log log = LogFactory.getLog(PlatformXmlDataSerializer.class);

	/**
	 * Every line written ends with the platform's line separator, so the exact output differs
	 * between operating systems.
	 */
	private static final String NL = System.getProperty("line.separator");
	/**
	 * Indentation strings for levels 0 to 5. writeString and writeBinary index this array directly
	 * and, for any deeper level, write one single tab per level instead.
	 */
	private static final String[] TABS = {
			"",     // level: 0
			"\t",   // level: 1
			"\t\t", // level: 2
			"\t\t\t", // level: 3
			"\t\t\t\t", // level: 4
			"\t\t\t\t\t", // level: 5
			};

	/**
	 * Default namespace that writeBeginRoot puts on the Root element.
	 */
	private static final String XML_NS = "http://www.talrifen.com/platform/dataset";

	/**
	 * Used by encode for string-typed values and for text loaded from files.
	 */
	private XmlCodec codec = new XmlCodec();

	/**
	 * Read buffer for loadFile. getBuffer creates it on first use and it is kept for the lifetime
	 * of this instance.
	 */
	private byte[] buffer;

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Written as the ver attribute of the Root element.
	 */
	private static final String VERSION = "5000";

	public PlatformXmlDataSerializer() {
	}

	/**
	 * Writes the full Root document for data. An IOException from the writer or from a file read
	 * is logged and rethrown as a PlatformException with the cause attached.
	 */
	public void writeData(
		Writer writer,
		PlatformData data)
		throws PlatformException {

		if (log.isDebugEnabled()) {
			log.debug("Writing data: this=" + this);
		}

		try {
			write(writer, data);
		}
		catch (IOException e) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, e);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}

	/**
	 * Same error handling as the PlatformData overload, but the output is only a Dataset element
	 * at level 0, with no Root wrapper and no Parameters.
	 */
	public void writeData(
		Writer writer,
		DataSet dataSet)
		throws PlatformException {

		if (log.isDebugEnabled()) {
			log.debug("Writing data: this=" + this);
		}

		try {
			write(writer, dataSet);
		}
		catch (IOException e) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, e);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}

	/**
	 * Layout: Root at level 0, Parameters and each Dataset at level 1, and the closing Root tag
	 * back at level 0.
	 */
	void write(
		Writer writer,
		PlatformData data)
		throws IOException {

		int level = 0;

		writeBeginRoot(writer, level);
		level += 1;

		writeVariableList(writer, data, level);
		// The post-decrement passes level 1 to the datasets and leaves level at 0 for the closing
		// Root tag.
		writeDataSetList(writer, data, level--);

		writeEndRoot(writer, level);
		// Flushing here means the whole document has been pushed to the writer before writeData
		// returns.
		writer.flush();
	}

	void write(
		Writer writer,
		DataSet dataSet)
		throws IOException {

		// With no PlatformData, writeRows has no document-wide save type to fall back on, so an
		// unset dataset save type resolves straight to DataSet.DEFAULT_SAVE_TYPE.
		writeDataSet(writer, null, dataSet, 0);
		writer.flush();
	}

	void writeBeginRoot(
		Writer writer,
		int level)
		throws IOException {

		StringBuffer buffer = new StringBuffer(128);
		// The tag is built in one piece and passed through writeString, so it gets the same
		// indentation and encoder as every other line.
		buffer.append("<Root xmlns=\"").append(XML_NS).append("\" ver=\"").append(VERSION).append("\">");
		writeString(writer, buffer.toString(), level);
	}

	void writeEndRoot(
		Writer writer,
		int level)
	throws IOException {

		writeString(writer, "</Root>", level);
	}

	void writeVariableList(
		Writer writer,
		PlatformData data,
		int level)
		throws IOException {

		VariableList variableList = data.getVariableList();
		int count = variableList.size();

		if (log.isDebugEnabled()) {
			log.debug("Writing VariableList: count=" + count);
		}

		// An empty list still writes a self-closing Parameters element, so every Root document has
		// the section.
		if (count == 0) {
			String element = "<Parameters/>";
			writeString(writer, element, level);
		}
		else {
			String beginElement = "<Parameters>";
			// level++ writes the open tag at the given level and indents each Parameter one level
			// deeper; the --level below restores the level for the closing tag.
			writeString(writer, beginElement, level++);

			for (int i=0; i < count; i++) {
				Variable variable = variableList.get(i);
				writeVariable(writer, variable, level);
			}

			String endElement = "</Parameters>";
			writeString(writer, endElement, --level);
		}
	}

	void writeVariable(
		Writer writer,
		Variable variable,
		int level)
		throws IOException {

		// Binary-typed variables take the base64 path; every other type is written as text.
		if (DataTypes.isBinary(variable.getType())) {
			writeBinaryVariable(writer, variable, level);
		}
		else {
			writeStringVariable(writer, variable, level);
		}
	}

	void writeStringVariable(
		Writer writer,
		Variable variable,
		int level)
		throws IOException {

		String id = variable.getName();
		String type = getDataType(variable.getType());
		String value = getStringValue(variable);

		// Capacity is the value length plus 64 for the markup. For example, a 10-character value
		// gives 74. StringBuffer grows if the id or type name makes the line longer.
		int bufferSize = (value == null ? 0 : value.length()) + 64;
		StringBuffer buffer = new StringBuffer(bufferSize);
		buffer.append("<Parameter id=\"").append(id);
		buffer.append("\" type=\"").append(type);

		// A null value gives a self-closing Parameter with only id and type. An empty string
		// instead gives an element with an empty body.
		if (value == null) {
			buffer.append("\"/>");
		}
		else {
			buffer.append("\">").append(value);
			buffer.append("</Parameter>");
		}
		writeString(writer, buffer.toString(), level);
	}

	void writeBinaryVariable(
		Writer writer,
		Variable variable,
		int level)
	throws IOException {

		String id = variable.getName();
		String type = getDataType(variable.getType());
		byte[] bytes = getBinaryValue(variable);

		// A null blob gives a self-closing element with no encrypt attribute. A non-null blob gets
		// encrypt="base64", and the encoded bytes form the element body.
		if (bytes == null) {
			StringBuffer buffer = new StringBuffer(64);
			buffer.append("<Parameter id=\"").append(id);
			buffer.append("\" type=\"").append(type);
			buffer.append("\"/>");
			writeString(writer, buffer.toString(), level);
		}
		else {
			String beginElement = new StringBuffer(128)
			.append("<Parameter id=\"").append(id)
			.append("\" type=\"").append(type)
			.append("\" encrypt=\"").append("base64")
			.append("\">").toString();

			String endElement = "</Parameter>";
			writeBinary(writer, bytes, beginElement, endElement, level);
		}
	}

	/**
	 * Turns a variable's value into element text: booleans become 1 or 0, string-typed values go
	 * through the codec, and all other types are used as getString returns them. A null string is
	 * passed back unchanged, which makes the caller write a self-closing element.
	 */
	String getStringValue(
		Variable variable) {

		int type = variable.getType();

		// 4: boolean, written as "1" / "0"
		if (type == 4) {
			return variable.getBoolean() ? "1" : "0";
		}
		else {
			String value = variable.getString();
			if (value == null) {
				return value;
			}
			// 2: string, XML-encoded
			else if (type == 2) {
				return encode(value);
			}
			else {
				return value;
			}
		}
	}

	byte[] getBinaryValue(
		Variable variable) {

		return variable.getBlob();
	}

	void writeDataSetList(
		Writer writer,
		PlatformData data,
		int level)
		throws IOException {

		DataSetList dataSetList = data.getDataSetList();
		int count = dataSetList.size();

		if (log.isDebugEnabled()) {
			log.debug("Writing DataSetList: count=" + count);
		}

		// Datasets are written in list order with no wrapper element, directly under Root. An
		// empty list writes nothing.
		for (int i=0; i < count; i++) {
			DataSet dataSet = dataSetList.get(i);
			writeDataSet(writer, data, dataSet, level);
		}
	}

	void writeDataSet(
		Writer writer,
		PlatformData data,
		DataSet dataSet,
		int level)
	throws IOException {
		String name = dataSet.getName();
		String alias = dataSet.getAlias();
		
		if (log.isDebugEnabled()) {
			try {
				// URL-encoding turns spaces, line breaks and other special characters in the name
				// and alias into percent escapes within the debug line.
				log.debug("Writing DataSet: name=" + (name != null ? URLEncoder.encode(name, "UTF-8") : null)
					+ ", alias=" + (alias != null ? URLEncoder.encode(alias, "UTF-8") : null) + ", columnCount=" + dataSet.getColumnCount()
					+ ", rowCount=" + dataSet.getRowCount() + ", removedRowCount=" + dataSet.getRemovedRowCount());
			} catch (UnsupportedEncodingException e) {
				log.debug("writeDataSet: "+e.getClass().getSimpleName());
			}
		}

		// The id attribute takes the dataset's alias; the name only appears in the debug log
		// above.
		String beginElement = "<Dataset id=\"" + alias + "\">";
		writeString(writer, beginElement, level++);

		writeColumns(writer, dataSet, level);
		// The same post-increment and post-decrement pattern puts ColumnInfo and Rows one level
		// inside Dataset and the closing tag back at the dataset's level.
		writeRows(writer, data, dataSet, level--);

		String endElement = "</Dataset>";
		writeString(writer, endElement, level);
	}

	void writeColumns(
		Writer writer,
		DataSet dataSet,
		int level)
		throws IOException {

		String beginElement = "<ColumnInfo>";
		writeString(writer, beginElement, level++);

		int count = dataSet.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader columnHeader = dataSet.getColumn(i);
			// 0: default column, 1: constant column
			if (columnHeader.getType() == 0) {
				writeDefaultColumnHeader(writer, columnHeader, level);
			}
			else if (columnHeader.getType() == 1) {
				writeConstantColumnHeader(writer, dataSet, columnHeader, level);
			}
			else {
				// Any other header type stops the whole write with an IOException, which writeData
				// turns into a PlatformException. Output already written stays in the writer.
				throw new IOException("Invalid column type: " + columnHeader.getType());
			}
		}

		String endElement = "</ColumnInfo>";
		writeString(writer, endElement, --level);
	}

	void writeDefaultColumnHeader(
		Writer writer,
		ColumnHeader columnHeader,
		int level)
		throws IOException {

		String id = columnHeader.getName();
		int type = columnHeader.getDataType();
		String typeString = getDataType(type);
		int size = columnHeader.getDataSize();

		StringBuffer buffer = new StringBuffer(64);
		buffer.append("<Column id=\"").append(id);
		buffer.append("\" type=\"").append(typeString);
		buffer.append("\" size=\"").append(size);

		// File columns (type 13) are also marked base64, because writeRow loads their file
		// contents and writes them as binary.
		if (type == 13 || DataTypes.isBinary(type)) {
			buffer.append("\" encrypt=\"").append("base64");
		}

		buffer.append("\"/>");
		writeString(writer, buffer.toString(), level);
	}

	void writeConstantColumnHeader(
		Writer writer,
		DataSet dataSet,
		ColumnHeader columnHeader,
		int level)
		throws IOException {

		// Precondition: a header of type 1 must be a ConstantColumnHeader instance, or the casts
		// below throw ClassCastException.
		if (DataTypes.isBinary(columnHeader.getDataType())) {
			writeBinaryColumnHeader(writer, dataSet, (ConstantColumnHeader) columnHeader, level);
		}
		else {
			writeStringColumnHeader(writer, dataSet, (ConstantColumnHeader) columnHeader, level);
		}
	}

	void writeStringColumnHeader(
		Writer writer,
		DataSet dataSet,
		ConstantColumnHeader columnHeader,
		int level)
	throws IOException {

		String id = columnHeader.getName();
		String type = getDataType(columnHeader.getDataType());
		int size = columnHeader.getDataSize();
		String value = getStringValue(dataSet, columnHeader);

		int bufferSize = (value == null ? 0 : value.length()) + 64;
		StringBuffer buffer = new StringBuffer(bufferSize);
		buffer.append("<ConstColumn id=\"").append(id);
		buffer.append("\" type=\"").append(type);
		buffer.append("\" size=\"").append(size);
		
		// A constant column's value goes in a value attribute. A null value leaves the attribute
		// out, giving a self-closing element with only id, type and size.
		if (value != null) {
			buffer.append("\" value=\"").append(value);
		}
		buffer.append("\"/>");
		writeString(writer, buffer.toString(), level);
	}

	void writeBinaryColumnHeader(
		Writer writer,
		DataSet dataSet,
		ConstantColumnHeader columnHeader,
		int level)
		throws IOException {

		String id = columnHeader.getName();
		String type = getDataType(columnHeader.getDataType());
		int size = columnHeader.getDataSize();
		byte[] bytes = getBinaryValue(dataSet, columnHeader);

		if (bytes == null) {
			StringBuffer buffer = new StringBuffer(64);
			buffer.append("<ConstColumn id=\"").append(id);
			buffer.append("\" type=\"").append(type);
			buffer.append("\" size=\"").append(size);
			buffer.append("\"/>");
			writeString(writer, buffer.toString(), level);
		}
		else {
			// Unlike the other binary elements, the base64 text goes inside the value attribute.
			// The start string ends with value=" and the end string closes the quote and then the
			// element.
			String beginElement = new StringBuffer(128)
			.append("<ConstColumn id=\"").append(id)
			.append("\" type=\"").append(type)
			.append("\" size=\"").append(size)
			.append("\" encrypt=\"").append("base64")
			.append("\" value=\"").toString();

			String endElement = "\"></ConstColumn>";
			writeBinary(writer, bytes, beginElement, endElement, level);
		}
	}

	/**
	 * Applies the same rules as the Variable overload, but reads the constant's value from the
	 * header, resolved against the dataset.
	 */
	String getStringValue(
		DataSet dataSet,
		ConstantColumnHeader columnHeader) {

		int type = columnHeader.getDataType();

		if (type == 4) {
			return columnHeader.getBooleanValue(dataSet) ? "1" : "0";
		}
		else {
			String value = columnHeader.getStringValue(dataSet);
			if (value == null) {
				return value;
			}
			else if (type == 2) {
				return encode(value);
			}
			else {
				return value;
			}
		}
	}

	byte[] getBinaryValue(
		DataSet dataSet,
		ConstantColumnHeader columnHeader) {

		return columnHeader.getBlobValue(dataSet);
	}

	void writeRows(
		Writer writer,
		PlatformData data,
		DataSet dataSet,
		int level)
		throws IOException {

		String beginElement = "<Rows>";
		writeString(writer, beginElement, level++);

		// Resolution order is the dataset's own save type, then the PlatformData's, then
		// DEFAULT_SAVE_TYPE. For example, dataset NONE and data NONE: the first line gives NONE
		// and the second turns it into the default. Dataset NONE with null data gives the default
		// at once.
		int saveType = dataSet.getSaveType();
		saveType = saveType == DataSet.SAVE_TYPE_NONE ? (data == null ? DataSet.DEFAULT_SAVE_TYPE : data.getSaveType()) : saveType;
		saveType = saveType == DataSet.SAVE_TYPE_NONE ? DataSet.DEFAULT_SAVE_TYPE : saveType;

		int count = dataSet.getRowCount();

		if (log.isDebugEnabled()) {
			log.debug("Writing rows: count=" + count);
		}

		// Getter index checking is switched off for the row loops and switched back on in finally,
		// so the dataset's flag is restored even when a write throws.
		boolean isCheckingGetterDataIndex = dataSet.isCheckingGetterDataIndex();
		if (isCheckingGetterDataIndex) {
			dataSet.setCheckingGetterDataIndex(false);
		}
		try {
			for (int i = 0; i < count; i++) {
				writeRow(writer, dataSet, i, saveType, level);
			}

			// Removed rows come after all live rows and only under save types ALL, DELETED and
			// CHANGED; NORMAL and UPDATED never write them.
			if (saveType == DataSet.SAVE_TYPE_ALL ||
				saveType == DataSet.SAVE_TYPE_DELETED ||
				saveType == DataSet.SAVE_TYPE_CHANGED) {
				int removedCount = dataSet.getRemovedRowCount();

				if (log.isDebugEnabled()) {
					log.debug("Writing removed rows: removedCount=" + removedCount);
				}

				for (int i = 0; i < removedCount; i++) {
					writeRemovedRow(writer, dataSet, i, level);
				}
			}
		} finally {
			if (isCheckingGetterDataIndex) {
				dataSet.setCheckingGetterDataIndex(true);
			}
		}

		String endElement = "</Rows>";
		writeString(writer, endElement, --level);
	}

	void writeRow(
		Writer writer,
		DataSet dataSet,
		int index,
		int saveType,
		int level)
		throws IOException {

		int rowType = dataSet.getRowType(index);

		// skip rows that the save type does not include
		switch (saveType) {
		case DataSet.SAVE_TYPE_ALL:
			break;
		// NORMAL writes every row except deleted ones.
		case DataSet.SAVE_TYPE_NORMAL:
			if (rowType == DataSet.ROW_TYPE_DELETED) {
				return;
			}
			break;
		case DataSet.SAVE_TYPE_UPDATED:
			// UPDATED skips unchanged and deleted rows.
			if (rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_DELETED) {
				return;
			}
			break;
		case DataSet.SAVE_TYPE_DELETED:
			// DELETED skips unchanged, inserted and updated rows.
			if (rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_INSERTED || rowType == DataSet.ROW_TYPE_UPDATED) {
				return;
			}
			break;
		case DataSet.SAVE_TYPE_CHANGED:
			// CHANGED skips only unchanged rows. A save type not listed in this switch filters
			// nothing.
			if (rowType == DataSet.ROW_TYPE_NORMAL) {
				return;
			}
			break;
		}

		// Under NORMAL the Row tag never carries a type attribute. Other save types mark inserted,
		// updated and deleted rows and leave the rest plain.
		if (saveType == DataSet.SAVE_TYPE_NORMAL) {
			String beginElement = "<Row>";
			writeString(writer, beginElement, level++);
		}
		else if (rowType == DataSet.ROW_TYPE_INSERTED) {
			String beginElement = "<Row type=\"insert\">";
			writeString(writer, beginElement, level++);
		}
		else if (rowType == DataSet.ROW_TYPE_UPDATED) {
			String beginElement = "<Row type=\"update\">";
			writeString(writer, beginElement, level++);
		}
		else if (rowType == DataSet.ROW_TYPE_DELETED) {
			String beginElement = "<Row type=\"delete\">";
			writeString(writer, beginElement, level++);
		}
		else {
			String beginElement = "<Row>";
			writeString(writer, beginElement, level++);			
		}

		int columnCount = dataSet.getColumnCount();
		for (int column = 0; column < columnCount; column++) {
			ColumnHeader columnHeader = dataSet.getColumn(column);

			// Constant columns are already written once in ColumnInfo, so rows leave them out.
			if (columnHeader.isConstant()) {
				continue;
			}

			String id = columnHeader.getName();
			int dataType = columnHeader.getDataType();

			// 13: file column, its content is loaded and written as binary
			if (dataType == 13 || DataTypes.isBinary(dataType)) {
				byte[] bytes = dataType == 13
					? getBinaryValueFromFile(dataSet, index, column) : getBinaryValue(dataSet, index, column);

				// A null value writes no Col element for that column, so a row can hold fewer Col
				// elements than there are non-constant columns.
				if (bytes == null) {
					continue;
				}
				else {
					String beginElement = new StringBuffer(128)
					.append("<Col id=\"").append(id)
					.append("\">").toString();

					String endElement = "</Col>";
					writeBinary(writer, bytes, beginElement, endElement, level);
				}
			}
			else {
				String value = dataType == 13
					? getStringValueFromFile(dataSet, index, column) : getStringValue(dataSet, index, column);
					
				if (value == null) {
					continue;
				}
				else {
					String element = "<Col id=\"" + id + "\">" + value + "</Col>";
					writeString(writer, element, level);
				}
			}
		}

		// An updated row also gets an OrgRow child holding its saved values under ALL, UPDATED and
		// CHANGED. The DELETED filter above never lets updated rows reach this point.
		if ((saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_UPDATED ||
			saveType == DataSet.SAVE_TYPE_CHANGED) && rowType == DataSet.ROW_TYPE_UPDATED) {
			writeSavedRow(writer, dataSet, index, level);
		}

		String endElement = "</Row>";
		writeString(writer, endElement, --level);
	}

	/**
	 * Mirrors the column loop of writeRow, but reads each cell's saved data through the getSaved
	 * helpers and wraps the result in OrgRow.
	 */
	void writeSavedRow(
		Writer writer,
		DataSet dataSet,
		int rowIndex,
		int level)
		throws IOException {

		String beginElement = "<OrgRow>";
		writeString(writer, beginElement, level++);

		int columnCount = dataSet.getColumnCount();
		for (int column = 0; column < columnCount; column++) {
			ColumnHeader columnHeader = dataSet.getColumn(column);

			if (columnHeader.isConstant()) {
				continue;
			}

			String id = columnHeader.getName();
			int dataType = columnHeader.getDataType();

			if (dataType == 13 || DataTypes.isBinary(dataType)) {
				byte[] bytes = dataType == 13
					? getSavedBinaryValueFromFile(dataSet, rowIndex, column) :
					getSavedBinaryValue(dataSet, rowIndex, column);

				if (bytes == null) {
					continue;
				}
				else {
					String beginElementInner =
						"<Col id=\"" + id + "\">";

					String endElementInner = "</Col>";
					writeBinary(writer, bytes, beginElementInner, endElementInner, level);
				}
			}
			else {
				String value = dataType == 13
					? getSavedStringValueFromFile(dataSet, rowIndex, column) :
					getSavedStringValue(dataSet, rowIndex, column);

				if (value == null) {
					continue;
				}
				else {
					String element = "<Col id=\"" + id + "\">" + value + "</Col>";
					writeString(writer, element, level);
				}
			}
		}

		String endElement = "</OrgRow>";
		writeString(writer, endElement, --level);
	}

	/**
	 * index counts removed rows, not live rows. Every removed row is written as type delete,
	 * whatever the save type, and its values come from the getRemoved helpers.
	 */
	void writeRemovedRow(
		Writer writer,
		DataSet dataSet,
		int index,
		int level)
		throws IOException {

		String beginElement = "<Row type=\"delete\">";
		writeString(writer, beginElement, level++);

		int columnCount = dataSet.getColumnCount();
		for (int column = 0; column < columnCount; column++) {
			ColumnHeader columnHeader = dataSet.getColumn(column);

			if (columnHeader.isConstant()) {
				continue;
			}

			String id = columnHeader.getName();
			int dataType = columnHeader.getDataType();

			if (dataType == 13 || DataTypes.isBinary(dataType)) {
				byte[] bytes = dataType == 13
					? getRemovedBinaryValueFromFile(dataSet, index, column)
					: getRemovedBinaryValue(dataSet, index, column);

				if (bytes == null) {
					continue;
				}
				else {
					String beginElementInner =
						"<Col id=\"" + id + "\">";

					String endElementInner = "</Col>";
					writeBinary(writer, bytes, beginElementInner, endElementInner, level);
				}
			}
			else {
				String value = dataType == 13
					? getRemovedStringValueFromFile(dataSet, index, column)
					: getRemovedStringValue(dataSet, index, column);

				if (value == null) {
					continue;
				}
				else {
					StringBuffer buffer = new StringBuffer(128);
					buffer.append("<Col id=\"").append(id).append("\">");
					buffer.append(value).append("</Col>");
					writeString(writer, buffer.toString(), level);
				}
			}
		}

		String endElement = "</Row>";
		writeString(writer, endElement, --level);
	}

	/**
	 * Applies the same boolean-to-1-or-0 and string-encoding rules as the other getStringValue
	 * overloads, but reads a live cell.
	 */
	String getStringValue(
		DataSet dataSet,
		int rowIndex,
		int columnIndex) {

		ColumnHeader columnHeader = dataSet.getColumn(columnIndex);
		int type = columnHeader.getDataType();

		if (type == 4) {
			return dataSet.getBoolean(rowIndex, columnIndex) ? "1" : "0";
		}
		else {
			String value = dataSet.getString(rowIndex, columnIndex);
			if (type == 2) {
				value = encode(value);
			}
			return value;
		}
	}

	byte[] getBinaryValue(
		DataSet dataSet,
		int rowIndex,
		int columnIndex) {

		return dataSet.getBlob(rowIndex, columnIndex);
	}

	String getStringValueFromFile(
		DataSet dataSet,
		int rowIndex,
		int columnIndex)
		throws IOException {
		// Returns file's path ("/path/file")
		String filepath = dataSet.getString(rowIndex, columnIndex);

		// loadFile returns null when the path is null or the file can't be resolved or read, and
		// the null then makes writeRow skip the column.
		byte[] bytes = loadFile(filepath);
		
		if (log.isDebugEnabled()) {
			try {
				// Concatenating bytes logs the array reference, not the file contents.
				log.debug("Loading data from file: filename=" + (filepath != null ? URLEncoder.encode(filepath, "UTF-8") : null)
					+ ", content=" + bytes);
			} catch (UnsupportedEncodingException e) {
				log.debug("getStringValueFromFile: "+e.getClass().getSimpleName());
			}
		}

		// new String(bytes) decodes with the platform default charset, and the text is then
		// XML-encoded like a string value.
		return bytes == null ? null : encode(new String(bytes));
	}

	byte[] getBinaryValueFromFile(
		DataSet dataSet,
		int rowIndex,
		int columnIndex)
		throws IOException {

		// The cell holds a file path. Its content, not the path, is returned as raw bytes for
		// base64 output.
		String filepath = dataSet.getString(rowIndex, columnIndex);
		byte[] bytes = loadFile(filepath);
		
		if (log.isDebugEnabled()) {
			try {
				log.debug("Loading data from file: filename=" + (filepath != null ? URLEncoder.encode(filepath, "UTF-8") : null) + ", content=" + bytes);
			} catch (UnsupportedEncodingException e) {
				log.debug("getBinaryValueFromFile: "+e.getClass().getSimpleName());
			}
		}

		return bytes;
	}

	/**
	 * Same rules as getStringValue, applied to the row's saved data used for OrgRow.
	 */
	String getSavedStringValue(
		DataSet dataSet,
		int rowIndex,
		int columnIndex) {

		ColumnHeader columnHeader = dataSet.getColumn(columnIndex);
		int type = columnHeader.getDataType();

		if (type == 4) {
			return dataSet.getSavedBooleanData(rowIndex, columnIndex) ? "1" : "0";
		}
		else {
			String value = dataSet.getSavedStringData(rowIndex, columnIndex);
			if (type == 2) {
				value = encode(value);
			}
			return value;
		}
	}

	byte[] getSavedBinaryValue(
		DataSet dataSet,
		int rowIndex,
		int columnIndex) {

		// Saved blob for an OrgRow column; null makes writeSavedRow skip the column.
		return dataSet.getSavedBlobData(rowIndex, columnIndex);
	}

	String getSavedStringValueFromFile(
		DataSet dataSet,
		int rowIndex,
		int columnIndex)
		throws IOException {

		// The path comes from the saved data, so the file loaded is the one the row referred to
		// before its update.
		String filepath = dataSet.getSavedStringData(rowIndex, columnIndex);
		byte[] bytes = loadFile(filepath);

		if (log.isDebugEnabled()) {
			try {
				log.debug("Loading saved data from file: filename=" + (filepath != null ? URLEncoder.encode(filepath, "UTF-8") : null) + ", content=" + bytes);
			} catch (UnsupportedEncodingException e) {
				log.debug("SavedStringValueFromFile: "+e.getClass().getSimpleName());
			}
		}

		return bytes == null ? null : encode(new String(bytes));
	}

	byte[] getSavedBinaryValueFromFile(
		DataSet dataSet,
		int rowIndex,
		int columnIndex)
		throws IOException {

		// Binary counterpart of getSavedStringValueFromFile, returning the file bytes unencoded.
		String filepath = dataSet.getSavedStringData(rowIndex, columnIndex);
		byte[] bytes = loadFile(filepath);
		
		if (log.isDebugEnabled()) {
			try {
				log.debug("Loading saved data from file: filename=" + (filepath != null ? URLEncoder.encode(filepath, "UTF-8") : null) + ", content=" + bytes);
			} catch (UnsupportedEncodingException e) {
				log.debug("getSavedBinaryValueFromFile: "+e.getClass().getSimpleName());
			}
		}

		return bytes;
	}

	/**
	 * Same rules as getStringValue, applied to a removed row by its index among removed rows.
	 */
	String getRemovedStringValue(
		DataSet dataSet,
		int rowIndex,
		int columnIndex) {

		ColumnHeader columnHeader = dataSet.getColumn(columnIndex);
		int type = columnHeader.getDataType();

		if (type == 4) {
			return dataSet.getRemovedBooleanData(rowIndex, columnIndex) ? "1" : "0";
		}
		else {
			String value = dataSet.getRemovedStringData(rowIndex, columnIndex);
			if (type == 2) {
				value = encode(value);
			}
			return value;
		}
	}

	byte[] getRemovedBinaryValue(
		DataSet dataSet,
		int rowIndex,
		int columnIndex) {
	
		// Removed blob for a deleted row's column; null makes writeRemovedRow skip the column.
		return dataSet.getRemovedBlobData(rowIndex, columnIndex);
	}

	String getRemovedStringValueFromFile(
		DataSet dataSet,
		int rowIndex,
		int columnIndex)
		throws IOException {

		// The path is read from the removed row's data, then loaded and encoded like live file
		// columns.
		String filepath = dataSet.getRemovedStringData(rowIndex, columnIndex);
		byte[] bytes = loadFile(filepath);
		
		if (log.isDebugEnabled()) {
			try {
				log.debug("Loading removed data from file: filename=" + (filepath != null ? URLEncoder.encode(filepath, "UTF-8") : null) + ", content=" + bytes);
			} catch (UnsupportedEncodingException e) {
				log.debug("getRemovedStringValueFromFile: "+e.getClass().getSimpleName());
			}
		}

		return bytes == null ? null : encode(new String(bytes));
	}

	byte[] getRemovedBinaryValueFromFile(
		DataSet dataSet,
		int rowIndex,
		int columnIndex)
		throws IOException {

		// Binary counterpart of getRemovedStringValueFromFile, returning the file bytes as they
		// are.
		String filepath = dataSet.getRemovedStringData(rowIndex, columnIndex);
		byte[] bytes = loadFile(filepath);
		
		if (log.isDebugEnabled()) {
			try {
				log.debug("Loading removed data from file: filename=" + (filepath != null ? URLEncoder.encode(filepath, "UTF-8") : null) + ", content=" + bytes);
			} catch (UnsupportedEncodingException e) {
				log.debug("getRemovedBinaryValueFromFile: "+e.getClass().getSimpleName());
			}
		}

		return bytes;
	}

	void writeString(
		Writer writer,
		String line,
		int level)
		throws IOException {

		// The xml encoder is fetched on each call and applied to the whole line, tags included.
		// Tabs and the line separator are written directly.
		PlatformUtils.PlatformEncoder encoder = PlatformUtils.getPlatformEncoder("xml");
		if (level == 0) {
			encoder.encodeTo(writer, line);
			writer.write(NL);
		}
		else if (level < TABS.length) {
			writer.write(TABS[level]);
			encoder.encodeTo(writer, line);
			writer.write(NL);
		}
		else {
			// Past the end of the table, one tab is written per level; for example, level 7 writes
			// seven tabs.
			for (int i=0; i < level; i++) {
				writer.write(TABS[1]);
			}
			encoder.encodeTo(writer, line);
			writer.write(NL);
		}
	}

	void writeBinary(
		Writer writer,
		byte[] bytes,
		String start,
		String end,
		int level)
		throws IOException {

		// Writes the start string, the base64 form of bytes and the end string on one indented
		// line, then the line separator. The indentation rules are the same as in writeString.
		PlatformUtils.PlatformEncoder encoder = PlatformUtils.getPlatformEncoder("xml");
		if (level == 0) {
			encoder.encodeTo(writer, start);
			encoder.encodeTo(writer, Base64.encodeBytes(bytes, 8));
			encoder.encodeTo(writer, end);
			writer.write(NL);
		}
		else if (level < TABS.length) {
			writer.write(TABS[level]);
			encoder.encodeTo(writer, start);
			encoder.encodeTo(writer, Base64.encodeBytes(bytes, 8));
			encoder.encodeTo(writer, end);
			writer.write(NL);
		}
		else {
			for (int i=0; i < level; i++) {
				writer.write(TABS[1]);
			}
			encoder.encodeTo(writer, start);
			encoder.encodeTo(writer, Base64.encodeBytes(bytes, 8));
			encoder.encodeTo(writer, end);
			writer.write(NL);
		}
	}

	/**
	 * Type 4 is written under the name DataTypes gives for 3, 5 under 8's, 7 under 6's and 13
	 * under 12's. Every other code maps to its own name.
	 */
	String getDataType(
		int type) {

		// some types are written under another type name
		if (type == 4) {
			return DataTypes.toStringType(3);
		}
		else if (type == 5) {
			return DataTypes.toStringType(8);
		}
		else if (type == 7) {
			return DataTypes.toStringType(6);
		}
		else if (type == 13) {
			return DataTypes.toStringType(12);
		}
		else {
			return DataTypes.toStringType(type);
		}
	}
	
	/**
	 * Only string-typed (2) values and text loaded from files pass through here.
	 */
	String encode(String value) {
		return codec.encode(value);
	}
	
	private byte[] loadFile(String filepath)
		throws IOException {
		if (filepath == null) {
			return null;
		}

		File file = null;
		// A path with no handler, no resolvable file or an unreadable file yields null rather than
		// an exception, so that column is left out of the output.
		PlatformUtils.PlatformFileHandler handler = PlatformUtils.getPlatformFileHandler(filepath);
		if (handler != null) {
			file = handler.toFile();
		}
		if (file == null || !file.canRead()) {
			return null;
		}

		FileInputStream fis = new FileInputStream(file);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The buffer is the instance's shared field, so loadFile calls on one instance all read
		// through the same array.
		byte[] buffer = getBuffer();
		try {
			int read = -1;
			// Each read copies at most 4096 bytes until the end of the stream. For example, a
			// 10000-byte file typically takes three reads: 4096, 4096 and 1808.
			while ((read = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, read);
			}
			baos.close();

			return baos.toByteArray();
		}
		finally {
			// The input stream is closed in finally, whether the reads succeed or throw.
			fis.close();
		}
	}

	/**
	 * Allocates BUFFER_SIZE bytes on first call only; later calls return the same array.
	 */
	private byte[] getBuffer() {
		if (buffer == null) {
			buffer = new byte[PlatformXmlDataSerializer.BUFFER_SIZE];
		}
		return buffer;
	}
}
