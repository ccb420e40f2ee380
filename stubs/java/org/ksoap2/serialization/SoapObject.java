/*
 * Stand-in de ksoap2-android: elemento SOAP con sus propiedades en orden.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {

	final String namespace;
	final String name;
	final Map<String, Object> properties = new LinkedHashMap<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		// A second property with the same name overwrites the first here, whereas ksoap2 keeps
		// both.
		properties.put(name, value);
		return this;
	}

	public Object getProperty(String name) {
		if (!properties.containsKey(name))
			throw new RuntimeException("illegal property: " + name);
		return properties.get(name);
	}
}
