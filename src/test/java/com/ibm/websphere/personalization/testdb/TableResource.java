package com.ibm.websphere.personalization.testdb;

import com.ibm.websphere.personalization.resources.Resource;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of a test table as a resource: its properties are the lower-case column names, its
 * id the ID column.
 */
public class TableResource implements Resource {

	private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	public TableResource() {
	}

	public TableResource(Map<String, Object> row) {
		values.putAll(row);
	}

	public String getId() {
		Object id = values.get("id");
		return id == null ? null : id.toString();
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void put(String name, Object value) {
		values.put(name, value);
	}

	public void remove(String name) {
		values.remove(name);
	}

	public Enumeration keys() {
		return Collections.enumeration(values.keySet());
	}

	public String toString() {
		return "TableResource" + values;
	}
}
