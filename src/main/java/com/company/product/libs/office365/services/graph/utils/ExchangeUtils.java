/*
 * Decides from its assigned licence SKU ids whether a Graph user is left out of licence counting.
 */
package com.company.product.libs.office365.services.graph.utils;

import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.microsoft.graph.models.extensions.User;

import java.util.List;
import java.util.stream.Collectors;

public class ExchangeUtils {

    public static final String LABEL_CONTACT = "Contacts";

    /**
     * True only when every assigned SKU id is in the student set; a null user or a null or empty
     * licence list gives false.
     */
    public static boolean shouldIgnoreLicenceCounting(User user) {
        if (user != null && user.assignedLicenses != null && !user.assignedLicenses.isEmpty()) {
            List<String> assignLicensesSkuIds =
                    user.assignedLicenses.stream().map(l -> l.skuId.toString()).collect(Collectors.toList());
            return Office365LibraryConstants.STUDENT_LICENSE_SKU_ID_SET.containsAll(assignLicensesSkuIds);
        } else {
            return false;
        }
    }
}
