/*
 * Parses SharePoint site ids, hostnames and drive URLs, and classifies sites and SharePoint
 * errors. Site ids are read as comma-separated fields with the hostname first. The error checks
 * match only SharePointOnlineServiceException, by message text or by status code.
 */
package com.company.product.libs.office365.services.graph.utils;

import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.microsoft.graph.models.extensions.Site;

import java.util.Objects;

public class SharePointUtils {

    private static final String PERSONAL_SITE_SUFFIX = "-my.sharepoint.com";
    private static final String COMMON_SITE_SUFFIX = ".sharepoint.com";

    /**
     * A null id gives null; otherwise the first comma field is cut at the SharePoint suffix, e.g.
     * "tenant.sharepoint.com,a,b" gives "tenant".
     */
    public static String extractDomainFromSharePointSiteId(String siteId) {
        return Objects.nonNull(siteId) ? getSharepointComPrefix(getSharePointHostname(siteId)) : null;
    }

    /**
     * Keeps the first two comma fields, e.g. "h,a,b" gives "h,a"; an id with fewer than two fields
     * makes the indexing throw.
     */
    public static String extractSiteCollectionIdFromSiteId(String siteId) {
        String[] parts = siteId.split(",");

        return parts[0] + "," + parts[1];
    }

    private static String getSharePointHostname(String siteId) {

        return siteId.split(",")[0];
    }

    /**
     * With the local flag false, the common suffix is always the split point, so
     * "tenant-my.sharepoint.com" gives "tenant-my" and "tenant.sharepoint.com" gives "tenant".
     */
    public static String getSharepointComPrefix(String hostname) {
        boolean ignorePersonalSuffix = false;
        if (ignorePersonalSuffix && hostname.contains(PERSONAL_SITE_SUFFIX)) {
            return hostname.split(PERSONAL_SITE_SUFFIX)[0];
        } else {
            return hostname.split(COMMON_SITE_SUFFIX)[0];
        }
    }

    public static String extractPersonalSitePath(String driveWebUrl) {
        String domainName = driveWebUrl.substring(driveWebUrl.indexOf("//") + 2,
                driveWebUrl.indexOf("/personal/"));
        String path = driveWebUrl.substring(driveWebUrl.indexOf("/personal/"),
                driveWebUrl.lastIndexOf("/Documents"));

        return domainName + ":" + path;
    }

    public static boolean isPersonalSite(Site site) {
        return site.webUrl.contains(PERSONAL_SITE_SUFFIX);
    }

    /**
     * Personal "-my" hosts also pass, since they too end with the common suffix.
     */
    public static boolean isValidSite(Site site) {
        String hostname = getSharePointHostname(site.id);

        return hostname != null && hostname.endsWith(COMMON_SITE_SUFFIX);
    }

    public static boolean isNotAuthorizedException(Throwable e) {
        return (e instanceof SharePointOnlineServiceException)
                && (e.getMessage().contains("InvalidAuthenticationToken"));
    }

    /**
     * The status code stays 0 unless the exception was built with the message-and-status
     * constructor, so the 403 and 404 checks only match such exceptions.
     */
    public static boolean isAccessDeniedException(Throwable e) {
        return (e instanceof SharePointOnlineServiceException)
                && (e.getMessage().contains("Authorization_RequestDenied")
                || ((SharePointOnlineServiceException) e).getStatusCode() == 403);
    }

    public static boolean isNotFoundException(Throwable e) {
        return (e instanceof SharePointOnlineServiceException)
                && (((SharePointOnlineServiceException) e).getStatusCode() == 404);
    }

    public static boolean isNoFreeSpaceException(Throwable e) {

        return e instanceof SharePointOnlineServiceException
                && e.getMessage().contains("This site has exceeded its maximum file storage limit");
    }
}
