/*
 * Shared fixed values for calling Microsoft Graph: endpoint bases, application IDs, a throttling
 * status, an error code, HTTP timeouts in milliseconds, permission-name lists per workload and a
 * set of license SKU IDs. The String and int fields are compile-time constants, so classes that
 * use them inline the values and must be recompiled when one changes. The permission lists are
 * fixed-size Arrays.asList views: set works, but add or remove throws
 * UnsupportedOperationException.
 */
package com.company.product.libs.office365.services;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Office365LibraryConstants {
    // Constants related to Azure Active Directory and Microsoft Graph API
    public static final String PRODUCTION_GRAPH_ENDPOINT = "https://graph.microsoft.com/v1.0";
    // Constants related to Azure Active Directory and Microsoft Graph API
    public static final String BETA_GRAPH_ENDPOINT = "https://graph.microsoft.com/beta";

    public static final String MS_GRAPH_API_APP_ID = "00000003-0000-0000-c000-000000000000";
    public static final String EXCHANGE_ONLINE_APP_ID = "00000002-0000-0ff1-ce00-000000000000";
    public static final String SHAREPOINT_ONLINE_APP_ID = "00000003-0000-0ff1-ce00-000000000000";

    // HTTP status returned when Microsoft Graph API throttles due to too many requests
    public static final int HTTP_TOO_MANY_REQUESTS = 429;

    // error code which signifies that there is an invalid request
    public static final String INVALID_REQUEST_CODE = "invalidRequest";

    // HTTP custom timeout
    public static final int CONNECT_TIMEOUT_MS = 180000;
    /**
     * 300000 ms is 5 minutes, against 3 minutes (180000 ms) for connecting.
     */
    public static final int DEFAULT_SOCKET_TIMEOUT_MS = 300000;
    /**
     * Same 3-minute value as the connect timeout.
     */
    public static final int CONNECTION_REQUEST_TIMEOUT_MS = 180000;
    /**
     * 21600000 ms is 6 hours (6 × 60 × 60 × 1000), 72 times the default socket timeout.
     */
    public static final int LONG_SOCKET_TIMEOUT_MS = 21600000;

    /**
     * Every required list begins with User.Read.All; the names are plain strings and nothing here
     * checks their spelling or case.
     */
    public static final List<String> USER_MAILBOX_PERMISSIONS = Arrays.asList("User.Read.All",
            "MailboxSettings.Read", "Mail.ReadWrite");
    public static final List<String> GROUP_MAILBOX_PERMISSIONS = Arrays.asList("User.Read.All",
            "MailboxSettings.Read", "Group.ReadWrite.All", "GroupMember.Read.All", "Notes.ReadWrite.All",
            "Files.Read.All", "Files.ReadWrite.All");
    public static final List<String> ONE_DRIVE_PERMISSIONS = Arrays.asList("User.Read.All", "Files.ReadWrite.All");
    public static final List<String> SHARE_POINT_PERMISSIONS = Arrays.asList("User.Read.All",
            "Group.ReadWrite.All", "Sites.ReadWrite.All", "Sites.FullControl.All", "Sites.Manage.All");
    public static final List<String> OPTIONAL_MAILBOX_PERMISSIONS = Arrays.asList("Calendars.ReadWrite",
            "Contacts.ReadWrite");
    public static final List<String> OPTIONAL_EXCHANGE_ONLINE_PERMISSIONS = Arrays.asList("full_access_as_app");
    /**
     * Sites.FullControl.All is the only name found both in an optional list and in a required one,
     * SHARE_POINT_PERMISSIONS.
     */
    public static final List<String> OPTIONAL_SHAREPOINT_ONLINE_PERMISSIONS = Arrays.asList("Sites.FullControl.All");

    public static final List<String> TEAM_PERMISSIONS = Arrays.asList("User.Read.All",
            "Group.ReadWrite.All", "Files.ReadWrite.All", "Team.ReadBasic.All", "TeamSettings.ReadWrite.All",
            "TeamsAppInstallation.ReadWriteAndConsentForTeam.All", "TeamMember.ReadWrite.All", "ChannelMessage.Read.All",
            "Channel.Create", "ChannelSettings.ReadWrite.All", "TeamsTab.ReadWrite.All",
            "TeamworkTag.ReadWrite.All");

    /**
     * A HashSet gives constant-time contains checks; lookup compares whole strings exactly and
     * case-sensitively, so an ID in upper case or wrapped in braces is not found.
     */
    public static final Set<String> STUDENT_LICENSE_SKU_ID_SET = new HashSet<>(Arrays.asList(
            "8fc2205d-4e51-4401-97f0-5c89ef1aafbb",
            "314c4481-f395-4525-be8b-2ec4bb1e9d91",
            "ee656612-49fa-43e5-b67e-cb1fdf7699df",
            "1164451b-e2e5-4c9e-8fa6-e5122d90dbdc",
            "d37ba356-38c5-4c82-90da-3d714f72a382",
            "05e8cabf-68b5-480f-a930-2143d472d959",
            "7cfd9a2b-e110-4c39-bf20-c6a3f36a3121",
            "18250162-5d87-4436-a834-d795c15c80f3",
            "46c119d4-0379-4a9d-85e4-97c66d3f909e",
            "31d57bc7-3a05-4867-ab53-97a17835a411",
            "a25c01ce-bab1-47e9-a6d0-ebe939b99ff9",
            "81441ae1-0b31-4185-a6c0-32b6b84d419f",
            "98b6e773-24d4-4c0d-a968-6e787a1f8204",
            "476aad1e-7a7f-473c-9d20-35665a5cbd4f",
            "f6e603f1-1a6d-4d32-a730-34b809cb9731",
            "bc86c9cd-3058-43ba-9972-141678675ac1",
            "afbb89a7-db5f-45fb-8af0-1bc5c5015709",
            "160d609e-ab08-4fce-bc1c-ea13321942ac",
            "e82ae690-a2d5-4d76-8d30-7c6e01e6022e"
    ));
}
