/*
 * Serves the page that starts a content permission migration. A GET renders the migrator.vm
 * Velocity form with empty source-database fields. A POST hands the submitted JDBC URL, username
 * and password to the Migrator, which writes its HTML progress messages straight into the
 * response. Any failure during the migration is rethrown as a ServletException.
 */
package com.atlassian.plugins.cps.migrator;

import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the page that can trigger the content permission migration.
 */
public class MigratorServlet extends HttpServlet
{
    private final Migrator migrator;

    public MigratorServlet(Migrator migrator)
    {
        this.migrator = migrator;
    }

    /**
     * The three connection fields start empty so the form opens blank, and the request itself is
     * exposed to the template.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("srcJdbcUrl", "");
        context.put("srcJdbcUsername", "");
        context.put("srcJdbcPassword", "");
        context.put("req", req);
        render("/templates/migrator.vm", context, req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        String srcJdbcUrl = req.getParameter("srcJdbcUrl");
        String srcJdbcUsername = req.getParameter("srcJdbcUsername");
        String srcJdbcPassword = req.getParameter("srcJdbcPassword");
        try
        {
            PrintWriter writer = resp.getWriter();
            // A parameter missing from the form arrives as null and is passed on unchanged;
            // progress paragraphs go to this same writer as the migration runs.
            migrator.migrate(srcJdbcUrl, srcJdbcUsername, srcJdbcPassword, writer);
            writer.flush();
        }
        catch (Exception e)
        {
            // Checked and unchecked failures alike are wrapped, so the servlet container's error
            // handling deals with them.
            throw new ServletException(e);
        }
    }

    private void render(String templateName, Map<String, Object> context, HttpServletRequest req,
                        HttpServletResponse resp) throws IOException
    {
        resp.setContentType("text/html; charset=UTF-8");
        // The whole template is rendered into a string first and then appended to the response
        // writer.
        String renderedTemplate = VelocityUtils.getRenderedTemplate(templateName, context);
        resp.getWriter().append(renderedTemplate);
    }
}
