package com.talrifen.java.xapi.tx;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.data.VariableList;
import com.talrifen.java.xapi.data.util.TypeConverter;
import com.talrifen.java.xapi.util.PlatformGlobals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * PlatformData written and read back through DataSerializerFactory, for every content type.
 */
class DataSerializerFactoryTest {

	/** Column and variable types, and one value of each. */
	static final int[] TYPES = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	static final Object[] VALUES = { "a<b>&\"c\u00e9", 7, true, 1234567890123L, 1.5f, 2.25, new BigDecimal("12.34"),
			new GregorianCalendar(2024, 0, 2).getTime(), new GregorianCalendar(1970, 0, 1, 10, 20, 30).getTime(),
			new Date(1704167430123L), new byte[] { 1, 2, 3 } };

	/**
	 * Column types (0-13), then variable types (14-27): as written, and as each format reads them
	 * back (the type-code table: 4, 5, 6 and 7 come back as 3, 8, 7 and 7, 13 as 12; binary
	 * variables carry dates as datetime and a null as type 0).
	 */
	static final int[] SAME = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
	static final int[] TEXT_AS = { 0, 1, 2, 3, 3, 8, 7, 7, 8, 9, 10, 11, 12, 12, 0, 1, 2, 3, 3, 8, 7, 7, 8, 9, 10, 11, 12, 12 };
	static final int[] BINARY_AS = { 0, 1, 2, 3, 3, 8, 7, 7, 8, 9, 10, 11, 12, 12, 0, 0, 2, 3, 3, 8, 7, 7, 8, 11, 11, 11, 12, 0 };

	/**
	 * The data of every job: variables of several types (one null), a dataset with a constant
	 * column, a column of each type, a row of nulls and rows of each row type with saved and
	 * removed data, and a second dataset. For the data a format reads back, as maps the types,
	 * the constant column goes last where the reader puts it there, and a null boolean cell is 0
	 * where the writer sends it as "0".
	 */
	static PlatformData sample(int[] as, boolean constantLast, boolean nullBooleanAsZero, Variable nullVariable) {
		PlatformData pd = new PlatformData();
		for (int i : new int[] { 0, 1, 2, 3, 5, 6, 7, 9, 10 }) {
			pd.addVariable(new Variable("v" + TYPES[i], as[TYPES[i] + 14], VALUES[i]));
		}
		pd.addVariable(nullVariable);

		DataSet ds = new DataSet("ds");
		if (!constantLast) {
			ds.addConstantColumn("k", 2, "const");
		}
		for (int type : TYPES) {
			ds.addColumn("c" + type, as[type], 10);
		}
		if (constantLast) {
			ds.addConstantColumn("k", 2, "const");
		}
		for (int row = 0; row < 4; row++) {
			fill(ds, ds.newRow(), row != 1, nullBooleanAsZero);
		}
		ds.clearDataChanges();
		ds.set(2, "c2", "changed");
		ds.removeRow(3);
		int inserted = ds.newRow();
		fill(ds, inserted, false, nullBooleanAsZero);
		ds.set(inserted, "c3", 9);
		ds.setSaveType(DataSet.SAVE_TYPE_ALL);
		pd.addDataSet(ds);

		DataSet second = new DataSet("second");
		second.addColumn("s", 2, 10);
		second.set(second.newRow(), "s", "x");
		second.clearDataChanges();
		pd.addDataSet(second);
		return pd;
	}

	static void fill(DataSet ds, int row, boolean values, boolean nullBooleanAsZero) {
		for (int i = 0; i < TYPES.length; i++) {
			ds.set(row, "c" + TYPES[i], values ? VALUES[i] : null);
		}
		if (!values && nullBooleanAsZero) {
			ds.set(row, "c4", 0);
		}
	}

	static PlatformData sample() {
		return sample(SAME, false, false, new Variable("n", 2));
	}

	/**
	 * What the content type reads back from sample(). The XML reader turns a null variable's
	 * empty element into "".
	 */
	static String expected(String type) {
		boolean binary = type.equals("PlatformBinary");
		Variable nullVariable = binary ? new Variable("n", 0) : new Variable("n", 2, type.equals("PlatformXml") ? "" : null);
		boolean constantLast = type.equals("PlatformSsv") || type.equals("PlatformJson");
		return dump(sample(binary ? BINARY_AS : TEXT_AS, constantLast, !binary, nullVariable));
	}

	static PlatformData read(String type, Object written, DataTypeChanger changer) throws PlatformException {
		DataDeserializer deserializer = DataSerializerFactory.getDeserializer(type);
		if (written instanceof StringWriter) {
			return deserializer.readData(new StringReader(written.toString()), changer, "UTF-8");
		}
		return deserializer.readData(new ByteArrayInputStream(((ByteArrayOutputStream) written).toByteArray()), changer, "UTF-8");
	}

