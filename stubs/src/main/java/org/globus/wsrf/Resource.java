// Stands in for the GT4 Java WS Core interface org.globus.wsrf.Resource.
package org.globus.wsrf;

/**
 * Marks an object as a WS-Resource: a service or a stateful object that a
 * ResourceHome finds by its key.
 */
public interface Resource {
}
