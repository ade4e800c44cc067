/*
 * Wraps Graph API calls for one tenant behind a single credential provider. It checks which
 * application roles the current token carries, lists and looks up users, groups, drives, sites and
 * teams, and works out which users of a site or team count as licensed members. Two Graph clients
 * share the provider: one uses the production root, the other the beta root. Only the beta client
 * serves mailbox-purpose lookups, the JSON batch call and the team-provisioned group filter. The
 * member-counting methods fill a mailboxTypeMap that the caller owns, so reusing one map across
 * calls avoids repeat lookups.
 */
package com.company.product.libs.office365.services.graph.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.exception.NotConsentedClientIdException;
import com.company.product.libs.office365.services.graph.exception.OAuth2ClientCredentialInvalidException;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetGroupsResponse;
import com.company.product.libs.office365.services.graph.model.response.GetOneDrivesResponse;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.model.response.GetUsersResponse;
import com.company.product.libs.office365.services.graph.utils.ExchangeUtils;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.auth.confidentialClient.ClientCredentialProvider;
import com.microsoft.graph.content.MSBatchRequestContent;
import com.microsoft.graph.content.MSBatchRequestStep;
import com.microsoft.graph.content.MSBatchResponseContent;
import com.microsoft.graph.core.IConnectionConfig;
import com.microsoft.graph.http.GraphError;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.httpcore.AuthenticationHandler;
import com.microsoft.graph.httpcore.ICoreAuthenticationProvider;
import com.microsoft.graph.httpcore.RedirectHandler;
import com.microsoft.graph.httpcore.RetryHandler;
import com.microsoft.graph.httpcore.TelemetryHandler;
import com.microsoft.graph.models.extensions.Channel;
import com.microsoft.graph.models.extensions.ConversationMember;
import com.microsoft.graph.models.extensions.DirectoryObject;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.models.extensions.Group;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.LicenseDetails;
import com.microsoft.graph.models.extensions.Site;
import com.microsoft.graph.models.extensions.Team;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IChannelCollectionPage;
import com.microsoft.graph.requests.extensions.IChannelCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IConversationMemberCollectionPage;
import com.microsoft.graph.requests.extensions.IConversationMemberCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesRequestBuilder;
import com.microsoft.graph.requests.extensions.IGroupCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.ILicenseDetailsCollectionPage;
import com.microsoft.graph.requests.extensions.ILicenseDetailsCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.ISiteCollectionPage;
import com.microsoft.graph.requests.extensions.ISiteCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserCollectionPage;
import com.microsoft.graph.requests.extensions.IUserCollectionRequestBuilder;
import com.microsoft.graph.serializer.ISerializer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * All fields are final and set in the constructor. The per-domain SharePointOnlineService map and
 * the mailbox-type cache belong to the caller: collectMembersOfSite changes both in place, and
 * getMembersOfTeam changes the cache. close shuts down both Graph clients.
 */
public class ExchangeGraphService implements AutoCloseable {
  /**
   * The single scope requests every application permission already granted to the client, not a
   * named list, so the roles that hasPermissions reads reflect the whole grant.
   */
  private static final List<String> SCOPES = Collections.singletonList("https://graph.microsoft.com/.default");
  /**
   * Both Graph clients use this read limit of one minute; callBatchApi sets its own 30-second
   * limits on a separate HTTP client.
   */
  private static final int READ_TIMEOUT_MS = 60_000;
  private static final int CONNECT_TIMEOUT_MS = 60_000;
  /**
   * Compared case-insensitively with User.userType; only users of this type are counted as
   * licensed.
   */
  private static final String MEMBER_USER_TYPE = "Member";
  /**
   * Compared case-insensitively with the unquoted purpose value from getMailboxType or
   * getMailboxTypeMap; only mailboxes that report this purpose are counted.
   */
  private static final String USER_MAILBOX_TYPE = "user";
  /**
   * Matched as a substring of the token endpoint's error_description, so that this case raises
   * NotConsentedClientIdException instead of the generic invalid-credential exception.
   */
  private static final String ERROR_NOT_CONSENTED_CLIENT_ID = "AADSTS65001";

  private final LoggerInfo loggerInfo;
  private final ClientCredentialProvider clientCredentialProvider;
  private final IGraphServiceClient graphClient;
  private final IGraphServiceClient betaGraphClient;
  /**
   * $select list for every user request. It must keep id, mail, userType and assignedLicenses,
   * because isValidUser, shouldCountLicense and the fallback filter in collectMembersOfSite read
   * them and would see null without them.
   */
  private final String userSelectInfo = String.join(",", "businessPhones", "displayName", "givenName", "jobTitle",
          "mail", "mobilePhone", "officeLocation", "preferredLanguage", "surname", "userPrincipalName", "id",
          "assignedLicenses", "userType");
  /**
   * $select list for drive requests; getPersonalSites reads webUrl from drives fetched with it.
   */
  private final String oneDriveSelectInfo = String.join(",", "id", "name", "description", "driveType", "owner",
          "quota", "webUrl");
  /**
   * $select list for site requests. collectSiteInfo and getRootSite read root, the domain helpers
   * parse id, and member collection and role assignment work from webUrl.
   */
  private final String sharePointSelectInfo = String.join(",", "id", "name", "displayName", "root", "sharepointIds",
          "drive", "webUrl");
  /**
   * $select list for group requests; getTeams relies on the id it returns.
   */
  private final String groupSelectInfo = String.join(",", "id", "displayName", "description", "mail", "mailEnabled",
          "mailNickname", "members", "memberOf", "resourceProvisioningOptions");
  private final String teamSelectInfo = String.join(",", "id", "displayName", "description", "isArchived", "webUrl");

