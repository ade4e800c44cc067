/*
 * Holds SDK Group objects; the list passed in is stored uncopied, so later edits to it show
 * through getGroups.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.extensions.Group;

import java.util.List;

public class GetGroupsResponse {
    private final List<Group> groups;

    public GetGroupsResponse(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }
}
