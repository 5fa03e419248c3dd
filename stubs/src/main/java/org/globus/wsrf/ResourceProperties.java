// Stands in for the GT4 Java WS Core interface org.globus.wsrf.ResourceProperties.
package org.globus.wsrf;

/**
 * A resource that publishes resource properties; the container answers
 * GetResourceProperty requests from this set.
 */
public interface ResourceProperties {

    public ResourcePropertySet getResourcePropertySet();
}
