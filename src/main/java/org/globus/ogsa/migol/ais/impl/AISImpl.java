/*
 * Implements a WSRF web service that keeps a registry of users and of grid services, each
 * described by a GridServiceObject, and decides who may read or change them. Each write operation
 * checks credentials first, either with a username and password hashed by getHash or with the
 * identity hooks near the end of the class. It then hands an operation name and a positional
 * argument array to the MessageHandler, which carries out the change on the replicas. Reads go
 * straight to the handler's read-only data manager. The handler is built in init from a
 * JNDI-loaded config, and the State, ActiveNodes and AllNodes resource properties are served
 * through it as well. Failures go through aisFault, which logs and rethrows.
 */
package org.globus.ogsa.migol.ais.impl;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;

import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.AttributedURI;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.ogsa.migol.ais.exception.AISException;
import org.globus.ogsa.migol.ais.exception.ReplicationException;
import org.globus.ogsa.migol.ais.impl.dataManagement.Service;
import org.globus.ogsa.migol.ais.impl.dataManagement.User;
import org.globus.ogsa.migol.ais.stubs.AddUser;
import org.globus.ogsa.migol.ais.stubs.ChangeService;
import org.globus.ogsa.migol.ais.stubs.ChangeServiceEpr;
import org.globus.ogsa.migol.ais.stubs.ChangeServiceStatus;
import org.globus.ogsa.migol.ais.stubs.DeleteUser;
import org.globus.ogsa.migol.ais.stubs.GetPermission;
import org.globus.ogsa.migol.ais.stubs.GetServiceEprs;
import org.globus.ogsa.migol.ais.stubs.GetServices;
import org.globus.ogsa.migol.ais.stubs.GetUserCredentials;
import org.globus.ogsa.migol.ais.stubs.GsoArray;
import org.globus.ogsa.migol.ais.stubs.ListUsersResponse;
import org.globus.ogsa.migol.ais.stubs.RegisterService;
import org.globus.ogsa.migol.ais.stubs.RegisterServiceEpr;
import org.globus.ogsa.migol.ais.stubs.UnregisterService;
import org.globus.ogsa.migol.ais.util.AISConstants;
import org.globus.ogsa.migol.gridobjects.FileContainer;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.gridobjects.MachineContainer;
import org.globus.ogsa.migol.gridobjects.ResourceContainer;
import org.globus.ogsa.migol.gridobjects.ServiceContainer;
import org.globus.ogsa.migol.gridobjects.ServiceProfile;
import org.globus.ogsa.migol.util.MigolConstants;
import org.globus.wsrf.Resource;
import org.globus.wsrf.ResourceContext;
import org.globus.wsrf.ResourceContextException;
import org.globus.wsrf.ResourceProperties;
import org.globus.wsrf.ResourceProperty;
import org.globus.wsrf.ResourcePropertySet;
import org.globus.wsrf.config.ContainerConfig;
import org.globus.wsrf.container.ServiceHost;
import org.globus.wsrf.encoding.DeserializationException;
import org.globus.wsrf.encoding.ObjectDeserializer;
import org.globus.wsrf.encoding.ObjectSerializer;
import org.globus.wsrf.encoding.SerializationException;
import org.globus.wsrf.impl.ReflectionResourceProperty;
import org.globus.wsrf.impl.SimpleResourcePropertySet;
import org.globus.wsrf.utils.PerformanceLog;
import org.hibernate.StaleObjectStateException;
import org.xml.sax.InputSource;

/**
 * implementation of ais ogsi port
 *
 */
public class AISImpl implements ServiceLifecycle,Resource,ResourceProperties {
    /**
     * Only used in the startup log line in the constructor.
     */
    private static final String VERSION = "2.0";

    /**
     * Algorithm used for password Hash
     */
    public static final String HASH_ALGORITHM = "MD5";

    //type of this AIS: JGroups or WSRP
    private String aisType;
    
    /**
     * Shared static logger; aisFault and getHash also write to it.
     */
    protected final static Log log = LogFactory.getLog(AISImpl.class.getName());
    /**
     * Source of the random parts of generated service ids in generateGUId, and of the host
     * fallback when the local address cannot be resolved.
     */
    private SecureRandom randomizer = new SecureRandom();

    //handles all incomming requests
    protected MessageHandler messageHandler;

    //AIS perfomance log
    private static PerformanceLog performanceLogger = new PerformanceLog(AISImpl.class.getName() + ".performance");

    /**
     * Resource property set built by inititializeResourceProperties; it stays null if building it
     * failed.
     */
    private ResourcePropertySet propSet;

    //config for this AIS, read via JNDI
    private AISConfig aisConfig;
    /**
     * Static instance handed out by getCurrentAIS; every constructor call overwrites it, so it
     * holds the most recently built instance.
     */
    private static AISImpl currentAIS;
    
    /**
     * The constructor does not create the message handler or read the config; both happen in init.
     * Until then the property getters, which call messageHandler, cannot work.
     */
    public AISImpl() throws AISException {
    
        log.info("Version " + VERSION + " started ( " + super.hashCode() + ")");
      
        // Set before anything else so that getCurrentAIS returns this instance even if a later
        // step fails.
        currentAIS = this;
            
        //initialize resource properties
        inititializeResourceProperties();
        
        //setUp Shutdown
        Shutdown sh = new Shutdown();
        // The hook runs Shutdown on JVM exit, which calls destroy so the message handler is
        // terminated even without a container lifecycle call.
        Runtime.getRuntime().addShutdownHook(sh);
        	
    }


