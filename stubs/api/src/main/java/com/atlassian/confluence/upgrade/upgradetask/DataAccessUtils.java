// Stand-in for the host product's API (not the maker's code): only the members this project calls.
// The session factory that the host hands out also supplies the host's DataSource (see the host stand-in).
package com.atlassian.confluence.upgrade.upgradetask;

import java.util.function.Supplier;

import javax.sql.DataSource;

import net.sf.hibernate.SessionFactory;

import org.springframework.jdbc.core.JdbcTemplate;

public final class DataAccessUtils
{
    private DataAccessUtils()
    {
    }

    /** SQL access to the database behind the session factory, in its transactions. */
    @SuppressWarnings("unchecked")
    public static JdbcTemplate getJdbcTemplate(SessionFactory sessionFactory)
    {
        return new JdbcTemplate(((Supplier<DataSource>) sessionFactory).get());
    }
}
