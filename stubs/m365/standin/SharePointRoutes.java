/*
 * Part of the Microsoft 365 stand-in (see StandIn): the SharePoint routes the library calls on the
 * tenant's hosts, answered from tenant.json and what calls change in memory (sign-in cookies, form
 * digests, site collection admins, stored files).
 */
package standin;

import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers the SharePoint REST, sign-in and admin client.svc calls from tenant.json and from
 * in-memory maps of sessions, form digests, site collection admins and uploaded files, all of
 * which are lost when the JVM stops. Each request goes through dispatch, which handles sign-in,
 * identifies the caller by bearer token or cookies, issues digests and applies SetSiteAdmin on the
 * admin host. For other paths it picks the site with the longest matching webUrl and passes the
 * remaining path to siteRoute.
 */
class SharePointRoutes {
    private static final String APP_WITH_FULL_CONTROL = "#app";
    private static final String USER_LOGIN_PREFIX = "i:0#.f|membership|";
    private static final Pattern ROLE_ASSIGNMENT =
            Pattern.compile("/_api/web/RoleAssignments/GetByPrincipalId\\((\\d+)\\)/(RoleDefinitionBindings|Member)");
    private static final Pattern SITE_GROUP_USERS = Pattern.compile("/_api/web/SiteGroups/GetById\\((\\d+)\\)/Users");
    private static final Pattern ADD_FILE =
            Pattern.compile("/_api/web/GetFolderByServerRelativeUrl\\('(.*)'\\)/Files/add\\(url='(.*)',overwrite=true\\)");
    private static final Pattern FILE = Pattern.compile("/_api/web/GetFileByServerRelativeUrl\\('(.*)'\\)(/\\$value)?");

    private final StandIn standIn;
    /** rtFa cookie value to {FedAuth cookie value, user principal name}. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final Set<String> formDigests = ConcurrentHashMap.newKeySet();
    /** Site collection root id to the login names of its admins. */
    private final Map<String, Set<String>> siteAdmins = new HashMap<>();
    /** host + server-relative path to {content type, body}. */
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    SharePointRoutes(StandIn standIn) {
        this.standIn = standIn;
        for (JSONObject site : standIn.all("sites")) {
            if (site.has("siteCollectionAdmins")) {
                Set<String> admins = new HashSet<>();
                site.getJSONArray("siteCollectionAdmins").forEach(admin -> admins.add(((String) admin).toLowerCase()));
                siteAdmins.put(site.getString("id"), admins);
            }
        }
    }

    private static MockResponse error(int status, String code, String message) {
        return StandIn.json(status, new JSONObject().put("error", new JSONObject().put("code", code)
                .put("message", new JSONObject().put("lang", "en-US").put("value", message))));
    }

    private static MockResponse verbose(Object d) {
        return StandIn.json(200, new JSONObject().put("d", d));
    }

    private static JSONObject deferred(String uri) {
        return new JSONObject().put("__deferred", new JSONObject().put("uri", uri));
    }

