/*
 * Turns a player's season statistics into Adventure chat components: a multi-line card, a one-line
 * share summary and a server-wide recap. send builds the card and pushes each line to a
 * CommandSender. When a player views their own stats, send also gives them a sound and an
 * action-bar notice. buildCard assembles the card top to bottom from the bullet, divider and
 * separator helpers plus hover breakdowns, and ends with a footer of clickable buttons that run
 * /wrapped subcommands or copy text built by ShareTextBuilder. Roast settings are read from
 * ConfigManager on every render, so a config change shows up in the next card without rebuilding
 * this object.
 */
package de.fendator.serverWrapped.display;

import de.fendator.serverWrapped.config.ConfigManager;
import de.fendator.serverWrapped.model.Award;
import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.ServerRecap;
import de.fendator.serverWrapped.model.StatKey;
import de.fendator.serverWrapped.model.WrappedStats;
import de.fendator.serverWrapped.util.TextFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Holds only its two injected collaborators and caches nothing, so every public call rebuilds its
 * components from the WrappedStats or ServerRecap it is given.
 */
public final class WrappedChatRenderer {

    /**
     * Number of spaces drawn with strikethrough to form the horizontal rule; changing it resizes
     * every divider on both the personal card and the server recap.
     */
    private static final int DIVIDER_WIDTH = 58;
    /**
     * Upper bound on the award entries listed in the achievements hover; any awards past this are
     * folded into a single "... and N more" line.
     */
    private static final int MAX_HOVER_AWARDS = 10;

    private final ConfigManager configManager;
    private final ShareTextBuilder shareTextBuilder;

    public WrappedChatRenderer(ConfigManager configManager, ShareTextBuilder shareTextBuilder) {
        this.configManager = configManager;
        this.shareTextBuilder = shareTextBuilder;
    }

    /**
     * Chat lines go to any sender, including the console. The sound and action bar fire only when
     * selfView is true and the sender is a Player, so viewing someone else's stats, or viewing
     * from the console, gives plain chat only.
     */
    public void send(CommandSender sender, WrappedStats wrapped, boolean selfView) {
        for (Component line : buildCard(wrapped)) {
            sender.sendMessage(line);
        }
        if (selfView && sender instanceof Player player) {
            // Played at the player's own location with volume 0.7 and pitch 1.2, so only the
            // viewer is targeted.
            player.playSound(player.getLocation(), Sound.UI_TOAST_IN, 0.7f, 1.2f);
            player.sendActionBar(Component.text("✦ Wrapped ready ✦", NamedTextColor.GOLD));
        }
    }

    /**
     * Builds one line whose fixed segments are playtime, mined blocks, deaths and archetype.
     * Totems, achievement count and best rank are added only when present. Example: with no totem
     * uses, no awards and a null bestPercent, the result is "<name>'s <season> Wrapped: <hours>
     * played | <mined> mined | <deaths> deaths | <archetype>".
     */
    public Component buildCompactShare(WrappedStats wrapped) {
        PlayerStatsSnapshot stats = wrapped.stats();
        Component line = Component.text(wrapped.playerName(), NamedTextColor.WHITE)
                .append(Component.text("'s " + wrapped.seasonName() + " Wrapped: ", NamedTextColor.WHITE))
                .append(Component.text(TextFormat.compactHours(stats.playTimeTicks()), NamedTextColor.AQUA))
                .append(Component.text(" played", NamedTextColor.WHITE))
                .append(separator())
                .append(Component.text(TextFormat.compactNumber(stats.minedTotal()), NamedTextColor.AQUA))
                .append(Component.text(" mined", NamedTextColor.WHITE))
                .append(separator())
                .append(Component.text(TextFormat.compactNumber(stats.deaths()), NamedTextColor.RED))
                .append(Component.text(" deaths", NamedTextColor.WHITE));
        // Adventure components are immutable and append returns a new component, so each optional
        // segment must be reassigned to line or it would be lost.
        if (wrapped.totemUses() > 0) {
            line = line.append(separator())
                    .append(Component.text(TextFormat.compactNumber(wrapped.totemUses()), NamedTextColor.GOLD))
                    .append(Component.text(" totems", NamedTextColor.WHITE));
        }
        if (!wrapped.awards().isEmpty()) {
            line = line.append(separator())
                    .append(Component.text(wrapped.awards().size(), NamedTextColor.GOLD))
                    .append(Component.text(" achievements", NamedTextColor.WHITE));
        }
        // The entry key is the stat label and the value is the percentile. For example, ("miner",
        // 5) renders as "top 5% miner".
        Map.Entry<String, Integer> best = wrapped.bestPercent();
        if (best != null) {
            line = line.append(separator())
                    .append(Component.text("top " + best.getValue() + "% " + best.getKey(), NamedTextColor.GOLD));
        }
        return line.append(separator())
                .append(Component.text(wrapped.archetype().displayName(), NamedTextColor.GOLD));
    }

