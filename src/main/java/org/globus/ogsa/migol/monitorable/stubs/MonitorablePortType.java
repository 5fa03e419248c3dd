/*
 * Remote interface of a monitorable service. It has two boolean checks that take an untyped input,
 * plus the WS-ResourceLifetime destroy operation, whose faults report an unknown resource or one
 * that could not be destroyed.
 */
package org.globus.ogsa.migol.monitorable.stubs;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.oasis.wsrf.lifetime.Destroy;
import org.oasis.wsrf.lifetime.DestroyResponse;
import org.oasis.wsrf.lifetime.ResourceNotDestroyedFaultType;
import org.oasis.wsrf.lifetime.ResourceUnknownFaultType;

public interface MonitorablePortType extends Remote {
    public boolean checkService(Object input) throws RemoteException;
    public boolean checkPoint(Object input) throws RemoteException;
    public DestroyResponse destroy(Destroy input) throws RemoteException, ResourceNotDestroyedFaultType, ResourceUnknownFaultType;
}
