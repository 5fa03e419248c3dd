package org.globus.ogsa.migol.ais.util;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.gsi.gssapi.JaasGssUtil;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.ogsa.migol.ais.stubs.ChangeServiceStatus;
import org.globus.ogsa.migol.ais.stubs.GetServices;
import org.globus.ogsa.migol.ais.stubs.GsoArray;
import org.globus.ogsa.migol.ais.stubs.RegisterServiceEpr;
import org.globus.ogsa.migol.ais.stubs.UnregisterService;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.wsrf.ResourceContext;
import org.globus.wsrf.ResourceContextException;
import org.globus.wsrf.container.ServiceHost;
import org.globus.wsrf.impl.security.authorization.HostAuthorization;

/**
 * The AISRegistrationHelper registers a new service at the AIS. Unregisters one
 * and provides a timer task which re-registers the known services every 30
 * minutes.
 */
public class AISRegistrationHelper implements TimerListener {

	/**
	 * Shared by all services registered through this class; all state lives in static fields.
	 */
	static Log logger = LogFactory.getLog(AISRegistrationHelper.class.getName());

	/**
	 * Contains references from "service urls" to "gsos". gsos contain Strings
	 * defined in the following order: aisConfig String, retries String,
	 * serviceGUID String
	 */
	private static Map<String, String[]> serviceGSOs = new ConcurrentHashMap<String, String[]>();

	/**
	 * Guarded by the class lock. It is created at most once and cleared only by destroyTimer.
	 */
	private static Timer timer = null;

	/**
	 * 600000 ms = 10 minutes before the first re-registration run.
	 */
	private static final long DELAY = 600000L;

	/**
	 * 1800000 ms = 30 minutes between later runs.
	 */
	private static final long PERIOD = 1800000L;

	/**
	 * Registers this service at the AIS and creates a timer task which
	 * re-registers the services every 30 minutes.
	 * 
	 * @param aisConfig
	 *            A config file, which contains the available AIS endpoints.
	 * @param retries
	 *            The maximum number of retries.
	 * 
	 * @return the service guid of the registered service.
	 */
	public static String registerServiceEPR(String aisConfig, int retries) {

		String serviceGUID = null;

		try {

			// Needs a current resource context. Without one the exception is caught below and null
			// is returned.
			String serviceUrl = getServiceUrl();
			
			serviceGUID = registerService(aisConfig, retries, serviceUrl);

			// finally create the timer to check the services every half hour.
			synchronized (AISRegistrationHelper.class) {
				// The check runs under the same class lock as destroyTimer, so concurrent
				// registrations start exactly one timer. The timer is created even if registration
				// failed. Failed services are never stored, so the timer only renews those that
				// succeeded.
				if (timer == null) {
					createTimerTask();
				}
			}

		} catch (Exception e) {
			logger.error("Error registring service. " + e);
			if (logger.isDebugEnabled()) {
				e.printStackTrace();
			}
		}

		return serviceGUID;

	}

	/**
	 * Registers a service with a give service url.
	 * 
	 * @param aisConfig
	 *            A config file, which contains the available AIS endpoints.
	 * @param retries
	 *            The maximum number of retries.
	 * @param serviceUrl
	 *            The service url.
	 * 
	 * @return the guid of the registered or already existing service, or null
	 *         if the registration failed
	 */
	public static String registerService(String aisConfig, int retries, String serviceUrl) {
		String serviceGUID = null;

		String serviceName = getServiceName(serviceUrl);
		logger.debug("Register " + serviceName + " at AIS");

		// retries of zero or less makes no attempt and returns null. Each attempt scans the whole
		// location list again.
		int i = retries;
		while (i > 0) {
			try {
				// Host authorization is forced here, overriding any serviceCertDN from the
				// location entry.
				AISPortType ais = AISHelper.getReachableAIS(aisConfig, SecurityEnum.TRANSPORT);
				((javax.xml.rpc.Stub) ais)._setProperty("org.globus.security.authorization", HostAuthorization
						.getInstance());

				// - check if a service with this url is already available, if
				// so set its status to active.
				// - otherwise register the service
				serviceGUID = checkForExistingService(aisConfig, serviceUrl);

				if (serviceGUID == null) {

					RegisterServiceEpr service = new RegisterServiceEpr();
					service.setEpr(serviceUrl);
					service.setServiceName(serviceName);

					service.setStatus("active");

					logger.debug("epr        : " + service.getEpr());
					logger.debug("servicename: " + service.getServiceName());
					logger.debug("status     : " + service.getStatus());
					logger.debug("username   : " + service.getUserName());

					serviceGUID = ais.registerServiceEpr(service);
					logger.debug("registered " + serviceName + " instance as: " + serviceGUID);
				}

				else {

					ChangeServiceStatus cs = new ChangeServiceStatus();
					cs.setNewState("active");
					cs.setGuid(serviceGUID);
					ais.changeServiceStatus(cs);
					logger.debug("updated " + serviceName + " to: " + "active");
				}

				// generate for later use..
				String[] data = new String[3];
				// Retries are stored as text and parsed back in timerExpired. The put replaces any
				// earlier record, so each URL keeps one record.
				data[0] = aisConfig;
				data[1] = String.valueOf(retries);
				data[2] = serviceGUID;
				serviceGSOs.put(serviceUrl, data);

				// if there was no exception that registration is done, leave
				// the method
				break;

			} catch (RemoteException e) {
				logger.error("Error contacting AIS, Cannot register service " + serviceName + " :"
						+ e);
				if (logger.isDebugEnabled()) {
					e.printStackTrace();
				}
			}
			i--;
		}

		return serviceGUID;
	}

