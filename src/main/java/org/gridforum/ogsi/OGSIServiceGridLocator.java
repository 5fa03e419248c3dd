/*
 * Obtains typed client proxies for the OGSI port types from a handle, a locator or a URL. Every
 * get...Port method follows one pattern. It takes the SOAP binding stub class for its port type
 * from a static cache field, loading it by name through loadClass on first use. It passes that
 * class to the inherited setStubClass, then calls the inherited getServicePort with its argument
 * and casts the result to the port interface. The three overloads of a port type share one cache
 * field, and since the fields are static every instance shares them. Within each method
 * setStubClass always runs before getServicePort, so the stub chosen and the cast applied belong
 * to the same port type.
 */
package org.gridforum.ogsi;

import java.net.URL;

import org.globus.ogsa.GridLocator;
import org.globus.ogsa.GridServiceException;
import org.globus.ogsa.impl.core.service.ServiceLocator;

/**
 * Gets its proxy-building calls from ServiceLocator and adds only the choice of stub class per
 * port type, the cast of the result, and the class loading helper.
 */
public class OGSIServiceGridLocator extends ServiceLocator implements GridLocator {

    // Use to get a proxy class for NotificationSubscription
    static Class notificationSubscriptionStubClass;

    // Use to get a proxy class for NotificationSink
    static Class notificationSinkStubClass;

    // Use to get a proxy class for HandleResolver
    static Class handleResolverStubClass;

    // Use to get a proxy class for GridService
    static Class gridServiceStubClass;

    // Use to get a proxy class for ServiceGroup
    static Class serviceGroupStubClass;

    // Use to get a proxy class for Factory
    static Class factoryStubClass;

    // Use to get a proxy class for ServiceGroupRegistration
    static Class serviceGroupRegistrationStubClass;

    // Use to get a proxy class for NotificationSource
    static Class notificationSourceStubClass;

    // Use to get a proxy class for ServiceGroupEntry
    static Class serviceGroupEntryStubClass;

    /**
     * Construction loads no stub classes; each one is loaded lazily by the first call for its port
     * type.
     */
    public OGSIServiceGridLocator() {
        super();
    }

    public NotificationSubscription getNotificationSubscriptionPort(
            HandleType handle) throws FaultType, GridServiceException {
        // When the field is null, the assignment inside the ternary both stores the loaded class
        // and yields it as the argument. For example, a first call with a handle loads
        // NotificationSubscriptionSOAPBindingStub, and a later call with a URL finds the field set
        // and skips loadClass. If loading fails, loadClass throws before setStubClass runs and the
        // field stays null, so the next call tries again.
        setStubClass(notificationSubscriptionStubClass != null
                ? notificationSubscriptionStubClass
                : (notificationSubscriptionStubClass = loadClass("org.gridforum.ogsi.bindings.NotificationSubscriptionSOAPBindingStub")));
        // The cast needs getServicePort to return an object implementing NotificationSubscription;
        // any other type raises ClassCastException here instead of a declared exception.
        return (NotificationSubscription)getServicePort(handle);
    }

    public NotificationSubscription getNotificationSubscriptionPort(
            LocatorType locator) throws FaultType, GridServiceException {
        // The locator overload repeats the same null check on the shared field, so whichever
        // overload runs first does the load and the others reuse it.
        setStubClass(notificationSubscriptionStubClass != null
                ? notificationSubscriptionStubClass
                : (notificationSubscriptionStubClass = loadClass("org.gridforum.ogsi.bindings.NotificationSubscriptionSOAPBindingStub")));
        return (NotificationSubscription)getServicePort(locator);
    }

    /**
     * Unlike the handle and locator overloads, every URL overload declares only
     * GridServiceException, not FaultType.
     */
    public NotificationSubscription getNotificationSubscriptionPort(URL url) throws GridServiceException {
        setStubClass(notificationSubscriptionStubClass != null
                ? notificationSubscriptionStubClass
                : (notificationSubscriptionStubClass = loadClass("org.gridforum.ogsi.bindings.NotificationSubscriptionSOAPBindingStub")));
        return (NotificationSubscription)getServicePort(url);
    }

    /**
     * The NotificationSink overloads share notificationSinkStubClass and keep the same order:
     * resolve the stub, set it, fetch the port, cast.
     */
    public NotificationSink getNotificationSinkPort(HandleType handle)
            throws FaultType, GridServiceException {
        setStubClass(notificationSinkStubClass != null
                ? notificationSinkStubClass
                : (notificationSinkStubClass = loadClass("org.gridforum.ogsi.bindings.NotificationSinkSOAPBindingStub")));
        return (NotificationSink)getServicePort(handle);
    }

    public NotificationSink getNotificationSinkPort(LocatorType locator)
            throws FaultType, GridServiceException {
        setStubClass(notificationSinkStubClass != null
                ? notificationSinkStubClass
                : (notificationSinkStubClass = loadClass("org.gridforum.ogsi.bindings.NotificationSinkSOAPBindingStub")));
        return (NotificationSink)getServicePort(locator);
    }