    /**
     * Line order here is the order shown in chat. Only the totem line and the rank line can be
     * missing; every other line, including the awards line, is always present.
     */
    private List<Component> buildCard(WrappedStats wrapped) {
        PlayerStatsSnapshot stats = wrapped.stats();
        List<Component> lines = new ArrayList<>();

        lines.add(divider());
        // Upper-casing with Locale.ROOT keeps names from changing under locale-specific rules,
        // such as the Turkish dotless i, whatever the server's default locale is.
        lines.add(Component.text("✦ ", NamedTextColor.GOLD, TextDecoration.BOLD)
                .append(Component.text(wrapped.playerName().toUpperCase(Locale.ROOT) + "'S SERVER WRAPPED",
                        NamedTextColor.GOLD, TextDecoration.BOLD))
                .append(Component.text(" ✦", NamedTextColor.GOLD, TextDecoration.BOLD)));
        lines.add(Component.text("Season: ", NamedTextColor.GRAY)
                .append(Component.text(wrapped.seasonName(), NamedTextColor.WHITE)));
        lines.add(divider());

        // The hover converts hours to days by dividing by 24; for example, 36 hours gives "1.5
        // days". Locale.US forces a dot as the decimal separator.
        lines.add(bullet("You played for ")
                .append(Component.text(TextFormat.formatHours(stats.playTimeTicks()), NamedTextColor.AQUA))
                .append(Component.text(".", NamedTextColor.WHITE))
                .hoverEvent(HoverEvent.showText(Component.text(
                        String.format(Locale.US, "That's about %.1f days of your life.",
                                TextFormat.hours(stats.playTimeTicks()) / 24.0
                        ), NamedTextColor.GRAY))));

        // The hover's "touched" figure is mined plus placed; for example, 1200 mined and 300
        // placed report 1500. The diamond count comes from the raw DIAMONDS_MINED stat rather than
        // the top material.
        lines.add(bullet("You mined ")
                .append(Component.text(TextFormat.integer(stats.minedTotal()), NamedTextColor.AQUA))
                .append(Component.text(" blocks, mostly ", NamedTextColor.WHITE))
                .append(Component.text(wrapped.topMinedMaterial(), NamedTextColor.AQUA))
                .append(Component.text(".", NamedTextColor.WHITE))
                .hoverEvent(HoverEvent.showText(Component.text(
                        "You've touched "
                                + TextFormat.integer(stats.minedTotal() + stats.placedTotal())
                                + " blocks in total, including "
                                + TextFormat.integer(stats.get(StatKey.DIAMONDS_MINED))
                                + " diamond ore.", NamedTextColor.GRAY))));

        lines.add(bullet("You placed ")
                .append(Component.text(TextFormat.integer(stats.placedTotal()), NamedTextColor.AQUA))
                .append(Component.text(" blocks.", NamedTextColor.WHITE)));

        // The headline uses the snapshot's total distance in centimetres, while the hover lists
        // per-mode figures that are built separately and not summed here.
        lines.add(bullet("You traveled ")
                .append(Component.text(TextFormat.kilometers(stats.totalDistanceCm()), NamedTextColor.AQUA))
                .append(Component.text(".", NamedTextColor.WHITE))
                .hoverEvent(HoverEvent.showText(distanceBreakdown(stats))));

        lines.add(bullet("You defeated ")
                .append(Component.text(TextFormat.integer(stats.mobKills()), NamedTextColor.AQUA))
                .append(Component.text(" mobs, mostly ", NamedTextColor.WHITE))
                .append(Component.text(wrapped.topKilledEntity(), NamedTextColor.AQUA))
                .append(Component.text(".", NamedTextColor.WHITE))
                .hoverEvent(HoverEvent.showText(combatBreakdown(stats))));

        // When deathComment returns an empty string, the text still ends in "times. " with a
        // trailing space; the hover shows the top death causes.
        lines.add(bullet("You died ")
                .append(Component.text(TextFormat.integer(stats.deaths()), NamedTextColor.RED))
                .append(Component.text(" times. " + deathComment(stats.deaths()), NamedTextColor.WHITE))
                .hoverEvent(HoverEvent.showText(deathBreakdown(wrapped.deathReasons()))));

        // Skipped entirely at zero, so a player who never used a totem sees no totem line at all.
        if (wrapped.totemUses() > 0) {
            lines.add(bullet("Totems saved you ")
                    .append(Component.text(TextFormat.integer(wrapped.totemUses()), NamedTextColor.GOLD))
                    .append(Component.text(" times.", NamedTextColor.WHITE)));
        }

        lines.add(bullet("Your natural predator was: ")
                .append(Component.text(TextFormat.prettyWords(wrapped.topDeathReason()), NamedTextColor.RED))
                .append(Component.text(".", NamedTextColor.WHITE)));

        // rankLine returns null when the player has no best percentile, and the card then simply
        // has no rank line.
        Component rankLine = rankLine(wrapped);
        if (rankLine != null) {
            lines.add(rankLine);
        }

        // Always added; the empty case is handled inside awardsLine, not here.
        lines.add(awardsLine(wrapped.awards()));

        lines.add(bullet("Your personality type: ")
                .append(Component.text(wrapped.archetype().displayName(), NamedTextColor.GOLD))
                .append(Component.text(".", NamedTextColor.WHITE))
                .hoverEvent(HoverEvent.showText(Component.text(wrapped.archetype().description(),
                        NamedTextColor.GRAY))));

        lines.add(bullet("Your server title: ")
                .append(Component.text(wrapped.title(), NamedTextColor.YELLOW))
                .append(Component.text(".", NamedTextColor.WHITE)));

        lines.add(divider());
        // The footer goes after the closing divider, so the buttons sit below the framed card.
        lines.add(footer(wrapped));
        return lines;
    }

