/*
 * Builds ranked per-category leaderboards over every player the plugin or the server knows, and
 * caches each result for a configured number of seconds. An alias is first mapped to its canonical
 * category. compute then walks the known players and reads each one's stats through
 * PlayerStatsService. In season mode with an active season, it subtracts the stored season-start
 * snapshot so that only gains since then count. Totems come from the data store instead. Players
 * without a positive value are dropped, and the rest are sorted descending and cut to the
 * configured size.
 */
package de.fendator.serverWrapped.service;

import de.fendator.serverWrapped.config.ConfigManager;
import de.fendator.serverWrapped.model.LeaderboardEntry;
import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.Season;
import de.fendator.serverWrapped.model.StatKey;
import de.fendator.serverWrapped.storage.PlayerDataStore;
import de.fendator.serverWrapped.storage.SeasonDataStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class LeaderboardService {

    private final ConfigManager configManager;
    private final PlayerDataStore playerDataStore;
    private final SeasonDataStore seasonDataStore;
    private final PlayerStatsService playerStatsService;
    /**
     * The key is the canonical category plus the season id, so one season's list is never served
     * for another; entries are only replaced when stale, never removed.
     */
    private final Map<String, CachedResult> resultCache = new HashMap<>();

    public LeaderboardService(ConfigManager configManager,
                              PlayerDataStore playerDataStore,
                              SeasonDataStore seasonDataStore,
                              PlayerStatsService playerStatsService) {
        this.configManager = configManager;
        this.playerDataStore = playerDataStore;
        this.seasonDataStore = seasonDataStore;
        this.playerStatsService = playerStatsService;
    }

    /**
     * Case-insensitive, and every alias maps to the exact key that valueFor switches on; unknown
     * words give empty, and a null category throws from toLowerCase.
     */
    public Optional<String> normalizeCategory(String category) {
        return switch (category.toLowerCase(Locale.ROOT)) {
            case "deaths", "death" -> Optional.of("deaths");
            case "playtime", "time" -> Optional.of("playtime");
            case "mined", "mine" -> Optional.of("mined");
            case "placed", "place" -> Optional.of("placed");
            case "kills", "kill" -> Optional.of("kills");
            case "distance", "walk" -> Optional.of("distance");
            case "damage_taken", "damage" -> Optional.of("damage_taken");
            case "damage_dealt", "dealt" -> Optional.of("damage_dealt");
            case "elytra", "fly", "aviate" -> Optional.of("elytra");
            case "fish", "fishing", "fish_caught" -> Optional.of("fish");
            case "bred", "breeding", "animals_bred" -> Optional.of("bred");
            case "trades", "trading", "traded" -> Optional.of("trades");
            case "jumps", "jump" -> Optional.of("jumps");
            case "totems", "totem" -> Optional.of("totems");
            default -> Optional.empty();
        };
    }

    /**
     * These names must match the cases in normalizeCategory and valueFor, or a listed category
     * would score 0 for everyone and show an empty board.
     */
    public List<String> categories() {
        return List.of("deaths", "playtime", "mined", "placed", "kills", "distance", "damage_taken", "damage_dealt",
                "elytra", "fish", "bred", "trades", "jumps", "totems");
    }

    public List<LeaderboardEntry> top(String category) {
        // An unknown category throws NoSuchElementException here, so callers are expected to check
        // normalizeCategory first.
        String normalized = normalizeCategory(category).orElseThrow();
        Season season = currentSeasonOrNull();
        // With no season the key ends in a bare colon, for example "kills:", which keeps it
        // distinct from any season's key.
        String cacheKey = normalized + ":" + (season == null ? "" : season.id());
        CachedResult cached = resultCache.get(cacheKey);
        long ttlMillis = configManager.getLeaderboardCacheSeconds() * 1000L;
        // With a 30-second setting the limit is 30000 ms, so a result 29999 ms old is reused and
        // one 30000 ms old is recomputed; a setting of 0 always recomputes.
        if (cached != null && System.currentTimeMillis() - cached.computedAt() < ttlMillis) {
            return cached.entries();
        }
        List<LeaderboardEntry> entries = compute(normalized, season);
        resultCache.put(cacheKey, new CachedResult(System.currentTimeMillis(), entries));
        return entries;
    }

    private List<LeaderboardEntry> compute(String category, Season season) {
        List<LeaderboardEntry> entries = new ArrayList<>();
        for (UUID uuid : knownPlayers()) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            long value;
            if (category.equals("totems")) {
                value = totemValue(uuid, season);
            } else {
                // For online players statsFor collects fresh numbers, while offline players
                // usually get their stored copy.
                PlayerStatsSnapshot stats = playerStatsService.statsFor(player).snapshot();
                if (season != null) {
                    PlayerStatsSnapshot baseline = playerDataStore.getSnapshot(uuid, season.id())
                            .orElse(PlayerStatsSnapshot.zero());
                    stats = stats.subtract(baseline);
                }
                value = valueFor(stats, category);
            }
            // This drops players with no activity in the category and any whose subtraction came
            // out zero or negative.
            if (value <= 0) {
                continue;
            }
            entries.add(new LeaderboardEntry(uuid, displayName(player, uuid), value));
        }
        // Stream sorting is stable, so tied players keep the order in which knownPlayers produced
        // them.
        return entries.stream()
                .sorted(Comparator.comparingLong(LeaderboardEntry::value).reversed())
                .limit(configManager.getLeaderboardSize())
                .toList();
    }

    /**
     * For example, 7 lifetime uses with 3 recorded at season start gives 4, and a snapshot larger
     * than the lifetime count is clamped to 0.
     */
    private long totemValue(UUID uuid, Season season) {
        long totems = playerDataStore.getTotemUses(uuid);
        if (season != null) {
            totems -= playerDataStore.getSnapshotTotemUses(uuid, season.id());
        }
        return Math.max(0, totems);
    }

    /**
     * Stored players come first, and server players are added only if they have played or are
     * online; the set merges duplicates and keeps insertion order.
     */
    private Set<UUID> knownPlayers() {
        Set<UUID> players = new LinkedHashSet<>(playerDataStore.listKnownPlayers());
        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            if (offlinePlayer.hasPlayedBefore() || offlinePlayer.isOnline()) {
                players.add(offlinePlayer.getUniqueId());
            }
        }
        return players;
    }

    private long valueFor(PlayerStatsSnapshot stats, String category) {
        return switch (category) {
            case "deaths" -> stats.deaths();
            case "playtime" -> stats.playTimeTicks();
            case "mined" -> stats.minedTotal();
            case "placed" -> stats.placedTotal();
            // The kills category counts mob kills and player kills together.
            case "kills" -> stats.mobKills() + stats.playerKills();
            case "distance" -> stats.totalDistanceCm();
            case "damage_taken" -> stats.damageTaken();
            case "damage_dealt" -> stats.damageDealt();
            case "elytra" -> stats.get(StatKey.AVIATE_CM);
            case "fish" -> stats.get(StatKey.FISH_CAUGHT);
            case "bred" -> stats.get(StatKey.ANIMALS_BRED);
            case "trades" -> stats.get(StatKey.VILLAGER_TRADES);
            case "jumps" -> stats.get(StatKey.JUMPS);
            // Totems never reach this switch because compute handles them separately, so they and
            // any unknown key fall to 0.
            default -> 0;
        };
    }

    private Season currentSeasonOrNull() {
        // Returning null makes every caller rank lifetime totals, and this also happens when the
        // configured season is missing or inactive.
        if (!configManager.isSeasonMode()) {
            return null;
        }
        return seasonDataStore.loadSeason(configManager.getCurrentSeasonId())
                .filter(Season::isActive)
                .orElse(null);
    }

    /**
     * The live player name is tried first, then the stored last name, and finally the UUID string,
     * so an entry always has some label.
     */
    private String displayName(OfflinePlayer player, UUID uuid) {
        if (player.getName() != null && !player.getName().isBlank()) {
            return player.getName();
        }
        String storedName = playerDataStore.getLastKnownName(uuid);
        if (storedName != null && !storedName.isBlank()) {
            return storedName;
        }
        return uuid.toString();
    }

    private record CachedResult(long computedAt, List<LeaderboardEntry> entries) {
    }
}
