/*
 * Single-method lookup of a resource stream by path; the servlets supply their servlet context's
 * getResourceAsStream.
 */
package com.atlassian.plugins.jstestrunner.plugin;

import java.io.InputStream;

@FunctionalInterface
public interface TomcatContext {
     InputStream getResourceAsStream(String path);
}