    /**
     * Pluralizes the rank label by appending "s", so the key "miner" reads "of miners"; the hover
     * lists every category from topPercents, not just the best one.
     */
    private Component rankLine(WrappedStats wrapped) {
        Map.Entry<String, Integer> best = wrapped.bestPercent();
        if (best == null) {
            return null;
        }
        return bullet("You're in the ")
                .append(Component.text("top " + best.getValue() + "%", NamedTextColor.GOLD, TextDecoration.BOLD))
                .append(Component.text(" of " + best.getKey() + "s on this server.", NamedTextColor.WHITE))
                .hoverEvent(HoverEvent.showText(rankBreakdown(wrapped.topPercents())));
    }

    /**
     * Entries appear in whatever order the map's entry set yields, with no sorting here; an empty
     * map gives just the bold header.
     */
    private Component rankBreakdown(Map<String, Integer> topPercents) {
        Component breakdown = Component.text("Your server ranks", NamedTextColor.GOLD, TextDecoration.BOLD);
        for (Map.Entry<String, Integer> entry : topPercents.entrySet()) {
            breakdown = breakdown.append(Component.newline())
                    .append(Component.text(TextFormat.prettyWords(entry.getKey()) + ": ", NamedTextColor.GRAY))
                    .append(Component.text("top " + entry.getValue() + "%", NamedTextColor.YELLOW));
        }
        return breakdown;
    }

