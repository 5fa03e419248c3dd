/*
 * Adds to the migration service locator contract a lookup of the migration port from a
 * WS-Addressing endpoint reference.
 */
package org.globus.ogsa.migol.migration.stubs.service;

import javax.xml.rpc.ServiceException;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.globus.ogsa.migol.migration.stubs.MigrationPortType;

public interface MigrationServiceAddressing extends MigrationService {
    public MigrationPortType getMigrationPortTypePort(EndpointReferenceType epr) throws ServiceException;
}
