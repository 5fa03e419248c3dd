// Stands in for the GT4 delegation service client class org.globus.delegation.DelegationUtil.
package org.globus.delegation;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.namespace.QName;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.globus.gsi.GSIConstants;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.globus.wsrf.impl.SimpleResourceKey;
import org.globus.wsrf.impl.security.descriptor.ClientSecurityDescriptor;
import org.globus.wsrf.utils.AddressingUtils;

/**
 * Delegates credentials to a delegation service held in this process: the
 * service has a key pair of its own, a client signs a proxy certificate for
 * its public key, and the service keeps the resulting credential under a key
 * that the returned endpoint reference names. Listeners registered with that
 * reference receive the credential. Only callers in this process find it.
 */
public class DelegationUtil {

    private static final QName KEY_NAME =
        new QName("http://www.globus.org/08/2004/delegationService", "DelegationKey");

    /** the delegated credentials by key */
    private static Map<String, GlobusCredential> credentials = new HashMap<String, GlobusCredential>();

    private static KeyPair serviceKeys;

    private static X509Certificate serviceCertificate;

    /**
     * @return the certificate chain of the delegation service: its
     *         certificate holds the public key to delegate on
     */
    public static synchronized X509Certificate[] getCertificateChainRP(
            EndpointReferenceType delegationFactory, ClientSecurityDescriptor desc)
        throws DelegationException {
        if (serviceCertificate == null) {
            try {
                KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
                keyGenerator.initialize(1024);
                serviceKeys = keyGenerator.generateKeyPair();
                X500Principal name = new X500Principal("CN=Delegation Service");
                X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
                generator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
                generator.setIssuerDN(name);
                generator.setSubjectDN(name);
                generator.setNotBefore(new Date());
                generator.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000));
                generator.setPublicKey(serviceKeys.getPublic());
                generator.setSignatureAlgorithm("SHA256withRSA");
                serviceCertificate = generator.generate(serviceKeys.getPrivate());
            } catch (Exception e) {
                throw new DelegationException("cannot create the delegation service key: " + e.getMessage(), e);
            }
        }
        return new X509Certificate[] { serviceCertificate };
    }

    /**
     * Signs a proxy of <code>credential</code> for the public key of
     * <code>certificate</code> and leaves the delegated credential with the
     * delegation service.
     * 
     * @param lifetime lifetime of the proxy in seconds
     * @return the reference of the delegated credential
     */
    public static EndpointReferenceType delegate(String delegationServiceUrl,
            GlobusCredential credential, X509Certificate certificate, int lifetime,
            boolean fullDelegation, ClientSecurityDescriptor desc)
        throws DelegationException {
        if (credential == null) {
            throw new DelegationException("no credential to delegate to " + delegationServiceUrl);
        }
        synchronized (DelegationUtil.class) {
            if (serviceCertificate == null
                || !serviceCertificate.getPublicKey().equals(certificate.getPublicKey())) {
                throw new DelegationException("the certificate to delegate on is not one of the delegation service");
            }
        }
        GlobusCredential delegated;
        try {
            X509Certificate[] chain = credential.getCertificateChain();
            BouncyCastleCertProcessingFactory factory = BouncyCastleCertProcessingFactory.getDefault();
            X509Certificate proxy = factory.createProxyCertificate(chain[0], credential.getPrivateKey(),
                certificate.getPublicKey(), lifetime,
                BouncyCastleCertProcessingFactory.decideProxyType(chain[0], fullDelegation
                    ? GSIConstants.DelegationType.FULL : GSIConstants.DelegationType.LIMITED),
                null, null);
            X509Certificate[] delegatedChain = new X509Certificate[chain.length + 1];
            delegatedChain[0] = proxy;
            System.arraycopy(chain, 0, delegatedChain, 1, chain.length);
            delegated = new GlobusCredential(serviceKeys.getPrivate(), delegatedChain);
        } catch (Exception e) {
            throw new DelegationException("cannot sign the delegated proxy: " + e.getMessage(), e);
        }
        String key = UUID.randomUUID().toString();
        synchronized (DelegationUtil.class) {
            credentials.put(key, delegated);
        }
        try {
            return AddressingUtils.createEndpointReference(delegationServiceUrl,
                new SimpleResourceKey(KEY_NAME, key));
        } catch (Exception e) {
            throw new DelegationException("cannot build the reference of the delegated credential", e);
        }
    }

    /**
     * Registers a listener of the delegated credential that the reference
     * names: the listener gets an id and the credential.
     */
    public static synchronized void registerDelegationListener(EndpointReferenceType delegatedCredential,
            DelegationListener listener) throws DelegationException {
        GlobusCredential credential = credentials.get(getKey(delegatedCredential));
        listener.setId(UUID.randomUUID().toString());
        listener.setCredential(credential);
    }

    private static synchronized String getKey(EndpointReferenceType epr) throws DelegationException {
        MessageElement element = epr == null || epr.getProperties() == null
            ? null : epr.getProperties().get(KEY_NAME);
        String key = element == null ? null : element.getValue();
        if (key == null || !credentials.containsKey(key.trim())) {
            throw new DelegationException("no delegated credential for " + epr);
        }
        return key.trim();
    }
}
