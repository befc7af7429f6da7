/*
 * Tells a room history search whether the test expects the patterns to be found or absent.
 */
package com.atlassian.plugins.hipchat.integration;

public enum RoomHistorySearchResultExpectation
{
    EXPECT_IN_ROOM_HISTORY,
    EXPECT_NOT_IN_ROOM_HISTORY
}
