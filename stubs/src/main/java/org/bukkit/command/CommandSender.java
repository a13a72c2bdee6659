// Stand-in for Paper's API (org.bukkit.command.CommandSender): an Adventure audience with permissions.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);
}
