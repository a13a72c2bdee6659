/*
 * Builds stat aggregates for one player and for the whole server, covering either the active
 * season or lifetime, and ranks one player against every player the data store knows. The private
 * distribution() step makes one entry per known player. It uses live stats for online players and
 * stored cached stats for the rest, minus the season-start baseline when a season is active. It
 * keeps the result in a time-limited cache that topPercentsFor and serverRecap share, and
 * invalidateCache clears it so the next call rebuilds it. lifetimeTotals skips the cache and sums
 * stats with no season subtraction.
 */
package de.fendator.serverWrapped.service;

import de.fendator.serverWrapped.config.ConfigManager;
import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.Season;
import de.fendator.serverWrapped.model.ServerRecap;
import de.fendator.serverWrapped.storage.PlayerDataStore;
import de.fendator.serverWrapped.storage.SeasonDataStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToLongFunction;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class StatsAggregationService {
    /**
     * With fewer distribution entries than this, topPercentsFor returns an empty map.
     */
    private static final int MIN_PLAYERS_FOR_PERCENTILES = 3;
    private final ConfigManager configManager;
    private final PlayerDataStore playerDataStore;
    private final SeasonDataStore seasonDataStore;
    private final StatisticCollector statisticCollector;
    /**
     * The last built distribution, or null before the first build or after invalidateCache; it is
     * reused until its age reaches the configured leaderboard cache time.
     */
    private Distribution cached;

    public StatsAggregationService(ConfigManager configManager, PlayerDataStore playerDataStore, SeasonDataStore seasonDataStore, StatisticCollector statisticCollector) {
        this.configManager = configManager;
        this.playerDataStore = playerDataStore;
        this.seasonDataStore = seasonDataStore;
        this.statisticCollector = statisticCollector;
    }

    /**
     * Returns category label to top percentage for the player, sorted ascending so the smallest
     * (best) percentage comes first. The caller's playerStats replaces the player's own
     * distribution entry, so season-adjusted numbers passed in are the ones ranked. Categories
     * where the player's value is zero or less are left out.
     */
    public Map<String, Integer> topPercentsFor(UUID uuid, PlayerStatsSnapshot playerStats) {
        List<PlayerEntry> entries = distribution().entries();
        // The threshold counts distribution entries only; a player missing from the distribution
        // does not count towards it.
        if (entries.size() < MIN_PLAYERS_FOR_PERCENTILES) return Map.of();

        Map<String, Integer> percents = new LinkedHashMap<>();
        addPercent(percents, "most active", uuid, playerStats, entries, PlayerStatsSnapshot::playTimeTicks);
        addPercent(percents, "miner", uuid, playerStats, entries, PlayerStatsSnapshot::minedTotal);
        addPercent(percents, "builder", uuid, playerStats, entries, PlayerStatsSnapshot::placedTotal);
        addPercent(percents, "explorer", uuid, playerStats, entries, PlayerStatsSnapshot::totalDistanceCm);
        // The fighter category ranks the sum of mob kills and player kills.
        addPercent(percents, "fighter", uuid, playerStats, entries, stats -> stats.mobKills() + stats.playerKills());
        // The sort is stable on this ordered stream, so equal percentages keep the category order
        // used above; collecting into a LinkedHashMap preserves the sorted order.
        return percents.entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .collect(LinkedHashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), Map::putAll);
    }

    /**
     * Sums every entry of the cached distribution into one recap and merges each player's death
     * reasons by adding their counts.
     */
    public ServerRecap serverRecap() {
        Distribution distribution = distribution();
        List<PlayerEntry> entries = distribution.entries();
        long playtime = 0, mined = 0, placed = 0, deaths = 0, distance = 0, mobKills = 0, playerKills = 0, totems = 0;
        Map<String, Integer> deathReasons = new LinkedHashMap<>();
        PlayerEntry mostActive = null;
        PlayerEntry mostDeaths = null;

        for (PlayerEntry entry : entries) {
            PlayerStatsSnapshot stats = entry.stats();
            playtime += stats.playTimeTicks();
            mined += stats.minedTotal();
            placed += stats.placedTotal();
            deaths += stats.deaths();
            distance += stats.totalDistanceCm();
            mobKills += stats.mobKills();
            playerKills += stats.playerKills();
            totems += entry.totemUses();
            entry.deathReasons().forEach((reason, count) -> deathReasons.merge(reason, count, Integer::sum));

            // The strict comparison keeps the earlier entry on ties.
            if (mostActive == null || stats.playTimeTicks() > mostActive.stats().playTimeTicks()) mostActive = entry;
            if (mostDeaths == null || stats.deaths() > mostDeaths.stats().deaths()) mostDeaths = entry;
        }

        Map.Entry<String, Integer> topDeath = deathReasons.entrySet().stream()
                .max(Comparator.comparingInt(Map.Entry::getValue))
                .orElse(null);
        // With no death reasons the top reason is "None yet" with count 0; a leader name is null
        // when there are no entries or the leading value is zero.
        return new ServerRecap(
                distribution.seasonName(),
                entries.size(),
                playtime,
                mined,
                placed,
                deaths,
                distance,
                mobKills,
                playerKills,
                totems,
                topDeath == null ? "None yet" : topDeath.getKey(),
                topDeath == null ? 0 : topDeath.getValue(),
                mostActive == null || mostActive.stats().playTimeTicks() == 0 ? null : mostActive.name(),
                mostDeaths == null || mostDeaths.stats().deaths() == 0 ? null : mostDeaths.name()
        );
    }

    /**
     * Sums the unadjusted stats of every known player that has live or cached stats, ignoring any
     * season and the cache; player kills and totem uses are not part of these totals.
     */
    public ServerTotals lifetimeTotals() {
        long playtime = 0, mined = 0, placed = 0, deaths = 0, distance = 0, mobKills = 0;
        for (UUID uuid : playerDataStore.listKnownPlayers()) {
            PlayerStatsSnapshot stats = statsFor(uuid, null);
            if (stats == null) continue;
            playtime += stats.playTimeTicks();
            mined += stats.minedTotal();
            placed += stats.placedTotal();
            deaths += stats.deaths();
            distance += stats.totalDistanceCm();
            mobKills += stats.mobKills();
        }
        return new ServerTotals(playtime, mined, placed, deaths, distance, mobKills);
    }

    public void invalidateCache() {
        cached = null;
    }

    /**
     * The rank is one plus the count of strictly greater values, so tied players share the better
     * rank, and the percentage is ceil(rank * 100 / size). Example: value 10 in [50, 30, 10, 10]
     * has 2 greater values, so rank 3 and ceil(75.0) = 75. Callers include the value itself in the
     * list.
     */
    public static int topPercent(long value, List<Long> allValues) {
        int betterThanMe = 0;
        for (long other : allValues) {
            if (other > value) betterThanMe++;
        }
        int rank = betterThanMe + 1;
        return (int) Math.ceil((rank * 100.0) / allValues.size());
    }

    /**
     * Builds the list of one metric across all entries, substituting the player's own value for
     * their entry. Skips the category when the player's value is zero or less.
     */
    private void addPercent(Map<String, Integer> percents, String label, UUID uuid, PlayerStatsSnapshot playerStats, List<PlayerEntry> entries, ToLongFunction<PlayerStatsSnapshot> extractor) {
        long value = extractor.applyAsLong(playerStats);
        if (value <= 0) return;
        List<Long> values = new ArrayList<>(entries.size());
        boolean playerIncluded = false;
        for (PlayerEntry entry : entries) {
            if (entry.uuid().equals(uuid)) {
                values.add(value);
                playerIncluded = true;
            } else {
                values.add(extractor.applyAsLong(entry.stats()));
            }
        }
        // A player absent from the distribution, for example one without cached stats at build
        // time, is still appended, which makes the list one longer than the entries.
        if (!playerIncluded) {
            values.add(value);
        }
        percents.put(label, topPercent(value, values));
    }

    /**
     * The TTL is configured in seconds. With 0 seconds the age check never passes, so every call
     * rebuilds from the data store.
     */
    private Distribution distribution() {
        long ttlMillis = configManager.getLeaderboardCacheSeconds() * 1000L;
        if (cached != null && System.currentTimeMillis() - cached.computedAt() < ttlMillis) return cached;

        Season season = currentSeasonOrNull();
        List<PlayerEntry> entries = new ArrayList<>();
        for (UUID uuid : playerDataStore.listKnownPlayers()) {
            PlayerStatsSnapshot stats = statsFor(uuid, season);
            if (stats == null) continue;
            long totems = playerDataStore.getTotemUses(uuid);
            Map<String, Integer> reasons = playerDataStore.getDeathReasons(uuid);
            if (season != null) {
                // Totem uses are clamped at zero, and death reasons keep only counts that grew
                // since the season snapshot.
                totems = Math.max(0, totems - playerDataStore.getSnapshotTotemUses(uuid, season.id()));
                reasons = subtractCounts(reasons, playerDataStore.getSnapshotDeathReasons(uuid, season.id()));
            }
            String name = playerDataStore.getLastKnownName(uuid);
            // An unknown name falls back to the UUID string.
            entries.add(new PlayerEntry(uuid, name == null ? uuid.toString() : name, stats, totems, reasons));
        }
        cached = new Distribution(System.currentTimeMillis(), season == null ? "Lifetime" : season.displayName(), entries);
        return cached;
    }

    /**
     * Uses a live collection for online players and the stored collected stats otherwise,
     * returning null when neither exists. With a season it subtracts that season's baseline, or
     * zero when the player has no snapshot, so their whole history counts.
     */
    private PlayerStatsSnapshot statsFor(UUID uuid, Season season) {
        Player online = Bukkit.getPlayer(uuid);
        PlayerStatsSnapshot stats;
        if (online != null) {
            stats = statisticCollector.collect(online).snapshot();
        } else {
            StatisticCollector.CollectedStats cachedStats = playerDataStore.getCachedCollectedStats(uuid).orElse(null);
            if (cachedStats == null) return null;
            stats = cachedStats.snapshot();
        }
        if (season != null) {
            stats = stats.subtract(playerDataStore.getSnapshot(uuid, season.id()).orElse(PlayerStatsSnapshot.zero()));
        }
        return stats;
    }

    /**
     * Keeps only keys whose count rose above the baseline; keys present only in the baseline are
     * ignored. Example: current {lava: 5, fall: 2} with baseline {lava: 3, fall: 2} gives {lava:
     * 2}.
     */
    private Map<String, Integer> subtractCounts(Map<String, Integer> current, Map<String, Integer> baseline) {
        Map<String, Integer> adjusted = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : current.entrySet()) {
            int value = entry.getValue() - baseline.getOrDefault(entry.getKey(), 0);
            if (value > 0) adjusted.put(entry.getKey(), value);
        }
        return adjusted;
    }

    /**
     * Null when season mode is off, the configured season does not load, or it is not active.
     */
    private Season currentSeasonOrNull() {
        if (!configManager.isSeasonMode()) return null;
        return seasonDataStore.loadSeason(configManager.getCurrentSeasonId()).filter(Season::isActive).orElse(null);
    }

    public record ServerTotals(long playTimeTicks, long mined, long placed, long deaths, long distanceCm, long mobKills) {}

    /**
     * totemUses and deathReasons are already season-adjusted when a season is active.
     */
    private record PlayerEntry(UUID uuid, String name, PlayerStatsSnapshot stats, long totemUses, Map<String, Integer> deathReasons) {}

    /**
     * computedAt is epoch milliseconds from System.currentTimeMillis, compared against the cache
     * TTL.
     */
    private record Distribution(long computedAt, String seasonName, List<PlayerEntry> entries) {}
}
