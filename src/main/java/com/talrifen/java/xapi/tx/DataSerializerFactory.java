/*
 * Keeps one static table from type names to serializers, part serializers and deserializers, and
 * hands them out by name. Each key is the trimmed type plus a kind suffix, so one type name can
 * hold one entry of each kind. The value is either a ready object, returned as the same shared
 * instance on every lookup, or a Class, instantiated afresh on each lookup. The built-in Platform
 * and MiBinary classes are loaded when the class initialises. Registration puts new entries in or
 * replaces existing ones, and lookups fail with null rather than an exception.
 */
package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.tx.impl.MiBinaryDataDeserializer;
import com.talrifen.java.xapi.tx.impl.PlatformBinaryDataDeserializer;
import com.talrifen.java.xapi.tx.impl.PlatformBinaryDataSerializer;
import com.talrifen.java.xapi.tx.impl.PlatformBinaryPartDataSerializer;
import com.talrifen.java.xapi.tx.impl.PlatformJsonDataDeserializer;
import com.talrifen.java.xapi.tx.impl.PlatformJsonDataSerializer;
import com.talrifen.java.xapi.tx.impl.PlatformSsvDataDeserializer;
import com.talrifen.java.xapi.tx.impl.PlatformSsvDataSerializer;
import com.talrifen.java.xapi.tx.impl.PlatformSsvExtDataSerializer;
import com.talrifen.java.xapi.tx.impl.PlatformSsvPartDataSerializer;
import com.talrifen.java.xapi.tx.impl.PlatformXmlDataDeserializer;
import com.talrifen.java.xapi.tx.impl.PlatformXmlDataSerializer;
import com.talrifen.java.xapi.tx.impl.PlatformXmlPartDataSerializer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSerializerFactory {

	/**
	 * Appended to the trimmed type to make the key: "PlatformXml" becomes
	 * "PlatformXml.serializer".
	 */
	private static final String SUFFIX_SERIALIZER = ".serializer"; //$NON-NLS-1$
	private static final String SUFFIX_PART_SERIALIZER = ".partserializer"; //$NON-NLS-1$
	private static final String SUFFIX_DESERIALIZER = ".deserializer"; //$NON-NLS-1$
	
	/**
	 * Values are either instances of the matching interface or Class objects; the three getters
	 * tell the two apart with instanceof.
	 */
	private static Map filters = new HashMap();
	static {
		// Runs once on class load, before any getter or register call can see the map.
		initSerializers(filters);
		initPartSerializers(filters);
		initDeserializers(filters);
	}

	/**
	 * Returns null when the type has no serializer entry, or when creating it fails. Lookup is
	 * case-sensitive, and surrounding spaces are ignored, so " PlatformJson " finds
	 * "PlatformJson.serializer" and yields a new PlatformJsonDataSerializer.
	 */
	public static DataSerializer getSerializer(String type) {
		// StringUtils.trim(null) gives null, so a null type looks up "null.serializer" and
		// normally ends in null rather than an exception.
		Object obj = filters.get(StringUtils.trim(type) + SUFFIX_SERIALIZER);
		if (obj instanceof DataSerializer) {
			return (DataSerializer) obj;
		} else if (obj instanceof Class) {
			try {
				// A registered Class is instantiated on every call, so each caller gets its own
				// serializer.
				return (DataSerializer) ((Class) obj).newInstance();
			} catch (Throwable t) {
				Log log = LogFactory.getLog(DataSerializerFactory.class);
				if (log.isErrorEnabled()) {
					log.error("Could not create DataSerializer: type=" + type, t); //$NON-NLS-1$
				}
			}
		}

		return null;
	}

	/**
	 * Only PlatformXml, PlatformBinary and PlatformSsv have built-in part serializers, so
	 * "PlatformJson" gives null unless one is registered.
	 */
	public static PartDataSerializer getPartSerializer(String type) {
		Object obj = filters.get(StringUtils.trim(type) + SUFFIX_PART_SERIALIZER);
		if (obj instanceof PartDataSerializer) {
			return (PartDataSerializer) obj;
		} else if (obj instanceof Class) {
			try {
				return (PartDataSerializer) ((Class) obj).newInstance();
			} catch (Throwable t) {
				Log log = LogFactory.getLog(DataSerializerFactory.class);
				if (log.isErrorEnabled()) {
					log.error("Could not create PartDataSerializer: type=" + type, t); //$NON-NLS-1$
				}
			}
		}

		return null;
	}
	
	/**
	 * The built-in table adds "MiBinary", which has a deserializer but no serializer.
	 */
	public static DataDeserializer getDeserializer(String type) {
		Object obj = filters.get(StringUtils.trim(type) + SUFFIX_DESERIALIZER);
		if (obj instanceof DataDeserializer) {
			return (DataDeserializer) obj;
		} else if (obj instanceof Class) {
			try {
				return (DataDeserializer) ((Class) obj).newInstance();
			} catch (Throwable t) {
				Log log = LogFactory.getLog(DataSerializerFactory.class);
				if (log.isErrorEnabled()) {
					log.error("Could not create DataDeserializer: type=" + type, t); //$NON-NLS-1$
				}
			}
		}

		return null;
	}
	
	/**
	 * An object is stored as given and is then shared by all later getSerializer calls. A Class is
	 * stored only after a trial instance proves it implements DataSerializer. Anything else is
	 * logged and ignored. A later registration for the same type replaces the earlier one.
	 */
	public static void registerSerializer(String type, Object serializer) {
		checkType(type);
		Log log = LogFactory.getLog(DataSerializerFactory.class);
		// The key is built from the trimmed type, so " PlatformXml" and "PlatformXml" replace the
		// same entry.
		String trimmedType = type.trim();
		
		if (serializer instanceof DataSerializer) {
			filters.put(trimmedType + SUFFIX_SERIALIZER, serializer);
			if (log.isDebugEnabled()) {
				log.debug("Register DataSerializer: type=" + type + ", serializer=" + serializer); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (serializer instanceof Class) {
			try {
				// The trial instance is thrown away; the Class itself is what gets stored, so the
				// constructor runs again on each lookup.
				Object obj = ((Class) serializer).newInstance();
				if (obj instanceof DataSerializer) {
					filters.put(trimmedType + SUFFIX_SERIALIZER, serializer);
					if (log.isDebugEnabled()) {
						log.debug("Register DataSerializer: type=" + type + ", serializer=" + serializer); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					if (log.isWarnEnabled()) {
						log.warn("Could not register DataSerializer: type=" + type + ", serializer=" + serializer); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			} catch (Throwable t) {
				if (log.isErrorEnabled()) {
					log.error("Could not register DataSerializer: type=" + type + ", serializer=" + serializer, t); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} else {
			if (log.isWarnEnabled()) {
				log.warn("Could not register DataSerializer: type=" + type + ", serializer=" + serializer); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Same flow as registerSerializer, checked against PartDataSerializer and stored under the
	 * ".partserializer" key.
	 */
	public static void registerPartSerializer(String type, Object serializer) {
		checkType(type);
		Log log = LogFactory.getLog(DataSerializerFactory.class);
		String trimmedType = type.trim();
		
		if (serializer instanceof PartDataSerializer) {
			filters.put(trimmedType + SUFFIX_PART_SERIALIZER, serializer);
			if (log.isDebugEnabled()) {
				log.debug("Register PartDataSerializer: type=" + type + ", serializer=" + serializer); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (serializer instanceof Class) {
			try {
				Object obj = ((Class) serializer).newInstance();
				if (obj instanceof PartDataSerializer) {
					filters.put(trimmedType + SUFFIX_PART_SERIALIZER, serializer);
					if (log.isDebugEnabled()) {
						log.debug("Register PartDataSerializer: type=" + type + ", serializer=" + serializer); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					if (log.isWarnEnabled()) {
						log.warn("Could not register PartDataSerializer: type=" + type + ", serializer=" + serializer); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			} catch (Throwable t) {
				if (log.isErrorEnabled()) {
					log.error("Could not register PartDataSerializer: type=" + type + ", serializer=" + serializer, t); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} else {
			if (log.isWarnEnabled()) {
				log.warn("Could not register PartDataSerializer: type=" + type + ", serializer=" + serializer); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Same flow as registerSerializer, checked against DataDeserializer and stored under the
	 * ".deserializer" key.
	 */
	public static void registerDeserializer(String type, Object deserializer) {
		checkType(type);
		Log log = LogFactory.getLog(DataSerializerFactory.class);
		String trimmedType = type.trim();
		
		if (deserializer instanceof DataDeserializer) {
			filters.put(trimmedType + SUFFIX_DESERIALIZER, deserializer);
			if (log.isDebugEnabled()) {
				log.debug("Register DataDeserializer: type=" + type + ", deserializer=" + deserializer); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (deserializer instanceof Class) {
			try {
				Object obj = ((Class) deserializer).newInstance();
				if (obj instanceof DataDeserializer) {
					filters.put(trimmedType + SUFFIX_DESERIALIZER, deserializer);
					if (log.isDebugEnabled()) {
						log.debug("Register DataDeserializer: type=" + type + ", deserializer=" + deserializer); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					if (log.isWarnEnabled()) {
						log.warn("Could not register DataDeserializer: type=" + type + ", deserializer=" + deserializer); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			} catch (Throwable t) {
				if (log.isErrorEnabled()) {
					log.error("Could not register DataDeserializer: type=" + type + ", deserializer=" + deserializer, t); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} else {
			if (log.isWarnEnabled()) {
				log.warn("Could not register DataDeserializer: type=" + type + ", deserializer=" + deserializer); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Classes rather than instances are stored, so every built-in serializer is created per lookup
	 * and never shared.
	 */
	private static void initSerializers(Map map)
	{
		// XAPI에서 제공하는 Serializer 등록
		map.put("PlatformXml.serializer", PlatformXmlDataSerializer.class); //$NON-NLS-1$
		map.put("PlatformBinary.serializer", PlatformBinaryDataSerializer.class); //$NON-NLS-1$ 
		map.put("PlatformSsv.serializer", PlatformSsvDataSerializer.class); //$NON-NLS-1$
		map.put("PlatformSsvExt.serializer", PlatformSsvExtDataSerializer.class); //$NON-NLS-1$
		map.put("PlatformJson.serializer", PlatformJsonDataSerializer.class); //$NON-NLS-1$
	}

	/**
	 * PlatformJson and PlatformSsvExt get no built-in part serializer here.
	 */
	private static void initPartSerializers(Map map)
	{
		map.put("PlatformXml.partserializer", PlatformXmlPartDataSerializer.class); //$NON-NLS-1$ 
		map.put("PlatformBinary.partserializer", PlatformBinaryPartDataSerializer.class); //$NON-NLS-1$ 
		map.put("PlatformSsv.partserializer", PlatformSsvPartDataSerializer.class); //$NON-NLS-1$ 
	}

	/**
	 * MiBinary is read-only: it is registered here but in neither serializer table.
	 */
	private static void initDeserializers(Map map)
	{
		map.put("PlatformXml.deserializer", PlatformXmlDataDeserializer.class); //$NON-NLS-1$ 
		map.put("PlatformBinary.deserializer", PlatformBinaryDataDeserializer.class); //$NON-NLS-1$ 
		map.put("PlatformSsv.deserializer", PlatformSsvDataDeserializer.class); //$NON-NLS-1$
		map.put("PlatformJson.deserializer", PlatformJsonDataDeserializer.class); //$NON-NLS-1$
		map.put("MiBinary.deserializer", MiBinaryDataDeserializer.class); //$NON-NLS-1$
	}

	/**
	 * Throws IllegalArgumentException for null, for "", and for a type that begins with a space
	 * and is blank once trimmed.
	 */
	private static void checkType(String type) {
		if (type == null || "".equals(type)) { //$NON-NLS-1$
			throw new IllegalArgumentException("No type specified"); //$NON-NLS-1$
		} else if (type.charAt(0) == ' ') {
			// A type with leading spaces such as " SSV" is accepted unless it is blank.
			if ("".equals(type.trim())) //$NON-NLS-1$
				throw new IllegalArgumentException("Invalid type: \"" + type + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Only static methods are used, so no instance is ever made.
	 */
	private DataSerializerFactory() {
	}
}