    /**
     * Returns the lines instead of sending them, leaving the caller to choose the audience. Unlike
     * the personal card, the recap has no hover text and no footer buttons.
     */
    public List<Component> buildServerRecap(ServerRecap recap) {
        List<Component> lines = new ArrayList<>();
        lines.add(divider());
        lines.add(Component.text("✦ SERVER WRAPPED ✦", NamedTextColor.GOLD, TextDecoration.BOLD));
        lines.add(Component.text("Season: ", NamedTextColor.GRAY)
                .append(Component.text(recap.seasonName(), NamedTextColor.WHITE)));
        lines.add(divider());
        // An empty label leaves only the bullet marker, so the number leads the line.
        lines.add(bullet("")
                .append(Component.text(TextFormat.integer(recap.playerCount()), NamedTextColor.AQUA))
                .append(Component.text(" players made memories together.", NamedTextColor.WHITE)));
        lines.add(bullet("Combined playtime: ")
                .append(Component.text(TextFormat.formatHours(recap.totalPlayTimeTicks()), NamedTextColor.AQUA))
                .append(Component.text(".", NamedTextColor.WHITE)));
        lines.add(bullet("")
                .append(Component.text(TextFormat.integer(recap.totalMined()), NamedTextColor.AQUA))
                .append(Component.text(" blocks mined, ", NamedTextColor.WHITE))
                .append(Component.text(TextFormat.integer(recap.totalPlaced()), NamedTextColor.AQUA))
                .append(Component.text(" placed.", NamedTextColor.WHITE)));
        lines.add(bullet("")
                .append(Component.text(TextFormat.kilometers(recap.totalDistanceCm()), NamedTextColor.AQUA))
                .append(Component.text(" traveled and ", NamedTextColor.WHITE))
                .append(Component.text(TextFormat.integer(recap.totalMobKills()), NamedTextColor.AQUA))
                .append(Component.text(" mobs defeated.", NamedTextColor.WHITE)));
        lines.add(bullet("Together you died ")
                .append(Component.text(TextFormat.integer(recap.totalDeaths()), NamedTextColor.RED))
                .append(Component.text(" times. Top cause: ", NamedTextColor.WHITE))
                .append(Component.text(TextFormat.prettyWords(recap.topDeathReason()), NamedTextColor.RED))
                .append(Component.text(".", NamedTextColor.WHITE)));
        // The whole line depends on mostActivePlayer. Within it, a null mostDeathsPlayer ends the
        // line with "." and a non-null one appends ". Most deaths: <name>.".
        if (recap.mostActivePlayer() != null) {
            lines.add(bullet("Most active: ")
                    .append(Component.text(recap.mostActivePlayer(), NamedTextColor.GOLD))
                    .append(recap.mostDeathsPlayer() == null ? Component.text(".", NamedTextColor.WHITE)
                            : Component.text(". Most deaths: ", NamedTextColor.WHITE)
                            .append(Component.text(recap.mostDeathsPlayer(), NamedTextColor.RED))
                            .append(Component.text(".", NamedTextColor.WHITE))));
        }
        lines.add(divider());
        return lines;
    }

    /**
     * An empty list gives a literal "0" with an encouragement and no hover. Otherwise the noun is
     * singular only when the size is exactly 1, and the "(hover)" hint marks that the list is
     * attached.
     */
    private Component awardsLine(List<Award> awards) {
        if (awards.isEmpty()) {
            return bullet("You unlocked ")
                    .append(Component.text("0", NamedTextColor.GOLD))
                    .append(Component.text(" achievements. Plenty left to chase.", NamedTextColor.WHITE));
        }
        return bullet("You unlocked ")
                .append(Component.text(awards.size(), NamedTextColor.GOLD))
                .append(Component.text(awards.size() == 1 ? " achievement." : " achievements.", NamedTextColor.WHITE))
                .append(Component.text(" (hover)", NamedTextColor.DARK_GRAY))
                .hoverEvent(HoverEvent.showText(awardsBreakdown(awards)));
    }

