/*
 * Hands out grid-aware client proxies for the counter sample, typed either as the generic
 * GridService view or as GenerateCounterPortType. Each proxy is reached through an OGSI handle, an
 * OGSI locator or a plain URL. Every overload first passes a binding stub class to the inherited
 * setStubClass, then calls getServicePort and casts the result to the expected interface. Stub
 * classes are resolved by name on first use and kept in static fields shared by all instances.
 */
package org.globus.ogsa.samples.GenerateCounter;

import org.globus.ogsa.impl.core.service.ServiceLocator;

public class GenerateCounterServiceGridLocator extends ServiceLocator implements
    org.globus.ogsa.GridLocator {

    /**
     * The cast throws ClassCastException if getServicePort returns an object that is not a
     * GridService.
     */
    public org.gridforum.ogsi.GridService getGridServiceSOAPBindingPort(
        org.gridforum.ogsi.HandleType handle)
        throws org.gridforum.ogsi.FaultType, org.globus.ogsa.GridServiceException {

        // On the first call the field is null, so loadClass resolves the stub by name and the
        // assignment inside the ternary stores it. Later calls, from any overload or instance,
        // reuse the stored Class.
        setStubClass(gridServiceSOAPBindingStubClass == null
            ? (gridServiceSOAPBindingStubClass = loadClass("org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub"))
            : gridServiceSOAPBindingStubClass);

        return (org.gridforum.ogsi.GridService)getServicePort(handle);
    }

    public org.gridforum.ogsi.GridService getGridServiceSOAPBindingPort(
        org.gridforum.ogsi.LocatorType locator)
        throws org.gridforum.ogsi.FaultType, org.globus.ogsa.GridServiceException {
        
        setStubClass(gridServiceSOAPBindingStubClass == null
            ? (gridServiceSOAPBindingStubClass = loadClass("org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub"))
            : gridServiceSOAPBindingStubClass);

        return (org.gridforum.ogsi.GridService)getServicePort(locator);
    }

    public org.gridforum.ogsi.GridService getGridServiceSOAPBindingPort(java.net.URL url)
        throws org.globus.ogsa.GridServiceException {
        
        setStubClass(gridServiceSOAPBindingStubClass == null
            ? (gridServiceSOAPBindingStubClass = loadClass("org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub"))
            : gridServiceSOAPBindingStubClass);

        return (org.gridforum.ogsi.GridService)getServicePort(url);
    }

    /**
     * Same sequence as the GridService overloads but with the counter binding stub, so the proxy
     * offers getValue, add and subtract.
     */
    public GenerateCounterPortType getGenerateCounterService(
        org.gridforum.ogsi.HandleType handle)
        throws org.gridforum.ogsi.FaultType, org.globus.ogsa.GridServiceException {

        setStubClass(generateCounterServiceSoapBindingStubClass == null
            ? (generateCounterServiceSoapBindingStubClass = loadClass("org.globus.ogsa.samples.GenerateCounter.GenerateCounterServiceSoapBindingStub"))
            : generateCounterServiceSoapBindingStubClass);

        return (GenerateCounterPortType)getServicePort(handle);
    }

    public GenerateCounterPortType getGenerateCounterService(
        org.gridforum.ogsi.LocatorType locator)
        throws org.gridforum.ogsi.FaultType, org.globus.ogsa.GridServiceException {

        setStubClass(generateCounterServiceSoapBindingStubClass == null
            ? (generateCounterServiceSoapBindingStubClass = loadClass("org.globus.ogsa.samples.GenerateCounter.GenerateCounterServiceSoapBindingStub"))
            : generateCounterServiceSoapBindingStubClass);

        return (GenerateCounterPortType)getServicePort(locator);
    }

    public GenerateCounterPortType getGenerateCounterService(java.net.URL url)
        throws org.globus.ogsa.GridServiceException {

        setStubClass(generateCounterServiceSoapBindingStubClass == null
            ? (generateCounterServiceSoapBindingStubClass = loadClass("org.globus.ogsa.samples.GenerateCounter.GenerateCounterServiceSoapBindingStub"))
            : generateCounterServiceSoapBindingStubClass);

        return (GenerateCounterPortType)getServicePort(url);
    }

    /**
     * Shared by every instance; each stays null until the first overload that needs it.
     */
    static Class gridServiceSOAPBindingStubClass;
    static Class generateCounterServiceSoapBindingStubClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so a missing
     * stub class escapes the port methods as an Error rather than a GridServiceException.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
