/*
 * Extends AISImpl so that callers can be identified by their Globus GSI security context instead
 * of only by username and password. The caller's identity comes from SecurityManager.getCaller(),
 * and the delegated credential comes from the JAAS Subject stored under "callerSubject" in the
 * current ResourceContext. Credentials are exported to opaque bytes and stored through
 * messageHandler operations named "addUser" and "updateUserCredentials". Permission checks read
 * users from getDataManagerReadOnly(). getUserCredentials runs the reverse path: it imports a
 * stored credential, signs a client's certificate request with its private key, and returns a PEM
 * chain.
 */
package org.globus.ogsa.migol.ais.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.security.auth.Subject;

import org.globus.gsi.X509Credential;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.globus.gsi.bc.BouncyCastleUtil;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.gsi.gssapi.jaas.JaasSubject;
import org.globus.ogsa.migol.ais.exception.AISException;
import org.globus.ogsa.migol.ais.impl.dataManagement.Service;
import org.globus.ogsa.migol.ais.impl.dataManagement.User;
import org.globus.ogsa.migol.ais.stubs.AddUser;
import org.globus.ogsa.migol.ais.stubs.GetPermission;
import org.globus.ogsa.migol.ais.stubs.GetUserCredentials;
import org.globus.ogsa.migol.util.MigolConstants;
import org.bouncycastle.util.encoders.Base64;
import org.globus.util.PEMUtils;
import org.globus.wsrf.ResourceContext;
import org.globus.wsrf.ResourceContextException;
import org.globus.wsrf.security.SecurityException;
import org.globus.wsrf.security.SecurityManager;
import org.gridforum.jgss.ExtendedGSSCredential;
import org.gridforum.jgss.ExtendedGSSManager;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

public class GSIAISImpl extends AISImpl {

	public GSIAISImpl() throws AISException {
		super();
	}

	/**
	 * Only a caller who passes checkPermissions at AIS_PERMISSIONS_ADMIN can add users, either by
	 * username and password or, when both are null, by GSI identity. Without newUser, the caller's
	 * certificate identity becomes the new user. Failures inside the try block go to aisFault.
	 */
	public boolean addUser(AddUser parameters) throws RemoteException {
    String username = parameters.getUserName();
    String pwd = parameters.getPwd();

    String newUser = parameters.getNewUser();
    int newPermission = parameters.getNewPermission();
		log.debug("add gsi-user called");
    // Requested levels above the admin level are lowered to it, so no user can be created with
    // more than admin rights.
    if (newPermission > MigolConstants.AIS_PERMISSIONS_ADMIN) {
      // limit permission size
      newPermission = MigolConstants.AIS_PERMISSIONS_ADMIN;
    }
    // the caller needs at least permission 10 to add users
    checkPermissions(username, pwd, MigolConstants.AIS_PERMISSIONS_ADMIN);

    try {
      logSecurityInfo();
      if (newUser != null) {
        // new user given in parameters
	      GlobusGSSCredentialImpl gssCredential = getCurrentGlobusGSSCredential();
	      X509Credential gcred = gssCredential.getX509Credential();
					log.debug("Caller="+gcred.getIdentity());
        	log.debug("add User: "+newUser+" called. Permission: "+newPermission);
					// Argument order is name, an empty field, "email", the permission as a decimal
					// string and "dummy". The caller's credential bytes are not stored here.
					Object[] args = new Object[]{newUser, "", "email", String.valueOf(newPermission), "dummy"};
	        messageHandler.executeOperation("addUser", args, true);
      } else {
        // add the caller as new user to the system
	      GlobusGSSCredentialImpl gssCredential = getCurrentGlobusGSSCredential();
	      // The exported bytes are not stored in this path; they only serve as the guard below.
	      byte[] gssCredentialsAsBytes = getGlobusGSSCredentialsAsBytes(gssCredential);
	      X509Credential gcred = gssCredential.getX509Credential();
	        log.debug("GSI: add new gsi-user="+gcred.getIdentity());
        newUser = gcred.getIdentity();
        // getGlobusGSSCredentialsAsBytes yields null only after reporting an export failure, so no
        // user is added from a credential that could not be exported.
        if (gssCredentialsAsBytes != null) {
					Object[] args = new Object[]{gcred.getIdentity(), "", "email",
							String.valueOf(newPermission), "dummy"};
	        messageHandler.executeOperation("addUser", args, true);
        }
      }
    } catch (Exception e) {
        e.printStackTrace();
        aisFault(new AISException("Error at addUser", e));
    }
    log.info("add user("+newUser+") Permission: "+newPermission+" OK !");
		return true;
	}

