// Stand-in for Paper's API (org.bukkit.entity.Player): an online player (chat, titles, sounds and books come
// through Adventure's Audience).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public interface Player extends LivingEntity, OfflinePlayer, CommandSender {
    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void openBook(ItemStack book);
}
