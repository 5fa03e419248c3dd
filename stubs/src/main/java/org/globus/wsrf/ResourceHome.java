// Stands in for the GT4 Java WS Core interface org.globus.wsrf.ResourceHome.
package org.globus.wsrf;

/**
 * Keeps the resources of a service and finds them by key.
 */
public interface ResourceHome {

    /**
     * @return the resource of that key
     * @throws ResourceException if no resource has that key
     */
    public Resource find(ResourceKey key) throws ResourceException;
}