  /**
   * Both clients are built the same way, with the shared provider and a logger built from the same
   * settings. Each then has its service root replaced and its connect and read timeouts set. A new
   * client added here would need all three steps.
   */
  public ExchangeGraphService(ExchangeGraphHostInfo graphHostInfo, LoggerInfo loggerInfo) {
    this.loggerInfo = loggerInfo;
    // The final argument to the provider is passed as null; secret and certificate both come from
    // graphHostInfo.
    clientCredentialProvider = new ClientCredentialProvider(graphHostInfo.getClientId(), SCOPES,
            graphHostInfo.getClientSecret(), graphHostInfo.getCertificate(), graphHostInfo.getTenantId(), null);
    graphClient = GraphServiceClient.builder().authenticationProvider(clientCredentialProvider)
            .logger(new DefaultLogger(loggerInfo.getLogger(), loggerInfo.getDumpLogger(), loggerInfo.getExceptionLogger(), loggerInfo.getLoggerLevel()))
            .buildClient();
    graphClient.setServiceRoot(Office365LibraryConstants.PRODUCTION_GRAPH_ENDPOINT);
    IConnectionConfig connectionConfig = graphClient.getHttpProvider().getConnectionConfig();
    connectionConfig.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connectionConfig.setReadTimeout(READ_TIMEOUT_MS);
    betaGraphClient = GraphServiceClient.builder().authenticationProvider(clientCredentialProvider)
            .logger(new DefaultLogger(loggerInfo.getLogger(), loggerInfo.getDumpLogger(), loggerInfo.getExceptionLogger(), loggerInfo.getLoggerLevel()))
            .buildClient();
    betaGraphClient.setServiceRoot(Office365LibraryConstants.BETA_GRAPH_ENDPOINT);
    IConnectionConfig betaConnectionConfig = betaGraphClient.getHttpProvider().getConnectionConfig();
    betaConnectionConfig.setConnectTimeout(CONNECT_TIMEOUT_MS);
    betaConnectionConfig.setReadTimeout(READ_TIMEOUT_MS);
  }

  /**
   * Each has*Permissions method takes a token from the provider and checks its roles against one
   * constant list; a null token yields false.
   */
  public boolean hasUserMailboxPermissions() {
    String accessToken = clientCredentialProvider.getAccessToken();
    return hasPermissions(accessToken, Office365LibraryConstants.USER_MAILBOX_PERMISSIONS);
  }

  public boolean hasGroupMailboxPermissions() {
    String accessToken = clientCredentialProvider.getAccessToken();
    return hasPermissions(accessToken, Office365LibraryConstants.GROUP_MAILBOX_PERMISSIONS);
  }

  public boolean hasOneDrivePermissions() {
    String accessToken = clientCredentialProvider.getAccessToken();
    return hasPermissions(accessToken, Office365LibraryConstants.ONE_DRIVE_PERMISSIONS);
  }

  public boolean hasSharePointPermissions() {
    String accessToken = clientCredentialProvider.getAccessToken();
    return hasPermissions(accessToken, Office365LibraryConstants.SHARE_POINT_PERMISSIONS);
  }

  public boolean hasTeamPermissions() {
    String accessToken = clientCredentialProvider.getAccessToken();
    return hasPermissions(accessToken, Office365LibraryConstants.TEAM_PERMISSIONS);
  }

  /**
   * Follows nextPage links until none is left, so every user in the tenant is held in memory
   * before isValidUser drops and logs the unusable entries. An error on any page discards the
   * partial list and surfaces as ExchangeGraphServiceException.
   */
  public GetUsersResponse getUsers() throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      IUserCollectionPage iUserCollectionPage = graphClient.users().buildRequest().select(userSelectInfo).get();
      List<User> users = new ArrayList<>(iUserCollectionPage.getCurrentPage());
      while (iUserCollectionPage.getNextPage() != null) {
        iUserCollectionPage = iUserCollectionPage.getNextPage().buildRequest().get();
        users.addAll(iUserCollectionPage.getCurrentPage());
      }
      users = users.stream().filter(this::isValidUser).collect(Collectors.toList());
      return new GetUsersResponse(users);
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  public User getUserById(String userId) throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      return graphClient.users(userId).buildRequest().select(userSelectInfo).get();
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  /**
   * Returns null both for a missing user and for any other failure, after logging the stack trace.
   * shouldCountLicense treats that null as not countable, because isValidUser rejects null.
   */
  public User getUserByIdNoException(String userId) {
    try {
      return getUserById(userId);
    } catch (Throwable t) {
      logException(t);
    }
    return null;
  }

  public Group getGroupById(String groupId) throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      return graphClient.groups(groupId).buildRequest().select(groupSelectInfo).get();
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  /**
   * Only a 404 root cause counts as absent. Any other failure, such as a timeout or throttling,
   * reports true, and a null user reports false.
   */
  public boolean isUserMailboxExist(String userId) {
    try {
      User user = getUserById(userId);
      return user != null;
    } catch (Throwable t) {
      return !isNotFoundException(t);
    }
  }

  public boolean isGroupMailboxExist(String groupId) {
    try {
      Group group = getGroupById(groupId);
      return group != null;
    } catch (Throwable t) {
      return !isNotFoundException(t);
    }
  }

  /**
   * A user counts only if isValidUser passes, userType is Member, the license list is non-empty,
   * and ExchangeUtils.shouldIgnoreLicenceCounting does not exclude the user. Callers apply the
   * mailbox-purpose check separately.
   */
  private boolean shouldCountLicense(User user) {
    try {
      return isValidUser(user) &&
              MEMBER_USER_TYPE.equalsIgnoreCase(user.userType) &&
                      user.assignedLicenses != null && !user.assignedLicenses.isEmpty() &&
                      !ExchangeUtils.shouldIgnoreLicenceCounting(user);
    } catch (Throwable t) {
      return !isNotFoundException(t);
    }
  }

  /**
   * First confirms the user, then requests the drive addressed by the same id through drives(...).
   * A 404 from either step yields false; any other failure yields true.
   */
  public boolean isUserOneDriveExist(String userId) {
    try {
      User user = getUserById(userId);
      if (user == null) {
        return false;
      }
      Drive drive = graphClient.drives(userId).buildRequest().select(oneDriveSelectInfo).get();
      return drive != null;
    } catch (Throwable t) {
      return !isNotFoundException(t);
    }
  }

  /**
   * Same pattern as the user check, but reads the group's own drive through groups(id).drive().
   */
  public boolean isGroupOneDriveExist(String groupId) {
    try {
      Group group = getGroupById(groupId);
      if (group == null) {
        return false;
      }
      Drive drive = graphClient.groups(groupId).drive().buildRequest().select(oneDriveSelectInfo).get();
      return drive != null;
    } catch (Throwable t) {
      return !isNotFoundException(t);
    }
  }

  public boolean isSharePointSiteExist(String id) {
    try {
      Site site = getSharePointById(id);
      return site != null;
    } catch (Throwable t) {
      return !isNotFoundException(t);
    }
  }

  /**
   * Unlike the other existence checks, a 403 also yields false, so a team the app may not read is
   * reported as absent.
   */
  public boolean isTeamExist(String guid) {
    try {
      assertNotEmptyClient();
      Team team = graphClient.teams(guid).buildRequest().select(teamSelectInfo).get();
      return team != null;
    } catch (Throwable t) {
      return !isNotFoundException(t) && !isForbiddenException(t);
    }
  }