  /**
   * There are three outcomes. With no username and a known identity, the identity is added as a
   * user at AIS_PERMISSIONS_USER level, or an existing user's credential is refreshed, and the
   * identity is returned. With no username and no usable identity, null is returned. With a
   * username, that user's credentials are overwritten and the name is returned.
   */
  protected String putCredentialToUser(String username, String pwd) throws AISException {
    logSecurityInfo();
    log.debug("GSI: putCredentialToUser("+username+") called");
    byte[] gssCredentialsAsBytes = null;
    // Export failures are only logged here, leaving gssCredentialsAsBytes null so later steps fall
    // back to an empty string.
    try {
      GlobusGSSCredentialImpl gssCredential = getCurrentGlobusGSSCredential();
      gssCredentialsAsBytes = getGlobusGSSCredentialsAsBytes(gssCredential);
    } catch (Exception e) {
      log.error("Error: "+e);
    }

    if (username == null) {
      // no username given in parameters -> get the current identity
      String id = getIdentityOfCurrentCredential();
	    // "<anonymous>" is the identity string treated as an unauthenticated caller, so such
	    // callers never get an account.
	    if (id != null && !id.equals("<anonymous>")) {
        // extract the identity and add it as new user (if not stored yet)
        User user = null;
        // A NullPointerException during lookup is treated the same as "no such user".
        try {
	        user = messageHandler.getDataManagerReadOnly().getUser(id);
        } catch (NullPointerException npe) {
          log.error("No user "+id+" found");
        }
	      if (user == null) {
		      log.debug("GSI: add new gsi-user="+id);
          Object[] args = null;
		      args = new Object[]{id, "", "email", String.valueOf(MigolConstants.AIS_PERMISSIONS_USER),
		      	gssCredentialsAsBytes == null ? "":new String(gssCredentialsAsBytes)};
	        messageHandler.executeOperation("addUser", args);
	      } else {
	        // user already stored in database -> update only credentials
	        log.debug("GSI: update credential in exists gsi-user="+id);
          Object[] args = null;
          // An existing GSI user is updated only when export succeeded, so a failed export never
          // replaces a stored credential with an empty one.
          if (gssCredentialsAsBytes != null) {
						args = new Object[]{id, "", "", "",
						gssCredentialsAsBytes == null ? "":new String(gssCredentialsAsBytes)};
		        messageHandler.executeOperation("updateUserCredentials", args);
          }
	      }
        return id;
      } else {
        // authenticated user never was authorized before and has no identity
        // assigned -> decline it
      }
    } else {
      // normal user update its credentials in database
      log.debug("GSI: update credentials in exists normal user="+username);
      // Unlike the GSI branch, a named user is updated even when export failed, which stores "" as
      // the credential.
      Object[] args = new Object[]{username, "", "", "",
      	gssCredentialsAsBytes == null ? "":new String(gssCredentialsAsBytes)};
      messageHandler.executeOperation("updateUserCredentials", args);

      return username;
    }
    return null;
  }

