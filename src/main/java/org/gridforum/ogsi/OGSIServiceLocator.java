/*
 * Creates Apache Axis client stubs for nine SOAP ports, each port held as a fixed endpoint string
 * plus a changeable port-name string. For each port, a no-argument getter turns the endpoint
 * string into a URL and passes it to a URL overload. That overload builds the matching binding
 * stub with this locator as its service and sets the current port name on it. The two getPort
 * methods pick a port either by Java interface, tested in a set order, or by port name with a
 * fallback to the interface. The port-name fields are the only state that setters share with later
 * stub creation.
 */
package org.gridforum.ogsi;

/**
 * Extending the Axis Service class lets each binding stub below take this locator as the Service
 * argument its constructor expects.
 */
public class OGSIServiceLocator extends org.apache.axis.client.Service implements org.gridforum.ogsi.OGSIService {

    /**
     * Sets nothing itself; the endpoint and port-name fields take their values from their own
     * initializers.
     */
    public OGSIServiceLocator() {
    }

    // Use to get a proxy class for NotificationSubscriptionPort
    private final String NotificationSubscriptionPort_address = "http://localhost:8080/ogsa/services/";

    /**
     * All nine endpoint fields hold the same URL string, so each port reached through a
     * no-argument getter or through getPort(Class) goes to that one address. Only the URL
     * overloads can target a different address.
     */
    public String getNotificationSubscriptionPortAddress() {
        return NotificationSubscriptionPort_address;
    }

    // The WSDD service name defaults to the port name.
    private String NotificationSubscriptionPortWSDDServiceName = "NotificationSubscriptionPort";

    /**
     * Read each time a subscription stub is built, so it reflects the most recent setter call.
     */
    public String getNotificationSubscriptionPortWSDDServiceName() {
        return NotificationSubscriptionPortWSDDServiceName;
    }

    /**
     * Takes effect only for stubs built after the call; a stub already handed out keeps the port
     * name it was given. There is no check, so a null or empty name is stored and later passed to
     * setPortName as is.
     */
    public void setNotificationSubscriptionPortWSDDServiceName(String name) {
        NotificationSubscriptionPortWSDDServiceName = name;
    }

    /**
     * Parses the endpoint string on every call, so each call yields a fresh URL and a fresh stub
     * rather than a shared one. A MalformedURLException, which the present string does not
     * produce, would reach the caller as a ServiceException wrapping it.
     */
    public org.gridforum.ogsi.NotificationSubscription getNotificationSubscriptionPort() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(NotificationSubscriptionPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        // Because this delegates, the overload's rule of returning null on an AxisFault also
        // applies to this getter.
        return getNotificationSubscriptionPort(endpoint);
    }

