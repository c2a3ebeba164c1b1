package com.talrifen.java.xapi.data.datatype;

import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.util.PlatformGlobals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that manages registration of data types, data type conversions, and searching.
 * <p>All basic data types are registered automatically when DataTypeFactory class is loaded.</p>
 * <p>Java category, platform data type registration, and data type change bindings are
 * in JavaDataType, PlatformDataType, SqlDataType respectively.</p>
 * <p>The category name is defined in each data type class of JAVA, PLATFORM, and SQL.</p>
 * <p>For registration by class, data types must be declared as public static final
 * DataType fields of that class.</p>
 *
 * @see DataType
 * @see JavaDataType
 * @see PlatformDataType
 * @see SqlDataType
 */
public class DataTypeFactory {

    /**
     * Null data type.
     */
    public static DataType NULL = JavaDataType.NULL;

    /**
     * cacheMap keys are upper-case "CATEGORY.number" and "CATEGORY.NAME"; convertingMap keys are
     * "category.typeName->category" built from the stored, case-sensitive names; nodeMap is keyed
     * by DataType.toString(); convertibleCacheMap by ordered pair key.
     */
    private static Map cacheMap = new ConcurrentHashMap();
    private static Map convertingMap = new HashMap();
    private static Map nodeMap = new HashMap();
    private static Map convertibleCacheMap = new HashMap();

    private static final String CONVERSION_BOOLEAN_STRING_KEY = "platform.data.DataType.conversion.booleanstring";
    private static final boolean IS_DEBUG = false;

    private static int debugStep = -1;
    private static StringBuffer debugBuffer = new StringBuffer();

    static {
        JavaDataType.registerDefinedDataType();
        PlatformDataType.registerDefinedDataType();
        SqlDataType.registerDefinedDataType();

        JavaDataType.registerConvertible();
        PlatformDataType.registerConvertible();
        SqlDataType.registerConvertible();
    }

    /**
     * Returns Java data type.
     * @param number Java data type identifier.
     * @return Java data type.
     */
    public static DataType getJavaDataType(int number) {
        return getDataType(JavaDataType.CATEGORY_NAME, number);
    }

    /**
     * Returns Java data type by name.
     * @param typeName Java data type name.
     * @return Java data type.
     */
    public static DataType getJavaDataType(String typeName) {
        return getDataType(JavaDataType.CATEGORY_NAME, typeName);
    }

    /**
     * Returns the Java data type of a class.
     * If no data type is registered for the class, a new data type is registered.
     * @param clazz Java class.
     * @return Java data type.
     */
    public static synchronized DataType getJavaDataType(Class clazz) {
        // The simple name is tried first, so "String" finds JAVA.String and int.class finds
        // JAVA.int through the case-insensitive lookup; the full name then finds a class
        // registered earlier by this method.
        DataType type = getJavaDataType(JavaDataType.getSimpleName(clazz));
        if (type != null) return type;

        type = getJavaDataType(clazz.getName());
        if (type != null) return type;

        // New ids continue above the highest declared Java id (52), so the first class registered
        // here gets 53.
        int newType = JavaDataType.getNewType();
        type = new DataType(JavaDataType.CATEGORY_NAME, newType, clazz.getName());
        register(type);
        return type;
    }

    /**
     * Returns Java data type.
     * @param dataType The data type to convert.
     * @return Java data type.
     */
    public static DataType getJavaDataType(DataType dataType) {
        if (dataType == null) return null;
        // The category test ignores case, but the converting key below uses the stored category
        // name as is. Example key: "PLATFORM.int->JAVA" gives JavaDataType.INT.
        if (JavaDataType.CATEGORY_NAME.equalsIgnoreCase(dataType.getCategoryName())) return dataType;

        String key = dataType.getCategoryName() + "." + dataType.getTypeName() + "->" + JavaDataType.CATEGORY_NAME;
        return (DataType) convertingMap.get(key);
    }

    /**
     * Returns platform data type.
     * @param number Platform data type identifier.
     * @return Platform data type.
     */
    public static DataType getPlatformDataType(int number) {
        return getDataType(PlatformDataType.CATEGORY_NAME, number);
    }

    /**
     * Returns platform data type by name.
     * @param typeName Platform data type name.
     * @return Platform data type.
     */
    public static DataType getPlatformDataType(String typeName) {
        return getDataType(PlatformDataType.CATEGORY_NAME, typeName);
    }

    /**
     * Returns platform data type of data type as a parameter.
     * @param dataType The data type of the data to convert.
     * @return Platform data type.
     */
    public static DataType getPlatformDataType(DataType dataType) {
        if (dataType == null) return null;
        if (PlatformDataType.CATEGORY_NAME.equalsIgnoreCase(dataType.getCategoryName())) return dataType;

        // Non-Java types reach the platform category in two hops, through their Java binding
        // first.
        DataType javaDataType = getJavaDataType(dataType);
        if (javaDataType == null) return null;

        String key = javaDataType.getCategoryName() + "." + javaDataType.getTypeName() + "->" + PlatformDataType.CATEGORY_NAME;
        return (DataType) convertingMap.get(key);
    }

