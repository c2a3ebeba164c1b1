/*
 * Drives DataSet through its listener and its row hand-over to maps and beans, and checks each
 * outcome by assertion. The listener turns each event into a string, and the test compares the
 * full list in order. oneRow builds a fixture whose change records are cleared, so setRow on row 0
 * turns it into an updated row that keeps a/1 as its saved data. Beans that implement the two
 * accessor interfaces also receive the row type and a saved bean. A plain bean gets only its field
 * values.
 */
package com.talrifen.java.xapi.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * DataSet's listener events, and rows handed over as maps and beans with their row type and
 * saved data.
 */
class DataSetListenerAndBeanTest {

	public static class Item {
		String name;
		int amount;
	}

	/**
	 * type starts at -1, which is not a row type used in these tests, so any other value shows
	 * that setRowType ran.
	 */
	public static class TrackedItem implements DataSetRowTypeAccessor, DataSetSavedDataAccessor {
		String name;
		int amount;
		transient int type = -1;
		transient TrackedItem saved;

		public void setRowType(int rowType) {
			this.type = rowType;
		}

		public void setData(Object savedBean) {
			this.saved = (TrackedItem) savedBean;
		}
	}

	/**
	 * The char field is paired with a string column (type 2) in the char round-trip test below.
	 */
	public static class Graded {
		String name;
		char grade;
	}

	/** Columns name (string) and amount (int), one normal row a/1. */
	private static DataSet oneRow() {
		DataSet ds = new DataSet("items");
		ds.addColumn("name", 2);
		ds.addColumn("amount", 3);
		ds.newRow();
		ds.set(0, "name", "a");
		ds.set(0, "amount", 1);
		// Clearing here makes row 0 the baseline, so the assertions below expect a/1 as its saved
		// values.
		ds.clearDataChanges();
		return ds;
	}

	@Test
	void tellsListenersOfEachEventWithItsRows() {
		DataSet ds = new DataSet("ds");
		List<String> events = new ArrayList<>();
		DataSetListener listener = new DataSetListener() {
			public void structureChanged(DataSetEvent e) {
				// Each addColumn is reported with first row -1 while the source equals ds, which
				// gives the entry "structure -1true".
				events.add("structure " + e.getFirstRow() + e.getSource().equals(ds));
			}

			public void dataUpdated(DataSetEvent e) {
				events.add("updated " + e.getFirstRow() + e.getLastRow() + e.getColumn());
			}

			public void rowInserted(DataSetEvent e) {
				// Each newRow reports its new index as both the first and the last row: "inserted
				// 00", then "inserted 11".
				events.add("inserted " + e.getFirstRow() + e.getLastRow());
			}

			public void rowRemoved(DataSetEvent e) {
				events.add("removed " + e.getFirstRow() + e.getLastRow());
			}
		};
		ds.addDataSetListener(listener);
		ds.addColumn("a", 2);
		ds.addColumn("b", 2);
		ds.newRow();
		ds.newRow();
		// This gives "updated 111": rows 1 to 1, then column index 1, since b is the second
		// column.
		ds.set(1, "b", "x");
		ds.removeRow(0);
		ds.removeDataSetListener(listener);
		// The listener has already been removed, so this row adds no seventh entry to the expected
		// list.
		ds.newRow();

		assertEquals(List.of("structure -1true", "structure -1true", "inserted 00", "inserted 11", "updated 111",
				"removed 00"), events);
	}

	@Test
	void roundTripsARowThroughAMap() throws Exception {
		DataSet ds = oneRow();
		// The map's keys pick the columns, and row 0 becomes updated, with a/1 recorded as saved.
		ds.setRow(0, Map.of("name", "b", "amount", 2));

		// Besides the two columns, the map carries DataSetRowType and DataSetSavedData, and the
		// saved data is itself a map of the original values.
		Map map = ds.getRowToMap(0);
		assertEquals("b", map.get("name"));
		assertEquals(2, map.get("amount"));
		assertEquals(DataSet.ROW_TYPE_UPDATED, map.get("DataSetRowType"));
		assertEquals(Map.of("name", "a", "amount", 1), map.get("DataSetSavedData"));

		ds.newRow();
		// Writing that map back to a new row adds no columns for the two extra keys, so the count
		// stays at 2.
		ds.setRow(1, map);
		assertEquals(2, ds.getColumnCount());
		assertEquals("b", ds.getString(1, "name"));
		assertEquals(2, ds.getInt(1, "amount"));
	}

	@Test
	void roundTripsARowThroughABean() throws Exception {
		DataSet ds = oneRow();
		Item item = new Item();
		item.name = "b";
		item.amount = 2;
		ds.setRow(0, item);

		// Item implements neither accessor, so only name and amount are filled.
		Item plain = (Item) ds.getRowToObject(0, Item.class);
		assertEquals("b", plain.name);
		assertEquals(2, plain.amount);

		// The saved bean holds a/1 with the normal row type and no saved bean of its own.
		TrackedItem tracked = (TrackedItem) ds.getRowToObject(0, TrackedItem.class);
		assertEquals("b", tracked.name);
		assertEquals(DataSet.ROW_TYPE_UPDATED, tracked.type);
		assertEquals("a", tracked.saved.name);
		assertEquals(1, tracked.saved.amount);
		assertEquals(DataSet.ROW_TYPE_NORMAL, tracked.saved.type);
		assertNull(tracked.saved.saved);
	}

	@Test
	void roundTripsACharFieldThroughABean() throws Exception {
		DataSet ds = new DataSet("grades");
		ds.addColumn("name", 2);
		ds.addColumn("grade", 2);
		String[] names = { "Sora", "Hana" };
		char[] grades = { 'A', 'C' };
		for (int row = 0; row < 2; row++) {
			Graded bean = new Graded();
			bean.name = names[row];
			bean.grade = grades[row];
			// newRow returns the index of the new row, which becomes the target of setRow.
			ds.setRow(ds.newRow(), bean);
		}

		for (int row = 0; row < 2; row++) {
			Graded bean = (Graded) ds.getRowToObject(row, Graded.class);
			assertEquals(names[row], bean.name);
			assertEquals(grades[row], bean.grade);
		}
	}
}
