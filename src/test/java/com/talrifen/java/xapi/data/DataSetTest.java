/*
 * Exercises DataSet through its public calls, with column types given as plain numbers. Two
 * fixtures help: date builds exact Date values, and threeRows builds three rows before change
 * tracking starts. The tests cover columns and their structure, conversion on set and on type
 * change, and bad indexes and names. They also cover row types with saved and removed data,
 * savepoints, and copies by clone, equality, Java serialization and copyDataTo.
 */
package com.talrifen.java.xapi.data;

import static org.junit.jupiter.api.Assertions.*;

import com.talrifen.java.xapi.util.PlatformGlobals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * DataSet as a user drives it: building columns and rows, typed access and conversion, change
 * tracking, and copies (clone, equals, Java serialization).
 */
class DataSetTest {

	/**
	 * clear() zeroes the fields that are not set, and month - 1 suits Calendar's zero-based
	 * months. So date(2024, 1, 31, 12, 30) is 31 January 2024 12:30:00.000 in the default time
	 * zone.
	 */
	private static Date date(int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, hour, minute);
		return cal.getTime();
	}

	/** Columns n (string) and v (int), rows a/1, b/2, c/3, and change records cleared. */
	private static DataSet threeRows() {
		DataSet ds = new DataSet("t");
		ds.addColumn("n", 2);
		ds.addColumn("v", 3);
		for (int i = 0; i < 3; i++) {
			ds.newRow();
			ds.set(i, "n", String.valueOf((char) ('a' + i)));
			ds.set(i, 1, i + 1);
		}
		// Tracking starts only after the rows exist, so all three rows have type 0 and
		// hasDataChanges is false.
		ds.startStoreDataChanges();
		return ds;
	}

	@Test
	void buildsColumnsOfEachTypeAndRows() {
		DataSet ds = new DataSet("ds");
		ds.addColumn("s", 2);
		ds.addColumn("i", 3);
		ds.addColumn("b", 4);
		ds.addColumn("l", 5);
		ds.addColumn("f", 6);
		ds.addColumn("d", 7);
		ds.addColumn("m", 8);
		ds.addColumn("dt", 11);
		ds.addColumn("bl", 12);
		ds.addConstantColumn("c", "fixed");
		// A second column named s is refused even though its type differs.
		assertThrows(IllegalStateException.class, () -> ds.addColumn("s", 3));

		Date when = date(2024, 1, 31, 12, 30);
		int row = ds.newRow();
		ds.set(row, "s", "text");
		ds.set(row, 1, 7);
		ds.set(row, "b", true);
		ds.set(row, "l", 5L);
		ds.set(row, "f", 1.5f);
		ds.set(row, "d", 2.5);
		ds.set(row, "m", new BigDecimal("1.25"));
		ds.set(row, "dt", when);
		ds.set(row, "bl", new byte[] { 1, 2 });
		// The second row stays empty, so its typed cells read null, while the constant column
		// gives "fixed" and reports type 2.
		ds.newRow();

		assertEquals("text", ds.getString(0, 0));
		assertEquals(7, ds.getInt(0, "i"));
		assertTrue(ds.getBoolean(0, "b"));
		assertEquals(5L, ds.getLong(0, "l"));
		assertEquals(1.5f, ds.getFloat(0, "f"));
		assertEquals(2.5, ds.getDouble(0, "d"));
		assertEquals(new BigDecimal("1.25"), ds.getBigDecimal(0, "m"));
		assertEquals(when, ds.getDateTime(0, "dt"));
		assertArrayEquals(new byte[] { 1, 2 }, ds.getBlob(0, "bl"));
		assertNull(ds.getObject(1, "s"));
		assertEquals("fixed", ds.getString(1, "c"));
		assertEquals(2, ds.getColumn("c").getDataType());

		// Structure changes with rows present need changeStructureWithData.
		assertThrows(IllegalStateException.class, () -> ds.insertColumn(1, new ColumnHeader("x", 2)));
		ds.setChangeStructureWithData(true);
		// With the flag set, inserting at index 1 moves i from 1 to 2 and keeps its value. After s
		// is removed, x sits at 0, and 10 columns remain: the ten added above plus x, minus s.
		ds.insertColumn(1, new ColumnHeader("x", 3));
		assertEquals(2, ds.indexOfColumn("i"));
		assertEquals(7, ds.getInt(0, "i"));
		ds.set(0, "x", 9);
		assertEquals("s", ds.removeColumn("s").getName());
		assertEquals(9, ds.getInt(0, 0));
		assertEquals(7, ds.getInt(0, "i"));
		assertEquals(10, ds.getColumnCount());

		// The row left behind is the empty second row, so i reads null.
		ds.removeRow(0);
		assertEquals(1, ds.getRowCount());
		assertNull(ds.getObject(0, "i"));
	}

	@Test
	void findsColumnsAfterRemoveAndAddWithoutDuplicateCheck() {
		// The property is process-wide, so the finally block removes it to keep other tests on the
		// default. Without the duplicate check, b still moves to index 0 after a is removed, and c
		// lands at 1.
		PlatformGlobals.setProperty("platform.data.DataSet.duplicatedcolumnnamecheck", "false");
		try {
			DataSet ds = new DataSet("cols");
			ds.addColumn("a", 2);
			ds.addColumn("b", 2);
			ds.removeColumn("a");
			ds.addColumn("c", 2);
			assertEquals(0, ds.indexOfColumn("b"));
			assertEquals(1, ds.indexOfColumn("c"));
		} finally {
			PlatformGlobals.removeProperty("platform.data.DataSet.duplicatedcolumnnamecheck");
		}
	}

	@Test
	void convertsTextAndColumnTypes() {
		DataSet ds = new DataSet("conv");
		ds.addColumn("i", 3);
		ds.addColumn("day", 9);
		ds.addColumn("m", 8);
		ds.addColumn("s", 2);
		ds.newRow();
		// Each set converts to the column's type: "42" becomes Integer 42, "20240131" becomes
		// midnight of that day and reads back as the same text, and 7 becomes "7".
		ds.set(0, "i", "42");
		ds.set(0, "day", "20240131");
		ds.set(0, "m", "12.50");
		ds.set(0, "s", 7);

		assertEquals(Integer.valueOf(42), ds.getObject(0, "i"));
		assertEquals(date(2024, 1, 31, 0, 0), ds.getDateTime(0, "day"));
		assertEquals("20240131", ds.getString(0, "day"));
		assertEquals(new BigDecimal("12.50"), ds.getObject(0, "m"));
		assertEquals("7", ds.getObject(0, "s"));

		// Changing a column's type converts its stored values: Integer 42 becomes "42" and "7"
		// becomes Long 7.
		ds.setColumnDataType("i", 2);
		ds.setColumnDataType("s", 5);
		assertEquals("42", ds.getObject(0, "i"));
		assertEquals(Long.valueOf(7), ds.getObject(0, "s"));

		// The table has one row, so row 5 is out of range. An unknown name throws on set but reads
		// back as null through getString.
		IndexOutOfBoundsException badRow = assertThrows(IndexOutOfBoundsException.class, () -> ds.set(5, "i", 1));
		assertTrue(badRow.getMessage().startsWith("Invalid row index value"));
		IllegalArgumentException badName = assertThrows(IllegalArgumentException.class, () -> ds.set(0, "none", 1));
		assertEquals("Invalid column name: none", badName.getMessage());
		assertThrows(IllegalArgumentException.class, () -> ds.setColumnDataType("none", 3));
		assertNull(ds.getString(0, "none"));
	}

	@Test
	void tracksRowTypesSavedAndRemovedData() {
		DataSet ds = threeRows();
		assertFalse(ds.hasDataChanges());
		assertEquals(0, ds.getRowType(1));

		// Editing a normal row gives type 2 and keeps the old value 2 as saved, and a new row
		// while tracking gets type 1.
		ds.set(1, "v", 20);
		assertEquals(2, ds.getRowType(1));
		assertEquals(2, ds.getSavedIntData(1, "v"));
		assertEquals(20, ds.getInt(1, "v"));
		assertEquals(1, ds.getRowType(ds.newRow()));

		// Row a is recorded as removed, and the updated row b moves up to index 0.
		ds.removeRow(0);
		assertEquals(1, ds.getRemovedRowCount());
		assertEquals("a", ds.getRemovedStringData(0, "n"));
		// The saved original moved up with its row.
		assertEquals(2, ds.getRowType(0));
		assertEquals(2, ds.getSavedIntData(0, "v"));
		assertTrue(ds.hasDataChanges());

		// Removing an updated row records its original, not the edited values.
		ds.removeRow(0);
		// The second removed row is b, which reads its saved 2 rather than the edited 20.
		assertEquals(2, ds.getRemovedIntData(1, "v"));

		// The savepoint clears the change state. After releaseSavepoint, an edit and a removal
		// record no changes, and a new row gets type 0.
		ds.setSavepoint();
		assertTrue(ds.hasSavepoint());
		assertFalse(ds.hasDataChanges());
		ds.releaseSavepoint();
		ds.set(0, "v", 99);
		ds.removeRow(1);
		assertFalse(ds.hasDataChanges());
		assertEquals(0, ds.getRowType(ds.newRow()));
	}

	@Test
	void clonesComparesAndSerializes() throws Exception {
		DataSet ds = threeRows();
		ds.set(1, "v", 20);
		ds.removeRow(0);
		DataSet same = threeRows();
		same.set(1, "v", 20);
		same.removeRow(0);

		// ds and same are built by the same steps, so they compare equal, and equalsData fails
		// once a single cell differs.
		assertEquals(ds, ds.getClone());
		assertEquals(ds, same);
		assertTrue(ds.equalsData(same));
		same.set(1, "n", "z");
		assertFalse(ds.equalsData(same));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(ds);
		}
		// The copy read back keeps current values, saved originals and removed rows, as the next
		// lines assert.
		DataSet read = (DataSet) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(ds, read);
		assertEquals(20, read.getInt(0, "v"));
		assertEquals(2, read.getSavedIntData(0, "v"));
		assertEquals("a", read.getRemovedStringData(0, "n"));

		// Rows copied after the target's own keep their originals with them.
		DataSet target = threeRows();
		// Appending adds ds's two remaining rows to the target's three, giving 5 rows. ds's row 0
		// (b, v=20) lands at index 3.
		ds.copyDataTo(target, true);
		assertEquals(5, target.getRowCount());
		assertFalse(target.hasSavedRow(0));
		assertEquals(2, target.getSavedIntData(3, "v"));
	}
}