	static Object write(String type, PlatformData data, boolean byWriter) throws PlatformException {
		StringWriter chars = new StringWriter();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (byWriter) {
			DataSerializerFactory.getSerializer(type).writeData(chars, data, null, "UTF-8");
		} else {
			DataSerializerFactory.getSerializer(type).writeData(bytes, data, null, "UTF-8");
		}
		return byWriter ? chars : bytes;
	}

	@ParameterizedTest
	@CsvSource({ "PlatformXml,false", "PlatformXml,true", "PlatformBinary,false", "PlatformSsv,false",
			"PlatformSsv,true", "PlatformJson,false", "PlatformJson,true" })
	void writesAndReadsBack(String type, boolean byWriter) throws Exception {
		assertEquals(expected(type), dump(read(type, write(type, sample(), byWriter), null)));
	}

	@ParameterizedTest
	@CsvSource({ "PlatformXml,false", "PlatformXml,true", "PlatformBinary,false", "PlatformSsv,false", "PlatformSsv,true" })
	void writesPartByPart(String type, boolean byWriter) throws Exception {
		PlatformData data = sample();
		PartDataSerializer part = DataSerializerFactory.getPartSerializer(type);
		StringWriter chars = new StringWriter();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		part.setCharset("UTF-8");
		if (byWriter) {
			part.setWriter(chars);
		} else {
			part.setOutputStream(bytes);
		}
		part.writeHead();
		for (int i = 0; i < data.getVariableList().size(); i++) {
			part.writeVariable(data.getVariableList().get(i));
		}
		for (int i = 0; i < data.getDataSetList().size(); i++) {
			part.writeDataSet(data.getDataSetList().get(i));
		}
		part.writeTail();
		assertEquals(expected(type), dump(read(type, byWriter ? chars : bytes, null)));
	}

	/**
	 * PlatformSsvExt writes the records of PlatformSsv and is send-only.
	 */
	@Test
	void writesSsvExtAsSsv() throws Exception {
		Object ssv = write("PlatformSsv", sample(), false);
		Object ext = write("PlatformSsvExt", sample(), false);
		assertEquals(ssv.toString(), ext.toString());
		assertTrue(ext.toString().startsWith("SSV:UTF-8\u001e"));
		assertNull(DataSerializerFactory.getDeserializer("PlatformSsvExt"));
	}

	@Test
	void givesNullForAnUnknownContentType() {
		assertNull(DataSerializerFactory.getSerializer("NoSuchType"));
		assertNull(DataSerializerFactory.getPartSerializer("NoSuchType"));
		assertNull(DataSerializerFactory.getDeserializer("NoSuchType"));
	}

	@Test
	void refusesDamagedInput() {
		String[][] damaged = { { "PlatformXml", "<Root><Parameters>" }, { "PlatformBinary", "\u0012\u0034" },
				{ "PlatformSsv", "SSV:no-such-charset\u001e" }, { "PlatformJson", "{\"Parameters\":[" },
				{ "MiBinary", "\u0000\u0002\u00fe\u0010\u000f\u009f" } };
		for (String[] input : damaged) {
			assertThrows(PlatformException.class, () -> DataSerializerFactory.getDeserializer(input[0])
					.readData(new ByteArrayInputStream(input[1].getBytes(ISO_8859_1)), null, "UTF-8"), input[0]);
		}
	}

