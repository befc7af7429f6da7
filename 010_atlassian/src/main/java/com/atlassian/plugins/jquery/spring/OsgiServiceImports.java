/*
 * Provides Spring with a DarkFeatureManager bean imported from the OSGi service registry, for
 * injection into the dark-feature URL condition.
 */
package com.atlassian.plugins.jquery.spring;

import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.features.DarkFeatureManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OsgiServiceImports {
    @Bean
    public DarkFeatureManager darkFeatureManager() {
        return OsgiServices.importOsgiService(DarkFeatureManager.class);
    }
}
