// Stand-in for Paper's API (org.bukkit.plugin.PluginDescriptionFile): a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    /**
     * Unlike Bukkit, nothing is validated here; a missing name, version or main reads as "null".
     */
    public PluginDescriptionFile(InputStream stream) {
        this.yaml = new Yaml().load(stream);
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        ((Map<String, Object>) yaml.getOrDefault("commands", Map.of())).forEach((name, settings) ->
                commands.put(name, settings instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of()));
        return commands;
    }

    /**
     * Reads only each node's default, ignoring children and plugin.yml's default-permission,
     * unlike Bukkit.
     */
    public List<Permission> getPermissions() {
        List<Permission> permissions = new ArrayList<>();
        ((Map<?, ?>) yaml.getOrDefault("permissions", Map.of())).forEach((name, settings) -> {
            Object value = settings instanceof Map<?, ?> map ? map.get("default") : null;
            permissions.add(new Permission(String.valueOf(name), value == null
                    ? Permission.DEFAULT_PERMISSION : PermissionDefault.getByName(String.valueOf(value))));
        });
        return permissions;
    }
}
