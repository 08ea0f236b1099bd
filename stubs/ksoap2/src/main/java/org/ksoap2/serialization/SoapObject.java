/*
 * Stand-in for the ksoap2 library: only the members the app calls, written from its callers.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a SOAP message: named attributes plus an ordered list of named properties (child
 * elements). A name may repeat among the properties, as in lists. Property values are
 * SoapObjects, SoapPrimitives (read from an answer) or plain values (added for a request).
 */
public class SoapObject {

    private final String namespace;
    private final String name;

    private final List<String> propertyNames = new ArrayList<>();
    private final List<Object> propertyValues = new ArrayList<>();
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    /** An object without a name of its own; it takes the name of the property it is added as. */
    public SoapObject() {
        this("", "");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    // ---------------------------------------------------------------- properties

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public boolean hasProperty(String name) {
        return propertyNames.contains(name);
    }

    /** The value of the property at index. */
    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    /** The value of the first property with this name; a missing one throws. */
    public Object getProperty(String name) {
        int index = propertyNames.indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return propertyValues.get(index);
    }

    /** The name of the property at index. */
    String getPropertyName(int index) {
        return propertyNames.get(index);
    }

    public String getPropertyAsString(int index) {
        return asString(getProperty(index));
    }

    /** The text of a simple property; "" when it is missing or not a simple value. */
    public String getPrimitivePropertySafelyAsString(String name) {
        if (!hasProperty(name)) {
            return "";
        }
        Object value = getProperty(name);
        return value instanceof SoapPrimitive ? value.toString() : "";
    }

    // ---------------------------------------------------------------- attributes

    public SoapObject addAttribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    /** Adds the attribute only when there is a value. */
    public SoapObject addAttributeIfValue(String name, Object value) {
        if (value != null) {
            attributes.put(name, value);
        }
        return this;
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    /** The attributes in the order they were added. */
    Map<String, Object> attributes() {
        return attributes;
    }

    /** The value of the attribute as text; a missing one throws. */
    public String getAttributeAsString(String name) {
        if (!attributes.containsKey(name)) {
            throw new RuntimeException("illegal attribute: " + name);
        }
        return asString(attributes.get(name));
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * An element with neither attributes nor properties (an empty element of an answer) reads as
     * "".
     */
    @Override
    public String toString() {
        if (attributes.isEmpty() && propertyValues.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(name).append('{');
        for (Map.Entry<String, Object> a : attributes.entrySet()) {
            sb.append('@').append(a.getKey()).append('=').append(a.getValue()).append("; ");
        }
        for (int i = 0; i < propertyValues.size(); i++) {
            sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
