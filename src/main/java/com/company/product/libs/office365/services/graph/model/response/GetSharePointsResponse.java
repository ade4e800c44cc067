/*
 * Pairs a list of SDK Site objects with a map from string keys to SharePointOnlineService
 * instances. Both are stored exactly as passed, with no copying or null checks, so the caller
 * keeps ownership.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.extensions.Site;

import java.util.List;
import java.util.Map;

public class GetSharePointsResponse {
    private final List<Site> rootSites;
    /**
     * Keys are used as the caller supplied them; nothing here normalizes or checks them.
     */
    private final Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap;

    public GetSharePointsResponse(List<Site> rootSites, Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap) {
        this.rootSites = rootSites;
        this.domainSharePointOnlineServiceMap = domainSharePointOnlineServiceMap;
    }

    public List<Site> getRootSites() {
        return rootSites;
    }

    public Map<String, SharePointOnlineService> getDomainSharePointOnlineServiceMap() {
        return domainSharePointOnlineServiceMap;
    }
}
