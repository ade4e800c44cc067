/*
 * Holds SDK Drive objects; the given list is kept by reference, not copied, so changes to it
 * appear in getDrives.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.extensions.Drive;

import java.util.List;

public class GetOneDrivesResponse {
    private final List<Drive> drives;

    public GetOneDrivesResponse(List<Drive> drives) {
        this.drives = drives;
    }

    public List<Drive> getDrives() {
        return drives;
    }
}
