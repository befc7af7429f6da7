/*
 * Jakarta servlet that answers GET requests by delegating to JsTestServletCommon and turns an
 * unhandled path into a 404.
 */
package com.atlassian.plugins.jstestrunner.plugin;

import com.atlassian.annotations.security.UnrestrictedAccess;

import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

@UnrestrictedAccess
public class JsTestServletJakarta extends HttpServlet {
    private final JsTestServletCommon jsTestServletCommon;

    @Inject
    public JsTestServletJakarta(final JsTestServletCommon jsTestServletCommon) {
        this.jsTestServletCommon = jsTestServletCommon;
    }

    @UnrestrictedAccess
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // HTML is the default type; for script paths the common code replaces it through the
        // resp::setContentType callback.
        resp.setContentType("text/html;charset=UTF-8");


        // These method references adapt the servlet context and the response to TomcatContext and
        // UniversalServletResponse, so the same routing code serves both servlet APIs.
        if(!jsTestServletCommon.render(req.getContextPath(),
                                       req.getAttribute("externalPath"),
                                       req.getPathInfo(),
                                       req.getQueryString(),
                                       resp.getWriter(),
                                       this.getServletContext()::getResourceAsStream,
                                       resp::setContentType)) {

            // Reached when no route matched or the requested test file could not be rendered.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

}
