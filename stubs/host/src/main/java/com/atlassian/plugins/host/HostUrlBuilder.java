// Stand-in for the host product's web-resource URL building: the query string that URL-reading conditions add to,
// and the query parameters they read back when the URL is served.
package com.atlassian.plugins.host;

import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class HostUrlBuilder implements UrlBuilder
{
    private final Map<String, String> query = new LinkedHashMap<>();

    @Override
    public void addToQueryString(String key, String value)
    {
        query.put(key, value);
    }

    public String toQueryString()
    {
        return query.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /** The parameters of a served URL's query string. */
    public static QueryParams queryParams(String queryString)
    {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : queryString.split("&"))
        {
            int equals = pair.indexOf('=');
            if (equals > 0)
            {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params::get;
    }
}
