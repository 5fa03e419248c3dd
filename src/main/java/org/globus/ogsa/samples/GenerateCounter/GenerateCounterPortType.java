package org.globus.ogsa.samples.GenerateCounter;

/**
 * Extends Remote, so every method must declare RemoteException, since any call can fail in
 * transport.
 */
public interface GenerateCounterPortType extends java.rmi.Remote {

    /**
    * Returns the current value of the counter.
    */
    public int getValue() throws java.rmi.RemoteException;

    /**
    * Increases the value of the counter.
    */
    public int add(int arg) throws java.rmi.RemoteException;

    /**
    * Decreases the value of the counter.
    */
    public int subtract(int arg) throws java.rmi.RemoteException;
}
