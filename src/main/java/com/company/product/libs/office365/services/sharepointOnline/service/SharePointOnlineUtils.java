/*
 * Static helpers for SharePoint Online calls made outside Graph. They build the WS-Trust request
 * that trades a username and password for a SAML token, and pull the BinarySecurityToken from the
 * reply. They turn the rtFa/FedAuth cookie pair into request headers, sort HTTP status codes into
 * success or retryable, and read Retry-After. They also create HTTP clients and request configs
 * with the library's timeouts, and percent-encode URLs so java.net.URI accepts them. No helper
 * keeps state between calls.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import com.company.product.libs.office365.services.Office365LibraryConstants;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class SharePointOnlineUtils {

    /**
     * generateSAML fills this with the tenant's domain as the first label of the host, so the
     * token applies to that tenant's sign-in form.
     */
    private static final String LOGIN_CONTEXT_URL = "https://%s.sharepoint.com/_forms/default.aspx?wa=wsignin1.0";
    private static final String ACCEPT_JSON_VERBOSE = "application/json;odata=verbose";
    /**
     * Matches the element with or without a namespace prefix, such as wsse:BinarySecurityToken,
     * and captures its text up to the next '<'. An element with child markup does not match.
     */
    private static final Pattern BINARY_SECURITY_TOKEN =
            Pattern.compile("<(?:\\w+:)?BinarySecurityToken[^>]*>([^<]*)</(?:\\w+:)?BinarySecurityToken>");
    /**
     * The unreserved and reserved URI characters. '%' is absent, so encodeUrl turns a lone '%'
     * into %25 unless it starts a valid %XX escape: "%zz" becomes "%25zz".
     */
    private static final String URI_ALLOWED_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=";
    private static final int HTTP_SERVICE_UNAVAILABLE = 503;
    /**
     * getRetryAfter returns this whenever the server gives no usable number.
     */
    private static final long DEFAULT_RETRY_AFTER_SECONDS = 3;

    /**
     * The WS-Trust Issue request for a bearer token that applies to the SharePoint sign-in address.
     * The username and password must already be XML-escaped.
     */
    public static String generateSAML(String domain, String userName, String password) {
        // The domain fills only the AppliesTo address; the token service address in the To header
        // is fixed. A NoProofKey key type with a SAML 1.0 token type asks for a bearer assertion.
        return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:a=\"http://www.w3.org/2005/08/addressing\">"
                + "<s:Header>"
                + "<a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
                + "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
                + "<a:To s:mustUnderstand=\"1\">https://login.microsoftonline.com/extSTS.srf</a:To>"
                + "<o:Security s:mustUnderstand=\"1\""
                + " xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<o:UsernameToken><o:Username>" + userName + "</o:Username>"
                + "<o:Password>" + password + "</o:Password></o:UsernameToken>"
                + "</o:Security>"
                + "</s:Header>"
                + "<s:Body>"
                + "<t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
                + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
                + "<a:EndpointReference><a:Address>" + String.format(LOGIN_CONTEXT_URL, domain) + "</a:Address>"
                + "</a:EndpointReference>"
                + "</wsp:AppliesTo>"
                + "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
                + "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
                + "<t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType>"
                + "</t:RequestSecurityToken>"
                + "</s:Body>"
                + "</s:Envelope>";
    }

    /**
     * The text of the reply's BinarySecurityToken, or null when the reply has none.
     */
    public static String extractToken(String response) {
        // Only the first match counts, and response must not be null.
        Matcher matcher = BINARY_SECURITY_TOKEN.matcher(response);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Both halves of the login pair already read "rtFa=..." and "FedAuth=...".
     */
    public static String getSharePointApiAccessTokenAsHttpHeaderValue(Pair<String, String> token) {
        // Joined with "; " to form one Cookie value. For example, key rtFa=A and value FedAuth=B
        // give "rtFa=A; FedAuth=B".
        return token.getKey() + "; " + token.getValue();
    }

    public static void prepareAccessTokenAndAcceptJsonDataHeader(Pair<String, String> token, HttpUriRequest request) {
        // Uses the verbose OData JSON media type as the Accept value.
        prepareAccessTokenAndAcceptJsonDataHeader(token, ACCEPT_JSON_VERBOSE, request);
    }

    public static void prepareAccessTokenAndAcceptJsonDataHeader(Pair<String, String> token, String accept,
                                                                 HttpUriRequest request) {
        // setHeader replaces any Cookie or Accept header already on the request instead of adding
        // a second one.
        request.setHeader("Cookie", getSharePointApiAccessTokenAsHttpHeaderValue(token));
        request.setHeader("Accept", accept);
    }

    public static boolean isSuccessfulRequest(int statusCode) {
        // The whole 2xx range counts: 204 passes, while 199 and 300 do not.
        return statusCode >= 200 && statusCode < 300;
    }

    public static boolean shouldRetry(int statusCode) {
        // Only the library's too-many-requests code and 503 are retried; other errors, 500
        // included, are not.
        return statusCode == Office365LibraryConstants.HTTP_TOO_MANY_REQUESTS || statusCode == HTTP_SERVICE_UNAVAILABLE;
    }

    /**
     * Seconds from the Retry-After header, or a small default when it is missing or not a number.
     */
    public static long getRetryAfter(HttpResponse response) {
        Header header = response.getFirstHeader("Retry-After");
        try {
            // trim lets " 5 " parse as 5. The HTTP-date form of Retry-After, or any other
            // non-numeric text, fails to parse and falls back to 3 seconds. A negative number
            // parses and is returned as it is.
            return header == null ? DEFAULT_RETRY_AFTER_SECONDS : Long.parseLong(header.getValue().trim());
        } catch (NumberFormatException e) {
            return DEFAULT_RETRY_AFTER_SECONDS;
        }
    }

    public static CloseableHttpClient createHttpClient() {
        // The timeouts come from Office365LibraryConstants and become the defaults for every
        // request this client sends.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(Office365LibraryConstants.CONNECT_TIMEOUT_MS)
                .setConnectionRequestTimeout(Office365LibraryConstants.CONNECTION_REQUEST_TIMEOUT_MS)
                .setSocketTimeout(Office365LibraryConstants.DEFAULT_SOCKET_TIMEOUT_MS)
                .build();
        return HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
    }

    public static RequestConfig createLongRequestConfig() {
        // Differs from the client default only in the socket timeout, so a request given this
        // config can wait longer for a reply.
        return RequestConfig.custom()
                .setConnectTimeout(Office365LibraryConstants.CONNECT_TIMEOUT_MS)
                .setConnectionRequestTimeout(Office365LibraryConstants.CONNECTION_REQUEST_TIMEOUT_MS)
                .setSocketTimeout(Office365LibraryConstants.LONG_SOCKET_TIMEOUT_MS)
                .build();
    }

    /**
     * Keeps "?" as the start of the query.
     */
    public static String encodeUrlWithoutQuestionMarkSubstitution(String url) {
        return encodeUrl(url, false);
    }

    /**
     * Also encodes each "?", which these URLs carry only inside file and folder names.
     */
    public static String encodeUrlIncludingQuestionMarkSubstitution(String url) {
        return encodeUrl(url, true);
    }

    /**
     * Percent-encodes, as UTF-8, each character that java.net.URI does not allow, and leaves the
     * reserved characters and an existing %XX as they are.
     */
    private static String encodeUrl(String url, boolean encodeQuestionMark) {
        StringBuilder sb = new StringBuilder();
        // Steps by code point, so a surrogate pair is read and encoded as one character and never
        // as two separate halves.
        for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
            int c = url.codePointAt(i);
            // A '%' followed by two hex digits is an existing escape and is copied; later
            // iterations copy the two digits as allowed characters. Two characters must follow the
            // '%', so a trailing "%4" does not count.
            boolean escaped = c == '%' && i + 2 < url.length() && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2));
            // With encodeQuestionMark true, "a b?x" becomes "a%20b%3Fx"; with false it becomes
            // "a%20b?x".
            if (escaped || (c != '?' || !encodeQuestionMark) && c < 128 && URI_ALLOWED_CHARACTERS.indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                // Any other code point is written as its UTF-8 bytes, each as upper-case %XX:
                // U+00E9 becomes %C3%A9. The mask 0xff stops a negative byte from printing
                // sign-extended.
                for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8)) {
                    sb.append(String.format("%%%02X", b & 0xff));
                }
            }
        }
        return sb.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
