/*
 * Wraps a list of Graph users, kept in a final field and returned by the getter as given.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.extensions.User;

import java.util.List;

public class GetUsersResponse {
    private final List<User> users;

    public GetUsersResponse(List<User> users) {
        // Stored without copying or null check.
        this.users = users;
    }

    public List<User> getUsers() {
        return users;
    }
}
