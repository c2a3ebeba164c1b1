/*
 * Serializes variables and data sets as XML text through a Writer: a Root element, then a
 * Parameters section and Dataset sections with column info and rows, with binary values written as
 * base64. Callers set the charset before setOutputStream, because the writer is built there, then
 * call writeHead, then any number of writeVariable and writeDataSet calls, and finally writeTail.
 * Two fields carry state between calls: data remembers the last part written, and depth tracks
 * indentation. Each write uses them to close the previous section before opening its own, and
 * writeTail closes whatever is still open. Row values can come from current, saved or removed row
 * data, or from files named by the row data.
 */
package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.ConstantColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.DataTypes;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.tx.DataTypeChanger;
import com.talrifen.java.xapi.tx.PartDataSerializer;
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

/*
 * 데이터를 PlatformXML 형식으로 출력하는 데이터 직렬화기다.
 */
public class PlatformXmlPartDataSerializer implements PartDataSerializer {

	private Log log = LogFactory.getLog(PlatformXmlPartDataSerializer.class);

	private static final boolean NULL_IS_SINGLE_TAG = true;

	/**
	 * Default for nullToEmpty when the platform property is not set, so null row values are
	 * normally left out of the output.
	 */
	private static final boolean WRITE_NULL_VALUE = false;

	/**
	 * Appended after every written tag and every buffered column header.
	 */
	private static final String NL = System.getProperty("line.separator");
	/**
	 * Precomputed indents for depths 0 to 5; writeString, writeBinary and writeDepth fall back to
	 * repeating TABS[1] for deeper levels.
	 */
	private static final String[] TABS = new String[] { "", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t" };
	/**
	 * Written as the namespace of the Root element by writeHead, together with VERSION as its ver
	 * attribute.
	 */
	private static final String XML_NS = "http://www.talrifen.com/platform/dataset";

	private static final String VERSION = "5000";
	/**
	 * Size of the read buffer that loadFile uses to copy file contents into memory.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Both codecs are applied in sequence by encode, platformCodec first and xmlCodec on its
	 * result.
	 */
	private PlatformCodec platformCodec = new PlatformCodec();
	private XmlCodec xmlCodec = new XmlCodec();

	/**
	 * Allocated lazily by getBuffer and then reused by every loadFile call on this instance.
	 */
	private byte[] buffer;
	/**
	 * Read both when the writer is built and when the XML declaration is written, so it must be
	 * set before setOutputStream to affect both.
	 */
	private String charset;
	private DataTypeChanger dataTypeChanger;
	private Writer out;

	/**
	 * Current indentation level, which also mirrors how many elements are open: writeHead leaves
	 * it at 0, and each open section raises it by one.
	 */
	private int depth;
	/**
	 * Last Variable or DataSet written, or null before any; writeVariable, writeDataSet and
	 * writeTail use its type to decide which closing tags to emit.
	 */
	private Object data;

	/* null 값을 빈 태그로 출력할지 여부 (true : 출력) */
	private boolean nullToEmpty = PlatformGlobals.getBooleanProperty("platform.tx.DataSerializer.nullchar.toempty", WRITE_NULL_VALUE);

	public void setProperty(String key, Object value) {
	}

	/*
	 * 인코딩 셋 지정 함수
	 */
	public void setCharset(String charset) {
		// Has no effect on a writer that already exists; the declaration in writeHead still uses
		// this value.
		this.charset = charset;
	}

	/*
	 * 데이터 타입 변경기 지정 함수
	 */
	public void setDataTypeChanger(DataTypeChanger dataTypeChanger) {
		this.dataTypeChanger = dataTypeChanger;
	}

	/*
	 * 출력 스트림 설정
	 */
	public void setOutputStream(OutputStream out) throws PlatformException {
		// Without a charset the writer uses the platform default encoding; an unknown charset name
		// is logged and rethrown as a PlatformException.
		try {
			if (charset == null) {
				this.out = new OutputStreamWriter(out);
			} else {
				this.out = new OutputStreamWriter(out, charset);
			}
		} catch (UnsupportedEncodingException e) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
			}
			throw new PlatformException(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
		}
	}

	/*
	 * 출력 스트림 설정
	 */
	public void setWriter(Writer out) throws PlatformException {
		// The writer keeps its own encoding, while writeHead declares the charset field, so the
		// two are set independently.
		this.out = out;
	}

