// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.webresource.api.assembler;

import com.atlassian.webresource.api.UrlMode;

import java.io.Writer;

public interface WebResourceSet
{
    /** Writes a script or stylesheet tag per resource, and a script per datum. */
    void writeHtmlTags(Writer writer, UrlMode urlMode);
}