    public NotificationSink getNotificationSinkPort(URL url) throws GridServiceException {
        setStubClass(notificationSinkStubClass != null
                ? notificationSinkStubClass
                : (notificationSinkStubClass = loadClass("org.gridforum.ogsi.bindings.NotificationSinkSOAPBindingStub")));
        return (NotificationSink)getServicePort(url);
    }

    /**
     * HandleResolver lookups cache their stub in handleResolverStubClass, filled on the first of
     * the three overloads to run.
     */
    public HandleResolver getHandleResolverPort(HandleType handle)
            throws FaultType, GridServiceException {
        setStubClass(handleResolverStubClass != null
                ? handleResolverStubClass
                : (handleResolverStubClass = loadClass("org.gridforum.ogsi.bindings.HandleResolverSOAPBindingStub")));
        return (HandleResolver)getServicePort(handle);
    }

    public HandleResolver getHandleResolverPort(LocatorType locator)
            throws FaultType, GridServiceException {
        setStubClass(handleResolverStubClass != null
                ? handleResolverStubClass
                : (handleResolverStubClass = loadClass("org.gridforum.ogsi.bindings.HandleResolverSOAPBindingStub")));
        return (HandleResolver)getServicePort(locator);
    }

    public HandleResolver getHandleResolverPort(URL url) throws GridServiceException {
        setStubClass(handleResolverStubClass != null
                ? handleResolverStubClass
                : (handleResolverStubClass = loadClass("org.gridforum.ogsi.bindings.HandleResolverSOAPBindingStub")));
        return (HandleResolver)getServicePort(url);
    }

    /**
     * GridService proxies use gridServiceStubClass; the cast to GridService must match the stub
     * set just before.
     */
    public GridService getGridServicePort(HandleType handle) throws FaultType, GridServiceException {
        setStubClass(gridServiceStubClass != null
                ? gridServiceStubClass
                : (gridServiceStubClass = loadClass("org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub")));
        return (GridService)getServicePort(handle);
    }

    public GridService getGridServicePort(LocatorType locator) throws FaultType, GridServiceException {
        setStubClass(gridServiceStubClass != null
                ? gridServiceStubClass
                : (gridServiceStubClass = loadClass("org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub")));
        return (GridService)getServicePort(locator);
    }

    public GridService getGridServicePort(URL url) throws GridServiceException {
        setStubClass(gridServiceStubClass != null
                ? gridServiceStubClass
                : (gridServiceStubClass = loadClass("org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub")));
        return (GridService)getServicePort(url);
    }

    /**
     * ServiceGroup overloads load ServiceGroupSOAPBindingStub once into serviceGroupStubClass and
     * reuse it afterwards.
     */
    public ServiceGroup getServiceGroupPort(HandleType handle)
            throws FaultType, GridServiceException {
        setStubClass(serviceGroupStubClass != null
                ? serviceGroupStubClass
                : (serviceGroupStubClass = loadClass("org.gridforum.ogsi.bindings.ServiceGroupSOAPBindingStub")));
        return (ServiceGroup)getServicePort(handle);
    }

    public ServiceGroup getServiceGroupPort(LocatorType locator)
            throws FaultType, GridServiceException {
        setStubClass(serviceGroupStubClass != null
                ? serviceGroupStubClass
                : (serviceGroupStubClass = loadClass("org.gridforum.ogsi.bindings.ServiceGroupSOAPBindingStub")));
        return (ServiceGroup)getServicePort(locator);
    }

    public ServiceGroup getServiceGroupPort(URL url) throws GridServiceException {
        setStubClass(serviceGroupStubClass != null
                ? serviceGroupStubClass
                : (serviceGroupStubClass = loadClass("org.gridforum.ogsi.bindings.ServiceGroupSOAPBindingStub")));
        return (ServiceGroup)getServicePort(url);
    }

    /**
     * Factory lookups follow the same lazy load into factoryStubClass; a failed load here leaves
     * the field null for a later retry.
     */
    public Factory getFactoryPort(HandleType handle)
            throws FaultType, GridServiceException {
        setStubClass(factoryStubClass != null
                ? factoryStubClass
                : (factoryStubClass = loadClass("org.gridforum.ogsi.bindings.FactorySOAPBindingStub")));
        return (Factory)getServicePort(handle);
    }

    public Factory getFactoryPort(LocatorType locator)
            throws FaultType, GridServiceException {
        setStubClass(factoryStubClass != null
                ? factoryStubClass
                : (factoryStubClass = loadClass("org.gridforum.ogsi.bindings.FactorySOAPBindingStub")));
        return (Factory)getServicePort(locator);
    }

    public Factory getFactoryPort(URL url) throws GridServiceException {
        setStubClass(factoryStubClass != null
                ? factoryStubClass
                : (factoryStubClass = loadClass("org.gridforum.ogsi.bindings.FactorySOAPBindingStub")));
        return (Factory)getServicePort(url);
    }

