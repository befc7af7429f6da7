// Stand-in for the host product's health check page: runs every exported HealthCheck, at <context path>/healthcheck.
package com.atlassian.plugins.host;

import com.atlassian.healthcheck.core.HealthCheck;
import com.atlassian.healthcheck.core.HealthStatus;
import com.atlassian.healthcheck.core.HealthStatusExtended;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class HealthCheckHandler extends Handler.Wrapper
{
    private final ServiceRegistry registry;
    private final String path;

    public HealthCheckHandler(ServiceRegistry registry, String contextPath, Handler handler)
    {
        super(handler);
        this.registry = registry;
        this.path = contextPath + "/healthcheck";
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception
    {
        if (!path.equals(request.getHttpURI().getPath()))
        {
            return super.handle(request, response, callback);
        }
        List<Map<String, Object>> statuses = new ArrayList<>();
        for (HealthCheck check : registry.getAll(HealthCheck.class))
        {
            HealthStatus status = check.check();
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", check.getClass().getName());
            entry.put("healthy", status.isHealthy());
            entry.put("description", status.getDescription());
            entry.put("failureReason", status.getFailureReason());
            entry.put("application", String.valueOf(status.getApplication()));
            entry.put("time", status.getTime());
            if (status instanceof HealthStatusExtended)
            {
                entry.put("severity", String.valueOf(((HealthStatusExtended) status).getSeverity()));
            }
            statuses.add(entry);
        }
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
        response.write(true, ByteBuffer.wrap(new ObjectMapper().writeValueAsBytes(statuses)), callback);
        return true;
    }
}