    /**
     * add user to list of registered users
     * @throws RemoteException
     */
    public boolean addUser(AddUser parameters) throws
            RemoteException {
      
        // All four strings come straight from the request; the caller's username and pwd
        // authenticate, while newUser and newPwd describe the account being created.
        String username = parameters.getUserName();
        String pwd = parameters.getPwd();
        String newUser = parameters.getNewUser();
        String newPwd = parameters.getNewPwd();
        int newPermission = parameters.getNewPermission();

        log.info(aisType + ": " + "add user(" + newUser + ") called");

        // A null new password is only logged here; further down it is stored as an empty string
        // instead of a hash.
        if (newPwd == null)  {
      	  log.info("PWD is null");
        }
        
        // Permissions are capped at the admin level: a request for any value above
        // AIS_PERMISSIONS_ADMIN is stored as AIS_PERMISSIONS_ADMIN.
        if (newPermission > MigolConstants.AIS_PERMISSIONS_ADMIN) {
        	newPermission = MigolConstants.AIS_PERMISSIONS_ADMIN;
        } 
        
        //check if username/pwd has permissions to add users
        checkPermissions(username,pwd,MigolConstants.AIS_PERMISSIONS_ADMIN);

			/**********add user **********/

        //create arguments
        Object[] args = null;
        
        if (newPwd != null) {
            // Argument order is name, password hash, a fixed "email" placeholder, permission as
            // text and an empty string. checkPermissions later compares getHash of the supplied
            // password against what is stored, so the hash must be built with the same getHash.
            args = new Object[]{newUser,getHash(newPwd),"email",String.valueOf(newPermission), ""};
        } else {
            args = new Object[]{newUser, "", "email", String.valueOf(newPermission), ""};
        }

        //execute operation on messagehandler
        try {
            // Any failure, not only AISException, is wrapped with its cause and rethrown through
            // aisFault, so the log line and the true return below are reached only on success.
            messageHandler.executeOperation("addUser", args, true);
        } catch (Exception e) {
            aisFault(new AISException("Error at addUser",e));
        }
        
        log.info(aisType + ": " + "add user(" + newUser + ") Permission: " + newPermission + " OK !");
        
        return true;
    }

    /**
     * delete user to list of registered users
     * @throws RemoteException
     */
    public boolean deleteUser(DeleteUser parameters) throws RemoteException {
    	
        // A missing target user returns false before any credential is checked.
        String username = parameters.getUserName();
        String pwd = parameters.getPwd();
        String userToDelete = parameters.getUserToDelete();
        // Removing one's own account needs only a correct password (minimum permission 0), while
        // removing someone else's needs admin rights.
        log.debug(aisType + ": " + "deleteUser(" + userToDelete + ") called");
        User user = messageHandler.getDataManagerReadOnly().getUser(userToDelete);

        if (user == null) {
            log.debug("user to delete not registered");
            return false;
        }
        
        //deleting another user needs permission 10, one's own account its password
        checkPermissions(username, pwd, username.equals(userToDelete) ? 0 : MigolConstants.AIS_PERMISSIONS_ADMIN);
            
        //create arguments
        Object[] args = {userToDelete};
        //execute operation on messagehandler
        try {
            // Unlike addUser, this uses the two-argument executeOperation and wraps failures as
            // ReplicationException, which aisFault accepts because it is an AISException.
            messageHandler.executeOperation("deleteUser", args);
        } catch (AISException e) {
            aisFault(new ReplicationException("Error at deleteUser",e));
        }

        log.info(aisType + ": " + "deleteUser(" + userToDelete + ") OK !");
        
        return true;
    }
    
    /**
     * registers service and returns gso with new guid
     *
     * @throws RemoteException
     */
    public GridServiceObject registerService(RegisterService parameters)
            throws RemoteException {
    	
        // Timing started here is stopped under the name "registerService" only on the success
        // path; a fault thrown earlier leaves the timer unstopped.
        performanceLogger.start();
        String username = parameters.getUserName();
        String pwd = parameters.getPwd();
        String servicename = parameters.getServiceName();
        GridServiceObject gso = parameters.getGso();
        
        log.debug(aisType + ": " + "register service for user " + username + " called");

        //check authorization of given credentials
        if (username != null) {
            // A username means password authentication with at least user rights. A null username
            // falls to putCredentialToUser, which in this class faults on null, so this path only
            // succeeds where that hook is overridden.
            checkPermissions(username, pwd, MigolConstants.AIS_PERMISSIONS_USER);
        } else
        //create new user is there was no username given but valid credentials can be found
        if (username == null) {
            username = putCredentialToUser(username, pwd);
        }

        //if no username can be found -> throw AISException
        if (username == null) {
            // Reached only when the credential hook returned null without throwing.
            throw new AISException("AIS: No valid user found!");
        }
        log.info("username: " + username);

        /** create new service */
        //create new id for new service
        String guid = generateGUId();

			//check EPR in gso
			if (gso == null || gso.getServiceContainer() == null || gso.getServiceContainer().getServiceProfile() == null || gso.getServiceContainer().getServiceProfile().getBinding() == null) {
				// aisFault always throws, so a GSO without a service container, profile or binding
				// never reaches setGuid below.
				aisFault(new AISException("No EPR in GSO found"));
			}

        // The server sets the guid and resets the version to "1", whatever values the caller
        // supplied.
        gso.setGuid(guid);
        // Each registration starts at version "1"; changeService later treats a version mismatch
        // as a stale update.
        gso.setVersion("1");

        //re-serialize all epr's in gso
        updateEprInGso(gso);

        //create arguments
        Object[] args = {servicename, guid, gso.getState(), username, gso};

        //execute operation on messagehandler
        try {
            // Arguments are service name, new guid, state taken from the gso, the resolved owner
            // username and the gso itself; the same gso, now carrying its guid, is returned to the
            // caller.
            messageHandler.executeOperation("registerService", args, true);
        } catch (AISException e) {
            aisFault(new ReplicationException("Error at registerService",e));
        }
        
        log.info(aisType + ": " + "registered service for user " + username + " OK !");
        
        performanceLogger.stop("registerService");
        
        return gso;
    }

