/*
 * Saves a DataSet as XML and as SSV text and loads it back, with each round-trip test looping over
 * both formats. Some tests give the target the source's columns before loading. Others load into
 * an empty DataSet, so the columns come from the text. Other tests check a file-column save while
 * debug logging is on, a reader reused into a PlatformData and then into a given DataSet, binary
 * cells loaded into a file column, and SSV column order.
 */
package com.talrifen.java.xapi.data;

import static org.junit.jupiter.api.Assertions.*;

import com.talrifen.java.xapi.tx.DataSerializerFactory;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * DataSet saved as its own XML and SSV text and loaded back.
 */
class DataSetXmlSsvTest {

	@Test
	void savesAndLoadsEveryColumnType() {
		DataSet ds = new DataSet("all");
		// types and texts are parallel arrays, so each text is set into the column of the same
		// index and converted by its type. The blob column (12) gets bytes instead, whose last
		// byte is the row number.
		int[] types = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
		String[] texts = { "a<b&c", "7", "true", "123456789012", "1.5", "2.25", "12.34", "20240102", "102030123",
				"20240102102030123", "AQID" };
		for (int i = 0; i < types.length; i++) {
			ds.addColumn("c" + types[i], types[i]);
		}
		ds.addConstantColumn("k", 3, 4, Integer.valueOf(9));
		for (int row = 0; row < 2; row++) {
			ds.newRow();
			for (int i = 0; i < types.length; i++) {
				ds.set(row, i, types[i] == 12 ? new byte[] { 1, 2, (byte) row } : texts[i]);
			}
		}
		// The cast picks the Object overload of set, and this null cell is checked after each
		// format's round trip.
		ds.set(1, "c2", (Object) null);
		ds.clearDataChanges();

		for (boolean xml : new boolean[] { true, false }) {
			String text = xml ? ds.saveXml() : ds.saveSsv();
			DataSet loaded = new DataSet("all");
			// loaded takes ds's columns before loading, and the saved text is the assertion
			// message, so a failure shows it.
			ds.copyTo(loaded, false);
			assertTrue(xml ? loaded.loadXml(text) : loaded.loadSsv(text));
			assertEquals(ds, loaded, text);
			assertNull(loaded.getObject(1, "c2"));
			assertArrayEquals(new byte[] { 1, 2, 1 }, loaded.getBlob(1, "c12"));
		}
	}

	@Test
	void loadsColumnsRowTypesAndChangesIntoANewDataSet() {
		DataSet ds = new DataSet("changes");
		ds.addColumn("s", 2);
		ds.addConstantColumn("k", 2, 8, "fixed");
		ds.addColumn("i", 3);
		for (int row = 0; row < 3; row++) {
			ds.newRow();
			ds.set(row, "s", "r" + row);
			ds.set(row, "i", row);
		}
		ds.clearDataChanges();
		ds.set(1, "s", "changed");
		ds.removeRow(2);
		ds.newRow();
		// With this save type, the loop expects the text to carry the row types, the saved
		// originals, the removed rows and the tracking flag.
		ds.setSaveType(DataSet.SAVE_TYPE_ALL);

		for (boolean xml : new boolean[] { true, false }) {
			DataSet loaded = new DataSet("other");
			// loaded has no columns of its own and a different name, so all three columns,
			// including constant k, come from the text.
			assertTrue(xml ? loaded.loadXml(ds.saveXml()) : loaded.loadSsv(ds.saveSsv()));

			assertEquals(3, loaded.getColumnCount());
			assertEquals("fixed", loaded.getString(0, "k"));
			assertEquals(3, loaded.getColumnDataType("i"));
			// Row r0 stays normal, r1 is updated, r2 is removed and the new row is inserted, which
			// leaves 3 rows and 1 removed.
			assertEquals(3, loaded.getRowCount());
			assertEquals(DataSet.ROW_TYPE_NORMAL, loaded.getRowType(0));
			assertEquals(DataSet.ROW_TYPE_UPDATED, loaded.getRowType(1));
			assertEquals(DataSet.ROW_TYPE_INSERTED, loaded.getRowType(2));
			assertEquals("changed", loaded.getString(1, "s"));
			assertEquals("r1", loaded.getSavedStringData(1, "s"));
			assertEquals(1, loaded.getRemovedRowCount());
			assertEquals("r2", loaded.getRemovedStringData(0, "s"));
			assertTrue(loaded.isStoreDataChanges());
		}
	}