  /**
   * Reads the beta userPurposeV2 resource and strips the double quotes that JsonElement.toString
   * puts around a string. For example, the JSON value "user" becomes user. Any failure is logged
   * and returns null; a cached null never matches USER_MAILBOX_TYPE.
   */
  public String getMailboxType(String userId) {
    try {
      assertNotEmptyBetaClient();
      final String buildUrl = "/users/" + userId + "/mailboxSettings/userPurposeV2";
      JsonObject userPurpose = betaGraphClient.customRequest(buildUrl).buildRequest().get();
      return userPurpose.get("value").toString().replace("\"", "");
    } catch (Throwable t) {
      logException(t);
      return null;
    }
  }

  /**
   * Fetches mailbox purposes for many ids through the beta batch endpoint, in groups of at most 20
   * steps. Steps accumulate in one list, and startPosition marks where the next unsent group
   * begins. An empty id list sends nothing and returns an empty map.
   */
  public Map<String, String> getMailboxTypeMap(List<String> mailboxIds) throws ExchangeGraphServiceException, IOException {
    assertNotEmptyBetaClient();
    Map<String, String> mailboxTypeMap = new HashMap<>();
    final List<MSBatchRequestStep> batchSteps = new ArrayList<>();
    int startPosition = 0;
    for (int i = 0; i < mailboxIds.size(); i++) {
      final String mailboxId = mailboxIds.get(i);
      final String buildUrl = "/users/" + mailboxId + "/mailboxSettings/userPurposeV2";
      Request userRequest = new Request.Builder()
              .url(betaGraphClient.customRequest(buildUrl).getRequestUrl())
              .build();
      // The step id is the mailbox id itself, so getResponseById(userId) below finds the matching
      // answer in the batch response.
      batchSteps.add(new MSBatchRequestStep(mailboxId, userRequest, null));

      // For example, 45 ids send at sizes 20, 40 and 45, covering steps [0,20), [20,40) and
      // [40,45). The size check catches a final group shorter than 20.
      if (batchSteps.size() % 20 == 0 || batchSteps.size() == mailboxIds.size()) {
        MSBatchResponseContent batchResponseContent = callBatchApi(batchSteps.subList(startPosition, batchSteps.size()));
        ISerializer graphSerializer = betaGraphClient.getSerializer();
        // Slicing mailboxIds with the batchSteps indexes works because exactly one step is added
        // per id, so both lists share the same positions.
        for (String userId : mailboxIds.subList(startPosition, batchSteps.size())) {
          Response response = batchResponseContent.getResponseById(userId);
          // Failed or empty responses leave no entry, so the map can be smaller than the input.
          // collectMembersOfSite compares sizes to decide whether to fetch the map again.
          if (response != null && response.isSuccessful() && response.body() != null) {
            JsonObject userPurpose = graphSerializer.deserializeObject(response.body().string(), JsonObject.class);
            mailboxTypeMap.put(userId, userPurpose.get("value").toString().replace("\"", ""));
          }
        }
        startPosition = batchSteps.size(); // set next start position for next batch
      }
    }
    return mailboxTypeMap;
  }

  /**
   * Builds a fresh OkHttp client on each call, with the beta client's authentication and Graph's
   * retry, redirect and telemetry handlers. It posts the serialized batch to the beta $batch
   * endpoint and wraps the raw response; callers read the individual bodies through
   * getResponseById.
   */
  public MSBatchResponseContent callBatchApi(List<MSBatchRequestStep> batchSteps) throws IOException,
          ExchangeGraphServiceException {
    assertNotEmptyBetaClient();
    MSBatchRequestContent batchRequestContent = new MSBatchRequestContent(batchSteps);
    // The cast throws ClassCastException if the beta client's provider does not also implement
    // ICoreAuthenticationProvider.
    ICoreAuthenticationProvider auth = (ICoreAuthenticationProvider) betaGraphClient.getAuthenticationProvider();
    // OkHttp's own redirect following is off, which leaves redirects to RedirectHandler;
    // interceptors run in the order they are added.
    OkHttpClient client = new OkHttpClient.Builder()
            .followRedirects(false)
            .addInterceptor(new AuthenticationHandler(auth))
            .addInterceptor(new RetryHandler())
            .addInterceptor(new RedirectHandler())
            .addInterceptor(new TelemetryHandler())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    String batchContent = batchRequestContent.getBatchRequestContent();
    final Request batchRequest = new Request.Builder().url(Office365LibraryConstants.BETA_GRAPH_ENDPOINT + "/$batch")
            .post(RequestBody.create(MediaType.parse("application/json"), batchContent))
            .build();
    final Response batchResponse = client.newCall(batchRequest).execute();
    return new MSBatchResponseContent(batchResponse);
  }

  /**
   * Users without a reachable drive are left out silently, because getOneDrive returns null on any
   * Exception. The result keeps input order minus those gaps.
   */
  public GetOneDrivesResponse getOneDrives(List<String> userIds) throws ExchangeGraphServiceException {
    List<Drive> drives = new ArrayList<>();
    for (String userId : userIds) {
      final Drive drive = getOneDrive(userId);
      if (drive != null) {
        drives.add(drive);
      }
    }
    return new GetOneDrivesResponse(drives);
  }

  /**
   * Only assertNotEmptyClient can throw here; every Graph failure, including a 404, returns null.
   */
  public Drive getOneDrive(String userId) throws ExchangeGraphServiceException {
    assertNotEmptyClient();
    Drive drive = null;
    try {
      drive = graphClient.users(userId).drive()
              .buildRequest()
              .select(oneDriveSelectInfo)
              .get();
    } catch (Exception ignored) {
    }
    return drive;
  }

