/*
 * Serves the permission-set report and applies group restrictions from it. A GET loads the
 * referenced pages from Report, groups them by space and renders report.vm with the instance base
 * URL. A POST with operation "restrict-to-group" checks that the named group exists and optionally
 * narrows the pages to one space. It then calls restrictViewing and renders report-exceptions.vm
 * with the pages that could not be restricted. Every error is rethrown as a ServletException.
 */
package com.atlassian.plugins.cps.migrator;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.user.Group;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportServlet extends HttpServlet
{
    private static final Logger log = LoggerFactory.getLogger(ReportServlet.class);
    private final Report report;
    private final SettingsManager settingsManager;

    public ReportServlet(Report report, SettingsManager settingsManager)
    {
        this.report = report;
        this.settingsManager = settingsManager;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        renderReport(createVelocityContext(), req, resp);
    }

    /**
     * The context starts with the global base URL; each render path then adds its own data.
     */
    private HashMap<String, Object> createVelocityContext()
    {
        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("baseUrl", settingsManager.getGlobalSettings().getBaseUrl());
        return context;
    }

    private void renderReport(Map<String, Object> context, HttpServletRequest req, HttpServletResponse resp)
            throws IOException
    {
        // The pages are read from the database on every request; nothing is cached between calls.
        Collection<Report.PageReference> pages = report.getCpsReferencedPages();
        Map<String, Collection<Report.PageReference>> pagesBySpace = report.getPagesBySpace(pages);
        context.put("pagesBySpace", pagesBySpace);
        context.put("pages", pages);
        render("/templates/report.vm", context, req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            // The comparison ignores case. Any other operation value, or none, falls through and
            // writes no response body.
            if ("restrict-to-group".equalsIgnoreCase(req.getParameter("operation")))
            {
                String spaceKey = req.getParameter("space-key");
                String groupName = req.getParameter("group-name");
                // The group must already exist: getGroupByName only looks it up, so a new group
                // name is rejected rather than created.
                if (groupName == null)
                {
                    throw new IllegalArgumentException("Group name can't be null");
                }

                Group group = report.getGroupByName(groupName);
                if (group == null)
                {
                    throw new IllegalArgumentException("Group with name " + groupName + " can't be found");
                }

                Collection<Report.PageReference> pageReferences = report.getCpsReferencedPages();
                // Without a space-key every referenced page is restricted. An unknown key gives
                // null from the map and ends in "No pages found".
                if (spaceKey != null)
                {
                    Map<String, Collection<Report.PageReference>> pagesBySpace = report.getPagesBySpace(pageReferences);
                    pageReferences = pagesBySpace.get(spaceKey);
                }

                if (pageReferences == null || pageReferences.isEmpty())
                {
                    throw new IllegalStateException("No pages found");
                }

                // The reasons map returned here comes back after the caches have been flushed.
                Map<Report.PageReference, String> unprotected = report.restrictViewing(pageReferences, group);
                HashMap<String, Object> context = createVelocityContext();
                context.put("unprotectedPages", unprotected);
                render("/templates/report-exceptions.vm", context, req, resp);
            }
        }
        catch (Exception e)
        {
            // The IllegalArgumentException and IllegalStateException thrown above are wrapped as
            // well, so invalid input also reaches the container as a servlet error.
            throw new ServletException(e);
        }
    }

    private void render(String templateName, Map<String, Object> context, HttpServletRequest req,
                        HttpServletResponse resp) throws IOException
    {
        // The content type is set before the writer is obtained so the UTF-8 charset applies to
        // the output.
        resp.setContentType("text/html; charset=UTF-8");
        String renderedTemplate = VelocityUtils.getRenderedTemplate(templateName, context);
        resp.getWriter().append(renderedTemplate);
    }
}
