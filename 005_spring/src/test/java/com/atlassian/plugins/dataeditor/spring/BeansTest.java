/*
 * Starts an embedded Host and checks the data editor plugin's Spring context. Each imported host
 * service must be the same instance in the context, and the DataManager bean must be registered as
 * a LifecycleAware but not under its own type. Start and stop are checked through DataManager's
 * log lines, read back from standard error.
 */
package com.atlassian.plugins.dataeditor.spring;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.dataeditor.DataManager;
import com.atlassian.plugins.host.Host;
import com.atlassian.plugins.host.LoadedPlugin;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BeansTest
{
    @Test
    void hostLoadsTheConfigurationAndStartsAndStopsTheDataManager() throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log is read from standard error, so the stream is swapped before the host starts,
        // and autoflush makes each line reach the buffer before it is searched.
        System.setErr(new PrintStream(log, true));
        try
        {
            System.setProperty("host.port", "0");
            Host host = new Host();
            host.start();
            ApplicationContext context = ((LoadedPlugin) host.getService(PluginAccessor.class)
                    .getPlugin("com.atlassian.plugins.atlassian-data-editor-plugin")).getContext();

            for (Class<?> imported : List.of(LoginUriProvider.class, PageBuilderService.class, PluginSettingsFactory.class,
                    SoyTemplateRenderer.class, UserManager.class, WebSudoManager.class))
            {
                assertSame(host.getService(imported), context.getBean(imported));
            }
            DataManager dataManager = context.getBean(DataManager.class);
            assertTrue(host.getRegistry().getAll(LifecycleAware.class).contains(dataManager));
            assertEquals(List.of(), host.getRegistry().getAll(DataManager.class));
            assertTrue(log.toString().contains("Data manager started on the global plugin settings"));

            host.stop();
            assertTrue(log.toString().contains("Data manager stopped"));
            // Stopping the host also removes the DataManager from the LifecycleAware services.
            assertEquals(List.of(), host.getRegistry().getAll(LifecycleAware.class));
        }
        finally
        {
            // Restored in finally so that a failed assertion does not leave later tests writing
            // into the buffer.
            System.setErr(err);
        }
    }
}
