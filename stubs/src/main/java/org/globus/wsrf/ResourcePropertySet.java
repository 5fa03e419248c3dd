// Stands in for the GT4 Java WS Core interface org.globus.wsrf.ResourcePropertySet.
package org.globus.wsrf;

import javax.xml.namespace.QName;

/**
 * The resource properties of a resource, found by their names.
 */
public interface ResourcePropertySet {

    /**
     * Adds a property.
     * 
     * @return false if a property of that name is already in the set
     */
    public boolean add(ResourceProperty property);

    /**
     * @return the property of that name, or null
     */
    public ResourceProperty get(QName name);
}
