/*
 * Checks each active service registered with the AIS by calling its monitorable checkService
 * operation, and counts consecutive failures per guid. After enough failures it sets the service
 * to inactive in the AIS and, if both this instance's flag and the service profile allow it,
 * starts a migration. One shared instance holds the failure counts and timing state:
 * checkAllServicesAsThread throttles and schedules a CheckAllWork on a container WorkManager found
 * through JNDI, and that work runs checkAllServices. Each single check runs as a CheckOneWork on
 * the same manager and is awaited for at most ten seconds. Migration finds a registered
 * MigrationService, gets an AIS-issued credential for a fresh key pair, delegates it to the
 * matching DelegationFactoryService and sends createStartMigration.
 */
package org.globus.ogsa.migol.ais.monitoring;

import commonj.work.Work;
import commonj.work.WorkItem;
import commonj.work.WorkManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.rpc.Stub;

import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.types.URI;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.axis.util.Util;
import org.globus.delegation.DelegationUtil;
import org.globus.gsi.util.CertificateUtil;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.X509Credential;
import org.globus.gsi.OpenSSLKey;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.globus.gsi.bc.BouncyCastleOpenSSLKey;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.ogsa.migol.ais.impl.AISImpl;
import org.globus.ogsa.migol.ais.stubs.ChangeServiceStatus;
import org.globus.ogsa.migol.ais.stubs.GetServices;
import org.globus.ogsa.migol.ais.stubs.GetUserCredentials;
import org.globus.ogsa.migol.ais.stubs.GsoArray;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.migration.stubs.CreateStartMigration;
import org.globus.ogsa.migol.migration.stubs.MigrationPortType;
import org.globus.ogsa.migol.migration.stubs.service.MigrationServiceAddressingLocator;
import org.globus.ogsa.migol.monitorable.stubs.MonitorablePortType;
import org.globus.ogsa.migol.monitorable.stubs.service.MonitorableServiceAddressingLocator;
import org.bouncycastle.util.encoders.Base64;
import org.globus.util.ConfigUtil;
import org.globus.util.PEMUtils;
import org.globus.wsrf.impl.security.authentication.Constants;
import org.globus.wsrf.impl.security.authorization.Authorization;
import org.globus.wsrf.impl.security.authorization.HostAuthorization;
import org.globus.wsrf.impl.security.descriptor.ClientSecurityDescriptor;
import org.globus.wsrf.utils.PerformanceLog;
import org.ietf.jgss.GSSCredential;

/**
 * Used as a singleton through init and getInstance; the constructor is private.
 */
public final class Monitoring {

    /**
     * Default failure count at which a service is set inactive and may be migrated; see the trace
     * in checkAllServices.
     */
    public static final int ATTEMPTS_BEFORE_MIGRATION = 3;
    /**
     * Default throttle in seconds between two accepted calls of checkAllServicesAsThread.
     */
    public static final int MIN_WAIT_TIME = 10;
    public static final int CALL_TIMEOUT = 10;
    /**
     * Lifetime of a delegated credential; delegate turns it into 24 * 60 * 60 = 86400 seconds.
     */
    public static final int DEFAULT_DURATION_HOURS = 24;
    /**
     * Authorization and transport protection that delegate puts into its ClientSecurityDescriptor.
     */
    public static final Authorization DEFAULT_AUTHZ = HostAuthorization.getInstance();
    public static final Integer DEFAULT_MSG_PROTECTION = Constants.ENCRYPTION;
    private final static Log log = LogFactory.getLog (Monitoring.class.getName());
    private NumberFormat nf = NumberFormat.getInstance ();
    private final static String MIGRATION_SERVICE_NAME = "MigrationService";
    /**
     * Static, so it is shared by every instance; it is looked up lazily and kept once found.
     */
    private static WorkManager workManager;

    static {
        // Registers the Globus transport handlers with Axis once, at class load, before any stub
        // in this class is created.
        Util.registerTransport();
    }

