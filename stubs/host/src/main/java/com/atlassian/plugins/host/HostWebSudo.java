// Stand-in for the host product's web sudo: an administrator confirms their password at <context path>/websudo,
// which marks their session for administrative actions.
package com.atlassian.plugins.host;

import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HostWebSudo extends HttpServlet implements WebSudoManager
{
    private static final String SESSION_ATTRIBUTE = "host.websudo";

    private final Users users;

    public HostWebSudo(Users users)
    {
        this.users = users;
    }

    @Override
    public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException
    {
        HttpSession session = request.getSession(false);
        if (session == null || users.current() == null || !users.current().equals(session.getAttribute(SESSION_ATTRIBUTE)))
        {
            throw new WebSudoSessionException("The request holds no web sudo session");
        }
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response)
    {
        String destination = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        try
        {
            response.sendRedirect(request.getContextPath() + "/websudo?destination="
                    + URLEncoder.encode(destination, StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** The form that asks for the password again. */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String destination = request.getParameter("destination");
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html><html><head><title>Administrator access</title></head><body>"
                + "<h1>Administrator access</h1><form method=\"post\">"
                + "<input type=\"hidden\" name=\"destination\" value=\"" + escape(destination == null ? "" : destination) + "\">"
                + "<label>Password <input type=\"password\" name=\"password\"></label>"
                + "<button type=\"submit\">Confirm</button></form></body></html>");
    }

    /** Grants web sudo to the logged-in administrator whose password this is, then returns to the destination. */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String user = users.current();
        if (!users.isAdmin(user) || !users.authenticate(user, request.getParameter("password")))
        {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Web sudo needs the password of a logged-in administrator");
            return;
        }
        request.getSession(true).setAttribute(SESSION_ATTRIBUTE, user);
        String destination = request.getParameter("destination");
        if (destination != null && destination.startsWith("/") && !destination.startsWith("//"))
        {
            response.sendRedirect(destination);
        }
        else
        {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