	/*
	 * Xml 데이터 헤더 부분 작성
	 */
	public void writeHead() throws PlatformException {
		// Writes at the current depth, normally 0, leaving Root open for writeTail to close.
		try {
			if (charset == null) {
				writeString(out, "<?xml version=\"1.0\"?>", depth);
			} else {
				writeString(out, "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>", depth);
			}
			writeString(out, "<Root xmlns=\"" + XML_NS + "\" ver=\"" + VERSION + "\">", depth);
		} catch (IOException e) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
			}
			throw new PlatformException(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
		}
	}

	/*
	 * Xml 데이터 tail 부분 작성
	 */
	public void writeTail() throws PlatformException {
		try {
			// Undoes the nesting left open by the last part: Parameters, two levels deep, or Rows
			// inside Dataset, three levels deep, bringing depth back to 0 for the closing Root.
			// For example, after a data set depth is 3, and it becomes 2 for Rows, 1 for Dataset
			// and 0 for Root.
			if (data instanceof Variable) {
				depth--;
				writeString(out, "</Parameters>", depth);
				depth--;
			} else if (data instanceof DataSet) {
				depth--;
				writeString(out, "</Rows>", depth);
				depth--;
				writeString(out, "</Dataset>", depth);
				depth--;
			}
			writeString(out, "</Root>", depth);
			// Flushes so the complete document reaches the underlying stream even if the caller
			// never flushes.
			out.flush();
		} catch (IOException e) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
			}
			throw new PlatformException(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
		}
	}

	/*
	 * 변수 데이터 작성 함수
	 */
	public void writeVariable(Variable variable) throws PlatformException {
		try {
			// Opens Parameters only when nothing has been written yet, at depth 1, so parameters
			// sit at depth 2.
			if (data == null) {
				depth++;
				writeString(out, "<Parameters>", depth);
				depth++;
			}

			if (DataTypes.isBinary(variable.getType())) {
				writeBinaryVariable(variable);
			} else {
				writeStringVariable(variable);
			}

			// Each variable is flushed as soon as it is written.
			out.flush();
			data = variable;
		} catch (IOException e) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
			}
			throw new PlatformException(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
		}
	}

	/*
	 * 데이터 셋 작성
	 */
	public void writeDataSet(DataSet ds) throws PlatformException {
		try {
			String name = ds.getName();
			String alias = ds.getAlias();

			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace("Writing DataSet: name=" + name + ", alias=" + alias + ", columnCount=" + ds.getColumnCount() + ", rowCount=" + ds.getRowCount() + ", removedRowCount=" + ds.getRemovedRowCount()));
			}

			// Writing the same data set object twice in a row appends its rows to the Rows element
			// that is still open, without new Dataset or ColumnInfo headers.
			if (data == ds) {
				int[] dataTypes = getTargetDataTypes(ds, dataTypeChanger);
				writeRowData(ds, dataTypes);
			} else {
				// Closes the previous section before opening the new Dataset. In each branch the
				// Dataset tag ends up at depth 1: after parameters depth drops from 2 to 1; after
				// a data set it drops from 3 to 1; on a first write it rises from 0 to 1.
				if (data instanceof Variable) {
					depth--;
					writeString(out, "</Parameters>", depth);
				} else if (data instanceof DataSet) {
					depth--;
					writeString(out, "</Rows>", depth);
					depth--;
					writeString(out, "</Dataset>", depth);
				} else {
					depth++;
				}

				// The id attribute takes the alias, not the name.
				writeString(out, "<Dataset id=\"" + alias + "\">", depth);
				depth++;

				// Target types are computed once and shared by the headers and the rows, so the
				// column declarations match the row encoding.
				int[] dataTypes = getTargetDataTypes(ds, dataTypeChanger);
				writeColumns(ds, dataTypes);

				writeString(out, "<Rows>", depth);
				depth++;

				writeRowData(ds, dataTypes);
			}

			out.flush();
			data = ds;
		} catch (IOException e) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
			}
			throw new PlatformException(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), e);
		}
	}

	/*
	 * 문자열 변수 태그 등록
	 */
	private void writeStringVariable(Variable variable) throws IOException {
		String name = variable.getName();
		String type = getDataType(variable.getType());
		String value = getStringValue(variable);
		// Sizes the buffer for the value plus room for the tag text.
		int length = (value == null) ? 0 : value.length();

		StringBuffer buffer = new StringBuffer(length + 64);
		buffer.append("<Parameter id=\"").append(name);
		buffer.append("\" type=\"").append(type);
		// A null value becomes a self-closing Parameter tag with no content.
		if (value == null) {
			buffer.append("\"/>");
		} else {
			buffer.append("\">").append(value);
			buffer.append("</Parameter>");
		}

		writeString(out, buffer.toString(), depth);
	}

	/*
	 * 바이너리 변수 태그 등록
	 */
	private void writeBinaryVariable(Variable variable) throws IOException {
		String name = variable.getName();
		String type = getDataType(variable.getType());
		byte[] value = getBinaryValue(variable);

		if (value == null) {
			StringBuffer buffer = new StringBuffer(64);
			buffer.append("<Parameter id=\"").append(name);
			buffer.append("\" type=\"").append(type);
			buffer.append("\"/>");
			writeString(out, buffer.toString(), depth);
		} else {
			// The encrypt attribute marks the content as base64; writeBinary emits prefix, encoded
			// bytes and suffix on one line.
			String prefix = "<Parameter id=\"" + name + "\" type=\"" + type + "\" encrypt=\"" + "base64" + "\">";
			String suffix = "</Parameter>";
			writeBinary(out, value, prefix, suffix, depth);
		}
	}

	/*
	 * 문자열 변수를 문자열에 대입
	 * 데이터형에 따라 변경 및 인코딩 적용
	 */
	private String getStringValue(Variable variable) {
		int dataType = variable.getType();
		// A type 4 variable is read with getBoolean and written as 1 or 0, so it never yields
		// null.
		if (dataType == 4) {
			return (variable.getBoolean()) ? "1" : "0";
		}

		String value = variable.getString();
		if (value == null) {
			return value;
		}

		// Only type 2 strings go through the codec pair in encode; other types are written as
		// getString returns them.
		if (dataType == 2) {
			return encode(value);
		}

		return value;
	}

	/* 바이너리 변수를 바이트 배열에 대입 */
	private byte[] getBinaryValue(Variable variable) {
		return variable.getBlob();
	}

	/*
	 * 데이터 셋 컬럼 태그 등록
	 */
	private void writeColumns(DataSet ds, int[] dataTypes) throws IOException {
		// Writes ColumnInfo at the current depth and raises it by one, so the buffered headers are
		// indented one level deeper.
		writeString(out, "<ColumnInfo>", depth++);

		// 컬럼 헤더 버퍼 준비
		int count = ds.getColumnCount();
		StringBuffer defaultBuffer = new StringBuffer();
		StringBuffer constantBuffer = new StringBuffer();


		// Headers are first gathered into two buffers so that all constant columns are written
		// before all default columns, whatever their order in the data set. For example, columns A
		// (default) and B (constant) come out as B's ConstColumn line and then A's Column line.
		PlatformUtils.PlatformEncoder encoder = PlatformUtils.getPlatformEncoder("xml");

		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			int dataType = dataTypes[i];

			if (header.getType() == 0) {
				writeDefaultColumnHeader(defaultBuffer, header, dataType);
			} else if (header.getType() == 1) {
				writeConstantColumnHeader(constantBuffer, ds, header, dataType);
			} else {
				// Any header type other than 0 or 1 aborts the data set; writeDataSet turns this
				// IOException into a PlatformException.
				throw new IOException("Invalid column type: " + header.getType());
			}
		}

		// 상수 컬럼 헤더를 출력함
		if (constantBuffer.length() > 0) {
			// Each buffer is passed to the encoder as one string, with the indents and line
			// separators already inside it.
			encoder.encodeTo(out, constantBuffer.toString());
		}

		// 디폴트 컬럼 헤더를 출력함
		if (defaultBuffer.length() > 0) {
			encoder.encodeTo(out, defaultBuffer.toString());
		}

		writeString(out, "</ColumnInfo>", --depth);
	}

	/* 기본 컬럼 헤더를 작성함 */
	private void writeDefaultColumnHeader(StringBuffer buffer, ColumnHeader header, int dataType) throws IOException {
		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();

		// Indentation comes from the depth set by writeColumns, since these lines are buffered
		// rather than written through writeString.
		writeDepth(buffer, depth);
		buffer.append("<Column id=\"").append(name);
		buffer.append("\" type=\"").append(dataTypeStr);
		buffer.append("\" size=\"").append(dataSize);

		// Columns whose target type is 13 or binary are declared with base64, matching how
		// writeRow writes their values.
		if (dataType == 13 || DataTypes.isBinary(dataType)) {
			buffer.append("\" encrypt=\"").append("base64");
		}

		buffer.append("\"/>");
		buffer.append(NL);
	}

	/* 상수 컬럼 헤더를 작성함 */
	private void writeConstantColumnHeader(StringBuffer buffer, DataSet ds, ColumnHeader header, int dataType) throws IOException {
		// The branch follows the target type, while the value itself is read through the header.
		if (DataTypes.isBinary(dataType)) {
			writeBinaryColumnHeader(buffer, ds, (ConstantColumnHeader) header, dataType);
		} else {
			writeStringColumnHeader(buffer, ds, (ConstantColumnHeader) header, dataType);
		}
	}

	/* 문자열 상수 컬럼 헤더를 작성함 */
	private void writeStringColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType) throws IOException {
		// A target type of 13 is declared as type 2 in the constant header.
		if (dataType == 13) {
			dataType = 2;
		}

		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();
		// The value is computed from the header's own data type, not the target type passed in.
		String value = getStringValue(ds, header);

		writeDepth(buffer, depth);
		buffer.append("<ConstColumn id=\"").append(name);
		buffer.append("\" type=\"").append(dataTypeStr);
		buffer.append("\" size=\"").append(dataSize);

		// A null value leaves out the value attribute, so the tag declares only id, type and size.
		if (value != null) {
			buffer.append("\" value=\"").append(value);
		}

		buffer.append("\"/>");
		buffer.append(NL);
	}

	/* base64가 적용된 바이너리 컬럼 헤더를 작성함 */
	private void writeBinaryColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType) throws IOException {
		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();
		byte[] value = getBinaryValue(ds, header);

		writeDepth(buffer, depth);

		// A null blob gives a plain ConstColumn without encrypt or value attributes; otherwise the
		// base64 text goes into the value attribute.
		if (value == null) {
			buffer.append("<ConstColumn id=\"").append(name);
			buffer.append("\" type=\"").append(dataTypeStr);
			buffer.append("\" size=\"").append(dataSize);
			buffer.append("\"/>");
		} else {
			buffer.append("<ConstColumn id=\"").append(name).append("\" type=\"").append(dataTypeStr).append("\" size=\"").append(dataSize).append("\" encrypt=\"").append("base64").append("\" value=\"");
			String encoded = Base64.encodeBytes(value, 8);
			buffer.append(encoded);
			buffer.append("\"></ConstColumn>");
		}

		buffer.append(NL);
	}

	/* 데이터 타입에 따라 변환 및 인코딩이 적용된 상수 컬럼 문자열을 만든다 */
	private String getStringValue(DataSet ds, ConstantColumnHeader header) {
		int dataType = header.getDataType();
		// Mirrors getStringValue(Variable) for constant columns: type 4 becomes 1 or 0, null stays
		// null, and type 2 is encoded.
		if (dataType == 4) {
			return (header.getBooleanValue(ds)) ? "1" : "0";
		}

		String value = header.getStringValue(ds);
		if (value == null) {
			return value;
		}

		if (dataType == 2) {
			return encode(value);
		}

		return value;
	}

	/* 상수 컬럼의 바이너리 데이터를 얻는다 */
	private byte[] getBinaryValue(DataSet ds, ConstantColumnHeader header) {
		return header.getBlobValue(ds);
	}

	/*
	 * 데이터 로우 작성
	 */
	private void writeRowData(DataSet ds, int[] dataTypes) throws IOException {
		int saveType = ds.getSaveType();
		// A data set without a save type is written with the default save type.
		if (saveType == DataSet.SAVE_TYPE_NONE) {
			saveType = DataSet.DEFAULT_SAVE_TYPE;
		}

		int count = ds.getRowCount();
		if (log.isDebugEnabled()) {
			log.debug(StringUtils.normalizeSpace("Writing rows: count=" + count));
		}

		// The data set's getter index checking is switched off while rows are read and switched
		// back on in finally, so it is restored even when writing fails.
		boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex();
		if (isCheckingGetterDataIndex) {
			ds.setCheckingGetterDataIndex(false);
		}
		try {
			for (int i = 0; i < count; i++) {
				writeRow(ds, dataTypes, i, saveType);
			}

			// Rows already removed from the data set are written only for the ALL, DELETED and
			// CHANGED save types, each as a delete row after the live rows.
			if (saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_DELETED || saveType == DataSet.SAVE_TYPE_CHANGED) {
				int removedCount = ds.getRemovedRowCount();
				if (log.isDebugEnabled()) {
					log.debug(StringUtils.normalizeSpace("Writing removed rows: removedCount=" + removedCount));
				}

				for (int i = 0; i < removedCount; i++) {
					writeRemovedRow(ds, dataTypes, i);
				}
			}
		} finally {
			if (isCheckingGetterDataIndex) {
				ds.setCheckingGetterDataIndex(true);
			}
		}
	}

	/*
	 * 로우 작성
	 */
	private void writeRow(DataSet ds, int[] dataTypes, int row, int saveType) throws IOException {
		int rowType = ds.getRowType(row);

		// 저장 타입에 해당하지 않는 로우는 건너뜀
		if (saveType != DataSet.SAVE_TYPE_ALL) {
			if (saveType == DataSet.SAVE_TYPE_NORMAL) {
				if (rowType == DataSet.ROW_TYPE_DELETED) {
					return;
				}
			} else if (saveType == DataSet.SAVE_TYPE_UPDATED) {
				if (rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_DELETED) {
					return;
				}
			} else if (saveType == DataSet.SAVE_TYPE_DELETED) {
				if (rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_INSERTED || rowType == DataSet.ROW_TYPE_UPDATED) {
					return;
				}
			} else if (saveType == DataSet.SAVE_TYPE_CHANGED) {
				if (rowType == DataSet.ROW_TYPE_NORMAL) {
					return;
				}
			}
		}

		// With the NORMAL save type every row is written without a type attribute; otherwise the
		// row type picks insert, update or delete.
		if (saveType == DataSet.SAVE_TYPE_NORMAL) {
			writeString(out, "<Row>", depth++);
		} else if (rowType == DataSet.ROW_TYPE_INSERTED) {
			writeString(out, "<Row type=\"insert\">", depth++);
		} else if (rowType == DataSet.ROW_TYPE_UPDATED) {
			writeString(out, "<Row type=\"update\">", depth++);
		} else if (rowType == DataSet.ROW_TYPE_DELETED) {
			writeString(out, "<Row type=\"delete\">", depth++);
		} else {
			writeString(out, "<Row>", depth++);
		}

		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			// Constant columns are skipped here because their value is already written once in
			// ColumnInfo.
			if (!header.isConstant()) {
				String name = header.getName();
				int sourceDataType = header.getDataType();
				int dataType = dataTypes[i];

				// A target type of 13 or binary writes bytes as base64. When the source type is 13
				// the cell holds a file name and the bytes come from that file; otherwise they
				// come from the cell's blob.
				if (dataType == 13 || DataTypes.isBinary(dataType)) {
					byte[] value = (sourceDataType == 13) ? getBinaryValueFromFile(ds, row, i, dataType) : getBinaryValue(ds, row, i);
					if (value == null) {
						// Null values are dropped entirely unless nullToEmpty is set, in which
						// case an empty Col tag is written.
						if (nullToEmpty) {
							writeString(out, "<Col id=\"" + name + "\"/>", depth);
						}
					} else {
						String prefix = "<Col id=\"" + name + "\">";
						String suffix = "</Col>";
						writeBinary(out, value, prefix, suffix, depth);
					}
				} else {
					// With source type 13 the text comes from the named file only when the target
					// type is 2. With any other target getStringValueFromFile returns null, so the
					// column is left out or written empty.
					String value = (sourceDataType == 13) ? getStringValueFromFile(ds, row, i, dataType) : getStringValue(ds, row, i);
					if (value == null) {
						if (nullToEmpty) {
							writeString(out, "<Col id=\"" + name + "\"/>", depth);
						}
					} else {
						writeString(out, "<Col id=\"" + name + "\">" + value + "</Col>", depth);
					}
				}
			}
		}

		// Original values are added inside the row only for updated rows, and only under save
		// types ALL, UPDATED or CHANGED.
		if ((saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_UPDATED || saveType == DataSet.SAVE_TYPE_CHANGED) && (rowType == DataSet.ROW_TYPE_UPDATED)) {
			writeSavedRow(ds, dataTypes, row);
		}

		writeString(out, "</Row>", --depth);
	}

	/*
	 * Original 컬럼 데이터 작성
	 */
	private void writeSavedRow(DataSet ds, int[] dataTypes, int row) throws IOException {
		// Uses the same column loop as writeRow but reads saved values, and wraps them in OrgRow
		// one level deeper inside the current Row.
		writeString(out, "<OrgRow>", depth++);

		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (!header.isConstant()) {
				String name = header.getName();
				int sourceDataType = header.getDataType();
				int dataType = dataTypes[i];

				if (dataType == 13 || DataTypes.isBinary(dataType)) {
					byte[] value = (sourceDataType == 13) ? getSavedBinaryValueFromFile(ds, row, i, dataType) : getSavedBinaryValue(ds, row, i);
					if (value == null) {
						if (nullToEmpty) {
							writeString(out, "<Col id=\"" + name + "\"/>", depth);
						}
					} else {
						String prefix = "<Col id=\"" + name + "\">";
						String suffix = "</Col>";
						writeBinary(out, value, prefix, suffix, depth);
					}
				} else {
					String value = (sourceDataType == 13) ? getSavedStringValueFromFile(ds, row, i, dataType) : getSavedStringValue(ds, row, i);
					if (value == null) {
						if (nullToEmpty) {
							writeString(out, "<Col id=\"" + name + "\"/>", depth);
						}
					} else {
						writeString(out, "<Col id=\"" + name + "\">" + value + "</Col>", depth);
					}
				}
			}
		}

		writeString(out, "</OrgRow>", --depth);
	}

	/*
	 * Remove 로우 데이터 작성
	 */
	private void writeRemovedRow(DataSet ds, int[] dataTypes, int row) throws IOException {
		// Removed rows are always typed as delete and read through the removed-data getters with
		// indices from 0 to getRemovedRowCount minus 1.
		writeString(out, "<Row type=\"delete\">", depth++);

		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (!header.isConstant()) {
				String name = header.getName();
				int sourceDataType = header.getDataType();
				int dataType = dataTypes[i];

				if (dataType == 13 || DataTypes.isBinary(dataType)) {
					byte[] value = (sourceDataType == 13) ? getRemovedBinaryValueFromFile(ds, row, i, dataType) : getRemovedBinaryValue(ds, row, i);
					if (value == null) {
						if (nullToEmpty) {
							writeString(out, "<Col id=\"" + name + "\"/>", depth);
						}
					} else {
						String prefix = "<Col id=\"" + name + "\">";
						String suffix = "</Col>";
						writeBinary(out, value, prefix, suffix, depth);
					}
				} else {
					String value = (sourceDataType == 13) ? getRemovedStringValueFromFile(ds, row, i, dataType) : getRemovedStringValue(ds, row, i);
					if (value == null) {
						if (nullToEmpty) {
							writeString(out, "<Col id=\"" + name + "\"/>", depth);
						}
					} else {
						writeString(out, "<Col id=\"" + name + "\">" + value + "</Col>", depth);
					}
				}
			}
		}

		writeString(out, "</Row>", --depth);
	}

	//
	// 일반 데이터 처리
	//

	/* 데이터셋 로우에 저장된 문자열 데이터를 반환한다 */
	private String getStringValue(DataSet ds, int row, int column) {
		// The type test uses the column's source type, so a type 2 column is encoded even when a
		// DataTypeChanger gives it another target type.
		int dataType = ds.getColumn(column).getDataType();
		if (dataType == 4) {
			return (ds.getBoolean(row, column)) ? "1" : "0";
		}

		// A null string passes through encode unchanged and leads the caller to omit the column.
		String value = ds.getString(row, column);

		if (dataType == 2) {
			value = encode(value);
		}

		return value;
	}

	/* 데이터셋 로우 데이터를 바이너리로 얻는다 */
	private byte[] getBinaryValue(DataSet ds, int row, int column) {
		return ds.getBlob(row, column);
	}

	/* 데이터셋 로우가 가리키는 파일 데이터를 문자열로 반환한다 */
	private String getStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if (dataType == 2) {
			String filename = ds.getString(row, column);
			// The cell holds a file name; a missing name or an unreadable file gives null rather
			// than an exception.
			byte[] content = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace("Loading data from file: filename=" + filename + ", content=" + content));
			}

			// File bytes are decoded with the platform default charset before encoding.
			return (content == null) ? null : encode(new String(content));
		}

		return null;
	}

	/* 데이터셋 로우가 가리키는 파일 데이터를 바이너리로 얻는다 */
	private byte[] getBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		// Only target types 12 and 13 read file contents as bytes; any other target type yields
		// null.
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

	//
	// Saved 데이터 처리
	//

	/* 데이터셋 로우의 저장 값을 문자열로 반환한다 */
	private String getSavedStringValue(DataSet ds, int row, int column) {
		// Same rules as getStringValue, applied to the saved values used by OrgRow.
		int dataType = ds.getColumn(column).getDataType();
		if (dataType == 4) {
			return (ds.getSavedBooleanData(row, column)) ? "1" : "0";
		}

		String value = ds.getSavedStringData(row, column);

		if (dataType == 2) {
			value = encode(value);
		}

		return value;
	}

	/* 데이터셋 로우의 저장 값을 바이너리로 얻는다 */
	private byte[] getSavedBinaryValue(DataSet ds, int row, int column) {
		return ds.getSavedBlobData(row, column);
	}

	/* 데이터셋 로우의 저장 값이 가리키는 파일 데이터를 문자열로 반환한다 */
	private String getSavedStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if (dataType == 2) {
			// The saved cell value is taken as the file name.
			String filename = ds.getSavedStringData(row, column);
			byte[] content = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace("Loading saved data from file: filename=" + filename + ", content=" + content));
			}

			return (content == null) ? null : encode(new String(content));
		}

		return null;
	}

	/* 데이터셋 로우의 저장 값이 가리키는 파일 데이터를 바이너리로 얻는다 */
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

	//
	// Removed 데이터 처리
	//

	/* 삭제 로우에 저장된 문자열 데이터를 반환한다 */
	private String getRemovedStringValue(DataSet ds, int row, int column) {
		// Same rules as getStringValue, applied to rows removed from the data set.
		int dataType = ds.getColumn(column).getDataType();
		if (dataType == 4) {
			return (ds.getRemovedBooleanData(row, column)) ? "1" : "0";
		}

		String value = ds.getRemovedStringData(row, column);
		if (dataType == 2) {
			value = encode(value);
		}

		return value;
	}

	/* 삭제 로우 데이터를 바이너리로 얻는다 */
	private byte[] getRemovedBinaryValue(DataSet ds, int row, int column) {
		return ds.getRemovedBlobData(row, column);
	}

	/* 삭제 로우가 가리키는 파일 데이터를 문자열로 반환한다 */
	private String getRemovedStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if (dataType == 2) {
			// The removed cell value is taken as the file name.
			String filename = ds.getRemovedStringData(row, column);
			byte[] content = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace("Loading removed data from file: filename=" + filename + ", content=" + content));
			}

			return (content == null) ? null : encode(new String(content));
		}

		return null;
	}

	/* 삭제 로우가 가리키는 파일 데이터를 바이너리로 얻는다 */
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

	//
	// 직렬화 유틸 메서드
	//

	/* 문자열 XML 태그 작성 */
	private void writeString(Writer out, String str, int depth) throws IOException {
		// Every written line goes through the xml encoder, indented by depth. For example, depth 3
		// uses TABS[3], while depth 7 writes TABS[1] seven times.
		PlatformUtils.PlatformEncoder encoder = PlatformUtils.getPlatformEncoder("xml");

		if (depth == 0) {
			encoder.encodeTo(out, str);
			out.write(NL);
		} else if (depth < TABS.length) {
			out.write(TABS[depth]);
			encoder.encodeTo(out, str);
			out.write(NL);
		} else {
			for (int i = 0; i < depth; i++) {
				out.write(TABS[1]);
			}
			encoder.encodeTo(out, str);
			out.write(NL);
		}
	}

	/* Base64 바이너리 XML 작성 */
	private void writeBinary(Writer out, byte[] buffer, String prefix, String suffix, int depth) throws IOException {
		// Writes prefix, base64 content and suffix on a single line, with the same indentation
		// rule as writeString.
		PlatformUtils.PlatformEncoder encoder = PlatformUtils.getPlatformEncoder("xml");

		if (depth == 0) {
			encoder.encodeTo(out, prefix);
			String encoded = Base64.encodeBytes(buffer, 8);
			encoder.encodeTo(out, encoded);
			encoder.encodeTo(out, suffix);
			out.write(NL);
		} else if (depth < TABS.length) {
			out.write(TABS[depth]);
			encoder.encodeTo(out, prefix);
			String encoded = Base64.encodeBytes(buffer, 8);
			encoder.encodeTo(out, encoded);
			encoder.encodeTo(out, suffix);
			out.write(NL);
		} else {
			for (int i = 0; i < depth; i++) {
				out.write(TABS[1]);
			}
			encoder.encodeTo(out, prefix);
			String encoded = Base64.encodeBytes(buffer, 8);
			encoder.encodeTo(out, encoded);
			encoder.encodeTo(out, suffix);
			out.write(NL);
		}
	}

	/* TAB 문자열로 들여 쓰기 Depth 적용 */
	protected void writeDepth(StringBuffer buffer, int depth) {
		// Same indentation rule as writeString, but it appends to a buffer, which the column
		// header builders need.
		if (depth != 0) {
			if (depth < TABS.length) {
				buffer.append(TABS[depth]);
			} else {
				for (int i = 0; i < depth; i++) {
					buffer.append(TABS[1]);
				}
			}
		}
	}

	//
	// 컬럼 데이터 타입 변경 및 XML 문자열 인코딩 처리
	//

	/* 데이터셋의 대상 컬럼 데이터 타입을 얻음 */
	private int[] getTargetDataTypes(DataSet ds, DataTypeChanger dataTypeChanger) {
		// Returns one type per column, indexed like the data set's columns. Without a changer each
		// column keeps its header type; with one, the type may be overridden based on the data set
		// alias and the column name.
		int count = ds.getColumnCount();
		int[] dataTypes = new int[count];

		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);

			if (dataTypeChanger == null) {
				dataTypes[i] = header.getDataType();
			} else {
				String dsName = ds.getAlias();
				String columnName = header.getName();
				int dataType = header.getDataType();

				dataTypes[i] = dataTypeChanger.getDataType(dsName, columnName, dataType);
			}
		}

		return dataTypes;
	}

	/* 데이터셋 컬럼의 문자열 타입 */
	private String getDataType(int dataType) {
		/* 출력용 데이터 타입으로 변환 */
		if (dataType == 4) {
			// Some types are written under another type's name: 4 as 3, 5 as 8, 7 as 6, and 13 as
			// 12; every other type keeps its own name.
			return DataTypes.toStringType(3);
		} else if (dataType == 5) {
			return DataTypes.toStringType(8);
		} else if (dataType == 7) {
			return DataTypes.toStringType(6);
		} else if (dataType == 13) {
			return DataTypes.toStringType(12);
		}

		return DataTypes.toStringType(dataType);
	}

	/* XML 인코딩 적용 */
	private String encode(String str) {
		// Null passes through unchanged so callers can treat it as a missing value.
		if (str == null) {
			return str;
		}
		return xmlCodec.encode(platformCodec.encode(str));
	}

	/* 파일 로드 유틸리티 */
	private byte[] loadFile(String filename) throws IOException {
		/* 파일명이 없으면 null을 반환함 */
		if (filename == null) {
			return null;
		}
		File file = null;
		// The file is found through the platform file handler; no handler, no file, or an
		// unreadable file all return null.
		PlatformUtils.PlatformFileHandler fileHandler = PlatformUtils.getPlatformFileHandler(filename);
		if (fileHandler != null)
			file = fileHandler.toFile();
		if (file == null || !file.canRead()) {
			return null;
		}

		// Reads the whole file into memory in chunks of BUFFER_SIZE, and closes the input stream
		// in finally even if a read fails.
		FileInputStream in = new FileInputStream(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] buffer = getBuffer();

		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Creates the read buffer on first use and returns the same array on every later call.
	 */
	private byte[] getBuffer() {
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE];
		}
		return buffer;
	}
}
