/*
 * Keeps an ordered list of named Variable objects and lets callers read, write, add, insert and
 * remove them either by position or by name. Name-based calls go through indexOf, a linear scan,
 * and then use the index-based method. Index-based reads return a per-type default when the slot
 * is out of range. Writes to an existing slot change the stored Variable in place. add replaces an
 * entry with the same name, but insert rejects a name that already exists. Cloning copies the list
 * but shares its Variable objects, and the transient logger is created lazily or rebuilt after
 * deserialization.
 */
package com.talrifen.java.xapi.data;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VariableList implements Cloneable, Serializable {


	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 6858534571331380498L;

	/**
	 * Transient, so it is null after construction and after cloning from an unlogged instance;
	 * every use first calls getLogger, and readObject sets it again after deserialization.
	 */
	private transient Log log = null;
	
	/**
	 * Passed to checkName by add, so add still rejects blank names but skips the duplicate check;
	 * that lets add replace an existing entry instead of throwing.
	 */
	private static final boolean CHECK_DUPLICATED = false;
	
	/**
	 * Holds Variable elements in insertion order; an element's position is the index used by every
	 * int-based method, and name lookups return the first match.
	 */
	private List values = new ArrayList();


	public VariableList() {
	}
	

	public Variable get(String name) {
		// An unknown name gives indexOf -1, which the range check in get(int) turns into null
		// instead of an exception.
		return get(indexOf(name));
	}

	public Object getObject(String name) {
		Variable value = get(name);
		return (value == null? DataTypes.DEFAULT_VALUE_OBJECT : value.getObject());
	}

	public String getString(String name) {
		Variable value = get(name);
		return (value == null? DataTypes.DEFAULT_VALUE_STRING : value.getString());
	}

	public int getInt(String name) {
		Variable value = get(name);
		// A missing variable and a stored zero both return 0, so callers that must tell them apart
		// should use contains(String) first.
		return (value == null? 0 : value.getInt());
	}

	public boolean getBoolean(String name) {
		Variable value = get(name);
		return (value == null? false : value.getBoolean());
	}

	public long getLong(String name) {
		Variable value = get(name);
		return (value == null? 0 : value.getLong());
	}

	public float getFloat(String name) {
		Variable value = get(name);
		return (value == null? 0 : value.getFloat());
	}

	public double getDouble(String name) {
		Variable value = get(name);
		return (value == null? 0 : value.getDouble());
	}

	public BigDecimal getBigDecimal(String name) {
		Variable value = get(name);
		return (value == null? DataTypes.DEFAULT_VALUE_BIG_DECIMAL : value.getBigDecimal());
	}

	public BigDecimal getDecimal(String name) {
		return getBigDecimal(name);
	}

	public Date getDateTime(String name) {
		Variable value = get(name);
		return (value == null? DataTypes.DEFAULT_VALUE_DATE_TIME : value.getDateTime());
	}

	public byte[] getBlob(String name) {
		Variable value = get(name);
		return (value == null? DataTypes.DEFAULT_VALUE_BLOB : value.getBlob());
	}


	public Variable get(int index) {
		
		// Valid indexes are 0 to size-1; with three entries, index 3 or -1 fails this check and
		// the method returns null.
		boolean contains = contains(index);
		if (contains) {
			return (Variable)values.get(index);
		}
		else {
			// Must run before log is touched, because the transient field may still be null here.
			getLogger();
			if (log.isDebugEnabled()) {
				// normalizeSpace trims the message and collapses its whitespace runs to single
				// spaces before logging.
				log.debug(StringUtils.normalizeSpace("Getting: index=" + index + ", contains=" + contains + ", values.size()=" + values.size()));
			}
			return null;
		}
	}

	public Object getObject(int index) {
		Variable value = get(index);
		return (value == null? DataTypes.DEFAULT_VALUE_OBJECT : value.getObject());
	}

	public String getString(int index) {
		Variable value = get(index);
		return (value == null? DataTypes.DEFAULT_VALUE_STRING : value.getString());
	}

	public int getInt(int index) {
		Variable value = get(index);
		return (value == null? 0 : value.getInt());
	}

	public boolean getBoolean(int index) {
		Variable value = get(index);
		return (value == null? false : value.getBoolean());
	}

	public long getLong(int index) {
		Variable value = get(index);
		return (value == null? 0 : value.getLong());
	}

	public float getFloat(int index) {
		Variable value = get(index);
		return (value == null? 0 : value.getFloat());
	}

	public double getDouble(int index) {
		Variable value = get(index);
		return (value == null? 0 : value.getDouble());
	}

	public BigDecimal getBigDecimal(int index) {
		Variable value = get(index);
		return (value == null? DataTypes.DEFAULT_VALUE_BIG_DECIMAL : value.getBigDecimal());
	}

	public BigDecimal getDecimal(int index) {
		return getBigDecimal(index);
	}

	public Date getDateTime(int index) {
		Variable value = get(index);
		return (value == null? DataTypes.DEFAULT_VALUE_DATE_TIME : value.getDateTime());
	}

	public byte[] getBlob(int index) {
		Variable value = get(index);
		return (value == null? DataTypes.DEFAULT_VALUE_BLOB : value.getBlob());
	}


	/**
	 * set by name never adds an entry: an unknown name gives index -1, and ArrayList.set rejects
	 * it with IndexOutOfBoundsException.
	 */
	public void set(String name, Variable value) {
		set(indexOf(name), value);
	}

	public void set(String name, Object value) {
		set(indexOf(name), value);
	}

	public void set(String name, String value) {
		set(indexOf(name), value);
	}

	public void set(String name, int value) {
		set(indexOf(name), value);
	}

	public void set(String name, boolean value) {
		set(indexOf(name), value);
	}

	public void set(String name, long value) {
		set(indexOf(name), value);
	}

	public void set(String name, float value) {
		set(indexOf(name), value);
	}

	public void set(String name, double value) {
		set(indexOf(name), value);
	}

	public void set(String name, BigDecimal value) {
		set(indexOf(name), value);
	}

	public void set(String name, Date value) {
		set(indexOf(name), value);
	}

	public void set(String name, byte[] value) {
		set(indexOf(name), value);
	}


	public void set(int index, Variable value) {
		// Stores the Variable exactly as given, with no name check; the index must already exist,
		// 0 to size-1, or ArrayList throws.
		values.set(index, value);
	}

	public void set(int index, Object value) {
		// Null here means either an out-of-range index or an in-range slot holding null; an
		// existing Variable is updated in place and keeps its own type.
		Variable var = get(index);

		if (var == null) {
			// The placeholder name and the type from findType are used only when a new Variable is
			// needed; storing it still calls ArrayList.set, which throws for an index outside 0 to
			// size-1.
			var = new Variable("UNDEFINED", DataTypes.findType(value));
			var.set(value);

			set(index, var);
		}
		else {
			var.set(value);
		}
	}

	public void set(int index, String value) {
		Variable var = get(index);

		if (var == null) {
			// Same flow as the Object overload, except that a new Variable gets this overload's
			// fixed type code instead of one chosen by findType.
			var = new Variable("UNDEFINED", 2);
			var.set(value);

			set(index, var);
		}
		else {
			var.set(value);
		}
	}

	public void set(int index, int value) {
		Variable var = get(index);

		if (var == null) {
			var = new Variable("UNDEFINED", 3);
			var.set(value);

			set(index, var);
		}
		else {
			var.set(value);
		}
	}

	public void set(int index, boolean value) {
		Variable var = get(index);

		if (var == null) {
			var = new Variable("UNDEFINED", 4);
			var.set(value);

			set(index, var);
		}
		else {
			var.set(value);
		}
	}

	public void set(int index, long value) {
		Variable var = get(index);

		if (var == null) {
			var = new Variable("UNDEFINED", 5);
			var.set(value);

			set(index, var);
		}
		else {
			var.set(value);
		}
	}

	public void set(int index, float value) {
		Variable var = get(index);

		if (var == null) {
			var = new Variable("UNDEFINED", 6);
			var.set(value);

			set(index, var);
		}
		else {
			var.set(value);
		}
	}

	public void set(int index, double value) {
		Variable var = get(index);

		if (var == null) {
			var = new Variable("UNDEFINED", 7);
			var.set(value);

			set(index, var);
		}
		else {
			var.set(value);
		}
	}

	public void set(int index, BigDecimal value) {
		Variable var = get(index);

		if (var == null) {
			var = new Variable("UNDEFINED", 8);
			var.set(value);

			set(index, var);
		}
		else {
			var.set(value);
		}
	}

	public void set(int index, Date value) {
		Variable var = get(index);

		if (var == null) {
			var = new Variable("UNDEFINED", 11);
			var.set(value);

			set(index, var);
		}
		else {
			var.set(value);
		}
	}

	public void set(int index, byte[] value) {
		Variable var = get(index);

		if (var == null) {
			var = new Variable("UNDEFINED", 12);
			var.set(value);

			set(index, var);
		}
		else {
			var.set(value);
		}
	}



	public void add(Variable value) {

		// A null value fails here with NullPointerException from getName; null, empty or all-space
		// names throw IllegalArgumentException.
		checkName(value.getName(), CHECK_DUPLICATED);

		// A variable with an existing name replaces the one already stored.
		int index = indexOf(value.getName());
		// A replacement keeps its position: adding a new b to [a, b] gives [a, b] with the new b
		// in slot 1.
		if (index == -1) {
			values.add(value);
		}
		else {
			values.set(index, value);
		}
	}

	public void add(String name, Object value) {
		// findType chooses the stored type from the runtime value, unlike the typed overloads
		// below, which each pass a fixed code.
		Variable var = new Variable(name, DataTypes.findType(value));
		var.set(value);
		add(var);
	}

	public void add(String name, String value) {
		Variable var = new Variable(name, 2);
		var.set(value);
		add(var);
	}

	public void add(String name, int value) {
		Variable var = new Variable(name, 3);
		var.set(value);
		add(var);
	}

	public void add(String name, boolean value) {
		Variable var = new Variable(name, 4);
		var.set(value);
		add(var);
	}

	public void add(String name, long value) {
		Variable var = new Variable(name, 5);
		var.set(value);
		add(var);
	}

	public void add(String name, float value) {
		Variable var = new Variable(name, 6);
		var.set(value);
		add(var);
	}

	public void add(String name, double value) {
		Variable var = new Variable(name, 7);
		var.set(value);
		add(var);
	}

	public void add(String name, BigDecimal value) {
		Variable var = new Variable(name, 8);
		var.set(value);
		add(var);
	}

	public void add(String name, Date value) {
		Variable var = new Variable(name, 11);
		var.set(value);
		add(var);
	}

	public void add(String name, byte[] value) {
		Variable var = new Variable(name, 12);
		var.set(value);
		add(var);
	}



	public void insert(int index, Variable value) {
		// Unlike add, this rejects an existing name; the index may range from 0 to size, and
		// ArrayList.add shifts later entries up by one.
		checkName(value.getName());
		values.add(index, value);
	}

	public void insert(int index, String name, Object value) {
		// Checking before the Variable is built makes a bad name fail before var.set runs;
		// insert(int, Variable) then checks the name again.
		checkName(name);
		Variable var = new Variable(name, DataTypes.findType(value));
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, String value) {
		checkName(name);
		Variable var = new Variable(name, 2);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, int value) {
		checkName(name);
		Variable var = new Variable(name, 3);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, boolean value) {
		checkName(name);
		Variable var = new Variable(name, 4);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, long value) {
		checkName(name);
		Variable var = new Variable(name, 5);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, float value) {
		checkName(name);
		Variable var = new Variable(name, 6);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, double value) {
		checkName(name);
		Variable var = new Variable(name, 7);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, BigDecimal value) {
		checkName(name);
		Variable var = new Variable(name, 8);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, Date value) {
		checkName(name);
		Variable var = new Variable(name, 11);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, byte[] value) {
		checkName(name);
		Variable var = new Variable(name, 12);
		var.set(value);
		insert(index, var);
	}



	public Variable remove(String name) {
		// An unknown name maps to -1, so this returns null and leaves the list unchanged.
		return remove(indexOf(name));
	}
	
	public Variable remove(int index) {
		
		boolean contains = contains(index);
		if (contains) {
			// Every later entry moves down one place, so indexes held by callers shift after a
			// removal.
			return (Variable)values.remove(index);
		}
		else {
			getLogger();
			if (log.isDebugEnabled()) {
				log.debug("Removing: index=" + index + ", contains=" + contains + ", values.size()=" + values.size());
			}
			return null;
		}
	}



	public void clear() {
		values.clear();
	}
	
	
	public int size() {
		return values.size();
	}
	
	
	public int indexOf(String name) {
		int size = values.size();
		for (int i = 0; i < size; ++i) {
			Variable var = (Variable)values.get(i);
			// Comparison uses equals on the stored name, so a null argument never matches and the
			// method returns -1.
			if (var.getName().equals(name)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Gives the same answer as indexOf(name) != -1.
	 */
	public boolean contains(String name) {
		int size = values.size();
		for (int i = 0; i < size; ++i) {
			Variable var = (Variable)values.get(i);
			if (var.getName().equals(name)) {
				return true;
			}
		}

		return false;
	}

	
	
	public List keyList() {
		// Returns a new list, so changing it does not change this VariableList; its names are in
		// the same order as the stored entries.
		List list = new ArrayList();
		
		Iterator keyIter = this.values.iterator();
		while (keyIter.hasNext()) {
			Variable var = (Variable)keyIter.next();
			list.add(var.getName());
		}

		return list;
	}
	
	public List valueList() {
		List list = new ArrayList();

		Iterator valIter = this.values.iterator();
		while (valIter.hasNext()) {
			Variable var = (Variable)valIter.next();
			// Collects each Variable's getObject result, so its positions line up with keyList.
			list.add(var.getObject());
		}

		return list;
	}
	
	public VariableList getClone() {
		try {
			// clone is declared to throw, so this converts that failure into a logged error and a
			// null result.
			return (VariableList)clone();
		} catch (CloneNotSupportedException e) {
			getLogger();
			if (log.isErrorEnabled()) {
				log.error("Could not clone", e);
			}

			return null;
		}
	}
	
	public Object clone() throws CloneNotSupportedException {
		VariableList clone = (VariableList)super.clone();
		// Only the list is copied: both instances hold the same Variable objects, so calling
		// set(0, 5) on the clone changes the original's first Variable too, while add or remove on
		// one does not affect the other.
		clone.values = (List)((ArrayList)values).clone();
		return clone;
	}

	
	private boolean contains(int index) {
		return contains(index, false);
	}

	private boolean contains(int index, boolean allowSizeIndex) {
		// With three entries, false allows 0 to 2 (existing slots) and true allows 0 to 3
		// (positions where an insert is possible).
		int maxIndex = allowSizeIndex? values.size() : values.size() - 1;

		return (index >= 0) && (index <= maxIndex);
	}
	
	
	private void checkName(String name) {	
		checkName(name, true);
	}
	
	private void checkName(String name, boolean checkDuplicate) {
		// Null and empty names are rejected first, so the charAt(0) below always has a character
		// to read.
		if ((name == null) || ("".equals(name))) {
			throw new IllegalArgumentException("No name specified");
		}
		else if ((name.charAt(0) == ' ') && ("".equals(name.trim()))) {
			throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
		}
		else if ((checkDuplicate) && (contains(name))) {
			throw new IllegalArgumentException("Duplicate name: " + name);
		}
	}
	
	
	private void readObject(ObjectInputStream stream) throws Exception {

		// Restores the values list; the log field is transient and comes back null, so it is set
		// again on the next line.
		stream.defaultReadObject();
		
		log = LogFactory.getLog(VariableList.class);
	}
	
	private void getLogger() {
		
		// Creates the logger only on first need, and it then stays in place for later calls on the
		// same instance.
		if (log == null) {
			log = LogFactory.getLog(VariableList.class);
		}
	}

}