		/**
     * registers new service with given epr 
     * and returns its guid
     *
     */
    public String registerServiceEpr(RegisterServiceEpr parameters) throws RemoteException{
   	
        // The EPR here is a plain string, stored as the profile binding.
        String epr = parameters.getEpr();
        
        if (epr == null) {
        	// aisFault throws, so a null EPR never reaches GSO construction.
        	aisFault(new AISException("EPR is null"));
        }

			//created new gso with given epr and status
			GridServiceObject gso = new GridServiceObject();
			// Builds a minimal GSO that passes registerService's EPR check: service container and
			// profile with the binding, and empty resource, file and machine containers.
			gso.setServiceContainer(new ServiceContainer());
			gso.getServiceContainer().setServiceProfile(new ServiceProfile());
			gso.getServiceContainer().getServiceProfile().setBinding(epr);
			gso.setState(parameters.getStatus());
			gso.setResourceContainer(new ResourceContainer());
			gso.setFileContainer(new FileContainer());
			gso.setMachineContainer(new MachineContainer());

			//now call registerService on this instance
         RegisterService registerService = new RegisterService(); 
         // Delegating to registerService reuses its credential checks, guid generation and
         // replication instead of duplicating them.
         registerService.setUserName(parameters.getUserName());
         registerService.setPwd(parameters.getPwd());
         registerService.setServiceName(parameters.getServiceName());
         registerService.setGso(gso);
			// The returned gso carries the guid generated by registerService, and that guid is the
			// only thing passed back.
			gso = registerService(registerService);
			
			//return guid
			return gso.getGuid();
   }

    /**
     * updates gso of registered service
     *
     * @throws RemoteException
     */
    public boolean changeService(ChangeService parameters)throws RemoteException {
        
        // The username may be null; authorization then falls to the current-identity hook against
        // the service owner.
        String username = parameters.getUserName();
        String pwd = parameters.getPwd();
        GridServiceObject newGso = parameters.getNewGso();
        // aisFault throws, so newGso is known to be non-null with a guid from here on; without
        // this check the log line below would throw a NullPointerException.
        if (newGso == null || newGso.getGuid() == null) {
			aisFault(new AISException("changeService: gso or guid in gso is null"));
        }
        log.info(aisType + ": " + "change service with guid=" + newGso.getGuid() + " (version: " + newGso.getVersion() + ") called");

        //check if service is registered
        Service service = messageHandler.getDataManagerReadOnly().getServiceForUpdate(newGso.getGuid());
        // An unknown guid faults; the return false after aisFault is never reached.
        if(service == null) {
            log.error("No registered service (guid: " + newGso.getGuid() + ")");
            aisFault(new AISException("No registered service (guid: " + newGso.getGuid() + ")"));
           	return false;
        }

        	//check authorization of authenticated user
        	if(username == null) {
        		// With no username, the stored owner of the service is used both for the identity
        		// check and for the later success log.
        		username = service.getUserName();
        		checkAuthorizationOfCurrentIdentity(username);
        	} else { 
				    //otherwise check if username/pwd is authorized to change service
            int perm = checkPermissions(username, pwd,MigolConstants.AIS_PERMISSIONS_USER);

            // A password user may change a service they own. Anyone else needs at least
            // AIS_PERMISSIONS_MIGOL, which is why checkPermissions returns the user's level rather
            // than just passing.
            if (!service.getUserName().equals(username) && perm < MigolConstants.AIS_PERMISSIONS_MIGOL) aisFault(new AISException("No service of user and user has not migol permissions."));
            
				}

			//update all epr's in gso
			updateEprInGso(newGso);

        //create arguments
        Object[] args = {newGso.getGuid(),"","", newGso.getState(), newGso};
        //execute operation on messagehandler
        try {
            // The middle two arguments are empty strings, unlike registerService, which sends name
            // and owner there. The state and full GSO come from the request.
            messageHandler.executeOperation("changeService", args, true);
        } catch (StaleObjectStateException st) {
        	// StaleObjectStateException is Hibernate's optimistic-locking failure. The message
        	// reports the version read earlier by getServiceForUpdate, so the caller knows to
        	// fetch the current GSO before retrying.
        	String msg = "Version of new gso (version " + newGso.getVersion() + ") is wrong, Version must be " + service.getGso().getVersion() + ", you must get the current gso.";
        	aisFault(new AISException("Error at changeService: " + msg));
        } catch (AISException e) {
            aisFault(new AISException("Error at changeService",e));
        }

        log.info(aisType + ": " + "change service for user " + username + " OK !");

        return true;
    }

    /**
     * updates all epr's in given gso
     * @param gso
     */
    private void updateEprInGso(GridServiceObject gso) {
        //update jobEpr in gso

        try {
            // Each EPR is handled in its own try, so a missing service container or profile logs a
            // warning per EPR but does not stop the other from being updated.
            gso.getServiceContainer().getServiceProfile().setJobEPR(updateEpr(gso.getServiceContainer().getServiceProfile().getJobEPR()));
        } catch (NullPointerException npe) {
            log.warn(aisType + ": " + "No job epr found.");
        }

        try {
            gso.getServiceContainer().getServiceProfile().setResvEPR(updateEpr(gso.getServiceContainer().getServiceProfile().getResvEPR()));
        } catch (NullPointerException npe) {
            log.warn(aisType + ": " + "No resv epr found.");
        }
    }

