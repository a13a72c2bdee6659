// Stand-in for Paper's API (org.bukkit.OfflinePlayer): identity, first play and statistics.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.EntityType;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    boolean hasPlayedBefore();

    long getFirstPlayed();

    int getStatistic(Statistic statistic);

    int getStatistic(Statistic statistic, Material material);

    int getStatistic(Statistic statistic, EntityType entityType);

    void setStatistic(Statistic statistic, int newValue);

    void setStatistic(Statistic statistic, Material material, int newValue);

    void setStatistic(Statistic statistic, EntityType entityType, int newValue);
}
