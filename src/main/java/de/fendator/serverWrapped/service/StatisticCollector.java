/*
 * Reads a player's statistics into a snapshot plus two labels: the block mined most and the entity
 * type killed most. Statistics are resolved by name, so a name unknown to the running server is
 * skipped instead of failing. Per-material and per-entity counts are summed over all block
 * materials and entity types. The mined, placed and diamond totals are put after the per-key pass,
 * so they win over any value that pass stored under the same keys.
 */
package de.fendator.serverWrapped.service;

import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.StatKey;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;

public final class StatisticCollector {

    public CollectedStats collect(OfflinePlayer player) {
        MaterialCount mined = collectMaterialStat(player, "MINE_BLOCK");
        // USE_ITEM is used whenever it resolves, and PLACE_BLOCK is read only if it does not.
        MaterialCount placed = collectMaterialStat(player, "USE_ITEM", "PLACE_BLOCK");
        EntityCount killed = collectEntityStat(player, "KILL_ENTITY");

        Map<StatKey, Long> values = new EnumMap<>(StatKey.class);
        for (StatKey key : StatKey.values()) {
            // Keys without statistic names, such as the totals filled in below, get no value from
            // this loop.
            if (!key.statisticNames().isEmpty()) {
                values.put(key, getStatistic(player, key));
            }
        }

        values.put(StatKey.MINED_TOTAL, mined.total());
        values.put(StatKey.PLACED_TOTAL, placed.total());
        values.put(StatKey.DIAMONDS_MINED, mined.diamonds());

        return new CollectedStats(
                new PlayerStatsSnapshot(values),
                mined.label(),
                killed.label()
        );
    }

    /**
     * The first name that resolves decides the result, and negative readings are clamped to 0.
     */
    private long getStatistic(OfflinePlayer player, StatKey key) {
        // Use the first name that this server version knows as a statistic.
        for (String statisticName : key.statisticNames()) {
            Statistic statistic = statistic(statisticName);
            if (statistic == null) {
                continue;
            }
            try {
                return Math.max(0, player.getStatistic(statistic));
            } catch (RuntimeException ignored) {
                return 0;
            }
        }
        return 0;
    }

    private MaterialCount collectMaterialStat(OfflinePlayer player, String... statisticNames) {
        long total = 0L;
        long diamonds = 0L;
        long topValue = 0L;
        String topLabel = "nothing in particular";

        // Only block materials are read, so item-only materials never add to the mined or placed
        // totals.
        for (Material material : Material.values()) {
            if (!material.isBlock()) {
                continue;
            }

            long value = getMaterialStatistic(player, material, statisticNames);
            total += value;

            if (isDiamondOre(material)) {
                diamonds += value;
            }

            // Because the comparison is strict, a tie keeps the material seen first in enum order,
            // and with all counts at zero the default label stays.
            if (value > topValue) {
                topValue = value;
                topLabel = readable(material.name());
            }
        }

        return new MaterialCount(total, diamonds, topLabel);
    }

    private boolean isDiamondOre(Material material) {
        return material == Material.DIAMOND_ORE || material == Material.DEEPSLATE_DIAMOND_ORE;
    }

    private long getMaterialStatistic(OfflinePlayer player, Material material, String... statisticNames) {
        for (String statisticName : statisticNames) {
            Statistic statistic = statistic(statisticName);
            if (statistic == null) {
                continue;
            }
            try {
                return Math.max(0, player.getStatistic(statistic, material));
            } catch (RuntimeException ignored) {
                return 0;
            }
        }
        return 0;
    }

    private EntityCount collectEntityStat(OfflinePlayer player, String statisticName) {
        Statistic statistic = statistic(statisticName);
        if (statistic == null) {
            return new EntityCount(0L, "nobody");
        }

        long total = 0L;
        long topValue = 0L;
        String topLabel = "nobody";

        for (EntityType entityType : EntityType.values()) {
            long value;
            // An entity type whose statistic read throws is skipped, while the other types are
            // still summed.
            try {
                value = Math.max(0, player.getStatistic(statistic, entityType));
            } catch (RuntimeException ignored) {
                continue;
            }
            total += value;

            if (value > topValue) {
                topValue = value;
                topLabel = readable(entityType.name());
            }
        }

        return new EntityCount(total, topLabel);
    }

    private Statistic statistic(String name) {
        try {
            // valueOf throws IllegalArgumentException for a name this server does not define, and
            // null signals that to the callers.
            return Statistic.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * For example, "DEEPSLATE_DIAMOND_ORE" becomes "Deepslate Diamond Ore"; empty pieces from
     * doubled underscores are skipped, so no extra spaces appear.
     */
    private String readable(String key) {
        String[] words = key.toLowerCase().split("_");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    private record MaterialCount(long total, long diamonds, String label) {
    }

    private record EntityCount(long total, String label) {
    }

    /**
     * Returned to PlayerStatsService, which stores it, and the leaderboard reads only the snapshot
     * from it.
     */
    public record CollectedStats(
            PlayerStatsSnapshot snapshot,
            String topMinedMaterial,
            String topKilledEntity
    ) {
    }
}
