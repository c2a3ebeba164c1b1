package com.talrifen.java.xapi.data.datatype;

import java.sql.Types;

/**
 * Class defining SQL data types, with the type identifiers of java.sql.Types.
 * <p>
 * This class is loaded when the DataTypeFactory class is loaded
 * and registerDefinedDataType of this class is called.
 * </p>
 * <p>
 * SQL data types are bound to compatible Java data types and vice versa,
 * so a SQL type reaches its platform type through its Java type.
 * </p>
 * <p>
 * The category name is used when registering and searching data types.
 * It is converted to uppercase and registered by DataTypeFactory's register.
 * </p>
 *
 * @see DataType
 * @see DataTypeFactory
 * @see JavaDataType
 * @see PlatformDataType
 */
public class SqlDataType {
    public static final String CATEGORY_NAME = "SQL";

    public static final DataType NULL = new DataType(CATEGORY_NAME, Types.NULL, "NULL");
    public static final DataType CHAR = new DataType(CATEGORY_NAME, Types.CHAR, "CHAR");
    public static final DataType VARCHAR = new DataType(CATEGORY_NAME, Types.VARCHAR, "VARCHAR");
    public static final DataType LONGVARCHAR = new DataType(CATEGORY_NAME, Types.LONGVARCHAR, "LONGVARCHAR");
    public static final DataType CLOB = new DataType(CATEGORY_NAME, Types.CLOB, "CLOB");
    public static final DataType BIT = new DataType(CATEGORY_NAME, Types.BIT, "BIT");
    public static final DataType BOOLEAN = new DataType(CATEGORY_NAME, Types.BOOLEAN, "BOOLEAN");
    public static final DataType TINYINT = new DataType(CATEGORY_NAME, Types.TINYINT, "TINYINT");
    public static final DataType SMALLINT = new DataType(CATEGORY_NAME, Types.SMALLINT, "SMALLINT");
    public static final DataType INTEGER = new DataType(CATEGORY_NAME, Types.INTEGER, "INTEGER");
    public static final DataType BIGINT = new DataType(CATEGORY_NAME, Types.BIGINT, "BIGINT");
    public static final DataType REAL = new DataType(CATEGORY_NAME, Types.REAL, "REAL");
    public static final DataType FLOAT = new DataType(CATEGORY_NAME, Types.FLOAT, "FLOAT");
    public static final DataType DOUBLE = new DataType(CATEGORY_NAME, Types.DOUBLE, "DOUBLE");
    public static final DataType NUMERIC = new DataType(CATEGORY_NAME, Types.NUMERIC, "NUMERIC");
    public static final DataType DECIMAL = new DataType(CATEGORY_NAME, Types.DECIMAL, "DECIMAL");
    public static final DataType DATE = new DataType(CATEGORY_NAME, Types.DATE, "DATE");
    public static final DataType TIME = new DataType(CATEGORY_NAME, Types.TIME, "TIME");
    public static final DataType TIMESTAMP = new DataType(CATEGORY_NAME, Types.TIMESTAMP, "TIMESTAMP");
    public static final DataType BINARY = new DataType(CATEGORY_NAME, Types.BINARY, "BINARY");
    public static final DataType VARBINARY = new DataType(CATEGORY_NAME, Types.VARBINARY, "VARBINARY");
    public static final DataType LONGVARBINARY = new DataType(CATEGORY_NAME, Types.LONGVARBINARY, "LONGVARBINARY");
    public static final DataType BLOB = new DataType(CATEGORY_NAME, Types.BLOB, "BLOB");
    public static final DataType ARRAY = new DataType(CATEGORY_NAME, Types.ARRAY, "ARRAY");
    public static final DataType JAVA_OBJECT = new DataType(CATEGORY_NAME, Types.JAVA_OBJECT, "JAVA_OBJECT");
    public static final DataType OTHER = new DataType(CATEGORY_NAME, Types.OTHER, "OTHER");

    private SqlDataType() {
    }