    MockResponse dispatch(RecordedRequest request, HttpUrl url, String host) throws Exception {
        String path = "/" + String.join("/", url.pathSegments());
        String method = "DELETE".equals(request.getHeader("X-HTTP-Method")) ? "DELETE" : request.getMethod();
        if (method.equals("POST") && path.equalsIgnoreCase("/_forms/default.aspx")) {
            return signIn(request, host);
        }
        String caller = caller(request);
        if (caller == null) {
            return error(401, "-2147024891, System.UnauthorizedAccessException", "Access denied: not signed in (401).");
        }
        if (method.equals("POST") && path.endsWith("/_api/ContextInfo")) {
            String digest = "0x" + standIn.randomText() + "," + new java.util.Date();
            // Digests are kept forever here and the reported 1800-second timeout is never
            // enforced, whereas SharePoint refuses an expired digest.
            formDigests.add(digest);
            return verbose(new JSONObject().put("GetContextWebInformation", new JSONObject()
                    .put("FormDigestValue", digest).put("FormDigestTimeoutSeconds", 1800)));
        }
        if (method.equals("POST") && path.equals("/_vti_bin/client.svc/ProcessQuery") && host.endsWith("-admin.sharepoint.com")) {
            JSONObject user = standIn.find("users", "userPrincipalName", caller);
            if ((user == null || !user.optBoolean("sharePointAdmin")) && !caller.equals(APP_WITH_FULL_CONTROL)
                    || !formDigests.contains(String.valueOf(request.getHeader("X-RequestDigest")))) {
                return error(403, "-2147024891, System.UnauthorizedAccessException", "Access denied.");
            }
            return processQuery(request.getBody().readUtf8());
        }
        String fullUrl = "https://" + host + path;
        String lowerCaseUrl = fullUrl.toLowerCase();
        JSONObject site = null;
        for (JSONObject candidate : standIn.all("sites")) {
            String webUrl = candidate.getString("webUrl");
            if (lowerCaseUrl.startsWith(webUrl.toLowerCase() + "/")
                    && (site == null || webUrl.length() > site.getString("webUrl").length())) {
                site = candidate;
            }
        }
        if (site == null) {
            return error(404, "-2147024894, System.IO.FileNotFoundException", "Site not found.");
        }
        // Only site collection admins and apps with Sites.FullControl.All get past this check.
        // SharePoint itself also admits users with lesser permission levels such as Read or
        // Contribute, which this check refuses.
        if (!caller.equals(APP_WITH_FULL_CONTROL) && !admins(site).contains(caller.toLowerCase())) {
            return error(403, "-2147024891, System.UnauthorizedAccessException",
                    "Access denied. You do not have permission to perform this action or access this resource.");
        }
        return siteRoute(request, method, site, fullUrl.substring(site.getString("webUrl").length()), host);
    }

