package org.globus.ogsa.migol.ais.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;

import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.types.URI;
import org.apache.axis.utils.XMLUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.ogsa.migol.ais.impl.AISQNames;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.ogsa.migol.ais.stubs.service.AISServiceAddressingLocator;
import org.globus.ogsa.migol.ais.stubs.service.AISServiceLocator;
import org.globus.wsrf.config.ContainerConfig;
import org.globus.wsrf.impl.security.authorization.HostAuthorization;
import org.globus.wsrf.impl.security.authorization.IdentityAuthorization;
import org.globus.wsrf.impl.security.authorization.exceptions.ConfigException;
import org.globus.wsrf.security.Constants;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static helpers that turn the configured AIS locations into client stubs and read the XML
 * configuration files they come from.
 */
public final class AISHelper {

	static Log logger = LogFactory.getLog(AISHelper.class.getName());

	/**
     * Do not create instances of this class.
     */
    private AISHelper() {}

	/**
	 * Obtains a ais locator implementation.
	 * @return the locator implementation
	 */
    public static AISServiceLocator getAISLocator() {
        return new AISServiceLocator();
    }

    /**
     * Obtains an ais port type instance.
     * @param url ais service address
     * @param useSecurity whether security properties are set on the stub
     * @param serviceCert expected service identity, host authorization if empty
     * @param sec security mode
     * @return the ais port type, or null if the address is malformed
     * @throws MalformedURLException if ais service url has a malformed url
     * @throws ServiceException if ais service could not be found
     */
    public static AISPortType getAISPortType(String url, boolean useSecurity, String serviceCert, SecurityEnum sec)
    throws MalformedURLException, ServiceException {
    	logger.info("init !!NEW!! AISServiceLocator");
    	
        EndpointReferenceType endpoint = new EndpointReferenceType();
        try {
        	// The URL is trimmed because callers pass raw XML text content, which may carry
        	// whitespace. A malformed address yields null instead of an exception, so every caller
        	// must check for null.
        	endpoint.setAddress(new Address(url.trim()));
		} catch (URI.MalformedURIException e) {
			logger.error(e.getLocalizedMessage());
			return null;
		}
		
		AISServiceAddressingLocator locator = new AISServiceAddressingLocator();//END POINT REFERENCE
		
		AISPortType ais = locator.getAISPortTypePort(endpoint);
		if (ais == null) {
			return null;
		}
		if (useSecurity) {
			// A null or empty identity falls back to host authorization, which checks the service
			// against the host in the URL. Any other value must match the service identity
			// exactly.
			if (serviceCert == null || serviceCert.equals("")) {
				((Stub) ais)._setProperty("org.globus.security.authorization",
						HostAuthorization.getInstance());
			} else {
				((Stub) ais)._setProperty("org.globus.security.authorization",
						new IdentityAuthorization(serviceCert));
			}
			// SEC_CON deliberately falls through to TRANSPORT, so it sets both message and
			// transport encryption. Any other mode gets only the authorization property.
			switch (sec) {
			case SEC_CON:
				((Stub) ais)._setProperty("org.globus.security.secConv.msg.type",
						Constants.ENCRYPTION);
				((Stub) ais)._setProperty("org.globus.gsi.mode",
						"gsifull");
				// secure conversation also encrypts the transport
			case TRANSPORT:
				((Stub) ais)._setProperty("org.globus.security.transport.type",
						Constants.ENCRYPTION);
				break;
			default:
				break;
			}
		}
        return ais;
    }
    
    /**
     * Defaults to SEC_CON. The file is parsed on every call.
     */
    public static AISPortType getReachableAIS(String aisLocationsFile) throws RemoteException{
    	Document aisLocationsDocument = getDocumentByFilename(aisLocationsFile);
    	return getReachableAIS(aisLocationsDocument, SecurityEnum.SEC_CON);
    }
    
    public static AISPortType getReachableAIS(String aisLocationsFile, SecurityEnum securityMode) throws RemoteException{
    	Document aisLocationsDocument = getDocumentByFilename(aisLocationsFile);
    	return getReachableAIS(aisLocationsDocument, securityMode);
    }
    
