/*
 * Checks that addColumn takes DataType constants of the JAVA, PLATFORM and SQL categories. Each
 * constant is stored as the numeric column type, with that number's default size. It also checks
 * DataTypeFactory's look-ups by Java class, by name and by java.sql.Types code, its mappings
 * across categories, and its one-way isConvertible.
 */
package com.talrifen.java.xapi.data.datatype;

import static org.junit.jupiter.api.Assertions.*;

import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.DataTypes;

import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * DataType columns of the JAVA, PLATFORM and SQL categories, and DataTypeFactory's look-ups
 * between the categories.
 */
class DataTypeCategoryTest {

	@Test
	void addsAColumnOfEachCategory() {
		DataSet ds = new DataSet("ds");
		// No size is passed, so each column gets the default size of its numeric type. SHORT maps
		// to 3, the number int columns use elsewhere.
		ds.addColumn("java", JavaDataType.SHORT);
		ds.addColumn("platform", PlatformDataType.DATE_TIME);
		ds.addColumn("sql", SqlDataType.DATE);

		assertEquals(3, ds.getColumnDataType("java"));
		assertEquals(11, ds.getColumnDataType("platform"));
		assertEquals(9, ds.getColumnDataType("sql"));
		assertEquals(DataTypes.getDefaultSize(9), ds.getColumn("sql").getDataSize());
		// BIG_DECIMAL maps to 8, the same number the other tests use for BigDecimal columns.
		ds.addColumn("amount", JavaDataType.BIG_DECIMAL);
		assertEquals(8, ds.getColumnDataType("amount"));
		assertEquals(DataTypes.getDefaultSize(8), ds.getColumn("amount").getDataSize());
	}

	@Test
	void looksUpTypesOfEachCategory() {
		assertSame(JavaDataType.INT, DataTypeFactory.getJavaDataType(int.class));
		assertSame(PlatformDataType.BLOB, DataTypeFactory.getPlatformDataType("BLOB"));
		assertSame(SqlDataType.INTEGER, DataTypeFactory.getSqlDataType(Types.INTEGER));
		// A lower-case name finds the SQL type here.
		assertSame(SqlDataType.TIMESTAMP, DataTypeFactory.getSqlDataType("timestamp"));

		assertSame(JavaDataType.LONG, DataTypeFactory.getJavaDataType(SqlDataType.BIGINT));
		assertSame(PlatformDataType.TIME, DataTypeFactory.getPlatformDataType(SqlDataType.TIME));
		assertSame(SqlDataType.INTEGER, DataTypeFactory.getSqlDataType(JavaDataType.INT_OBJECT));
		assertSame(SqlDataType.TIMESTAMP, DataTypeFactory.getSqlDataType(PlatformDataType.DATE_TIME));

		// INTEGER converts to BIGINT, but BIGINT does not convert back to INTEGER.
		assertTrue(DataTypeFactory.isConvertible(SqlDataType.INTEGER, SqlDataType.BIGINT));
		assertFalse(DataTypeFactory.isConvertible(SqlDataType.BIGINT, SqlDataType.INTEGER));

		// A type bound to no Java type has no counterpart in the other categories.
		assertNull(DataTypeFactory.getPlatformDataType(new DataType(SqlDataType.CATEGORY_NAME, 9999, "unbound")));
		assertNull(DataTypeFactory.getSqlDataType(new DataType(PlatformDataType.CATEGORY_NAME, 9999, "unbound")));
	}
}