  /**
   * The check passes when the caller identity equals matchingUsername, or when the user stored
   * under matchingUsername has a user name equal to that identity. Otherwise aisFault is called.
   * Afterwards the stored credentials are replaced with the caller's current exported credential.
   */
  protected void checkAuthorizationOfCurrentIdentity(String matchingUsername)
    throws AISException
  {
    logSecurityInfo();
    log.debug("GSI: checkAuthorizationOfCurrentIdentity("+matchingUsername+") called");

    String id = getIdentityOfCurrentCredential();
    if (!id.equals(matchingUsername)) {
      // check if user with given certificate is authorized but submits different credential
      // then stored in database
      log.debug("GSI: current identity: "+id+" not matched with "+matchingUsername);
      User user = messageHandler.getDataManagerReadOnly().getUser(matchingUsername);
      if (user == null || !id.equals(user.getUserName())) {
        log.debug("User: "+matchingUsername+"not authorized.");
        aisFault(new AISException("GSI fault: User is not authorized"));
      }
    }
    try {
      GlobusGSSCredentialImpl gssCredential = getCurrentGlobusGSSCredential();
      X509Credential gcred = gssCredential.getX509Credential();
      log.debug("caller identity: "+gcred.getIdentity());
      // current identity matched with given username -> update credentials
      log.debug("GSI: current identity matched with "+matchingUsername+" -> update credentials");

      Object[] args = new Object[]{matchingUsername, "", "", "",
      	new String(getGlobusGSSCredentialsAsBytes(gssCredential))};
      messageHandler.executeOperation("updateUserCredentials", args);
    } catch (AISException e) {

    }
  }

	/**
	 * Only when both username and password are null is the caller resolved, here from the
	 * certificate identity of the delegated credential rather than from SecurityManager. An
	 * unregistered caller raises AISException. If either value is given, 0 is returned without any
	 * lookup.
	 */
	public int getPermission(GetPermission parameters) throws AISException {
    log.debug("getPermission");

		String username = parameters.getUserName();
    String pwd = parameters.getPassword();

    if (username == null && pwd == null) {
      // extract caller from resource context

      GlobusGSSCredentialImpl gssCredential = getCurrentGlobusGSSCredential();
      X509Credential gcred = gssCredential.getX509Credential();
      username = gcred.getIdentity();
      log.debug("caller identity: "+username);

      User user = messageHandler.getDataManagerReadOnly().getUser(username);
      if (user == null) {
        throw new AISException("User "+username+" is not registered");
      }
      log.debug("Permission "+user.getPermissions());
      return user.getPermissions();
    }
    return 0;
	}

  /**
   * Exports the given GlobusGSSCredential as byte array.
   */
  private byte[] getGlobusGSSCredentialsAsBytes(GlobusGSSCredentialImpl gssCredential)
    throws AISException
  {
    try {
      // Returns the credential in the exported form that globusGSSCredentialFromBytes reads back
      // with IMPEXP_OPAQUE.
      return gssCredential.export(GSSCredential.INITIATE_AND_ACCEPT);
    } catch (GSSException e) {
      aisFault(new AISException("gssCred export exception", e));
    }
    return null;
  }

  private GlobusGSSCredentialImpl globusGSSCredentialFromBytes(byte[] bytes)
    throws AISException
  {
    try {
      ExtendedGSSManager manager = (ExtendedGSSManager)ExtendedGSSManager.getInstance();
      // The bytes are imported as an opaque credential with default lifetime and no explicit
      // mechanism. The cast assumes the manager returns the Globus implementation.
      GSSCredential gssCred = manager.createCredential(bytes, ExtendedGSSCredential.IMPEXP_OPAQUE,
                                 GSSCredential.DEFAULT_LIFETIME, null,
                                 GSSCredential.INITIATE_AND_ACCEPT);
      return (GlobusGSSCredentialImpl)gssCred;
    } catch (GSSException e) {
      aisFault(new AISException("GSSCredential create exception: ",e));
    }
    return null;
  }

  private GlobusGSSCredentialImpl getCurrentGlobusGSSCredential()
    throws AISException
  {
    try {
      ResourceContext ctx = ResourceContext.getResourceContext();
      // The JAAS Subject of the caller is read from the "callerSubject" property of the resource
      // context.
      Subject subject = (Subject)ctx.getProperty("callerSubject");
      if (subject == null) {
        aisFault(new AISException("GSI fault: No Subject"));
      }
      Set creds = subject.getPrivateCredentials();
      if (creds == null || creds.isEmpty()) {
        aisFault(new AISException("GSI fault: No Private Credential"));
      }
      // The first element of the private credential set is taken. Set iteration order is
      // unspecified, so with several private credentials the one chosen is not defined.
      return (GlobusGSSCredentialImpl)creds.toArray()[0];
    } catch (ResourceContextException e) {
      throw new AISException("Error obtaining caller identity.");
    }
  }

