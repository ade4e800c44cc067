/*
 * Checks the static helpers of SharePointUtils on fixed inputs: parsing Graph site ids of the form
 * host,collection,web and personal-site URLs, classifying sites by URL or host, and sorting
 * service exceptions by message text or HTTP status. The site helper builds bare Site objects, so
 * each check sees only the field it is meant to read. No network or shared state is involved.
 */
package com.company.product.libs.office365.services.graph.utils;

import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.microsoft.graph.models.extensions.Site;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SharePointUtilsTest {

    /**
     * Only id and webUrl are set. The isValidSite cases pass a null webUrl and the isPersonalSite
     * cases pass a dummy id, so each helper is expected to read just the other field.
     */
    private static Site site(String id, String webUrl) {
        Site site = new Site();
        site.id = id;
        site.webUrl = webUrl;
        return site;
    }

    @Test
    public void extractsDomainCollectionAndPersonalSitePath() {
        // The domain is the first label of the host before the first comma. A null id gives null
        // rather than an exception.
        assertEquals("contoso-my", SharePointUtils.extractDomainFromSharePointSiteId("contoso-my.sharepoint.com,a,b"));
        assertNull(SharePointUtils.extractDomainFromSharePointSiteId(null));
        // The collection id keeps the host and the collection part, "host,a", and drops the
        // trailing web part "b".
        assertEquals("contoso.sharepoint.com,a", SharePointUtils.extractSiteCollectionIdFromSiteId("contoso.sharepoint.com,a,b"));
        // The expected result is the host, a colon, then the path down to the user's folder, with
        // "/Documents" cut off.
        assertEquals("contoso-my.sharepoint.com:/personal/adele_contoso_onmicrosoft_com", SharePointUtils.extractPersonalSitePath(
                "https://contoso-my.sharepoint.com/personal/adele_contoso_onmicrosoft_com/Documents"));
        assertTrue(SharePointUtils.isPersonalSite(site("x", "https://contoso-my.sharepoint.com/personal/a")));
        assertFalse(SharePointUtils.isPersonalSite(site("x", "https://contoso.sharepoint.com/sites/a")));
        // Validity is judged from the host inside the id: a sharepoint.com host passes and any
        // other domain fails, even though webUrl is null.
        assertTrue(SharePointUtils.isValidSite(site("contoso.sharepoint.com,a,b", null)));
        assertFalse(SharePointUtils.isValidSite(site("contoso.example.com,a,b", null)));
    }

    @Test
    public void classifiesServiceErrors() {
        // The same message counts as not-authorized only on a SharePointOnlineServiceException,
        // not on a plain RuntimeException.
        assertTrue(SharePointUtils.isNotAuthorizedException(new SharePointOnlineServiceException("InvalidAuthenticationToken")));
        assertFalse(SharePointUtils.isNotAuthorizedException(new RuntimeException("InvalidAuthenticationToken")));
        // Access denied is recognised either by status 403 or by the Authorization_RequestDenied
        // text. A 404 is not treated as denied.
        assertTrue(SharePointUtils.isAccessDeniedException(new SharePointOnlineServiceException("Denied", 403)));
        assertTrue(SharePointUtils.isAccessDeniedException(new SharePointOnlineServiceException("Authorization_RequestDenied")));
        assertFalse(SharePointUtils.isAccessDeniedException(new SharePointOnlineServiceException("Not found", 404)));
        assertTrue(SharePointUtils.isNotFoundException(new SharePointOnlineServiceException("Not found", 404)));
        assertTrue(SharePointUtils.isNoFreeSpaceException(new SharePointOnlineServiceException(
                "This site has exceeded its maximum file storage limit.", 507)));
    }
}
