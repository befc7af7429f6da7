/*
 * Spring configuration that wires the plugin into the host's OSGi registry. It imports six host
 * services as Spring beans, builds a DataManager from the imported plugin settings factory, then
 * publishes that DataManager back to OSGi. DataManager is therefore created only after its
 * settings dependency is available.
 */
package com.atlassian.plugins.dataeditor.spring;

import com.atlassian.plugins.dataeditor.DataManager;
import com.atlassian.plugins.osgi.javaconfig.ExportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class Beans {

    /**
     * Each import method exposes a host OSGi service as a bean, so other beans can take it as a
     * parameter.
     */
    @Bean
    public LoginUriProvider loginUriProvider() {
        return OsgiServices.importOsgiService(LoginUriProvider.class);
    }

    @Bean
    public PageBuilderService pageBuilderService() {
        return OsgiServices.importOsgiService(PageBuilderService.class);
    }

    @Bean
    public PluginSettingsFactory pluginSettingsFactory() {
        return OsgiServices.importOsgiService(PluginSettingsFactory.class);
    }

    @Bean
    public SoyTemplateRenderer soyTemplateRenderer() {
        return OsgiServices.importOsgiService(SoyTemplateRenderer.class);
    }

    @Bean
    public UserManager userManager() {
        return OsgiServices.importOsgiService(UserManager.class);
    }

    @Bean
    public WebSudoManager webSudoManager() {
        return OsgiServices.importOsgiService(WebSudoManager.class);
    }

    /**
     * Spring supplies the imported PluginSettingsFactory bean for this parameter by type.
     */
    @Bean
    public DataManager dataManager(PluginSettingsFactory pluginSettingsFactory) {
        return new DataManager(pluginSettingsFactory);
    }

    /**
     * The DataManager is registered only under the LifecycleAware interface, so OSGi consumers see
     * that type rather than DataManager. Spring uses the returned FactoryBean to produce the
     * ServiceRegistration.
     */
    @Bean
    public FactoryBean<ServiceRegistration> exportLifecycleAware(DataManager dataManager) {
        return OsgiServices.exportOsgiService(dataManager, ExportOptions.as(LifecycleAware.class));
    }
}
