/*
 * Keeps one YAML document per player UUID in a "players" folder, loaded lazily into a cache of at
 * most 512 entries that evicts the least recently accessed. Every mutator edits the cached
 * document and marks the player dirty. flushDirty serializes dirty documents on the calling thread
 * and writes them on an async scheduler task while the plugin is enabled, or directly otherwise.
 * The pendingWrites map and the synchronized write methods stop an async task holding older
 * content from overwriting a newer write for the same player.
 */
package de.fendator.serverWrapped.storage;

import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.StatKey;
import de.fendator.serverWrapped.service.StatisticCollector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerDataStore {
    private static final int MAX_CACHED_PLAYERS = 512;

    private final JavaPlugin plugin;
    private final File playersDirectory;
    /**
     * UUIDs whose cached document has changes not yet serialized; cleared by flushDirty, flushSync
     * or eviction.
     */
    private final Set<UUID> dirty = new HashSet<>();
    // Content handed to an asynchronous write; a later write for the same player makes it stale.
    private final Map<UUID, String> pendingWrites = new ConcurrentHashMap<>();
    // Access-ordered LRU cache; dirty entries are written out when evicted.
    private final Map<UUID, YamlConfiguration> cache = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, YamlConfiguration> eldest) {
            // Called after each put, so the cache can hold MAX_CACHED_PLAYERS entries and is
            // trimmed back on the next insert.
            if (size() <= MAX_CACHED_PLAYERS) {
                return false;
            }

            // An evicted dirty document is written right away, because flushDirty only serializes
            // UUIDs still present in the cache and would skip it.
            if (dirty.remove(eldest.getKey())) {
                writeFile(eldest.getKey(), eldest.getValue().saveToString());
            }
            return true;
        }
    };

    public PlayerDataStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.playersDirectory = new File(plugin.getDataFolder(), "players");
        playersDirectory.mkdirs();
    }

    /**
     * firstSeen is set only once, lastSeen on every call, and a null or blank name leaves the
     * stored name as it was.
     */
    public void updateIdentity(OfflinePlayer player) {
        YamlConfiguration yaml = load(player.getUniqueId());

        if (!yaml.contains("firstSeen")) {
            yaml.set("firstSeen", timestampFromMillis(player.getFirstPlayed()));
        }

        yaml.set("lastSeen", Instant.now().toString());
        if (player.getName() != null && !player.getName().isBlank()) {
            yaml.set("name", player.getName());
        }
        markDirty(player.getUniqueId());
    }

    /**
     * reasonKey becomes a YAML path segment, so a key containing dots nests deeper; two "fall"
     * deaths leave deathReasons.fall at 2.
     */
    public void recordDeath(OfflinePlayer player, String reasonKey) {
        updateIdentity(player);
        YamlConfiguration yaml = load(player.getUniqueId());
        String path = "deathReasons." + reasonKey;
        yaml.set(path, yaml.getInt(path, 0) + 1);
        markDirty(player.getUniqueId());
    }

    public void recordTotemUse(OfflinePlayer player) {
        updateIdentity(player);
        YamlConfiguration yaml = load(player.getUniqueId());
        yaml.set("customStats.totemUses", yaml.getLong("customStats.totemUses", 0L) + 1L);
        markDirty(player.getUniqueId());
    }

    public long getTotemUses(UUID uuid) {
        // Stored negatives are reported as 0.
        return Math.max(0, load(uuid).getLong("customStats.totemUses", 0L));
    }

    public Map<String, Integer> getDeathReasons(UUID uuid) {
        return readCounts(load(uuid).getConfigurationSection("deathReasons"));
    }

    /**
     * The season path is cleared first so keys from an earlier snapshot don't survive; the current
     * totem and death-reason counts are copied in with the stats.
     */
    public void saveSnapshot(
            UUID uuid,
            String seasonId,
            PlayerStatsSnapshot snapshot
    ) {
        YamlConfiguration yaml = load(uuid);
        String path = "snapshots." + seasonId;
        yaml.set(path, null);
        yaml.set(path + ".takenAt", Instant.now().toString());
        for (StatKey key : StatKey.values()) {
            yaml.set(path + "." + key.yamlKey(), snapshot.get(key));
        }
        yaml.set(path + ".totemUses", getTotemUses(uuid));
        for (Map.Entry<String, Integer> reason : getDeathReasons(uuid).entrySet()) {
            yaml.set(path + ".deathReasons." + reason.getKey(), reason.getValue());
        }
        markDirty(uuid);
    }

    public Optional<PlayerStatsSnapshot> getSnapshot(UUID uuid, String seasonId) {
        YamlConfiguration yaml = load(uuid);
        String path = "snapshots." + seasonId;
        if (!yaml.contains(path)) {
            return Optional.empty();
        }
        // Stats missing under an existing snapshot read as 0 through readSnapshot.
        return Optional.of(readSnapshot(yaml, path));
    }

    public long getSnapshotTotemUses(UUID uuid, String seasonId) {
        return Math.max(0, load(uuid).getLong("snapshots." + seasonId + ".totemUses", 0L));
    }

    public Map<String, Integer> getSnapshotDeathReasons(UUID uuid, String seasonId) {
        return readCounts(load(uuid).getConfigurationSection(
                "snapshots." + seasonId + ".deathReasons"
        ));
    }

    /**
     * statsCache is replaced as a whole, dropping anything a previous save left there.
     */
    public void saveCollectedStats(UUID uuid, StatisticCollector.CollectedStats collected) {
        YamlConfiguration yaml = load(uuid);
        yaml.set("statsCache", null);
        yaml.set("statsCache.updatedAt", Instant.now().toString());
        yaml.set("statsCache.topMined", collected.topMinedMaterial());
        yaml.set("statsCache.topKilled", collected.topKilledEntity());
        for (StatKey key : StatKey.values()) {
            yaml.set("statsCache.stats." + key.yamlKey(), collected.snapshot().get(key));
        }
        markDirty(uuid);
    }

    public Optional<StatisticCollector.CollectedStats> getCachedCollectedStats(UUID uuid) {
        YamlConfiguration yaml = load(uuid);
        // Only the stats subsection decides presence; missing top names fall back to the fixed
        // defaults below.
        if (!yaml.contains("statsCache.stats")) {
            return Optional.empty();
        }
        return Optional.of(new StatisticCollector.CollectedStats(
                readSnapshot(yaml, "statsCache.stats"),
                yaml.getString("statsCache.topMined", "nothing in particular"),
                yaml.getString("statsCache.topKilled", "nobody")
        ));
    }

    /**
     * Only one season id is stored, so marking a newer season makes the older one read as unseen.
     */
    public boolean hasSeenRecap(UUID uuid, String seasonId) {
        return seasonId.equals(load(uuid).getString("recapSeen"));
    }

    public void markRecapSeen(UUID uuid, String seasonId) {
        YamlConfiguration yaml = load(uuid);
        yaml.set("recapSeen", seasonId);
        markDirty(uuid);
    }

    /**
     * Combines cached UUIDs, including players with no file yet, with UUIDs parsed from file
     * names; the set removes duplicates.
     */
    public Set<UUID> listKnownPlayers() {
        Set<UUID> players = new LinkedHashSet<>(cache.keySet());
        File[] files = playersDirectory.listFiles((directory, name) -> name.endsWith(".yml"));
        // listFiles returns null when the folder is missing or cannot be read.
        if (files == null) {
            return players;
        }

        for (File file : files) {
            String fileName = file.getName();
            String uuidText = fileName.substring(0, fileName.length() - ".yml".length());
            try {
                players.add(UUID.fromString(uuidText));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Ignoring player data file with invalid UUID: " + fileName);
            }
        }
        return players;
    }

    /**
     * Linear, case-insensitive scan returning the first match; each check loads that player's
     * document into the cache, which can evict others.
     */
    public Optional<UUID> findKnownPlayerByName(String name) {
        for (UUID uuid : listKnownPlayers()) {
            String knownName = getLastKnownName(uuid);
            if (knownName != null && knownName.equalsIgnoreCase(name)) {
                return Optional.of(uuid);
            }
        }
        return Optional.empty();
    }

    public String getLastKnownName(UUID uuid) {
        return load(uuid).getString("name");
    }

    public void flushDirty() {
        if (dirty.isEmpty()) {
            return;
        }

        // Serializing here keeps the async task limited to file I/O, with no access to the live
        // YamlConfiguration objects.
        Map<UUID, String> pending = new LinkedHashMap<>();
        for (UUID uuid : dirty) {
            YamlConfiguration yaml = cache.get(uuid);
            if (yaml != null) {
                pending.put(uuid, yaml.saveToString());
            }
        }
        dirty.clear();

        // A disabled plugin cannot schedule tasks, so the documents are written on this thread.
        if (!plugin.isEnabled()) {
            pending.forEach(this::writeFile);
            return;
        }
        // Registered before scheduling; a later flush for the same player replaces the content, so
        // this task's conditional remove fails and it skips the stale write.
        pendingWrites.putAll(pending);
        plugin.getServer().getScheduler().runTaskAsynchronously(
                plugin,
                () -> pending.forEach(this::writePending)
        );
    }

    /**
     * Writes every cached document, dirty or not, and each writeFile call cancels that player's
     * queued async write.
     */
    public void flushSync() {
        cache.forEach((uuid, yaml) -> writeFile(uuid, yaml.saveToString()));
        dirty.clear();
    }

    private PlayerStatsSnapshot readSnapshot(YamlConfiguration yaml, String path) {
        Map<StatKey, Long> values = new EnumMap<>(StatKey.class);
        for (StatKey key : StatKey.values()) {
            values.put(key, yaml.getLong(path + "." + key.yamlKey(), 0L));
        }
        return new PlayerStatsSnapshot(values);
    }

    /**
     * Only top-level keys are read; values that aren't integers count as 0.
     */
    private Map<String, Integer> readCounts(ConfigurationSection section) {
        if (section == null) {
            return Collections.emptyMap();
        }

        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            counts.put(key, section.getInt(key, 0));
        }
        return counts;
    }

    /**
     * loadConfiguration yields an empty document when the file doesn't exist, so new players start
     * blank; the put may trigger an eviction.
     */
    private YamlConfiguration load(UUID uuid) {
        YamlConfiguration cached = cache.get(uuid);
        if (cached != null) {
            return cached;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file(uuid));
        cache.put(uuid, yaml);
        return yaml;
    }

    private void markDirty(UUID uuid) {
        dirty.add(uuid);
    }

    /**
     * Writes only if the pending entry still holds exactly this content; synchronizing with
     * writeFile stops the two from writing the same file at once.
     */
    private synchronized void writePending(UUID uuid, String content) {
        if (pendingWrites.remove(uuid, content)) {
            write(uuid, content);
        }
    }

    private synchronized void writeFile(UUID uuid, String content) {
        // Dropping the pending entry makes any queued async write for this player a no-op.
        pendingWrites.remove(uuid);
        write(uuid, content);
    }

    private void write(UUID uuid, String content) {
        File target = file(uuid);
        try {
            // The folder is recreated in case it was removed after construction.
            playersDirectory.mkdirs();
            Files.writeString(target.toPath(), content, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save player data for " + uuid, exception);
        }
    }

    private File file(UUID uuid) {
        return new File(playersDirectory, uuid + ".yml");
    }

    private String timestampFromMillis(long millis) {
        // A non-positive first-played time is treated as unknown and replaced by the current time.
        if (millis <= 0) {
            return Instant.now().toString();
        }
        return Instant.ofEpochMilli(millis).toString();
    }
}
