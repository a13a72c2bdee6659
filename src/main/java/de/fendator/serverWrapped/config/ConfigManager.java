/*
 * Reads and writes the plugin's settings through the plugin's live FileConfiguration, with a
 * default for every key. Each getter fetches plugin.getConfig() on every call, so after reload()
 * new values apply at once without building a new manager. Numeric settings are clamped into fixed
 * ranges before they are returned. The setters store season bookkeeping and the season-mode flag,
 * and they save the file to disk at once.
 */
package de.fendator.serverWrapped.config;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {
    /**
     * Used when leaderboard-size is missing; getLeaderboardSize still clamps the result into 1 to
     * 20.
     */
    private static final int DEFAULT_LEADERBOARD_SIZE = 5;

    private static final int DEFAULT_SHARE_COOLDOWN_SECONDS = 60;

    private final JavaPlugin plugin;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Rereads the file from disk; later getter calls see the new values because none of them cache
     * anything.
     */
    public void reload() {
        plugin.reloadConfig();
    }

    public String getPrefix() {
        return config().getString("prefix", "<gold><bold>ServerWrapped</bold></gold> <dark_gray>></dark_gray> ");
    }

    public boolean isSeasonMode() {
        return config().getBoolean("season-mode", false);
    }

    /**
     * Saves the whole config straight away, so the flag survives a restart without a separate save
     * step.
     */
    public void setSeasonMode(boolean enabled) {
        config().set("season-mode", enabled);
        plugin.saveConfig();
    }

    public String getCurrentSeasonId() {
        return config().getString("current-season-id", "");
    }

    public void setCurrentSeasonId(String seasonId) {
        // A null id is stored as an empty string, so clearing the id reads back the same as the
        // getter's empty default.
        config().set("current-season-id", seasonId == null ? "" : seasonId);
        plugin.saveConfig();
    }

    public int getLeaderboardSize() {
        // An out-of-range value is pulled to the nearest bound: 50 becomes 20, and 0 or any
        // negative number becomes 1.
        return clamp(config().getInt("leaderboard-size", DEFAULT_LEADERBOARD_SIZE), 1, 20);
    }

    public int getLeaderboardCacheSeconds() {
        return clamp(config().getInt("leaderboard-cache-seconds", 30), 0, 3600);
    }

    public int getStatsCacheRefreshMinutes() {
        return clamp(config().getInt("stats-cache-refresh-minutes", 5), 1, 60);
    }

    public String getServerName() {
        return config().getString("server-name", "");
    }

    public boolean isPercentilesEnabled() {
        return config().getBoolean("percentiles.enabled", true);
    }

    public int getRecapWindowDays() {
        // The lower bound is 0 here, unlike most clamps in this class.
        return clamp(config().getInt("recap.window-days", 7), 0, 90);
    }

    public boolean isRecapJoinReminderEnabled() {
        return config().getBoolean("recap.join-reminder", true);
    }

    public String getLastEndedSeasonId() {
        return config().getString("last-ended-season-id", "");
    }

    public void setLastEndedSeasonId(String seasonId) {
        config().set("last-ended-season-id", seasonId == null ? "" : seasonId);
        plugin.saveConfig();
    }

    public String getDiscordWebhookUrl() {
        // The value is trimmed, so surrounding spaces copied along with the URL are dropped.
        return config().getString("discord.webhook-url", "").trim();
    }

    public boolean isShareToDiscordEnabled() {
        return config().getBoolean("discord.share-to-discord", true);
    }

    public boolean isPostSeasonRecapEnabled() {
        return config().getBoolean("discord.post-season-recap", true);
    }

    public boolean isAvatarThumbnailsEnabled() {
        return config().getBoolean("discord.avatar-thumbnails", true);
    }

    public boolean isImageCardsEnabled() {
        return config().getBoolean("discord.image-cards", true);
    }

    public boolean isPostMilestonesEnabled() {
        return config().getBoolean("discord.post-milestones", true);
    }

    public boolean isMilestonesEnabled() {
        return config().getBoolean("milestones.enabled", true);
    }

    public int getMilestoneCheckMinutes() {
        // 24 * 60 caps the interval at 1440 minutes, one day.
        return clamp(config().getInt("milestones.check-minutes", 10), 1, 24 * 60);
    }

    public boolean isShareEnabled() {
        return config().getBoolean("share.enabled", true);
    }

    public int getShareCooldownSeconds() {
        // Only a lower bound applies: -5 becomes 0, and any large value passes unchanged.
        return Math.max(0, config().getInt("share.cooldown-seconds", DEFAULT_SHARE_COOLDOWN_SECONDS));
    }

    public boolean isRoastModeEnabled() {
        return config().getBoolean("roast-mode.enabled", true);
    }

    public int getRoastIntensity() {
        return clamp(config().getInt("roast-mode.intensity", 2), 0, 5);
    }

    private FileConfiguration config() {
        return plugin.getConfig();
    }

    /**
     * Works when min is not above max, which holds for every caller here because all of them pass
     * constant bounds.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