    /**
     * Returns the first ais instance configured in the document that could be obtained
     * @param aisLocationsDocument document listing the ais locations
     * @param securityMode security mode used for the ais stub
     * @return the ais port type
     * @throws RemoteException if no ais is configured or none could be obtained
     */
    public static AISPortType getReachableAIS(Document aisLocationsDocument ,SecurityEnum securityMode) throws RemoteException {
    	logger.trace("find reachable ais instance");
		
		//1st: extract ais-configuration from deploymentfile
		Element aisElement = (Element)aisLocationsDocument.getElementsByTagNameNS(AISConstants.MIGOL_NS, "ais").item(0);
		if (aisElement == null) {
			throw new ConfigException("no ais element in config document specified ");
		}
			
		//2nd: read ais-locations
		NodeList aisLocationElements = aisElement.getElementsByTagNameNS(AISConstants.MIGOL_NS, "aisLocation");

		//3rd if no ais-locations are stored : exception
		if (aisLocationElements == null || aisLocationElements.getLength() < 1) {//no ais-locations stored in deployment file
			throw new ConfigException("no ais location configured");
		}
		
		logger.debug("Find " + aisLocationElements.getLength() + " ais locations in document");
		
		String epr = null;
		
		//4th: run through locations and try to get ais
		AISPortType ais = null;
		// Locations are tried in document order, so the order in the file is the preference order.
		for (int i = 0; i < aisLocationElements.getLength(); i++) {
			try {
				Element aisLocation = (Element)aisLocationElements.item(i);
				// The address is the text of the first child. An empty aisLocation element has no
				// child, so the resulting exception skips that location.
				epr = aisLocation.getFirstChild().getNodeValue();
				logger.info("Try ais: " + epr);
				
				// Security is on whenever the attribute is present with any value other than the
				// exact string "false". For example, useGsi="" or useGsi="FALSE" both enable it. A
				// missing attribute disables it.
				boolean useGsi = (aisLocation.hasAttribute("useGsi") && !aisLocation.getAttribute("useGsi").equals("false")) ? true : false;
				
				String serviceCertDN = null; 
				if (aisLocation.hasAttribute("serviceCertDN")) {
					serviceCertDN = aisLocation.getAttribute("serviceCertDN");
				}
				
				ais = getAISPortType(epr, useGsi, serviceCertDN, securityMode);
				if (ais!=null) {//positive try
					// Building a stub proves nothing about the service. This request is what
					// proves it answers, and any failure moves on to the next location.
					ais.getResourceProperty(AISQNames.AIS_RP_State); // contact it
					break; 
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Reset so that a failure at the last location ends in the RemoteException below
				// instead of returning a stub that did not answer.
				ais = null;
				logger.error("Error contacting: " + epr  + " Exception: " + e);
			}
		}
				
		if (ais == null) {//exception
			throw new RemoteException("could not connect to ais");
		}
		return ais;
	}
    
    /**
     * Lists the configured addresses in document order without contacting them. Entries without
     * text are skipped silently, so the list can be shorter than the element count.
     */
    public static List<String> getNodeList(Document aisLocationsDocument) throws ConfigException, DOMException{
		//1st: extract ais-configuration from deploymentfile
		Element aisElement = (Element)aisLocationsDocument.getElementsByTagNameNS(AISConstants.MIGOL_NS, "ais").item(0);
		if (aisElement == null) {
			throw new ConfigException("no ais element in config document specified ");
		}
			
		//2nd: read ais-locations
		NodeList aisLocationElements = aisElement.getElementsByTagNameNS(AISConstants.MIGOL_NS, "aisLocation");

		//3rd if no ais-locations are stored : exception
		if (aisLocationElements == null || aisLocationElements.getLength() < 1) {//no ais-locations stored in deployment file
			throw new ConfigException("no ais location configured");
		}
		
		logger.debug("Find " + aisLocationElements.getLength() + " ais locations in document");
		
		String epr = null;
		List<String> nodeList = new ArrayList<String>();
		
		//4th: collect the configured locations
		for (int i = 0; i < aisLocationElements.getLength(); i++) {
			try {
				Element aisLocation = (Element)aisLocationElements.item(i);
				epr = aisLocation.getFirstChild().getNodeValue();
				nodeList.add(epr);
			} catch (Exception e) {}
		}
		
		return nodeList;

    }
    
    
    /**
     * A relative name is resolved against the container base directory when one is set, otherwise
     * against the working directory. Every failure, including one while closing, surfaces as
     * ConfigException carrying only the message text.
     */
    public static Document getDocumentByFilename(String fileName) throws ConfigException {
        InputStream input = null;
        try {
            String configPath = ContainerConfig.getBaseDirectory();
            if ((configPath == null) || (configPath.equals(""))) {
            	logger.debug("Trying to locate config file: " + fileName);
                input = new FileInputStream(fileName);
            } else {
            	logger.debug("full file name " + configPath + File.separator
                        + fileName);
                input = new FileInputStream(configPath + File.separator
                        + fileName);
            }
            return XMLUtils.newDocument(input);
        } catch (Exception e) {
            throw new ConfigException(e.getLocalizedMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                	throw new ConfigException(e.getLocalizedMessage());
                }
            }
        }
    }  
}
