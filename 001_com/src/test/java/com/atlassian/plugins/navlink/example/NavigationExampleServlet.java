/*
 * Shows how another plug-in uses the consumer components. Each GET prints three sorted lines built
 * from the remote applications and remote menu items, and only then applies the optional cache
 * action, so the printed lines reflect the cache as it was before clearing or removal. A "cleared"
 * or "removed" line is appended when an action ran.
 */
package com.atlassian.plugins.navlink.example;

import com.atlassian.plugins.navlink.client.administration.RemoteCaches;
import com.atlassian.plugins.navlink.client.capabilities.CapabilityKey;
import com.atlassian.plugins.navlink.client.capabilities.RemoteApplications;
import com.atlassian.plugins.navlink.client.menus.RemoteMenuItems;
import com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilities;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLink;
import com.atlassian.plugins.navlink.util.user.Username;
import com.google.common.base.Predicates;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * README example: the part of another plug-in that uses the consumer components. For the current user it prints the
 * linked applications with navigation, all their links and the links the user may see there (link IDs, sorted); then,
 * with the parameter "clear", it clears the visibility cache, or with "remove=user name", that user's entry.
 */
public class NavigationExampleServlet extends HttpServlet
{
    private final RemoteApplications remoteApplications;
    private final RemoteMenuItems remoteMenuItems;
    private final RemoteCaches remoteCaches;

    public NavigationExampleServlet(RemoteApplications remoteApplications, RemoteMenuItems remoteMenuItems,
                                    RemoteCaches remoteCaches)
    {
        this.remoteApplications = remoteApplications;
        this.remoteMenuItems = remoteMenuItems;
        this.remoteCaches = remoteCaches;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // A TreeSet sorts and drops duplicates; with no application the line is just "capableOf:
        // ".
        TreeSet<String> applications = new TreeSet<>();
        for (ApplicationWithCapabilities application : remoteApplications.capableOf(CapabilityKey.NAVIGATION))
        {
            applications.add(application.getName() + " " + application.getCapabilityUrl(CapabilityKey.NAVIGATION));
        }
        out.println("capableOf: " + String.join(", ", applications));
        out.println("all: " + ids(remoteMenuItems.all().values()));
        // The always-true predicate adds no filter of its own, so the line lists exactly what
        // visible() returns.
        out.println("visible: " + ids(remoteMenuItems.visible(Predicates.<NavigationLink>alwaysTrue())));
        // Only presence matters: "?clear" with no value gives an empty, non-null parameter.
        if (request.getParameter("clear") != null)
        {
            remoteCaches.menuKeyVisibility().clear();
            out.println("cleared");
        }
        if (request.getParameter("remove") != null)
        {
            // The entry is found through Username's equals, which compares the plain names.
            remoteCaches.menuKeyVisibility().remove(new Username(request.getParameter("remove")));
            out.println("removed " + request.getParameter("remove"));
        }
    }

    /**
     * Gives sorted, duplicate-free link IDs joined by spaces; no links give an empty string, which
     * the cleanup test expects.
     */
    private static String ids(Iterable<NavigationLink> navigationLinks)
    {
        TreeSet<String> ids = new TreeSet<>();
        navigationLinks.forEach(navigationLink -> ids.add(navigationLink.getId()));
        return String.join(" ", ids);
    }
}