	protected String getIdentityOfCurrentCredential() throws AISException {
    try {
	    // A NullPointerException while asking SecurityManager for the caller is mapped to
	    // AISException; a null caller is returned as is.
	    String id = SecurityManager.getManager().getCaller();
	    log.debug("Identity: "+id);
	    return id;
    } catch (NullPointerException ne) {
    	throw new AISException("Unable to obtain user identity from context.");
    }
	}

  /**
   * There are three modes. With both username and pwd null, the GSI caller is looked up and
   * failures throw AISException directly. With only pwd null, the username must equal the caller
   * identity, otherwise the user stays null and is reported as not registered. With a password,
   * lookup uses the name plus getHash(pwd). The stored permission level is returned when it is at
   * least minPermission.
   */
  protected int checkPermissions(String username, String pwd, int minPermission)
    throws AISException
  {
    if (username == null && pwd == null) {
	    String identity = SecurityManager.getManager().getCaller();
	    log.debug("caller identity: "+identity);
      User user = messageHandler.getDataManagerReadOnly().getUser(identity);
      if (user == null) {
        throw new AISException("User is not registered");
      }
      if (user.getPermissions() < minPermission) {
        throw new AISException("No Permission");
      }
      log.debug("Permission for "+user.getUserName()+": "+user.getPermissions()+
              " Minimal permission: "+minPermission);
      return user.getPermissions();
    }
    try {
      User user = null;
      if (pwd == null) {
        // without a password only the caller's own identity is known
        if (username.equals(SecurityManager.getManager().getCaller()))
          user = messageHandler.getDataManagerReadOnly().getUser(username);
      } else {
        user = messageHandler.getDataManagerReadOnly().getUser(username, getHash(pwd));
      }
      if (user == null) {
        throw new AISException("User "+username+" is not registered");
      }
      if (user.getPermissions() < minPermission) {
        throw new AISException("No Permission");
      }
			log.debug("Permission for "+user.getUserName()+": "+user.getPermissions()+
              " Minimal permission: "+minPermission);
      return user.getPermissions();
    } catch (AISException pe) {
      aisFault(pe);
    }
	  return 0;
	}