    /**
     * The signed-in user principal name, APP_WITH_FULL_CONTROL for an app token with
     * Sites.FullControl.All, an empty name for another app, or null when not signed in.
     */
    private String caller(RecordedRequest request) {
        // A token for one of the tenant's SharePoint hosts is taken on all of them.
        DecodedJWT token = null;
        for (String sharePointHost : standIn.sharePointHosts) {
            token = token != null ? token : standIn.bearer(request, "https://" + sharePointHost);
        }
        if (token != null) {
            if (!token.getClaim("upn").isNull()) {
                return token.getClaim("upn").asString();
            }
            List<String> roles = token.getClaim("roles").asList(String.class);
            return roles != null && roles.contains("Sites.FullControl.All") ? APP_WITH_FULL_CONTROL : "";
        }
        Map<String, String> cookies = new HashMap<>();
        for (String cookie : String.valueOf(request.getHeader("Cookie")).split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2) {
                cookies.put(pair[0], pair[1]);
            }
        }
        String[] session = sessions.get(String.valueOf(cookies.get("rtFa")));
        return session != null && session[0].equals(cookies.get("FedAuth")) ? session[1] : null;
    }

    private MockResponse signIn(RecordedRequest request, String host) {
        DecodedJWT token = standIn.verify(request.getBody().readUtf8().trim(), "https://" + host);
        if (token == null || token.getClaim("upn").isNull()) {
            return error(403, "-2147024891, System.UnauthorizedAccessException", "Invalid sign-in token.");
        }
        String rtFa = standIn.randomText();
        String fedAuth = standIn.randomText();
        // Sessions are never expired or removed, unlike SharePoint's sign-in cookies.
        sessions.put(rtFa, new String[]{fedAuth, token.getClaim("upn").asString()});
        return new MockResponse().addHeader("Set-Cookie", "rtFa=" + rtFa + "; domain=sharepoint.com; path=/; secure; HttpOnly")
                .addHeader("Set-Cookie", "FedAuth=" + fedAuth + "; path=/; secure; HttpOnly");
    }

    private JSONObject collectionRoot(JSONObject site) {
        while (site.has("parent")) {
            site = standIn.find("sites", "id", site.getString("parent"));
        }
        return site;
    }

    private Set<String> admins(JSONObject site) {
        synchronized (siteAdmins) {
            return new HashSet<>(siteAdmins.getOrDefault(collectionRoot(site).getString("id"), new HashSet<>()));
        }
    }

    /**
     * Reads the SetSiteAdmin method of a client.svc request: (site URL, login name, is admin).
     */
    private MockResponse processQuery(String body) throws Exception {
        NodeList methods = StandIn.parseXml(body).getElementsByTagNameNS("*", "Method");
        JSONObject info = new JSONObject().put("SchemaVersion", "15.0.0.0").put("LibraryVersion", "16.0.0.0")
                .put("ErrorInfo", JSONObject.NULL).put("TraceCorrelationId", java.util.UUID.randomUUID().toString());
        for (int i = 0; i < methods.getLength(); i++) {
            Element method = (Element) methods.item(i);
            // Every method other than SetSiteAdmin is skipped, yet the answer still reports a null
            // ErrorInfo as if it had run, where SharePoint would execute those methods.
            if (!method.getAttribute("Name").equals("SetSiteAdmin")) {
                continue;
            }
            NodeList parameters = method.getElementsByTagNameNS("*", "Parameter");
            String webUrl = parameters.item(0).getTextContent().trim().replaceFirst("/$", "");
            String login = parameters.item(1).getTextContent().trim().toLowerCase().replace(USER_LOGIN_PREFIX, "");
            boolean makeAdmin = Boolean.parseBoolean(parameters.item(2).getTextContent().trim());
            JSONObject site = standIn.find("sites", "webUrl", webUrl);
            if (site == null || site.has("parent")) {
                info.put("ErrorInfo", new JSONObject().put("ErrorMessage", "Cannot get site " + webUrl + ".")
                        .put("ErrorValue", JSONObject.NULL).put("ErrorCode", -2147024809)
                        .put("ErrorTypeName", "System.ArgumentException"));
                break;
            }
            synchronized (siteAdmins) {
                Set<String> admins = siteAdmins.computeIfAbsent(site.getString("id"), id -> new HashSet<>());
                if (makeAdmin) {
                    admins.add(login);
                } else {
                    admins.remove(login);
                }
            }
        }
        return StandIn.json(200, new JSONArray().put(info));
    }

    private MockResponse siteRoute(RecordedRequest request, String method, JSONObject site, String rest, String host) {
        String webUrl = site.getString("webUrl");
        JSONObject effective = site;
        while (!effective.getBoolean("hasUniqueRoleAssignments") && effective.has("parent")) {
            effective = standIn.find("sites", "id", effective.getString("parent"));
        }
        JSONArray assignments = effective.optJSONArray("roleAssignments");
        Matcher matcher;
        if (method.equals("GET") && rest.equals("/_api/web")) {
            return verbose(new JSONObject().put("HasUniqueRoleAssignments", site.getBoolean("hasUniqueRoleAssignments"))
                    .put("Title", site.getString("displayName")).put("Url", webUrl));
        } else if (method.equals("GET") && rest.equals("/_api/web/RoleAssignments")) {
            JSONArray results = new JSONArray();
            for (Object item : assignments) {
                String base = webUrl + "/_api/web/RoleAssignments/GetByPrincipalId(" + ((JSONObject) item).getInt("principalId") + ")/";
                results.put(new JSONObject().put("PrincipalId", ((JSONObject) item).getInt("principalId"))
                        .put("Member", deferred(base + "Member")).put("RoleDefinitionBindings", deferred(base + "RoleDefinitionBindings")));
            }
            return verbose(new JSONObject().put("results", results));
        } else if (method.equals("GET") && (matcher = ROLE_ASSIGNMENT.matcher(rest)).matches()) {
            JSONObject assignment = principal(assignments, Integer.parseInt(matcher.group(1)));
            if (assignment == null) {
                return error(404, "-2146232832, Microsoft.SharePoint.SPException", "Can not find the principal with id.");
            }
            if (matcher.group(2).equals("Member")) {
                return verbose(member(assignment.getJSONObject("member"), assignment.getInt("principalId"), webUrl));
            }
            int kind = assignment.getInt("roleTypeKind");
            String[] names = {"None", "Guest", "Read", "Contribute", "Design", "Full Control", "Edit"};
            // Each assignment reports exactly one role definition binding, named from this fixed
            // table by roleTypeKind, whereas SharePoint can return several bindings for one
            // principal.
            return verbose(new JSONObject().put("results", new JSONArray().put(new JSONObject()
                    .put("RoleTypeKind", kind).put("Name", names[kind]))));
        } else if (method.equals("GET") && (matcher = SITE_GROUP_USERS.matcher(rest)).matches()) {
            JSONObject assignment = principal(assignments, Integer.parseInt(matcher.group(1)));
            if (assignment == null || !assignment.getJSONObject("member").has("users")) {
                return error(404, "-2146232832, Microsoft.SharePoint.SPException", "Group cannot be found.");
            }
            JSONArray users = new JSONArray();
            JSONArray members = assignment.getJSONObject("member").getJSONArray("users");
            for (int i = 0; i < members.length(); i++) {
                // Group users get Ids 100, 101 and so on by their position in the list, not the
                // site's own user ids.
                users.put(member(members.getJSONObject(i), 100 + i, webUrl));
            }
            return verbose(new JSONObject().put("results", users));
        } else if (method.equals("POST") && (matcher = ADD_FILE.matcher(rest)).matches()) {
            String serverRelativeUrl = matcher.group(1).replaceFirst("/$", "") + "/" + matcher.group(2);
            String contentType = request.getHeader("Content-Type");
            // Files are stored in memory under host and path only, and the folder is not checked
            // to exist, where SharePoint refuses an upload into a missing folder.
            files.put(host + serverRelativeUrl, new Object[]{contentType == null ? "application/octet-stream" : contentType,
                    request.getBody().readByteArray()});
            return verbose(new JSONObject().put("Name", matcher.group(2)).put("ServerRelativeUrl", serverRelativeUrl));
        } else if ((matcher = FILE.matcher(rest)).matches()) {
            Object[] file = files.get(host + matcher.group(1));
            if (file == null) {
                return error(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
            }
            if (method.equals("DELETE") && matcher.group(2) == null) {
                files.remove(host + matcher.group(1));
                return new MockResponse();
            }
            if (matcher.group(2) != null && (method.equals("GET") || method.equals("HEAD"))) {
                MockResponse answer = new MockResponse().setHeader("Content-Type", file[0]);
                return method.equals("HEAD") ? answer : answer.setBody(new Buffer().write((byte[]) file[1]));
            }
        }
        return error(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", "Unsupported request " + method + " " + rest);
    }

    private static JSONObject principal(JSONArray assignments, int principalId) {
        for (Object item : assignments) {
            if (((JSONObject) item).getInt("principalId") == principalId) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private JSONObject member(JSONObject member, int id, String webUrl) {
        int type = member.getInt("principalType");
        JSONObject answer = new JSONObject().put("Id", id).put("PrincipalType", type);
        if (type == 1) {
            JSONObject user = standIn.find("users", "userPrincipalName", member.getString("userPrincipalName"));
            return answer.put("LoginName", USER_LOGIN_PREFIX + member.getString("userPrincipalName"))
                    .put("Title", user.getString("displayName")).put("UserPrincipalName", member.getString("userPrincipalName"));
        } else if (type == 8) {
            return answer.put("LoginName", member.getString("title")).put("Title", member.getString("title"))
                    .put("Users", deferred(webUrl + "/_api/web/SiteGroups/GetById(" + id + ")/Users"));
        }
        return answer.put("LoginName", member.getString("loginName")).put("Title", member.getString("loginName"))
                .put("UserPrincipalName", JSONObject.NULL);
    }
}