    /**
     * Returns SQL data type.
     * @param number SQL data type identifier.
     * @return The SQL data type.
     */
    public static DataType getSqlDataType(int number) {
        return getDataType(SqlDataType.CATEGORY_NAME, number);
    }

    /**
     * Returns SQL data type by name.
     * @param typeName SQL data type name.
     * @return SQL data type.
     */
    public static DataType getSqlDataType(String typeName) {
        return getDataType(SqlDataType.CATEGORY_NAME, typeName);
    }

    /**
     * Returns the SQL data type of data type as a parameter.
     * @param dataType The data type of the data to convert.
     * @return SQL data type.
     */
    public static DataType getSqlDataType(DataType dataType) {
        if (dataType == null) return null;
        if (SqlDataType.CATEGORY_NAME.equalsIgnoreCase(dataType.getCategoryName())) return dataType;

        DataType javaDataType = getJavaDataType(dataType);
        if (javaDataType == null) return null;

        String key = javaDataType.getCategoryName() + "." + javaDataType.getTypeName() + "->" + SqlDataType.CATEGORY_NAME;
        return (DataType) convertingMap.get(key);
    }

    /**
     * Returns the data type of the category and data type identifier as parameters.
     * @param category Data type category.
     * @param typeNumber Data type identifier.
     * @return Data type.
     */
    public static DataType getDataType(String category, int typeNumber) {
        if (category == null) {
            return null;
        }

        // Keys are upper-cased, so lookups ignore case: ("platform", 3) becomes "PLATFORM.3".
        String key = category + '.' + typeNumber;
        return (DataType) cacheMap.get(key.toUpperCase());
    }

    /**
     * Returns a data type by looking up the data type name by category as a parameter.
     * @param category Data type category.
     * @param typeName Data type name.
     * @return Data type.
     */
    public static DataType getDataType(String category, String typeName) {
        if (category == null) {
            return null;
        }

        if (typeName == null) {
            return null;
        }

        // Names and numbers share one key space in cacheMap, so a type name made only of digits
        // would share a key with that type number.
        String key = category + '.' + typeName;
        return (DataType) cacheMap.get(key.toUpperCase());
    }

    /**
     * Returns the type of data passed as a parameter.
     * @param data Data.
     * @return The data type of the data passed as parameters.
     */
    public static DataType getDataTypeOfValue(Object data) {
        // Null data maps to the Java category's NULL, while every other branch returns a platform
        // type.
        if (data == null) {
            return NULL;
        } else if (data instanceof String) {
            // The property is read on every call and defaults to true, so "TRUE" or "false" is
            // typed as boolean unless it is set to false.
            boolean syncBooleanString = PlatformGlobals.getBooleanProperty(CONVERSION_BOOLEAN_STRING_KEY, true);
            if (((String)data).equalsIgnoreCase("true") || ((String)data).equalsIgnoreCase("false")) {
                if (syncBooleanString) {
                    return PlatformDataType.BOOLEAN;
                } else {
                    return PlatformDataType.STRING;
                }
            } else {
                return PlatformDataType.STRING;
            }
        } else if (data instanceof Integer) {
            return PlatformDataType.INT;
        } else if (data instanceof Boolean) {
            return PlatformDataType.BOOLEAN;
        } else if (data instanceof Long) {
            return PlatformDataType.LONG;
        } else if (data instanceof Float) {
            return PlatformDataType.FLOAT;
        } else if (data instanceof Double) {
            return PlatformDataType.DOUBLE;
        } else if (data instanceof BigDecimal) {
            return PlatformDataType.BIG_DECIMAL;
        } else if (data instanceof Date) {
            return PlatformDataType.DATE;
        } else if (data instanceof byte[]) {
            return PlatformDataType.BLOB;
        } else if (data instanceof DataSet) {
            return PlatformDataType.DATASET;
        } else {
            return PlatformDataType.UNDEFINED;
        }
    }

    /**
     * Registers the data types declared in the given class.
     * <p>The fields to be registered are final static fields with DataType as the data type.</p>
     * @param dataTypeDefinitionClazz Class declaring the data types to be registered.
     */
    public static void register(Class dataTypeDefinitionClazz) {
        // getFields returns only public fields, so package-private constants such as
        // JavaDataType.ONLY_DATE and ONLY_TIME are not put in cacheMap.
        Field[] fields = dataTypeDefinitionClazz.getFields();
        for (int i = 0, len = fields.length; i < len; i++) {
            try {
                if (isDataTypeField(fields[i])) {
                    register((DataType) fields[i].get(null));
                }
            } catch (IllegalArgumentException e) {
                Log log = LogFactory.getLog(DataTypeFactory.class);
                if (log.isDebugEnabled()) {
                    log.debug("Could not register data type: fields[" + i + "]=" + fields[i], e);                }
            } catch (IllegalAccessException e) {
                Log log = LogFactory.getLog(DataTypeFactory.class);
                if (log.isDebugEnabled()) {
                    log.debug("Could not register data type: fields[" + i + "]=" + fields[i], e);                }
            }
        }
    }

