/*
 * Dispatches every /wrapped subcommand and supplies its tab completions: the first argument picks
 * one private handler, and any first word that is not a subcommand is looked up as a player name.
 * Each handler checks sender type and permission first, then gets data from the wrapped,
 * leaderboard or aggregation services and passes it to a chat, book, compare or reveal renderer,
 * or through send for MiniMessage text. Starting or ending a season writes snapshots for every
 * known player before the season fields in the config change and the aggregation cache is cleared.
 * The share cooldown map is the only per-player state this class itself updates. Every handler
 * returns true, so Bukkit never falls back to printing the command's usage text.
 */
package de.fendator.serverWrapped.command;

import de.fendator.serverWrapped.config.ConfigManager;
import de.fendator.serverWrapped.display.ShareTextBuilder;
import de.fendator.serverWrapped.display.WrappedBookRenderer;
import de.fendator.serverWrapped.display.WrappedChatRenderer;
import de.fendator.serverWrapped.display.WrappedCompareRenderer;
import de.fendator.serverWrapped.display.WrappedRevealRenderer;
import de.fendator.serverWrapped.model.LeaderboardEntry;
import de.fendator.serverWrapped.model.Season;
import de.fendator.serverWrapped.model.ServerRecap;
import de.fendator.serverWrapped.model.WrappedStats;
import de.fendator.serverWrapped.service.DiscordWebhookService;
import de.fendator.serverWrapped.service.LeaderboardService;
import de.fendator.serverWrapped.service.PlayerStatsService;
import de.fendator.serverWrapped.service.StatsAggregationService;
import de.fendator.serverWrapped.service.WrappedService;
import de.fendator.serverWrapped.storage.PlayerDataStore;
import de.fendator.serverWrapped.storage.SeasonDataStore;
import de.fendator.serverWrapped.util.TextFormat;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class WrappedCommand implements CommandExecutor, TabCompleter {

    /**
     * Season start and end instants are shown through this pattern after conversion to the
     * server's default zone, so the trailing zone name tells readers which clock the times refer
     * to.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z");

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final PlayerDataStore playerDataStore;
    private final SeasonDataStore seasonDataStore;
    private final PlayerStatsService playerStatsService;
    private final WrappedService wrappedService;
    private final LeaderboardService leaderboardService;
    private final StatsAggregationService statsAggregationService;
    private final DiscordWebhookService discordWebhookService;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final WrappedChatRenderer chatRenderer;
    private final WrappedBookRenderer bookRenderer = new WrappedBookRenderer();
    private final WrappedCompareRenderer compareRenderer = new WrappedCompareRenderer();
    private final WrappedRevealRenderer revealRenderer;
    /**
     * Holds, for each player UUID, the epoch millisecond from which that player may share again.
     * Expired entries are pruned at the start of every share call, so the map only holds cooldowns
     * that are still running.
     */
    private final Map<UUID, Long> shareCooldowns = new HashMap<>();

    /**
     * The chat renderer is built here from the config and share text builder, and the reveal
     * renderer reuses that same chat renderer; the book and compare renderers need no dependencies
     * and come from field initializers.
     */
    public WrappedCommand(
        JavaPlugin plugin,
        ConfigManager configManager,
        PlayerDataStore playerDataStore,
        SeasonDataStore seasonDataStore,
        PlayerStatsService playerStatsService,
        WrappedService wrappedService,
        LeaderboardService leaderboardService,
        StatsAggregationService statsAggregationService,
        DiscordWebhookService discordWebhookService,
        ShareTextBuilder shareTextBuilder
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.playerDataStore = playerDataStore;
        this.seasonDataStore = seasonDataStore;
        this.playerStatsService = playerStatsService;
        this.wrappedService = wrappedService;
        this.leaderboardService = leaderboardService;
        this.statsAggregationService = statsAggregationService;
        this.discordWebhookService = discordWebhookService;
        this.chatRenderer = new WrappedChatRenderer(configManager, shareTextBuilder);
        this.revealRenderer = new WrappedRevealRenderer(plugin, chatRenderer);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            return showOwnWrapped(sender);
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "share" -> share(sender);
            case "reveal" -> reveal(sender);
            case "compare" -> compare(sender, args);
            case "top" -> top(sender, args);
            case "season" -> season(sender, args);
            case "reload" -> reload(sender);
            case "book" -> book(sender);
            case "server" -> server(sender);
            case "recap" -> recap(sender);
            case "help" -> help(sender);
            default -> showOther(sender, args[0]);
        };
    }

    private boolean showOwnWrapped(CommandSender sender) {
        // The sender type is checked before the permission, so console gets the players-only hint
        // rather than a permission error.
        if (!(sender instanceof Player player)) {
            send(sender, "<red>Only players can view their own wrapped card. Use /wrapped <player> from console.</red>");
            return true;
        }
        if (!hasPermission(sender, "serverwrapped.use")) {
            return true;
        }
        // The trailing flag is true here and false in showOther, the only difference between
        // rendering the sender's own card and someone else's.
        chatRenderer.send(sender, wrappedService.getWrapped(player), true);
        return true;
    }

    private boolean showOther(CommandSender sender, String playerName) {
        // The permission is checked before the name lookup, so an unauthorized sender learns
        // nothing about whether a name has stored data.
        if (!hasPermission(sender, "serverwrapped.view.other")) {
            return true;
        }
        OfflinePlayer target = resolvePlayer(playerName);
        if (target == null) {
            send(sender, "<red>No stored wrapped data found for " + playerName + ". See /wrapped help for subcommands.</red>");
            return true;
        }
        chatRenderer.send(sender, wrappedService.getWrapped(target), false);
        return true;
    }

    /**
     * The plugin's own name index is tried first, and a hit is always accepted. Otherwise Bukkit
     * resolves the name, and that result counts only if the player has joined before or is online
     * now. Any other name returns null, which every caller reports as "no stored wrapped data".
     */
    private OfflinePlayer resolvePlayer(String playerName) {
        Optional<UUID> knownUuid = playerDataStore.findKnownPlayerByName(playerName);
        OfflinePlayer target = knownUuid.map(Bukkit::getOfflinePlayer).orElseGet(() -> Bukkit.getOfflinePlayer(playerName));
        if (knownUuid.isEmpty() && !target.hasPlayedBefore() && !target.isOnline()) {
            return null;
        }
        return target;
    }

    private boolean reveal(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            send(sender, "<red>Only players can play their wrapped reveal.</red>");
            return true;
        }
        if (!hasPermission(sender, "serverwrapped.use")) {
            return true;
        }
        // A false result from start is reported as the reveal already running, and nothing else is
        // sent.
        if (!revealRenderer.start(player, wrappedService.getWrapped(player))) {
            send(sender, "<yellow>Your reveal is already playing — enjoy the show.</yellow>");
        }
        return true;
    }

    /**
     * Accepts two shapes: two names, which also works from console, or one name, which compares
     * the sending player against it. With two names, left is checked first, so if both are unknown
     * only args[1] is reported.
     */
    private boolean compare(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "serverwrapped.compare")) {
            return true;
        }
        OfflinePlayer left;
        OfflinePlayer right;
        if (args.length >= 3) {
            left = resolvePlayer(args[1]);
            right = resolvePlayer(args[2]);
            if (left == null || right == null) {
                send(sender, "<red>No stored wrapped data found for " + (left == null ? args[1] : args[2]) + ".</red>");
                return true;
            }
        } else if (args.length == 2) {
            if (!(sender instanceof Player player)) {
                send(sender, "<red>From console, use /wrapped compare <player> <player>.</red>");
                return true;
            }
            left = player;
            right = resolvePlayer(args[1]);
            if (right == null) {
                send(sender, "<red>No stored wrapped data found for " + args[1] + ".</red>");
                return true;
            }
        } else {
            send(sender, "<red>Usage: /wrapped compare <player> [player]</red>");
            return true;
        }
        // Comparing UUIDs also catches two differently spelled names that resolve to the same
        // player, not just a player naming themselves.
        if (left.getUniqueId().equals(right.getUniqueId())) {
            send(sender, "<yellow>Comparing yourself with yourself would be a very close match.</yellow>");
            return true;
        }
        // The compare renderer returns ready-made lines, sent one by one in the order it builds
        // them.
        for (Component line : compareRenderer.build(wrappedService.getWrapped(left), wrappedService.getWrapped(right))) {
            sender.sendMessage(line);
        }
        return true;
    }

    private boolean book(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            send(sender, "<red>Only players can open their wrapped as a book.</red>");
            return true;
        }
        if (!hasPermission(sender, "serverwrapped.use")) {
            return true;
        }
        ItemStack book = bookRenderer.build(wrappedService.getWrapped(player));
        // openBook shows the built book directly, so nothing is added to the player's inventory.
        player.openBook(book);
        return true;
    }

    private boolean server(CommandSender sender) {
        // The server recap shares the leaderboard permission rather than having its own.
        if (!hasPermission(sender, "serverwrapped.top")) {
            return true;
        }
        ServerRecap recap = statsAggregationService.serverRecap();
        // A recap with zero players is replaced by a hint instead of a card full of empty totals.
        if (recap.playerCount() == 0) {
            send(sender, "<yellow>No player stats collected yet. Check back once people have played.</yellow>");
            return true;
        }
        for (Component line : chatRenderer.buildServerRecap(recap)) {
            sender.sendMessage(line);
        }
        return true;
    }

    private boolean recap(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            send(sender, "<red>Only players can view their season recap.</red>");
            return true;
        }
        if (!hasPermission(sender, "serverwrapped.use")) {
            return true;
        }
        // An empty result means there is no recently ended season to show, and the sender is
        // pointed back to the live card.
        Optional<Season> season = wrappedService.recapSeason();
        if (season.isEmpty()) {
            send(sender, "<yellow>There is no recently ended season to recap. /wrapped shows your current stats.</yellow>");
            return true;
        }
        // The seen marker is stored against the season id before the card is sent, so it is
        // recorded even if rendering fails afterwards.
        playerDataStore.markRecapSeen(player.getUniqueId(), season.get().id());
        chatRenderer.send(sender, wrappedService.getWrappedRecap(player, season.get()), true);
        return true;
    }

    private boolean share(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            send(sender, "<red>Only players can share their wrapped card.</red>");
            return true;
        }
        if (!hasPermission(sender, "serverwrapped.share")) {
            return true;
        }
        if (!configManager.isShareEnabled()) {
            send(sender, "<red>Wrapped sharing is disabled on this server.</red>");
            return true;
        }
        // Seconds from the config become milliseconds. A value of 0 disables the cooldown: the
        // check below needs a positive duration, and the stored "next allowed" of now is pruned on
        // the next call because the removeIf test uses <=.
        long cooldownMillis = configManager.getShareCooldownSeconds() * 1000L;
        long now = System.currentTimeMillis();
        // Pruning every expired entry, not just the sender's, keeps the map from growing with each
        // player who has ever shared.
        shareCooldowns.values().removeIf(nextAllowedAt -> nextAllowedAt <= now);
        // A player with no running cooldown gets 0, which is always in the past, so the share goes
        // ahead.
        long nextAllowed = shareCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (cooldownMillis > 0 && now < nextAllowed) {
            // Rounds the wait up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and
            // exactly 1000 ms gives 1.
            long remainingSeconds = Math.max(1L, (nextAllowed - now + 999L) / 1000L);
            send(sender, "<red>You can share again in " + remainingSeconds + "s.</red>");
            return true;
        }
        WrappedStats stats = wrappedService.getWrapped(player);
        // The prefix is deserialized once and prepended to the compact card, so console and every
        // player get the identical component.
        Component component = miniMessage.deserialize(configManager.getPrefix()).append(chatRenderer.buildCompactShare(stats));
        // Console gets the share too.
        Bukkit.getConsoleSender().sendMessage(component);
        // The sharer is an online player too, so they also see their own broadcast.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            onlinePlayer.sendMessage(component);
        }
        // Optionally mirror the share to Discord.
        if (discordWebhookService.isShareToDiscordActive()) {
            discordWebhookService.postShare(stats);
            send(sender, "<gray>Your wrapped was also posted to Discord.</gray>");
        }
        // The cooldown is set only after a share succeeds; attempts rejected above do not extend
        // it.
        shareCooldowns.put(player.getUniqueId(), now + cooldownMillis);
        return true;
    }

    private boolean top(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "serverwrapped.top")) {
            return true;
        }
        // The usage and error texts list the service's categories live, so adding a category needs
        // no change here.
        if (args.length < 2) {
            send(sender, "<red>Usage: /wrapped top <" + String.join("|", leaderboardService.categories()) + "></red>");
            return true;
        }
        // Only the normalized key is used from here on, because both the heading and
        // formatLeaderboardValue match on the canonical spelling, not on what the sender typed.
        Optional<String> normalized = leaderboardService.normalizeCategory(args[1]);
        if (normalized.isEmpty()) {
            send(sender, "<red>Unknown category. Valid categories: " + String.join(", ", leaderboardService.categories()) + ".</red>");
            return true;
        }
        List<LeaderboardEntry> entries = leaderboardService.top(normalized.get());
        send(sender, "<gold><bold>Top " + prettyCategory(normalized.get()) + "</bold></gold>");
        if (entries.isEmpty()) {
            send(sender, "<gray>No known players have stats for this category yet.</gray>");
            return true;
        }
        // Ranks count from 1 in the order the service returns, so tied values still get distinct
        // ranks.
        int rank = 1;
        for (LeaderboardEntry entry : entries) {
            send(sender, "<yellow>#" + rank + "</yellow> <white>" + entry.name() + "</white> <gray>-</gray> <aqua>" + formatLeaderboardValue(normalized.get(), entry.value()) + "</aqua>");
            rank++;
        }
        return true;
    }

    private boolean season(CommandSender sender, String[] args) {
        // Every season action, including just viewing the state, needs the admin permission.
        if (!hasPermission(sender, "serverwrapped.admin")) {
            return true;
        }
        if (args.length == 1) {
            showSeasonState(sender);
            return true;
        }
        // Start needs at least four arguments, so the display name always has at least one word.
        // End must be exactly two. Anything else, such as "season start <id>" without a name,
        // falls through to the usage line.
        if (args.length >= 4 && args[1].equalsIgnoreCase("start")) {
            return startSeason(sender, args);
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("end")) {
            return endSeason(sender);
        }
        send(sender, "<red>Usage: /wrapped season [start <id> <displayName...>|end]</red>");
        return true;
    }

    private boolean help(CommandSender sender) {
        send(sender, "<gold><bold>ServerWrapped Commands</bold></gold>");
        send(sender, "<yellow>/wrapped</yellow> <gray>- your personal recap card</gray>");
        send(sender, "<yellow>/wrapped book</yellow> <gray>- flip through your recap as a book</gray>");
        send(sender, "<yellow>/wrapped reveal</yellow> <gray>- your recap as a dramatic slideshow</gray>");
        send(sender, "<yellow>/wrapped share</yellow> <gray>- post a compact recap to chat</gray>");
        send(sender, "<yellow>/wrapped compare <player></yellow> <gray>- head-to-head with another player</gray>");
        send(sender, "<yellow>/wrapped top <category></yellow> <gray>- leaderboards</gray>");
        send(sender, "<yellow>/wrapped server</yellow> <gray>- the whole server's recap</gray>");
        send(sender, "<yellow>/wrapped recap</yellow> <gray>- your final recap of the last season</gray>");
        // These checks call sender.hasPermission directly instead of the helper, so missing
        // permissions only hide lines and never print a denial message.
        if (sender.hasPermission("serverwrapped.view.other")) {
            send(sender, "<yellow>/wrapped <player></yellow> <gray>- view another player's recap</gray>");
        }
        if (sender.hasPermission("serverwrapped.admin")) {
            send(sender, "<yellow>/wrapped season [start <id> <name...>|end]</yellow> <gray>- manage seasons</gray>");
            send(sender, "<yellow>/wrapped reload</yellow> <gray>- reload the config</gray>");
        }
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!hasPermission(sender, "serverwrapped.admin")) {
            return true;
        }
        // Only the config is reloaded here; no cache is invalidated.
        configManager.reload();
        send(sender, "<green>Configuration reloaded.</green>");
        return true;
    }

    private void showSeasonState(CommandSender sender) {
        String currentSeasonId = configManager.getCurrentSeasonId();
        // Season mode off and a blank id are treated alike, since either one leaves cards on
        // lifetime stats.
        if (!configManager.isSeasonMode() || currentSeasonId.isBlank()) {
            send(sender, "<yellow>No season is active. Wrapped cards are using lifetime stats.</yellow>");
            return;
        }
        Optional<Season> season = seasonDataStore.loadSeason(currentSeasonId);
        // A config id whose season record cannot be loaded is reported separately, because the
        // config and the season store disagree.
        if (season.isEmpty()) {
            send(sender, "<red>Config points to missing season '" + currentSeasonId + "'. Wrapped cards are using lifetime stats.</red>");
            return;
        }
        Season loaded = season.get();
        send(sender, "<gold><bold>Current Season</bold></gold>");
        send(sender, "<gray>ID:</gray> <white>" + loaded.id() + "</white>");
        send(sender, "<gray>Name:</gray> <white>" + loaded.displayName() + "</white>");
        send(sender, "<gray>Status:</gray> <white>" + (loaded.isActive() ? "Active" : "Ended") + "</white>");
        send(sender, "<gray>Started:</gray> <white>" + DATE_FORMAT.format(loaded.startedAt().atZone(ZoneId.systemDefault())) + "</white>");
        // The end time appears only for seasons that have one, which matches the Active/Ended
        // status above.
        if (loaded.endedAt() != null) {
            send(sender, "<gray>Ended:</gray> <white>" + DATE_FORMAT.format(loaded.endedAt().atZone(ZoneId.systemDefault())) + "</white>");
        }
    }

    private boolean startSeason(CommandSender sender, String[] args) {
        // The id is lowercased before the pattern check, so "Spring_1" becomes "spring_1" and
        // passes, while spaces or dots still fail.
        String id = args[2].toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9_-]+")) {
            send(sender, "<red>Season IDs may only use lowercase letters, numbers, hyphens, and underscores.</red>");
            return true;
        }
        // Every argument after the id is joined with single spaces, so "/wrapped season start s1
        // Big Build" gives the name "Big Build".
        String displayName = String.join(" ", List.of(args).subList(3, args.length));
        Season season = seasonDataStore.createSeason(id, displayName);
        // Baselines are saved under the new season id before the config points at it, so season
        // stats have a starting point from the moment season mode turns on. The cache is cleared
        // last so aggregates are rebuilt against the new season.
        int snapshots = snapshotKnownPlayers(season.id());
        configManager.setCurrentSeasonId(season.id());
        configManager.setSeasonMode(true);
        statsAggregationService.invalidateCache();
        send(sender, "<green>Started season " + season.displayName() + " and saved " + snapshots + " baseline snapshots.</green>");
        return true;
    }

    private boolean endSeason(CommandSender sender) {
        String currentSeasonId = configManager.getCurrentSeasonId();
        if (!configManager.isSeasonMode() || currentSeasonId.isBlank()) {
            send(sender, "<yellow>No season is active.</yellow>");
            return true;
        }
        // The config alone is not trusted: the stored season must exist and still be active before
        // anything is written.
        if (seasonDataStore.loadSeason(currentSeasonId).filter(Season::isActive).isEmpty()) {
            send(sender, "<red>Could not find active season '" + currentSeasonId + "'.</red>");
            return true;
        }
        // Order matters here. Final snapshots go under the season id plus the final suffix while
        // the season is still current. The cache is cleared so the server recap is computed from
        // fresh data for that season. Only then is the season ended and season mode switched off.
        // The cache is cleared again so later queries see lifetime stats.
        snapshotKnownPlayers(currentSeasonId + WrappedService.FINAL_SNAPSHOT_SUFFIX);
        statsAggregationService.invalidateCache();
        ServerRecap serverRecap = statsAggregationService.serverRecap();
        // The active check above is expected to guarantee a result. If the store still returns
        // empty, orElseThrow throws after the final snapshots have already been written.
        Season ended = seasonDataStore.endSeason(currentSeasonId).orElseThrow();
        configManager.setSeasonMode(false);
        configManager.setCurrentSeasonId("");
        // The last ended id is stored so the recap subcommand can still find this season once
        // season mode is off.
        configManager.setLastEndedSeasonId(ended.id());
        statsAggregationService.invalidateCache();
        broadcastWrappedDay(ended);
        // Optionally post the server-wide season recap to Discord.
        if (discordWebhookService.isSeasonRecapActive()) {
            discordWebhookService.postServerRecap(serverRecap);
        }
        send(sender, "<green>Ended season " + ended.displayName() + ". Players can view their final recap with /wrapped recap for " + configManager.getRecapWindowDays() + " days.</green>");
        return true;
    }

    private void broadcastWrappedDay(Season ended) {
        // The announcement is built once. Its button runs /wrapped recap when clicked, and
        // hovering names the ended season.
        Component announcement = Component.text("✦ WRAPPED DAY ✦", NamedTextColor.GOLD, TextDecoration.BOLD)
            .append(Component.newline())
            .append(Component.text(ended.displayName() + " has ended — your recap is ready!", NamedTextColor.WHITE))
            .append(Component.newline())
            .append(Component.text("[ Open your Wrapped ]", NamedTextColor.GREEN, TextDecoration.BOLD)
                .hoverEvent(HoverEvent.showText(Component.text("Click to see your " + ended.displayName() + " recap", NamedTextColor.GRAY)))
                .clickEvent(ClickEvent.runCommand("/wrapped recap")));
        // Only players online at this moment are told and hear the toast sound, played at volume
        // 0.8 and pitch 1.0 at each player's own location.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            onlinePlayer.sendMessage(announcement);
            onlinePlayer.playSound(onlinePlayer.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.0f);
        }
    }

    private int snapshotKnownPlayers(String seasonId) {
        // Collects the plugin's stored players, every Bukkit offline player who has joined or is
        // online, and every online player. Online players are added separately to include a
        // first-time joiner whose hasPlayedBefore is still false. The LinkedHashSet drops UUIDs
        // that appear in more than one source and keeps insertion order.
        Set<UUID> players = new LinkedHashSet<>(playerDataStore.listKnownPlayers());
        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            if (offlinePlayer.hasPlayedBefore() || offlinePlayer.isOnline()) {
                players.add(offlinePlayer.getUniqueId());
            }
        }
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            players.add(onlinePlayer.getUniqueId());
        }
        // Each player's stored identity is refreshed before the snapshot is saved, so the name
        // index stays current for later lookups and completions.
        for (UUID uuid : players) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            playerDataStore.updateIdentity(player);
            playerDataStore.saveSnapshot(uuid, seasonId, playerStatsService.statsFor(player).snapshot());
        }
        // The count is unique UUIDs, which is what startSeason reports as baseline snapshots.
        return players.size();
    }

    /**
     * A false result has already sent the denial message, so callers only need to return.
     */
    private boolean hasPermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        send(sender, "<red>You do not have permission to use that command.</red>");
        return false;
    }

    private void send(CommandSender sender, String message) {
        // The config prefix is joined to the message before parsing, so tags in the prefix are
        // read together with the message's own tags.
        sender.sendMessage(miniMessage.deserialize(configManager.getPrefix() + message));
    }

    /**
     * Expects the normalized category key. Playtime is shown as hours, distance and elytra as
     * kilometres, and every other category, including new ones, as a plain integer.
     */
    private String formatLeaderboardValue(String category, long value) {
        return switch (category) {
            case "playtime" -> TextFormat.formatHours(value);
            case "distance", "elytra" -> TextFormat.kilometers(value);
            default -> TextFormat.integer(value);
        };
    }

    private String prettyCategory(String category) {
        return TextFormat.prettyWords(category);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>(List.of("share", "reveal", "compare", "top", "season", "reload", "book", "server", "recap", "help"));
            // Stored player names follow the subcommands, skipping players with no usable
            // last-known name. A player named like a subcommand appears twice, because duplicates
            // are not removed.
            playerDataStore.listKnownPlayers().stream()
                .map(playerDataStore::getLastKnownName)
                .filter(name -> name != null && !name.isBlank())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(completions::add);
            // matching sorts its own output, so the final order comes from there, not from the
            // case-insensitive sort above.
            return matching(completions, args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("top")) {
            return matching(leaderboardService.categories(), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("season")) {
            return matching(List.of("start", "end"), args[1]);
        }
        // Both compare positions complete from the same name list, using whichever argument is
        // currently being typed.
        if ((args.length == 2 || args.length == 3) && args[0].equalsIgnoreCase("compare")) {
            List<String> names = playerDataStore.listKnownPlayers().stream()
                .map(playerDataStore::getLastKnownName)
                .filter(name -> name != null && !name.isBlank())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
            return matching(names, args[args.length - 1]);
        }
        // The season id slot gets date-based suggestions, while the display name words get none.
        if (args.length == 3 && args[0].equalsIgnoreCase("season") && args[1].equalsIgnoreCase("start")) {
            return matching(suggestedSeasonIds(), args[2]);
        }
        return List.of();
    }

    private List<String> suggestedSeasonIds() {
        // Suggests the current and next month as "<month>-<year>", using full US English month
        // names, lowercased. These ids already satisfy the id pattern in startSeason. The date
        // comes from the system default zone.
        LocalDate today = LocalDate.now();
        DateTimeFormatter idFormat = DateTimeFormatter.ofPattern("MMMM-yyyy", Locale.US);
        return List.of(
            today.format(idFormat).toLowerCase(Locale.ROOT),
            today.plusMonths(1).format(idFormat).toLowerCase(Locale.ROOT)
        );
    }

    /**
     * Filters by a case-insensitive prefix, so an empty prefix keeps every value. The result is
     * sorted in natural String order, which puts uppercase before lowercase, and is returned as an
     * unmodifiable list.
     */
    private List<String> matching(List<String> values, String prefix) {
        return values.stream()
            .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)))
            .sorted(Comparator.naturalOrder())
            .toList();
    }
}