    /**
     * Round-trips the EPR through its XML string form and back, replacing it with a freshly
     * deserialized object; a null EPR is returned unchanged.
     */
    private EndpointReferenceType updateEpr(EndpointReferenceType epr) {
        try {
            if (epr != null) {
               //serialize self
               QName tmpQname = new QName("http://foo", "epr");
               String endpointString = null;
               try {
                  // If serialization fails the string stays null, the StringReader below throws
                  // NullPointerException, and the catch returns the original EPR.
                  endpointString = ObjectSerializer.toString(epr, tmpQname);
               } catch (SerializationException e) {
                  e.printStackTrace();
               }

               //deserialize
               epr = (EndpointReferenceType) ObjectDeserializer.deserialize(new InputSource(new StringReader(endpointString)), EndpointReferenceType.class);
           }
           // On success this returns the deserialized copy; the catches below fall through and
           // return whatever epr held when the failure happened.
           return epr;

        } catch (NullPointerException npe) {
            log.warn("No job epr found.");
        } catch (DeserializationException e) {
           // On a deserialization failure the original EPR is kept, so the GSO is never left with
           // a null EPR because of a failed round-trip.
           log.warn("error during epr deserialization.");
        }
        return epr;
    }


     /**
     * updates epr of given service
     *
     * @throws RemoteException
     */
    public boolean changeServiceEpr(ChangeServiceEpr parameters) throws RemoteException{
        
        String username = parameters.getUserName();
        String pwd = parameters.getPwd();
        String guid = parameters.getGuid();
        String newEpr = parameters.getNewEpr();

        // If newEpr is null, gso stays null and the call to changeService faults with "gso or guid
        // in gso is null". An EPR is therefore mandatory despite the surrounding if.
        GridServiceObject gso = null;
        if (newEpr != null) {
			//get newest gso of service
			gso = getService(guid);
	
			// A null guid makes getService return null, so it ends here as "No Service" rather
			// than as a lookup error.
			if (gso == null) 	aisFault(new AISException("No Service"));
			
			//update epr inside gso
			if (gso.getServiceContainer() == null) {
				// Missing container or profile objects are created so the binding can always be
				// set.
				gso.setServiceContainer(new ServiceContainer());
			}
			if (gso.getServiceContainer().getServiceProfile() == null) {
				gso.getServiceContainer().setServiceProfile(new ServiceProfile());
			}
			gso.getServiceContainer().getServiceProfile().setBinding(newEpr);
			}

        //change gso
        ChangeService changeService = new ChangeService(); 
        changeService.setUserName(username);
        changeService.setPwd(pwd);
        changeService.setNewGso(gso);
        // The stored GSO, with only its binding replaced, goes through changeService, so the
        // version it carries must still be current or the update faults as stale.
        return changeService(changeService);
    }
    
    /**
     * updates status of registered service
     *
     * @throws RemoteException
     */
    public boolean changeServiceStatus(ChangeServiceStatus parameters)
            throws RemoteException {
    	
        String username = parameters.getUserName();
        String pwd = parameters.getPwd();
        String guid = parameters.getGuid();
        String status = parameters.getNewState(); 
        
        // The null check runs before the service lookup and the credential checks.
        if (status == null) {
        	aisFault(new AISException("changeServiceStatus: status is null"));
        }
        
        log.debug(aisType + ": " + "change service status with guid=" + guid + " called");

        //check if service is registered
        Service service = messageHandler.getDataManagerReadOnly().getService(guid);
        if(service == null) {
            aisFault(new AISException("No registered service"));
        }

        //check authorization of current user/credentials
        	//check authorization of current identity
        	if(username == null) {
            	// With no username, only the identity hook is consulted; in this class it always
            	// faults.
            	checkAuthorizationOfCurrentIdentity(service.getUserName());
        	} else { 
					//otherwise check account
	        	int perm = checkPermissions(username, pwd,MigolConstants.AIS_PERMISSIONS_USER);
	        	// Same owner-or-migol rule as changeService: non-owners need at least
	        	// AIS_PERMISSIONS_MIGOL.
	        	if (!service.getUserName().equals(username) && perm < MigolConstants.AIS_PERMISSIONS_MIGOL) {
	           	 aisFault(new AISException("No service of user and user has not migol permissions."));
	        	}
				}


        /**
         * change status
         * create arguments
         */
        Object[] args = {guid,"","",status, new GridServiceObject()};
        //execute operation on messagehandler
        try {
            messageHandler.executeOperation("changeService", args);
        } catch (AISException e) {
            aisFault(new ReplicationException("Error at changeServiceStatus",e));
        }
        
        log.info(aisType + ": change service status for user " + username + " OK !");
        
        return true;
    }

    /**
     * deletes registered service
     *
     * @throws RemoteException
     */
    public boolean unregisterService(UnregisterService parameters) throws RemoteException {
    	
        // Authorization follows the same owner-or-migol rule as changeService and
        // changeServiceStatus.
        String username = parameters.getUserName();
        String pwd = parameters.getPwd();
        String guid = parameters.getGuid();
        
        log.debug(aisType + ": " + "unregister service with guid=" + guid);

        //check if service is registered
        Service service = messageHandler.getDataManagerReadOnly().getService(guid);
        if(service == null) {
            aisFault(new AISException("No registered service"));
        }

        //check authorization of current user/credentials
        	//check authorization of current identity
        	if(username == null) {
            		checkAuthorizationOfCurrentIdentity(service.getUserName());
        	} else { 
					//otherwise check account
	        	int perm = checkPermissions(username, pwd,MigolConstants.AIS_PERMISSIONS_USER);
	        	if (!service.getUserName().equals(username) && perm < MigolConstants.AIS_PERMISSIONS_MIGOL) {
	           	 aisFault(new AISException("No service of user and user has not migol permissions."));
	        	}
				}
        
        /**
         * delete service
         * create arguments
         */
        Object[] args = {guid,"","","",""};
        //execute operation on messagehandler
        try {
            messageHandler.executeOperation("unregisterService", args, true);
        } catch (AISException e) {
            aisFault(new ReplicationException("Error at unregisterService",e));
        }
        
        log.info(aisType + ": " + "unregister service for user " + username + " OK !");
        
        return true;
    }

