package com.talrifen.java.xapi.data.datatype;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data type identified by a category name, a type identifier and a type name.
 * <p>
 * Basic data types are defined in {@link JavaDataType} and {@link PlatformDataType}
 * and are registered in {@link DataTypeFactory}.
 * </p>
 */
public class DataType {
    /**
     * All three values are fixed at construction; toString() combines category and name into the
     * key the factory uses for graph nodes and convertibility pairs.
     */
    private final String categoryName;
    private final int type;
    private final String typeName;

    /**
     * Package-private, so new types come only from this package, e.g.
     * DataTypeFactory.getJavaDataType(Class).
     */
    DataType(String categoryName, int type, String typeName) {
        this.categoryName = categoryName;
        this.type = type;
        this.typeName = typeName;
    }

    /**
     * Gets the name of the category to which this type belongs.
     * @return Category name, for example JavaDataType.CATEGORY_NAME or PlatformDataType.CATEGORY_NAME.
     */
    public String getCategoryName() {
        return this.categoryName;
    }

    /**
     * Gets the data type identifier.
     * @return Data type identifier.
     */
    public int getType() {
        return this.type;
    }

    /**
     * Returns the data type name.
     * @return Data type name.
     */
    public String getTypeName() {
        return this.typeName;
    }

    /**
     * The result, e.g. "JAVA.int", is the lookup key in DataTypeFactory's node map, so changing
     * this format changes every convertibility lookup.
     */
    public String toString() {
        return this.categoryName + '.' + this.typeName;
    }

    /**
     * Returns the largest value among the public int fields of the given class, or 0 if none is larger.
     */
    static int getMaxDefinitionValue(Class clazz) {
        // Starting at 0 means negative field values never win, and a class without int fields
        // yields 0.
        int maxType = 0;
        Field[] fields = clazz.getFields();
        for (int i = 0, len = fields.length; i < len; i++) {
            try {
                // Matches the primitive type name, so Integer fields are skipped.
                if ("int".equals(fields[i].getType().getName())) {
                    int type = fields[i].getInt(null);
                    if (type > maxType) {
                        maxType = type;
                    }
                }
            } catch (IllegalArgumentException e) {
                Log log = LogFactory.getLog(DataType.class);
                if (log.isDebugEnabled()) {
                    log.debug("Invalid data type field: fields[" + i + "]=" + fields[i], e);
                }
            } catch (IllegalAccessException e) {
                Log log = LogFactory.getLog(DataType.class);
                if (log.isDebugEnabled()) {
                    log.debug("Could not access data type field: fields[" + i + "]=" + fields[i], e);
                }
            }
        }
        return maxType;
    }
}
