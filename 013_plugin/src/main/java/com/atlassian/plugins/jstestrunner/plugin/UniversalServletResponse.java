/*
 * Lets JsTestServletCommon set a response content type without depending on either servlet API.
 */
package com.atlassian.plugins.jstestrunner.plugin;

public interface UniversalServletResponse {
    void setContentType(String contentType);
}
