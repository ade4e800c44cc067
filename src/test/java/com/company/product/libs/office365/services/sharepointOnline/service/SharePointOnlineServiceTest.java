/*
 * Exercises SharePointOnlineService built in two ways: with the admin's user name and password
 * plus a secret host, or with no user credentials and a certificate host. The tests check that a
 * bad password already fails in the constructor with a not-authorized error. They check that
 * testSitePermission is refused until assignSiteCollectionAdministratorRole has granted the admin
 * the role, and which users and groups collectMembersOfSite reports. Member results pair a set of
 * user principal names (key) with a set compared against TestTenant's MARKETING and SALES
 * constants (value).
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import com.company.product.libs.office365.services.TestTenant;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SharePointOnlineServiceTest extends TestTenant {

    /**
     * A new service, and so a new sign-in, on every call.
     */
    private static SharePointOnlineService byPassword() throws SharePointOnlineServiceException {
        return new SharePointOnlineService(ADMIN_UPN, ADMIN_PASSWORD, "contoso", LOGGER_INFO, secretHost(BACKUP_APP, BACKUP_SECRET));
    }

    @Test
    public void signInByPasswordOrCertificate() throws Throwable {
        assertTrue(byPassword().hasUniqueRoleAssignments(ROOT_URL));
        SharePointOnlineService byCertificate = new SharePointOnlineService(null, null, "contoso", LOGGER_INFO, certificateHost());
        assertFalse(byCertificate.hasUniqueRoleAssignments(ROOT_URL + "/sites/Sales/Archive"));
        try {
            new SharePointOnlineService(ADMIN_UPN, "wrong password", "contoso", LOGGER_INFO, secretHost(BACKUP_APP, BACKUP_SECRET));
            fail();
        } catch (SharePointOnlineServiceException expected) {
            assertTrue(SharePointUtils.isNotAuthorizedException(expected));
        }
    }

    @Test
    public void membersOfSiteAfterSiteAdminRole() throws Throwable {
        SharePointOnlineService service = byPassword();
        String marketing = ROOT_URL + "/sites/Marketing";
        try {
            // Must run before the role assignment below, since it expects access denied on
            // Marketing.
            service.testSitePermission(marketing);
            fail();
        } catch (SharePointOnlineServiceException expected) {
            assertTrue(SharePointUtils.isAccessDeniedException(expected));
        }
        service.assignSiteCollectionAdministratorRole(marketing, ADMIN_UPN);
        service.testSitePermission(marketing);
        SharePointOnlineService byCertificate = new SharePointOnlineService(null, null, "contoso", LOGGER_INFO, certificateHost());
        // The role is granted through the certificate service and then checked through the
        // password service, so the grant does not belong to the service that made it.
        byCertificate.assignSiteCollectionAdministratorRole(ROOT_URL + "/sites/ProjectX", ADMIN_UPN);
        service.testSitePermission(ROOT_URL + "/sites/ProjectX");
        // The owners claim (_o) and the reader are left out.
        AbstractMap.SimpleEntry<Set<String>, Set<String>> members = service.collectMembersOfSite(marketing);
        // Marketing is expected to have no user members, only the one entry in the value set.
        assertEquals(Collections.emptySet(), members.getKey());
        assertEquals(Collections.singleton(MARKETING), members.getValue());
        try {
            // An unknown site must fail with a message containing "Cannot get site" rather than
            // with access denied.
            service.assignSiteCollectionAdministratorRole(ROOT_URL + "/sites/Unknown", ADMIN_UPN);
            fail();
        } catch (SharePointOnlineServiceException expected) {
            assertTrue(expected.getMessage().contains("Cannot get site"));
        }
    }

    @Test
    public void membersFromGroupsUsersAndClaimsButNotOwnersOrReaders() throws Throwable {
        SharePointOnlineService service = new SharePointOnlineService(null, null, "contoso", LOGGER_INFO, certificateHost());
        AbstractMap.SimpleEntry<Set<String>, Set<String>> members = service.collectMembersOfSite(ROOT_URL + "/sites/Sales");
        assertEquals(new HashSet<>(Arrays.asList("adele@contoso.onmicrosoft.com", "sam@contoso.onmicrosoft.com")), members.getKey());
        assertEquals(Collections.singleton(SALES), members.getValue());
        // For the root site the result is null, not a pair of empty sets.
        assertNull(service.collectMembersOfSite(ROOT_URL));
    }
}
