/*
 * Keeps stored player identity current on join and quit, and refreshes the player's stats through
 * the stats service on quit. On join it may also send a clickable recap reminder after a short
 * delay. The reminder needs the config switch to be on, a recap season to exist, and the player
 * not to have seen that season's recap yet.
 */
package de.fendator.serverWrapped.listener;

import de.fendator.serverWrapped.config.ConfigManager;
import de.fendator.serverWrapped.model.Season;
import de.fendator.serverWrapped.service.PlayerStatsService;
import de.fendator.serverWrapped.service.WrappedService;
import de.fendator.serverWrapped.storage.PlayerDataStore;

import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerListener implements Listener {

    /**
     * 60 ticks is 3 seconds at the nominal 20 ticks per second.
     */
    private static final long REMINDER_DELAY_TICKS = 60L;

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final PlayerDataStore playerDataStore;
    private final PlayerStatsService playerStatsService;
    private final WrappedService wrappedService;

    public PlayerListener(
            JavaPlugin plugin,
            ConfigManager configManager,
            PlayerDataStore playerDataStore,
            PlayerStatsService playerStatsService,
            WrappedService wrappedService
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.playerDataStore = playerDataStore;
        this.playerStatsService = playerStatsService;
        this.wrappedService = wrappedService;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        playerDataStore.updateIdentity(event.getPlayer());
        scheduleRecapReminder(event.getPlayer());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        playerDataStore.updateIdentity(event.getPlayer());
        // Refreshed while the player object is still available during quit.
        playerStatsService.refreshOnline(event.getPlayer());
    }

    private void scheduleRecapReminder(Player player) {
        if (!configManager.isRecapJoinReminderEnabled()) {
            return;
        }
        Optional<Season> season = wrappedService.recapSeason();
        // Returns early when there is no recap season or this player has already seen it, so
        // nothing is scheduled.
        if (season.isEmpty() || playerDataStore.hasSeenRecap(player.getUniqueId(), season.get().id())) {
            return;
        }
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Checked again after the delay because the player may have left or opened the recap
            // in the meantime.
            if (!player.isOnline() || playerDataStore.hasSeenRecap(player.getUniqueId(), season.get().id())) {
                return;
            }
            // The "[ Open ]" part runs "/wrapped recap" when clicked and shows a hint on hover.
            player.sendMessage(Component.text("✦ Your " + season.get().displayName() + " Wrapped is ready! ", NamedTextColor.GOLD)
                    .append(Component.text("[ Open ]", NamedTextColor.GREEN, TextDecoration.BOLD)
                            .hoverEvent(HoverEvent.showText(Component.text("Click to see your season recap", NamedTextColor.GRAY)))
                            .clickEvent(ClickEvent.runCommand("/wrapped recap"))));
        }, REMINDER_DELAY_TICKS);
    }
}