    /**
     * Builds a new binding stub for the given URL without checking it. It then sets the stub's
     * port name from the getter, so a name changed through the setter shows up on this stub.
     */
    public org.gridforum.ogsi.NotificationSubscription getNotificationSubscriptionPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            org.gridforum.ogsi.bindings.NotificationSubscriptionSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.NotificationSubscriptionSOAPBindingStub(portAddress, this);
            _stub.setPortName(getNotificationSubscriptionPortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // An AxisFault from the stub constructor is swallowed and becomes a null result, so
            // callers must check for null. getPort(Class) handles the same failure by throwing a
            // ServiceException instead.
            return null;
        }
    }

    // Use to get a proxy class for NotificationSinkPort
    private final String NotificationSinkPort_address = "http://localhost:8080/ogsa/services/";

    /**
     * Returns the same string as the other eight address getters.
     */
    public String getNotificationSinkPortAddress() {
        return NotificationSinkPort_address;
    }

    // The WSDD service name defaults to the port name.
    private String NotificationSinkPortWSDDServiceName = "NotificationSinkPort";

    public String getNotificationSinkPortWSDDServiceName() {
        return NotificationSinkPortWSDDServiceName;
    }

    /**
     * Same rules as the subscription setter: it affects only stubs built afterwards and applies no
     * null check.
     */
    public void setNotificationSinkPortWSDDServiceName(String name) {
        NotificationSinkPortWSDDServiceName = name;
    }

    /**
     * Same flow as the subscription getter: the fixed string becomes a URL, which goes to the
     * overload below, so a null result means the sink stub could not be built.
     */
    public org.gridforum.ogsi.NotificationSink getNotificationSinkPort() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(NotificationSinkPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getNotificationSinkPort(endpoint);
    }

    /**
     * Each overload pairs one stub class with its own port-name getter. Here
     * NotificationSinkSOAPBindingStub takes the sink's WSDD name, and mixing the pairs would label
     * a stub with another port's name.
     */
    public org.gridforum.ogsi.NotificationSink getNotificationSinkPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            org.gridforum.ogsi.bindings.NotificationSinkSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.NotificationSinkSOAPBindingStub(portAddress, this);
            _stub.setPortName(getNotificationSinkPortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    // Use to get a proxy class for HandleResolverPort
    private final String HandleResolverPort_address = "http://localhost:8080/ogsa/services/";

    public String getHandleResolverPortAddress() {
        return HandleResolverPort_address;
    }

    // The WSDD service name defaults to the port name.
    private String HandleResolverPortWSDDServiceName = "HandleResolverPort";

    public String getHandleResolverPortWSDDServiceName() {
        return HandleResolverPortWSDDServiceName;
    }

    public void setHandleResolverPortWSDDServiceName(String name) {
        HandleResolverPortWSDDServiceName = name;
    }

    /**
     * A null result here means the HandleResolver stub constructor raised an AxisFault; a
     * ServiceException means only that the endpoint string failed to parse.
     */
    public org.gridforum.ogsi.HandleResolver getHandleResolverPort() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(HandleResolverPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getHandleResolverPort(endpoint);
    }

    /**
     * Passing a URL lets a caller reach a HandleResolver at any address while still using this
     * locator's configured port name.
     */
    public org.gridforum.ogsi.HandleResolver getHandleResolverPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            org.gridforum.ogsi.bindings.HandleResolverSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.HandleResolverSOAPBindingStub(portAddress, this);
            _stub.setPortName(getHandleResolverPortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    // Use to get a proxy class for GridServicePort
    private final String GridServicePort_address = "http://localhost:8080/ogsa/services/";

    public String getGridServicePortAddress() {
        return GridServicePort_address;
    }

    // The WSDD service name defaults to the port name.
    private String GridServicePortWSDDServiceName = "GridServicePort";

    public String getGridServicePortWSDDServiceName() {
        return GridServicePortWSDDServiceName;
    }

    /**
     * Renaming changes the name set on GridService stubs built later, both here and in
     * getPort(Class), since both read the name through the getter.
     */
    public void setGridServicePortWSDDServiceName(String name) {
        GridServicePortWSDDServiceName = name;
    }

    public org.gridforum.ogsi.GridService getGridServicePort() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(GridServicePort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getGridServicePort(endpoint);
    }

    /**
     * Returns a new GridServiceSOAPBindingStub for each call; nothing is cached, so two calls with
     * the same URL give two distinct stubs.
     */
    public org.gridforum.ogsi.GridService getGridServicePort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub(portAddress, this);
            _stub.setPortName(getGridServicePortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    // Use to get a proxy class for ServiceGroupPort
    private final String ServiceGroupPort_address = "http://localhost:8080/ogsa/services/";

    public String getServiceGroupPortAddress() {
        return ServiceGroupPort_address;
    }

    // The WSDD service name defaults to the port name.
    private String ServiceGroupPortWSDDServiceName = "ServiceGroupPort";

    public String getServiceGroupPortWSDDServiceName() {
        return ServiceGroupPortWSDDServiceName;
    }

    public void setServiceGroupPortWSDDServiceName(String name) {
        ServiceGroupPortWSDDServiceName = name;
    }

    public org.gridforum.ogsi.ServiceGroup getServiceGroupPort() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(ServiceGroupPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getServiceGroupPort(endpoint);
    }

    /**
     * Follows the same build-then-name order as the other overloads. The name is applied after
     * construction because it comes from a field that can change between calls.
     */
    public org.gridforum.ogsi.ServiceGroup getServiceGroupPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            org.gridforum.ogsi.bindings.ServiceGroupSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.ServiceGroupSOAPBindingStub(portAddress, this);
            _stub.setPortName(getServiceGroupPortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    // Use to get a proxy class for FactoryPort
    private final String FactoryPort_address = "http://localhost:8080/ogsa/services/";

    public String getFactoryPortAddress() {
        return FactoryPort_address;
    }

    // The WSDD service name defaults to the port name.
    private String FactoryPortWSDDServiceName = "FactoryPort";

    public String getFactoryPortWSDDServiceName() {
        return FactoryPortWSDDServiceName;
    }

    /**
     * Affects later Factory stubs, whether they come from getFactoryPort, from getPort(Class), or
     * from getPort(QName, Class) with the local part FactoryPort.
     */
    public void setFactoryPortWSDDServiceName(String name) {
        FactoryPortWSDDServiceName = name;
    }

    public org.gridforum.ogsi.Factory getFactoryPort() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(FactoryPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getFactoryPort(endpoint);
    }

    /**
     * An AxisFault while building the Factory stub yields null, not an exception, so a caller that
     * casts and calls the result directly would get a NullPointerException.
     */
    public org.gridforum.ogsi.Factory getFactoryPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            org.gridforum.ogsi.bindings.FactorySOAPBindingStub _stub = new org.gridforum.ogsi.bindings.FactorySOAPBindingStub(portAddress, this);
            _stub.setPortName(getFactoryPortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    // Use to get a proxy class for ServiceGroupRegistrationPort
    private final String ServiceGroupRegistrationPort_address = "http://localhost:8080/ogsa/services/";

    public String getServiceGroupRegistrationPortAddress() {
        return ServiceGroupRegistrationPort_address;
    }

    // The WSDD service name defaults to the port name.
    private String ServiceGroupRegistrationPortWSDDServiceName = "ServiceGroupRegistrationPort";

    public String getServiceGroupRegistrationPortWSDDServiceName() {
        return ServiceGroupRegistrationPortWSDDServiceName;
    }

    public void setServiceGroupRegistrationPortWSDDServiceName(String name) {
        ServiceGroupRegistrationPortWSDDServiceName = name;
    }

    public org.gridforum.ogsi.ServiceGroupRegistration getServiceGroupRegistrationPort() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(ServiceGroupRegistrationPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getServiceGroupRegistrationPort(endpoint);
    }

    /**
     * The registration stub is named from its own WSDD field, separate from the ServiceGroup port
     * name, even though both ports share one endpoint string.
     */
    public org.gridforum.ogsi.ServiceGroupRegistration getServiceGroupRegistrationPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            org.gridforum.ogsi.bindings.ServiceGroupRegistrationSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.ServiceGroupRegistrationSOAPBindingStub(portAddress, this);
            _stub.setPortName(getServiceGroupRegistrationPortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    // Use to get a proxy class for NotificationSourcePort
    private final String NotificationSourcePort_address = "http://localhost:8080/ogsa/services/";

    public String getNotificationSourcePortAddress() {
        return NotificationSourcePort_address;
    }

    // The WSDD service name defaults to the port name.
    private String NotificationSourcePortWSDDServiceName = "NotificationSourcePort";

    public String getNotificationSourcePortWSDDServiceName() {
        return NotificationSourcePortWSDDServiceName;
    }

    public void setNotificationSourcePortWSDDServiceName(String name) {
        NotificationSourcePortWSDDServiceName = name;
    }

    public org.gridforum.ogsi.NotificationSource getNotificationSourcePort() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(NotificationSourcePort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getNotificationSourcePort(endpoint);
    }

    /**
     * Builds the NotificationSource stub; like every overload here, the caller owns the returned
     * stub and later setter calls do not reach it.
     */
    public org.gridforum.ogsi.NotificationSource getNotificationSourcePort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            org.gridforum.ogsi.bindings.NotificationSourceSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.NotificationSourceSOAPBindingStub(portAddress, this);
            _stub.setPortName(getNotificationSourcePortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    // Use to get a proxy class for ServiceGroupEntryPort
    private final String ServiceGroupEntryPort_address = "http://localhost:8080/ogsa/services/";

    public String getServiceGroupEntryPortAddress() {
        return ServiceGroupEntryPort_address;
    }

    // The WSDD service name defaults to the port name.
    private String ServiceGroupEntryPortWSDDServiceName = "ServiceGroupEntryPort";

    public String getServiceGroupEntryPortWSDDServiceName() {
        return ServiceGroupEntryPortWSDDServiceName;
    }

    public void setServiceGroupEntryPortWSDDServiceName(String name) {
        ServiceGroupEntryPortWSDDServiceName = name;
    }

    public org.gridforum.ogsi.ServiceGroupEntry getServiceGroupEntryPort() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(ServiceGroupEntryPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getServiceGroupEntryPort(endpoint);
    }

    /**
     * Last of the nine per-port overloads; getPort(Class) tests the ServiceGroupEntry interface
     * last, after all eight others.
     */
    public org.gridforum.ogsi.ServiceGroupEntry getServiceGroupEntryPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            org.gridforum.ogsi.bindings.ServiceGroupEntrySOAPBindingStub _stub = new org.gridforum.ogsi.bindings.ServiceGroupEntrySOAPBindingStub(portAddress, this);
            _stub.setPortName(getServiceGroupEntryPortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    // Port interface classes, resolved lazily by getPort.
    static Class notificationSubscriptionClass;
    /**
     * Each of these caches stays null until getPort(Class) first reaches its test, and then holds
     * the loaded interface. Because the fields are static, every locator instance in the same
     * class loader shares them.
     */
    static Class notificationSinkClass;
    static Class handleResolverClass;
    static Class gridServiceClass;
    static Class serviceGroupClass;
    static Class factoryClass;
    static Class serviceGroupRegistrationClass;
    static Class notificationSourceClass;
    static Class serviceGroupEntryClass;

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // The try covers every test and every stub construction. A missing interface class, an
        // AxisFault from a stub constructor, or the NullPointerException that isAssignableFrom
        // throws for a null argument all end in the catch and leave as a ServiceException.
        try {
            // Tests run in this fixed order, and the first interface equal to or a supertype of
            // the argument wins. An interface extending both NotificationSubscription and
            // GridService would get the subscription stub. The ternary loads each class only on
            // first use and stores it in its static field.
            if ((notificationSubscriptionClass == null ? (notificationSubscriptionClass = classForName("org.gridforum.ogsi.NotificationSubscription")) : notificationSubscriptionClass).isAssignableFrom(serviceEndpointInterface)) {
                // This builds the stub directly from the address field instead of calling
                // getNotificationSubscriptionPort, so a construction failure throws rather than
                // returning null.
                org.gridforum.ogsi.bindings.NotificationSubscriptionSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.NotificationSubscriptionSOAPBindingStub(new java.net.URL(NotificationSubscriptionPort_address), this);
                _stub.setPortName(getNotificationSubscriptionPortWSDDServiceName());
                return _stub;
            }
            // Reached only when the subscription test fails; later tests run only if every earlier
            // one failed.
            if ((notificationSinkClass == null ? (notificationSinkClass = classForName("org.gridforum.ogsi.NotificationSink")) : notificationSinkClass).isAssignableFrom(serviceEndpointInterface)) {
                org.gridforum.ogsi.bindings.NotificationSinkSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.NotificationSinkSOAPBindingStub(new java.net.URL(NotificationSinkPort_address), this);
                _stub.setPortName(getNotificationSinkPortWSDDServiceName());
                return _stub;
            }
            if ((handleResolverClass == null ? (handleResolverClass = classForName("org.gridforum.ogsi.HandleResolver")) : handleResolverClass).isAssignableFrom(serviceEndpointInterface)) {
                org.gridforum.ogsi.bindings.HandleResolverSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.HandleResolverSOAPBindingStub(new java.net.URL(HandleResolverPort_address), this);
                _stub.setPortName(getHandleResolverPortWSDDServiceName());
                return _stub;
            }
            // The stub is named with the GridService WSDD name read at this moment, the same value
            // getGridServicePort would use.
            if ((gridServiceClass == null ? (gridServiceClass = classForName("org.gridforum.ogsi.GridService")) : gridServiceClass).isAssignableFrom(serviceEndpointInterface)) {
                org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub(new java.net.URL(GridServicePort_address), this);
                _stub.setPortName(getGridServicePortWSDDServiceName());
                return _stub;
            }
            if ((serviceGroupClass == null ? (serviceGroupClass = classForName("org.gridforum.ogsi.ServiceGroup")) : serviceGroupClass).isAssignableFrom(serviceEndpointInterface)) {
                org.gridforum.ogsi.bindings.ServiceGroupSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.ServiceGroupSOAPBindingStub(new java.net.URL(ServiceGroupPort_address), this);
                _stub.setPortName(getServiceGroupPortWSDDServiceName());
                return _stub;
            }
            if ((factoryClass == null ? (factoryClass = classForName("org.gridforum.ogsi.Factory")) : factoryClass).isAssignableFrom(serviceEndpointInterface)) {
                org.gridforum.ogsi.bindings.FactorySOAPBindingStub _stub = new org.gridforum.ogsi.bindings.FactorySOAPBindingStub(new java.net.URL(FactoryPort_address), this);
                _stub.setPortName(getFactoryPortWSDDServiceName());
                return _stub;
            }
            // Tested after ServiceGroup, so an argument that ServiceGroup is also assignable from
            // would already have returned a ServiceGroup stub.
            if ((serviceGroupRegistrationClass == null ? (serviceGroupRegistrationClass = classForName("org.gridforum.ogsi.ServiceGroupRegistration")) : serviceGroupRegistrationClass).isAssignableFrom(serviceEndpointInterface)) {
                org.gridforum.ogsi.bindings.ServiceGroupRegistrationSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.ServiceGroupRegistrationSOAPBindingStub(new java.net.URL(ServiceGroupRegistrationPort_address), this);
                _stub.setPortName(getServiceGroupRegistrationPortWSDDServiceName());
                return _stub;
            }
            if ((notificationSourceClass == null ? (notificationSourceClass = classForName("org.gridforum.ogsi.NotificationSource")) : notificationSourceClass).isAssignableFrom(serviceEndpointInterface)) {
                org.gridforum.ogsi.bindings.NotificationSourceSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.NotificationSourceSOAPBindingStub(new java.net.URL(NotificationSourcePort_address), this);
                _stub.setPortName(getNotificationSourcePortWSDDServiceName());
                return _stub;
            }
            // If this last test also fails, control leaves the try without returning and reaches
            // the final throw.
            if ((serviceGroupEntryClass == null ? (serviceGroupEntryClass = classForName("org.gridforum.ogsi.ServiceGroupEntry")) : serviceGroupEntryClass).isAssignableFrom(serviceEndpointInterface)) {
                org.gridforum.ogsi.bindings.ServiceGroupEntrySOAPBindingStub _stub = new org.gridforum.ogsi.bindings.ServiceGroupEntrySOAPBindingStub(new java.net.URL(ServiceGroupEntryPort_address), this);
                _stub.setPortName(getServiceGroupEntryPortWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            // Catching Throwable also wraps Errors, including the NoClassDefFoundError raised by
            // classForName, so callers see only ServiceException.
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached when no test matches. For example, String.class is not a subtype of any of the
        // nine interfaces, so the message ends with java.lang.String.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given port name, get the stub implementation;
     * unknown port names fall back to lookup by interface.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A null port name skips name matching, and the choice rests only on the interface.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        // Only the local part is compared, so the namespace of portName is ignored. A QName in any
        // namespace with local part FactoryPort selects the factory stub.
        String inputPortName = portName.getLocalPart();
        // Named branches ignore serviceEndpointInterface and go through the no-argument getters.
        // An AxisFault therefore yields null here, not an exception, and a mismatched interface
        // still gets the named port's stub.
        if ("NotificationSubscriptionPort".equals(inputPortName)) {
            return getNotificationSubscriptionPort();
        }
        else if ("NotificationSinkPort".equals(inputPortName)) {
            return getNotificationSinkPort();
        }
        else if ("HandleResolverPort".equals(inputPortName)) {
            return getHandleResolverPort();
        }
        else if ("GridServicePort".equals(inputPortName)) {
            return getGridServicePort();
        }
        else if ("ServiceGroupPort".equals(inputPortName)) {
            return getServiceGroupPort();
        }
        else if ("FactoryPort".equals(inputPortName)) {
            return getFactoryPort();
        }
        else if ("ServiceGroupRegistrationPort".equals(inputPortName)) {
            return getServiceGroupRegistrationPort();
        }
        else if ("NotificationSourcePort".equals(inputPortName)) {
            return getNotificationSourcePort();
        }
        else if ("ServiceGroupEntryPort".equals(inputPortName)) {
            return getServiceGroupEntryPort();
        }
        else  {
            // An unmatched name falls back to the interface lookup, and any ServiceException from
            // that lookup propagates before the cast. The cast expects an Axis Stub. The stub's
            // port name is then replaced by the full caller-supplied QName, namespace included,
            // instead of the WSDD service name.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    /**
     * Builds a new QName on every call; its namespace and local part are fixed and do not depend
     * on any setter.
     */
    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://www.gridforum.org/namespaces/2003/03/OGSI/service", "OGSIService");
    }

    /**
     * Cache for getPorts; it stays null until the first call and is then reused, not rebuilt.
     */
    private java.util.HashSet ports = null;

    /**
     * The first call fills the set with nine QNames that have no namespace and use the default
     * port names, so renaming a port through a WSDD setter does not change this list. HashSet
     * gives no iteration order, and removing through the returned iterator alters the cached set
     * that later calls see.
     */
    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("NotificationSubscriptionPort"));
            ports.add(new javax.xml.namespace.QName("NotificationSinkPort"));
            ports.add(new javax.xml.namespace.QName("HandleResolverPort"));
            ports.add(new javax.xml.namespace.QName("GridServicePort"));
            ports.add(new javax.xml.namespace.QName("ServiceGroupPort"));
            ports.add(new javax.xml.namespace.QName("FactoryPort"));
            ports.add(new javax.xml.namespace.QName("ServiceGroupRegistrationPort"));
            ports.add(new javax.xml.namespace.QName("NotificationSourcePort"));
            ports.add(new javax.xml.namespace.QName("ServiceGroupEntryPort"));
        }
        return ports.iterator();
    }

    /**
     * Class.forName(String) uses the class loader that defined this locator and initializes the
     * loaded class. A ClassNotFoundException becomes a NoClassDefFoundError that keeps only the
     * message text, not the exception as a cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
