/*
 * Builds the plugin's object graph when the server enables it, passing one shared ConfigManager,
 * PlayerDataStore, SeasonDataStore and PlayerStatsService into every listener, service and the
 * /wrapped command. After wiring, three repeating scheduler tasks keep the data current: flushing
 * dirty player data, refreshing online players' stats caches, and checking milestones. On shutdown
 * it refreshes online players once more and then flushes the store synchronously. The two fields
 * exist only because onDisable needs objects created in onEnable.
 */
package de.fendator.serverWrapped;

import de.fendator.serverWrapped.command.WrappedCommand;
import de.fendator.serverWrapped.config.ConfigManager;
import de.fendator.serverWrapped.display.ShareTextBuilder;
import de.fendator.serverWrapped.listener.DeathListener;
import de.fendator.serverWrapped.listener.PlayerListener;
import de.fendator.serverWrapped.listener.TotemListener;
import de.fendator.serverWrapped.service.ArchetypeService;
import de.fendator.serverWrapped.service.AwardService;
import de.fendator.serverWrapped.service.DiscordWebhookService;
import de.fendator.serverWrapped.service.LeaderboardService;
import de.fendator.serverWrapped.service.MilestoneService;
import de.fendator.serverWrapped.service.PlayerStatsService;
import de.fendator.serverWrapped.service.StatisticCollector;
import de.fendator.serverWrapped.service.StatsAggregationService;
import de.fendator.serverWrapped.service.WrappedService;
import de.fendator.serverWrapped.storage.PlayerDataStore;
import de.fendator.serverWrapped.storage.SeasonDataStore;

import org.bstats.bukkit.Metrics;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bootstraps every ServerWrapped subsystem.
 *
 * <p>This class stays small: it wires concrete implementations together, schedules the periodic
 * tasks, and leaves all other behavior to the services, stores, listeners, and command layer.
 */
public final class ServerWrapped extends JavaPlugin {
    /**
     * Scheduler periods are in ticks; at Bukkit's nominal 20 ticks per second, 20 × 20 = 400 ticks
     * is a 20-second flush interval.
     */
    private static final long FLUSH_INTERVAL_TICKS = 20L * 20L;

    /**
     * Kept as fields, unlike the other services, because onDisable must reach them; they stay null
     * if onEnable never assigned them.
     */
    private PlayerDataStore playerDataStore;
    private PlayerStatsService playerStatsService;

    @Override
    public void onEnable() {
        int pluginId = 32558;
        new Metrics(this, pluginId);

        // Creates the data folder before saveDefaultConfig and the data stores are constructed,
        // since they may read from or write into it.
        getDataFolder().mkdirs();
        saveDefaultConfig();

        ConfigManager configManager = new ConfigManager(this);
        playerDataStore = new PlayerDataStore(this);
        SeasonDataStore seasonDataStore = new SeasonDataStore(this);

        StatisticCollector statisticCollector = new StatisticCollector();
        // The same StatisticCollector instance is also handed to StatsAggregationService, so both
        // read statistics through one collector.
        playerStatsService = new PlayerStatsService(statisticCollector, playerDataStore);
        ArchetypeService archetypeService = new ArchetypeService();
        AwardService awardService = new AwardService();
        StatsAggregationService statsAggregationService = new StatsAggregationService(
            configManager,
            playerDataStore,
            seasonDataStore,
            statisticCollector
        );
        WrappedService wrappedService = new WrappedService(
            configManager,
            playerDataStore,
            seasonDataStore,
            playerStatsService,
            archetypeService,
            awardService,
            statsAggregationService
        );
        LeaderboardService leaderboardService = new LeaderboardService(
            configManager,
            playerDataStore,
            seasonDataStore,
            playerStatsService
        );
        ShareTextBuilder shareTextBuilder = new ShareTextBuilder();
        DiscordWebhookService discordWebhookService = new DiscordWebhookService(this, configManager, shareTextBuilder);
        MilestoneService milestoneService = new MilestoneService(this, configManager, statsAggregationService, discordWebhookService);

        // Listeners are registered only after every service they depend on has been constructed.
        getServer().getPluginManager().registerEvents(
            new PlayerListener(this, configManager, playerDataStore, playerStatsService, wrappedService),
            this
        );
        getServer().getPluginManager().registerEvents(new DeathListener(playerDataStore), this);
        getServer().getPluginManager().registerEvents(new TotemListener(playerDataStore), this);

        WrappedCommand wrappedCommand = new WrappedCommand(
            this,
            configManager,
            playerDataStore,
            seasonDataStore,
            playerStatsService,
            wrappedService,
            leaderboardService,
            statsAggregationService,
            discordWebhookService,
            shareTextBuilder
        );
        // getCommand returns null when plugin.yml does not declare the command; the plugin then
        // keeps running without /wrapped instead of failing on a null executor.
        PluginCommand command = getCommand("wrapped");
        if (command == null) {
            getLogger().severe("Command /wrapped is missing from plugin.yml.");
        } else {
            command.setExecutor(wrappedCommand);
            command.setTabCompleter(wrappedCommand);
        }

        // The first run is delayed by one full interval rather than firing immediately at startup.
        getServer().getScheduler().runTaskTimer(this, playerDataStore::flushDirty, FLUSH_INTERVAL_TICKS, FLUSH_INTERVAL_TICKS);
        // Minutes become ticks as 20 × 60 × minutes; for example, a 5-minute setting gives 6000
        // ticks for both the initial delay and the repeat period.
        long refreshTicks = 20L * 60L * configManager.getStatsCacheRefreshMinutes();
        getServer().getScheduler().runTaskTimer(this, this::refreshOnlineStatsCaches, refreshTicks, refreshTicks);
        long milestoneTicks = 20L * 60L * configManager.getMilestoneCheckMinutes();
        getServer().getScheduler().runTaskTimer(this, milestoneService::check, milestoneTicks, milestoneTicks);
        getLogger().info("ServerWrapped is enabled. Run /wrapped to see a recap.");
    }

    /**
     * Runs on the main thread through runTaskTimer, so each refreshOnline call happens between
     * server ticks.
     */
    private void refreshOnlineStatsCaches() {
        for (Player player : getServer().getOnlinePlayers()) {
            playerStatsService.refreshOnline(player);
        }
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that stopped before these fields were assigned. Stats
        // are refreshed first so the synchronous flush below runs after the final refresh.
        if (playerStatsService != null) {
            for (Player player : getServer().getOnlinePlayers()) {
                playerStatsService.refreshOnline(player);
            }
        }
        // Uses flushSync rather than a scheduled flush because scheduled tasks do not run once the
        // plugin is disabled.
        if (playerDataStore != null) {
            playerDataStore.flushSync();
        }
        getLogger().info("ServerWrapped is disabled.");
    }
}
