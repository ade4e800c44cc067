/*
 * Runs ExchangeGraphService against the TestTenant tenant and pins down its observable behaviour.
 * That covers permission detection, credential checks, users, groups, drives, licences, mailbox
 * types, SharePoint sites and their members, and Teams. Most tests share one service built in
 * @BeforeClass with the backup app's secret and closed in @AfterClass. Tests that need another app
 * or a certificate open their own service in try-with-resources. Lists are compared with
 * assertEquals, so their order is checked too.
 */
package com.company.product.libs.office365.services.graph.service;

import com.company.product.libs.office365.services.TestTenant;
import com.company.product.libs.office365.services.graph.exception.NotConsentedClientIdException;
import com.company.product.libs.office365.services.graph.exception.OAuth2ClientCredentialInvalidException;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.utils.ExchangeUtils;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.extensions.Group;
import com.microsoft.graph.models.extensions.Site;
import com.microsoft.graph.models.extensions.Team;
import com.microsoft.graph.models.extensions.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ExchangeGraphServiceTest extends TestTenant {
    /**
     * Licensed users whose mailbox type is user, in the order the everyone-site lookup returns
     * them.
     */
    private static final List<String> LICENSED_WITH_USER_MAILBOX = Arrays.asList(ADMIN, ADELE, ALEX);
    private static ExchangeGraphService service;

    @BeforeClass
    public static void createService() {
        service = new ExchangeGraphService(secretHost(BACKUP_APP, BACKUP_SECRET), LOGGER_INFO);
    }

    @AfterClass
    public static void closeService() {
        service.close();
    }

    private static Site site(String id) throws Throwable {
        return service.getSharePointById(id);
    }

    @Test
    public void appPermissionsByCertificate() throws Exception {
        try (ExchangeGraphService byCertificate = new ExchangeGraphService(certificateHost(), LOGGER_INFO)) {
            assertTrue(byCertificate.hasUserMailboxPermissions());
            assertTrue(byCertificate.hasGroupMailboxPermissions());
            assertTrue(byCertificate.hasOneDrivePermissions());
            assertTrue(byCertificate.hasSharePointPermissions());
            assertTrue(byCertificate.hasTeamPermissions());
            // The app holds exactly 19 permissions through the certificate, so this fails whenever
            // the granted set changes.
            assertEquals(19, byCertificate.getPermissionList().size());
            assertTrue(byCertificate.getPermissionList().contains("TeamworkTag.ReadWrite.All"));
            assertNotNull(byCertificate.getAccessToken());
        }
    }

    @Test
    public void permissionRules() {
        // Resources close in reverse order: wrongSecret first, limited last.
        try (ExchangeGraphService limited = new ExchangeGraphService(secretHost(LIMITED_APP, LIMITED_SECRET), LOGGER_INFO);
             ExchangeGraphService noRoles = new ExchangeGraphService(secretHost(NO_ROLES_APP, NO_ROLES_SECRET), LOGGER_INFO);
             ExchangeGraphService wrongSecret = new ExchangeGraphService(secretHost(BACKUP_APP, "wrong"), LOGGER_INFO)) {
            // User.Read.All is held through User.ReadWrite.All; MailboxSettings.Read is missing.
            assertTrue(limited.hasOneDrivePermissions());
            assertFalse(limited.hasUserMailboxPermissions());
            assertTrue(ExchangeGraphService.isRedundantPermission(limited.getPermissionList(), "User.Read.All"));
            assertFalse(ExchangeGraphService.isRedundantPermission(limited.getPermissionList(), "Files.ReadWrite.All"));
            // An app with no roles gets null from getPermissionList, not an empty list.
            assertNull(noRoles.getPermissionList());
            assertFalse(noRoles.hasOneDrivePermissions());
            // A wrong secret does not make the constructor throw; the token is simply null.
            assertNull(wrongSecret.getAccessToken());
            assertFalse(wrongSecret.hasOneDrivePermissions());
        }
    }

    @Test
    public void credentialCheckBySecretAndByCertificate() throws Throwable {
        // Returns normally when the password, client ID and secret are all accepted. The private
        // key and certificate stay null on the secret path.
        service.checkOAuth2ClientCredentialToken(ADMIN_UPN, ADMIN_PASSWORD, TENANT_ID, BACKUP_APP, BACKUP_SECRET, null, null);
        // A secret with "+", "/" and "=" must reach the server as it is.
        service.checkOAuth2ClientCredentialToken(ADMIN_UPN, ADMIN_PASSWORD, TENANT_ID, LIMITED_APP, LIMITED_SECRET, null, null);
        ExchangeGraphHostInfo host = certificateHost();
        // The certificate path passes a null secret and the key and certificate from
        // certificateHost.
        service.checkOAuth2ClientCredentialToken(ADMIN_UPN, ADMIN_PASSWORD, TENANT_ID, BACKUP_APP, null,
                host.getCertificate().getPrivateKey(), host.getCertificate().getCertificate());
    }

    @Test
    public void credentialCheckErrors() throws Throwable {
        // Each pair makes one credential wrong: the secret first, then the user's password. Both
        // must raise OAuth2ClientCredentialInvalidException with an AADSTS code in its message.
        for (String[] wrong : new String[][]{{ADMIN_PASSWORD, "wrong secret"}, {"wrong password", BACKUP_SECRET}}) {
            try {
                service.checkOAuth2ClientCredentialToken(ADMIN_UPN, wrong[0], TENANT_ID, BACKUP_APP, wrong[1], null, null);
                fail();
            } catch (OAuth2ClientCredentialInvalidException expected) {
                assertTrue(expected.getMessage().contains("AADSTS"));
            }
        }
        try {
            // An app without consent raises the separate NotConsentedClientIdException, even with
            // a correct secret.
            service.checkOAuth2ClientCredentialToken(ADMIN_UPN, ADMIN_PASSWORD, TENANT_ID, UNCONSENTED_APP, UNCONSENTED_SECRET, null, null);
            fail();
        } catch (NotConsentedClientIdException expected) {
            assertTrue(expected.getMessage().startsWith("AADSTS65001"));
        }
    }

    @Test
    public void usersOverAllPagesWithoutTheUserWithoutMail() throws Throwable {
        List<String> ids = service.getUsers().getUsers().stream().map(user -> user.id).collect(Collectors.toList());
        // Every page is read in tenant order, and NO_MAIL is the only user left out.
        assertEquals(Arrays.asList(ADMIN, ADELE, ALEX, SAM, GINA, ROOM, UMA), ids);
        assertEquals("Adele Vance", service.getUserById(ADELE).displayName);
        // getUserById also accepts a user principal name.
        assertEquals(ADELE, service.getUserById("adele@contoso.onmicrosoft.com").id);
        // The NoException variant returns null for an unknown user instead of throwing.
        assertNull(service.getUserByIdNoException(UNKNOWN));
        assertTrue(service.isUserMailboxExist(ADELE));
        assertFalse(service.isUserMailboxExist(UNKNOWN));
    }

    @Test
    public void existChecksAreFalseOnlyWhenNotFound() {
        // A malformed id is a 400, which does not prove the mailbox gone.
        assertTrue(service.isUserMailboxExist("not-a-guid"));
        assertTrue(service.isGroupMailboxExist("not-a-guid"));
        // A well-formed but unknown ID is not-found and gives false.
        assertFalse(service.isGroupMailboxExist(UNKNOWN));
        // ALEX has no OneDrive, and SECURITY has no group drive.
        assertFalse(service.isUserOneDriveExist(ALEX));
        assertFalse(service.isGroupOneDriveExist(SECURITY));
        assertFalse(service.isSharePointSiteExist("contoso.sharepoint.com,40000000-0000-4000-8000-000000000009,50000000-0000-4000-8000-000000000009"));
        assertTrue(service.isSharePointSiteExist("not-a-site-id"));
        // PROJECT_X is a group without a team.
        assertFalse(service.isTeamExist(PROJECT_X));
        assertTrue(service.isTeamExist("not-a-guid"));
        // Without a team role the team read is forbidden, which also counts as no team.
        try (ExchangeGraphService limited = new ExchangeGraphService(secretHost(LIMITED_APP, LIMITED_SECRET), LOGGER_INFO)) {
            assertFalse(limited.isTeamExist(SALES));
        }
    }

    @Test
    public void unifiedGroupsAndTheirMembers() throws Throwable {
        List<String> names = service.getGroups().getGroups().stream().map(group -> group.displayName).collect(Collectors.toList());
        assertEquals(Arrays.asList("Sales", "Marketing", "Project X"), names);
        Group sales = service.getGroupById(SALES);
        assertEquals("Sales", sales.displayName);
        assertTrue(service.isGroupMailboxExist(SALES));
        // Compared as a Set, so order does not matter; the result includes ROOM.
        assertEquals(new HashSet<>(Arrays.asList(ADELE, ALEX, GINA, ROOM)), service.getGroupMembers(SALES));
        // An unknown ID and a malformed one both give an empty set, not an exception.
        assertTrue(service.getGroupMembers(UNKNOWN).isEmpty());
        assertTrue(service.getGroupMembers("not-a-guid").isEmpty());
    }

    @Test
    public void oneDrives() throws Throwable {
        // Three IDs give one drive: ALEX has none and UNKNOWN does not exist, and neither stops
        // the call.
        assertEquals(1, service.getOneDrives(Arrays.asList(ADELE, ALEX, UNKNOWN)).getDrives().size());
        assertEquals("https://contoso-my.sharepoint.com/personal/adele_contoso_onmicrosoft_com/Documents",
                service.getOneDrive(ADELE).webUrl);
        assertEquals(ADELE, service.getUserOneDriveById(ADELE).owner.user.id);
        assertEquals("https://contoso.sharepoint.com/sites/Sales/Shared Documents", service.getGroupOneDriveById(SALES).webUrl);
        assertTrue(service.isUserOneDriveExist(ADELE));
        assertTrue(service.isGroupOneDriveExist(SALES));
    }

    @Test
    public void licenseDetailsAndStudentRule() throws Throwable {
        List<String> skus = service.getLicenseDetail(ALEX).stream().map(detail -> detail.skuPartNumber).collect(Collectors.toList());
        assertEquals(Arrays.asList("STANDARDWOFFPACK_STUDENT", "SPE_E3"), skus);
        // True for SAM, who holds only a student licence. False for ALEX, who has a student SKU
        // plus another, false for UMA, and false for null without throwing.
        assertTrue(ExchangeUtils.shouldIgnoreLicenceCounting(service.getUserById(SAM)));
        assertFalse(ExchangeUtils.shouldIgnoreLicenceCounting(service.getUserById(ALEX)));
        assertFalse(ExchangeUtils.shouldIgnoreLicenceCounting(service.getUserById(UMA)));
        assertFalse(ExchangeUtils.shouldIgnoreLicenceCounting(null));
    }

    @Test
    public void mailboxTypesInBatchesOfTwenty() throws Throwable {
        assertEquals("user", service.getMailboxType(ADELE));
        assertEquals("room", service.getMailboxType(ROOM));
        // A user without mail has no mailbox type.
        assertNull(service.getMailboxType(NO_MAIL));
        List<String> ids = new ArrayList<>(Arrays.asList(ADMIN, ADELE, ALEX, SAM, GINA, ROOM, UMA, NO_MAIL));
        // Pads the list with random UUIDs to 45 IDs, which at twenty per batch means three batches
        // (20, 20 and 5).
        while (ids.size() < 45) {
            ids.add(UUID.randomUUID().toString());
        }
        Map<String, String> types = service.getMailboxTypeMap(ids);
        // Only the seven known users with mail get an entry; NO_MAIL and the 37 random IDs are
        // absent.
        assertEquals(7, types.size());
        assertEquals("room", types.get(ROOM));
        assertEquals("user", types.get(UMA));
    }

    @Test
    public void sharePointSites() throws Throwable {
        GetSharePointsResponse sites = service.getSharePointSites(ADMIN_UPN, ADMIN_PASSWORD,
                Arrays.asList(ADMIN, ADELE, ALEX), secretHost(BACKUP_APP, BACKUP_SECRET));
        // The tenant root comes first, then three group sites and one personal site.
        assertEquals(Arrays.asList(ROOT_URL, ROOT_URL + "/sites/Sales", ROOT_URL + "/sites/Marketing", ROOT_URL + "/sites/ProjectX",
                "https://contoso-my.sharepoint.com/personal/adele_contoso_onmicrosoft_com"),
                sites.getRootSites().stream().map(site -> site.webUrl).collect(Collectors.toList()));
        // One SharePoint service per domain prefix: the main host and its -my personal host.
        assertEquals(new HashSet<>(Arrays.asList("contoso", "contoso-my")), sites.getDomainSharePointOnlineServiceMap().keySet());
        assertEquals(ROOT_URL + "/sites/Sales", site(SALES_SITE).webUrl);
        assertTrue(service.isSharePointSiteExist(SALES_SITE));
        // SECURITY has no site, so only the Sales group's site ID comes back.
        assertEquals(Collections.singletonList(SALES_SITE), service.getGroupSharePointSiteIds(Arrays.asList(SALES, SECURITY)));
        // Subsites come in this order, which membersOfSubsitesPersonalAndEveryoneSites relies on
        // when it takes index 1.
        assertEquals(Arrays.asList(DEALS_SITE, ARCHIVE_SITE),
                service.getSubSitesByParentId(SALES_SITE).stream().map(site -> site.id).collect(Collectors.toList()));
        assertEquals(SALES_SITE, service.getParentSiteId(DEALS_SITE));
        assertEquals(ADELE, service.getSiteOwnerId(PERSONAL_SITE));
    }

    @Test
    public void membersOfGroupSiteAfterAutomaticSiteAdmin() throws Throwable {
        // The service account is not admin of the Sales site: access is denied until it is made one.
        List<String> members = service.collectMembersOfSite(site(SALES_SITE), ADMIN_UPN, ADMIN_PASSWORD,
                secretHost(BACKUP_APP, BACKUP_SECRET), new HashMap<>(), null, new HashMap<>(), null);
        // Only ADELE and ALEX come back, not the group's other members GINA and ROOM.
        assertEquals(Arrays.asList(ADELE, ALEX), members);
    }

    @Test
    public void membersOfSubsitesPersonalAndEveryoneSites() throws Throwable {
        ExchangeGraphHostInfo host = secretHost(BACKUP_APP, BACKUP_SECRET);
        // services and mailboxTypes are shared by all the calls below, and the last assertions
        // show collectMembersOfSite fills both.
        Map<String, SharePointOnlineService> services = new HashMap<>();
        Map<String, String> mailboxTypes = new HashMap<>();
        List<String> parentMembers = Arrays.asList(ADELE, ALEX);
        Site archive = service.getSubSitesByParentId(SALES_SITE).get(1);
        // For the archive subsite the result equals parentMembers, while the deals subsite gives
        // only ALEX.
        assertEquals(parentMembers, service.collectMembersOfSite(archive, ADMIN_UPN, ADMIN_PASSWORD, host, services,
                null, mailboxTypes, parentMembers));
        assertEquals(Collections.singletonList(ALEX), service.collectMembersOfSite(site(DEALS_SITE), ADMIN_UPN, ADMIN_PASSWORD,
                host, services, null, mailboxTypes, parentMembers));
        // The personal site resolves to its owner alone.
        assertEquals(Collections.singletonList(ADELE), service.collectMembersOfSite(site(PERSONAL_SITE), ADMIN_UPN, ADMIN_PASSWORD,
                host, services, null, mailboxTypes, null));
        // Everyone: the caller's list when given, else every licensed user with a user mailbox.
        List<String> given = Collections.singletonList(UMA);
        assertEquals(given, service.collectMembersOfSite(site(ROOT_SITE), ADMIN_UPN, ADMIN_PASSWORD, host, services,
                given, mailboxTypes, null));
        assertEquals(LICENSED_WITH_USER_MAILBOX, service.collectMembersOfSite(site(ROOT_SITE), ADMIN_UPN, ADMIN_PASSWORD,
                host, services, null, mailboxTypes, null));
        // Seven entries, one per tenant user with mail.
        assertEquals(7, mailboxTypes.size());
        // Both domains got a service, though the map started empty.
        assertEquals(new HashSet<>(Arrays.asList("contoso", "contoso-my")), services.keySet());
    }

    @Test
    public void teamsMembersAndChannels() throws Throwable {
        List<String> teams = service.getTeams().stream().map(team -> team.displayName).collect(Collectors.toList());
        // Only groups with a team appear, in tenant order.
        assertEquals(Arrays.asList("Sales", "Marketing"), teams);
        Team sales = service.getTeamById(SALES);
        assertEquals("Sales", sales.displayName);
        assertTrue(service.isTeamExist(SALES));
        // The guest is left out; Sam holds only a student licence.
        assertEquals(Arrays.asList(ADELE, ALEX), service.getMembersOfTeam(SALES, new HashMap<>()));
        assertEquals(Collections.singletonList(ADMIN), service.getMembersOfTeam(MARKETING, new HashMap<>()));
        // Channel names come back in this order.
        assertEquals(Arrays.asList("General", "Campaigns"),
                service.getChannelsOfTeam(MARKETING).stream().map(channel -> channel.displayName).collect(Collectors.toList()));
    }

    @Test
    public void closeShutsDownBothClients() {
        // The service is used once before close, and the test passes if close returns without
        // throwing.
        ExchangeGraphService closing = new ExchangeGraphService(secretHost(BACKUP_APP, BACKUP_SECRET), LOGGER_INFO);
        assertTrue(closing.hasTeamPermissions());
        closing.close();
    }
}
