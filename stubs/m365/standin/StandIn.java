/*
 * Stand-in for Microsoft's sign-in (login.microsoftonline.com), Graph (graph.microsoft.com) and
 * SharePoint (contoso, contoso-my and contoso-admin .sharepoint.com) services, for this project's
 * tests and example only. It is not Microsoft's code: it plays one made-up tenant, read from
 * tenant.json beside it, over HTTPS on 127.0.0.1:443, and answers only the routes the library calls
 * (../shared/STANDIN.md). The JVM that uses the library reaches it under the real host names through
 * stubs/m365/hosts and trusts it through stubs/m365/standin.p12.
 */
package standin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class StandIn extends Dispatcher {
    static final String LOGIN_HOST = "login.microsoftonline.com";
    static final String GRAPH_HOST = "graph.microsoft.com";
    static final String GRAPH_RESOURCE = "https://" + GRAPH_HOST;
    private static final String DIR = "stubs/m365/";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final Logger SERVER_LOGGER = Logger.getLogger(MockWebServer.class.getName());
    private static StandIn running;

    final JSONObject tenant;
    final String tenantName;
    final List<String> sharePointHosts = new ArrayList<>();
    private final KeyStore keyStore;
    private final Algorithm tokenAlgorithm;
    private final SecureRandom random = new SecureRandom();
    private final GraphRoutes graph;
    private final SharePointRoutes sharePoint;
    private final MockWebServer server = new MockWebServer();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Microsoft 365 stand-in for tenant contoso listening on 127.0.0.1:443");
    }

    /**
     * Starts the stand-in once per JVM and returns it.
     */
    public static synchronized StandIn start() throws Exception {
        if (running == null) {
            StandIn standIn = new StandIn();
            standIn.listen();
            running = standIn;
        }
        return running;
    }

    private StandIn() throws Exception {
        tenant = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "tenant.json")), StandardCharsets.UTF_8));
        tenantName = tenant.getString("tenantName");
        for (String suffix : new String[]{"", "-my", "-admin"}) {
            sharePointHosts.add(tenantName + suffix + ".sharepoint.com");
        }
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "standin.p12")) {
            keyStore.load(in, STORE_PASSWORD);
        }
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        // Access tokens are HS256-signed with a secret drawn at each start, so they fail
        // verification after a restart, whereas Microsoft's identity platform signs with RS256
        // keys that it publishes for clients to check.
        tokenAlgorithm = Algorithm.HMAC256(secret);
        graph = new GraphRoutes(this);
        sharePoint = new SharePointRoutes(this);
    }

    private void listen() throws Exception {
        KeyStore serverOnly = KeyStore.getInstance("PKCS12");
        serverOnly.load(null, null);
        serverOnly.setKeyEntry("server", keyStore.getKey("server", STORE_PASSWORD), STORE_PASSWORD,
                keyStore.getCertificateChain("server"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverOnly, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        SERVER_LOGGER.setLevel(Level.WARNING);
        server.useHttps(context.getSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String host = String.valueOf(request.getHeader("Host")).toLowerCase().replaceFirst(":443$", "");
        HttpUrl url = HttpUrl.parse("https://" + host + request.getPath());
        try {
            if (url == null) {
                return new MockResponse().setResponseCode(400);
            } else if (host.equals(LOGIN_HOST)) {
                return signIn(request, url);
            } else if (host.equals(GRAPH_HOST)) {
                return graph.dispatch(request, url);
            } else if (sharePointHosts.contains(host)) {
                return sharePoint.dispatch(request, url, host);
            }
            return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from a route becomes a 500 whose body holds the exception text, not an
            // error shaped like the services' own.
            return json(500, new JSONObject().put("error", e.toString()));
        }
    }

    static MockResponse json(int status, Object body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json;charset=utf-8").setBody(body.toString());
    }

    JSONObject find(String collection, String key, String value) {
        for (Object item : tenant.getJSONArray(collection)) {
            JSONObject object = (JSONObject) item;
            if (value != null && value.equalsIgnoreCase(object.optString(key, null))) {
                return object;
            }
        }
        return null;
    }

    List<JSONObject> all(String collection) {
        List<JSONObject> items = new ArrayList<>();
        tenant.getJSONArray(collection).forEach(item -> items.add((JSONObject) item));
        return items;
    }

    String randomText() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The verified bearer token of the request when its audience is the given resource, else null.
     */
    DecodedJWT bearer(RecordedRequest request, String resource) {
        String header = request.getHeader("Authorization");
        return header != null && header.startsWith("Bearer ") ? verify(header.substring(7), resource) : null;
    }

    DecodedJWT verify(String token, String resource) {
        try {
            return JWT.require(tokenAlgorithm).withAudience(resource).build().verify(token);
        } catch (JWTVerificationException e) {
            return null;
        }
    }

    private String issueToken(String resource, String appId, JSONArray roles, String upn) {
        JWTCreator.Builder builder = JWT.create().withAudience(resource)
                .withClaim("tid", tenant.getString("tenantId"))
                .withExpiresAt(new Date(System.currentTimeMillis() + 3_600_000L));
        if (appId != null) {
            builder.withClaim("appid", appId);
        }
        if (roles != null && roles.length() > 0) {
            builder.withArrayClaim("roles", roles.toList().toArray(new String[0]));
        }
        if (upn != null) {
            builder.withClaim("upn", upn);
        }
        return builder.sign(tokenAlgorithm);
    }

    private MockResponse signIn(RecordedRequest request, HttpUrl url) throws Exception {
        List<String> path = url.pathSegments();
        String body = request.getBody().readUtf8();
        if (path.equals(Collections.singletonList("extSTS.srf"))) {
            return securityTokenService(body);
        }
        String endpoint = String.join("/", path.subList(1, path.size()));
        // Here the v1 oauth2/token endpoint takes only the password grant and v2.0 takes only
        // client_credentials, while Microsoft's v1 endpoint also accepts client_credentials.
        // Authorization code and refresh token grants are refused on both.
        boolean passwordEndpoint = endpoint.equals("oauth2/token");
        if (!passwordEndpoint && !endpoint.equals("oauth2/v2.0/token")) {
            return new MockResponse().setResponseCode(404);
        }
        if (!path.get(0).equals(tenant.getString("tenantId")) && !path.get(0).equals(tenantName + ".onmicrosoft.com")) {
            return oauthError(400, "invalid_request", "AADSTS90002: Tenant '" + path.get(0) + "' not found.");
        }
        Map<String, String> form = form(body);
        JSONObject app = find("apps", "clientId", form.get("client_id"));
        if (app == null) {
            return oauthError(400, "unauthorized_client", "AADSTS700016: Application with identifier '"
                    + form.get("client_id") + "' was not found in the directory.");
        }
        if (!isClientProven(app, form, url.toString())) {
            return oauthError(401, "invalid_client", "AADSTS7000215: Invalid client secret or client assertion provided.");
        }
        if (!app.getBoolean("consented")) {
            return oauthError(400, "invalid_grant", "AADSTS65001: The user or administrator has not consented to use the application.");
        }
        String upn = null;
        if (passwordEndpoint && "password".equals(form.get("grant_type"))) {
            JSONObject user = find("users", "userPrincipalName", form.get("username"));
            if (user == null || !user.getString("password").equals(form.get("password"))) {
                return oauthError(400, "invalid_grant", "AADSTS50126: Error validating credentials due to invalid username or password.");
            }
            upn = user.getString("userPrincipalName");
        } else if (passwordEndpoint || !"client_credentials".equals(form.get("grant_type"))) {
            return oauthError(400, "unsupported_grant_type", "AADSTS70003: The grant type is not supported here.");
        }
        String resource = form.containsKey("resource") ? form.get("resource")
                : String.valueOf(form.get("scope")).replace("/.default", "");
        // Roles come from the app's entry even when a user signed in with a password, so a
        // delegated token here carries application roles beside its upn, whereas Microsoft gives
        // delegated tokens scp scopes instead of roles.
        JSONArray roles = resource.equals(GRAPH_RESOURCE) ? app.getJSONArray("graphRoles")
                : sharePointHosts.contains(resource.replace("https://", "")) ? app.getJSONArray("sharePointRoles") : null;
        if (roles == null) {
            return oauthError(400, "invalid_scope", "AADSTS70011: The provided scope '" + form.get("scope") + "' is not valid.");
        }
        return json(200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3599)
                .put("access_token", issueToken(resource, app.getString("clientId"), roles, upn)));
    }

    private boolean isClientProven(JSONObject app, Map<String, String> form, String tokenUrl) throws Exception {
        if (form.containsKey("client_secret")) {
            return form.get("client_secret").equals(app.getString("secret"));
        }
        if (!form.containsKey("client_assertion") || !app.has("certificateAlias")) {
            return false;
        }
        RSAPublicKey key = (RSAPublicKey) keyStore.getCertificate(app.getString("certificateAlias")).getPublicKey();
        try {
            JWT.require(Algorithm.RSA256(key, null)).withIssuer(app.getString("clientId"))
                    .withSubject(app.getString("clientId")).withAudience(tokenUrl).build()
                    .verify(form.get("client_assertion"));
            return true;
        } catch (JWTVerificationException e) {
            return false;
        }
    }

    private static MockResponse oauthError(int status, String error, String description) {
        return json(status, new JSONObject().put("error", error).put("error_description", description));
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    /**
     * The WS-Trust Issue request: a token for the AppliesTo address when the user name and password
     * match a user, else a SOAP fault without a token.
     */
    private MockResponse securityTokenService(String body) throws Exception {
        Document document = parseXml(body);
        JSONObject user = find("users", "userPrincipalName", text(document, "Username"));
        HttpUrl appliesTo = HttpUrl.parse(text(document, "AppliesTo"));
        String envelope = "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
                + " xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><S:Body>%s</S:Body></S:Envelope>";
        if (user == null || !user.getString("password").equals(text(document, "Password"))
                || appliesTo == null || !sharePointHosts.contains(appliesTo.host())) {
            return new MockResponse().setHeader("Content-Type", "application/soap+xml; charset=utf-8")
                    .setBody(String.format(envelope, "<S:Fault><S:Code><S:Value>S:Sender</S:Value></S:Code>"
                            + "<S:Reason><S:Text xml:lang=\"en-US\">AADSTS50126: Error validating credentials due to"
                            + " invalid username or password.</S:Text></S:Reason></S:Fault>"));
        }
        String token = issueToken("https://" + appliesTo.host(), null, null, user.getString("userPrincipalName"));
        return new MockResponse().setHeader("Content-Type", "application/soap+xml; charset=utf-8")
                .setBody(String.format(envelope, "<wst:RequestSecurityTokenResponse><wst:RequestedSecurityToken>"
                        + "<wsse:BinarySecurityToken Id=\"Compact0\">" + token + "</wsse:BinarySecurityToken>"
                        + "</wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse>"));
    }

    static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static String text(Document document, String localName) {
        org.w3c.dom.Node node = document.getElementsByTagNameNS("*", localName).item(0);
        return node == null ? null : node.getTextContent().trim();
    }
}
