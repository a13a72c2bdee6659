// Stand-in for Paper's API (org.bukkit.plugin.Plugin): what the server and bStats know of a plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    String getName();

    void onEnable();

    void onDisable();
}