	/** Debug logging names the file of each file cell, and of a dataset with no name. */
	@Test
	void savesAFileCellWithoutAPathWhileDebugLogging() {
		Logger logger = Logger.getLogger(PlatformXmlDataSerializer.class.getName());
		// This is the java.util.logging logger of the serializer. Setting the level to null in
		// finally makes it inherit from its parent again.
		logger.setLevel(Level.FINE);
		try {
			DataSet ds = new DataSet();
			ds.addColumn("f", 13);
			ds.newRow();
			assertNotNull(ds.saveXml());
		} finally {
			logger.setLevel(null);
		}
	}

	/** One reader fills a PlatformData, then the DataSet it is given. */
	@Test
	void readsIntoAGivenDataSetAfterAPlatformData() throws Exception {
		DataSet ds = new DataSet("one");
		ds.addColumn("s", 2);
		ds.set(ds.newRow(), "s", "x");
		String xml = ds.saveXml();
		// The same reader instance serves both reads, first filling a new PlatformData and then a
		// DataSet that already has column s.
		PlatformXmlDataDeserializer reader = new PlatformXmlDataDeserializer();
		PlatformData data = new PlatformData();
		reader.readData(new StringReader(xml), data);
		DataSet given = new DataSet("one");
		given.addColumn("s", 2);
		reader.readData(new StringReader(xml), given);
		assertEquals(1, data.getDataSetList().size());
		assertEquals("x", given.getString(0, "s"));
	}

	@Test
	void loadsBinaryCellsOfAFileColumnIntoTemporaryFiles() throws Exception {
		DataSet ds = new DataSet("files");
		ds.addColumn("f", 12);
		ds.newRow();
		ds.set(0, "f", new byte[] { 4, 5 });

		for (boolean xml : new boolean[] { true, false }) {
			DataSet loaded = new DataSet("files");
			// The target column has type 13, so each loaded cell holds a path to a temporary file
			// with the bytes. The file is deleted on each pass.
			loaded.addColumn("f", 13);
			assertTrue(xml ? loaded.loadXml(ds.saveXml()) : loaded.loadSsv(ds.saveSsv()));
			File file = new File(loaded.getString(0, "f"));
			assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(file.toPath()));
			assertTrue(file.delete());
		}
	}

	@Test
	void loadsSsvColumnsInTheOrderOfThePlatformSsvReader() throws Exception {
		// dept is added second, but both SSV readers below put it last, after name and age. "45"
		// is 31 + 14 * 1, the age in row 1.
		DataSet ds = new DataSet("staff");
		ds.addColumn("name", 2);
		ds.addConstantColumn("dept", 2, 8, "sales");
		ds.addColumn("age", 3);
		String[] names = { "Mina", "Joon" };
		for (int row = 0; row < 2; row++) {
			ds.newRow();
			ds.set(row, "name", names[row]);
			ds.set(row, "age", 31 + 14 * row);
		}
		String text = ds.saveSsv();

		DataSet loaded = new DataSet("staff");
		assertTrue(loaded.loadSsv(text));
		DataSet read = DataSerializerFactory.getDeserializer("PlatformSsv")
				.readData(new StringReader(text), null, null).getDataSetList().get(0);
		for (DataSet each : new DataSet[] { loaded, read }) {
			assertEquals("name", each.getColumn(0).getName());
			assertEquals("age", each.getColumn(1).getName());
			assertEquals("dept", each.getColumn(2).getName());
			assertEquals("45", each.getString(1, 1));
		}
	}
}