    /**
     * Holds the attempt number for the next failure of each guid. A missing key means no failure
     * has been recorded. The entry is removed on a successful check and after the inactive and
     * migration step.
     */
    private HashMap<String, Integer> unreachableServices; // Map<String(guid), Integer>
    /**
     * Time in milliseconds of the last accepted trigger; starting at 0 lets the first call
     * through.
     */
    private long lastTime;
    private int minWaitTime = MIN_WAIT_TIME;  // in sec.
    private int attemptsBeforeMigration = ATTEMPTS_BEFORE_MIGRATION;
    private Work checkAllThread;
    /**
     * Handle of the last scheduled full check, used to refuse a new run while it is still accepted
     * or started.
     */
    private WorkItem checkAllWorkItem;
    /**
     * When false, services are only set inactive and never migrated.
     */
    private boolean migrateOnUnreachable;
    
    // singleton
    private static Monitoring instance = null;

    /**
     * Runs one synchronous check of the URL given on the command line. "?WSDL" is appended because
     * checkOneServiceByMonitorable cuts the URL at the first '?'.
     */
    public static void main (String[] args) {
        if (args.length < 1) {
            System.out.println ("usage: Monitoring [url of service, which is to check]");
            return;
        }
        String gsh = args[0];
        init (MIN_WAIT_TIME, ATTEMPTS_BEFORE_MIGRATION, true);
        Monitoring mrs = Monitoring.getInstance ();
        System.out.println (mrs.checkOneService (gsh + "?WSDL"));
    }

    /**
     * Replaces any existing instance, so the failure counts and the throttle time of the old one
     * are dropped.
     */
    public static void init (int minWaitTime, int attemptsBeforeMigration,
                             boolean migrateOnUnreachable) {
        instance = new Monitoring (minWaitTime, attemptsBeforeMigration, migrateOnUnreachable);
    }

    /**
     * Creates an instance with default settings and migration enabled if init was never called.
     */
    public static Monitoring getInstance () {
        if (instance == null) {
            instance = new Monitoring (MIN_WAIT_TIME, ATTEMPTS_BEFORE_MIGRATION, true);
        }
        return instance;
    }

    /**
     * Monitors the registered services; an unreachable service is set to
     * inactive and, if allowed, migrated.
     *
     * @param minWaitTime: time between to check calls in sec.
     * @param attemptsBeforeMigration: number of fails before a migration is started
     */
    private Monitoring (int minWaitTime, int attemptsBeforeMigration,
                        boolean migrateOnUnreachable) {
        this.minWaitTime = minWaitTime;
        this.attemptsBeforeMigration = attemptsBeforeMigration;
        this.migrateOnUnreachable = migrateOnUnreachable;
        // Starts empty, so every service begins at its first attempt.
        this.unreachableServices = new HashMap<String, Integer> ();
        checkAllThread = new CheckAllWork ();
        lastTime = 0;
    }

    /**
     * Returns at once and does no checking itself. It ignores the call if minWaitTime has not
     * passed or a previous run is still pending, and otherwise schedules a new CheckAllWork.
     */
    public void checkAllServicesAsThread () {
        
        log.debug ("checkAllServicesAsThread() called");
                
        // start performance logger
        PerformanceLog performanceLogger = new PerformanceLog(Monitoring.class.getName() + ".performance");
        performanceLogger.start();
        
        
        long curTime = System.currentTimeMillis ();
        // Example with minWaitTime 10: if lastTime is 1,000,000 ms, a call at 1,005,000 ms is
        // ignored because 1,005,000 < 1,010,000, and a call at 1,010,000 ms goes ahead.
        if (curTime < lastTime + minWaitTime * 1000) {
            log.debug ("min wait time not elapsed, call ignored  !");
            return;
        }
        // status 3 = started, 1 = accepted
        if (checkAllWorkItem != null &&
            (checkAllWorkItem.getStatus() == 3 
             || checkAllWorkItem.getStatus() == 1) ) {
            // thread is running
            log.debug ("checkAllServices() has not finished yet, call ignored !");
            return;
        }
        log.debug ("start checkAllServices() !");
        // A new Work object is made for every run rather than reusing the one from the
        // constructor.
        checkAllThread = new CheckAllWork ();
        if (workManager == null) {
            workManager = getWorkManager();
        }
        // If no manager can be found, nothing is scheduled and no error is logged here.
        if (workManager != null) {
            try {
                checkAllWorkItem = workManager.schedule (checkAllThread);
            }
            catch (IllegalArgumentException e) {
                log.error ("Error starting monitoring thread: " + e.getMessage ());
            }
        }
        // Set whether or not scheduling succeeded, so the throttle applies even after a failed
        // attempt.
        lastTime = System.currentTimeMillis ();
        
        performanceLogger.stop("checkAllServicesAsThread");
    }
    