	/**
	 * Requires AIS_PERMISSIONS_MIGOL. The guid is resolved to a Service, and its user name to a
	 * User whose stored credential is imported. The client's certificate request is then signed
	 * into a new proxy certificate. The result is the PEM-encoded proxy followed by the whole
	 * stored chain, or null if the credential is not a GlobusGSSCredentialImpl or any step throws.
	 */
	public byte[] getUserCredentials(GetUserCredentials parameters)
                       throws RemoteException, AISException {
		logSecurityInfo();
    String userName = parameters.getUsername();
    String pwd = parameters.getPwd();
    String dn = parameters.getDn();
    String guid = parameters.getGuid();

    byte[] certReq = parameters.getCertReq();

    log.debug("GSI: getUserCredential  for service "+guid+" called");
    //caller needs migol permissions
    checkPermissions(userName, pwd, MigolConstants.AIS_PERMISSIONS_MIGOL);
    Service service = messageHandler.getDataManagerReadOnly().getService(guid);
    if (service == null) {
      aisFault(new AISException("No registered service"));
    }
    User user = messageHandler.getDataManagerReadOnly().getUser(service.getUserName());
    if (user == null) {
      aisFault(new AISException("getUserCredentials: user for service with guid not found"));
    }
    try {
      // The credential is imported once here just to log its identity. An exception from this step
      // is caught below like any other.
      log.debug("GSI: return credential with identity "+
      		globusGSSCredentialFromBytes(user.getCredentials()).getX509Credential().getIdentity());
      byte[] gcBytes = user.getCredentials();
      ExtendedGSSManager manager = (ExtendedGSSManager)ExtendedGSSManager.getInstance();
      GSSCredential cred = manager.createCredential(gcBytes,
                                 ExtendedGSSCredential.IMPEXP_OPAQUE,
                                 GSSCredential.DEFAULT_LIFETIME, null,
                                 GSSCredential.INITIATE_AND_ACCEPT);
			if (cred instanceof  GlobusGSSCredentialImpl) {
				X509Credential globusCred =
					((GlobusGSSCredentialImpl) cred).getX509Credential();
				log.debug("obtained globus credential: "+globusCred.getIdentity());

				// create new proxy credentials and send it back to the client
	    	ByteArrayInputStream in = new ByteArrayInputStream(certReq);

				X509Certificate[] certs = globusCred.getCertificateChain();
				BouncyCastleCertProcessingFactory bcfactory = BouncyCastleCertProcessingFactory.getDefault();
				// The proxy type is derived from the first certificate of the stored chain, the
				// same certificate that acts as issuer.
				org.globus.gsi.GSIConstants.CertificateType cert_type = BouncyCastleUtil.getCertificateType(certs[0]);
				// The lifetime is in hours and converted to seconds below: 24 * 3600 = 86400
				// seconds.
				int lifetime = 24;

				X509Certificate proxycert = null;
				PrivateKey privKey = globusCred.getPrivateKey();
				// createCertificate reads the client's request from the stream and signs it with
				// the stored private key, using certs[0] as the issuer certificate.
				proxycert = bcfactory.createCertificate(in, certs[0], privKey,
																								lifetime*3600, cert_type);
				log.debug(privKey.getAlgorithm());

				// stream it into a byte array
				ByteArrayOutputStream outStream = new ByteArrayOutputStream(4000);
				PEMUtils.writeBase64(outStream,
														"-----BEGIN CERTIFICATE-----",
														Base64.encode(proxycert.getEncoded()),
														"-----END CERTIFICATE-----");
				// and add the signing certs
				for (int i=0;i<certs.length;i++) {
					PEMUtils.writeBase64(outStream,
															 "-----BEGIN CERTIFICATE-----",
															 Base64.encode(certs[i].getEncoded()),
															 "-----END CERTIFICATE-----");
				}

				byte[] ret = outStream.toByteArray();

				log.debug("created credential: "+new String(ret));

				return ret;
			}
    } catch (Exception e) {
      // Any failure while building the proxy is logged, and the method then returns null instead
      // of faulting.
      log.error("Error obtaining globus credential "+e.getLocalizedMessage());
      if (log.isDebugEnabled()) 
        e.printStackTrace();
    }
    return null;
  }

  /**
   * Writes the caller identity and the first principal of the invocation, service and system
   * subjects to the info log. It has no other effect on the request.
   */
  private void logSecurityInfo() {
    String identity = SecurityManager.getManager().getCaller();
    log.info("-------- BEGIN SECURITY INFO --------");
    log.info("Caller: "+identity);

    Subject subject = null;
    String principal="N/A";

    subject = JaasSubject.getCurrentSubject();
    // A subject with no principals would make next() throw. Only the system-subject block below is
    // inside a catch-all, so only there does such a failure just log a warning.
    principal = (subject == null) ? "NULL" :
      subject.getPrincipals().iterator().next().toString();
    log.info("Invocation subject:"+principal);

    try {
      subject = SecurityManager.getManager().getServiceSubject();
    } catch (SecurityException e) {
      // ignore
    }
    principal = (subject == null) ? "NULL" :
      subject.getPrincipals().iterator().next().toString();
    log.info("Service subject:"+principal);

    try {
      subject = SecurityManager.getManager().getSystemSubject();
      principal = (subject == null) ? "NULL" :
        subject.getPrincipals().iterator().next().toString();
      log.info("System subject:"+principal);
    } catch (Exception e) {
      log.warn("System subject: Unable to retrieve system subject");
    }
    log.info("--------  END SECURITY INFO  --------");
  }

}
