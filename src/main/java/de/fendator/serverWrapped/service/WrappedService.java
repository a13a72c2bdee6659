/*
 * Builds a player's Wrapped summary, either for the current period or as a final recap of an ended
 * season. Both paths refresh the stored identity and take stats from PlayerStatsService. They
 * subtract the season-start snapshot from stats, death reasons and totem uses, then pass the
 * results to buildWrapped for the archetype, awards and title. The live path adds top percentages
 * from StatsAggregationService when enabled. The recap path prefers a final snapshot stored under
 * the season id plus a suffix and never adds percentages. recapSeason decides whether the last
 * ended season is still inside the configured recap window.
 */
package de.fendator.serverWrapped.service;

import de.fendator.serverWrapped.config.ConfigManager;
import de.fendator.serverWrapped.model.Archetype;
import de.fendator.serverWrapped.model.Award;
import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.Season;
import de.fendator.serverWrapped.model.WrappedStats;
import de.fendator.serverWrapped.storage.PlayerDataStore;
import de.fendator.serverWrapped.storage.SeasonDataStore;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.OfflinePlayer;

public final class WrappedService {
    /**
     * Appended to a season id to form the snapshot key read by getWrappedRecap; season id "s1"
     * gives "s1__final".
     */
    public static final String FINAL_SNAPSHOT_SUFFIX = "__final";
    private final ConfigManager configManager;
    private final PlayerDataStore playerDataStore;
    private final SeasonDataStore seasonDataStore;
    private final PlayerStatsService playerStatsService;
    private final ArchetypeService archetypeService;
    private final AwardService awardService;
    private final StatsAggregationService statsAggregationService;

    public WrappedService(ConfigManager configManager, PlayerDataStore playerDataStore, SeasonDataStore seasonDataStore, PlayerStatsService playerStatsService, ArchetypeService archetypeService, AwardService awardService, StatsAggregationService statsAggregationService) {
        this.configManager = configManager;
        this.playerDataStore = playerDataStore;
        this.seasonDataStore = seasonDataStore;
        this.playerStatsService = playerStatsService;
        this.archetypeService = archetypeService;
        this.awardService = awardService;
        this.statsAggregationService = statsAggregationService;
    }

    /**
     * With no active season the lifetime stats are shown unchanged and seasonActive is false.
     * Otherwise the season baseline is subtracted, and a zero baseline is used when the player has
     * no snapshot.
     */
    public WrappedStats getWrapped(OfflinePlayer player) {
        playerDataStore.updateIdentity(player);
        StatisticCollector.CollectedStats collected = playerStatsService.statsFor(player);
        PlayerStatsSnapshot current = collected.snapshot();
        Season season = currentSeasonOrNull();
        PlayerStatsSnapshot visibleStats = current;
        if (season != null) {
            PlayerStatsSnapshot baseline = playerDataStore.getSnapshot(player.getUniqueId(), season.id()).orElse(PlayerStatsSnapshot.zero());
            visibleStats = current.subtract(baseline);
        }
        Map<String, Integer> deathReasons = playerDataStore.getDeathReasons(player.getUniqueId());
        long totemUses = playerDataStore.getTotemUses(player.getUniqueId());
        if (season != null) {
            totemUses = Math.max(0, totemUses - playerDataStore.getSnapshotTotemUses(player.getUniqueId(), season.id()));
            deathReasons = subtractCounts(deathReasons, playerDataStore.getSnapshotDeathReasons(player.getUniqueId(), season.id()));
        }
        // The season-adjusted visibleStats are passed so the player is ranked on the same period's
        // numbers; with percentiles off the map is empty.
        Map<String, Integer> topPercents = configManager.isPercentilesEnabled()
                ? statsAggregationService.topPercentsFor(player.getUniqueId(), visibleStats)
                : Map.of();
        return buildWrapped(player, season == null ? "Lifetime" : season.displayName(), season != null, collected, visibleStats, deathReasons, totemUses, topPercents);
    }

