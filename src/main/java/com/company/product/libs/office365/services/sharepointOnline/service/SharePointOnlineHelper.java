/*
 * Signs in to SharePoint Online and sends its REST requests. login posts an XML-escaped SAML
 * envelope to the token service, then posts the returned token to the site's sign-in form and
 * keeps the rtFa and FedAuth cookies as a pair. That pair, a form digest or a raw Authorization
 * value is then attached to GET, POST, HEAD, DELETE, upload and download requests. Most of these
 * requests go through execQuery, executeHttpUriRequest, get or delete, which call execute: it
 * opens a fresh client for every send and returns a detached copy of the response. Failed statuses
 * go to handleUnsuccessfulRequest, which sleeps and retries throttled ones and turns the rest into
 * SharePointOnlineServiceException. The "MaskedByRuntimeException" variants rethrow that checked
 * exception wrapped in a RuntimeException.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

public class SharePointOnlineHelper {

    /**
     * Filled with the status code, then the request URI; processError logs it before throwing.
     */
    private static final String MSG_FAILED_HTTP_URI_REQUEST = "Failed : HTTP error code : %d, %s";
    private static final String HTTP_HEADER_NAME_COOKIE = "Cookie";
    private static final String HTTP_HEADER_NAME_X_REQUEST_DIGEST = "X-RequestDigest";
    private static final String HTTP_HEADER_NAME_X_HTTP_METHOD = "X-HTTP-Method";
    private static final String HTTP_HEADER_VALUE_IF_MATCH_ALL = "*";
    private static final String HTTP_HEADER_VALUE_MERGE = "MERGE";
    private static final String HTTP_HEADER_VALUE_TEXT_XML = "text/xml; charset=utf-8";
    private static final String CONTENT_TYPE_TEXT_XML = "text/xml";
    private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    /**
     * requestToken posts the SAML envelope here with HttpURLConnection, not with the Apache client
     * used for all later requests.
     */
    private static final String LOGIN_URL = "https://login.microsoftonline.com/extSTS.srf";
    private static final String POST_METHOD = "POST";
    /**
     * Retries allowed after the first attempt for statuses that SharePointOnlineUtils.shouldRetry
     * accepts; handleUnsuccessfulRequest throws once its counter reaches 3, so one request is sent
     * at most four times.
     */
    private static final int RETRY_COUNT = 3;
    /**
     * May be null, in which case error text goes to standard output and stack traces go to
     * standard error.
     */
    private final LoggerInfo loggerInfo;

    /**
     * With no LoggerInfo, all logging falls back to the console streams.
     */
    public SharePointOnlineHelper() {
        this(null);
    }

    public SharePointOnlineHelper(LoggerInfo loggerInfo) {
        this.loggerInfo = loggerInfo;
    }

    /**
     * Returns null when the token service reply holds no token. Otherwise it returns the pair from
     * submitToken, whose halves may still be null. Every failure is wrapped in a new
     * SharePointOnlineServiceException, including one the helpers already raised.
     */
    public Pair<String, String> login(String userName, String password, String domain) throws SharePointOnlineServiceException {
        // Escape credentials before they are embedded into the SAML request
        userName = StringEscapeUtils.escapeXml11(userName);
        // With XML 1.1 escaping, a password such as p<w&x reaches the envelope as p&lt;w&amp;x, so
        // markup characters can't break the SAML document.
        password = StringEscapeUtils.escapeXml11(password);

        try {
            String token = requestToken(domain, userName, password);
            if (token == null || token.isEmpty()) {
                return null;
            }

            // Submit token and return the authentication cookies
            return submitToken(domain, token);
        } catch (Throwable t) {
            throw new SharePointOnlineServiceException(t);
        }
    }

    /**
     * Builds the SAML envelope, posts it as UTF-8 and reads the whole reply before extracting the
     * token. HttpURLConnection throws an IOException from getInputStream for an error status, so a
     * rejected request surfaces as an exception. A successful reply with no token logs the full
     * reply and returns null.
     */
    private String requestToken(String domain, String userName, String password) throws SharePointOnlineServiceException {
        String saml = SharePointOnlineUtils.generateSAML(domain, userName, password);
        HttpURLConnection connection = null;

        try {
            // Submit request
            connection = (HttpURLConnection) new URL(LOGIN_URL).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod(POST_METHOD);
            connection.addRequestProperty("Content-Type", HTTP_HEADER_VALUE_TEXT_XML);

            // Request token
            OutputStream out = connection.getOutputStream();
            // The body is flushed and closed before getInputStream, which completes the exchange
            // and starts reading the reply.
            Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            writer.write(saml);
            writer.flush();
            writer.close();

            // Fetch token
            StringBuilder sb = new StringBuilder();
            int c;
            try (InputStream in = connection.getInputStream()) {
                while ((c = in.read()) != -1) {
                    sb.append((char) c);
                }
            }

            // Extract token
            String result = sb.toString();
            String token = SharePointOnlineUtils.extractToken(result);
            if (token == null || token.isEmpty()) {
                logError("Login failed : " + result);
                return null;
            }
            return token;
        } catch (Throwable t) {
            throw new SharePointOnlineServiceException(t);
        } finally {
            // Disconnecting in finally releases the connection on both success and failure. An
            // error from disconnect is only logged, so it never replaces the token or the original
            // exception.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable t) {
                    logException(t);
                }
            }
        }
    }

    /**
     * Posts the token to the sign-in form of the site whose host name starts with domain. Returns
     * each authentication cookie as a "name=value" string: (rtFa, FedAuth).
     */
    private Pair<String, String> submitToken(String domain, String token) throws SharePointOnlineServiceException {
        HttpURLConnection connection = null;
        // Captured before it is changed so the finally block can put it back.
        CookieHandler defaultCookieHandler = CookieHandler.getDefault();

        try {
            String loginContextPath = "/_forms/default.aspx?wa=wsignin1.0";
            String url = String.format("https://%s.sharepoint.com%s", domain, loginContextPath);

            // Override cookie policy
            if (defaultCookieHandler != null) {
                // The default handler is process-wide, so every HttpURLConnection in the JVM sees
                // no handler until the finally block restores it. It is only cleared, and later
                // restored, when one was set.
                CookieHandler.setDefault(null);
            }

            // Submit request
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod(POST_METHOD);
            connection.addRequestProperty("Accept", "application/x-www-form-urlencoded");
            connection.addRequestProperty("Content-Type", HTTP_HEADER_VALUE_TEXT_XML);

            // Don't follow redirects
            connection.setInstanceFollowRedirects(false);

            // Submit token
            try (OutputStream out = connection.getOutputStream()) {
                try (Writer writer = new OutputStreamWriter(out)) {
                    writer.write(token);
                    writer.flush();
                    out.flush();
                }
            }

            // Find authentication cookies
            String rtFa = null, fedAuth = null;
            // Reading the header fields sends the request and waits for the response headers.
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            List<String> cookiesHeader = headerFields.get("Set-Cookie");
            if (cookiesHeader != null) {
                for (String cookie : cookiesHeader) {
                    // Only name and value are kept, and attributes are dropped: "rtFa=abc; path=/;
                    // secure" yields "rtFa=abc". If a cookie appears twice, the later header wins.
                    if (cookie.startsWith("rtFa=")) {
                        rtFa = "rtFa=" + HttpCookie.parse(cookie).get(0).getValue();
                    } else if (cookie.startsWith("FedAuth=")) {
                        fedAuth = "FedAuth=" + HttpCookie.parse(cookie).get(0).getValue();
                    }
                }
            }
            // A missing cookie is logged but not treated as a failure: with only FedAuth present,
            // the caller still gets (null, "FedAuth=…") and must check both halves.
            if ((rtFa == null) || (fedAuth == null)) {
                logError("Failed to submit token to: " + url);
                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        // Only the cookie name is logged, values may hold session secrets
                        logError(HttpCookie.parse(cookie).get(0).getName());
                    }
                }
            }

            // Return authentication cookies
            return ImmutablePair.of(rtFa, fedAuth);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new SharePointOnlineServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable t) {
                    logException(t);
                }
            }
            // Restores the handler captured at entry whether the sign-in succeeded or threw.
            if (defaultCookieHandler != null) {
                CookieHandler.setDefault(defaultCookieHandler);
            }
        }
    }

    /**
     * GET form of the shared read path, with the URL encoded without question-mark substitution.
     */
    private <R> R readFromGetInputStream(Pair<String, String> token, String url, Function<InputStream, R> inputStreamReader) throws SharePointOnlineServiceException {
        return readFromHttpUriRequestInputStream(token, new HttpGet(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(url)), inputStreamReader);
    }

    private <R> R readFromHttpUriRequestInputStream(Pair<String, String> token, HttpUriRequest httpUriRequest, Function<InputStream, R> inputStreamReader) throws SharePointOnlineServiceException {
        return executeHttpUriRequest(token, httpUriRequest, inputStreamReader);
    }

    /**
     * Sends the request until it succeeds or handleUnsuccessfulRequest throws, then hands the body
     * stream to inputStreamReader and returns what the reader returns. It returns null when there
     * is no entity, no stream or no reader.
     */
    private <R> R executeHttpUriRequest(Pair<String, String> token, HttpUriRequest httpUriRequest, Function<InputStream, R> inputStreamReader) throws SharePointOnlineServiceException {
        InputStream is = null;
        try {
            // Headers are set once; every retry resends this same request object.
            SharePointOnlineUtils.prepareAccessTokenAndAcceptJsonDataHeader(token, httpUriRequest);

            int retryCount = 0;
            do {
                HttpResponse response = execute(httpUriRequest);

                int statusCode = response.getStatusLine().getStatusCode();
                if (!SharePointOnlineUtils.isSuccessfulRequest(statusCode)) {
                    // handleUnsuccessfulRequest either throws or sleeps and returns the
                    // incremented count. The loop therefore ends only by a return or an exception.
                    retryCount = handleUnsuccessfulRequest(retryCount, response, statusCode, httpUriRequest.getURI());
                } else {
                    HttpEntity entity = response.getEntity();
                    if (Objects.isNull(entity)) {
                        return null;
                    }

                    is = entity.getContent();
                    if (Objects.isNull(is)) {
                        return null;
                    }

                    if (Objects.nonNull(inputStreamReader)) {
                        // The reader runs while the stream is open, and finally closes it after
                        // the reader returns. A reader must consume the stream here, not keep it
                        // for later.
                        return inputStreamReader.apply(is);
                    }

                    return null;
                }
            } while (true);
        } catch (IOException e) {
            throw new SharePointOnlineServiceException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                logException(e);
            }
        }
    }

    /**
     * POST counterpart of the read path, sent with no body, with the URL encoded with
     * question-mark substitution.
     */
    public <R> R readFromPostInputStream(Pair<String, String> token, String url, Function<InputStream, R> inputStreamReader) throws SharePointOnlineServiceException {
        return readFromHttpUriRequestInputStream(token, new HttpPost(SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(url)), inputStreamReader);
    }

    /**
     * Reads a GET response body as a UTF-8 string using the cookie pair for authentication.
     */
    public String get(Pair<String, String> token, String url) throws SharePointOnlineServiceException {
        try {
            return readFromGetInputStream(token, url, inputStream -> {
                try {
                    return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    // The lambda can't throw the checked IOException, so it is carried out inside
                    // a RuntimeException and unwrapped by the catch below.
                    throw new RuntimeException(e);
                }
            });
        } catch (RuntimeException e) {
            // A carried IOException becomes a SharePointOnlineServiceException. Any other runtime
            // exception is rethrown as a new RuntimeException around its cause, or around itself
            // when it has none.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw new SharePointOnlineServiceException(cause);
            } else {
                throw new RuntimeException(cause != null ? cause : e);
            }
        }
    }

    /**
     * GET authenticated with a bearer token rather than the cookie pair; it has its own retry loop
     * instead of using executeHttpUriRequest.
     */
    public String get(String accessToken, String url) throws SharePointOnlineServiceException {
        try {
            int retryCount = 0;
            do {
                // The request is rebuilt on every attempt. The catch below logs and wraps every
                // error, so a status failure already thrown by handleUnsuccessfulRequest arrives
                // wrapped a second time.
                HttpGet httpGetRequest = new HttpGet(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(url));
                httpGetRequest.addHeader("Accept", "application/json;odata=verbose");
                httpGetRequest.addHeader("Authorization", "Bearer " + accessToken);
                HttpResponse response = execute(httpGetRequest);

                int statusCode = response.getStatusLine().getStatusCode();
                if (!SharePointOnlineUtils.isSuccessfulRequest(statusCode)) {
                    retryCount = handleUnsuccessfulRequest(retryCount, response, statusCode, httpGetRequest.getURI());
                } else {
                    // EntityUtils decodes with the charset declared by the entity, falling back to
                    // ISO-8859-1 when none is given.
                    return EntityUtils.toString(response.getEntity());
                }
            } while (true);
        } catch (Throwable e) {
            logException(e);
            throw new SharePointOnlineServiceException(e);
        }

    }

    /**
     * Makes a single attempt and checks no status, so the caller must inspect the returned
     * response. setHeader replaces same-named headers, so reusing one request object, as delete
     * does, doesn't duplicate the digest or method headers.
     */
    public HttpResponse executeHttpUriRequest(Pair<String, String> token, String xRequestDigestValue, HttpUriRequest httpUriRequest, Consumer<HttpUriRequest> httpUriRequestAdjuster) {
        try {
            SharePointOnlineUtils.prepareAccessTokenAndAcceptJsonDataHeader(token, httpUriRequest);
            httpUriRequest.setHeader(HTTP_HEADER_NAME_X_REQUEST_DIGEST, xRequestDigestValue);
            // The override header repeats the request's own verb, for example DELETE for an
            // HttpDelete.
            httpUriRequest.setHeader(HTTP_HEADER_NAME_X_HTTP_METHOD, httpUriRequest.getMethod());

            if (Objects.nonNull(httpUriRequestAdjuster)) {
                // The adjuster runs last, so it can replace any header set above.
                httpUriRequestAdjuster.accept(httpUriRequest);
            }

            return execute(httpUriRequest);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private HttpResponse executeHttpUriRequest(Pair<String, String> token, String xRequestDigestValue, HttpUriRequest httpUriRequest) {
        return executeHttpUriRequest(token, xRequestDigestValue, httpUriRequest, null);
    }

    /**
     * Builds an authenticated POST with optional digest, merge header, extra headers and body,
     * then sends it through execQuery and returns the response body as a string.
     */
    private String post(Pair<String, String> token,
                        String url,
                        String headerContentType,
                        Map<String, String> headers,
                        String data,
                        String dataContentType,
                        String formDigestValue,
                        boolean isXHttpMerge) throws SharePointOnlineServiceException {
        HttpPost postRequest = new HttpPost(
                SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(url));

        SharePointOnlineUtils.prepareAccessTokenAndAcceptJsonDataHeader(token, headerContentType, postRequest);
        // Fixed headers are added, while the headers map below uses setHeader. A map entry such as
        // If-Match → "\"3\"" therefore replaces the match-any value instead of sending both.
        postRequest.addHeader("Content-Type", headerContentType);

        if (Objects.nonNull(formDigestValue)) {
            postRequest.addHeader(HTTP_HEADER_NAME_X_REQUEST_DIGEST, formDigestValue);
        }

        // "*" matches any current version of the target, so the write isn't tied to a particular
        // ETag.
        postRequest.addHeader("If-Match", HTTP_HEADER_VALUE_IF_MATCH_ALL);

        if (isXHttpMerge) {
            // The request goes out as POST, and this header asks the server to handle it as MERGE.
            postRequest.addHeader(HTTP_HEADER_NAME_X_HTTP_METHOD, HTTP_HEADER_VALUE_MERGE);
        }

        if (Objects.nonNull(headers)) {
            headers.forEach(postRequest::setHeader);
        }

        if (Objects.nonNull(data)) {
            // The body is encoded as UTF-8. setContentType then replaces the declared type with
            // dataContentType exactly as given, with no charset parameter added.
            StringEntity input = new StringEntity(data, "UTF-8");
            input.setContentType(dataContentType);
            postRequest.setEntity(input);
        }

        return execQuery(postRequest, null);
    }

    private String post(Pair<String, String> token,
                        String url,
                        String headerContentType,
                        String data,
                        String dataContentType,
                        String formDigestValue,
                        boolean isXHttpMerge) throws SharePointOnlineServiceException {
        return post(token, url, headerContentType, null, data, dataContentType, formDigestValue, isXHttpMerge);
    }

    /**
     * Sends the request, retrying through handleUnsuccessfulRequest, until a success status. With
     * no reader it returns the body as UTF-8 text. With a reader it returns null after the reader
     * has consumed the body. For HEAD it returns the first Content-Type value.
     */
    public String execQuery(HttpRequestBase httpRequest, Consumer<InputStream> reader) throws SharePointOnlineServiceException {
        InputStream is = null;
        int retryCount = 0;

        try {
            while (true) {
                HttpResponse response = execute(httpRequest);

                final int statusCode = response.getStatusLine().getStatusCode();
                if (SharePointOnlineUtils.isSuccessfulRequest(statusCode)) {
                    HttpEntity entity = response.getEntity();
                    if (Objects.nonNull(entity)) {
                        is = entity.getContent();

                        if (Objects.nonNull(is)) {
                            if (Objects.isNull(reader)) {
                                return IOUtils.toString(is, StandardCharsets.UTF_8);
                            }
                            // After the reader returns, control falls through to the HEAD check
                            // and ends with null for every other method.
                            reader.accept(is);
                        }
                    }

                    // HEAD requests report the resource content type
                    if (httpRequest.getMethod().equals("HEAD")) {
                        // HEAD responses normally carry no body, so the result is the first
                        // Content-Type header, or null when there is none.
                        Header[] headers = response.getHeaders("Content-Type");
                        if (headers.length > 0) {
                            return headers[0].getValue();
                        }
                    }

                    return null;
                } else {
                    // The same request object is resent. execute buffers every response, so
                    // nothing from the failed attempt stays open between tries.
                    retryCount = handleUnsuccessfulRequest(retryCount, response, statusCode, httpRequest.getURI());
                }
            }
        } catch (Throwable t) {
            // Every failure is wrapped here, including the service exceptions thrown by
            // handleUnsuccessfulRequest, which therefore arrive nested one level deeper.
            throw new SharePointOnlineServiceException(t);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                logException(e);
            }
        }
    }

    /**
     * Trace for a retryable status: count 0 sleeps and returns 1, then 2 and 3 on the next
     * failures, and a fifth failed response (count 3) throws with the reason phrase and status
     * code. A status that isn't retryable goes to processError, which always throws, so the return
     * is reached only on the retry path.
     */
    private int handleUnsuccessfulRequest(int retryCount, HttpResponse response, int statusCode, URI uri) throws SharePointOnlineServiceException {
        if (SharePointOnlineUtils.shouldRetry(statusCode)) {
            if (retryCount >= RETRY_COUNT) {
                StatusLine statusLine = response.getStatusLine();
                throw new SharePointOnlineServiceException(statusLine.getReasonPhrase(), statusLine.getStatusCode());
            }
            retryCount++;
            try {
                // getRetryAfter is taken as seconds and converted to milliseconds, so 5 blocks the
                // calling thread for 5000 ms.
                Thread.sleep(TimeUnit.SECONDS.toMillis(SharePointOnlineUtils.getRetryAfter(response)));
            } catch (InterruptedException e) {
                throw new SharePointOnlineServiceException(e);
            }
        } else {
            processError(response, uri);
        }
        return retryCount;
    }

    /**
     * Always throws. When the body is an OData error object, its message text becomes the
     * exception message; otherwise the status reason phrase does.
     */
    private void processError(HttpResponse response, URI uri) throws SharePointOnlineServiceException {
        HttpEntity entity = response.getEntity();
        StatusLine statusLine = response.getStatusLine();

        logError(String.format(MSG_FAILED_HTTP_URI_REQUEST, statusLine.getStatusCode(), uri));
        String errorMessage = null;
        if (Objects.nonNull(entity)) {
            try (InputStream is = entity.getContent()) {
                String oDataString = IOUtils.toString(is, StandardCharsets.UTF_8);
                // Only a body that starts exactly with {"error": is searched for a message.
                if (!StringUtils.isEmpty(oDataString) && oDataString.startsWith("{\"error\":")) {
                    // The greedy group runs to the last quote on the line. For
                    // {"error":{"code":"-2","message":{"lang":"en","value":"Item not found"}}} it
                    // captures Item not found, because no quote follows it. The dot doesn't cross
                    // line breaks.
                    Pattern pattern = Pattern.compile("\"value\":\"(.*)\"");
                    Matcher matcher = pattern.matcher(oDataString);
                    if (matcher.find()) {
                        errorMessage = matcher.group(1);
                    }
                }
            } catch (IOException e) {
                logException(e);
            }
        }

        // Covers a missing body, a body that isn't an error object, no match and an empty capture.
        if (StringUtils.isEmpty(errorMessage)) {
            errorMessage = statusLine.getReasonPhrase();
        }

        throw new SharePointOnlineServiceException(errorMessage, statusLine.getStatusCode());
    }

    /**
     * Sends an OData verbose JSON request with a JSON body, an optional digest and no merge
     * header.
     */
    public String postJson(Pair<String, String> token, String url, String data, String formDigestValue) throws SharePointOnlineServiceException {
        return post(token, url, CONTENT_TYPE_APPLICATION_JSON + ";odata=verbose", data, CONTENT_TYPE_APPLICATION_JSON, formDigestValue, false);
    }

    /**
     * Same as the core post with a JSON body type; the checked exception is rethrown inside a
     * RuntimeException.
     */
    public String postJsonMaskedByRuntimeException(Pair<String, String> token,
                                                   String url,
                                                   String headerContentType,
                                                   Map<String, String> headers,
                                                   String data,
                                                   String formDigestValue,
                                                   boolean isXHttpMerge) {
        try {
            return post(token, url, headerContentType, headers, data, CONTENT_TYPE_APPLICATION_JSON, formDigestValue, isXHttpMerge);
        } catch (SharePointOnlineServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a JSON POST without the cookie pair or a digest, through the same execQuery path.
     */
    public String postJsonMaskedByRuntimeException(String token,
                                                   String url,
                                                   String headerContentType,
                                                   Map<String, String> headers,
                                                   String data,
                                                   boolean isXHttpMerge) {
        try {
            HttpPost postRequest = new HttpPost(SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(url));

            // The token is used verbatim as the Authorization value, so the caller supplies any
            // scheme prefix. headerContentType serves as both Accept and Content-Type.
            postRequest.addHeader(HttpHeaders.AUTHORIZATION, token);
            postRequest.addHeader(HttpHeaders.ACCEPT, headerContentType);
            postRequest.addHeader(HttpHeaders.CONTENT_TYPE, headerContentType);
            postRequest.addHeader(HttpHeaders.IF_MATCH, HTTP_HEADER_VALUE_IF_MATCH_ALL);
            if (isXHttpMerge) {
                postRequest.addHeader(HTTP_HEADER_NAME_X_HTTP_METHOD, HTTP_HEADER_VALUE_MERGE);
            }

            if (Objects.nonNull(headers)) {
                headers.forEach(postRequest::setHeader);
            }

            if (Objects.nonNull(data)) {
                StringEntity input = new StringEntity(data, "UTF-8");
                input.setContentType(CONTENT_TYPE_APPLICATION_JSON);
                postRequest.setEntity(input);
            }

            return execQuery(postRequest, null);
        } catch (SharePointOnlineServiceException e) {
            throw new RuntimeException(e);
        }
    }

    public String postXml(Pair<String, String> token, String url, String data, String formDigestValue, boolean isXHttpMerge) throws SharePointOnlineServiceException {
        return post(token, url, HTTP_HEADER_VALUE_TEXT_XML, data, CONTENT_TYPE_TEXT_XML, formDigestValue, isXHttpMerge);
    }

    /**
     * Uploads a local file as the raw POST body and returns the response text; a path that isn't a
     * regular file fails before any request is made.
     */
    private String uploadResource(Pair<String, String> token, String url, File file, String formDigestValue) throws SharePointOnlineServiceException {
        // The file is opened, and closed, each time the request is sent, so a retry sends it whole.
        if (!file.isFile()) {
            throw new SharePointOnlineServiceException(String.format("Nothing to upload: file '%s' not found.", file.getName()),
                    new FileNotFoundException(file.getPath()));
        }
        FileEntity fileEntity = new FileEntity(file);

        HttpPost postRequest = new HttpPost(
                SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(url));

        // This request uses the settings from createLongRequestConfig rather than the client
        // defaults.
        postRequest.setConfig(SharePointOnlineUtils.createLongRequestConfig());

        // The cookie pair goes into the Cookie header, and the value passed as formDigestValue is
        // sent as a bearer Authorization value.
        postRequest.addHeader(HTTP_HEADER_NAME_COOKIE, SharePointOnlineUtils.getSharePointApiAccessTokenAsHttpHeaderValue(token));
        postRequest.addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose");
        postRequest.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + formDigestValue);


        postRequest.setEntity(fileEntity);

        return execQuery(postRequest, null);
    }

    /**
     * Same upload, with the checked exception rethrown inside a RuntimeException.
     */
    public String uploadResourceMaskedByRuntimeException(Pair<String, String> token, String url, File file, String formDigestValue) {
        try {
            return uploadResource(token, url, file, formDigestValue);
        } catch (SharePointOnlineServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Upload variant without a Cookie header: token is the whole Authorization value. The
     * missing-file exception thrown inside the try is caught below and also arrives inside a
     * RuntimeException.
     */
    public String uploadResourceMaskedByRuntimeException(String token, String url, File file) {
        try {
            if (!file.isFile()) {
                throw new SharePointOnlineServiceException(String.format("Nothing to upload: file '%s' not found.", file.getName()),
                        new FileNotFoundException(file.getPath()));
            }
            FileEntity fileEntity = new FileEntity(file);

            HttpPost postRequest = new HttpPost(
                    SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(url));

            postRequest.setConfig(SharePointOnlineUtils.createLongRequestConfig());

            postRequest.addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose");
            postRequest.addHeader(HttpHeaders.AUTHORIZATION, token);


            postRequest.setEntity(fileEntity);

            return execQuery(postRequest, null);
        } catch (SharePointOnlineServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Streams a download to reader; the checked exception is rethrown inside a RuntimeException.
     */
    public void downloadResourceMaskedByRuntimeException(Pair<String, String> token, String url, Consumer<InputStream> reader, String formDigestValue) {
        try {
            downloadResource(token, url, reader, formDigestValue);

        } catch (SharePointOnlineServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * execQuery gives the body to reader and closes it after the reader returns; its null result
     * is discarded.
     */
    private void downloadResource(Pair<String, String> token, String url, Consumer<InputStream> reader, String formDigestValue) throws SharePointOnlineServiceException {
        HttpGet getRequest = new HttpGet(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(url));

        getRequest.setConfig(SharePointOnlineUtils.createLongRequestConfig());

        getRequest.addHeader(HTTP_HEADER_NAME_COOKIE, SharePointOnlineUtils.getSharePointApiAccessTokenAsHttpHeaderValue(token));
        getRequest.addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose");
        getRequest.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + formDigestValue);

        execQuery(getRequest, reader);
    }

    public String headMaskedByRuntimeException(Pair<String, String> token, String url) {
        try {
            return head(token, url);
        } catch (SharePointOnlineServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The URL is used as given, with no encoding step. HttpHead parses it with URI.create, which
     * throws IllegalArgumentException for invalid syntax such as an unescaped space.
     */
    private String head(Pair<String, String> token, String url) throws SharePointOnlineServiceException {
        HttpHead headRequest = new HttpHead(url);

        headRequest.addHeader(HTTP_HEADER_NAME_COOKIE, SharePointOnlineUtils.getSharePointApiAccessTokenAsHttpHeaderValue(token));
        headRequest.addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose");

        return execQuery(headRequest, null);
    }

    /**
     * Falls back to standard output when there is no LoggerInfo or it has no logger.
     */
    private void logError(String logMessage) {
        Logger logger = Objects.nonNull(loggerInfo) ? loggerInfo.getLogger() : null;
        if (Objects.nonNull(logger)) {
            logger.error(logMessage);
        } else {
            System.out.println(logMessage);
        }
    }

    /**
     * With an exception logger, the full stack trace is rendered into one string and logged as a
     * single error entry; otherwise it is printed to standard error.
     */
    private void logException(Throwable t) {
        if (loggerInfo == null || loggerInfo.getExceptionLogger() == null) {
            t.printStackTrace();
        } else {
            StringWriter out = new StringWriter();
            t.printStackTrace(new PrintWriter(out));
            loggerInfo.getExceptionLogger().error(out.toString());
        }
    }

    /**
     * Repeats the single-attempt send until a success status; handleUnsuccessfulRequest sleeps
     * between retryable failures and throws for the rest. A successful response body is ignored.
     * Service exceptions are rethrown as RuntimeException, and I/O failures already arrive that
     * way from executeHttpUriRequest.
     */
    public void delete(Pair<String, String> accessToken, String xRequestDigestValue, String url) {
        HttpDelete httpDelete = new HttpDelete(SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(url));


        try {
            int retryCount = 0;
            boolean toRepeat;
            do {
                // Headers are set again on every attempt, but setHeader replaces them, so the
                // resent request carries one of each.
                HttpResponse response = executeHttpUriRequest(accessToken, xRequestDigestValue, httpDelete);

                int statusCode = response.getStatusLine().getStatusCode();
                toRepeat = !SharePointOnlineUtils.isSuccessfulRequest(statusCode);
                if (toRepeat) {
                    retryCount = handleUnsuccessfulRequest(retryCount, response, statusCode, httpDelete.getURI());
                }
            } while (toRepeat);
        } catch (SharePointOnlineServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call creates and closes its own client, so no connection or cookie state carries over
     * between requests.
     */
    private HttpResponse execute(HttpUriRequest request) throws IOException {
        CloseableHttpClient client = SharePointOnlineUtils.createHttpClient();
        try {
            CloseableHttpResponse res = client.execute(request);

            // The copy is taken before finally closes the client, which is what keeps the returned
            // response readable.
            return performResponse(res);

        } finally {
            try {
                client.close();
            } catch (IOException ex) {
                logException(ex);
            }
        }
    }

    /**
     * Rebuilds the response as a detached BasicHttpResponse with the same status line, headers and
     * body. IOUtils.toBufferedInputStream reads the whole body into memory, so a large download is
     * held entirely in memory here.
     */
    private HttpResponse performResponse(CloseableHttpResponse res) throws IOException {
        BasicHttpResponse response = new BasicHttpResponse(res.getStatusLine());
        HttpEntity entity = res.getEntity();
        if (Objects.nonNull(entity) && Objects.nonNull(entity.getContent())) {
            InputStreamEntity copy = new InputStreamEntity(IOUtils.toBufferedInputStream(entity.getContent()));
            copy.setContentType(entity.getContentType());
            response.setEntity(copy);
        }

        // All headers are copied so callers can still read them, such as Content-Type for HEAD
        // requests.
        response.setHeaders(res.getAllHeaders());

        return response;
    }

}
