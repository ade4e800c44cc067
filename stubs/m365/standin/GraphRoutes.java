/*
 * Part of the Microsoft 365 stand-in (see StandIn): the graph.microsoft.com routes the library
 * calls, under /v1.0 and /beta alike, answered from tenant.json with Graph's field names.
 */
package standin;

import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

class GraphRoutes {
    private static final Pattern GUID = Pattern.compile("[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}");
    private static final Pattern GROUP_FILTER =
            Pattern.compile("(?i)(grouptypes|resourceProvisioningOptions)/any\\((\\w+):\\2 eq '([^']*)'\\)");
    /**
     * With no $top this stub returns pages of 3 items, far fewer than Graph's own default page
     * size.
     */
    private static final int PAGE_SIZE = 3;
    private static final int MAX_BATCH_REQUESTS = 20;

    private final StandIn standIn;

    GraphRoutes(StandIn standIn) {
        this.standIn = standIn;
    }

    /**
     * A Graph answer or error: the status and its JSON body.
     */
    static class Answer extends Exception {
        final int status;
        final JSONObject body;

        Answer(int status, JSONObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static Answer error(int status, String code, String message) {
        return new Answer(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }

    MockResponse dispatch(RecordedRequest request, HttpUrl url) {
        DecodedJWT token = standIn.bearer(request, StandIn.GRAPH_RESOURCE);
        if (token == null) {
            return toResponse(error(401, "InvalidAuthenticationToken", "Access token is empty, expired or not for Graph."));
        }
        List<String> path = url.pathSegments();
        List<String> roles = token.getClaim("roles").asList(String.class);
        if (path.size() > 1 && path.get(1).equals("teams") && (roles == null || !roles.contains("Team.ReadBasic.All"))) {
            return toResponse(error(403, "Forbidden", "Missing role permissions on the request: Team.ReadBasic.All."));
        }
        if (request.getMethod().equals("POST") && path.size() == 2 && path.get(1).equals("$batch")) {
            return toResponse(batch(path.get(0), new JSONObject(request.getBody().readUtf8())));
        }
        // This stub refuses every method but GET and $batch with 405, while Graph also serves
        // writes such as POST, PATCH and DELETE.
        if (!request.getMethod().equals("GET")) {
            return toResponse(error(405, "methodNotAllowed", "Only GET and $batch are served."));
        }
        return toResponse(get(url));
    }

    private static MockResponse toResponse(Answer answer) {
        return StandIn.json(answer.status, answer.body);
    }

    private Answer batch(String version, JSONObject content) {
        JSONArray requests = content.getJSONArray("requests");
        if (requests.length() > MAX_BATCH_REQUESTS) {
            return error(400, "invalidRequest", "A batch holds at most 20 requests.");
        }
        JSONArray responses = new JSONArray();
        for (Object item : requests) {
            JSONObject step = (JSONObject) item;
            String relative = step.getString("url");
            HttpUrl url = HttpUrl.parse("https://" + StandIn.GRAPH_HOST + "/" + version + (relative.startsWith("/") ? "" : "/") + relative);
            // Batch steps other than GET get 400 here, where Graph would run them.
            Answer answer = "GET".equals(step.optString("method")) && url != null ? get(url)
                    : error(400, "invalidRequest", "Only GET steps are served.");
            responses.put(new JSONObject().put("id", step.getString("id")).put("status", answer.status)
                    .put("headers", new JSONObject().put("Content-Type", "application/json")).put("body", answer.body));
        }
        return new Answer(200, new JSONObject().put("responses", responses));
    }

    private Answer get(HttpUrl url) {
        List<String> path = url.pathSegments().subList(1, url.pathSegments().size());
        try {
            if (path.isEmpty()) {
                throw error(400, "invalidRequest", "Resource not found for the segment ''.");
            }
            switch (path.get(0)) {
                case "users":
                    return users(url, path);
                case "drives":
                    return one(path, 2, drive(require(path, "drives", "id", "ownerUser")));
                case "groups":
                    return groups(url, path);
                case "sites":
                    return sites(url, path);
                case "teams":
                    return teams(url, path);
                default:
                    throw error(400, "invalidRequest", "Resource not found for the segment '" + path.get(0) + "'.");
            }
        } catch (Answer answer) {
            return answer;
        }
    }

    private Answer users(HttpUrl url, List<String> path) throws Answer {
        if (path.size() == 1) {
            return page(url, standIn.all("users").stream().map(this::user).collect(Collectors.toList()));
        }
        JSONObject user = require(path, "users", "id", "userPrincipalName");
        String id = user.getString("id");
        String rest = String.join("/", path.subList(2, path.size()));
        switch (rest) {
            case "":
                return new Answer(200, user(user));
            case "drive":
                return new Answer(200, drive(found(standIn.find("drives", "ownerUser", id))));
            case "licenseDetails":
                List<JSONObject> details = new ArrayList<>();
                for (Object skuId : user.getJSONArray("assignedLicenses")) {
                    details.add(new JSONObject().put("id", skuId).put("skuId", skuId)
                            .put("skuPartNumber", standIn.tenant.getJSONObject("skus").getString((String) skuId))
                            .put("servicePlans", new JSONArray()));
                }
                return page(url, details);
            case "mailboxSettings/userPurposeV2":
                if (user.isNull("mailboxPurpose")) {
                    throw error(404, "MailboxNotEnabledForRESTAPI", "The mailbox is either inactive, soft-deleted, or is hosted on-premise.");
                }
                return new Answer(200, new JSONObject().put("value", user.getString("mailboxPurpose")));
            default:
                throw error(400, "invalidRequest", "Unsupported user segment '" + rest + "'.");
        }
    }

    private Answer groups(HttpUrl url, List<String> path) throws Answer {
        if (path.size() == 1) {
            Predicate<JSONObject> keep = group -> true;
            String filter = url.queryParameter("$filter");
            if (filter != null) {
                // Only a single any() test on groupTypes or resourceProvisioningOptions is
                // accepted. Any other filter gives 400, though Graph accepts many OData filters.
                Matcher matcher = GROUP_FILTER.matcher(filter.trim());
                if (!matcher.matches()) {
                    throw error(400, "invalidRequest", "Unsupported filter: " + filter);
                }
                String field = matcher.group(1).equalsIgnoreCase("grouptypes") ? "groupTypes" : "resourceProvisioningOptions";
                keep = group -> group.getJSONArray(field).toList().stream().anyMatch(value -> matcher.group(3).equalsIgnoreCase((String) value));
            }
            return page(url, standIn.all("groups").stream().filter(keep).map(this::group).collect(Collectors.toList()));
        }
        JSONObject group = require(path, "groups", "id", "id");
        String id = group.getString("id");
        String rest = String.join("/", path.subList(2, path.size()));
        switch (rest) {
            case "":
                return new Answer(200, group(group));
            case "drive":
                return new Answer(200, drive(found(standIn.find("drives", "ownerGroup", id))));
            case "members":
                List<JSONObject> members = new ArrayList<>();
                for (Object userId : group.getJSONArray("members")) {
                    JSONObject user = standIn.find("users", "id", (String) userId);
                    members.add(new JSONObject().put("@odata.type", "#microsoft.graph.user").put("id", userId)
                            .put("displayName", user.getString("displayName"))
                            .put("userPrincipalName", user.getString("userPrincipalName")));
                }
                return page(url, members);
            case "sites/root":
                return new Answer(200, site(found(standIn.find("sites", "group", id))));
            default:
                throw error(400, "invalidRequest", "Unsupported group segment '" + rest + "'.");
        }
    }

    private Answer sites(HttpUrl url, List<String> path) throws Answer {
        if (path.size() == 1) {
            if (url.queryParameter("@search") == null && url.queryParameter("search") == null) {
                throw error(400, "invalidRequest", "Listing sites needs a search.");
            }
            // The search term is ignored: every site whose webUrl lacks "-my." is returned,
            // whereas Graph filters by the search text.
            return page(url, standIn.all("sites").stream().filter(site -> !site.getString("webUrl").contains("-my."))
                    .map(this::site).collect(Collectors.toList()));
        }
        String key = path.get(1);
        int next = 2;
        JSONObject site;
        if (key.endsWith(":")) {
            // host:/server/relative/path, the path ending at the next segment that ends with ':'
            StringBuilder webUrl = new StringBuilder("https://").append(key, 0, key.length() - 1);
            while (next < path.size()) {
                String segment = path.get(next++);
                boolean last = segment.endsWith(":");
                webUrl.append('/').append(last ? segment.substring(0, segment.length() - 1) : segment);
                if (last) {
                    break;
                }
            }
            site = found(standIn.find("sites", "webUrl", webUrl.toString().replaceFirst("/$", "")));
        } else {
            String[] parts = key.split(",");
            if (parts.length < 2 || parts.length > 3 || !GUID.matcher(parts[1]).matches()
                    || (parts.length == 3 && !GUID.matcher(parts[2]).matches())) {
                throw error(400, "invalidRequest", "Invalid hostname for this tenancy or invalid site id: " + key);
            }
            site = parts.length == 3 ? found(standIn.find("sites", "id", key))
                    : found(standIn.all("sites").stream().filter(s -> !s.has("parent")
                    && s.getString("id").startsWith(key + ",")).findFirst().orElse(null));
        }
        String id = site.getString("id");
        String rest = String.join("/", path.subList(next, path.size()));
        switch (rest) {
            case "":
                return new Answer(200, site(site));
            case "sites":
                return page(url, standIn.all("sites").stream().filter(s -> id.equals(s.optString("parent")))
                        .map(this::site).collect(Collectors.toList()));
            case "drive":
                return new Answer(200, drive(found(standIn.find("drives", "site", id))));
            case "drives":
                return page(url, standIn.all("drives").stream().filter(d -> id.equals(d.getString("site")))
                        .map(this::drive).collect(Collectors.toList()));
            default:
                throw error(400, "invalidRequest", "Unsupported site segment '" + rest + "'.");
        }
    }

    private Answer teams(HttpUrl url, List<String> path) throws Answer {
        JSONObject group = require(path, "groups", "id", "id");
        if (!group.has("team")) {
            throw error(404, "NotFound", "No team found with Group Id " + group.getString("id"));
        }
        JSONObject team = group.getJSONObject("team");
        String rest = String.join("/", path.subList(2, path.size()));
        switch (rest) {
            case "":
                // description repeats displayName and isArchived is always false, unlike Graph,
                // which returns the team's own description and archive state.
                return new Answer(200, new JSONObject().put("id", group.getString("id"))
                        .put("displayName", group.getString("displayName")).put("description", group.getString("displayName"))
                        .put("isArchived", false).put("webUrl", "https://teams.microsoft.com/l/team/" + group.getString("id")));
            case "members":
                List<JSONObject> members = new ArrayList<>();
                for (Object item : team.getJSONArray("members")) {
                    JSONObject member = (JSONObject) item;
                    JSONObject user = standIn.find("users", "id", member.getString("userId"));
                    members.add(new JSONObject().put("@odata.type", "#microsoft.graph.aadUserConversationMember")
                            .put("id", member.getString("id")).put("roles", member.getJSONArray("roles"))
                            .put("displayName", user.getString("displayName")).put("userId", user.getString("id"))
                            .put("email", user.opt("mail")));
                }
                return page(url, members);
            case "channels":
                return page(url, team.getJSONArray("channels").toList().stream()
                        .map(channel -> new JSONObject((java.util.Map<?, ?>) channel).put("membershipType", "standard"))
                        .collect(Collectors.toList()));
            default:
                throw error(400, "invalidRequest", "Unsupported team segment '" + rest + "'.");
        }
    }

    /**
     * The item that path.get(1) names: a GUID matched against idKey, or a value with '@' against
     * nameKey (the user principal name); 400 for anything else, 404 when unknown.
     */
    private JSONObject require(List<String> path, String collection, String idKey, String nameKey) throws Answer {
        String key = path.get(1);
        if (GUID.matcher(key).matches()) {
            JSONObject item = standIn.find(collection, idKey, key);
            return found(item != null || idKey.equals(nameKey) ? item : standIn.find(collection, nameKey, key));
        }
        if (key.contains("@") && nameKey.equals("userPrincipalName")) {
            return found(standIn.find(collection, nameKey, key));
        }
        throw error(400, "invalidRequest", "Invalid object identifier '" + key + "'.");
    }

    private static JSONObject found(JSONObject item) throws Answer {
        if (item == null) {
            throw error(404, "itemNotFound", "The resource could not be found.");
        }
        return item;
    }

    private static Answer one(List<String> path, int size, JSONObject item) throws Answer {
        if (path.size() != size) {
            throw error(400, "invalidRequest", "Unsupported segment '" + path.get(size) + "'.");
        }
        return new Answer(200, item);
    }

    /**
     * One page of the collection: `$top` or `top` items (3 by default) from `$skiptoken` on, with an
     * absolute next link while more remain.
     */
    private static Answer page(HttpUrl url, List<JSONObject> items) {
        String top = url.queryParameter("$top") != null ? url.queryParameter("$top") : url.queryParameter("top");
        int size = top == null ? PAGE_SIZE : Integer.parseInt(top);
        String skipToken = url.queryParameter("$skiptoken");
        int skip = skipToken == null ? 0 : Integer.parseInt(skipToken);
        JSONObject page = new JSONObject().put("value", new JSONArray(items.subList(Math.min(skip, items.size()),
                Math.min(skip + size, items.size()))));
        if (skip + size < items.size()) {
            page.put("@odata.nextLink", url.newBuilder().setQueryParameter("$skiptoken", String.valueOf(skip + size)).build().toString());
        }
        return new Answer(200, page);
    }

    private JSONObject user(JSONObject user) {
        JSONArray licenses = new JSONArray();
        for (Object skuId : user.getJSONArray("assignedLicenses")) {
            licenses.put(new JSONObject().put("skuId", skuId).put("disabledPlans", new JSONArray()));
        }
        return new JSONObject().put("id", user.getString("id")).put("userPrincipalName", user.getString("userPrincipalName"))
                .put("displayName", user.getString("displayName")).put("mail", user.get("mail"))
                .put("userType", user.getString("userType")).put("assignedLicenses", licenses)
                .put("businessPhones", new JSONArray());
    }

    private JSONObject group(JSONObject group) {
        boolean unified = group.getJSONArray("groupTypes").toList().contains("Unified");
        return new JSONObject().put("id", group.getString("id")).put("displayName", group.getString("displayName"))
                .put("description", group.getString("displayName")).put("mail", group.get("mail"))
                .put("mailEnabled", unified).put("securityEnabled", !unified)
                .put("mailNickname", group.getString("displayName").replace(" ", ""))
                .put("groupTypes", group.getJSONArray("groupTypes"))
                .put("resourceProvisioningOptions", group.getJSONArray("resourceProvisioningOptions"));
    }

    private JSONObject site(JSONObject site) {
        JSONObject answer = new JSONObject().put("id", site.getString("id")).put("name", site.getString("name"))
                .put("displayName", site.getString("displayName")).put("webUrl", site.getString("webUrl"))
                .put("siteCollection", new JSONObject().put("hostname", site.getString("id").split(",")[0]));
        return site.has("parent") ? answer.put("parentReference", new JSONObject().put("siteId", site.getString("parent")))
                : answer.put("root", new JSONObject());
    }

    private JSONObject drive(JSONObject drive) {
        JSONObject owner = drive.has("ownerUser")
                ? new JSONObject().put("user", identity(standIn.find("users", "id", drive.getString("ownerUser"))))
                : new JSONObject().put("group", identity(standIn.find("groups", "id", drive.getString("ownerGroup"))));
        return new JSONObject().put("id", drive.getString("id")).put("name", drive.getString("name"))
                .put("driveType", drive.getString("driveType")).put("webUrl", drive.getString("webUrl")).put("owner", owner)
                .put("quota", new JSONObject().put("total", 1099511627776L).put("used", 0).put("state", "normal"));
    }

    private static JSONObject identity(JSONObject item) {
        return new JSONObject().put("id", item.getString("id")).put("displayName", item.getString("displayName"));
    }
}
