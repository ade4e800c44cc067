/*
 * Talks to SharePoint Online over REST and the client query endpoint. It checks whether a web has
 * unique role assignments, gathers the user principal names and group ids holding member roles on
 * a web, and grants site collection admin through the tenant admin center. The constructor signs
 * in once, either with a certificate client-credential provider or with a username/password login
 * through SharePointOnlineHelper, and every later call branches on whether the provider is set.
 * GETs and POSTs mostly go through getJsonString and postJsonString, which log in again and repeat
 * once after an auth-looking failure. Replies are verbose OData, unwrapped from their "d" object.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.microsoft.graph.auth.confidentialClient.ClientCredentialProvider;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePointOnlineService {

    /**
     * Login result pair from the helper, used only in password mode. It is null in certificate
     * mode and replaced on each re-login.
     */
    private Pair<String, String> accessToken;

    private final String username;

    private final String password;

    private final String domain;

    /**
     * Null in password mode; isUseClientCertificate tests this to pick the auth mode for every
     * request.
     */
    private final ClientCredentialProvider certificateClientCredentialProvider;

    private static final String USER_PRINCIPAL_NAME = "UserPrincipalName";
    private static final String LOGIN_NAME_PROPERTY = "LoginName";
    private static final String PRINCIPAL_TYPE_PROPERTY = "PrincipalType";

    private static final String ADMIN_CENTER_URL_SUFFIX = "-admin.sharepoint.com";
    /**
     * Trimmed from the domain before the admin center URL is built, so a personal-site domain
     * still reaches the tenant admin host.
     */
    private static final String PRIVATE_DOMAIN_SUFFIX = "-my";

    private static final String PROCESS_QUERY_PATH = "/_vti_bin/client.svc/ProcessQuery";
    private static final String ROLE_ASSIGNMENTS_PATH = "/_api/web/RoleAssignments";
    private static final String CONTEXT_INFO_PATH = "/_api/ContextInfo";

    private static final String SHAREPOINT_SCOPE = "https://%s.sharepoint.com/.default";
    private static final String JSON_VERBOSE = "application/json;odata=verbose";
    private static final String TEXT_XML = "text/xml; charset=utf-8";

    private final LoggerInfo loggerInfo;
    private final SharePointOnlineHelper sharePointOnlineHelper;

    /**
     * Signs in eagerly, so a built instance holds either a non-null certificate token or a login
     * pair with both parts set; otherwise the constructor throws. Only the password-mode message
     * matches SharePointUtils.isNotAuthorizedException.
     */
    public SharePointOnlineService(final String username, final String password, final String domain,
                                   final LoggerInfo loggerInfo,
                                   final ExchangeGraphHostInfo graphHostInfo) throws SharePointOnlineServiceException {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.loggerInfo = loggerInfo;

        sharePointOnlineHelper = new SharePointOnlineHelper(loggerInfo);

        if (graphHostInfo.isUseCertificate()) {
            certificateClientCredentialProvider = createCertificateClientCredentialProvider(graphHostInfo, domain);
            if (certificateClientCredentialProvider.getAccessToken() == null) {
                throw new SharePointOnlineServiceException("InvalidCertificateAuthenticationToken");
            }
        } else {
            certificateClientCredentialProvider = null;
            accessToken = sharePointOnlineHelper.login(username, password, domain);
            if ((accessToken == null) || (accessToken.getKey() == null) || (accessToken.getValue() == null)) {
                throw new SharePointOnlineServiceException("InvalidAuthenticationToken");
            }
        }
    }

    private String getAdminCenterUrl() {
        String correctedDomain = domain;
        if (correctedDomain.endsWith(PRIVATE_DOMAIN_SUFFIX)) {
            correctedDomain = correctedDomain.substring(0, correctedDomain.length() - PRIVATE_DOMAIN_SUFFIX.length());
        }

        return "https://" + correctedDomain + ADMIN_CENTER_URL_SUFFIX;
    }

    private String getAdminCenterProcessQueryUrl() {
        return getAdminCenterUrl() + PROCESS_QUERY_PATH;
    }

    private String getAdminCenterContextInfoUrl() {
        return getAdminCenterUrl() + CONTEXT_INFO_PATH;
    }

    /**
     * Reads one property of the web. A null reply gives false; otherwise the value is compared as
     * text, so both boolean true and the string "TRUE" count.
     */
    public boolean hasUniqueRoleAssignments(final String webUrl) throws SharePointOnlineServiceException {
        assertNotEmptyAccessToken();

        String uniqueRoleAssignmentsCheckUrl = webUrl + "/_api/web?$select=HasUniqueRoleAssignments";
        String jsonString = getJsonString(uniqueRoleAssignmentsCheckUrl);

        if (jsonString == null) return false;

        JSONObject web = getJsonResultAsObject(jsonString, uniqueRoleAssignmentsCheckUrl);
        return web.get("HasUniqueRoleAssignments").toString().equalsIgnoreCase("true");
    }

    public void assignSiteCollectionAdministratorRole(final String webUrl,
                                                      final String username) throws SharePointOnlineServiceException {
        assertNotEmptyAccessToken();

        // The digest comes from the admin center, not the site, because the ProcessQuery call
        // below is posted to the admin center with it.
        String formDigestValue = getFormDigestValue(getAdminCenterContextInfoUrl());

        // Both values go inside XML text, so markup characters in them would otherwise corrupt the
        // request body.
        String escapedWebUrl = escapeXml(webUrl);
        String escapedUsername = escapeXml(username);

        // Client query batch: object 1 is built from the TypeId, and then GetSitePropertiesByUrl
        // and SetSiteAdmin are called on it with the site URL. The admin call also passes the user
        // and true, and the Actions list requests each object path by id.
        String requestData =
                "<Request AddExpandoFieldTypeSuffix=\"true\" SchemaVersion=\"15.0.0.0\" "
                        +
                        "LibraryVersion=\"16.0.0.0\" ApplicationName=\"Java Library\" "
                        +
                        "xmlns=\"http://schemas.microsoft.com/sharepoint/clientquery/2009\">"
                        +
                        "<Actions>"
                        +
                        "<ObjectPath Id=\"2\" ObjectPathId=\"1\" />"
                        +
                        "<ObjectPath Id=\"4\" ObjectPathId=\"3\" />"
                        +
                        "<ObjectPath Id=\"6\" ObjectPathId=\"5\" />"
                        +
                        "</Actions>"
                        +
                        "<ObjectPaths>"
                        +
                        "<Constructor Id=\"1\" TypeId=\"{268004ae-ef6b-4e9b-8425-127220d84719}\" />"
                        +
                        "<Method Id=\"3\" ParentId=\"1\" Name=\"GetSitePropertiesByUrl\">"
                        +
                        "<Parameters><Parameter Type=\"String\">" + escapedWebUrl + "</Parameter>"
                        +
                        "<Parameter Type=\"Boolean\">true</Parameter></Parameters>"
                        +
                        "</Method>"
                        +
                        "<Method Id=\"5\" ParentId=\"1\" Name=\"SetSiteAdmin\">"
                        +
                        "<Parameters>"
                        +
                        "<Parameter Type=\"String\">" + escapedWebUrl + "</Parameter>"
                        +
                        "<Parameter Type=\"String\">" + escapedUsername + "</Parameter>"
                        +
                        "<Parameter Type=\"Boolean\">true</Parameter>"
                        +
                        "</Parameters>"
                        +
                        "</Method>"
                        +
                        "</ObjectPaths>"
                        +
                        "</Request>";


        // Both branches send the same XML body, digest and flag; only the token and the helper
        // method differ by auth mode. This post bypasses postJsonString, so it gets no re-login
        // retry.
        String processQueryJsonString = isUseClientCertificate()
                ? postWithCertificateToken(getAdminCenterProcessQueryUrl(), TEXT_XML, requestData, formDigestValue, true)
                : sharePointOnlineHelper.postXml(
                accessToken,
                getAdminCenterProcessQueryUrl(),
                requestData,
                formDigestValue,
                true);

        // success is signalled by a null ErrorInfo in the response body
        if ((processQueryJsonString == null) || !processQueryJsonString.contains("ErrorInfo\":null")) {
            // The raw reply, or null, becomes the exception message, so callers that match message
            // text see the server's error body.
            throw new SharePointOnlineServiceException(processQueryJsonString);
        }
    }

    /**
     * The ampersand is replaced first so that the entities added after it are not escaped again;
     * e.g. "a<b" gives "a&lt;b", not "a&amp;lt;b".
     */
    private String escapeXml(final String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Posts an empty body with no digest and reads d.GetContextWebInformation.FormDigestValue; a
     * reply missing those keys throws JSONException.
     */
    private String getFormDigestValue(final String contextInfoUrl) throws SharePointOnlineServiceException {
        String formDigestValueJsonString = postJsonString(contextInfoUrl, null, null);

        if (formDigestValueJsonString == null) {
            throw new SharePointOnlineServiceException("Cannot get FormDigestValue");
        }

        JSONObject formDigest = getJsonResultAsObject(formDigestValueJsonString, contextInfoUrl);

        return formDigest.getJSONObject("GetContextWebInformation").getString("FormDigestValue");
    }

    /**
     * The reply is discarded, so the only outcome is whether the GET throws, which signals that
     * the role assignments cannot be read.
     */
    public void testSitePermission(final String webUrl) throws SharePointOnlineServiceException {
        assertNotEmptyAccessToken();

        getJsonString(webUrl + ROLE_ASSIGNMENTS_PATH);
    }

    /**
     * Returns user principal names as the key set and group ids as the value set. It returns null,
     * with no partial sets, as soon as an everyone claim is met. Each role assignment costs a role
     * binding request and, for a member role, a member request. A SharePoint group adds one more
     * request for its users and is expanded only one level.
     */
    public AbstractMap.SimpleEntry<Set<String>, Set<String>>
    collectMembersOfSite(final String webUrl) throws SharePointOnlineServiceException {
        assertNotEmptyAccessToken();

        Set<String> listMembers = new HashSet<>();
        Set<String> groupIds = new HashSet<>();

        String roleAssignmentsUrl = webUrl + ROLE_ASSIGNMENTS_PATH;
        String jsonString = getJsonString(roleAssignmentsUrl);
        JSONArray roleAssignments = getJsonResultAsArray(jsonString, roleAssignmentsUrl);

        for (int i = 0; i < roleAssignments.length(); ++i) {
            JSONObject roleAssignment = roleAssignments.getJSONObject(i);
            if (isMemberRole(roleAssignment)) {
                String memberUri = getMemberUri(roleAssignment);
                JSONObject member = getJsonResultAsObject(getJsonString(memberUri), memberUri);
                String principalType = member.get(PRINCIPAL_TYPE_PROPERTY).toString();

                // Users inside a SharePoint group are classified like direct members, but a
                // SharePoint group nested inside it falls to the unsupported branch.
                if (isSharePointGroup(principalType)) {
                    String usersUri = getUsersUri(member);
                    JSONArray users = getJsonResultAsArray(getJsonString(usersUri), usersUri);
                    for (int j = 0; j < users.length(); ++j) {
                        JSONObject user = users.getJSONObject(j);
                        String userPrincipalType = user.get(PRINCIPAL_TYPE_PROPERTY).toString();
                        if (collectUserOrGroup(listMembers, groupIds, user, userPrincipalType)) {
                            return null;
                        }
                    }
                } else if (collectUserOrGroup(listMembers, groupIds, member, principalType)) {
                    return null;
                }
            }
        }

        return new AbstractMap.SimpleEntry<>(listMembers, groupIds);
    }

    /**
     * Spaces are encoded before the first try, and url is reassigned so that the retry uses the
     * encoded form too. If shouldRetry accepts a failure, it triggers a re-login and one repeat,
     * and a failure of that repeat propagates; any other failure is rethrown as is.
     */
    private String getJsonString(String url) throws SharePointOnlineServiceException {
        String jsonString;
        try {
            url = replaceSpaceUrl(url);
            if (isUseClientCertificate()) {
                // In certificate mode the token is read from the provider on each request, so the
                // retry after a reload reads it again.
                jsonString = sharePointOnlineHelper.get(getCertificateAccessToken(), url);
            } else {
                jsonString = sharePointOnlineHelper.get(accessToken, url);
            }
        } catch (Throwable t) {
            if (shouldRetry(t)) {
                if (isUseClientCertificate()) {
                    jsonString = sharePointOnlineHelper.get(getCertificateAccessToken(), url);
                } else {
                    jsonString = sharePointOnlineHelper.get(accessToken, url);
                }
            } else {
                throw t;
            }
        }
        return jsonString;
    }

    /**
     * replaceAll takes a regex, but a single space is literal; e.g. "Shared Documents" becomes
     * "Shared%20Documents", and other characters stay unencoded.
     */
    private String replaceSpaceUrl(final String url) {
        return url.replaceAll(" ", "%20");
    }

    /**
     * Uses the same one-retry scheme as getJsonString, but sends the URL as given.
     */
    private String postJsonString(final String url, final String data,
                                  final String formDigestValue) throws SharePointOnlineServiceException {
        String jsonString;
        try {
            jsonString = isUseClientCertificate()
                    ? postWithCertificateToken(url, JSON_VERBOSE, data, formDigestValue, false)
                    : sharePointOnlineHelper.postJson(accessToken, url, data, formDigestValue);
        } catch (Throwable t) {
            if (shouldRetry(t)) {
                jsonString = isUseClientCertificate()
                        ? postWithCertificateToken(url, JSON_VERBOSE, data, formDigestValue, false)
                        : sharePointOnlineHelper.postJson(accessToken, url, data, formDigestValue);
            } else {
                throw t;
            }
        }
        return jsonString;
    }

    /**
     * Has a side effect: when the message mentions 401 or expired, it logs in again before
     * returning true. A failing login throws from inside the caller's catch, replacing the
     * original error.
     */
    private boolean shouldRetry(Throwable t) throws SharePointOnlineServiceException {
        if (t.getMessage().contains("401") || t.getMessage().contains("expired")) {
            login(domain);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Passes when either auth mode holds credentials; it does not check whether they are still
     * valid.
     */
    private void assertNotEmptyAccessToken() throws SharePointOnlineServiceException {
        if (accessToken == null && certificateClientCredentialProvider == null) {
            throw new SharePointOnlineServiceException("empty access token or certificate token provider!");
        }
    }

    /**
     * Returns true only for an everyone claim, telling the caller to stop. Users and domain groups
     * are added to their sets, and any other principal type is printed and skipped.
     */
    private boolean collectUserOrGroup(final Set<String> listMembers,
                                       final Set<String> groupIds,
                                       final JSONObject user,
                                       final String userPrincipalType) throws JSONException {
        if (isUser(userPrincipalType)) {
            String userPrincipalName = user.get(USER_PRINCIPAL_NAME).toString();
            // A JSON null becomes the text "null" through toString, so users without a principal
            // name are left out.
            if (!userPrincipalName.equals("null")) listMembers.add(userPrincipalName);
        } else if (isDomainGroup(userPrincipalType)) {
            String loginName = user.get(LOGIN_NAME_PROPERTY).toString();
            if (isEveryone(loginName)) return true;

            // Takes the third "|" field, e.g. "a|b|id" gives "id". A login name with fewer than
            // three fields has no group id and is skipped.
            String[] loginNameFields = loginName.split("\\|");
            String groupId = loginNameFields.length > 2 ? loginNameFields[2] : null;
            if (isValidGroupId(groupId)) {
                groupIds.add(groupId);
            }
        } else {
            System.out.println("Unsupported principal type: " + userPrincipalType);
        }

        return false;
    }

    private boolean isValidGroupId(String groupId) {
        return (groupId != null) && !(groupId.endsWith("_o"));
    }

    /**
     * These follow the verbose OData "__deferred" links, and each link costs the caller a further
     * GET.
     */
    private String getUsersUri(JSONObject member) {
        return member.getJSONObject("Users").getJSONObject("__deferred").getString("uri");
    }

    private String getRoleDefinitionBindingsUri(JSONObject roleAssignment) {
        return roleAssignment.getJSONObject("RoleDefinitionBindings").getJSONObject("__deferred")
                .getString("uri");
    }

    private String getMemberUri(JSONObject roleAssignment) {
        return roleAssignment.getJSONObject("Member").getJSONObject("__deferred").getString("uri");
    }

    /**
     * Costs one GET per role assignment and returns at the first matching binding; an empty
     * binding list gives false.
     */
    private boolean isMemberRole(final JSONObject roleAssignment) throws SharePointOnlineServiceException {
        String roleDefinitionBindingsUri = getRoleDefinitionBindingsUri(roleAssignment);
        String jsonString = getJsonString(roleDefinitionBindingsUri);
        JSONArray roleDefinitionBindings = getJsonResultAsArray(jsonString, roleDefinitionBindingsUri);

        for (int i = 0; i < roleDefinitionBindings.length(); ++i) {
            JSONObject roleDefinitionBinding = roleDefinitionBindings.getJSONObject(i);
            String roleTypeKind = roleDefinitionBinding.get("RoleTypeKind").toString();
            if ((roleTypeKind.equals("5")) || (roleTypeKind.equals("6"))) {  // role kinds 5 and 6 count as members
                return true;
            }
        }

        return false;
    }

    /**
     * One claim must match exactly and the other only by prefix; either one makes
     * collectMembersOfSite return null.
     */
    private boolean isEveryone(final String loginName) {
        return loginName.equals("c:0(.s|true") || loginName.startsWith("c:0-.f|rolemanager|spo-grid-all-users");
    }

    /**
     * Principal types arrive as JSON numbers but are compared as their toString text, so 8 matches
     * "8".
     */
    private boolean isSharePointGroup(final String principalType) {
        return principalType.equals("8");  // SharePointGroup = 8
    }

    private boolean isDomainGroup(final String principalType) {
        return principalType.equals("4");  // DomainGroup = 4
    }

    private boolean isUser(final String principalType) {
        return principalType.equals("1");  // User = 1
    }

    /**
     * Certificate mode only checks that a reloaded token exists, since later requests read it from
     * the provider. Password mode replaces accessToken before checking it, and throws if the new
     * pair is incomplete.
     */
    private void login(final String domain) throws SharePointOnlineServiceException {
        if (isUseClientCertificate()) {
            String newAccessToken = certificateClientCredentialProvider.reloadAccessToken();

            if (newAccessToken == null) {
                throw new SharePointOnlineServiceException("InvalidCertificateAuthenticationToken");
            }
        } else {
            accessToken = sharePointOnlineHelper.login(username, password, domain);
            if ((accessToken == null) || (accessToken.getKey() == null) || (accessToken.getValue() == null)) {
                throw new SharePointOnlineServiceException("InvalidAuthenticationToken");
            }
        }
    }

    /**
     * Parse errors and a missing "d" or "results" key, including a null reply, are logged with the
     * raw body and URL and then rethrown unchanged. The object variant below does the same for "d"
     * alone.
     */
    private JSONArray getJsonResultAsArray(final String jsonString,
                                           final String requestedUrl) {
        try {
            JSONObject json = new JSONObject(jsonString);

            return json.getJSONObject("d").getJSONArray("results");
        } catch (Throwable t) {
            logError("Invalid JSON string: " + jsonString + ", requested URL: " + requestedUrl);

            throw t;
        }
    }

    private JSONObject getJsonResultAsObject(final String jsonString,
                                             final String requestedUrl) {
        try {
            JSONObject json = new JSONObject(jsonString);

            return json.getJSONObject("d");
        } catch (Throwable t) {
            logError("Invalid JSON string: " + jsonString + ", requested URL: " + requestedUrl);

            throw t;
        }
    }

    private void logInfo(final String logMessage) {
        if (loggerInfo != null) {
            loggerInfo.getLogger().info(logMessage);
        } else {
            System.out.println(logMessage);
        }
    }

    /**
     * Falls back to standard output when no logger was supplied.
     */
    private void logError(final String logMessage) {
        if (loggerInfo != null) {
            loggerInfo.getLogger().error(logMessage);
        } else {
            System.out.println(logMessage);
        }
    }

    private boolean isUseClientCertificate() {
        return certificateClientCredentialProvider != null;
    }

    private String getCertificateAccessToken() {
        return certificateClientCredentialProvider.getAccessToken();
    }

    /**
     * The certificate-mode post: the token goes as a bearer Authorization header and the form
     * digest, when given, as X-RequestDigest. Failures surface as RuntimeException.
     */
    private String postWithCertificateToken(final String url, final String contentType, final String data,
                                            final String formDigestValue, final boolean isXHttpMerge) {
        Map<String, String> headers = formDigestValue == null ? null : Collections.singletonMap("X-RequestDigest", formDigestValue);
        return sharePointOnlineHelper.postJsonMaskedByRuntimeException("Bearer " + getCertificateAccessToken(), url, contentType,
                headers, data, isXHttpMerge);
    }

    private ClientCredentialProvider createCertificateClientCredentialProvider(final ExchangeGraphHostInfo graphHostInfo,
                                                                               final String domain) {
        return new ClientCredentialProvider(
                graphHostInfo.getClientId(),
                Collections.singletonList(String.format(SHAREPOINT_SCOPE, domain)),
                null,
                graphHostInfo.getCertificate(),
                graphHostInfo.getTenantId(),
                null);
    }
}
