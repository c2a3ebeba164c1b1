package com.talrifen.java.xapi.data.datatype;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Class defining data types on Java.
 * Data type category is the same as the category name.
 * <p>
 * This class is loaded when the DataTypeFactory class is loaded and the registerDefinedDataType of this class is called.
 * </p>
 * <p>
 * The category name is used when registering and searching data types.
 * It is converted to uppercase and registered by DataTypeFactory's register.
 * </p>
 *
 * @see DataType
 * @see DataTypeFactory
 */
public class JavaDataType {
    /**
     * Registered upper-case in cacheMap, while convertingMap keys use "JAVA" exactly as written.
     */
    public static final String CATEGORY_NAME = "JAVA";

    /**
     * Ids must be unique in this category, since registration replaces any type already stored
     * under "JAVA.<id>".
     */
    public static final DataType BYTE = new DataType(CATEGORY_NAME, 1, "byte");
    public static final DataType SHORT = new DataType(CATEGORY_NAME, 2, "short");
    public static final DataType INT = new DataType(CATEGORY_NAME, 3, "int");
    public static final DataType LONG = new DataType(CATEGORY_NAME, 4, "long");
    public static final DataType FLOAT = new DataType(CATEGORY_NAME, 5, "float");
    public static final DataType DOUBLE = new DataType(CATEGORY_NAME, 6, "double");
    public static final DataType BOOLEAN = new DataType(CATEGORY_NAME, 7, "boolean");
    public static final DataType CHAR = new DataType(CATEGORY_NAME, 8, "char");
    /**
     * Names are built from the simple class name, e.g. "Byte_OBJECT", so a lookup by "Byte" does
     * not find them.
     */
    public static final DataType BYTE_OBJECT = new DataType(CATEGORY_NAME, 11, getSimpleName(Byte.class) + "_OBJECT");
    public static final DataType SHORT_OBJECT = new DataType(CATEGORY_NAME, 12, getSimpleName(Short.class) + "_OBJECT");
    public static final DataType INT_OBJECT = new DataType(CATEGORY_NAME, 13, getSimpleName(Integer.class) + "_OBJECT");
    public static final DataType LONG_OBJECT = new DataType(CATEGORY_NAME, 14, getSimpleName(Long.class) + "_OBJECT");
    public static final DataType FLOAT_OBJECT = new DataType(CATEGORY_NAME, 15, getSimpleName(Float.class) + "_OBJECT");
    public static final DataType DOUBLE_OBJECT = new DataType(CATEGORY_NAME, 16, getSimpleName(Double.class) + "_OBJECT");
    public static final DataType BOOLEAN_OBJECT = new DataType(CATEGORY_NAME, 17, getSimpleName(Boolean.class) + "_OBJECT");
    public static final DataType CHAR_OBJECT = new DataType(CATEGORY_NAME, 18, getSimpleName(Character.class) + "_OBJECT");
    public static final DataType STRING = new DataType(CATEGORY_NAME, 21, getSimpleName(String.class));
    public static final DataType DATE = new DataType(CATEGORY_NAME, 22, getSimpleName(Date.class));
    public static final DataType OBJECT = new DataType(CATEGORY_NAME, 23, getSimpleName(Object.class));
    public static final DataType NULL = new DataType(CATEGORY_NAME, 24, "null");
    public static final DataType BIG_DECIMAL = new DataType(CATEGORY_NAME, 25, getSimpleName(BigDecimal.class));
    public static final DataType OBJECT_ARRAY = new DataType(CATEGORY_NAME, 31, "Object[]");
    public static final DataType BYTE_ARRAY = new DataType(CATEGORY_NAME, 32, "byte[]");
    public static final DataType CHAR_ARRAY = new DataType(CATEGORY_NAME, 33, "char[]");
    public static final DataType INVALID = new DataType(CATEGORY_NAME, 40, "invalid");

    // internal types bound to the platform date and time types
    static final DataType ONLY_DATE = new DataType(CATEGORY_NAME, 51, "only_date");
    /**
     * Package-private, so register(Class) skips these; they are reached through bindConverting and
     * graph edges only.
     */
    static final DataType ONLY_TIME = new DataType(CATEGORY_NAME, 52, "only_time");

