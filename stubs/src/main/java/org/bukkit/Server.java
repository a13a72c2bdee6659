// Stand-in for Paper's API (org.bukkit.Server): the members the plug-in and bStats call.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    boolean getOnlineMode();

    Logger getLogger();

    Collection<? extends Player> getOnlinePlayers();

    OfflinePlayer[] getOfflinePlayers();

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    Player getPlayer(UUID id);

    ConsoleCommandSender getConsoleSender();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    PluginCommand getPluginCommand(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine);
}
