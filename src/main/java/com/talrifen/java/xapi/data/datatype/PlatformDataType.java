/*
 * Declares the fixed platform-category types and, when DataTypeFactory loads, registers them and
 * links them to Java types in both directions. It then adds conversion edges among platform types
 * and a few that cross categories. bindConverting stores a direct mapping, which
 * getJavaDataType(DataType) and getPlatformDataType(DataType) read, and also adds a graph edge.
 * setAsConvertible adds only the edge, and isConvertible follows edges through any number of
 * steps. getType and getDefaultSize turn any type into a platform identifier through the Java
 * mapping.
 */
package com.talrifen.java.xapi.data.datatype;

import com.talrifen.java.xapi.data.DataTypes;

/**
 * Class defining platform data types.
 * <p>
 * This class is loaded when the DataTypeFactory class is loaded
 * and registerDefinedDataType of this class is called.
 * </p>
 * <p>
 * Platform data types are bound to compatible Java data types and vice versa.
 * </p>
 * <p>
 * The category name is used when registering and searching data types.
 * It is converted to uppercase and registered by DataTypeFactory's register.
 * </p>
 *
 * @see DataType
 * @see DataTypeFactory
 * @see JavaDataType
 * @see SqlDataType
 */
public class PlatformDataType {
    public static final String CATEGORY_NAME = "PLATFORM";

    /**
     * register stores each type under uppercase "PLATFORM.<id>" and "PLATFORM.<name>" keys, so a
     * repeated id or name replaces the earlier entry in the lookup. getDataTypeOfValue returns
     * UNDEFINED for values it does not recognise.
     */
    public static final DataType UNDEFINED = new DataType(CATEGORY_NAME, 0, "undefined");
    public static final DataType NULL = new DataType(CATEGORY_NAME, 1, "null");
    public static final DataType STRING = new DataType(CATEGORY_NAME, 2, "string");
    public static final DataType INT = new DataType(CATEGORY_NAME, 3, "int");
    public static final DataType BOOLEAN = new DataType(CATEGORY_NAME, 4, "boolean");
    public static final DataType LONG = new DataType(CATEGORY_NAME, 5, "long");
    public static final DataType FLOAT = new DataType(CATEGORY_NAME, 6, "float");
    public static final DataType DOUBLE = new DataType(CATEGORY_NAME, 7, "double");
    public static final DataType BIG_DECIMAL = new DataType(CATEGORY_NAME, 8, "bigdecimal");
    public static final DataType DATE = new DataType(CATEGORY_NAME, 9, "date");
    public static final DataType TIME = new DataType(CATEGORY_NAME, 10, "time");
    public static final DataType DATE_TIME = new DataType(CATEGORY_NAME, 11, "datetime");
    public static final DataType BLOB = new DataType(CATEGORY_NAME, 12, "blob");
    public static final DataType DATASET = new DataType(CATEGORY_NAME, 21, "dataset");
    public static final DataType INVALID = new DataType(CATEGORY_NAME, 30, "invalid");

    private PlatformDataType() {
    }

    /**
     * A platform type is returned unchanged. Any other type goes to Java first, then Java to
     * platform: SHORT becomes key "JAVA.short->PLATFORM", then INT, then 3. If no mapping exists,
     * getPlatformDataType returns null and this call throws NullPointerException.
     */
    public static int getType(DataType dataType) {
        return DataTypeFactory.getPlatformDataType(dataType).getType();
    }

    /**
     * Uses the same resolution as getType, so it has the same null behaviour, before the
     * identifier is passed on.
     */
    public static int getDefaultSize(DataType dataType) {
        return DataTypes.getDefaultSize(getType(dataType));
    }

