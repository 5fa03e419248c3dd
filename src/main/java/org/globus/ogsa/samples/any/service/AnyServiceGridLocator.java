/*
 * Returns AnyPortType proxies through the inherited ServiceLocator, starting from an OGSI handle,
 * an OGSI locator or a URL. Each overload first hands the AnySOAPBindingStub class to
 * setStubClass, then asks getServicePort for the port and casts it to AnyPortType.
 */
package org.globus.ogsa.samples.any.service;

import org.globus.ogsa.impl.core.service.ServiceLocator;

public class AnyServiceGridLocator extends ServiceLocator implements
    org.globus.ogsa.GridLocator {

    public org.globus.ogsa.samples.any.AnyPortType getAnyPort(
        org.gridforum.ogsi.HandleType handle)
        throws org.gridforum.ogsi.FaultType, org.globus.ogsa.GridServiceException {

        // The stub class is loaded by name on the first call from any overload and reused from the
        // static field afterwards.
        setStubClass(anySOAPBindingStubClass == null
            ? (anySOAPBindingStubClass = loadClass("org.globus.ogsa.samples.any.bindings.AnySOAPBindingStub"))
            : anySOAPBindingStubClass);

        return (org.globus.ogsa.samples.any.AnyPortType)getServicePort(handle);
    }

    public org.globus.ogsa.samples.any.AnyPortType getAnyPort(
        org.gridforum.ogsi.LocatorType locator)
        throws org.gridforum.ogsi.FaultType, org.globus.ogsa.GridServiceException {
        
        setStubClass(anySOAPBindingStubClass == null
            ? (anySOAPBindingStubClass = loadClass("org.globus.ogsa.samples.any.bindings.AnySOAPBindingStub"))
            : anySOAPBindingStubClass);

        return (org.globus.ogsa.samples.any.AnyPortType)getServicePort(locator);
    }

    public org.globus.ogsa.samples.any.AnyPortType getAnyPort(java.net.URL url)
        throws org.globus.ogsa.GridServiceException {
        
        setStubClass(anySOAPBindingStubClass == null
            ? (anySOAPBindingStubClass = loadClass("org.globus.ogsa.samples.any.bindings.AnySOAPBindingStub"))
            : anySOAPBindingStubClass);

        return (org.globus.ogsa.samples.any.AnyPortType)getServicePort(url);
    }

    /**
     * Shared by all instances; null until first needed.
     */
    static Class anySOAPBindingStubClass;

    /**
     * A missing stub class surfaces as NoClassDefFoundError, an Error, rather than as a
     * GridServiceException.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
