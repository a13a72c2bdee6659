/*
 * Supplies a player's collected statistics. Online players are collected again and the result
 * stored on every call. Offline players are served from the stored copy, and they are only
 * collected and stored when no copy exists.
 */
package de.fendator.serverWrapped.service;

import de.fendator.serverWrapped.storage.PlayerDataStore;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlayerStatsService {

    private final StatisticCollector statisticCollector;
    private final PlayerDataStore playerDataStore;

    public PlayerStatsService(StatisticCollector statisticCollector, PlayerDataStore playerDataStore) {
        this.statisticCollector = statisticCollector;
        this.playerDataStore = playerDataStore;
    }

    public StatisticCollector.CollectedStats statsFor(OfflinePlayer player) {
        if (player.isOnline()) {
            return refresh(player);
        }
        return playerDataStore.getCachedCollectedStats(player.getUniqueId()).orElseGet(() -> refresh(player));
    }

    /**
     * Saving right after collecting keeps the stored copy equal to what was returned, which later
     * offline lookups in statsFor depend on.
     */
    public StatisticCollector.CollectedStats refresh(OfflinePlayer player) {
        StatisticCollector.CollectedStats collected = statisticCollector.collect(player);
        playerDataStore.saveCollectedStats(player.getUniqueId(), collected);
        return collected;
    }

    public void refreshOnline(Player player) {
        refresh(player);
    }
}
