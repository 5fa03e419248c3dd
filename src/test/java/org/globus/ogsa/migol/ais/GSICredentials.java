/*
 * Builds a self-signed test CA in memory at construction and issues per-name user certificates
 * under it, each wrapped into a GSI proxy credential. sign is the one certificate builder for both
 * the CA and the users. It numbers certificates from a counter held by the instance, so every
 * certificate from one instance gets a distinct serial. proxyFile saves a proxy as PEM and prints
 * its identity, and main drives it from the command line.
 */
package org.globus.ogsa.migol.ais;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.globus.gsi.GSIConstants;
import org.globus.gsi.X509Credential;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.globus.gsi.util.CertificateUtil;

/**
 * A test CA made at run time, its user certificates and their proxies, made with jglobus and
 * bouncycastle. As a program: GSICredentials DIR NAME... writes DIR/NAME-proxy.pem for each name
 * (identity /O=Migol Test/CN=NAME) and prints the identities.
 */
public class GSICredentials {

    /**
     * One day in milliseconds; each certificate is valid from a day before signing to a day after.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final KeyPair caKeys;
    private final X509Certificate ca;
    private long serial = 1;

    public GSICredentials() throws Exception {
        // Must run before sign, whose generate call asks for the "BC" provider by name.
        CertificateUtil.init();
        caKeys = CertificateUtil.generateKeyPair("RSA", 2048);
        // Self-signed: the CA key signs its own certificate, subject and issuer are equal, and the
        // CA flag is set.
        ca = sign("O=Migol Test,CN=Test CA", caKeys, caKeys.getPrivate(), "O=Migol Test,CN=Test CA", true);
    }

    private X509Certificate sign(String subject, KeyPair keys, PrivateKey signer, String issuer, boolean isCA)
            throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // Post-increment, so the CA takes serial 1, the first user certificate 2, the next 3, and
        // so on.
        generator.setSerialNumber(BigInteger.valueOf(serial++));
        generator.setIssuerDN(new X509Principal(issuer));
        generator.setSubjectDN(new X509Principal(subject));
        // Starting a day back keeps the certificate valid even if the reading process's clock runs
        // slightly behind.
        generator.setNotBefore(new Date(System.currentTimeMillis() - DAY));
        generator.setNotAfter(new Date(System.currentTimeMillis() + DAY));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        // A critical basic-constraints extension that is true only for the CA, so a user
        // certificate is not marked as an issuer.
        generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(isCA));
        return generator.generate(signer, "BC");
    }

    /** a proxy of a new user certificate for /O=Migol Test/CN=name, issued by the test CA */
    public X509Credential proxy(String name) throws Exception {
        KeyPair keys = CertificateUtil.generateKeyPair("RSA", 2048);
        X509Certificate user = sign("O=Migol Test,CN=" + name, keys, caKeys.getPrivate(),
                                    "O=Migol Test,CN=Test CA", false);
        // Full-delegation proxy with a new 1024-bit key, valid for 12 * 3600 = 43200 seconds and
        // signed by the user key; the user certificate is the only chain element passed.
        return BouncyCastleCertProcessingFactory.getDefault().createCredential(
            new X509Certificate[] { user }, keys.getPrivate(), 1024, 12 * 3600, GSIConstants.DelegationType.FULL);
    }

    /** writes the proxy of name to DIR/name-proxy.pem */
    public File proxyFile(File dir, String name) throws Exception {
        File file = new File(dir, name + "-proxy.pem");
        OutputStream out = new FileOutputStream(file);
        X509Credential credential = proxy(name);
        credential.save(out);
        out.close();
        System.out.println(file + ": " + credential.getIdentity());
        return file;
    }

    public static void main(String[] args) throws Exception {
        GSICredentials credentials = new GSICredentials();
        // args[0] is the output directory, and each further argument is a name that gets its own
        // proxy file.
        new File(args[0]).mkdirs();
        for (int i = 1; i < args.length; i++) {
            credentials.proxyFile(new File(args[0]), args[i]);
        }
    }
}
