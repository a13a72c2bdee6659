// Stand-in for Paper's API (org.bukkit.plugin.PluginManager): event registration and dispatch, permissions.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    Permission getPermission(String name);
}