    /**
     * get GridServiceObject of service
     * @return GridServiceObject
     * @throws RemoteException
     */
    public GridServiceObject getService(String guid) throws RemoteException {
        
        // A null guid returns null without a fault, while an unknown guid faults. changeServiceEpr
        // and getServiceEpr rely on this difference.
        log.debug(aisType + ": " + "get service with guid=" + guid);

	 	  //returns null if guid is null
	 	  if(guid == null) return null;
	 	  
        try {
            Service service = messageHandler.getDataManagerReadOnly().getService(guid);
            if(service == null) {
                // The AISException thrown by aisFault here is caught just below and rethrown
                // wrapped as "Error at getService", so callers see the wrapped message.
                aisFault(new AISException("No registered Service"));
            }
            return service.getGso();
        } catch (AISException e) {
            aisFault(new AISException("Error at getService",e));
            return null;
        }
    }
    

    /**
     * get all services of user with given name and status
     * (status * or empty = all)
     * @throws RemoteException
     */
    public GsoArray getServices(GetServices parameters) throws RemoteException {
        
       String username = parameters.getUserName();
       String servicename = parameters.getServiceName();
   	 String status = parameters.getStatus();
    
      // An empty or null status or service name becomes "*", which the data manager is given as
      // the match-all value.
      log.debug("get services of user=" + username + " with name=" + servicename + ", status=" + status);

        //if status is null set default to *
        if(status == null || status.length() == 0) status = "*";
        //if servicename is null or empty set it to *
        if (servicename == null || servicename.length() == 0) {
        	servicename = "*";
        }

        //check authorization of credential
        String identity = null;
        try {
            // In this class the identity hook returns null, so a username is effectively required
            // here.
            identity = getIdentityOfCurrentCredential();
            log.debug("get services for: " + identity);
        } catch(Exception e) {
            log.error("No Credentials found: " + e);
        }

        if (username == null && identity == null) {
            aisFault(new AISException("username can not be null & GSI is disabled"));
        }

        try {
        	ArrayList services = null;
        	
     		  // A given username takes precedence; the identity is only used when no username was
     		  // supplied, and in that branch services is still null, so the identity result is
     		  // taken as it is.
     		  if (username != null) {
        	  		services = messageHandler.getDataManagerReadOnly().getServices(username, servicename, status);
        		} else
        		if (identity != null) {
        	  		ArrayList identityServices = messageHandler.getDataManagerReadOnly().getServices(identity, servicename, status);
        	  		if (services == null) {
        	  			services = identityServices;
        	  		} else {
        	  			if (identityServices != null) 
        	  				services.addAll(identityServices);
				  		}
 			  		}

        	  	//no services found
        	  	if (services == null) return null;
                
            //build array of gsos 
            GsoArray gsoArray = new GsoArray();
            // The array is sized to all found services, but services without a GSO are skipped, so
            // trailing slots stay null. For example, three services whose second has no GSO give
            // [gso1, gso3, null].
            GridServiceObject[] gsos =  new GridServiceObject[services.size()];
            int j = 0;
      
            for (Iterator i=services.iterator() ; i.hasNext() ; ) {
            	Service service = (Service) i.next();
              if (service.getGso() != null) {
              	gsos[j++] = service.getGso();
			    	}
    			}
		  		gsoArray.setGso(gsos);
            //return gsoArray            
            return gsoArray;
        } catch (AISException e) {
            aisFault(new AISException("Error at getServices",e));
            return null;
        }
    }
    
    /**
     * get epr of service
     * @return java.lang.String
     * @throws RemoteException
     */
    public String getServiceEpr(String parameters) throws RemoteException{
       
		// Any fault from getService propagates; null is returned only for a null guid or a GSO
		// without a service container or profile.
		GridServiceObject gso = getService(parameters);
		if (gso == null) return null;
		if (gso.getServiceContainer() == null) return null;
		if (gso.getServiceContainer().getServiceProfile() == null) return null;
		
		return gso.getServiceContainer().getServiceProfile().getBinding();
    }
    
    /**
     * get eprs of registered services
     *
     * @return java.lang.String
     * @throws RemoteException
     */
    public String[] getServiceEprs(GetServiceEprs parameters) throws RemoteException{
    
      	String username = parameters.getUserName();
       	String servicename = parameters.getServiceName();
   		 String status = parameters.getStatus();
   		 
   		 //create parameters
   		GetServices getServices = new GetServices();
   		getServices.setUserName(username);
   		getServices.setServiceName(servicename);
   		getServices.setStatus(status);
  
		// Reuses getServices, so the same wildcard defaults and username-or-identity rules apply.
		GsoArray gsoArray = getServices(getServices);
		if (gsoArray == null) return null;
		
		 GridServiceObject[] gsos = gsoArray.getGso();
		 
		 // Slots line up with the GSO array; any slot whose GSO, container or profile is missing
		 // is left null rather than removed.
		 String[] epr = new String[gsos.length];
		 
		 for (int i=0; i < gsos.length; i++) {
		    if (gsos[i] == null) continue;
	   	 	 if (gsos[i].getServiceContainer() == null) continue;
	  	 	 if (gsos[i].getServiceContainer().getServiceProfile() == null) continue;
	       
	       epr[i] = gsos[i].getServiceContainer().getServiceProfile().getBinding();
		} 
		
		return epr;
    }

