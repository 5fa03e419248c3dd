/*
 * Abstract base class that declares no fields or methods.
 */
package org.globus.ogsa.migol.ais.impl;

public abstract class AbstractReplicationServerImpl {
}