    static void registerDefinedDataType() {
        DataTypeFactory.register(SqlDataType.class);

        DataTypeFactory.bindConverting(NULL, JavaDataType.NULL);
        DataTypeFactory.bindConverting(CHAR, JavaDataType.STRING);
        DataTypeFactory.bindConverting(VARCHAR, JavaDataType.STRING);
        DataTypeFactory.bindConverting(LONGVARCHAR, JavaDataType.STRING);
        DataTypeFactory.bindConverting(CLOB, JavaDataType.STRING);
        DataTypeFactory.bindConverting(BIT, JavaDataType.BOOLEAN);
        DataTypeFactory.bindConverting(BOOLEAN, JavaDataType.BOOLEAN);
        DataTypeFactory.bindConverting(TINYINT, JavaDataType.BYTE);
        DataTypeFactory.bindConverting(SMALLINT, JavaDataType.SHORT);
        DataTypeFactory.bindConverting(INTEGER, JavaDataType.INT);
        DataTypeFactory.bindConverting(BIGINT, JavaDataType.LONG);
        DataTypeFactory.bindConverting(REAL, JavaDataType.FLOAT);
        DataTypeFactory.bindConverting(FLOAT, JavaDataType.DOUBLE);
        DataTypeFactory.bindConverting(DOUBLE, JavaDataType.DOUBLE);
        DataTypeFactory.bindConverting(NUMERIC, JavaDataType.BIG_DECIMAL);
        DataTypeFactory.bindConverting(DECIMAL, JavaDataType.BIG_DECIMAL);
        // SQL date and time map to the internal ONLY_DATE and ONLY_TIME types, as the platform
        // date and time do, so the three stay distinct on the way to the platform category.
        DataTypeFactory.bindConverting(DATE, JavaDataType.ONLY_DATE);
        DataTypeFactory.bindConverting(TIME, JavaDataType.ONLY_TIME);
        DataTypeFactory.bindConverting(TIMESTAMP, JavaDataType.DATE);
        DataTypeFactory.bindConverting(BINARY, JavaDataType.BYTE_ARRAY);
        DataTypeFactory.bindConverting(VARBINARY, JavaDataType.BYTE_ARRAY);
        DataTypeFactory.bindConverting(LONGVARBINARY, JavaDataType.BYTE_ARRAY);
        DataTypeFactory.bindConverting(BLOB, JavaDataType.BYTE_ARRAY);
        DataTypeFactory.bindConverting(ARRAY, JavaDataType.OBJECT_ARRAY);
        DataTypeFactory.bindConverting(JAVA_OBJECT, JavaDataType.OBJECT);
        DataTypeFactory.bindConverting(OTHER, JavaDataType.OBJECT);

        // One SQL type per Java type: the usual JDBC mapping of a Java value to a SQL type.
        DataTypeFactory.bindConverting(JavaDataType.NULL, NULL);
        DataTypeFactory.bindConverting(JavaDataType.BOOLEAN, BIT);
        DataTypeFactory.bindConverting(JavaDataType.BYTE, TINYINT);
        DataTypeFactory.bindConverting(JavaDataType.SHORT, SMALLINT);
        DataTypeFactory.bindConverting(JavaDataType.INT, INTEGER);
        DataTypeFactory.bindConverting(JavaDataType.LONG, BIGINT);
        DataTypeFactory.bindConverting(JavaDataType.FLOAT, REAL);
        DataTypeFactory.bindConverting(JavaDataType.DOUBLE, DOUBLE);
        DataTypeFactory.bindConverting(JavaDataType.CHAR, CHAR);

        DataTypeFactory.bindConverting(JavaDataType.BOOLEAN_OBJECT, BIT);
        DataTypeFactory.bindConverting(JavaDataType.BYTE_OBJECT, TINYINT);
        DataTypeFactory.bindConverting(JavaDataType.SHORT_OBJECT, SMALLINT);
        DataTypeFactory.bindConverting(JavaDataType.INT_OBJECT, INTEGER);
        DataTypeFactory.bindConverting(JavaDataType.LONG_OBJECT, BIGINT);
        DataTypeFactory.bindConverting(JavaDataType.FLOAT_OBJECT, REAL);
        DataTypeFactory.bindConverting(JavaDataType.DOUBLE_OBJECT, DOUBLE);
        DataTypeFactory.bindConverting(JavaDataType.CHAR_OBJECT, CHAR);

        DataTypeFactory.bindConverting(JavaDataType.STRING, VARCHAR);
        DataTypeFactory.bindConverting(JavaDataType.CHAR_ARRAY, VARCHAR);
        DataTypeFactory.bindConverting(JavaDataType.BIG_DECIMAL, NUMERIC);
        DataTypeFactory.bindConverting(JavaDataType.ONLY_DATE, DATE);
        DataTypeFactory.bindConverting(JavaDataType.ONLY_TIME, TIME);
        DataTypeFactory.bindConverting(JavaDataType.DATE, TIMESTAMP);
        DataTypeFactory.bindConverting(JavaDataType.BYTE_ARRAY, VARBINARY);
        DataTypeFactory.bindConverting(JavaDataType.OBJECT_ARRAY, ARRAY);
        DataTypeFactory.bindConverting(JavaDataType.OBJECT, JAVA_OBJECT);
    }

    /**
     * Register the data type that can be converted.
     * <p>
     * No edges are added here: the bindings of registerDefinedDataType already join every SQL
     * type to the Java graph in both directions, so SQL.INTEGER→JAVA.int→JAVA.long→SQL.BIGINT
     * makes isConvertible(SQL.INTEGER, SQL.BIGINT) true.
     * </p>
     */
    static void registerConvertible() {
    }
}