    /**
     * get status of registered service
     * @return java.lang.String
     * @throws RemoteException
     */
    public String getServiceStatus(String parameters) throws RemoteException {
        
    	// A null guid returns null without logging or lookup, while an unknown guid faults.
    	if (parameters == null) 	return null;
    	
        log.debug(aisType + ": " + "get service state of " + parameters);
        
         try {
            //check if service is registered
            Service service = messageHandler.getDataManagerReadOnly().getService(parameters);
            //service null ?
            if(service == null) {
                aisFault(new AISException("No registered Service"));
            }
            return service.getStatus();
        } catch (AISException e) {
            aisFault(new AISException("Error at getServiceState",e));
            return null;
        }
    }

    /**
     * gets grid credentials of the owner of a service
     *
     * @return the credentials of the service owner
     * @throws RemoteException
     * @throws AISException
     */
    public byte[] getUserCredentials(GetUserCredentials parameters) throws RemoteException {

      String username = parameters.getUsername();
      String pwd = parameters.getPwd();
      // The DN and certificate request values are read from the request but not used.
      parameters.getDn();
      String guid = parameters.getGuid();
      parameters.getCertReq();
        if(username == null) {
        // Unlike the service operations, there is no identity fallback here; only a
        // password-authenticated migol user may fetch credentials.
        aisFault(new AISException("getUserCredentials: username=null is not allowed here, migol user must be authenticate"));
        }

        log.debug(aisType + ": " + "getUserCredentials for guid=" + guid + " called");

        //caller needs migol permissions
        checkPermissions(username, pwd, MigolConstants.AIS_PERMISSIONS_MIGOL);

        //get service
        Service service = messageHandler.getDataManagerReadOnly().getService(guid);
        if (service == null) {
            aisFault(new AISException("No registered service"));
        }

        //get user for service from db
        //service need not be owned by the calling user
        User user = messageHandler.getDataManagerReadOnly().getUser(service.getUserName());
        if(user == null) {
            aisFault(new AISException("getUserCredentials: user for service with guid not found"));
        }

        //return credentials for user
        return user.getCredentials();
    }

    /**
     * checks if username/pwd has permission >= minPermission
     * @param username
     * @param pwd
     * @param minPermission
     * @throws AISException
     */
    protected int checkPermissions(String username, String pwd, int minPermission) throws AISException {

        //username null then exception
        if (username == null || pwd == null) throw new AISException("username and password can not be null");

        // Password lookup uses getHash(pwd), the same function addUser used when storing, so the
        // stored and compared values match.
        if (username != null && pwd == null) {
            User user = messageHandler.getDataManagerReadOnly().getUser(username);
            if (user == null)
                throw new AISException("User " + username + " is not registered");
            //user has no permission -> throw AISException
            if (user.getPermissions() < minPermission) {
                throw new AISException("No Permission");
            } else {
                return user.getPermissions();
            }
        }

        // The returned value is the user's actual permission level, at least minPermission, so
        // callers can compare it against higher levels such as AIS_PERMISSIONS_MIGOL.
        try {
            //try to load user by username/pwd
            User user = messageHandler.getDataManagerReadOnly().getUser(username, getHash(pwd));

            //user not found
            if (user == null)
                throw new AISException("User " + username + " is not registered");

            //user has no permission -> throw AISException
            if (user.getPermissions() < minPermission) {
                throw new AISException("No Permission");
            } else {
                return user.getPermissions();
            }
        } catch (AISException e) {
           // aisFault logs the message and rethrows the same exception, so the return 0 below is
           // not reached from this catch.
           aisFault(e);
        }
        return 0;
    }

        /**
     * get permission of a user !
     * @param parameters
     * @throws RemoteException
     */
    public int getPermission(GetPermission parameters) throws AISException {

        // Same lookup as checkPermissions but with no minimum level; it returns the stored level
        // for a matching name and hashed password.
        String username = parameters.getUserName();
        String pwd = parameters.getPassword();

        log.debug(aisType + ": " + "getPermission");

        //username null then exception
        if (username == null || pwd == null) throw new AISException("username and password can not be null");

        if (username != null && pwd == null) {
            User user = messageHandler.getDataManagerReadOnly().getUser(username);
            if (user == null)
                throw new AISException("User " + username + " is not registered");
            return user.getPermissions();
        }

        try {
            //try to load user by username/pwd
            User user = messageHandler.getDataManagerReadOnly().getUser(username, getHash(pwd));

            //user not found
            if (user == null)
                throw new AISException("User " + username + " is not registered");

            return user.getPermissions();
        } catch (AISException e) {
           // Lookup failures are logged through aisFault and rethrown unchanged.
           aisFault(e);
        }
        return 0;
    }

