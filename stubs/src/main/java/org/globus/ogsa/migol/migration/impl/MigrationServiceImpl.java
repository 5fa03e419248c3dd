// Stands in for the MigrationService of Migol (another Migol component, not part of this tree): the AIS's
// monitoring asks it to migrate an unreachable service. It records each request (the guid of the service's
// GSO and the reference of the delegated credential) in its log and answers checkService like a Monitorable
// service. Deployed in the stand-in container as migol/MigrationService (stubs/etc/deploy-registered-application.wsdd).
package org.globus.ogsa.migol.migration.impl;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.migration.stubs.CreateStartMigration;
import org.globus.ogsa.migol.migration.stubs.CreateStartMigrationResponse;
import org.globus.ogsa.migol.migration.stubs.MigrationPortType;
import org.globus.wsrf.container.ServiceHost;
import org.globus.wsrf.impl.SimpleResourceKey;
import org.globus.wsrf.utils.AddressingUtils;

public class MigrationServiceImpl implements MigrationPortType {

    private static Log log = LogFactory.getLog(MigrationServiceImpl.class.getName());
    private static final QName KEY = new QName("http://migration.migol.ogsa.globus.org/Migration", "MigrationKey");

    private int migrations = 0;

    /** records the migration request and answers the reference of the migration */
    public synchronized CreateStartMigrationResponse createStartMigration(CreateStartMigration request)
            throws RemoteException {
        GridServiceObject gso = request.getGso();
        if (gso == null || gso.getGuid() == null) {
            throw new RemoteException("no GSO to migrate");
        }
        EndpointReferenceType delegation = request.getDelegationEpr();
        migrations++;
        log.info("migration " + migrations + " requested for " + gso.getGuid() + ", delegated credential: "
                 + String.valueOf(delegation).replaceAll("\\s+", " "));
        try {
            return new CreateStartMigrationResponse(AddressingUtils.createEndpointReference(
                ServiceHost.getBaseURL() + "migol/MigrationService", new SimpleResourceKey(KEY, String.valueOf(migrations))));
        } catch (Exception e) {
            throw new RemoteException("cannot build the reference of the migration", e);
        }
    }

    /** answers true while the service runs */
    public boolean checkService(Object input) {
        return true;
    }
}