	/**
	 * A type 13 cell names a file: the writer sends the file's bytes, and a reader whose
	 * DataTypeChanger asks for 13 puts them into a new temporary file and the cell names that.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "PlatformXml", "PlatformBinary" })
	void carriesAFileColumnAsAFile(String type, @TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("in.bin"), new byte[] { 5, 6, 7 });
		PlatformData data = new PlatformData();
		DataSet ds = new DataSet("files");
		ds.addColumn("f", 13);
		ds.addColumn("n", 3);
		ds.addColumn("s", 2);
		int row = ds.newRow();
		ds.set(row, "f", file.toString());
		ds.set(row, "n", 4);
		ds.set(row, "s", "after");
		data.addDataSet(ds);

		// Only string and binary cells become files; a number asked for as 13 is left out.
		DataSet read = read(type, write(type, data, false), (dataSet, column, dataType) -> column.equals("s") ? dataType : 13)
				.getDataSetList().get(0);
		assertEquals(13, read.getColumnDataType("f"));
		assertNull(read.getObject(0, "n"));
		assertEquals("after", read.getString(0, "s"));
		Path copy = Paths.get(read.getString(0, "f"));
		assertNotEquals(file, copy);
		assertArrayEquals(new byte[] { 5, 6, 7 }, Files.readAllBytes(copy));
		Files.delete(copy);
	}

	/** A binary date is sent as the wall-clock time of its own day, daylight saving included. */
	@Test
	void writesBinaryDatesInTheZoneOffsetOfTheirDay() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			PlatformData data = new PlatformData();
			for (int month : new int[] { 0, 6 }) {
				data.addVariable(new Variable("m" + month, 11, new GregorianCalendar(2024, month, 15, 12, 0).getTime()));
			}
			ByteArrayOutputStream bytes = (ByteArrayOutputStream) write("PlatformBinary", data, false);
			String wire = new String(bytes.toByteArray(), ISO_8859_1);
			for (int month : new int[] { 0, 6 }) {
				GregorianCalendar wallClock = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				wallClock.clear();
				wallClock.set(2024, month, 15, 12, 0);
				byte[] sent = ByteBuffer.allocate(8).putDouble(wallClock.getTimeInMillis()).array();
				assertTrue(wire.contains(new String(sent, ISO_8859_1)), "month " + month);
			}
			assertEquals(dump(data), dump(read("PlatformBinary", bytes, null)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Untyped JSON numbers take the type of the value the parser gives (long or double), and XML
	 * with no charset given or declared is UTF-8.
	 */
	@Test
	void readsUntypedJsonNumbersAndUndeclaredXml() throws Exception {
		String json = "{\"Parameters\":[{\"id\":\"n\",\"value\":1700000000000},{\"id\":\"r\",\"value\":2.5}],"
				+ "\"Datasets\":[{\"id\":\"d\",\"ColumnInfo\":{\"ConstColumn\":[{\"id\":\"k\",\"value\":7}]}}]}";
		assertEquals("n:5=1700000000000\nr:7=2.5\nDataset d\nk:5(8)=7 \n",
				dump(DataSerializerFactory.getDeserializer("PlatformJson").readData(new StringReader(json), null, "UTF-8")));

		String xml = "<Root><Parameters><Parameter id=\"a\" type=\"string\">\uac00</Parameter></Parameters></Root>";
		assertEquals("a:2=\uac00\n", dump(DataSerializerFactory.getDeserializer("PlatformXml")
				.readData(new ByteArrayInputStream(xml.getBytes(UTF_8)), null, null)));
	}

	/** A record separator of two chars is found right after its first char, doubled. */
	@Test
	void readsSsvWithATwoCharRecordSeparator() throws Exception {
		PlatformGlobals.setProperty("platform.tx.platformssv.recordseperator", "0x2a,0x2b");
		try {
			String ssv = "SSV:UTF-8*+v:string=x**+w:string=y*+";
			assertEquals("v:2=x*\nw:2=y\n", dump(DataSerializerFactory.getDeserializer("PlatformSsv").readData(new StringReader(ssv), null, "UTF-8")));
		} finally {
			PlatformGlobals.removeProperty("platform.tx.platformssv.recordseperator");
		}
	}

	/**
	 * In empty-to-null mode a self-closing element is null while an element with empty text
	 * keeps its empty value (a string one is null in that mode too); quoted attributes and CDATA
	 * pass unchanged.
	 */
	@Test
	void readsEmptyElementsAsNullInEmptyToNullMode() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root><Parameters><Parameter id=\"x/>\" type=\"string\"/>"
				+ "<Parameter id=\"p\" type=\"blob\"/><Parameter id=\"q\" type=\"blob\"></Parameter></Parameters><Dataset id=\"d\">"
				+ "<ColumnInfo><Column id=\"s\" type=\"string\" size=\"9\"/><Column id=\"b\" type=\"blob\" size=\"9\"/></ColumnInfo>"
				+ "<Rows><Row><Col id=\"s\"><![CDATA[<y/>]]></Col><Col id=\"b\"/></Row><Row><Col id=\"s\"></Col><Col id=\"b\"></Col></Row>"
				+ "</Rows></Dataset></Root>";
		for (boolean byReader : new boolean[] { false, true }) {
			for (boolean emptyToNull : new boolean[] { false, true }) {
				DataDeserializer deserializer = DataSerializerFactory.getDeserializer("PlatformXml");
				deserializer.setProperty("deserializer.data.emptytonull", String.valueOf(emptyToNull));
				PlatformData pd = byReader ? deserializer.readData(new StringReader(xml), null, "UTF-8")
						: deserializer.readData(new ByteArrayInputStream(xml.getBytes(UTF_8)), null, "UTF-8");
				assertEquals(emptyToNull ? "x/>:2=null\np:12=null\nq:12=[]\nDataset d\ns:2(9) b:12(9) \nrow 0 <y/> null\nrow 0 null []\n"
						: "x/>:2=\np:12=[]\nq:12=[]\nDataset d\ns:2(9) b:12(9) \nrow 0 <y/> []\nrow 0  []\n", dump(pd));
			}
		}
	}

	/**
	 * The older binary format as MiBinaryDataDeserializer reads it: a count, the variable list
	 * and each dataset (version 4000), values tagged with variant types (a decimal in units of
	 * 1/10000, a date in days from the year 0), row values in column name order.
	 */
	@Test
	void readsAMiBinaryStream() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		shorts(out, 2, 0xFE10, 4000, 0, 4);
		text(out, "s", 8, "hello");
		name(out, "m");
		shorts(out, 6);
		out.writeLong(123456L);
		name(out, "c");
		shorts(out, 6);
		out.writeLong(123L);
		name(out, "t");
		shorts(out, 7);
		out.writeDouble(739252.5);
		shorts(out, 0xFE01, 4000, 0);
		name(out, "ds");
		shorts(out, 0xFE10, 4000, 0, 1);
		text(out, "k", 8, "const");
		shorts(out, 2);
		name(out, "s");
		shorts(out, 1, 10, 0);
		name(out, "N");
		shorts(out, 2, 4, 0x60);
		name(out, "expression");
		for (int rowType : new int[] { 0, 2, 4, 8 }) {
			shorts(out, 1, rowType, 2, 3);
			out.writeInt(rowType);
			text(out, null, 8, "r" + rowType);
			if (rowType == 4) {
				shorts(out, 2, 3);
				out.writeInt(40);
				shorts(out, 0);
			}
		}
		out.writeInt(0);
		out.writeByte(9);

		PlatformData pd = DataSerializerFactory.getDeserializer("MiBinary").readData(new ByteArrayInputStream(bytes.toByteArray()), null, "UTF-8");
		assertEquals("s:2=hello\nm:8=12.3456\nc:8=0.0123\nt:11=20240102120000000\nDataset ds\nk:2(255)=const s:2(10) N:3(4) \n"
				+ "row 0 const r0 0\nrow 1 const r2 2\nrow 2 const r4 4 saved const null 40\nremoved const r8 8\n", dump(pd));
	}

