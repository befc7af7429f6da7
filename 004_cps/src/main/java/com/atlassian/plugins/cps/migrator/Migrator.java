package com.atlassian.plugins.cps.migrator;

import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.persistence.dao.ContentPermissionSetDao;
import com.atlassian.confluence.upgrade.upgradetask.DataAccessUtils;
import com.atlassian.crowd.embedded.impl.IdentifierUtils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.hibernate.SessionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Migrates user content permissions from a source database to the current product database. To do this, the
 * migrator connects directly to the source database over JDBC, and via Hibernate to the destination database.
 * <p/>
 * Content objects associated with migrated permissions are re-indexed.
 */
public class Migrator
{
    private static final Logger log = LoggerFactory.getLogger(Migrator.class);
    private SessionFactory sessionFactory;
    private PlatformTransactionManager transactionManager;
    private CacheManager cacheManager;
    private ContentPermissionSetDao contentPermissionSetDao;
    private ConfluenceIndexer indexer;

    /**
     * <p>Gets all user content permissions from the source database and stores them in the current database.</p>
     *
     * @param srcJdbcUrl      the source database JDBC URL
     * @param srcJdbcUsername the source database username
     * @param srcJdbcPassword the source database password
     * @param writer          the result of the operation; it is recommended to use HTML format as you might use the
     *                        output of this operation directly
     * @throws Exception if anything goes wrong
     */
    public void migrate(String srcJdbcUrl, String srcJdbcUsername, String srcJdbcPassword, PrintWriter writer)
            throws Exception
    {
        Collection<ContentPerm> contentPerms = selectContentPerms(srcJdbcUrl, srcJdbcUsername, srcJdbcPassword, writer);

        String msg = "Found " + contentPerms.size() + " user content permissions.\n" +
                "Inserting them to destination database...";
        log.warn(msg);
        writer.append("<p>" + msg + "</p>");

        int migratedContentPermCount = migrateContentPerms(contentPerms);

        msg = "Finished migrating " + migratedContentPermCount + " user content permissions.";
        log.warn(msg);
        writer.append("<p>" + msg + "</p>");

        // Flush the caches before re-indexing
        cacheManager.flushCaches();

        // Re-index all affected content
        msg = "Queuing affected content objects for re-indexing...";
        log.warn(msg);
        writer.append("<p>" + msg + "</p>");
        int reIndexedContentCount = reIndexContent(contentPerms);
        msg = "Finished queueing " + reIndexedContentCount + " content objects for re-indexing.";
        log.warn(msg);
        writer.append("<p>" + msg + "</p>");
    }

    /**
     * Selects all user content permissions from the source database.
     *
     * @param srcJdbcUrl      the source database JDBC URL
     * @param srcJdbcUsername the source database username
     * @param srcJdbcPassword the source database password
     * @param writer          A stream to trace results into
     * @throws SQLException if anything goes wrong
     */
    private Collection<ContentPerm> selectContentPerms(String srcJdbcUrl, String srcJdbcUsername,
                                                       String srcJdbcPassword,
                                                       PrintWriter writer) throws SQLException
    {
        Collection<ContentPerm> contentPerms = new ArrayList<ContentPerm>();

        // Connect to the source database
        String msg = "Looking for user content permissions to migrate...";
        log.warn(msg);
        writer.append("<p>" + msg + "</p>");
        Connection srcConn = DriverManager.getConnection(srcJdbcUrl, srcJdbcUsername, srcJdbcPassword);
        try
        {
            Statement st = srcConn.createStatement();
            try
            {
                ResultSet rs = st.executeQuery("SELECT ID, CP_TYPE, USERNAME, CPS_ID, CREATOR," +
                        " CREATIONDATE, LASTMODIFIER, LASTMODDATE FROM CONTENT_PERM WHERE USERNAME IS NOT NULL");
                try
                {
                    while (rs.next())
                    {
                        ContentPerm contentPerm = new ContentPerm();
                        contentPerm.id = rs.getLong(1);
                        contentPerm.cp_type = rs.getString(2);
                        contentPerm.username = toLowerCase(rs.getString(3));
                        contentPerm.cps_id = rs.getLong(4);
                        contentPerm.creator = toLowerCase(rs.getString(5));
                        contentPerm.creationdate = rs.getTimestamp(6);
                        contentPerm.lastmodifier = toLowerCase(rs.getString(7));
                        contentPerm.lastmoddate = rs.getTimestamp(8);

                        contentPerms.add(contentPerm);
                    }
                }
                finally
                {
                    rs.close();
                }
            }
            finally
            {
                st.close();
            }
        }
        finally
        {
            srcConn.close();
        }

        return contentPerms;
    }

    /**
     * @return <code>identifier</code> converted to lower case if not <code>null</code> or <code>null</code>
     */
    private static String toLowerCase(String identifier)
    {
        return identifier != null ? IdentifierUtils.toLowerCase(identifier) : null;
    }

    /**
     * Inserts the collection of user content permissions into the current product database.
     *
     * @param contentPerms the collection of user content permissions, never null
     * @return the number of user content permissions inserted
     */
    private int migrateContentPerms(Collection<ContentPerm> contentPerms)
    {
        JdbcOperations jdbc = DataAccessUtils.getJdbcTemplate(sessionFactory);
        Map<String, String> userKeyByUsername = findUserKeys(jdbc, contentPerms);
        return insertContentPerms(jdbc, contentPerms, userKeyByUsername);
    }