  /**
   * Addresses the drive by passing the user id to drives(...), unlike getOneDrive, which goes
   * through users(userId).drive(); failures are wrapped rather than swallowed.
   */
  public Drive getUserOneDriveById(String userId) throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      return graphClient.drives(userId).buildRequest().select(oneDriveSelectInfo).get();
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  public Drive getGroupOneDriveById(String groupId) throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      return graphClient.groups(groupId).drive().buildRequest().select(oneDriveSelectInfo).get();
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  /**
   * The $filter keeps only groups whose groupTypes include Unified, and all pages are collected
   * before returning.
   */
  public GetGroupsResponse getGroups() throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      IGroupCollectionPage iGroupCollectionPage = graphClient.groups().buildRequest()
              .filter("grouptypes/any(c:c eq 'Unified')").select(groupSelectInfo).get();
      List<Group> groups = new ArrayList<>(iGroupCollectionPage.getCurrentPage());
      while (iGroupCollectionPage.getNextPage() != null) {
        iGroupCollectionPage = iGroupCollectionPage.getNextPage().buildRequest().get();
        groups.addAll(iGroupCollectionPage.getCurrentPage());
      }
      return new GetGroupsResponse(groups);
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  /**
   * Returns the ids of every directory object in the group's members across all pages, as a Set,
   * so duplicates collapse. An invalid-request error code or a 404 gives an empty set, which lets
   * collectMembersFromGroupIds continue past groups it cannot expand.
   */
  public Set<String> getGroupMembers(String id) throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      IDirectoryObjectCollectionWithReferencesPage membersOfGroup = graphClient.groups(id).members().buildRequest().get();
      List<DirectoryObject> listDirectory = new ArrayList<>(membersOfGroup.getCurrentPage());
      while (membersOfGroup.getNextPage() != null) {
        membersOfGroup = membersOfGroup.getNextPage().buildRequest().get();
        listDirectory.addAll(membersOfGroup.getCurrentPage());
      }
      return listDirectory.stream().map(e -> e.id).collect(Collectors.toSet());
    } catch (Throwable t) {
      if (isInvalidRequestException(t) || isNotFoundException(t)) {
        return Collections.emptySet();
      } else {
        throw new ExchangeGraphServiceException(t);
      }
    }
  }

  /**
   * Collects every page of the user's license details; any failure is wrapped.
   */
  public List<LicenseDetails> getLicenseDetail(String userId) throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      ILicenseDetailsCollectionPage iLicenseDetailsCollectionPage = graphClient.users(userId).licenseDetails().buildRequest().get();
      List<LicenseDetails> licenseDetails = new ArrayList<>(iLicenseDetailsCollectionPage.getCurrentPage());
      while (iLicenseDetailsCollectionPage.getNextPage() != null) {
        iLicenseDetailsCollectionPage = iLicenseDetailsCollectionPage.getNextPage().buildRequest().get();
        licenseDetails.addAll(iLicenseDetailsCollectionPage.getCurrentPage());
      }
      return licenseDetails;
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  public Site getSharePointById(String id) throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      return graphClient.sites(id).buildRequest().select(sharePointSelectInfo).get();
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  /**
   * Builds the tenant's site list in three steps. First, a search query returns root sites page by
   * page. Second, personal sites are derived from the drives of licensed users. Third, one
   * SharePointOnlineService is created for each distinct domain, using the given credentials. Any
   * failure, including service construction, aborts the whole call as
   * ExchangeGraphServiceException.
   */
  public GetSharePointsResponse getSharePointSites(String username, String password,
                                                   List<String> licensedUserIds, ExchangeGraphHostInfo exchangeGraphHostInfo) throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      List<Site> rootSites = new ArrayList<>();
      List<Option> requestOptions = new ArrayList<>();
      requestOptions.add(new QueryOption("@search", "contentclass:STS_Site"));
      // Requests pages of up to 500 results; later pages come from the nextPage links.
      requestOptions.add(new QueryOption("top", "500"));
      ISiteCollectionPage iSiteCollectionPage = graphClient.sites()
              .buildRequest(requestOptions)
              .select(sharePointSelectInfo).get();
      collectSiteInfo(rootSites, iSiteCollectionPage);
      while (iSiteCollectionPage.getNextPage() != null) {
        iSiteCollectionPage = iSiteCollectionPage.getNextPage().buildRequest().get();
        collectSiteInfo(rootSites, iSiteCollectionPage);
      }
      getPersonalSites(rootSites, licensedUserIds);
      final List<String> domains = collectDomainsFromSites(rootSites);
      final Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap = createDomainSharePointOnlineServiceMap(username,
              password, domains, exchangeGraphHostInfo);
      return new GetSharePointsResponse(rootSites, domainSharePointOnlineServiceMap);
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  /**
   * For each group, reads its root site as raw JSON and keeps the id without quotes. A failure for
   * one group skips that group only, so the output can be shorter than the input and no longer
   * lines up with it index by index.
   */
  public List<String> getGroupSharePointSiteIds(List<String> groupIds) throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      List<String> groupSiteIds = new ArrayList<>();
      for (final String id: groupIds) {
        try {
          final String buildUrl = "/groups/" + id + "/sites/root";
          JsonObject jsonObject = graphClient.customRequest(buildUrl).buildRequest().get();
          final String groupSiteId = jsonObject.get("id").toString().replace("\"", "");
          groupSiteIds.add(groupSiteId);
        } catch (Exception ex) {
          // ignored
          if (!isInvalidRequestException(ex)) {
          }
        }
      }
      return groupSiteIds;
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  /**
   * For each licensed user, reads the drive's webUrl, turns it into a personal-site path with
   * SharePointUtils, fetches that site and appends it if valid. Any Exception, including a null
   * drive, skips only that user.
   */
  private void getPersonalSites(List<Site> rootSites, List<String> licensedUserIds) {
    for (String id : licensedUserIds) {
      try {
        final Drive drive = graphClient.drives(id).buildRequest().select(oneDriveSelectInfo).get();
        if (drive.webUrl != null) {
          final String sitePath = SharePointUtils.extractPersonalSitePath(drive.webUrl);
          final Site rootSite = graphClient.sites(sitePath).buildRequest().select(sharePointSelectInfo).get();
          if (isValidSite(rootSite)) {
            rootSites.add(rootSite);
          }
        }
      } catch (Exception ex) {
        // ignored
        if (!isInvalidRequestException(ex)) {
        }
      }
    }
  }

  /**
   * A non-null root marks a site collection root, so subsites in a search page are dropped here.
   */
  private void collectSiteInfo(List<Site> rootSites, ISiteCollectionPage iSiteCollectionPage) {
    for (Site site : iSiteCollectionPage.getCurrentPage()) {
      if (site.root != null && isValidSite(site)) {
        rootSites.add(site);
      }
    }
  }

  /**
   * Defers to SharePointUtils.isValidSite and logs the id, name and URL of each rejected site.
   */
  private boolean isValidSite(Site site) {
    boolean valid = true;
    if (!SharePointUtils.isValidSite(site)) {
      valid = false;
      final String logMessage = "Ignored invalid site ID: " + site.id
              + ", site name: " + site.name + ", site URL: " + site.webUrl;
      logInfo(logMessage);
    }
    return valid;
  }

  /**
   * A user is valid only with a non-empty id and a non-null mail; an empty mail string still
   * passes. Rejections are logged.
   */
  private boolean isValidUser(User user) {
    if (user == null) {
      return false;
    }
    boolean valid = true;
    if (user.id == null || user.id.isEmpty() || user.mail == null) {
      valid = false;
      final String logMessage = "Ignored invalid user ID: " + user.id
              + ", user display name: " + user.displayName + ", user mail: " + user.mail;
      logInfo(logMessage);
    }
    return valid;
  }

  /**
   * Collects only the direct child sites, across all pages. Although the signature declares an
   * exception, none escapes: every failure, even assertNotEmptyClient's, is logged and gives an
   * empty list, so a failing parent looks like one without subsites.
   */
  public List<Site> getSubSitesByParentId(String parentSiteId) throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      ISiteCollectionPage iSiteCollectionPage = graphClient.sites(parentSiteId).sites().buildRequest().select(sharePointSelectInfo).get();
      List<Site> subSites = new ArrayList<>(iSiteCollectionPage.getCurrentPage());
      while (iSiteCollectionPage.getNextPage() != null) {
        iSiteCollectionPage = iSiteCollectionPage.getNextPage().buildRequest().get();
        subSites.addAll(iSiteCollectionPage.getCurrentPage());
      }
      return subSites;
    } catch (Throwable t) {
      logInfo("Failed to get subsites of the parent site ID: " + parentSiteId);
      logException(t);
      return Collections.emptyList();
    }
  }

  /**
   * Selects only parentReference and returns its siteId, or null when the site reports no parent.
   */
  public String getParentSiteId(String subSiteId) throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      Site site = graphClient.sites(subSiteId).buildRequest().select("parentReference").get();
      return site.parentReference == null ? null : site.parentReference.siteId;
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  /**
   * Decides which user ids count as licensed members of one site. A site that inherits permissions
   * reuses the parent's list. A personal site contributes only its owner. Other sites take users
   * and groups from SharePointOnlineService. If that yields nothing, the method falls back to
   * tenant-wide licensed users. Each candidate must pass shouldCountLicense and have the user
   * mailbox purpose.
   */
  public List<String> collectMembersOfSite(Site site, String username, String password, ExchangeGraphHostInfo graphHostInfo,
                                           Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap,
                                           List<String> allLicenseCountingUsers,
                                           Map<String, String> mailboxTypeMap,
                                           List<String> membersOfParentSite)
          throws ExchangeGraphServiceException, SharePointOnlineServiceException {
    final String domain = SharePointUtils.extractDomainFromSharePointSiteId(site.id);
    if (domain == null) {
      throw new SharePointOnlineServiceException("Invalid domain");
    }
    // Services are created lazily into the caller's map, so later sites on the same domain reuse
    // the same instance.
    if (!domainSharePointOnlineServiceMap.containsKey(domain)) {
      SharePointOnlineService sharePointOnlineService = new SharePointOnlineService(username, password, domain,
              loggerInfo, graphHostInfo);
      domainSharePointOnlineServiceMap.put(domain, sharePointOnlineService);
    }
    // try to get members of site
    SharePointOnlineService sharePointOnlineService = domainSharePointOnlineServiceMap.get(domain);
    // A non-null membersOfParentSite means the caller already knows the parent's members, so the
    // site's own permissions are read only if it breaks inheritance.
    if (membersOfParentSite != null) {
      boolean hasUniqueRoleAssignments = false;
      try {
        hasUniqueRoleAssignments = sharePointOnlineService.hasUniqueRoleAssignments(site.webUrl);
      } catch (Throwable t) {
        // On access denied, username is granted site collection admin on the root site and the
        // check is retried once; a second failure propagates.
        if (SharePointUtils.isAccessDeniedException(t)) {
          // get site collection admin privilege automatically
          assignSiteCollectionAdministratorRole(site, username, sharePointOnlineService);
          hasUniqueRoleAssignments = sharePointOnlineService.hasUniqueRoleAssignments(site.webUrl);
        } else {
          throw t;
        }
      }
      // The parent's list object itself is returned, not a copy.
      if (!hasUniqueRoleAssignments || SharePointUtils.isPersonalSite(site)) {
        return membersOfParentSite;
      }
    }
    AbstractMap.SimpleEntry<Set<String>, Set<String>> members;
    // For a personal site, the permission test runs only to trigger the admin grant on access
    // denied. The members pair then holds the drive owner, if any, as the only user, with no
    // groups.
    if (SharePointUtils.isPersonalSite(site)) {
      try {
        sharePointOnlineService.testSitePermission(site.webUrl);
      } catch (Throwable t) {
        if (SharePointUtils.isAccessDeniedException(t)) {
          // get site collection admin privilege automatically
          assignSiteCollectionAdministratorRole(site, username, sharePointOnlineService);
        } else {
          throw t;
        }
      }
      Set<String> owners = new HashSet<>();
      String siteOwnerId = getSiteOwnerId(site.id);
      if (siteOwnerId != null) {
        owners.add(siteOwnerId);
      }
      members = new AbstractMap.SimpleEntry<>(owners, Collections.emptySet());
    } else {
      try {
        // The pair's key holds user ids and its value holds group ids, which are expanded further
        // down through collectMembersFromGroupIds.
        members = sharePointOnlineService.collectMembersOfSite(site.webUrl);
      } catch (Throwable t) {
        if (SharePointUtils.isAccessDeniedException(t)) {
          // get site collection admin privilege automatically
          assignSiteCollectionAdministratorRole(site, username, sharePointOnlineService);
          // try to get members again
          members = sharePointOnlineService.collectMembersOfSite(site.webUrl);
        } else {
          throw t;
        }
      }
    }
    // A null pair means membership could not be read. The method returns allLicenseCountingUsers
    // when the caller supplied it; otherwise it rebuilds the list from every tenant user.
    if (members == null) {
      // failed to collect site members
      if (allLicenseCountingUsers != null) {
        // use tenant license counting users as site members
        return allLicenseCountingUsers;
      }
      List<User> users = getUsers().getUsers();
      // Fetches the map again for all users whenever it has fewer entries than users. For example,
      // 10 cached entries and 50 users triggers batch lookups for all 50.
      if (mailboxTypeMap.isEmpty() || mailboxTypeMap.size() < users.size()) {
        List<String> userIds = users.stream().map(user -> user.id).collect(Collectors.toList());
        try {
          mailboxTypeMap.putAll(getMailboxTypeMap(userIds));
        } catch (IOException e) {
          throw new ExchangeGraphServiceException("Cannot get mailbox type map", e);
        }
      }
      return users.stream()
              .filter(user -> MEMBER_USER_TYPE.equalsIgnoreCase(user.userType) &&
                      user.assignedLicenses != null && !user.assignedLicenses.isEmpty()
                      && !ExchangeUtils.shouldIgnoreLicenceCounting(user)
                      && mailboxTypeMap.containsKey(user.id)
                      && USER_MAILBOX_TYPE.equalsIgnoreCase(mailboxTypeMap.get(user.id)))
              .map(user -> user.id)
              .collect(Collectors.toList());
    }
    Set<String> specificUsers = members.getKey();
    List<String> allMembersOfSite = new ArrayList<>();
    for (String member : specificUsers) {
      try {
        // Skips ids already accepted, so a user listed twice is looked up once.
        if (allMembersOfSite.contains(member)) {
          continue;
        }
        User user = getUserByIdNoException(member);
        if (shouldCountLicense(user)) {
          // Caches the purpose, including a null from a failed lookup, so the same user is never
          // queried twice through this map.
          if (!mailboxTypeMap.containsKey(user.id)) {
            mailboxTypeMap.put(user.id, getMailboxType(user.id));
          }
          if (USER_MAILBOX_TYPE.equalsIgnoreCase(mailboxTypeMap.get(user.id))) {
            allMembersOfSite.add(user.id);
          }
        }
      } catch (Throwable t) {
        throw new ExchangeGraphServiceException(t);
      }
    }

    if (members.getValue() != null) {
      Set<String> groupMembers = collectMembersFromGroupIds(members.getValue());
      for (String groupMember : groupMembers) {
        if (allMembersOfSite.contains(groupMember)) {
          continue;
        }
        User user = getUserByIdNoException(groupMember);
        if (shouldCountLicense(user)) {
          if (!mailboxTypeMap.containsKey(groupMember)) {
            mailboxTypeMap.put(groupMember, getMailboxType(groupMember));
          }
          if (USER_MAILBOX_TYPE.equalsIgnoreCase(mailboxTypeMap.get(groupMember))) {
            allMembersOfSite.add(groupMember);
          }
        }
      }
    }
    return allMembersOfSite;
  }

  /**
   * Always targets the root site's URL, since the admin role is granted on the site collection.
   */
  private void assignSiteCollectionAdministratorRole(Site site, String username,
                                                     SharePointOnlineService sharePointOnlineService) throws ExchangeGraphServiceException, SharePointOnlineServiceException {
    final Site rootSite = getRootSite(site);
    sharePointOnlineService.assignSiteCollectionAdministratorRole(rootSite.webUrl, username);
  }

  /**
   * A site with a non-null root is its own root; otherwise the root is fetched by the site
   * collection id parsed from site.id.
   */
  private Site getRootSite(Site site) throws ExchangeGraphServiceException {
    if (site.root != null) {
      return site;
    }
    try {
      assertNotEmptyClient();
      return graphClient.sites(SharePointUtils.extractSiteCollectionIdFromSiteId(site.id))
              .buildRequest().select(sharePointSelectInfo).get();
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  /**
   * Keeps one entry per domain in first-seen order and logs each new domain with the site it came
   * from.
   */
  private List<String> collectDomainsFromSites(List<Site> sites) {
    List<String> domains = new ArrayList<>();
    for (Site site : sites) {
      String domain = SharePointUtils.extractDomainFromSharePointSiteId(site.id);
      if (!domains.contains(domain)) {
        domains.add(domain);
        final String logMessage = "Found domain: " + domain + " from site ID: "
                + site.id + ", site name: " + site.name;
        logInfo(logMessage);
      }
    }
    return domains;
  }

  /**
   * The containsKey check means duplicate domains in the input create only one service.
   */
  private Map<String, SharePointOnlineService> createDomainSharePointOnlineServiceMap(String username, String password,
                                                                                      List<String> domains, ExchangeGraphHostInfo graphHostInfo)
          throws SharePointOnlineServiceException {
    final Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap = new HashMap<>();
    for (String domain : domains) {
      if (domainSharePointOnlineServiceMap.containsKey(domain)) {
        continue;
      }
      final SharePointOnlineService sharePointOnlineService = new SharePointOnlineService(username, password,
              domain, loggerInfo, graphHostInfo);
      domainSharePointOnlineServiceMap.put(domain, sharePointOnlineService);
    }
    return domainSharePointOnlineServiceMap;
  }

  /**
   * A null input gives an empty set; otherwise the result is the union of every group's member
   * ids. Errors that getGroupMembers does not absorb propagate.
   */
  private Set<String> collectMembersFromGroupIds(Set<String> groupIds) throws ExchangeGraphServiceException {
    Set<String> memberIds = new HashSet<>();
    if (groupIds == null) {
      return memberIds;
    }
    for (String groupId : groupIds) {
      Set<String> groupMembers = getGroupMembers(groupId);
      memberIds.addAll(groupMembers);
    }
    return memberIds;
  }

  /**
   * Tries the site's default drive and swallows any failure. If that gives no drive, it falls back
   * to the first drive on the first page of the site's drive list. Errors in the fallback
   * propagate. The result is the chosen drive's owner user id, or null when there is no drive.
   */
  public String getSiteOwnerId(String siteId) throws ExchangeGraphServiceException {
    assertNotEmptyClient();
    Drive mainDrive = null;
    try {
      mainDrive = graphClient.sites(siteId).drive().buildRequest().get();
    } catch (Throwable ignored) {}
    if (mainDrive == null) {
      List<Drive> drives = graphClient.sites(siteId).drives().buildRequest().get().getCurrentPage();
      if (!drives.isEmpty()) {
        mainDrive = drives.get(0);
      }
    }
    return mainDrive != null ? mainDrive.owner.user.id : null;
  }

  /**
   * Runs on the beta client with a raw $filter keeping groups whose resourceProvisioningOptions
   * contain Team, and collects every page.
   */
  private GetGroupsResponse getGroupsWithTeam() throws ExchangeGraphServiceException {
    try {
      assertNotEmptyBetaClient();
      List<Option> requestOptions = new ArrayList<>();
      requestOptions.add(new QueryOption("$filter", "resourceProvisioningOptions/Any(x:x eq 'Team')"));
      IGroupCollectionPage iGroupCollectionPage = betaGraphClient.groups().buildRequest(requestOptions).select(groupSelectInfo).get();
      List<Group> groups = new ArrayList<>(iGroupCollectionPage.getCurrentPage());
      while (iGroupCollectionPage.getNextPage() != null) {
        iGroupCollectionPage = iGroupCollectionPage.getNextPage().buildRequest().get();
        groups.addAll(iGroupCollectionPage.getCurrentPage());
      }
      return new GetGroupsResponse(groups);
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  /**
   * Fetches each team through the production client, using the id of a team-provisioned group. A
   * failure on one team is logged and skipped, while a failure to list the groups is wrapped.
   */
  public List<Team> getTeams() throws ExchangeGraphServiceException {
    try {
      List<Team> teams = new ArrayList<>();
      GetGroupsResponse groupsResponse = getGroupsWithTeam();
      if (groupsResponse.getGroups() != null && groupsResponse.getGroups().size() > 0) {
        assertNotEmptyClient();
        for (Group group : groupsResponse.getGroups()) {
          try {
            Team team = graphClient.teams(group.id).buildRequest().select(teamSelectInfo).get();
            if (team != null) {
              teams.add(team);
            }
          } catch (Throwable t) {
            logException(t);
          }
        }
      }
      return teams;
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  public Team getTeamById(String id) throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      return graphClient.teams(id).buildRequest().select(teamSelectInfo).get();
    } catch (Throwable t) {
      throw new ExchangeGraphServiceException(t);
    }
  }

  /**
   * Collects the team's members across pages and keeps those that pass shouldCountLicense and have
   * the user mailbox purpose, caching purposes in the caller's map. Any failure, including a
   * rethrown one for a single member, is logged and makes the whole result an empty list.
   */
  public List<String> getMembersOfTeam(String teamId, Map<String, String> mailboxTypeMap) {
    try {
      assertNotEmptyClient();
      List<String> memberIds = new ArrayList<>();
      IConversationMemberCollectionPage iMembers = graphClient.teams(teamId).members().buildRequest().get();
      List<ConversationMember> members = new ArrayList<>(iMembers.getCurrentPage());
      while (iMembers.getNextPage() != null) {
        iMembers = iMembers.getNextPage().buildRequest().get();
        members.addAll(iMembers.getCurrentPage());
      }
      if (members.size() > 0) {
        for (ConversationMember member : members) {
          // only count member and owner
          if (member.roles != null && member.roles.contains("guest")) {
            continue;
          }
          // Reads userId from the member's raw JSON.
          memberIds.add(member.getRawObject().get("userId").getAsString());
        }
      }
      List<String> allMembersOfTeam = new ArrayList<>();
      for (String member : memberIds) {
        try {
          if (allMembersOfTeam.contains(member)) {
            continue;
          }
          User user = getUserByIdNoException(member);
          if (shouldCountLicense(user)) {
            String userId = user.id;
            if (!mailboxTypeMap.containsKey(userId)) {
              mailboxTypeMap.put(userId, getMailboxType(userId));
            }
            if (USER_MAILBOX_TYPE.equalsIgnoreCase(mailboxTypeMap.get(userId))) {
              allMembersOfTeam.add(userId);
            }
          }
        } catch (Throwable t) {
          throw new ExchangeGraphServiceException(t);
        }
      }
      return allMembersOfTeam;
    } catch (Throwable t) {
      logException(t);
      return Collections.emptyList();
    }
  }

  /**
   * Collects all channel pages; on failure it logs and returns null rather than an empty list.
   */
  public List<Channel> getChannelsOfTeam(String teamId) throws ExchangeGraphServiceException {
    try {
      assertNotEmptyClient();
      IChannelCollectionPage iChannels = graphClient.teams(teamId).channels().buildRequest().get();
      List<Channel> channels = new ArrayList<>(iChannels.getCurrentPage());
      while (iChannels.getNextPage() != null) {
        iChannels = iChannels.getNextPage().buildRequest().get();
        channels.addAll(iChannels.getCurrentPage());
      }
      return channels;
    } catch (Throwable t) {
      logException(t);
      return null;
    }
  }

  /**
   * Requests a token from the tenant's token endpoint with a password grant, authenticating the
   * client by a signed assertion or by the client secret. The method returns normally only when
   * the JSON response has no error field and a non-empty access_token; every other outcome throws.
   */
  public void checkOAuth2ClientCredentialToken(String username, String password, String tenantId,
      String clientId, String clientSecret, PrivateKey privateKey, X509Certificate certificate)
      throws Exception, OAuth2ClientCredentialInvalidException, NotConsentedClientIdException {
    OkHttpClient client = new OkHttpClient();
    String url = "https://login.microsoftonline.com/%s/oauth2/token";
    url = String.format(url, tenantId);
    // The certificate path is taken only when both the key and the certificate are present;
    // otherwise clientSecret is sent.
    boolean isUseCertificate = privateKey != null && certificate != null;
    FormBody.Builder builder = new FormBody.Builder();
    // Only the password and the client secret go through form encoding. The other values use
    // addEncoded and must already be form-safe.
    builder.addEncoded("grant_type", "password")
        .addEncoded("scope", "https://graph.microsoft.com/.default")
        .addEncoded("client_id", clientId)
        .addEncoded("username", username)
        .add("password", password)
        .addEncoded("resource", "https://graph.microsoft.com");
    if (isUseCertificate) {
      builder.addEncoded("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer")
          .addEncoded("client_assertion", getClientAssertion(privateKey, certificate, url, clientId));
    } else {
      builder.add("client_secret", clientSecret);
    }

    RequestBody formBody = builder.build();
    Request request = new Request.Builder().url(url).post(formBody).build();
    Response response = client.newCall(request).execute();
    if (response.body() == null) {
      throw new OAuth2ClientCredentialInvalidException("OAuth2 Empty response");
    }
    // The body is parsed whatever the HTTP status; the presence of the error field, not the status
    // code, decides failure.
    JsonObject convertedObject = new Gson().fromJson(response.body().string(), JsonObject.class);
    JsonElement errorElem = convertedObject.get("error");
    if (errorElem != null) {
      String errorDesc = convertedObject.get("error_description").getAsString();
      if (errorDesc.contains(ERROR_NOT_CONSENTED_CLIENT_ID)) {
        throw new NotConsentedClientIdException(errorDesc);
      }
      throw new OAuth2ClientCredentialInvalidException(convertedObject.toString());
    }
    JsonElement accessTokenElem = convertedObject.get("access_token");
    if (accessTokenElem != null) {
      String token = accessTokenElem.getAsString();
      if (StringUtils.isEmpty(token)) {
        throw new OAuth2ClientCredentialInvalidException("OAuth2 Access token is empty");
      }
    } else {
      throw new OAuth2ClientCredentialInvalidException("OAuth2 No access token in the response");
    }
  }

  /**
   * Every required permission must appear in the token's roles, either directly or through its
   * ReadWrite counterpart. For example, roles [Foo.ReadWrite.All] satisfy a required Foo.Read.All.
   * A missing or empty roles list returns false, and an empty permissions list returns true
   * whenever roles exist.
   */
  private static boolean hasPermissions(String accessToken, List<String> permissions) {
    if (accessToken == null)
      return false;

    List<String> roles = getPermissionList(accessToken);
    if (roles == null || roles.isEmpty()) {
      return false;
    }

    for (String permission : permissions) {
      if (!roles.contains(permission) && !isRedundantPermission(roles, permission)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only a pure Read permission can be covered by another one. Foo.Read.All contains .Read but not
   * .ReadWrite, so it is looked up as Foo.ReadWrite.All. Anything else returns false.
   */
  public static boolean isRedundantPermission(List<String> allPermissions, String permissionToCheck) {
    if (permissionToCheck.contains(".Read") && !permissionToCheck.contains(".ReadWrite")) {
      return allPermissions.contains(permissionToCheck.replace(".Read", ".ReadWrite"));
    } else {
      return false;
    }
  }

  /**
   * Decodes the token's payload locally and reads the roles claim as a string list; a null claim
   * gives null, which hasPermissions treats as no permissions.
   */
  private static List<String> getPermissionList(String accessToken) {
    DecodedJWT decode = JWT.decode(accessToken);
    Claim claim = decode.getClaim("roles");
    return claim == null ? null : claim.asList(String.class);
  }

  /**
   * Fetches a fresh token from the provider and returns its roles.
   */
  public List<String> getPermissionList() {
    String accessToken = clientCredentialProvider.getAccessToken();
    return getPermissionList(accessToken);
  }

  /**
   * Called first in most Graph methods, so a missing client surfaces as the checked service
   * exception.
   */
  private void assertNotEmptyClient() throws ExchangeGraphServiceException {
    if (graphClient == null) {
      throw new ExchangeGraphServiceException("empty graph client!");
    }
  }

  private void assertNotEmptyBetaClient() throws ExchangeGraphServiceException {
    if (betaGraphClient == null) {
      throw new ExchangeGraphServiceException("empty beta graph client!");
    }
  }

  /**
   * Each shutdown runs in its own try, so a failure on the first client is logged and the second
   * is still shut down.
   */
  @Override
  public void close() {
    if (graphClient != null) {
      try {
        this.graphClient.shutdown();
      } catch (Throwable t) {
        logException(t);
      }
    }

    if (betaGraphClient != null) {
      try {
        this.betaGraphClient.shutdown();
      } catch (Throwable t) {
        logException(t);
      }
    }
  }

  /**
   * Falls back to standard output when no loggerInfo is set.
   */
  private void logInfo(String logMessage) {
    if (loggerInfo != null) {
      loggerInfo.getLogger().info(logMessage);
    } else {
      System.out.println(logMessage);
    }
  }

  /**
   * Sends the full stack trace as one message to the exception logger when there is one; otherwise
   * prints it to standard error.
   */
  private void logException(Throwable t) {
    if (loggerInfo != null && loggerInfo.getExceptionLogger() != null) {
      StringWriter out = new StringWriter();
      t.printStackTrace(new PrintWriter(out));
      loggerInfo.getExceptionLogger().error(out.toString());
    } else {
      t.printStackTrace();
    }
  }

  /**
   * Inspects the innermost cause, so a 404 wrapped inside ExchangeGraphServiceException is still
   * recognized.
   */
  private static boolean isNotFoundException(Throwable throwable) {
    Throwable cause = getRootCause(throwable);
    if (cause instanceof GraphServiceException) {
      int errCode = ((GraphServiceException) cause).getResponseCode();
      return errCode == 404;
    }
    return false;
  }

  /**
   * Same unwrapping as isNotFoundException, but matches response code 403.
   */
  private static boolean isForbiddenException(Throwable throwable) {
    Throwable cause = getRootCause(throwable);
    if (cause instanceof GraphServiceException) {
      int errCode = ((GraphServiceException) cause).getResponseCode();
      return errCode == 403;
    }
    return false;
  }

  /**
   * Compares the service error code, ignoring case, with
   * Office365LibraryConstants.INVALID_REQUEST_CODE. A missing service error or code gives false.
   */
  private static boolean isInvalidRequestException(Throwable throwable) {
    Throwable cause = getRootCause(throwable);
    if (cause instanceof GraphServiceException) {
      GraphError graphError = ((GraphServiceException) cause).getServiceError();
      String errCode = graphError != null ? graphError.code : null;
      return errCode != null && errCode.equalsIgnoreCase(Office365LibraryConstants.INVALID_REQUEST_CODE);
    }
    return false;
  }

  /**
   * Uses the throwable itself when ExceptionUtils reports no deeper cause.
   */
  private static Throwable getRootCause(Throwable initial) {
    Throwable cause = ExceptionUtils.getRootCause(initial);
    return cause == null ? initial : cause;
  }

  /**
   * Exposes the provider's current token unchanged.
   */
  public String getAccessToken() {
    return clientCredentialProvider.getAccessToken();
  }

  /**
   * Builds the client assertion as a JWT signed with RS256 by the private key, which must be an
   * RSA key. The x5c header carries the Base64 DER certificate and x5t its SHA-1 digest. Issuer
   * and subject are the client id, the audience is the token URL, and the id is a random UUID. The
   * token is valid from now for 600 000 ms, that is 10 minutes. Any failure is rethrown as
   * RuntimeException.
   */
  private String getClientAssertion(PrivateKey privateKey, X509Certificate certificate,
      String url, String clientId) {
    try {
      List<String> certs = new ArrayList<>();
      certs.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));
      Algorithm algorithm = Algorithm.RSA256(null, (RSAPrivateKey) privateKey);
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(certificate.getEncoded());

      Calendar date = Calendar.getInstance();
      Date notBefore = new Date(date.getTimeInMillis());
      Date expiredAt = new Date(date.getTimeInMillis() + 600_000L);
      return JWT.create()
          .withHeader(Collections.singletonMap("x5c", certs))
          .withHeader(Collections.singletonMap("x5t", Base64.getEncoder().encodeToString(md.digest())))
          .withIssuer(clientId)
          .withSubject(clientId)
          .withAudience(new String[]{url})
          .withJWTId(UUID.randomUUID().toString()).withNotBefore(notBefore)
          .withExpiresAt(expiredAt).sign(algorithm);
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }
}
