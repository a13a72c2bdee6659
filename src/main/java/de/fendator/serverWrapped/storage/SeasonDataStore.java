/*
 * Stores each season as its own YAML file named after its id in a "seasons" folder. createSeason
 * and endSeason build a Season and persist it, and loadSeason rebuilds one from disk, falling back
 * to defaults for missing or unparsable fields.
 */
package de.fendator.serverWrapped.storage;

import de.fendator.serverWrapped.model.Season;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class SeasonDataStore {
    private final JavaPlugin plugin;
    private final File seasonsDirectory;

    public SeasonDataStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.seasonsDirectory = new File(plugin.getDataFolder(), "seasons");
        seasonsDirectory.mkdirs();
    }

    public Season createSeason(String id, String displayName) {
        Season season = new Season(id, displayName, Instant.now(), null);
        save(season);
        return season;
    }

    public Optional<Season> loadSeason(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }

        File file = file(id);
        // Blank ids and ids without a file both give an empty result rather than an error.
        if (!file.exists()) {
            return Optional.empty();
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // A missing or unparsable start time becomes the current time, while the end time stays
        // null, as createSeason writes it.
        Instant startedAt = parseInstant(yaml.getString("startedAt"))
                .orElse(Instant.now());
        Instant endedAt = parseInstant(yaml.getString("endedAt"))
                .orElse(null);
        return Optional.of(new Season(
                yaml.getString("id", id),
                yaml.getString("displayName", id),
                startedAt,
                endedAt
        ));
    }

    /**
     * Sets the end time to now even if the season already had one.
     */
    public Optional<Season> endSeason(String id) {
        Optional<Season> loaded = loadSeason(id);
        if (loaded.isEmpty()) {
            return Optional.empty();
        }

        Season ended = new Season(
                loaded.get().id(),
                loaded.get().displayName(),
                loaded.get().startedAt(),
                Instant.now()
        );
        save(ended);
        return Optional.of(ended);
    }

    private void save(Season season) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("id", season.id());
        yaml.set("displayName", season.displayName());
        yaml.set("startedAt", season.startedAt().toString());
        // Setting null removes the key, so a season without an end has no endedAt entry.
        yaml.set("endedAt", season.endedAt() == null ? null : season.endedAt().toString());
        try {
            yaml.save(file(season.id()));
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save season " + season.id(), exception);
        }
    }

    private File file(String id) {
        return new File(seasonsDirectory, id + ".yml");
    }

    private Optional<Instant> parseInstant(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(Instant.parse(value));
        } catch (DateTimeParseException exception) {
            return Optional.empty();
        }
    }
}
