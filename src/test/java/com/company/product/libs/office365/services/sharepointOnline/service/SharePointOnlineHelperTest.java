/*
 * Runs SharePointOnlineHelper against the tenant whose constants TestTenant supplies. Calls go to
 * the REST and client.svc endpoints, both with the rtFa/FedAuth cookie pair from a password
 * sign-in and with an app-only bearer token. signIn runs once before any test and fills the static
 * cookies and bearer, which every test then shares. digest() asks ContextInfo for a form digest,
 * and each test passes it to its writes. The last test uses a local MockWebServer instead,
 * checking that 429 and 503 answers carrying Retry-After are waited out and retried, and that an
 * OData error body becomes a SharePointOnlineServiceException.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import com.company.product.libs.office365.services.TestTenant;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.microsoft.graph.auth.confidentialClient.ClientCredentialProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SharePointOnlineHelperTest extends TestTenant {
    private static final String WEB = ROOT_URL + "/_api/web?$select=HasUniqueRoleAssignments";
    private static final String CONTEXT_INFO = ROOT_URL + "/_api/ContextInfo";
    private static final String JSON_VERBOSE = "application/json;odata=verbose";
    /**
     * One helper instance serves all tests, so its calls must not depend on what an earlier test
     * left behind in it.
     */
    private static final SharePointOnlineHelper helper = new SharePointOnlineHelper(LOGGER_INFO);
    /**
     * Key is the rtFa cookie and value the FedAuth cookie, as the first assertion of
     * callsByCookieAndByBearer checks.
     */
    private static Pair<String, String> cookies;
    private static String bearer;

    @BeforeClass
    public static void signIn() throws Throwable {
        cookies = helper.login(ADMIN_UPN, ADMIN_PASSWORD, "contoso");
        // The scope ROOT_URL + "/.default" asks for a token for the SharePoint host itself, not
        // for Graph, so the REST calls below can send it as a bearer token.
        bearer = new ClientCredentialProvider(BACKUP_APP, Collections.singletonList(ROOT_URL + "/.default"), BACKUP_SECRET,
                null, TENANT_ID, null).getAccessToken();
    }

    /**
     * Posts an empty body with the cookies and walks the verbose OData answer d, then
     * GetContextWebInformation, then FormDigestValue.
     */
    private static String digest() throws SharePointOnlineServiceException {
        return new JSONObject(helper.postJson(cookies, CONTEXT_INFO, null, null)).getJSONObject("d")
                .getJSONObject("GetContextWebInformation").getString("FormDigestValue");
    }

    @Test
    public void callsByCookieAndByBearer() throws Throwable {
        assertTrue(cookies.getKey().startsWith("rtFa=") && cookies.getValue().startsWith("FedAuth="));
        // A wrong password is expected to give null from login, not an exception.
        assertNull(helper.login(ADMIN_UPN, "wrong password", "contoso"));
        // The same URL is read once by cookie and once by bearer string, so both overloads of get
        // are covered.
        assertTrue(helper.get(cookies, WEB).contains("\"HasUniqueRoleAssignments\":true"));
        assertTrue(helper.get(bearer, WEB).contains("\"Title\":\"Communication site Zürich\""));
        String digest = digest();
        // The reader gets the raw response stream and its return value becomes the call's result.
        // The IOException from IOUtils is rethrown unchecked from inside the lambda.
        JSONObject read = helper.readFromPostInputStream(cookies, CONTEXT_INFO, in -> {
            try {
                return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(read.getJSONObject("d").has("GetContextWebInformation"));
        // The cookie overload takes one more null argument than the bearer overload. The bearer
        // overload needs the whole header value, "Bearer " included.
        assertTrue(helper.postJsonMaskedByRuntimeException(cookies, CONTEXT_INFO, JSON_VERBOSE, null, null, null, false)
                .contains("FormDigestValue"));
        assertTrue(helper.postJsonMaskedByRuntimeException("Bearer " + bearer, CONTEXT_INFO, JSON_VERBOSE, null, null, false)
                .contains("FormDigestValue"));
        // A client.svc ProcessQuery body that calls SetSiteAdmin(ROOT_URL, ADMIN_UPN, true). It is
        // posted to the admin host with the digest, and success shows as "ErrorInfo":null in the
        // answer.
        String setAdmin = "<Request xmlns=\"http://schemas.microsoft.com/sharepoint/clientquery/2009\"><ObjectPaths>"
                + "<Method Id=\"5\" ParentId=\"1\" Name=\"SetSiteAdmin\"><Parameters><Parameter Type=\"String\">" + ROOT_URL
                + "</Parameter><Parameter Type=\"String\">" + ADMIN_UPN + "</Parameter><Parameter Type=\"Boolean\">true"
                + "</Parameter></Parameters></Method></ObjectPaths></Request>";
        assertTrue(helper.postXml(cookies, "https://contoso-admin.sharepoint.com/_vti_bin/client.svc/ProcessQuery", setAdmin,
                digest, true).contains("\"ErrorInfo\":null"));
        // Here the helper adds cookies and digest to a bare HttpPost and hands back the raw
        // HttpResponse, so the status code can be checked directly.
        HttpResponse response = helper.executeHttpUriRequest(cookies, digest, new HttpPost(CONTEXT_INFO), null);
        assertEquals(200, response.getStatusLine().getStatusCode());
        HttpGet get = new HttpGet(WEB);
        // execQuery is given a ready request, so the Cookie header is joined by hand as "rtFa=...;
        // FedAuth=...".
        get.addHeader("Cookie", cookies.getKey() + "; " + cookies.getValue());
        assertTrue(helper.execQuery(get, null).contains("HasUniqueRoleAssignments"));
    }

    @Test
    public void uploadDownloadHeadAndDeleteFiles() throws Throwable {
        // The temp file holds the 16 bytes "quarterly report", which the download below must
        // return unchanged.
        File file = File.createTempFile("report", ".txt");
        Files.write(file.toPath(), "quarterly report".getBytes(StandardCharsets.UTF_8));
        String digest = digest();
        String folder = ROOT_URL + "/_api/web/GetFolderByServerRelativeUrl('/Shared Documents')/Files/";
        String content = ROOT_URL + "/_api/web/GetFileByServerRelativeUrl('/Shared Documents/report one.txt')/$value";
        // The cookie upload takes the digest. The bearer upload has no digest parameter.
        helper.uploadResourceMaskedByRuntimeException(cookies, folder + "add(url='report one.txt',overwrite=true)", file, digest);
        helper.uploadResourceMaskedByRuntimeException("Bearer " + bearer, folder + "add(url='report two.txt',overwrite=true)", file);
        // The names are %20-encoded here while the uploads used plain spaces; both files are
        // expected to answer HEAD as application/octet-stream.
        for (String name : new String[]{"report%20one.txt", "report%20two.txt"}) {
            assertEquals("application/octet-stream", helper.headMaskedByRuntimeException(cookies,
                    ROOT_URL + "/_api/web/GetFileByServerRelativeUrl('/Shared%20Documents/" + name + "')/$value"));
        }
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        helper.downloadResourceMaskedByRuntimeException(cookies, content, in -> {
            try {
                IOUtils.copy(in, downloaded);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, digest);
        assertEquals("quarterly report", downloaded.toString("UTF-8"));
        // Only "report one.txt" is deleted; "report two.txt" stays in Shared Documents.
        helper.delete(cookies, digest, ROOT_URL + "/_api/web/GetFileByServerRelativeUrl('/Shared Documents/report one.txt')");
        try {
            helper.downloadResourceMaskedByRuntimeException(cookies, content, in -> { }, digest);
            fail();
        } catch (RuntimeException expected) {
            // execQuery wraps the 404 it raised once more.
            assertTrue(SharePointUtils.isNotFoundException(ExceptionUtils.getRootCause(expected)));
        }
    }

    @Test
    public void retriesAfterThrottlingAndReportsODataErrors() throws Throwable {
        // MockWebServer answers queued responses strictly in order, one per request, so the order
        // of enqueue calls fixes what each helper call sees.
        try (MockWebServer server = new MockWebServer()) {
            // The first get meets 429 with Retry-After 1, then "done". It must therefore take at
            // least 1000 ms and exactly two requests.
            server.enqueue(new MockResponse().setResponseCode(429).setHeader("Retry-After", "1"));
            server.enqueue(new MockResponse().setBody("done"));
            // A verbose OData error: the exception should carry status 404 and error.message.value
            // as its message.
            server.enqueue(new MockResponse().setResponseCode(404)
                    .setBody("{\"error\":{\"code\":\"-1\",\"message\":{\"lang\":\"en-US\",\"value\":\"Item not found.\"}}}"));
            // Cookies are still sent, but the mock ignores them.
            String url = "http://127.0.0.1:" + server.getPort() + "/_api/web";
            long start = System.currentTimeMillis();
            assertEquals("done", helper.get(cookies, url));
            assertTrue(System.currentTimeMillis() - start >= 1000);
            assertEquals(2, server.getRequestCount());
            try {
                helper.get(cookies, url);
                fail();
            } catch (SharePointOnlineServiceException expected) {
                assertEquals(404, expected.getStatusCode());
                assertEquals("Item not found.", expected.getMessage());
            }
            // An upload that is throttled sends the whole file again.
            File file = File.createTempFile("report", ".txt");
            Files.write(file.toPath(), "quarterly report".getBytes(StandardCharsets.UTF_8));
            // Two pairs of 503 plus "stored", one pair per upload. Retry-After 0 keeps the test
            // fast.
            for (int i = 0; i < 2; i++) {
                server.enqueue(new MockResponse().setResponseCode(503).setHeader("Retry-After", "0"));
                server.enqueue(new MockResponse().setBody("stored"));
            }
            assertEquals("stored", helper.uploadResourceMaskedByRuntimeException(cookies, url, file, "digest"));
            assertEquals("stored", helper.uploadResourceMaskedByRuntimeException("Bearer token", url, file));
            // The seven recorded requests, in order: the 429 and retried GET of the first get, the
            // single 404 GET (not retried), then four upload attempts. So i 0 to 2 have empty
            // bodies, and i 3 to 6 each carry the full file text.
            for (int i = 0; i < 7; i++) {
                assertEquals(i < 3 ? "" : "quarterly report", server.takeRequest().getBody().readUtf8());
            }
        }
    }
}
