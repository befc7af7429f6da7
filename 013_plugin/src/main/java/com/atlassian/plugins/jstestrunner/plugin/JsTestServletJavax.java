/*
 * javax counterpart of the Jakarta servlet: GET requests go to JsTestServletCommon, and unhandled
 * paths get a 404.
 */
package com.atlassian.plugins.jstestrunner.plugin;

import com.atlassian.annotations.security.UnrestrictedAccess;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@UnrestrictedAccess
public class JsTestServletJavax extends HttpServlet {
    private final JsTestServletCommon jsTestServletCommon;

    @Inject
    public JsTestServletJavax(final JsTestServletCommon jsTestServletCommon) {
        this.jsTestServletCommon = jsTestServletCommon;
    }

    @UnrestrictedAccess
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        // Default HTML content type, which script routes override through the setter passed below.
        resp.setContentType("text/html;charset=UTF-8");


        // getResourceAsStream and setContentType are passed as method references that match the
        // package's two single-method interfaces.
        if(!jsTestServletCommon.render(req.getContextPath(),
                                       req.getAttribute("externalPath"),
                                       req.getPathInfo(),
                                       req.getQueryString(),
                                       resp.getWriter(),
                                       this.getServletContext()::getResourceAsStream,
                                       resp::setContentType)) {

            // A false result from render means no route matched or renderTest failed.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

}