    /**
     * Registers the data type passed in as the parameter.
     * @param type The data type to register.
     */
    public static void register(DataType type) {
        // Null types or categories are ignored. The type is stored under both its number and its
        // name, and a later type with the same key replaces the earlier one.
        if (type == null) return;
        String key = type.getCategoryName();
        if (key == null) return;

        key = type.getCategoryName() + "." + type.getType();
        cacheMap.put(
                key.toUpperCase(),
                type);

        key = type.getCategoryName() + "." + type.getTypeName();
        cacheMap.put(
                key.toUpperCase(),
                type);
    }

    /**
     * Binds the conversion of a data type to the data type of another category.
     * @param sourceType Data type to be converted.
     * @param convertedType Data type converted from the source type.
     */
    public static void bindConverting(DataType sourceType, DataType convertedType) {
        // Both arguments must be non-null. Only one target per source and target category is kept,
        // and each binding also adds a one-way convertibility edge.
        String key = sourceType.getCategoryName() + '.' + sourceType.getTypeName() + "->" + convertedType.getCategoryName();
        convertingMap.put(key, convertedType);
        setAsConvertible(sourceType, convertedType);
    }

    /**
     * Returns whether two data types can be converted.
     *
     * @param type1 Data type 1.
     * @param type2  Data type 2.
     * @return Returns {@code true} if conversion is possible, {@code false} otherwise.
     */
    public static synchronized boolean isConvertible(DataType type1, DataType type2) {
        // Results are cached per ordered pair; a type with no graph node returns false without
        // being cached.
        if (type1 == null || type2 == null) {
            return false;
        }

        String key = getPairKey(type1, type2);
        Boolean result = (Boolean) convertibleCacheMap.get(key);
        if (result == null){
            Node node1 = (Node) nodeMap.get(type1.toString());
            // The target is matched by name only, so a fresh node is enough and nodeMap is left
            // unchanged.
            Node node2 = new Node(type2);
            if (node1 == null) {
                return false;
            }

            // A new key per search lets visit marks from earlier searches be ignored without a
            // reset, and stops cycles such as INT↔INT_OBJECT from recursing forever.
            String currentSearchKey = "" + Thread.currentThread().hashCode() + ':' + new SecureRandom().nextDouble();
            // A type with a graph node is always convertible to itself, because the first node
            // visited already matches by name.
            result = new Boolean(node1.isLinkedTo(node2, currentSearchKey));
            convertibleCacheMap.put(key, result);
        }
        return result.booleanValue();
    }

    /**
     * Set whether data types can be converted.
     *
     * @param type1 Data type 1.
     * @param type2 Data type 2.
     */
    public static synchronized void setAsConvertible(DataType type1, DataType type2) {
        // Nodes are created on demand and edges are directed from type1 to type2.
        Node fromNode = (Node) nodeMap.get(type1.toString());
        if (fromNode == null) {
            fromNode = new Node(type1);
            nodeMap.put(type1.toString(), fromNode);
        }

        Node toNode = (Node) nodeMap.get(type2.toString());
        if (toNode == null) {
            toNode = new Node(type2);
            nodeMap.put(type2.toString(), toNode);
        }

        // has() compares nodes by identity, which works because nodeMap holds one node per key.
        // Adding an edge clears all cached results, since an earlier false may now be true.
        if (fromNode.has(toNode)) {
            return;
        } else {
            fromNode.addAsToNode(toNode);
            convertibleCacheMap.clear();
        }
    }

    /**
     * Only static final fields whose value's exact class is DataType qualify; subclasses are not
     * registered.
     */
    static boolean isDataTypeField(Field field) {
        if (!Modifier.isFinal(field.getModifiers())) {
            return false;
        }
        if (!Modifier.isStatic(field.getModifiers())) {
            return false;
        }
        try {
            return field.get(null).getClass() == DataType.class;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    /**
     * Node of the directed convertibility graph; currentSearchKey marks the last search that
     * visited it.
     */
    private static class Node {
        private final String name;
        private final List toNodeList;
        private String currentSearchKey;

        private Node(DataType type) {
            this.name = type.toString();
            this.toNodeList = new ArrayList();
        }

        /**
         * Depth-first search; a node already visited in this search returns false.
         */
        public boolean isLinkedTo(Node toNode, String currentSearchKey) {
            if (currentSearchKey.equals(this.currentSearchKey)) return false;

            // The mark is set before recursing so cycles end.
            this.currentSearchKey = currentSearchKey;

            if (name.equals(toNode.name)) {
                return true;
            } else {
                for (Iterator iterator = toNodeList.iterator(); iterator.hasNext();) {
                    Node eachNode = (Node) iterator.next();
                    if (eachNode.isLinkedTo(toNode, currentSearchKey)) {
                        return true;
                    }
                }
                return false;
            }
        }

        private void addAsToNode(Node toNode) {
            toNodeList.add(toNode);
        }

        private boolean has(Node toNode) {
            return toNodeList.contains(toNode);
        }
    }

    /**
     * The key is ordered, so "JAVA.int->JAVA.long" and its reverse are cached separately.
     */
    private static String getPairKey(DataType type1, DataType type2) {
        return type1.toString() + "->" + type2.toString();
    }
}
