/*
 * Hands out routable counter proxies through the inherited grid ServiceLocator, from an OGSI
 * handle, a locator or a plain URL. Each getter first gives the base class the SOAP binding stub
 * class and only then calls the inherited getServicePort, whose result is cast to
 * RoutableCounterPortType, so the stub class is always set before the port is built.
 */
package org.globus.ogsa.samples.counter.routable.service;

import java.net.URL;

import org.globus.ogsa.GridServiceException;
import org.globus.ogsa.samples.counter.routable.RoutableCounterPortType;
import org.gridforum.ogsi.FaultType;
import org.gridforum.ogsi.HandleType;
import org.gridforum.ogsi.LocatorType;

public class RoutableCounterServiceGridLocator extends org.globus.ogsa.impl.core.service.ServiceLocator implements org.globus.ogsa.GridLocator {

    // Use this to get a proxy
    public RoutableCounterPortType getRoutableCounterPort(HandleType handle) throws FaultType, GridServiceException {
        // The stub class is loaded by name on the first call and kept in the static field, so
        // later calls from any instance reuse it.
        setStubClass(routableCounterSOAPBindingStubClass == null ? (routableCounterSOAPBindingStubClass = loadClass("org.globus.ogsa.samples.counter.routable.bindings.RoutableCounterSOAPBindingStub")) : routableCounterSOAPBindingStubClass);
        return (RoutableCounterPortType) getServicePort(handle);
    }

    public RoutableCounterPortType getRoutableCounterPort(LocatorType locator) throws FaultType, GridServiceException {
        setStubClass(routableCounterSOAPBindingStubClass == null ? (routableCounterSOAPBindingStubClass = loadClass("org.globus.ogsa.samples.counter.routable.bindings.RoutableCounterSOAPBindingStub")) : routableCounterSOAPBindingStubClass);
        return (RoutableCounterPortType) getServicePort(locator);
    }

    public RoutableCounterPortType getRoutableCounterPort(URL url) throws GridServiceException {
        setStubClass(routableCounterSOAPBindingStubClass == null ? (routableCounterSOAPBindingStubClass = loadClass("org.globus.ogsa.samples.counter.routable.bindings.RoutableCounterSOAPBindingStub")) : routableCounterSOAPBindingStubClass);
        return (RoutableCounterPortType) getServicePort(url);
    }

    static Class routableCounterSOAPBindingStubClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying its message,
     * so the getters need not declare it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
