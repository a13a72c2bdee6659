// Stand-in for Paper's API (org.bukkit.plugin.java.JavaPlugin): a plug-in's data folder, config.yml (with the
// jar's copy as defaults), logger and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private ClassLoader classLoader;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration newConfig;

    final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.classLoader = classLoader;
        // The prefix is always the plug-in's name; Bukkit's plugin logger uses plugin.yml's prefix
        // key when it is set.
        String prefix = "[" + description.getName() + "] ";
        this.logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(server.getLogger());
    }

    final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    public void reloadConfig() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        newConfig = config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, exception);
        }
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            // A jar without config.yml is skipped quietly here; Bukkit's saveResource throws
            // IllegalArgumentException instead.
            if (in != null) {
                dataFolder.mkdirs();
                Files.copy(in, configFile.toPath());
            }
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, exception);
        }
    }

    public InputStream getResource(String filename) {
        return classLoader.getResourceAsStream(filename);
    }

    public PluginCommand getCommand(String name) {
        // Only the plain name is looked up; Bukkit also tries the namespaced form, plugin name
        // then colon then command, before giving null.
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}