    /**
     * Finds user keys for the usernames referenced by these permissions.
     *
     * @param jdbc         interface for database operations using SQL
     * @param contentPerms content permissions to use as a source of usernames for conversion to user keys; never null
     * @return user keys associated with usernames; may contain <code>null</code> value if no user key exists for a
     *         username
     */
    private Map<String, String> findUserKeys(final JdbcOperations jdbc, Collection<ContentPerm> contentPerms)
    {
        Map<String, String> userKeyByUsername = new HashMap<String, String>();

        for (final ContentPerm contentPerm : contentPerms)
        {
            // Find and store user key for each username referenced by a permission
            addMissingUserKeys(userKeyByUsername, jdbc, contentPerm.username, contentPerm.creator, contentPerm.lastmodifier);
        }
        return userKeyByUsername;
    }

    private void addMissingUserKeys(Map<String, String> userKeyByUsername, final JdbcOperations jdbc,
                                    String... usernames)
    {
        for (String username : usernames)
        {
            if (!userKeyByUsername.containsKey(username))
            {
                // Find the user key for this username and store it so we can re-use it
                final String selectUserKeySql = "SELECT user_key FROM user_mapping WHERE lower_username = ?";
                String userKey = (String) jdbc.query(selectUserKeySql, new Object[]{username}, new ResultSetExtractor()
                {
                    public String extractData(ResultSet rs) throws SQLException, DataAccessException
                    {
                        return rs.next() ? rs.getString(1) : null;
                    }
                });

                userKeyByUsername.put(username, userKey);
            }
        }
    }

    /**
     * Inserts the specific user content permissions into the current product database.
     *
     * @param jdbc             interface for database operations using SQL
     * @param contentPerms     the content perms to insert; never null
     * @param userKeyByUsername the user key to use for each specific username referenced by a content perm
     * @return the number of permissions inserted
     */
    private int insertContentPerms(final JdbcOperations jdbc,
                                   Collection<ContentPerm> contentPerms,
                                   final Map<String, String> userKeyByUsername)
    {
        int successCount = 0;

        for (final ContentPerm contentPerm : contentPerms)
        {
            try
            {
                TransactionDefinition transactionDefinition =
                        new DefaultTransactionAttribute(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                TransactionTemplate template = new TransactionTemplate(transactionManager, transactionDefinition);
                template.execute(new TransactionCallback()
                {
                    public Object doInTransaction(TransactionStatus transactionStatus)
                    {
                        jdbc.update("INSERT INTO CONTENT_PERM" +
                                " (ID, CP_TYPE, USERNAME, CPS_ID, CREATOR, CREATIONDATE, LASTMODIFIER, LASTMODDATE)" +
                                " VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                                new Object[]{contentPerm.id,
                                contentPerm.cp_type,
                                userKeyByUsername.get(contentPerm.username),
                                contentPerm.cps_id,
                                userKeyByUsername.get(contentPerm.creator),
                                contentPerm.creationdate,
                                userKeyByUsername.get(contentPerm.lastmodifier),
                                contentPerm.lastmoddate});

                        return null;
                    }
                });

                successCount++;
            }
            catch (DataIntegrityViolationException e)
            {
                // Either the content perm already exists, or the content perm set, the creating user or
                // the modifying user cannot be found in the new database
                log.warn("Could not migrate " + contentPerm + ": " + e.getMessage());
            }
        }

        return successCount;
    }

    /**
     * Indexes the objects identified by the content permissions.
     *
     * @param contentPerms the content permissions, never null
     * @return the number of objects queued for re-indexing
     */
    private int reIndexContent(Collection<ContentPerm> contentPerms)
    {
        Set<Long> contentPermSetIds = new HashSet<Long>();
        for (ContentPerm contentPerm : contentPerms)
        {
            contentPermSetIds.add(contentPerm.cps_id);
        }

        final AtomicInteger successCount = new AtomicInteger(0);
        for (final Long contentPermSetId : contentPermSetIds)
        {
            TransactionDefinition transactionDefinition =
                    new DefaultTransactionAttribute(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            TransactionTemplate template = new TransactionTemplate(transactionManager, transactionDefinition);
            template.execute(new TransactionCallback()
            {
                public Object doInTransaction(TransactionStatus transactionStatus)
                {
                    ContentPermissionSet contentPermissionSet = contentPermissionSetDao.getById(contentPermSetId);
                    if (contentPermissionSet != null)
                    {
                        indexer.reIndex(contentPermissionSet.getOwningContent());

                        successCount.incrementAndGet();
                    }

                    return null;
                }
            });
        }

        return successCount.get();
    }

    private static class ContentPerm
    {
        long id;
        String cp_type;
        String username;
        long cps_id;
        String creator;
        Timestamp creationdate;
        String lastmodifier;
        Timestamp lastmoddate;

        @Override
        public String toString()
        {
            return "ContentPerm{" +
                    "id=" + id +
                    ", cp_type='" + cp_type + '\'' +
                    ", username='" + username + '\'' +
                    ", cps_id=" + cps_id +
                    ", creator='" + creator + '\'' +
                    ", creationdate=" + creationdate +
                    ", lastmodifier='" + lastmodifier + '\'' +
                    ", lastmoddate=" + lastmoddate +
                    '}';
        }
    }

    public void setSessionFactory(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager)
    {
        this.transactionManager = transactionManager;
    }

    public void setCacheManager(CacheManager cacheManager)
    {
        this.cacheManager = cacheManager;
    }

    public void setContentPermissionSetDao(ContentPermissionSetDao contentPermissionSetDao)
    {
        this.contentPermissionSetDao = contentPermissionSetDao;
    }

    public void setIndexer(ConfluenceIndexer indexer)
    {
        this.indexer = indexer;
    }
}
