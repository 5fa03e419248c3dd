package org.globus.ogsa.samples.GenerateCounter;

import org.globus.ogsa.impl.core.service.ServiceLocator;

public class GenerateCounterServiceGridLocator extends ServiceLocator implements
    org.globus.ogsa.GridLocator {

    public org.ixmevia.ogsi.GridService getGridServiceSOAPBindingPort(
        org.ixmevia.ogsi.HandleType handle)
        throws org.ixmevia.ogsi.FaultType, org.globus.ogsa.GridServiceException {

        setStubClass(gridServiceSOAPBindingStubClass == null
            ? (gridServiceSOAPBindingStubClass = loadClass("org.ixmevia.ogsi.bindings.GridServiceSOAPBindingStub"))
            : gridServiceSOAPBindingStubClass);

        return (org.ixmevia.ogsi.GridService)getServicePort(handle);
    }

    public org.ixmevia.ogsi.GridService getGridServiceSOAPBindingPort(
        org.ixmevia.ogsi.LocatorType locator)
        throws org.ixmevia.ogsi.FaultType, org.globus.ogsa.GridServiceException {
        
        setStubClass(gridServiceSOAPBindingStubClass == null
            ? (gridServiceSOAPBindingStubClass = loadClass("org.ixmevia.ogsi.bindings.GridServiceSOAPBindingStub"))
            : gridServiceSOAPBindingStubClass);

        return (org.ixmevia.ogsi.GridService)getServicePort(locator);
    }

    public org.ixmevia.ogsi.GridService getGridServiceSOAPBindingPort(java.net.URL url)
        throws org.globus.ogsa.GridServiceException {
        
        setStubClass(gridServiceSOAPBindingStubClass == null
            ? (gridServiceSOAPBindingStubClass = loadClass("org.ixmevia.ogsi.bindings.GridServiceSOAPBindingStub"))
            : gridServiceSOAPBindingStubClass);

        return (org.ixmevia.ogsi.GridService)getServicePort(url);
    }

    public GenerateCounterPortType getGenerateCounterService(
        org.ixmevia.ogsi.HandleType handle)
        throws org.ixmevia.ogsi.FaultType, org.globus.ogsa.GridServiceException {

        setStubClass(generateCounterServiceSoapBindingStubClass == null
            ? (generateCounterServiceSoapBindingStubClass = loadClass("org.globus.ogsa.samples.GenerateCounter.GenerateCounterServiceSoapBindingStub"))
            : generateCounterServiceSoapBindingStubClass);

        return (GenerateCounterPortType)getServicePort(handle);
    }

    public GenerateCounterPortType getGenerateCounterService(
        org.ixmevia.ogsi.LocatorType locator)
        throws org.ixmevia.ogsi.FaultType, org.globus.ogsa.GridServiceException {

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

    static Class gridServiceSOAPBindingStubClass;
    static Class generateCounterServiceSoapBindingStubClass;

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
