/*
 * Drives the content permission plugin's two servlets over HTTP on an embedded Host started once
 * for the whole class. The migrator test builds a source database in H2, posts its JDBC URL, and
 * reads the host's own database through its SessionFactory to see what was copied. The report
 * tests read the HTML report and post restrict-to-group operations to the same servlet.
 */
package com.atlassian.plugins.cps.migrator;

import com.atlassian.confluence.upgrade.upgradetask.DataAccessUtils;
import com.atlassian.plugins.cps.MyPluginComponent;
import com.atlassian.plugins.host.Host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.SessionFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContentPermissionPagesTest
{
    private static Host host;

    @BeforeAll
    static void startHost() throws Exception
    {
        System.setProperty("host.port", "0");
        host = new Host();
        host.start();
    }

    @AfterAll
    static void stopHost() throws Exception
    {
        host.stop();
    }

    @Test
    void migratorPageShowsTheForm() throws Exception
    {
        String page = send("GET", "/plugins/servlet/cps/migrator", null).body();
        assertTrue(page.contains("name=\"srcJdbcUrl\"") && page.contains("name=\"srcJdbcUsername\"")
                && page.contains("name=\"srcJdbcPassword\""), page);
    }

    @Test
    void migratorCopiesUserPermissionsUnderTheUsersKeys() throws Exception
    {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the connection below is
        // closed, so the migrator can open the same database from this URL.
        String source = "jdbc:h2:mem:source;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(source, "sa", ""); Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE CONTENT_PERM (ID BIGINT PRIMARY KEY, CP_TYPE VARCHAR(18), USERNAME VARCHAR(255),"
                    + " GROUPNAME VARCHAR(255), CPS_ID BIGINT, CREATOR VARCHAR(255), CREATIONDATE TIMESTAMP,"
                    + " LASTMODIFIER VARCHAR(255), LASTMODDATE TIMESTAMP)");
            // Four rows name a user and one names only a group. The migrator reports all four user
            // rows as found but copies only 6001 and 6002, and the group row is never copied.
            statement.execute("INSERT INTO CONTENT_PERM VALUES"
                    + " (6001, 'View', 'ALICE', NULL, 1003, 'Admin', TIMESTAMP '2020-05-06 13:45:10', 'admin', CURRENT_TIMESTAMP),"
                    + " (6002, 'Edit', 'user', NULL, 1002, 'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP),"
                    // no user key for 'ghost', and 5001 is in the wiki already: both are skipped
                    + " (6003, 'View', 'ghost', NULL, 2001, 'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP),"
                    + " (5001, 'View', 'admin', NULL, 1001, 'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP),"
                    + " (6004, 'View', NULL, 'wiki-users', 1001, 'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP)");
        }

        // The ';' is sent as %3B so the whole JDBC URL, with its H2 setting, arrives as one form
        // value.
        String result = send("POST", "/plugins/servlet/cps/migrator",
                "srcJdbcUrl=" + source.replace(";", "%3B") + "&srcJdbcUsername=sa&srcJdbcPassword=").body();
        assertTrue(result.contains("Found 4 user content permissions."), result);
        assertTrue(result.contains("Finished migrating 2 user content permissions."), result);
        // The re-index count is four, which matches the user rows found, not the two migrated.
        assertTrue(result.contains("Finished queueing 4 content objects for re-indexing."), result);

        JdbcTemplate wiki = DataAccessUtils.getJdbcTemplate(host.getService(SessionFactory.class));
        // Usernames and creators are replaced by user keys. 'ALICE' and 'Admin' map to key-alice
        // and key-admin, so the lookup ignores case.
        assertEquals(List.of(Map.of("ID", 6001L, "USERNAME", "key-alice", "CREATOR", "key-admin"),
                        Map.of("ID", 6002L, "USERNAME", "key-user", "CREATOR", "key-admin")),
                wiki.queryForList("SELECT ID, USERNAME, CREATOR FROM CONTENT_PERM WHERE ID > 6000 ORDER BY ID"));
        // The creation date is copied from the source row instead of being set to the time of
        // migration.
        assertEquals(Timestamp.valueOf("2020-05-06 13:45:10"),
                wiki.queryForObject("SELECT CREATIONDATE FROM CONTENT_PERM WHERE ID = 6001", Timestamp.class));

        // An unusable JDBC URL makes the migrator answer 500.
        assertEquals(500, send("POST", "/plugins/servlet/cps/migrator", "srcJdbcUrl=jdbc:nowhere:x&srcJdbcUsername=sa")
                .statusCode());
    }

    @Test
    void reportListsThePagesWithPermissionSetsBySpace() throws Exception
    {
        String report = send("GET", "/plugins/servlet/cps/report", null).body();
        assertTrue(report.contains("<p>3 pages."), report);
        String doc = space(report, "DOC");
        String team = space(report, "TEAM");
        // A page row shows the title, the id and its permission types, each type followed by a
        // space.
        assertTrue(doc.contains("<td>Roadmap</td><td>101</td><td>Edit View </td>") && doc.contains("<td>Salaries</td><td>102</td>"), doc);
        // Only the title and id are checked for TEAM, so this holds whether or not the restrict
        // test has already added a group restriction to page 201.
        assertTrue(team.contains("<td>Team notes</td><td>201</td>") && !team.contains("Roadmap"), team);
    }

    @Test
    void reportRestrictsTheSpacesPagesToAGroupOnce() throws Exception
    {
        // The operation restricts every page in the space to the group. On a second run, each page
        // that already has the restriction is reported instead of being given another, as the
        // single group entry in the report shows.
        String restricted = send("POST", "/plugins/servlet/cps/report", "operation=restrict-to-group&group-name=wiki-users&space-key=TEAM").body();
        assertTrue(restricted.contains("Every page was restricted."), restricted);
        String again = send("POST", "/plugins/servlet/cps/report", "operation=restrict-to-group&group-name=wiki-users&space-key=TEAM").body();
        assertTrue(again.contains("Team notes (201): View group restriction already exists for this page"), again);
        assertTrue(send("GET", "/plugins/servlet/cps/report", null).body()
                .contains("<td>Team notes</td><td>201</td><td>View </td><td>View for group wiki-users; </td>"));

        // Each of these requests either lacks a space key or names a space that does not exist,
        // and each gets 500.
        assertEquals(500, send("POST", "/plugins/servlet/cps/report", "operation=restrict-to-group&group-name=nobody").statusCode());
        assertEquals(500, send("POST", "/plugins/servlet/cps/report", "operation=restrict-to-group").statusCode());
        assertEquals(500, send("POST", "/plugins/servlet/cps/report",
                "operation=restrict-to-group&group-name=wiki-users&space-key=NONE").statusCode());
    }

    @Test
    void pluginExportsItsComponent()
    {
        assertEquals("myComponent", host.getService(MyPluginComponent.class).getName());
    }

    /** The part of the report from the space's heading to the next heading. */
    private static String space(String report, String spaceKey)
    {
        // Starts at the space's heading. The indexOf from offset 4 skips that heading's own "<h2"
        // at offset 0 and stops at the next one, so another heading must follow the space.
        String part = report.substring(report.indexOf("<h2 class=\"space\">" + spaceKey + "</h2>"));
        return part.substring(0, part.indexOf("<h2", 4));
    }

    private static HttpResponse<String> send(String method, String path, String form) throws Exception
    {
        // GET requests go without a body, while form posts get a URL-encoded body and a matching
        // Content-Type.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        if (form != null)
        {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
