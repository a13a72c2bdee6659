// Stand-in for Paper's API (org.bukkit.configuration.ConfigurationSection): values under dotted paths.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    void addDefault(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);

    ConfigurationSection getConfigurationSection(String path);
}