    /**
     * list all users !
     * @param parameters
     * @throws RemoteException
     */
    public ListUsersResponse listUsers(Object parameters) throws AISException {

        log.debug(aisType + ": " + "listUsers");

        //check if user has sufficient permissions !
        checkPermissions(null, null, MigolConstants.AIS_PERMISSIONS_ADMIN);

        // The result requires admin rights from the check above and includes every stored user.
        List<User> users = messageHandler.getDataManagerReadOnly().getAllUsers();

        // Only the user name and permission are copied into each stub user; password hashes and
        // credentials are not set on the response.
        org.globus.ogsa.migol.ais.stubs.User[] userArray = new org.globus.ogsa.migol.ais.stubs.User[users.size()];
        int count = 0;
        for (Iterator iter = users.iterator(); iter.hasNext();) {
            User user = (User) iter.next();
            org.globus.ogsa.migol.ais.stubs.User u = new org.globus.ogsa.migol.ais.stubs.User();
            u.setPermission(user.getPermissions());
            u.setUserName(user.getUserName());

            userArray[count] = u;
            count++;
        }
        ListUsersResponse response = new ListUsersResponse();
        response.setUsers(userArray);

        return response;
    }

    /***
     * generates unique id for a new service
     * @return new guid
     */
    private String generateGUId() {

        //add ip adress
        String inet = String.valueOf(randomizer.nextInt());
        // If the local address cannot be resolved, a random integer takes the place of the host
        // part, so an id is always produced.
        try {
            inet = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
        }

        //add hashCOde
        String thisHashCode = String.valueOf(System.identityHashCode(this));

        //random number
        String random = String.valueOf(randomizer.nextInt());

        //current time in millis
        String timeNow = String.valueOf(System.currentTimeMillis());

        // The id has the form "<host address or random>_<instance hash>_<random int>_<millis>".
        // The random part keeps two ids made in the same millisecond by the same instance apart.
        return inet + "_" + thisHashCode + "_" + random + "_" + timeNow;
    }

