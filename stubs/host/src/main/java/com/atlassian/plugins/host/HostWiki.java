// Stand-in for the wiki host's data services (pages, content permissions, permission sets, indexer, caches, settings,
// users and groups), all over one SQL database whose schema ships with the stand-in (wiki-schema.sql).
package com.atlassian.plugins.host;

import bucket.user.UserAccessor;

import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.persistence.dao.ContentPermissionSetDao;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.user.Group;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import javax.sql.DataSource;

import net.sf.hibernate.SessionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.transaction.PlatformTransactionManager;

public class HostWiki implements PageManager, ContentPermissionManager, ContentPermissionSetDao, ConfluenceIndexer,
        CacheManager, UserAccessor, SettingsManager
{
    private static final Logger log = LoggerFactory.getLogger(HostWiki.class);

    private final DataSource dataSource;
    private final JdbcTemplate jdbc;
    private final Supplier<String> baseUrl;

    public HostWiki(String url, String user, String password, Supplier<String> baseUrl) throws Exception
    {
        this.dataSource = new DriverManagerDataSource(url, user, password);
        this.jdbc = new JdbcTemplate(dataSource);
        this.baseUrl = baseUrl;
        try (Connection connection = dataSource.getConnection())
        {
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("wiki-schema.sql"));
            if (jdbc.queryForObject("SELECT COUNT(*) FROM SPACES", Integer.class) == 0)
            {
                ScriptUtils.executeSqlScript(connection, new ClassPathResource("wiki-data.sql"));
            }
        }
    }

    public PlatformTransactionManager transactionManager()
    {
        return new DataSourceTransactionManager(dataSource);
    }

    /** The session factory that plug-ins get: it only supplies the database, for DataAccessUtils. */
    public SessionFactory sessionFactory()
    {
        return (SessionFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SessionFactory.class, Supplier.class}, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "get":
                            return dataSource;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "host session factory";
                        default:
                            // Every Hibernate method of this session factory throws here, unlike a
                            // Hibernate SessionFactory, which opens sessions; only the Supplier
                            // view's get works, returning the data source.
                            throw new UnsupportedOperationException("The host stand-in has no Hibernate sessions");
                    }
                });
    }

    @Override
    public Page getPage(long id)
    {
        if (jdbc.queryForObject("SELECT COUNT(*) FROM CONTENT WHERE CONTENTID = ?", Integer.class, id) == 0)
        {
            return null;
        }
        List<ContentPermission> permissions = jdbc.query("SELECT cp.CP_TYPE, cp.USERNAME, cp.GROUPNAME, cp.CREATIONDATE"
                        + " FROM CONTENT_PERM cp JOIN CONTENT_PERM_SET cps ON cp.CPS_ID = cps.ID WHERE cps.CONTENT_ID = ?",
                (rs, row) -> new ContentPermission(rs.getString(1), rs.getString(2), rs.getString(3), rs.getTimestamp(4)), id);
        return new Page(id, permissions);
    }

    @Override
    public ContentPermissionSet getById(long id)
    {
        List<ContentPermissionSet> sets = jdbc.query("SELECT CONTENT_ID, CONT_PERM_TYPE FROM CONTENT_PERM_SET WHERE ID = ?",
                (rs, row) -> {
                    Page page = getPage(rs.getLong(1));
                    return page == null ? null : page.getContentPermissionSet(rs.getString(2));
                }, id);
        return sets.isEmpty() ? null : sets.get(0);
    }

    @Override
    public void addContentPermission(ContentPermission permission, Page page)
    {
        List<Long> sets = jdbc.queryForList("SELECT ID FROM CONTENT_PERM_SET WHERE CONTENT_ID = ? AND CONT_PERM_TYPE = ?",
                Long.class, page.getId(), permission.getType());
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long setId;
        if (sets.isEmpty())
        {
            setId = nextId("CONTENT_PERM_SET");
            jdbc.update("INSERT INTO CONTENT_PERM_SET (ID, CONT_PERM_TYPE, CONTENT_ID, CREATIONDATE, LASTMODDATE)"
                    + " VALUES (?, ?, ?, ?, ?)", setId, permission.getType(), page.getId(), now, now);
        }
        else
        {
            setId = sets.get(0);
        }
        Date created = permission.getCreationDate();
        jdbc.update("INSERT INTO CONTENT_PERM (ID, CP_TYPE, USERNAME, GROUPNAME, CPS_ID, CREATIONDATE, LASTMODDATE)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)", nextId("CONTENT_PERM"), permission.getType(),
                permission.getUserKey(), permission.getGroupName(), setId,
                created == null ? now : new Timestamp(created.getTime()), now);
    }

    private long nextId(String table)
    {
        return jdbc.queryForObject("SELECT COALESCE(MAX(ID), 0) + 1 FROM " + table, Long.class);
    }

    @Override
    public void reIndex(Page content)
    {
        // Only logs in this stub, unlike the Confluence indexer, which queues the content so its
        // search index entry is rebuilt.
        log.info("Queued {} for re-indexing", content);
    }

    @Override
    public void flushCaches()
    {
        // Only logs in this stub, unlike Atlassian's CacheManager, which clears every cache it
        // manages.
        log.info("Caches flushed");
    }

    @Override
    public Group getGroup(String name)
    {
        List<String> names = jdbc.queryForList("SELECT GROUPNAME FROM GROUPS WHERE GROUPNAME = ?", String.class, name);
        return names.isEmpty() ? null : () -> names.get(0);
    }

    @Override
    public Group createGroup(String name)
    {
        jdbc.update("INSERT INTO GROUPS (GROUPNAME) VALUES (?)", name);
        return () -> name;
    }

    @Override
    public Settings getGlobalSettings()
    {
        return new Settings(baseUrl.get());
    }
}