    static void registerDefinedDataType() {
        // Only public static final fields whose value's class is exactly DataType are registered,
        // so CATEGORY_NAME is skipped.
        DataTypeFactory.register(PlatformDataType.class);

        // Each call stores key "PLATFORM.<name>->JAVA", which getJavaDataType(DataType) reads. A
        // second binding with the same key replaces the first. Each call also adds the same edge
        // to the conversion graph.
        DataTypeFactory.bindConverting(UNDEFINED, JavaDataType.OBJECT);
        DataTypeFactory.bindConverting(NULL, JavaDataType.NULL);
        DataTypeFactory.bindConverting(STRING, JavaDataType.STRING);
        DataTypeFactory.bindConverting(INT, JavaDataType.INT);
        DataTypeFactory.bindConverting(BOOLEAN, JavaDataType.BOOLEAN);
        DataTypeFactory.bindConverting(LONG, JavaDataType.LONG);
        DataTypeFactory.bindConverting(FLOAT, JavaDataType.FLOAT);
        DataTypeFactory.bindConverting(DOUBLE, JavaDataType.DOUBLE);
        DataTypeFactory.bindConverting(BIG_DECIMAL, JavaDataType.BIG_DECIMAL);
        // DATE and TIME go to the package-private ONLY_DATE and ONLY_TIME, while DATE_TIME goes to
        // the java.util.Date type. The reverse bindings below follow the same split.
        DataTypeFactory.bindConverting(DATE, JavaDataType.ONLY_DATE);
        DataTypeFactory.bindConverting(TIME, JavaDataType.ONLY_TIME);
        DataTypeFactory.bindConverting(DATE_TIME, JavaDataType.DATE);
        DataTypeFactory.bindConverting(BLOB, JavaDataType.BYTE_ARRAY);
        // Both DATASET and UNDEFINED map to JAVA.Object, but the reverse binding sends JAVA.Object
        // only to UNDEFINED. So DATASET does not come back as itself after a round trip.
        DataTypeFactory.bindConverting(DATASET, JavaDataType.OBJECT);
        DataTypeFactory.bindConverting(INVALID, JavaDataType.INVALID);

        // These keys have the form "JAVA.<name>->PLATFORM". Byte and short widen to INT, and char
        // becomes STRING.
        DataTypeFactory.bindConverting(JavaDataType.BYTE, INT);
        DataTypeFactory.bindConverting(JavaDataType.SHORT, INT);
        DataTypeFactory.bindConverting(JavaDataType.INT, INT);
        DataTypeFactory.bindConverting(JavaDataType.LONG, LONG);
        DataTypeFactory.bindConverting(JavaDataType.FLOAT, FLOAT);
        DataTypeFactory.bindConverting(JavaDataType.DOUBLE, DOUBLE);
        DataTypeFactory.bindConverting(JavaDataType.BOOLEAN, BOOLEAN);
        DataTypeFactory.bindConverting(JavaDataType.CHAR, STRING);

        DataTypeFactory.bindConverting(JavaDataType.BYTE_OBJECT, INT);
        DataTypeFactory.bindConverting(JavaDataType.SHORT_OBJECT, INT);
        DataTypeFactory.bindConverting(JavaDataType.INT_OBJECT, INT);
        DataTypeFactory.bindConverting(JavaDataType.LONG_OBJECT, LONG);
        DataTypeFactory.bindConverting(JavaDataType.FLOAT_OBJECT, FLOAT);
        DataTypeFactory.bindConverting(JavaDataType.DOUBLE_OBJECT, DOUBLE);
        DataTypeFactory.bindConverting(JavaDataType.BOOLEAN_OBJECT, BOOLEAN);
        DataTypeFactory.bindConverting(JavaDataType.CHAR_OBJECT, STRING);

        DataTypeFactory.bindConverting(JavaDataType.STRING, STRING);
        DataTypeFactory.bindConverting(JavaDataType.ONLY_DATE, DATE);
        DataTypeFactory.bindConverting(JavaDataType.ONLY_TIME, TIME);
        DataTypeFactory.bindConverting(JavaDataType.DATE, DATE_TIME);

        DataTypeFactory.bindConverting(JavaDataType.OBJECT, UNDEFINED);
        DataTypeFactory.bindConverting(JavaDataType.NULL, NULL);
        DataTypeFactory.bindConverting(JavaDataType.BIG_DECIMAL, BIG_DECIMAL);
        DataTypeFactory.bindConverting(JavaDataType.OBJECT_ARRAY, UNDEFINED);
        DataTypeFactory.bindConverting(JavaDataType.BYTE_ARRAY, BLOB);
        DataTypeFactory.bindConverting(JavaDataType.CHAR_ARRAY, STRING);
        DataTypeFactory.bindConverting(JavaDataType.INVALID, INVALID);
    }

    /**
     * Register the data type that can be converted.
     * <p>
     * boolean→int <br>
     * int→long, int→float <br>
     * float→double <br>
     * long→double, long→big decimal, long→string, long→datetime <br>
     * double→big decimal, double→string <br>
     * big decimal→string <br>
     * date→datetime, date→string <br>
     * time→datetime, time→string <br>
     * datetime→long, datetime→string <br>
     * big decimal→java big decimal, java long→big decimal <br>
     * date↔java only date, time↔java only time <br>
     * </p>
     */
    static void registerConvertible() {
        // These calls add graph edges but no direct mappings, and each new edge clears
        // convertibleCacheMap. For example, isConvertible(BOOLEAN, DOUBLE) is true through
        // BOOLEAN→INT→FLOAT→DOUBLE.
        setAsConvertible(BOOLEAN, INT);
        setAsConvertible(INT, LONG);
        setAsConvertible(INT, FLOAT);
        setAsConvertible(FLOAT, DOUBLE);
        setAsConvertible(LONG, DOUBLE);
        setAsConvertible(LONG, BIG_DECIMAL);
        setAsConvertible(DOUBLE, BIG_DECIMAL);

        setAsConvertible(LONG, STRING);
        setAsConvertible(DOUBLE, STRING);
        setAsConvertible(BIG_DECIMAL, STRING);

        setAsConvertible(DATE, DATE_TIME);
        setAsConvertible(TIME, DATE_TIME);
        setAsConvertible(LONG, DATE_TIME);
        // Together with the LONG→DATE_TIME edge, this forms a cycle. Node.isLinkedTo tags each
        // node it visits with the key of the current search, so it stops instead of recursing
        // forever.
        setAsConvertible(DATE_TIME, LONG);

        setAsConvertible(DATE, STRING);
        setAsConvertible(TIME, STRING);
        setAsConvertible(DATE_TIME, STRING);

        // setAsConvertible returns early when the edge already exists, and in that case the cache
        // is left intact.
        setAsConvertible(BIG_DECIMAL, JavaDataType.BIG_DECIMAL);

        // This is a cross-category edge. The earlier binding only linked JAVA.long to
        // PLATFORM.long.
        setAsConvertible(JavaDataType.LONG, BIG_DECIMAL);

        setAsConvertible(DATE, JavaDataType.ONLY_DATE);
        setAsConvertible(TIME, JavaDataType.ONLY_TIME);

        setAsConvertible(JavaDataType.ONLY_DATE, DATE);
        setAsConvertible(JavaDataType.ONLY_TIME, TIME);
    }

    /**
     * Delegates to the factory method, which is synchronized and creates missing graph nodes.
     */
    private static void setAsConvertible(DataType type1, DataType type2) {
        DataTypeFactory.setAsConvertible(type1, type2);
    }
}
