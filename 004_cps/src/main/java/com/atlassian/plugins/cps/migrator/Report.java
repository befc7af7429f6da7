/*
 * Builds a report of the pages that have content permission sets and lets a group restriction be
 * applied to them. getCpsReferencedPages reads every permission set joined to its content and
 * space, folding rows into one PageReference per content ID. It then marks as temporary any page
 * permission whose creation date equals CREATION_DATE. restrictViewing stamps the group
 * permissions it adds with that same date, which is how the two methods link up. getPagesBySpace
 * regroups the references for display, and the collaborators are injected through the setters
 * before use.
 */
package com.atlassian.plugins.cps.migrator;

import bucket.user.UserAccessor;

import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.upgrade.upgradetask.DataAccessUtils;
import com.atlassian.user.Group;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.hibernate.SessionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A report to aid in CPS migration.
 */
public class Report
{
    private static final Logger log = LoggerFactory.getLogger(Report.class);
    /**
     * The right join keeps every permission set row even when no CONTENT row matches, leaving the
     * title and space columns null. The left join keeps content without a space. There is one row
     * per set, so a page with both a view and an edit set yields two rows.
     */
    private static final String CPS_SQL = "select c.CONTENTID, c.TITLE, s.SPACEKEY, s.SPACENAME," +
            " cps.CONT_PERM_TYPE from CONTENT c " +
            "right join CONTENT_PERM_SET cps on cps.CONTENT_ID = c.CONTENTID " +
            "left join SPACES s on c.SPACEID = s.SPACEID";
    /**
     * Marker timestamp, 1000 ms after the epoch. Permissions added by restrictViewing carry it,
     * and getCpsReferencedPages treats an exact millisecond match as temporary.
     */
    private static final Date CREATION_DATE = new Date(1000L); // Jan 1 1970

    private UserAccessor userAccessor;
    private SessionFactory sessionFactory;
    private ContentPermissionManager cpm;
    private PageManager pageManager;
    private PlatformTransactionManager transactionManager;
    private CacheManager cacheManager;

    /**
     * Looks the group up first, so calling this twice with the same name creates the group only
     * once.
     */
    public Group createGroup(String groupName)
    {
        Group group = userAccessor.getGroup(groupName);

        if (group == null)
        {
            return userAccessor.createGroup(groupName);
        }
        else
        {
            return group;
        }
    }

