// Stand-in for the host product's Soy renderer: hands on to Google's Soy, over the soy resources of web-resource modules.
package com.atlassian.plugins.host;

import com.atlassian.soy.renderer.SoyTemplateRenderer;

import com.google.template.soy.SoyFileSet;
import com.google.template.soy.jbcsrc.api.SoySauce;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostSoyTemplateRenderer implements SoyTemplateRenderer
{
    private final WebResources webResources;
    private final Map<String, SoySauce> compiled = new ConcurrentHashMap<>();

    public HostSoyTemplateRenderer(WebResources webResources)
    {
        this.webResources = webResources;
    }

    @Override
    public void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data)
    {
        SoySauce templates = compiled.computeIfAbsent(completeModuleKey, this::compile);
        try
        {
            SoySauce.WriteContinuation result = templates.renderTemplate(templateName).setData(data).renderHtml(appendable);
            if (!result.result().isDone())
            {
                throw new IllegalStateException("Template " + templateName + " did not finish rendering");
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private SoySauce compile(String completeModuleKey)
    {
        SoyFileSet.Builder files = SoyFileSet.builder();
        for (URL soy : webResources.resources(completeModuleKey, "soy"))
        {
            files.add(soy);
        }
        return files.build().compileTemplates();
    }
}
