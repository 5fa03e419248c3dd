/*
 * Registers a grid service object with an AIS when the service lifecycle initializes this
 * provider, and unregisters it when the provider is destroyed or the JVM shuts down. init first
 * runs processConfig, which loads the configuration file named in the message context and sets the
 * shared ais stub, gso and registrationState fields. It then points the gso binding at this
 * service instance and registers it. The gso returned by the AIS replaces the field, so its guid
 * is the one ShutdownThread later sends to the same ais stub when it unregisters.
 */
package org.globus.ogsa.migol.ais.util;

import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.security.auth.Subject;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.server.ServiceLifecycle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.gsi.gssapi.jaas.JaasSubject;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.ogsa.migol.ais.stubs.RegisterService;
import org.globus.ogsa.migol.ais.stubs.UnregisterService;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.gridobjects.MachineContainer;
import org.globus.ogsa.migol.gridobjects.MachineProfile;
import org.globus.ogsa.migol.util.GridObjectUtils;
import org.globus.wsrf.ResourceContext;
import org.globus.wsrf.ResourceContextException;
import org.globus.wsrf.config.ConfigException;
import org.globus.wsrf.container.ServiceHost;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AISRegistrationProvider implements ServiceLifecycle {

    public static final String DEFAULT_AIS_USER = "aisAdmin";
    public static final String DEFAULT_AIS_PW = "<AIS_PASSWORD>";

    static Log logger = LogFactory.getLog(AISRegistrationProvider.class.getName());

    private Document aisConfigDocument;
    private String registrationState;
    private AISPortType ais;
    GridServiceObject gso;
    private Thread thread;
    /**
     * Must run before registration because it sets ais, gso and registrationState. The AIS stub is
     * picked from the endpoints listed in the file, using transport-level security. A missing
     * filename or an unreadable gso raises ConfigException.
     */
    private void processConfig() throws RemoteException, ConfigException {

        logger.info("get config from Deployment Deskriptor");
        // get the relative path to the ais configuration file
        MessageContext mc = org.apache.axis.MessageContext.getCurrentContext();
        String fileName = (String) mc.getProperty("aisRegistrationConfig");

        if (fileName == null) {
            throw new ConfigException("No configuration filename specified.");
        }

        aisConfigDocument = AISHelper.getDocumentByFilename(fileName);

        ais = AISHelper.getReachableAIS(fileName, SecurityEnum.TRANSPORT);

        // **************************
        // Read general configuration
        // **************************
        String namespace = "http://migol.ogsa.globus.org/Migol";
        Element aisElement = (Element) aisConfigDocument.getElementsByTagNameNS(namespace, "ais")
                .item(0);

        // getAttribute yields an empty string for a missing attribute. So only the exact value
        // "inactive" is kept as is, and any other value, including empty, becomes "active".
        registrationState = aisElement.getAttribute("registrationState");
        if (registrationState == null || !registrationState.equals("inactive")) {
            this.registrationState = "active";
        }

        // **************************
        // Read GSO - configuration
        // **************************
        Element element = null;
        try {
            // The gso is read from the file only when none is set yet, so calling this again keeps
            // the earlier object and its guid.
            if (gso == null) {
                logger.debug("Read gso from AIS Config");
                namespace = "http://migol.ogsa.globus.org/GridObjects";
                element = (Element) aisConfigDocument.getElementsByTagNameNS(namespace, "gso")
                        .item(0);
                logger.debug("read gso from file");
                gso = GridObjectUtils.deserialize(element);
                logger.info("read Grid Object: " + gso.getLabel() + " URL/EPR: "
                        + gso.getServiceContainer().getServiceProfile().getBinding());
            }
        } catch (Exception e) {
            logger.error("Error getting grid service object " + e);
            // The original cause is only logged here, and the ConfigException carries a fixed
            // message.
            throw new ConfigException("No valid gso found in configuration file");
        }

        try {
            // The current machine profile is filled in only when the configured gso has no machine
            // container. A failure here is logged and does not stop configuration.
            if (gso.getMachineContainer() == null) {
                MachineContainer mac = new MachineContainer();
                MachineProfile[] mp = new MachineProfile[1];
                mp[0] = GridObjectUtils.getCurrentMachine();
                mac.setMachineProfiles(mp);
                gso.setMachineContainer(mac);

                logger.debug("Set machine container in Grid Object: " + mp[0].getHostname() + "."
                        + mp[0].getDomain());
            }
        } catch (Exception e) {
            logger.error("Error getting current machine profile " + e);
        }

    }

    /**
     * Performs no renewal and always returns null.
     */
    public Object renewRegistration(Object o) {
        return null;
    }

    /**
	 * @throws ServiceException
	 *             if the service initialization fails.
	 */
    public void init(Object context) throws ServiceException {
        logger.info("Init AISRegistrationProvider");
        logSecurityInfo();
        try {
            // Any configuration failure is wrapped in a ServiceException, so init stops before
            // registering.
            processConfig();
        } catch (Exception e) {
            throw new ServiceException(
                    "Unable to init AISRegistrationProvider. No valid gso found in configuration file");
        }

        try {
            // determine the current instance path
            ResourceContext ctx = ResourceContext.getResourceContext();
            URL baseURL = ServiceHost.getBaseURL();
            String instanceService = ctx.getService();

            // The base URL string and the service path are joined directly. This binding replaces
            // the one read from the file.
            String instanceURI = baseURL.toString() + instanceService;
            logger.debug(instanceURI);
            gso.getServiceContainer().getServiceProfile().setBinding(instanceURI);
        } catch (ResourceContextException e1) {
            logger.error("Error construction service url");
        } catch (IOException e) {
            logger.error("Error construction service url");
        }

        try {
            logger.debug("Register service secure.");
            RegisterService rs = new RegisterService();
            // The state is applied just before the gso is sent, so the AIS receives "active" or
            // "inactive" as resolved in processConfig.
            gso.setState(registrationState);
            rs.setGso(gso);
            rs.setServiceName(gso.getLabel());

            // The AIS returns the stored object, and it replaces the local one. Its guid is the
            // value ShutdownThread later unregisters.
            gso = ais.registerService(rs);

            logger.info("Registered GUID (secure) : " + gso.getGuid());
        } catch (Exception e) {
            logger.error("Error registring service: " + e);
            e.printStackTrace();
        }

        // A failed registration is only logged, and init still completes normally.
        if (gso.getGuid() == null) {
            logger.error("Could not register grid object. ");
        }

        // The hook unregisters the service if the JVM exits without destroy having been called.
        thread = new Thread(new ShutdownThread());
        Runtime.getRuntime().addShutdownHook(thread);
    }

    /**
     * Starts unregistration on a new thread without waiting for it, then removes the hook so it
     * does not unregister again at exit. removeShutdownHook throws IllegalStateException when
     * shutdown is already under way.
     */
    public void destroy() {
        Thread thread = new Thread(new ShutdownThread());
        thread.start();
        try {
            if (this.thread != null) {
                Runtime.getRuntime().removeShutdownHook(this.thread);
            }
        } catch (IllegalStateException e) {
            // the JVM shuts down: the hook runs anyway
        }
    }

    /**
     * Logs diagnostics only: the caller identity and the first principal of the invocation and
     * system subjects, with "NULL" when a subject is absent. A failure to fetch the system subject
     * is logged as a warning.
     */
    private void logSecurityInfo() {

        String identity = org.globus.wsrf.security.SecurityManager.getManager().getCaller();
        logger.info("");
        logger.info("-------- BEGIN SECURITY INFO --------");
        logger.info("Caller: " + identity);
        Subject subject = JaasSubject.getCurrentSubject();
        String principal = "NULL";
        if (subject != null) {
            principal = subject.getPrincipals().iterator().next().toString();
        }
        logger.info("Invocation subject:" + principal);

        try {
            subject = org.globus.wsrf.security.SecurityManager.getManager().getSystemSubject();
            if (subject != null) {
                principal = subject.getPrincipals().iterator().next().toString();
            } else {
                principal = "NULL";
            }
            logger.info("System subject:" + principal);
        } catch (Exception e) {
            logger.warn("System subject: Unable to retrieve system subject");
        }
        logger.info("--------  END SECURITY INFO  --------");
        logger.info("");
    }

    /**
     * Unregisters only when a guid was assigned. Any exception is logged and swallowed, so neither
     * shutdown nor destroy fails because of it.
     */
    class ShutdownThread implements Runnable {
        public void run() {
            logger.debug("Shutdown thread starting up.");
            try {
                if (gso != null && gso.getGuid() != null) {
                    logger.info("Unregister Service from ais " + gso.getGuid());
                    UnregisterService us = new UnregisterService();
                    us.setGuid(gso.getGuid());
                    ais.unregisterService(us);
                }
            } catch (Exception e) {
                logger.error("Unregister AIS failed: " + e);
            }
            logger.debug("Shutdown thread finished.");

        }
    }
}