    /**
     * ServiceGroupRegistration overloads share serviceGroupRegistrationStubClass, separate from
     * the ServiceGroup cache, so each stub class is loaded on its own first use.
     */
    public ServiceGroupRegistration getServiceGroupRegistrationPort(
            HandleType handle) throws FaultType, GridServiceException {
        setStubClass(serviceGroupRegistrationStubClass != null
                ? serviceGroupRegistrationStubClass
                : (serviceGroupRegistrationStubClass = loadClass("org.gridforum.ogsi.bindings.ServiceGroupRegistrationSOAPBindingStub")));
        return (ServiceGroupRegistration)getServicePort(handle);
    }

    public ServiceGroupRegistration getServiceGroupRegistrationPort(
            LocatorType locator) throws FaultType, GridServiceException {
        setStubClass(serviceGroupRegistrationStubClass != null
                ? serviceGroupRegistrationStubClass
                : (serviceGroupRegistrationStubClass = loadClass("org.gridforum.ogsi.bindings.ServiceGroupRegistrationSOAPBindingStub")));
        return (ServiceGroupRegistration)getServicePort(locator);
    }

    public ServiceGroupRegistration getServiceGroupRegistrationPort(URL url) throws GridServiceException {
        setStubClass(serviceGroupRegistrationStubClass != null
                ? serviceGroupRegistrationStubClass
                : (serviceGroupRegistrationStubClass = loadClass("org.gridforum.ogsi.bindings.ServiceGroupRegistrationSOAPBindingStub")));
        return (ServiceGroupRegistration)getServicePort(url);
    }

    /**
     * NotificationSource overloads cache their stub in notificationSourceStubClass, distinct from
     * the sink and subscription caches.
     */
    public NotificationSource getNotificationSourcePort(HandleType handle)
            throws FaultType, GridServiceException {
        setStubClass(notificationSourceStubClass != null
                ? notificationSourceStubClass
                : (notificationSourceStubClass = loadClass("org.gridforum.ogsi.bindings.NotificationSourceSOAPBindingStub")));
        return (NotificationSource)getServicePort(handle);
    }

    public NotificationSource getNotificationSourcePort(LocatorType locator)
            throws FaultType, GridServiceException {
        setStubClass(notificationSourceStubClass != null
                ? notificationSourceStubClass
                : (notificationSourceStubClass = loadClass("org.gridforum.ogsi.bindings.NotificationSourceSOAPBindingStub")));
        return (NotificationSource)getServicePort(locator);
    }


    public NotificationSource getNotificationSourcePort(URL url) throws GridServiceException {
        setStubClass(notificationSourceStubClass != null
                ? notificationSourceStubClass
                : (notificationSourceStubClass = loadClass("org.gridforum.ogsi.bindings.NotificationSourceSOAPBindingStub")));
        return (NotificationSource)getServicePort(url);
    }

    /**
     * ServiceGroupEntry overloads resolve ServiceGroupEntrySOAPBindingStub into
     * serviceGroupEntryStubClass on first use.
     */
    public ServiceGroupEntry getServiceGroupEntryPort(HandleType handle)
            throws FaultType, GridServiceException {
        setStubClass(serviceGroupEntryStubClass != null
                ? serviceGroupEntryStubClass
                : (serviceGroupEntryStubClass = loadClass("org.gridforum.ogsi.bindings.ServiceGroupEntrySOAPBindingStub")));
        return (ServiceGroupEntry)getServicePort(handle);
    }

    public ServiceGroupEntry getServiceGroupEntryPort(LocatorType locator)
            throws FaultType, GridServiceException {
        setStubClass(serviceGroupEntryStubClass != null
                ? serviceGroupEntryStubClass
                : (serviceGroupEntryStubClass = loadClass("org.gridforum.ogsi.bindings.ServiceGroupEntrySOAPBindingStub")));
        return (ServiceGroupEntry)getServicePort(locator);
    }

    /**
     * The last URL overload, like the others, passes the URL straight to getServicePort after
     * setting the stub.
     */
    public ServiceGroupEntry getServiceGroupEntryPort(URL url) throws GridServiceException {
        setStubClass(serviceGroupEntryStubClass != null
                ? serviceGroupEntryStubClass
                : (serviceGroupEntryStubClass = loadClass("org.gridforum.ogsi.bindings.ServiceGroupEntrySOAPBindingStub")));
        return (ServiceGroupEntry)getServicePort(url);
    }

    /**
     * Resolves a stub class by its fully qualified name with Class.forName, which initializes the
     * class using the class loader that loaded this class. The checked ClassNotFoundException
     * becomes NoClassDefFoundError, an Error. That way the get...Port methods need no catch or
     * throws clause for it, and a missing stub surfaces as an unchecked error rather than a
     * GridServiceException or FaultType.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // The new error carries only the message text of the caught exception; the exception
            // itself is not attached as a cause, so its stack trace is not kept.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
