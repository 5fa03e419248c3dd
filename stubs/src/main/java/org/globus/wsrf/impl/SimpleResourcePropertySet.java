// Stands in for the GT4 Java WS Core class org.globus.wsrf.impl.SimpleResourcePropertySet.
package org.globus.wsrf.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.globus.wsrf.ResourceProperty;
import org.globus.wsrf.ResourcePropertySet;

/**
 * Resource properties kept by name, in the order they were added.
 */
public class SimpleResourcePropertySet implements ResourcePropertySet {

    private Map<QName, ResourceProperty> properties = new LinkedHashMap<QName, ResourceProperty>();

    /**
     * @param name the element name of the resource properties document
     */
    public SimpleResourcePropertySet(QName name) {
    }

    public synchronized boolean add(ResourceProperty property) {
        if (properties.containsKey(property.getName())) {
            return false;
        }
        properties.put(property.getName(), property);
        return true;
    }

    public synchronized ResourceProperty get(QName name) {
        return properties.get(name);
    }
}
