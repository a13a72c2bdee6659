/*
 * Counts players' totem saves: on each uncancelled resurrection of a player, the listener hands
 * that player to the shared PlayerDataStore, which keeps the tally.
 */
package de.fendator.serverWrapped.listener;

import de.fendator.serverWrapped.storage.PlayerDataStore;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityResurrectEvent;

public final class TotemListener implements Listener {

    private final PlayerDataStore playerDataStore;

    public TotemListener(PlayerDataStore playerDataStore) {
        this.playerDataStore = playerDataStore;
    }

    @EventHandler
    public void onEntityResurrect(EntityResurrectEvent event) {
        // The server fires this event cancelled when the dying entity holds no totem.
        if (!event.isCancelled() && event.getEntity() instanceof Player player) {
            playerDataStore.recordTotemUse(player);
        }
    }
}
