package com.atlassian.plugins.jstestrunner.plugin;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import com.atlassian.webresource.api.assembler.WebResourceSet;

import java.io.StringWriter;
import java.io.Writer;

/**
 * Wraps one assembler. Keys passed to require() build up in it until output() drains them into
 * HTML tags.
 */
public class JsTestResourceHelper {

    private final WebResourceAssembler assembler;

    public JsTestResourceHelper(WebResourceAssembler assembler) {
        this.assembler = assembler;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public JsTestResourceHelper require(String key) {
        assembler.resources().requireWebResource(key);
        return this;
    }
    
    @HtmlSafe
    public String output() {
        StringWriter writer = new StringWriter();
        this.output(writer);
        return writer.toString();
    }

    private JsTestResourceHelper output(Writer writer) {
        // We need to suppress immediate inclusion of requested resources here
        // because we need to be able to instrument the URLs of non-AUI
        // resources (e.g., JavaScript test subjects from a specific project)
        // before they are included.
        WebResourceSet set = assembler.assembled().drainIncludedResources();
        //we need this first as it defines the module dependencies needed by all files
        assembler.resources().requireWebResource("com.atlassian.plugins.jstestrunner.plugin:ajs-amd-loader");
        // This set is drained second but written first, so the loader's tags come before every
        // resource required before this call.
        assembler.assembled().drainIncludedResources().writeHtmlTags(writer, UrlMode.AUTO);
        set.writeHtmlTags(writer, UrlMode.AUTO);

        return this;
    }
}