	/**
	 * Checks if the service is already registered using the given service url.
	 * 
	 * @param aisConfig
	 *            A config file, which contains the available AIS endpoints.
	 * @param serviceUrl
	 *            The service url to be checked.
	 * @return guid if a service is already registered or null otherwise
	 */
	private static String checkForExistingService(String aisConfig, String serviceUrl)
			throws RemoteException {

		try {
			AISPortType ais = AISHelper.getReachableAIS(aisConfig, SecurityEnum.TRANSPORT);
			((javax.xml.rpc.Stub) ais)._setProperty("org.globus.security.authorization", HostAuthorization
					.getInstance());

			String serviceName = getServiceName(serviceUrl);
			GetServices gs = new GetServices();
			gs.setServiceName(serviceName);
			GsoArray gsoArray = ais.getServices(gs);
			if (gsoArray != null) {
				GridServiceObject[] gso = gsoArray.getGso();
				if (gso != null) {
					for (int i = 0; i < gso.length; i++) {
						// Matching uses the exact binding string, so a URL differing only in a
						// trailing slash counts as a new service. An entry lacking a container or
						// profile throws, which is treated as "not found".
						if (gso[i].getServiceContainer().getServiceProfile().getBinding().equals(
								serviceUrl)) {
							return gso[i].getGuid();
						}
					}
				}
			}

		} catch (RemoteException e) {
			// Rethrown so the caller's retry loop counts it; any other failure just means no
			// match.
			throw e;
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		return null;
	}

	/**
	 * Generates the service name by parsing the given url.
	 * 
	 * @param serviceUrl
	 *            The service url to be checked.
	 * @return a service name as String.
	 */
	private static String getServiceName(String serviceUrl) {
		return serviceUrl.substring(serviceUrl.lastIndexOf('/') + 1, serviceUrl.length());
	}

	/**
	 * Returns the service url, composed of the container base url and the
	 * service of the current resource context.
	 * 
	 * @return The EPR/service url.
	 * @throws IOException
	 * @throws ResourceContextException
	 */
	public static String getServiceUrl() throws ResourceContextException, IOException {

		String serviceUrl = null;

		// determine the current instance path
		ResourceContext ctx = ResourceContext.getResourceContext();
		URL baseURL = ServiceHost.getBaseURL();
		String instanceService = ctx.getService();

		// No separator is inserted; the service path is appended directly to the base URL text.
		serviceUrl = baseURL.toString() + instanceService;

		logger.debug("Service Url " + serviceUrl);

		return serviceUrl;

	}

	/**
	 * Unregister this service from the AIS.
	 * 
	 * @param guid
	 *            The guid of this service.
	 * @param aisConfig
	 *            A config file, which contains the available AIS endpoints.
	 * @param retries
	 *            The maximum number of retries.
	 */
	public static void unregisterServiceEPR(String guid, String aisConfig, int retries) {

		logger.debug("Unregister Service at AIS");

		// Without a guid nothing is sent and the service stays in the re-registration map.
		if (guid == null || guid.length() == 0) {
			logger.debug("No Service guid, cannot unregister service");
			return;
		}

		org.ietf.jgss.GSSCredential cred = null;
		javax.security.auth.Subject subject = null;
		// The service's own credential is preferred. The container credential is used only if it
		// is missing.
		try {
			subject =
					org.globus.wsrf.security.SecurityManager.getManager().getServiceSubject();
			cred = JaasGssUtil.getCredential(subject);
		} catch (org.globus.wsrf.security.SecurityException e) {
			logger.error("No service credential found. Try to find container credential." + e);
			if (logger.isDebugEnabled()) {
				e.printStackTrace();
			}
		}

		// if no valid service credential found, try to find container
		// credential.
		if (cred == null) {
			try {
				subject =
						org.globus.wsrf.security.SecurityManager.getManager().getSystemSubject();
				cred = JaasGssUtil.getCredential(subject);
				logger.debug("");
			} catch (org.globus.wsrf.security.SecurityException e) {
				logger.error("No service credential found. Cannot unregister service." + e);
				if (logger.isDebugEnabled()) {
					e.printStackTrace();
				}
				// if no credential found, stop here.
				return;
			}
		}

		int i = retries;
		// An AIS that answers false counts as a failed attempt and is retried, the same as an
		// exception.
		while (i > 0) {
			try {

				// The SEC_CON stub is adjusted afterwards. The GSI mode is lowered from "gsifull"
				// to "gsi", and authorization is forced to host.
				AISPortType ais = AISHelper.getReachableAIS(aisConfig, SecurityEnum.SEC_CON);
				if (cred != null) {
					((javax.xml.rpc.Stub) ais)._setProperty("org.globus.gsi.credentials", cred);
				}
				((javax.xml.rpc.Stub) ais)._setProperty("org.globus.security.authorization", HostAuthorization
						.getInstance());
				((javax.xml.rpc.Stub) ais)._setProperty("org.globus.gsi.mode", "gsi");

				UnregisterService service = new UnregisterService();
				service.setGuid(guid);

				logger.debug("guid : " + service.getGuid());

				if (ais.unregisterService(service)) {

					// The record is dropped only after the AIS confirms. If unregistration fails,
					// the service stays in the map and the next timer run marks it active again.
					Iterator it = serviceGSOs.entrySet().iterator();
					Map.Entry entry = null;
					while (it.hasNext()) {
						Map.Entry entry_tmp = (Map.Entry) it.next();
						String[] data = (String[]) entry_tmp.getValue();
						if (guid.equals(data[2])) {
							entry = entry_tmp;
						}
					}
					if (entry != null) {
						serviceGSOs.remove(entry.getKey());
					}

					return;

				}
			} catch (RemoteException e) {
				logger.error("Error contacting AIS: " + e);
				if (logger.isDebugEnabled()) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				logger.error("Error unregister service at ais" + e);
				if (logger.isDebugEnabled()) {
					e.printStackTrace();
				}
			}
			i--;
		}

	}

	/**
	 * Creates a timer task, which is initially scheduled to run after 10
	 * minutes. After the first run it will run every 30 minutes in order to
	 * re-register the known services.
	 */
	public static void createTimerTask() {

		logger.info("Start timer for checking service urls of registered services.");

		try {
			Context initialContext = new InitialContext();
			TimerManager timerManager = (TimerManager) initialContext
					.lookup("java:comp/env//timer/ContainerTimer");
			// A fresh listener instance works because timerExpired reads only static state.
			timer = timerManager.schedule(new AISRegistrationHelper(), AISRegistrationHelper.DELAY,
					AISRegistrationHelper.PERIOD);
			logger
					.debug("AISRegistrationHelper timer started. First invocation in 10 min and then every 30 min.");
		} catch (NamingException e) {
			logger.error("Cannot find default timer: " + e);
			if (logger.isDebugEnabled()) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			logger.error("Cannot start AISRegistrationHelper timer: " + e);
			if (logger.isDebugEnabled()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stop the timer object.
	 * 
	 * @return true if the timer was stopped successfully.
	 */
	public static synchronized boolean destroyTimer() {
		logger.debug("AISRegistrationHelper timer stopped.");
		if (timer == null) {
			return false;
		}
		// timer is cleared before cancelling so a later registration can start a new timer.
		// Returns false when no timer exists.
		Timer stopped = timer;
		timer = null;
		return stopped.cancel();
	}

	/**
	 * Re-registers all known services at the AIS.
	 */
	public void timerExpired(Timer arg0) {

		logger.debug("Timer expired for checking service GSOs.");

		if (serviceGSOs == null || serviceGSOs.isEmpty()) {
			logger.debug("No services to check.");
			return;
		}

		// The concurrent map's iterator tolerates registerService replacing entries during this
		// loop.
		Iterator it = serviceGSOs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String[] serviceData = (String[]) entry.getValue();

			// register at the ais.
			AISRegistrationHelper.registerService(serviceData[0], Integer.parseInt(serviceData[1]),
					(String) entry.getKey());

		}

	}
}
