/*
 * Holds the name, private key and X.509 certificate that ExchangeGraphHostInfo takes in place of a
 * client secret. The constructor sets these final fields once, and the getters return the stored
 * references.
 */
package com.company.product.libs.office365.services.graph.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/*
    The app certificate used to sign client assertions instead of a client secret.
 */
public class CertificateInfo {
    private final String certificateName;
    private final PrivateKey privateKey;
    private final X509Certificate certificate;

    /**
     * No argument is checked for null.
     */
    public CertificateInfo(String certificateName, PrivateKey privateKey, X509Certificate certificate) {
        this.certificateName = certificateName;
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    public String getCertificateName() {
        return certificateName;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
