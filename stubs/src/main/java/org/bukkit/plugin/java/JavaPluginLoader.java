// Stand-in for Paper's API (org.bukkit.plugin.java.JavaPluginLoader): creates a plug-in from the plugin.yml and
// main class its class loader serves, and enables or disables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private final Server server;

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    /**
     * Unlike Bukkit's loader, which opens a jar file, this takes a ready class loader and checks
     * no dependencies.
     */
    public JavaPlugin loadPlugin(ClassLoader classLoader, File pluginsFolder) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = classLoader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml");
            }
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = Class.forName(description.getMain(), true, classLoader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()), classLoader);
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