	static void shorts(DataOutputStream out, int... values) throws IOException {
		for (int value : values) {
			out.writeShort(value);
		}
	}

	static void name(DataOutputStream out, String name) throws IOException {
		out.writeShort(name.length());
		out.writeBytes(name);
	}

	static void text(DataOutputStream out, String name, int type, String value) throws IOException {
		if (name != null) {
			name(out, name);
		}
		out.writeShort(type);
		name(out, value);
	}

	/**
	 * Names, types, sizes and values of variables and datasets, with row types, saved and removed
	 * rows, a line each.
	 */
	static String dump(PlatformData pd) {
		StringBuilder text = new StringBuilder();
		VariableList variables = pd.getVariableList();
		for (int i = 0; i < variables.size(); i++) {
			Variable variable = variables.get(i);
			text.append(variable.getName()).append(':').append(variable.getType()).append('=').append(text(variable.getObject(), variable.getType())).append('\n');
		}
		for (int d = 0; d < pd.getDataSetList().size(); d++) {
			DataSet ds = pd.getDataSetList().get(d);
			text.append("Dataset ").append(ds.getName()).append('\n');
			for (int c = 0; c < ds.getColumnCount(); c++) {
				ColumnHeader column = ds.getColumn(c);
				text.append(column.getName()).append(':').append(column.getDataType()).append('(').append(column.getDataSize()).append(')')
						.append(column.isConstant() ? "=" + text(column.getValue(), column.getDataType()) : "").append(' ');
			}
			for (int row = 0; row < ds.getRowCount(); row++) {
				text.append("\nrow ").append(ds.getRowType(row));
				for (int c = 0; c < ds.getColumnCount(); c++) {
					text.append(' ').append(text(ds.getObject(row, c), ds.getColumnDataType(c)));
				}
				for (int c = 0; ds.hasSavedRow(row) && c < ds.getColumnCount(); c++) {
					text.append(c == 0 ? " saved " : " ").append(text(ds.getSavedData(row, c), ds.getColumnDataType(c)));
				}
			}
			for (int row = 0; row < ds.getRemovedRowCount(); row++) {
				text.append("\nremoved");
				for (int c = 0; c < ds.getColumnCount(); c++) {
					text.append(' ').append(text(ds.getRemovedData(row, c), ds.getColumnDataType(c)));
				}
			}
			text.append('\n');
		}
		return text.toString();
	}

	/**
	 * A value as the text of its type (dates in the wire text of their type, bytes as numbers),
	 * so a value kept as text and one kept typed compare equal.
	 */
	static String text(Object value, int type) {
		if (value == null) {
			return "null";
		}
		return type == 12 ? Arrays.toString(TypeConverter.toBlob(value)) : TypeConverter.toString(TypeConverter.convert(value, type), type, null);
	}
}
