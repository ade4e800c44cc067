/*
 * Shared base for the library's tests. It holds fixed IDs and secrets for one test tenant's apps,
 * users, groups and SharePoint sites, a logger setup that discards output, and factories for
 * secret- and certificate-authenticated host info. The tests expect different behaviour from each
 * app ID: BACKUP_APP has every permission checked, LIMITED_APP only some, NO_ROLES_APP none, and
 * UNCONSENTED_APP lacks consent.
 */
package com.company.product.libs.office365.services;

import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

import standin.StandIn;

/**
 * The stand-in tenant's values (stubs/m365/tenant.json); starts the stand-in once per JVM.
 */
public abstract class TestTenant {
    protected static final String TENANT_ID = "7e1f0c2a-5b3d-4e8f-9a6b-c0d1e2f30405";
    protected static final String BACKUP_APP = "a0000000-0000-4000-8000-000000000001";
    protected static final String BACKUP_SECRET = "backup-app-secret";
    protected static final String LIMITED_APP = "a0000000-0000-4000-8000-000000000002";
    /**
     * Contains '+', '/' and '=', which ExchangeGraphServiceTest needs to reach the token endpoint
     * unchanged.
     */
    protected static final String LIMITED_SECRET = "limited+app/secret=";
    protected static final String UNCONSENTED_APP = "a0000000-0000-4000-8000-000000000003";
    protected static final String UNCONSENTED_SECRET = "unconsented-app-secret";
    protected static final String NO_ROLES_APP = "a0000000-0000-4000-8000-000000000004";
    protected static final String NO_ROLES_SECRET = "no-roles-app-secret";

    /**
     * The service account used for SharePoint sign-in and the credential check. Its password
     * contains '&' and '<', which generateSAML needs XML-escaped.
     */
    protected static final String ADMIN_UPN = "admin@contoso.onmicrosoft.com";
    protected static final String ADMIN_PASSWORD = "Adm1n&<Pass";
    protected static final String ADMIN = "10000000-0000-4000-8000-000000000001";
    protected static final String ADELE = "10000000-0000-4000-8000-000000000002";
    protected static final String ALEX = "10000000-0000-4000-8000-000000000003";
    protected static final String SAM = "10000000-0000-4000-8000-000000000004";
    protected static final String GINA = "10000000-0000-4000-8000-000000000005";
    protected static final String ROOM = "10000000-0000-4000-8000-000000000006";
    protected static final String UMA = "10000000-0000-4000-8000-000000000007";
    /**
     * A user without mail: getUsers leaves it out, and getMailboxType returns null for it.
     */
    protected static final String NO_MAIL = "10000000-0000-4000-8000-000000000008";
    /**
     * An ID that is not in the tenant, used for the not-found paths.
     */
    protected static final String UNKNOWN = "99999999-0000-4000-8000-000000000000";

    protected static final String SALES = "20000000-0000-4000-8000-000000000001";
    protected static final String MARKETING = "20000000-0000-4000-8000-000000000002";
    protected static final String PROJECT_X = "20000000-0000-4000-8000-000000000003";
    /**
     * A group that getGroups does not list, with neither a group drive nor a SharePoint site.
     */
    protected static final String SECURITY = "20000000-0000-4000-8000-000000000004";

    protected static final String ROOT_URL = "https://contoso.sharepoint.com";
    /**
     * Graph site IDs have the form host, site collection ID, web ID. DEALS_SITE and ARCHIVE_SITE
     * share SALES_SITE's site collection and are its subsites.
     */
    protected static final String SALES_SITE = "contoso.sharepoint.com,40000000-0000-4000-8000-000000000001,50000000-0000-4000-8000-000000000001";
    protected static final String DEALS_SITE = "contoso.sharepoint.com,40000000-0000-4000-8000-000000000001,50000000-0000-4000-8000-000000000011";
    protected static final String ARCHIVE_SITE = "contoso.sharepoint.com,40000000-0000-4000-8000-000000000001,50000000-0000-4000-8000-000000000012";
    /**
     * Sits on the personal-site host, and its owner is ADELE.
     */
    protected static final String PERSONAL_SITE = "contoso-my.sharepoint.com,40000000-0000-4000-8000-000000000004,50000000-0000-4000-8000-000000000004";
    protected static final String ROOT_SITE = "contoso.sharepoint.com,40000000-0000-4000-8000-000000000000,50000000-0000-4000-8000-000000000000";

    /**
     * NOPLogger ignores every call, so tests that use LOGGER_INFO produce no log output.
     */
    protected static final Logger LOGGER = NOPLogger.NOP_LOGGER;
    protected static final LoggerInfo LOGGER_INFO = new LoggerInfo(LOGGER, LOGGER, LOGGER, false);

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    protected static ExchangeGraphHostInfo secretHost(String clientId, String secret) {
        return new ExchangeGraphHostInfo(TENANT_ID, clientId, secret, null);
    }

    /**
     * Reads the PKCS12 file from a path relative to the working directory and takes the key and
     * certificate stored under alias "app". The null client secret leaves the certificate as the
     * only credential.
     */
    protected static ExchangeGraphHostInfo certificateHost() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/m365/standin.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return new ExchangeGraphHostInfo(TENANT_ID, BACKUP_APP, null, new CertificateInfo("app",
                (PrivateKey) keyStore.getKey("app", "changeit".toCharArray()), (X509Certificate) keyStore.getCertificate("app")));
    }
}
