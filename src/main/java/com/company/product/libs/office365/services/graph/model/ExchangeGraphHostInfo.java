/*
 * Mutable holder whose four fields are set by the full constructor or by setters and read back
 * unchanged. Which credential applies is reported only by isUseCertificate, which looks solely at
 * the certificate field.
 */
package com.company.product.libs.office365.services.graph.model;

/*
    Tenant and client credentials used to obtain access to Microsoft Graph,
    either with a client secret or with a certificate.
 */
public class ExchangeGraphHostInfo {
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private CertificateInfo certificate;

    public ExchangeGraphHostInfo() {
    }

    public ExchangeGraphHostInfo(String tenantId, String clientId, String clientSecret, CertificateInfo certificate) {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.certificate = certificate;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public CertificateInfo getCertificate() {
        return certificate;
    }

    /**
     * Unlike the other setters it returns this, so calls can be chained, e.g. new
     * ExchangeGraphHostInfo().setCertificate(cert).
     */
    public ExchangeGraphHostInfo setCertificate(CertificateInfo certificate) {
        this.certificate = certificate;
        return this;
    }

    /**
     * True whenever a certificate is present, even if a client secret is also set; with a null
     * certificate it returns false.
     */
    public boolean isUseCertificate() {
        return certificate != null;
    }

    @Override
    public String toString() {
        // The secret text is never printed: a non-null secret shows as [*********], a null secret
        // as <null string>, and of the certificate only its name is shown.
        return "ExchangeHostInfo{" +
                "\n" +
                ",\n tenantId='" + tenantId + '\'' +
                ",\n clientId='" + clientId + '\'' +
                ",\n certificate Name='" + (certificate != null ? certificate.getCertificateName() : "<null string>") + '\'' +
                ",\n clientSecret='" + (clientSecret != null ? "[*********]" : "<null string>") + '\'' +
                '}';
    }
}
