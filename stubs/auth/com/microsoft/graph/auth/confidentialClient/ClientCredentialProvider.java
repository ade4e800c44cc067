/*
 * Replacement for com.microsoft.graph.auth.confidentialClient.ClientCredentialProvider, a modified
 * copy of Microsoft's class that no registry serves. Written for this project from its callers
 * only: it gets an OAuth2 client-credentials token from the sign-in host, by client secret or by a
 * client assertion signed with the app certificate, and adds it to each request as a bearer token.
 */
package com.microsoft.graph.auth.confidentialClient;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.httpcore.ICoreAuthenticationProvider;

import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ClientCredentialProvider implements IAuthenticationProvider, ICoreAuthenticationProvider {
    private static final String TOKEN_URL = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";
    private static final long ASSERTION_LIFETIME_MS = 600_000L;

    private final String clientId;
    private final List<String> scopes;
    private final String clientSecret;
    private final CertificateInfo certificate;
    private final String tokenUrl;
    private final OkHttpClient httpClient = new OkHttpClient();
    private String accessToken;
    private long expiresAtMs;

    /**
     * The national cloud is always null in this project, so only the public cloud is served.
     */
    public ClientCredentialProvider(String clientId, List<String> scopes, String clientSecret,
                                    CertificateInfo certificate, String tenant, Object nationalCloud) {
        this.clientId = clientId;
        this.scopes = scopes;
        this.clientSecret = clientSecret;
        this.certificate = certificate;
        this.tokenUrl = String.format(TOKEN_URL, tenant);
    }

    /**
     * The cached token while it is valid, else a new one; null when none can be had.
     */
    public synchronized String getAccessToken() {
        if (accessToken != null && System.currentTimeMillis() < expiresAtMs) {
            return accessToken;
        }
        return reloadAccessToken();
    }

    /**
     * Always asks the token endpoint; null when it refuses or cannot be reached.
     */
    public synchronized String reloadAccessToken() {
        accessToken = null;
        FormBody.Builder form = new FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("client_id", clientId)
                .add("scope", String.join(" ", scopes));
        try {
            if (certificate != null) {
                form.add("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer")
                        .add("client_assertion", createClientAssertion());
            } else {
                form.add("client_secret", clientSecret);
            }
            Request request = new Request.Builder().url(tokenUrl).post(form.build()).build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
                expiresAtMs = System.currentTimeMillis() + answer.get("expires_in").getAsLong() * 1000L;
                accessToken = answer.get("access_token").getAsString();
            }
        } catch (Exception e) {
            return null;
        }
        return accessToken;
    }

    private String createClientAssertion() throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        String thumbprint = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(sha1.digest(certificate.getCertificate().getEncoded()));
        long now = System.currentTimeMillis();
        return JWT.create()
                .withHeader(Collections.singletonMap("x5t", thumbprint))
                .withIssuer(clientId)
                .withSubject(clientId)
                .withAudience(tokenUrl)
                .withJWTId(UUID.randomUUID().toString())
                .withNotBefore(new Date(now))
                .withExpiresAt(new Date(now + ASSERTION_LIFETIME_MS))
                .sign(Algorithm.RSA256(null, (RSAPrivateKey) certificate.getPrivateKey()));
    }

    @Override
    public void authenticateRequest(IHttpRequest request) {
        request.addHeader("Authorization", "Bearer " + getAccessToken());
    }

    @Override
    public Request authenticateRequest(Request request) {
        return request.newBuilder().addHeader("Authorization", "Bearer " + getAccessToken()).build();
    }
}