    /**
     * The counter is checked before each award is added. With 13 awards, the first 10 are listed;
     * on the eleventh pass shown is 10, so "... and 3 more" is appended and the loop stops. With
     * exactly 10 awards, the loop ends normally and no "more" line appears.
     */
    private Component awardsBreakdown(List<Award> awards) {
        Component breakdown = Component.text("Achievements", NamedTextColor.GOLD, TextDecoration.BOLD);
        int shown = 0;
        for (Award award : awards) {
            if (shown >= MAX_HOVER_AWARDS) {
                breakdown = breakdown.append(Component.newline())
                        .append(Component.text("... and " + (awards.size() - shown) + " more", NamedTextColor.DARK_GRAY));
                break;
            }
            breakdown = breakdown.append(Component.newline())
                    .append(Component.text("✦ " + award.name(), NamedTextColor.YELLOW))
                    .append(Component.text(" — " + award.description(), NamedTextColor.GRAY));
            shown++;
        }
        return breakdown;
    }

    /**
     * On-foot and riding distances come from snapshot helper methods, while elytra and swimming
     * read raw StatKey values; all four go through the same kilometre formatter.
     */
    private Component distanceBreakdown(PlayerStatsSnapshot stats) {
        return Component.text("On foot: " + TextFormat.kilometers(stats.onFootCm()), NamedTextColor.GRAY)
                .append(Component.newline())
                .append(Component.text("Elytra: " + TextFormat.kilometers(stats.get(StatKey.AVIATE_CM)), NamedTextColor.GRAY))
                .append(Component.newline())
                .append(Component.text("Swimming: " + TextFormat.kilometers(stats.get(StatKey.SWIM_CM)), NamedTextColor.GRAY))
                .append(Component.newline())
                .append(Component.text("Riding: " + TextFormat.kilometers(stats.ridingCm()), NamedTextColor.GRAY));
    }

    /**
     * Shows the raw counts from the snapshot, formatted only as integers, with no unit conversion
     * applied to the damage figures.
     */
    private Component combatBreakdown(PlayerStatsSnapshot stats) {
        return Component.text("Player kills: " + TextFormat.integer(stats.playerKills()), NamedTextColor.GRAY)
                .append(Component.newline())
                .append(Component.text("Damage dealt: " + TextFormat.integer(stats.damageDealt()), NamedTextColor.GRAY))
                .append(Component.newline())
                .append(Component.text("Damage taken: " + TextFormat.integer(stats.damageTaken()), NamedTextColor.GRAY));
    }

    /**
     * Package-private so other classes in this package can reuse the button row. Three buttons run
     * /wrapped subcommands as the clicking player. The copy button carries its text inside the
     * click event.
     */
    Component footer(WrappedStats wrapped) {
        Component shareButton = Component.text("[ ✦ Share in Chat ]", NamedTextColor.GREEN)
                .hoverEvent(HoverEvent.showText(Component.text(
                        "Click to post a compact recap to public chat", NamedTextColor.GRAY)))
                .clickEvent(ClickEvent.runCommand("/wrapped share"));
        Component bookButton = Component.text("[ Open as Book ]", NamedTextColor.AQUA)
                .hoverEvent(HoverEvent.showText(Component.text(
                        "Click to flip through your wrapped as a book", NamedTextColor.GRAY)))
                .clickEvent(ClickEvent.runCommand("/wrapped book"));
        Component copyButton = Component.text("[ Copy for Discord ]", NamedTextColor.LIGHT_PURPLE)
                .hoverEvent(HoverEvent.showText(Component.text(
                        "Click to copy your wrapped as text.\nPaste it into Discord, WhatsApp, anywhere.",
                        NamedTextColor.GRAY)))
                .clickEvent(ClickEvent.copyToClipboard(shareTextBuilder.clipboardCard(
                        wrapped, configManager.getServerName())));
        Component revealButton = Component.text("[ ▶ Play Reveal ]", NamedTextColor.GOLD)
                .hoverEvent(HoverEvent.showText(Component.text(
                        "Click to replay your wrapped as a dramatic slideshow", NamedTextColor.GRAY)))
                .clickEvent(ClickEvent.runCommand("/wrapped reveal"));
        return shareButton
                .append(Component.text("   "))
                .append(bookButton)
                .append(Component.text("   "))
                .append(copyButton)
                .append(Component.text("   "))
                .append(revealButton);
    }

