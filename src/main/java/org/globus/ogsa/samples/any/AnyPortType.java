package org.globus.ogsa.samples.any;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.gridforum.ogsi.ExtensibilityType;

/**
 * The portType to test 'any' elements
 */
public interface AnyPortType extends Remote 
{
    /**
     *  A test to set an any type
     */
    public void setAny(ExtensibilityType any) 
	throws RemoteException;


    /**
     *  A test to get an any type
     */
    public ExtensibilityType getAny() 
	throws RemoteException;
}