    /**
     * generate Hash of the given value
     * by default (MD5 algorithm)
     * @see HASH_ALGORITHM
     * @param value
     * @return Hash of value or null -> can not be generated
     */
    protected static String getHash(String value) {

        //create message digest object
        try {
            // Any failure, including a null value, which throws on getBytes, is caught and yields
            // null.
            MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);

            //reset digest
            md.reset();

            //and calculate message digest of this string
            md.update(value.getBytes());

            //pass digest
            byte[] hashBytes = md.digest(value.getBytes());
            String hash = "";
            for (int i = 0; i < hashBytes.length; i++) {
                    // Each byte is OR-ed with 0x100 so toHexString always gives three digits, and
                    // the leading "1" is cut off. For example, 0x0A becomes 0x10A, then "10a",
                    // then "0a", which keeps leading zeros.
                    hash = hash + Integer.toHexString((hashBytes[i] & 0xFF) | 0x100).substring(1);
            }
            // MD5 gives 16 bytes, which is 32 hex characters, and only the first 20 are kept.
            // Stored hashes compared through checkPermissions are therefore 20-character strings.
            hash = hash.substring(0,20);
            return hash;
        } catch (Exception e) {
            log.error("Could not generate Hash - return given value");
            return null;
        }
    }

    /**
     * Always throws after logging, so code after an aisFault call runs only when the call is
     * skipped.
     */
    protected void aisFault(AISException aisException)
            throws AISException {
        log.error(aisException.getMessage());
        throw aisException;
    }

    /**
     * return current ais or creates a new one
     * @return
     */
    public static AISImpl  getCurrentAIS() throws AISException {
        // Lazy creation is not synchronized; in practice it usually returns the instance the
        // constructor already stored.
        if (currentAIS == null) {
            currentAIS = new AISImpl();
        }

        return currentAIS;
    }

    /**
     * In this class this only faults on a null username and otherwise returns it unchanged; it is
     * the hook registerService calls when no username is given.
     */
    protected String putCredentialToUser(String username,   String pwd) throws AISException {
        if (username == null) {
            aisFault(new AISException("username can not be null & GSI is disabled"));
        }
        return username;
    }

    /**
     * In this class this always faults, so every operation called without a username is rejected
     * unless this method is overridden.
     */
    protected void checkAuthorizationOfCurrentIdentity(String matchingUsername) throws AISException {
            aisFault(new AISException("username can not be null & GSI is disabled"));
    }

    /**
     * Returns null in this class regardless of username.
     */
    protected byte[] getUserCredential(String username)throws AISException{
    return null;
}

	

    //return null, overide this method when using GSI !!!
    protected String getIdentityOfCurrentCredential() throws AISException {
        return null;
    }

		/** read config thru JNDI */
		private AISConfig getAISConfiguration() {
			// The config is looked up once and cached. A failed lookup prints the stack trace and
			// returns null, leaving aisConfig null so the next call tries again.
			if (aisConfig == null) {
				try {
					ResourceContext ctx = ResourceContext.getResourceContext();
					// The JNDI name is built from the current service's name taken from the
					// ResourceContext, so each deployed service reads its own aisConfig entry.
					String confLoc = "java:comp/env//services//" + ctx.getService() +  "/aisConfig";
					log.info("lookup " + confLoc);
    				Context initial = new InitialContext();
    				aisConfig =(AISConfig) initial.lookup(confLoc);
			   		return aisConfig;
				} catch (ResourceContextException e) {
						e.printStackTrace();
				} catch (NameNotFoundException e) {
						e.printStackTrace();
				} catch (NamingException e) {
						e.printStackTrace();
				}
			return null;
			} else {
				return aisConfig;
			}	
		}

    
   


    public void init(Object instance) throws ServiceException {
        // Setup runs only while the config or the handler is missing, so a second init on a
        // working instance does nothing.
        if (aisConfig == null || messageHandler == null) {
    		   //read config from JNDI
        	   aisConfig = getAISConfiguration();
        
	        //which replication mechanismus is used ?
	        if (aisConfig.getReplicationType().equalsIgnoreCase(AISConstants.REPLICATION_TYPE.RS.name())) {
	            log.info("Init AIS WSRP");
	            aisType = "WSRP";
	            try {
	               // RS mode parses myId and waitForTokenTimeout as integers, and a non-numeric
	               // value turns into a ServiceException. The Hibernate config path is resolved
	               // against the container base directory.
	               messageHandler = new RSMessageHandler(Integer.parseInt(aisConfig.getMyId()),Integer.parseInt(aisConfig.getWaitForTokenTimeout()), ContainerConfig.getBaseDirectory() + "/" + aisConfig.getHibernateConfig());
	            } catch (NumberFormatException e) {
	               log.error("Error reading JNDI config: " + e.getMessage());
	               e.printStackTrace();
	               throw new ServiceException("Unable to init replication service");
	            }
	        } else
	        if (aisConfig.getReplicationType().equalsIgnoreCase(AISConstants.REPLICATION_TYPE.JGROUPS.name())) {
	            log.info("Init AIS JGroups");
	            aisType = "JGroups";
	            try {
	            	String baseName = ContainerConfig.getBaseDirectory();
	                // JGroups mode resolves both the JGroups config file and the Hibernate config
	                // against the container base directory, and any construction failure becomes a
	                // ServiceException.
	                messageHandler = new JGroupsExtendedMessageHandler(baseName + "/" + aisConfig.getConfigFile(),baseName + "/" + aisConfig.getHibernateConfig());
	            } catch (Exception e) {
	                log.error(e.getMessage());
	                e.printStackTrace();
	                throw new ServiceException("Unable to init jgroup replication");
	            }
	        }
       
			      // A replication type matching neither RS nor JGROUPS leaves the handler null,
			      // which is only logged; every later operation then depends on a null handler.
			      if (messageHandler == null) {
			            log.error("No Message Handler created - AIS not active");
			      }
        }
    }

    public void destroy() {
    	
        System.out.println("\n\n*** Terminate  AIS***\n");
        
      
        // Guarded because destroy can run from the shutdown hook before init ever created a
        // handler.
        if (messageHandler != null) {
        	messageHandler.terminate();
        }
       
    }

    /**
     * Inner, non-static class so that run can reach the enclosing instance through AISImpl.this.
     */
    class Shutdown extends Thread {
        public Shutdown()
        {
        }
        public void run() {
			      System.out.println("\n\n*** ShutDown thread started ***\n");
			      AISImpl.this.destroy();
        }
     }

    public void inititializeResourceProperties() {
        try {
            // ReflectionResourceProperty reads each value through the getter named after its
            // property, so "State", "ActiveNodes" and "AllNodes" map to getState, getActiveNodes
            // and getAllNodes below.
            propSet = new SimpleResourcePropertySet(AISQNames.RP);
            
            ResourceProperty stateRP = new ReflectionResourceProperty(
                    AISQNames.AIS_RP_State, "State", this);
            
            ResourceProperty activeNodesRP = new ReflectionResourceProperty(
                    AISQNames.AIS_RP_ActiveNodes, "ActiveNodes", this);
            
            ResourceProperty allNodesRP = new ReflectionResourceProperty(
                    AISQNames.AIS_RP_AllNodes, "AllNodes", this);
            
            propSet.add(stateRP);
            propSet.add(activeNodesRP);
            propSet.add(allNodesRP);
            
        } catch (Exception e) {
            // A failure is only logged, which can leave propSet null or partly filled.
            log.error("could not init resource properties " + e.getMessage());
        }
    }
    
    public String getState() {
    	// The state text comes straight from the message handler, so init must have created one.
    	return messageHandler.getState();
    }
    
    public String[] getActiveNodes() {
    	//build the correct URIs
    	String[] nodes = messageHandler.getActiveNodes();
      // Node names from the handler are turned into full service URLs for the current request.
      return buildAISUrls(nodes);
    }


		public String[] getAllNodes() {
			  //build the correct URIs
    	  String[] nodes = messageHandler.getAllNodes();
      	// Same URL building as getActiveNodes, applied to every known node rather than only the
      	// active ones.
      	return buildAISUrls(nodes);
		}
    
    private String[] buildAISUrls(String[] nodes) throws NumberFormatException {
    		// This needs a current Axis message context, so it only works while a request is being
    		// handled; the request's transport URL is the template for every node.
    		MessageContext context = MessageContext.getCurrentContext();
        String serviceUrl = (String) context.getProperty("transport.url");
        String[] nodeUrl = new String[nodes.length];
        int port = ServiceHost.getPort();
        for (int i = 0;i < nodes.length;i++) {
        	String node = nodes[i];
        	// host is "host" or host:port"
            String[] nodeInfo = node.split(":");
            String nodeName = nodeInfo[0];
            //get the port for the node, default is the container port
            int nodePort = port;
            if (nodeInfo.length == 2) {
            	nodePort = Integer.parseInt(nodeInfo[1]);
            }
            try {
		  			// Only the host and port of the request URL are replaced, so every node URL
		  			// keeps the request's scheme and path.
		  			AttributedURI url = new AttributedURI(serviceUrl);
		  			//change host & port
		  			url.setHost(nodeName);
		  			url.setPort(nodePort);
		  			log.debug(nodeUrl);
    				nodeUrl[i] = url.toString();
				} catch (IOException e) {
		   			// If building the URL fails, that slot stays null and the other nodes are
		   			// still processed.
		   			if(log.isDebugEnabled()){
		   				e.printStackTrace();
		   			}
				} 
        }
        return nodeUrl;
    }

    
    public ResourcePropertySet getResourcePropertySet() {
        // Returns the set built in the constructor, or null if building it failed.
        return propSet;
    }
}
