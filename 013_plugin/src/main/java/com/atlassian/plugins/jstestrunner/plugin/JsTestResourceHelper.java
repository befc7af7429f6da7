/*
 * Collects required web resources through an injected WebResourceAssembler and renders them as
 * HTML tags. The AMD loader resource is always written ahead of whatever was required before
 * output().
 */
package com.atlassian.plugins.jstestrunner.plugin;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import com.atlassian.webresource.api.assembler.WebResourceSet;

import jakarta.inject.Inject;

import java.io.StringWriter;
import java.io.Writer;

public class JsTestResourceHelper {
    private final WebResourceAssembler assembler;

    @Inject
    public JsTestResourceHelper(final WebResourceAssembler assembler) {
        this.assembler = assembler;
    }

    /**
     * Adds a web-resource key to the assembler and returns this, so calls can be chained before
     * output().
     */
    public JsTestResourceHelper require(String key) {
        assembler.resources()
                 .requireWebResource(key);
        return this;
    }

    // Annotated with HtmlSafe to ensure the contents are not escaped in the rendered page
    @HtmlSafe
    public String output() {
        StringWriter writer = new StringWriter();
        this.output(writer);
        return writer.toString();
    }

    private JsTestResourceHelper output(Writer writer) {
        // The resources required so far are drained first, and the loader is required only after
        // that. The second drain therefore yields the loader's resources, and their tags are
        // written before this set, which places them earlier in the page.
        WebResourceSet set = this.assembler.assembled()
                                           .drainIncludedResources();
        assembler.resources()
                 .requireWebResource("com.atlassian.plugins.jstestrunner.plugin:ajs-amd-loader");
        assembler.assembled()
                 .drainIncludedResources()
                 .writeHtmlTags(writer, UrlMode.AUTO);
        set.writeHtmlTags(writer, UrlMode.AUTO);
        return this;
    }
}
