package de.fendator.serverWrapped.service;

import de.fendator.serverWrapped.config.ConfigManager;
import de.fendator.serverWrapped.util.TextFormat;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.ToLongFunction;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Watches the aggregated server totals and celebrates round milestones —
 * the whole playerbase walking 100 km, and so on —
 * with an in-game broadcast and the Discord webhook.
 * <p>
 * Only one milestone is announced per check: the first metric (in list order) that
 * has reached a new milestone. Milestones passed in between two checks are skipped;
 * only the highest one reached is announced.
 */
public final class MilestoneService {

    /**
     * The last base is one trillion, so the highest possible milestone is 5 trillion. Larger
     * values still return that.
     */
    private static final long MAX_LADDER_BASE = 1_000_000_000_000L;

    /**
     * One tracked metric. {@code floor} is the first milestone that is even worth
     * printing ("this server just broke 100 blocks" is not a celebration); the
     * extractor pulls the metric's current value out of an aggregation pass.
     */
    private record Metric(String key, long floor,
                          ToLongFunction<StatsAggregationService.ServerTotals> extractor,
                          String chatMessage, String discordPrefix) {
    }

    /**
     * Order matters: each check announces only the first metric here that has a new milestone.
     */
    private static final List<Metric> METRICS = List.of(
            new Metric("mined", 10_000L,
                    StatsAggregationService.ServerTotals::mined,
                    "This server just mined its %sth block!", "⛏️ "),
            new Metric("placed", 10_000L,
                    StatsAggregationService.ServerTotals::placed,
                    "This server just placed its %sth block!", "🧱 "),
            new Metric("playtime-hours", 100L,
                    totals -> (long) TextFormat.hours(totals.playTimeTicks()),
                    "This server just passed %s hours of combined playtime!", "⏰ "),
            new Metric("distance-km", 100L,
                    totals -> totals.distanceCm() / 100_000L,
                    "This server has now traveled over %s km combined!", "🗺️ "),
            new Metric("mob-kills", 1_000L,
                    StatsAggregationService.ServerTotals::mobKills,
                    "This server just defeated its %sth mob!", "⚔️ "),
            new Metric("deaths", 100L,
                    StatsAggregationService.ServerTotals::deaths,
                    "This server just suffered its %sth death. Press F.", "💀 "));

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final StatsAggregationService statsAggregationService;
    private final DiscordWebhookService discordWebhookService;
    private final File file;

    public MilestoneService(JavaPlugin plugin,
                            ConfigManager configManager,
                            StatsAggregationService statsAggregationService,
                            DiscordWebhookService discordWebhookService) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.statsAggregationService = statsAggregationService;
        this.discordWebhookService = discordWebhookService;
        this.file = new File(plugin.getDataFolder(), "milestones.yml");
    }

    /**
     * Announces the newest milestone the server has reached, if any.
     */
    public void check() {
        if (!configManager.isMilestonesEnabled()) {
            return;
        }
        StatsAggregationService.ServerTotals totals = statsAggregationService.lifetimeTotals();
        // A missing file means first run: record the current state without announcing anything.
        if (!file.exists()) {
            baseline(totals);
            return;
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        for (Metric metric : METRICS) {
            long reached = highestMilestoneAtMost(metric.extractor().applyAsLong(totals));
            // A missing entry reads as 0. A reached value of -1 (below 10) always fails the floor
            // test.
            if (reached < metric.floor() || reached <= data.getLong("last." + metric.key(), 0L)) {
                continue;
            }
            announce(metric, reached);
            data.set("last." + metric.key(), reached);
            // Saved right after announcing so the next check does not repeat it. If saving fails,
            // only a warning is logged, so the announcement can recur.
            save(data);
            return;
        }
    }

    /**
     * The highest milestone on the ladder at or below {@code value}, or {@code -1}
     * while the first rung is still out of reach. The ladder runs 10, 25, 50, 100,
     * 250, 500, 1000 … with bases up to a trillion.
     */
    public static long highestMilestoneAtMost(long value) {
        long best = -1L;
        // After the 1e12 base, base becomes 1e13 and the loop ends without overflow.
        for (long base = 10L; base <= MAX_LADDER_BASE; base *= 10L) {
            // Rungs are base, 2.5 × base and 5 × base. Base 100 gives 100, 250, 500, so a value of
            // 730 yields 500.
            for (long step : new long[] {base, base * 25L / 10L, base * 5L}) {
                if (step <= value && step > best) {
                    best = step;
                }
            }
        }
        return best;
    }

    /**
     * First run (no milestones file yet): treat everything the server has already
     * achieved as celebrated, so switching the feature on cannot trigger an avalanche.
     */
    private void baseline(StatsAggregationService.ServerTotals totals) {
        YamlConfiguration data = new YamlConfiguration();
        for (Metric metric : METRICS) {
            long reached = highestMilestoneAtMost(metric.extractor().applyAsLong(totals));
            // Stores 0 rather than -1 for metrics that have not reached the first rung.
            data.set("last." + metric.key(), Math.max(0, reached));
        }
        save(data);
    }

    private void announce(Metric metric, long milestone) {
        // The milestone is pre-formatted by TextFormat.integer and inserted through %s.
        String body = String.format(metric.chatMessage(), TextFormat.integer(milestone));
        Component message = Component.text("✦ SERVER MILESTONE ✦", NamedTextColor.GOLD, TextDecoration.BOLD)
                .append(Component.newline())
                .append(Component.text(body, NamedTextColor.WHITE));
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            player.sendMessage(message);
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1.2f);
        }
        plugin.getLogger().info("Server milestone: " + body);
        if (discordWebhookService.isMilestonePostingActive()) {
            discordWebhookService.postMilestone(metric.discordPrefix() + body);
        }
    }

    private void save(YamlConfiguration data) {
        try {
            data.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not save milestones.yml: " + exception.getMessage());
        }
    }
}
