/*
 * Hands out counter proxies through the inherited grid ServiceLocator, from an OGSI handle, a
 * locator or a URL. Each getter first registers the SOAP binding stub class with the base class
 * and only then calls the inherited getServicePort, whose result is cast to CounterPortType.
 */
package org.globus.ogsa.samples.counter.service;

import java.net.URL;

import org.globus.ogsa.GridServiceException;
import org.globus.ogsa.samples.counter.CounterPortType;
import org.gridforum.ogsi.FaultType;
import org.gridforum.ogsi.HandleType;
import org.gridforum.ogsi.LocatorType;

public class CounterServiceGridLocator extends org.globus.ogsa.impl.core.service.ServiceLocator implements org.globus.ogsa.GridLocator {

    // Use this to get a proxy
    public CounterPortType getCounterPort(HandleType handle) throws FaultType, GridServiceException {
        // Loads the stub class by name on first use and caches it in the static field shared by
        // all instances.
        setStubClass(counterSOAPBindingStubClass == null ? (counterSOAPBindingStubClass = loadClass("org.globus.ogsa.samples.counter.bindings.CounterSOAPBindingStub")) : counterSOAPBindingStubClass);
        return (CounterPortType) getServicePort(handle);
    }

    public CounterPortType getCounterPort(LocatorType locator) throws FaultType, GridServiceException {
        setStubClass(counterSOAPBindingStubClass == null ? (counterSOAPBindingStubClass = loadClass("org.globus.ogsa.samples.counter.bindings.CounterSOAPBindingStub")) : counterSOAPBindingStubClass);
        return (CounterPortType) getServicePort(locator);
    }

    public CounterPortType getCounterPort(URL url) throws GridServiceException {
        setStubClass(counterSOAPBindingStubClass == null ? (counterSOAPBindingStubClass = loadClass("org.globus.ogsa.samples.counter.bindings.CounterSOAPBindingStub")) : counterSOAPBindingStubClass);
        return (CounterPortType) getServicePort(url);
    }

    static Class counterSOAPBindingStubClass;

    /**
     * Wraps ClassNotFoundException in a NoClassDefFoundError with the same message, so callers see
     * an unchecked error.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
