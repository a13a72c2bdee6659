package de.fendator.serverWrapped.model;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Everything needed to render one player's wrapped screen.
 */
public record WrappedStats(UUID uuid, String playerName, String seasonName, boolean seasonActive,
                           PlayerStatsSnapshot stats, String topMinedMaterial, String topKilledEntity,
                           String topDeathReason, long totemUses, Map<String, Integer> deathReasons,
                           Archetype archetype, String title, List<Award> awards, Map<String, Integer> topPercents) {

    /** The first entry of topPercents as {category, percent}, or null if there is none. */
    public Map.Entry<String, Integer> bestPercent() {
        // "First" only means something if topPercents has a defined iteration order, such as a
        // LinkedHashMap filled in priority order.
        return topPercents.entrySet().stream().findFirst().orElse(null);
    }
}
