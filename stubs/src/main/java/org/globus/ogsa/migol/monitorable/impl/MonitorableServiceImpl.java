// Stands in for the Monitorable service of a Migol application (not part of this tree): the port through
// which the AIS and MonitorableClient check the application. Deployed in the stand-in container by
// stubs/etc/deploy-application.wsdd; its one resource is the application.
package org.globus.ogsa.migol.monitorable.impl;

import java.rmi.RemoteException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.ogsa.migol.monitorable.stubs.MonitorablePortType;
import org.oasis.wsrf.lifetime.Destroy;
import org.oasis.wsrf.lifetime.DestroyResponse;
import org.oasis.wsrf.lifetime.ResourceUnknownFaultType;

public class MonitorableServiceImpl implements MonitorablePortType {

    private static Log log = LogFactory.getLog(MonitorableServiceImpl.class.getName());

    private boolean destroyed = false;
    private int checkPoints = 0;

    /** answers true while the resource lives */
    public boolean checkService(Object input) throws RemoteException {
        resource();
        log.info("checkService: resource alive");
        return true;
    }

    /** records a checkpoint of the application */
    public synchronized boolean checkPoint(Object input) throws RemoteException {
        resource();
        checkPoints++;
        log.info("checkpoint " + checkPoints + " taken at " + new Date());
        return true;
    }

    /** ends the resource: later calls get a ResourceUnknownFault */
    public synchronized DestroyResponse destroy(Destroy input) throws RemoteException {
        resource();
        destroyed = true;
        log.info("resource destroyed after " + checkPoints + " checkpoints");
        return new DestroyResponse();
    }

    private synchronized void resource() throws ResourceUnknownFaultType {
        if (destroyed) {
            throw new ResourceUnknownFaultType("resource destroyed");
        }
    }
}