    /**
     * The season comes from the caller, for example from recapSeason. When a final snapshot
     * exists, stats, death reasons and totem uses are final minus start; otherwise live values
     * minus start are used. The result is marked not active and named with " (Final)".
     */
    public WrappedStats getWrappedRecap(OfflinePlayer player, Season season) {
        playerDataStore.updateIdentity(player);
        StatisticCollector.CollectedStats collected = playerStatsService.statsFor(player);
        PlayerStatsSnapshot baseline = playerDataStore.getSnapshot(player.getUniqueId(), season.id()).orElse(PlayerStatsSnapshot.zero());
        String finalKey = season.id() + FINAL_SNAPSHOT_SUFFIX;
        Optional<PlayerStatsSnapshot> finalSnapshot = playerDataStore.getSnapshot(player.getUniqueId(), finalKey);
        // collected still comes from live stats and feeds the top mined material and top killed
        // entity in buildWrapped, even when a final snapshot is used.
        PlayerStatsSnapshot current = finalSnapshot.orElse(collected.snapshot());
        PlayerStatsSnapshot visibleStats = current.subtract(baseline);
        Map<String, Integer> deathReasons;
        long totemUses;
        if (finalSnapshot.isPresent()) {
            deathReasons = subtractCounts(playerDataStore.getSnapshotDeathReasons(player.getUniqueId(), finalKey), playerDataStore.getSnapshotDeathReasons(player.getUniqueId(), season.id()));
            totemUses = Math.max(0, playerDataStore.getSnapshotTotemUses(player.getUniqueId(), finalKey) - playerDataStore.getSnapshotTotemUses(player.getUniqueId(), season.id()));
        } else {
            deathReasons = subtractCounts(playerDataStore.getDeathReasons(player.getUniqueId()), playerDataStore.getSnapshotDeathReasons(player.getUniqueId(), season.id()));
            totemUses = Math.max(0, playerDataStore.getTotemUses(player.getUniqueId()) - playerDataStore.getSnapshotTotemUses(player.getUniqueId(), season.id()));
        }
        return buildWrapped(player, season.displayName() + " (Final)", false, collected, visibleStats, deathReasons, totemUses, Map.of());
    }

    /**
     * Empty when no ended season id is set (blank), the window is zero days or less, the season
     * does not load or has no end time, or the end plus the window is not after now. Example: a
     * 7-day window keeps the recap available for seven days after the season ends.
     */
    public Optional<Season> recapSeason() {
        String seasonId = configManager.getLastEndedSeasonId();
        if (seasonId.isBlank() || configManager.getRecapWindowDays() <= 0) return Optional.empty();
        return seasonDataStore.loadSeason(seasonId)
                .filter(season -> season.endedAt() != null)
                .filter(season -> season.endedAt().plus(Duration.ofDays(configManager.getRecapWindowDays())).isAfter(Instant.now()));
    }

    /**
     * The archetype and awards both receive the adjusted stats, death reasons and totem uses, and
     * an empty death-reason map shows as "None yet".
     */
    private WrappedStats buildWrapped(OfflinePlayer player, String seasonName, boolean seasonActive, StatisticCollector.CollectedStats collected, PlayerStatsSnapshot visibleStats, Map<String, Integer> deathReasons, long totemUses, Map<String, Integer> topPercents) {
        Archetype archetype = archetypeService.choose(visibleStats, deathReasons, totemUses);
        List<Award> awards = awardService.awardsFor(visibleStats, deathReasons, totemUses);
        String title = titleFor(archetype, visibleStats, player);
        return new WrappedStats(player.getUniqueId(), displayName(player), seasonName, seasonActive, visibleStats, collected.topMinedMaterial(), collected.topKilledEntity(), topDeathReason(deathReasons), totemUses, deathReasons, archetype, title, awards, topPercents);
    }

    /**
     * Uses the same rule as StatsAggregationService, so both pick the same season from the same
     * configuration.
     */
    private Season currentSeasonOrNull() {
        if (!configManager.isSeasonMode()) return null;
        return seasonDataStore.loadSeason(configManager.getCurrentSeasonId()).filter(Season::isActive).orElse(null);
    }

    private String topDeathReason(Map<String, Integer> deathReasons) {
        return deathReasons.entrySet().stream()
                .max(Comparator.comparingInt(Map.Entry::getValue))
                .map(Map.Entry::getKey)
                .orElse("None yet");
    }

    /**
     * Drops reasons whose count did not grow past the baseline, so the map holds only positive
     * differences.
     */
    private Map<String, Integer> subtractCounts(Map<String, Integer> current, Map<String, Integer> baseline) {
        Map<String, Integer> adjusted = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : current.entrySet()) {
            int value = entry.getValue() - baseline.getOrDefault(entry.getKey(), 0);
            if (value > 0) {
                adjusted.put(entry.getKey(), value);
            }
        }
        return adjusted;
    }

    /**
     * The special title applies only to PEACEFUL_FARMER with zero play time; every other case
     * takes the archetype's title for this UUID.
     */
    private String titleFor(Archetype archetype, PlayerStatsSnapshot stats, OfflinePlayer player) {
        if (archetype == Archetype.PEACEFUL_FARMER && stats.playTimeTicks() == 0) {
            return "Freshly Wrapped and Barely Documented";
        }
        return archetype.titleFor(player.getUniqueId());
    }

    /**
     * Tries the player's current name, then the stored last known name, then the UUID string,
     * treating null or blank names as missing.
     */
    private String displayName(OfflinePlayer player) {
        if (player.getName() != null && !player.getName().isBlank()) return player.getName();
        String storedName = playerDataStore.getLastKnownName(player.getUniqueId());
        return storedName == null || storedName.isBlank() ? player.getUniqueId().toString() : storedName;
    }
}
