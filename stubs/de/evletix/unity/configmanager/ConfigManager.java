// Stand-in for the ConfigManager plugin, which can't be had here: hands out settings files.
package de.evletix.unity.configmanager;

import net.risingworld.api.Plugin;

public class ConfigManager extends Plugin {

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    public ConfigData newConfig(String pluginName, String folder) {
        return new ConfigData(folder + "/" + pluginName + ".properties");
    }
}
