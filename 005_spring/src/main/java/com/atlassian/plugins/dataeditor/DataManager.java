package com.atlassian.plugins.dataeditor;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the data editor's data, which lives in the global plugin settings. The settings are taken when the host
 * has started and let go when it stops.
 */
public class DataManager implements LifecycleAware {
    private static final Logger log = LoggerFactory.getLogger(DataManager.class);

    private final PluginSettingsFactory pluginSettingsFactory;
    private PluginSettings pluginSettings;

    public DataManager(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    @Override
    public void onStart() {
        pluginSettings = pluginSettingsFactory.createGlobalSettings();
        log.info("Data manager started on the global plugin settings");
    }

    @Override
    public void onStop() {
        pluginSettings = null;
        log.info("Data manager stopped");
    }
}
