/*
 * Connects to Microsoft Graph with an app ID and client secret and prints what a backup run reads
 * from a tenant. The five permission checks come first. Then it prints users, groups with their
 * members, and teams with their licensed members and channel names. The user list fetched early is
 * reused to pick the licensed user IDs that getSharePointSites needs. One mailboxTypes map is
 * handed to every team and site member lookup. All calls share one ExchangeGraphService, which
 * try-with-resources closes even when a call throws.
 */
package example;

import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.microsoft.graph.models.extensions.Channel;
import com.microsoft.graph.models.extensions.Group;
import com.microsoft.graph.models.extensions.Site;
import com.microsoft.graph.models.extensions.Team;
import com.microsoft.graph.models.extensions.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a tenant the way a backup product would: permissions, users, groups, teams and sites with
 * the licensed users who can reach each site.
 */
public class Example {
    // The stand-in tenant's values, from stubs/m365/tenant.json.
    private static final String TENANT_ID = "7e1f0c2a-5b3d-4e8f-9a6b-c0d1e2f30405";
    private static final String CLIENT_ID = "a0000000-0000-4000-8000-000000000001";
    private static final String CLIENT_SECRET = "backup-app-secret";
    private static final String SERVICE_ACCOUNT = "admin@contoso.onmicrosoft.com";
    private static final String SERVICE_ACCOUNT_PASSWORD = "Adm1n&<Pass";

    public static void main(String[] args) throws Throwable {
        Logger logger = LoggerFactory.getLogger(Example.class);
        // The same logger fills all three slots. The final false keeps Graph request dumps off;
        // DefaultLoggerTest shows this leaves the second logger with no lines.
        LoggerInfo loggerInfo = new LoggerInfo(logger, logger, logger, false);
        // A null CertificateInfo makes the client secret the app's credential.
        // TestTenant.certificateHost passes a null secret and a certificate for the other way.
        ExchangeGraphHostInfo hostInfo = new ExchangeGraphHostInfo(TENANT_ID, CLIENT_ID, CLIENT_SECRET, null);
        try (ExchangeGraphService service = new ExchangeGraphService(hostInfo, loggerInfo)) {
            System.out.println("Permissions: user mailboxes " + service.hasUserMailboxPermissions()
                    + ", group mailboxes " + service.hasGroupMailboxPermissions()
                    + ", OneDrive " + service.hasOneDrivePermissions()
                    + ", SharePoint " + service.hasSharePointPermissions()
                    + ", Teams " + service.hasTeamPermissions());

            // Kept in a variable because the licensed IDs for the site query are taken from it
            // further down.
            List<User> users = service.getUsers().getUsers();
            for (User user : users) {
                System.out.println("User " + user.userPrincipalName + " (" + user.userType + ")");
            }
            for (Group group : service.getGroups().getGroups()) {
                System.out.println("Group " + group.displayName + ", members " + service.getGroupMembers(group.id));
            }
            Map<String, String> mailboxTypes = new HashMap<>();
            for (Team team : service.getTeams()) {
                List<Channel> channels = service.getChannelsOfTeam(team.id);
                System.out.println("Team " + team.displayName + ", licensed members " + service.getMembersOfTeam(team.id, mailboxTypes)
                        + ", channels " + channels.stream().map(channel -> channel.displayName).collect(Collectors.toList()));
            }

            // A user counts as licensed when assignedLicenses is non-empty, and only those IDs go
            // to the site query.
            List<String> licensedUserIds = users.stream().filter(user -> !user.assignedLicenses.isEmpty())
                    .map(user -> user.id).collect(Collectors.toList());
            // The service account signs in to SharePoint as well as the app. The response carries
            // the root sites and a per-domain service map that each collectMembersOfSite call
            // below reuses.
            GetSharePointsResponse sites = service.getSharePointSites(SERVICE_ACCOUNT, SERVICE_ACCOUNT_PASSWORD,
                    licensedUserIds, hostInfo);
            for (Site site : sites.getRootSites()) {
                // The two nulls give no caller-chosen member list and no parent site members, so
                // membership is resolved for the site itself.
                List<String> members = service.collectMembersOfSite(site, SERVICE_ACCOUNT, SERVICE_ACCOUNT_PASSWORD, hostInfo,
                        sites.getDomainSharePointOnlineServiceMap(), null, mailboxTypes, null);
                System.out.println("Site " + site.webUrl + ", licensed members " + members);
            }
        }
    }
}