    /**
     * Sorts causes by count in descending order and keeps at most three. For example, {lava:5,
     * fall:9, creeper:2, drown:1} lists fall 9, lava 5 and creeper 2. An empty map gets a fixed
     * message instead of a header.
     */
    private Component deathBreakdown(Map<String, Integer> deathReasons) {
        if (deathReasons.isEmpty()) {
            return Component.text("No recorded deaths yet.", NamedTextColor.GRAY);
        }
        List<Component> lines = deathReasons.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(3)
                .map(entry -> Component.text(
                        TextFormat.prettyWords(entry.getKey()) + ": " + entry.getValue(),
                        NamedTextColor.GRAY
                ))
                .collect(Collectors.toList());

        Component breakdown = Component.text("Top death reasons", NamedTextColor.WHITE, TextDecoration.BOLD);
        for (Component line : lines) {
            breakdown = breakdown.append(Component.newline()).append(line);
        }
        return breakdown;
    }

    /**
     * Shared prefix for every card and recap line: a dark-gray marker followed by the label in
     * white. Callers append the coloured values.
     */
    private Component bullet(String label) {
        return Component.text("▸ ", NamedTextColor.DARK_GRAY)
                .append(Component.text(label, NamedTextColor.WHITE));
    }

    /**
     * Used only by the compact share line, to divide its segments.
     */
    private Component separator() {
        return Component.text(" | ", NamedTextColor.DARK_GRAY);
    }

    /**
     * A styled run of spaces acts as the rule, so its length is set by DIVIDER_WIDTH.
     */
    private Component divider() {
        return Component.text(" ".repeat(DIVIDER_WIDTH), NamedTextColor.DARK_GRAY, TextDecoration.STRIKETHROUGH);
    }

    /**
     * Package-private. Returns an empty string when roast mode is off. Entry 0 of every tier array
     * is also empty, so an intensity of 0 adds nothing even with roast mode on.
     */
    String deathComment(long deaths) {
        if (!configManager.isRoastModeEnabled()) {
            return "";
        }
        // Roast intensity picks the tier; values above the highest tier use the harshest one.
        int intensity = configManager.getRoastIntensity();
        String[] tiers = deathCommentTiers(deaths);
        // For example, intensity 3 with 12 deaths picks index 3 of the ten-or-more array, "Room
        // for improvement, to put it kindly."; intensity 9 is clamped to index 5.
        int index = Math.min(intensity, tiers.length - 1);
        return tiers[index];
    }

    /**
     * Each branch returns six strings indexed by roast intensity. The thresholds are checked as
     * exactly 0, then 30 or more, then 10 or more, and anything else falls through to the last
     * array.
     */
    private String[] deathCommentTiers(long deaths) {
        if (deaths == 0) {
            return new String[]{
                    "",
                    "Nice.",
                    "Suspiciously competent.",
                    "Either very careful or very boring.",
                    "Certified survival expert.",
                    "Are you even playing the same game as everyone else?"
            };
        }
        // This must be tested before the 10-or-more branch; otherwise 45 deaths would match that
        // branch first and never reach the harsher tier.
        if (deaths >= 30) {
            return new String[]{
                    "",
                    "That happens.",
                    "That is not ideal.",
                    "The respawn screen knows you personally.",
                    "Death is basically a fast travel point for you.",
                    "The Grim Reaper has your coordinates on speed dial."
            };
        }
        if (deaths >= 10) {
            return new String[]{
                    "",
                    "That happens.",
                    "That is not ideal.",
                    "Room for improvement, to put it kindly.",
                    "Your gravestone collection is impressive.",
                    "At this point it's basically a lifestyle choice."
            };
        }
        // Reached for any count that is neither zero nor at least 10, which covers 1 through 9
        // deaths.
        return new String[]{
                "",
                "Not bad.",
                "Respectable survival instincts.",
                "Solid work out there.",
                "Barely a scratch, relatively speaking.",
                "Practically unkillable, by this server's standards."
        };
    }
}