    /**
     * Looks the manager up in the container's JNDI environment. On a NamingException the field
     * stays null, callers skip scheduling, and the lookup is tried again on the next call.
     */
    public WorkManager getWorkManager() {
        if(workManager == null) {
           Context initial = null;
           try {
              initial = new InitialContext();
              workManager = 
                 (WorkManager) initial.lookup("java:comp/env//wm/ContainerWorkManager");
           } catch (NamingException e) {
              e.printStackTrace();
           }
        }
        return workManager;
    }

    /**
     * Runs one pass over all active services. A success clears a service's count. A failure either
     * raises the count or, once the count reaches attemptsBeforeMigration, triggers the inactive
     * and migration step. Example with 3: first failure, no entry gives 1 < 3 and stores 2; second
     * failure, 2 < 3 stores 3; third consecutive failure, 3 is not < 3, so the service is set
     * inactive, may be migrated, and its entry is removed.
     */
    public void checkAllServices () {

        // start performance logger
        PerformanceLog performanceLogger = new PerformanceLog(Monitoring.class.getName() + ".performance");
        performanceLogger.start();
        
        GsoArray allGsos = getRegistratedServices ();
        log.info ("found " + (allGsos != null ? allGsos.getGso ().length : 0) + " active services");
        log.debug ("number of unreachable services = " + unreachableServices.size ());
        if (allGsos != null) {
            GridServiceObject[] gsos = allGsos.getGso ();
            for (int i = 0; i < gsos.length; i++) {
                GridServiceObject gso = gsos[i];
                // "?WSDL" is appended so that cutting at '?' in checkOneServiceByMonitorable gives
                // back the plain binding.
                String url = gso.getServiceContainer ().getServiceProfile ()
                        .getBinding()+"?WSDL";
                String guid = gso.getGuid ();
                                
                // The timed variant bounds each service to about ten seconds, so one hanging
                // endpoint cannot block the whole pass.
                if (!checkOneServiceWithTimer(url)) {
                  log.debug("checkService on " + guid + " (epr=" + url + ") not OK !");

                    // get number of attempts
                    int numberOfAttempt = 1;
                    if (unreachableServices.containsKey (guid)) {
                      numberOfAttempt =
                              unreachableServices.get (guid).intValue ();
                    }

                    // With attemptsBeforeMigration of 1 or less, the very first failure already
                    // reaches the else branch.
                    if (numberOfAttempt < attemptsBeforeMigration) {
                        log.debug ("next attempt is " + (numberOfAttempt + 1)
                          + " of " + attemptsBeforeMigration + ".");
                        unreachableServices.put (guid, numberOfAttempt + 1);
                    }
                    else {

                        // The status change goes to the AIS instance in this process. A
                        // RemoteException is only logged, and the migration step below runs
                        // anyway.
                        try {
                            log.info("Service for " + numberOfAttempt + " times unreachable --> set in AIS to inactive");
                            
                            // set service to inactive
                            ChangeServiceStatus css = new ChangeServiceStatus();
                            css.setUserName("AISAdmin");
                            css.setPwd("<AIS_ADMIN_PASSWORD>");
                            css.setGuid(guid);
                            css.setNewState("inactive");
                            AISImpl.getCurrentAIS().changeServiceStatus(css);
                        } catch (RemoteException e) {
                          log.error(e);
                        }
                        
                        // The null checks mean a missing container, profile or migratable flag
                        // counts as not migratable.
                        try {
                            // migrate only if the service profile marks it as migratable
                            boolean migratable = false;
                            if (gso!=null) {
                                if (gso.getServiceContainer()!=null) {
                                    if (gso.getServiceContainer().getServiceProfile()!=null) {
                                        if(gso.getServiceContainer ().getServiceProfile ().getMigratable()!=null) {
                                            migratable = gso.getServiceContainer ().getServiceProfile ().getMigratable();
                                        }
                                    }
                                }
                            }                                
                            
                            if (migrateOnUnreachable && migratable) {
                                log.info("Service for " + numberOfAttempt + " times unreachable --> inform MS");
                                migrate(gso);                                
                            }
                            else {
                                log.info("Service for " + numberOfAttempt + " times unreachable but migration is dissabled");
                            }
                            
                            // Reached even when migration is disabled, so the count starts again
                            // from one. If migrate throws, this line is skipped and the entry
                            // stays at the limit, so the next failure repeats the inactive and
                            // migration step at once.
                            unreachableServices.remove (guid);
                        } catch (Exception e) {
                            log.error("Error creating Migration Service " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    log.debug("checkService on " + guid + " (url=" + url + ") OK !");
                    // One success clears any earlier failures, so only consecutive failures count
                    // toward the limit.
                    unreachableServices.remove(guid);
                }
            }
        }
        performanceLogger.stop("checkAllServices nb: " + (allGsos != null ? allGsos.getGso ().length : 0));
    }

    /**
     * Migration runs in strict order: find the MigrationService URL, derive the delegation factory
     * URL from it, get a credential from the AIS, delegate it, build the client, then send the
     * request. Any exception reaches the handler in checkAllServices.
     */
    private void migrate(GridServiceObject gso) throws Exception, MalformedURLException, RemoteException {
        MigrationPortType ms = null;
        
        try {
            log.debug ("create migration service factory");
            // Null when no MigrationService is registered; the replace below then throws and the
            // migration ends in the caller's handler.
            String msUrl = searchForMigrationService();
                        
            // replace the service path with DelegationFactoryService
            String delegationURL = msUrl.replace("migol/MigrationService", "DelegationFactoryService");
                                    
            // delegate credentials from AIS proxy on demand
            GSSCredential credential = performDelegationOnDemand(gso.getGuid());
            // false asks for full rather than limited delegation, because delegate passes
            // !limitedDelegation on.
            EndpointReferenceType delegationEpr = delegate(false, credential, delegationURL);
            
            // create migration service
            ms = createMigrationServiceClient(msUrl, gso, credential, delegationEpr);     
                        
            log.debug ("start migration");
            CreateStartMigration createRequest = new CreateStartMigration();
            createRequest.setGso(gso);
            createRequest.setDelegationEpr (delegationEpr);
            // The same delegated endpoint reference is sent so the MigrationService can use the
            // delegated credential.
            ms.createStartMigration(createRequest);
            log.debug ("finished migration initiation");           
        }
        catch(Exception e){
            // Rethrows unchanged; the catch adds no handling.
            throw e;
        }        
    }

    /**
     * Obtains a delegated credential for the given service from the AIS
     * on demand, using a freshly generated key pair and certificate request.
     */
    private GSSCredential performDelegationOnDemand(String guid) {

      // ----------------------------------------- Entity A
      try {
        ConfigUtil.getUID();
        // create key pair
        KeyPair kpair = CertificateUtil.generateKeyPair("RSA", 1024);
        String subject = "C=*";
        // create cert request
        BouncyCastleCertProcessingFactory bcfacotry = BouncyCastleCertProcessingFactory.getDefault();
        // The raw request bytes are sent to the AIS. The PEM copy built below is used only for the
        // debug log.
        byte[] certreq = bcfacotry.createCertificateRequest(subject, kpair);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(4000);
        PEMUtils.writeBase64(outStream, "-----BEGIN CERTIFICATE REQUEST-----", Base64.encode(certreq), "-----END CERTIFICATE REQUEST-----");
        byte[] ret = outStream.toByteArray();
        log.debug("created cert request:\n " + new String(ret));

        // ----------------------------------------- Entity B
        // using the cert request, obtain credential from AIS proxy
        log.debug("Request the delegation of proxy cert from ais");
        
        String principal = null;
        try {
          // The DN sent to the AIS is the caller in the current security context. If that lookup
          // fails, the DN is null and the request is still sent.
          principal = org.globus.wsrf.security.SecurityManager.getManager().getCaller();
        }
        catch (Exception e) {
          log.error("Error getting principal: " + e.getMessage ());
        }

        GetUserCredentials guc = new GetUserCredentials();
        guc.setCertReq(certreq);
        guc.setGuid(guid);
        guc.setDn(principal);
        guc.setUsername("AISAdmin");
        guc.setPwd("<AIS_ADMIN_PASSWORD>");
        // The AIS answers with certificate data issued for this request, or null.
        byte[] result = (AISImpl.getCurrentAIS()).getUserCredentials(guc);

        if (result == null) {
          System.out.println("The result from getproxy is null, something is wrong!");
          // Null makes migrate go on without a credential on the stubs.
          return null;
        }
        // ----------------------------------------- Entity A
        // use creation of cred facility
        ByteArrayOutputStream out = new ByteArrayOutputStream(result.length + 3000);
        out.write(result, 0, result.length);
        OpenSSLKey k = new BouncyCastleOpenSSLKey(kpair.getPrivate());
        k.writeTo(out);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        X509Credential gcred = new X509Credential(in);
        // INITIATE_AND_ACCEPT lets the credential be used for both outgoing and incoming contexts.
        GSSCredential gssCred = new GlobusGSSCredentialImpl(gcred, GSSCredential.INITIATE_AND_ACCEPT);
        log.debug("Delegation on demand - obtained: " + gssCred.getName());
        return gssCred;
      } catch (Exception e) {
        log.error("Error getting credential from ais. " + e.getMessage());
        if (log.isDebugEnabled()) {
          e.printStackTrace();
        }
        // Any failure in the sequence gives null rather than an exception.
        return null;
      }
    }

  /**
   * Acquires the delegation certificate from specific Delegation Factory URL
   *
   * @return The endpoint reference type
   */
    public EndpointReferenceType delegate(boolean limitedDelegation, GSSCredential credential, String delegationURL) throws Exception {

        EndpointReferenceType delegationFactoryEndpoint = new EndpointReferenceType();
        delegationFactoryEndpoint.setAddress(new Address(delegationURL));
        if (log.isDebugEnabled()) {
            log.debug("Delegation Factory Endpoint:\n" + delegationFactoryEndpoint);
        }
        // 24 hours gives 86400 seconds.
        int lifetime = DEFAULT_DURATION_HOURS * 60 * 60;


        EndpointReferenceType credentialEndpoint;
        ClientSecurityDescriptor secDesc = new ClientSecurityDescriptor();
        // The delegation factory is contacted over GSI transport with encryption, host
        // authorization and the given credential.
        secDesc.setGSITransport(DEFAULT_MSG_PROTECTION);
        secDesc.setAuthz(DEFAULT_AUTHZ);
        secDesc.setGSSCredential(credential);

        // -- Fetch Delegation Certificate Chain --//
        if (log.isInfoEnabled()) {
            // Start and end times are logged in tag form around each remote step so their duration
            // can be read from the log.
            log.info("<startTime name=\"fetchDelegCertChainRP\">" + System.currentTimeMillis() + "</startTime>");
        }
        // Fetches the factory's certificate chain resource property; its first certificate is the
        // one the delegated credential is issued for.
        X509Certificate certsToDelegateOn[] =
                DelegationUtil.getCertificateChainRP(delegationFactoryEndpoint, secDesc);
        if (log.isInfoEnabled()) {
            log.info("<endTime name=\"fetchDelegCertChainRP\">" + System.currentTimeMillis() + "</endTime>");
        }
        X509Certificate certToSign = certsToDelegateOn[0];

        // -- Perform Delegation --//
        if (log.isDebugEnabled()) {
            log.debug("delegating...using authz method " + DEFAULT_AUTHZ);
        }
        if (log.isDebugEnabled()) {
            log.debug("Delegation Factory URL " + delegationURL);
        }
        if (log.isInfoEnabled()) {
            log.info("<startTime name=\"delegate\">" + System.currentTimeMillis() + "</startTime>");
        }

        GlobusCredential globusCred = null;

        // Only a GlobusGSSCredentialImpl is converted. A null or other kind of credential leaves
        // globusCred null for the call below.
        if (credential instanceof GlobusGSSCredentialImpl) {
            globusCred = new GlobusCredential(((GlobusGSSCredentialImpl) credential).getPrivateKey(), ((GlobusGSSCredentialImpl) credential).getCertificateChain());
        }

        // Returns the endpoint reference of the delegated credential resource on the factory.
        credentialEndpoint = DelegationUtil.delegate(delegationURL,
                globusCred,
                certToSign,
                lifetime,
                !limitedDelegation,
                secDesc);

        if (log.isDebugEnabled()) {
            log.debug("Delegated Credential Endpoint:\n" + credentialEndpoint);
        }
        if (log.isInfoEnabled()) {
            log.info("<endTime name=\"delegate\">" + System.currentTimeMillis() + "</endTime>");
        }
        return credentialEndpoint;
    }

    /**
     * Searches the AIS for an active instance of MigrationService within the
     * registered services and returns it URL.
     *
     * @return The URL of the selected MigrationService.
     */
    private String searchForMigrationService() {
        // Picks the first active service whose binding contains "MigrationService", in the order
        // the AIS returns them, and returns null if none matches.
        GridServiceObject[] gso = getRegistratedServices().getGso();

        for (int i = 0; i < gso.length; i++) {
            GridServiceObject gridServiceObject = gso[i];
            if (gridServiceObject.getServiceContainer().getServiceProfile().getBinding().contains (MIGRATION_SERVICE_NAME)) {
                return gridServiceObject.getServiceContainer ().getServiceProfile ().getBinding ();
            }
        }
        return null;
    }

    /**
     * Asks the AIS for every active service, with wildcards for user and service name. A
     * RemoteException gives null, which checkAllServices treats as no services.
     */
    public GsoArray getRegistratedServices () {
        try {
            GetServices gs = new GetServices ();
            gs.setUserName ("*");
            gs.setServiceName ("*");
            gs.setStatus ("active");
            return AISImpl.getCurrentAIS().getServices (gs);
        } catch (RemoteException e) {
            e.printStackTrace ();
            return null;
        }
    }

    /**
     * Any exception from the check is turned into false.
     */
    public boolean checkOneService (String url) {
        log.debug ("check service: " + url);
        try {
            return checkOneServiceByMonitorable (url);
        } catch (Exception e) {
            e.printStackTrace ();
            return false;
        }
    }

    private boolean checkOneServiceByMonitorable (String url) throws RemoteException {

        // start performance logger
        PerformanceLog performanceLogger = new PerformanceLog(Monitoring.class.getName() + ".performance");
        performanceLogger.start();
          
        boolean returnValue = false;
        try {
            // The URL must contain '?'. Without one, indexOf gives -1, substring throws, and the
            // catch below reports false.
            url = url.substring(0, url.indexOf("?"));
            log.debug ("check monitorable service: " + url);
            MonitorableServiceAddressingLocator locator = new MonitorableServiceAddressingLocator();
            
            EndpointReferenceType endpoint = new EndpointReferenceType();
            try {
                // A malformed URI is only logged; the code goes on with the endpoint as it stands.
                endpoint.setAddress (new Address (url.trim()));
            } catch (URI.MalformedURIException e) {
                log.error (e.getLocalizedMessage ());
            }
            MonitorablePortType monitorable = locator.getMonitorablePortTypePort (endpoint);
            
            
            // For https endpoints the transport type is set to NONE and anonymous GSI is
            // requested, so the probe sends no credential of this process.
            if(url.startsWith ("https")){
                // set transport protection
                ((Stub) monitorable)._setProperty("org.globus.security.transport.type", 
                        Constants.NONE); 
                ((Stub) monitorable)._setProperty("org.globus.gsi.anonymous", 
                        Boolean.TRUE);
            }
            
            // Set timeout
            int TIMEOUT = 2000;
            ((org.apache.axis.client.Stub) monitorable).setTimeout(TIMEOUT);
            // The result is the service's own answer. Any exception or timeout leaves returnValue
            // false.
            returnValue = monitorable.checkService (null);
            log.debug ("Service: " + url + " checkService: " + returnValue);

        } catch (Exception e) {
            e.printStackTrace ();
            log.warn ("Monitorable call to " + url + " not successfully !");
        }
        
        // end performance logger
        performanceLogger.stop("checkOneServiceByMonitorable");
        
        return returnValue;
    }
    
    /**
     * Runs checkOneService on the WorkManager and waits at most 10000 ms. If the work has not
     * completed by then, false is returned. If no manager is found, the work never runs and
     * getResult returns its initial false.
     */
    public boolean checkOneServiceWithTimer(String url) {
   
        // start performance logger
        PerformanceLog performanceLogger = new PerformanceLog(Monitoring.class.getName() + ".performance");
        performanceLogger.start();
        
        CheckOneWork checkOneThread = new CheckOneWork(url);
        WorkItem checkOneWorkItem = null;
        
        if (workManager == null) {
            workManager = getWorkManager();
        }
        if (workManager != null) {
            try {
                checkOneWorkItem = workManager.schedule(checkOneThread);
            } catch (IllegalArgumentException e) {
                log.error("Error starting checkOneThread thread: " + e.getMessage());
            }
        }
        ArrayList<WorkItem> workItemList = new ArrayList<WorkItem>();
        workItemList.add(checkOneWorkItem);
        if (workManager != null) {
            try {
                workManager.waitForAll(workItemList, 10000 /* 10sec.*/);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
        
        // end performance logger
        performanceLogger.stop("checkOneServiceWithTimer");
        
        if (checkOneWorkItem != null) {
            // status 4 = completed
            if (checkOneWorkItem.getStatus() != 4) {
                // thread is running
                log.debug ("checkOneService timeout ! - interrupt checkOneThread !");
                // TODO how to stop the thread here? 
                return false;
            }
        }
        
        // Read only after the wait, once the work item has completed.
        return checkOneThread.getResult();
    }

    
    /**
     * Create a new proxy for accessing a MigrationService
     *
     * @param url   The URL of the MigrationService represented as String
     * @return the client stub, or null if it could not be created
     */
    public MigrationPortType createMigrationServiceClient(
           String url, 
           GridServiceObject gso, 
           GSSCredential cred, 
           EndpointReferenceType delegationEpr
    ) throws MalformedURLException, RemoteException {

        MigrationPortType migrationService = null;


        try {
           MigrationServiceAddressingLocator locator = new MigrationServiceAddressingLocator();
           migrationService = locator.getMigrationPortTypePort(new URL(url));
           
           // set character of the service
           ((Stub) migrationService)._setProperty("org.globus.security.transport.type", 
                   Constants.ENCRYPTION);
           ((Stub) migrationService)._setProperty("org.globus.security.authorization", 
                   HostAuthorization.getInstance());
           ((Stub) migrationService)._setProperty("org.globus.gsi.mode", 
                       "gsi");       
           
           // if credential is not null set credential to service
           if (cred != null) {
              ((Stub) migrationService)._setProperty("org.globus.gsi.credentials", cred);
           }           
           
        } catch (Exception e) {
           System.err.println("Check URL, usage: http://<server>:<port>" + url);
           e.printStackTrace();
           // On any failure null is returned; migrate then fails when it calls
           // createStartMigration, and that error reaches the handler in checkAllServices.
           migrationService = null;
        }

        return migrationService;
    }

    /**
     * Work that checks all registered services.
     **/
    class CheckAllWork implements Work {
        /**
         * One full pass in the WorkManager's thread; status and throttling are handled by
         * checkAllServicesAsThread.
         */
        public void run () {
            checkAllServices ();
        }

        public boolean isDaemon() {
            // false tells the WorkManager this is short-lived work, not a long-running daemon.
            return false;
        }

        public void release() {
            log.debug("Release on CheckAllWork called");
        }
    }
    
    /**
     * Work that checks a service by monitorable
     * A timer can be attached
     **/
    class CheckOneWork implements Work {
        private String url;
        /**
         * Stays false until run finishes, so a check that never ran or did not finish reports
         * unreachable.
         */
        private boolean result;
        
        public CheckOneWork(String url) {
            this.url = url;
            result = false;
        }
        
        public boolean getResult() {
            return result;
        }
        
        public void run() {          
            // Uses the untimed check; the time limit is enforced by checkOneServiceWithTimer
            // waiting on this work.
            result = checkOneService(this.url);
        }

        public boolean isDaemon() {
            return false;
        }

        public void release() {
            log.debug("Check one service thread: release");
        }
                
    }
}
