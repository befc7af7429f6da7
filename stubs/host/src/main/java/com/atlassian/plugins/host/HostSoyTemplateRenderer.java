// Stand-in for the host product's Soy renderer: hands on to Google's Soy, over the soy resources of web-resource modules.
package com.atlassian.plugins.host;

import com.atlassian.soy.renderer.SoyTemplateRenderer;

import com.google.template.soy.SoyFileSet;
import com.google.template.soy.jbcsrc.api.SoySauce;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
        Map<String, Object> soyData = new LinkedHashMap<>();
        data.forEach((key, value) -> soyData.put(key, toSoy(value)));
        try
        {
            SoySauce.WriteContinuation result;
            try
            {
                result = templates.renderTemplate(templateName).setData(soyData).renderHtml(appendable);
            }
            catch (IllegalStateException notHtml)
            {
                // A kind="text" template (no escaping) is rendered as text.
                result = templates.renderTemplate(templateName).setData(soyData).renderText(appendable);
            }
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

    /** Java beans become maps of their properties, collections lists, as the templates see them. */
    private static Object toSoy(Object value)
    {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean)
        {
            return value;
        }
        if (value instanceof Enum)
        {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map)
        {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), toSoy(item)));
            return map;
        }
        if (value instanceof Iterable)
        {
            List<Object> list = new ArrayList<>();
            ((Iterable<?>) value).forEach(item -> list.add(toSoy(item)));
            return list;
        }
        Map<String, Object> bean = new LinkedHashMap<>();
        for (Method method : value.getClass().getMethods())
        {
            String name = method.getName();
            int prefix = name.startsWith("get") && !name.equals("getClass") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix > 0 && name.length() > prefix && method.getParameterCount() == 0)
            {
                try
                {
                    bean.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), toSoy(method.invoke(value)));
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalArgumentException("Cannot read " + name + " of " + value, e);
                }
            }
        }
        return bean;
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