    /**
     * Returns a map from page to the reason it was not fully restricted. The map is keyed by page,
     * so a later reason replaces an earlier one: a page whose view and edit restrictions both
     * already exist keeps only the edit message.
     */
    public Map<PageReference, String> restrictViewing(final Collection<PageReference> pages, final Group restrictTo)
    {
        // All pages are processed in one new transaction that suspends any transaction the caller
        // has open.
        TransactionDefinition transactionDefinition =
                new DefaultTransactionAttribute(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionTemplate template = new TransactionTemplate(transactionManager, transactionDefinition);
        Map<PageReference, String> incomplete = (Map<PageReference, String>) template.execute(new TransactionCallback()
        {

            public Object doInTransaction(TransactionStatus transactionStatus)
            {
                Map<PageReference, String> incomplete = new HashMap<PageReference, String>();
                for (PageReference page : pages)
                {
                    Set<String> permissionTypes = page.getTypes();
                    for (String permissionType : permissionTypes)
                    {
                        ContentPermission perm = null;

                        // Only view and edit types are translated into group permissions. Other
                        // types are logged and skipped without an entry in the returned map.
                        if (ContentPermission.VIEW_PERMISSION.equals(permissionType))
                        {
                            perm = ContentPermission.createGroupPermission(ContentPermission.VIEW_PERMISSION,
                                    restrictTo.getName());
                        }
                        else if (ContentPermission.EDIT_PERMISSION.equals(permissionType))
                        {
                            perm = ContentPermission.createGroupPermission(ContentPermission.EDIT_PERMISSION,
                                    restrictTo.getName());
                        }
                        else
                        {
                            log.warn(page + " had an unknown restriction of type: " + permissionType);
                            continue;
                        }

                        // The marker date is what lets getCpsReferencedPages later recognise this
                        // permission as temporary.
                        perm.setCreationDate(CREATION_DATE);

                        try
                        {
                            // The page is loaded again by ID because it may have been deleted
                            // since the report was built.
                            Page ceo = pageManager.getPage(page.getId());
                            if (ceo != null)
                            {
                                // A permission is added only when the page's set for this type
                                // does not already contain an equal one; otherwise the page is
                                // reported instead.
                                if (!ceo.getContentPermissionSet(perm.getType()).contains(perm))
                                {
                                    cpm.addContentPermission(perm, ceo);
                                    log.info("Created content perm " + perm + " for page " + page);
                                }
                                else
                                {
                                    incomplete.put(page, perm.getType() + " group restriction already exists for this page");
                                }
                            }
                            else
                            {
                                incomplete.put(page, "This page no longer exists");
                            }
                        }
                        catch (Exception ex)
                        {
                            // Each permission's failure is caught separately, so the remaining
                            // permissions and pages are still attempted.
                            incomplete.put(page, "Exception: " + ex.getMessage());
                        }
                    }
                }
                return incomplete;
            }
        });
        log.info("Flushing caches after restrictions have been applied.");
        // Caches are flushed only after the transaction callback has returned, so later reads see
        // the new restrictions.
        cacheManager.flushCaches();

        return incomplete;
    }

    /**
     * Returns one PageReference per content ID, with every permission set type seen for that ID
     * and any marker-dated permissions.
     */
    public Collection<PageReference> getCpsReferencedPages()
    {
        JdbcTemplate jdbc = DataAccessUtils.getJdbcTemplate(sessionFactory);

        final Map<Long, PageReference> result = new HashMap<Long, PageReference>();
        jdbc.query(CPS_SQL, new RowCallbackHandler()
        {
            public void processRow(ResultSet rs) throws SQLException
            {
                // JDBC getLong returns 0 for SQL NULL, so all permission sets without matching
                // content collapse into a single reference with ID 0.
                long id = rs.getLong(1);
                String title = rs.getString(2);
                String spaceKey = rs.getString(3);
                String spaceName = rs.getString(4);
                String type = rs.getString(5);
                // A second row for the same content ID only adds its type, so the title and space
                // come from the first row seen.
                PageReference page = result.get(id);
                if (page == null)
                {
                    page = new PageReference(id, title, spaceName, spaceKey, type);
                    result.put(id, page);
                }
                else
                {
                    page.addType(type);
                }
            }
        });

        // Work out which content perms are artificial
        for (PageReference pageReference : result.values())
        {
            // An ID of 0 or a deleted page gives no Page, and that reference keeps an empty
            // temporary permission collection.
            Page page = pageManager.getPage(pageReference.getId());
            if (page == null)
            {
                // The permission set has no page behind it
                continue;
            }
            List<ContentPermission> permissions = page.getPermissions();
            for (ContentPermission permission : permissions)
            {
                // An exact match to the marker's millisecond value is required; any other creation
                // date counts as a real permission.
                if (permission.getCreationDate().getTime() == CREATION_DATE.getTime())
                {
                    pageReference.addTemporaryContentPermission(permission);
                }
            }
        }

        return result.values();
    }

    /**
     * Groups the references by space key in input order within each list; a null space key becomes
     * a key of its own.
     */
    public Map<String, Collection<PageReference>> getPagesBySpace(Collection<PageReference> pageReferences)
    {
        HashMap<String, Collection<PageReference>> result = new HashMap<String, Collection<PageReference>>();
        for (PageReference pageReference : pageReferences)
        {
            Collection<PageReference> pageReferenceList = result.get(pageReference.getSpaceKey());
            if (pageReferenceList == null)
            {
                pageReferenceList = new ArrayList<PageReference>();
                result.put(pageReference.getSpaceKey(), pageReferenceList);
            }
            pageReferenceList.add(pageReference);
        }
        return result;
    }

    /**
     * A plain lookup that does not create the group.
     */
    public Group getGroupByName(String groupName)
    {
        return userAccessor.getGroup(groupName);
    }

    public void setUserAccessor(final UserAccessor userAccessor)
    {
        this.userAccessor = userAccessor;
    }

    public void setSessionFactory(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    public void setContentPermissionManager(ContentPermissionManager cpm)
    {
        this.cpm = cpm;
    }

    public void setPageManager(PageManager pageManager)
    {
        this.pageManager = pageManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager)
    {
        this.transactionManager = transactionManager;
    }

    public void setCacheManager(CacheManager cacheManager)
    {
        this.cacheManager = cacheManager;
    }

    /**
     * Mutable row holder for the report. The types set collapses duplicate permission types, and
     * the temporary permissions are filled in after construction.
     */
    public static class PageReference
    {
        private long id;
        private String title;
        private String spaceName;
        private String spaceKey;
        private Set<String> types = new HashSet<String>();
        private Collection<ContentPermission> temporaryContentPermissions = new HashSet<ContentPermission>();

        public PageReference(long id, String title, String spaceName, String spaceKey, String type)
        {
            this.id = id;
            this.title = title;
            this.spaceName = spaceName;
            this.spaceKey = spaceKey;
            this.types.add(type);
        }

        public long getId()
        {
            return id;
        }

        public String getTitle()
        {
            return title;
        }

        public String getSpaceName()
        {
            return spaceName;
        }

        public String getSpaceKey()
        {
            return spaceKey;
        }

        /**
         * Returns the live set, so restrictViewing iterates the same instance that addType fills.
         */
        public Set<String> getTypes()
        {
            return types;
        }

        public void addType(String type)
        {
            this.types.add(type);
        }

        public Collection<ContentPermission> getTemporaryContentPermissions()
        {
            return temporaryContentPermissions;
        }

        public void addTemporaryContentPermission(ContentPermission contentPermission)
        {
            temporaryContentPermissions.add(contentPermission);
        }

        /**
         * Used in the log messages and failure reasons written by restrictViewing.
         */
        public String toString()
        {
            return "PageReference[id=" + getId() + ", spacekey=" + getSpaceKey() +
                    ", title=" + getTitle() + ", permType=" + getTypes() + "]";
        }
    }
}