    /**
     * Must stay below all DataType fields: static initializers run in textual order, and earlier
     * the fields would still be null. The result here is 52.
     */
    private static int maxType = getMaxType();

    private JavaDataType() {
    }

    static void registerDefinedDataType() {
        DataTypeFactory.register(JavaDataType.class);
    }

    /**
     * Register the data type that can be converted.
     *
     * <p>
     * byte↔byte object, byte→char <br>
     * char↔char object, char→short <br>
     * short↔short object, short→int <br>
     * int↔int object, int→long, int→float <br>
     * long↔long object, long→big decimal <br>
     * float↔float object, float→double, float→big decimal <br>
     * double↔double object, double→string <br>
     * boolean↔boolean object, boolean→byte <br>
     * big decimal→string <br>
     * string→java.lang.object <br>
     * date→string, date→long <br>
     * </p>
     */
    static void registerConvertible() {
        // Edges are one-way, so wrapper pairs are added in both directions. Chains make conversion
        // transitive: BOOLEAN→BYTE→CHAR→SHORT→INT→LONG→BIG_DECIMAL→STRING→OBJECT makes
        // isConvertible(BOOLEAN, OBJECT) true.
        setAsConvertible(BYTE, BYTE_OBJECT);
        setAsConvertible(SHORT, SHORT_OBJECT);
        setAsConvertible(INT, INT_OBJECT);
        setAsConvertible(LONG, LONG_OBJECT);
        setAsConvertible(FLOAT, FLOAT_OBJECT);
        setAsConvertible(DOUBLE, DOUBLE_OBJECT);
        setAsConvertible(CHAR, CHAR_OBJECT);
        setAsConvertible(BOOLEAN, BOOLEAN_OBJECT);

        setAsConvertible(BYTE_OBJECT, BYTE);
        setAsConvertible(SHORT_OBJECT, SHORT);
        setAsConvertible(INT_OBJECT, INT);
        setAsConvertible(LONG_OBJECT, LONG);
        setAsConvertible(FLOAT_OBJECT, FLOAT);
        setAsConvertible(DOUBLE_OBJECT, DOUBLE);
        setAsConvertible(CHAR_OBJECT, CHAR);
        setAsConvertible(BOOLEAN_OBJECT, BOOLEAN);

        setAsConvertible(BOOLEAN, BYTE);
        setAsConvertible(BYTE, CHAR);
        setAsConvertible(CHAR, SHORT);

        setAsConvertible(SHORT, INT);

        setAsConvertible(INT, LONG);

        setAsConvertible(INT, FLOAT);

        setAsConvertible(FLOAT, DOUBLE);

        setAsConvertible(LONG, BIG_DECIMAL);
        setAsConvertible(FLOAT, BIG_DECIMAL);

        setAsConvertible(DOUBLE, STRING);

        setAsConvertible(DATE, STRING);

        setAsConvertible(BIG_DECIMAL, STRING);

        setAsConvertible(STRING, OBJECT);

        setAsConvertible(DATE, LONG);
    }

    /**
     * "java.lang.String" gives "String"; a name without a dot is returned whole, since lastIndexOf
     * gives -1.
     */
    static String getSimpleName(Class clazz) {
        String fullName = clazz.getName();
        return fullName.substring(fullName.lastIndexOf('.') + 1);
    }

    /**
     * Synchronized so concurrent callers get distinct ids; each call raises the shared maximum by
     * one.
     */
    static synchronized int getNewType() {
        maxType++;
        return maxType;
    }

    private static void setAsConvertible(DataType type1, DataType type2) {
        DataTypeFactory.setAsConvertible(type1, type2);
    }

    private static int getMaxType() {
        // Starts at -1, so a class without DataType fields yields -1.
        int maxType = -1;
        Field[] fields = JavaDataType.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (DataTypeFactory.isDataTypeField(fields[i]) == false) {
                continue;
            }
            try {
                int type = ((DataType) fields[i].get(null)).getType();
                if (type > maxType) {
                    maxType = type;
                }
            } catch (IllegalArgumentException e) {
                continue;
            } catch (IllegalAccessException e) {
                continue;
            }
        }
        return maxType;
    }
}
