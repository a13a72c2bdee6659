/*
 * Turns a player's WrappedStats into a written book with one themed page per topic: title,
 * playtime, mining and building, travel, survival, odd jobs, achievements, archetype and a closing
 * page. Each page method returns a list of single-line Components, and page() joins them with
 * newlines into one page Component; empty Components become blank lines. Some pages add extra
 * lines only when a stat is non-zero, such as diamond ore and totem uses. The achievements page
 * caps how many awards it lists and sums up the rest in one count line. build() collects the pages
 * in reading order and sets the book's title, author and generation.
 */
package de.fendator.serverWrapped.display;

import de.fendator.serverWrapped.model.Award;
import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.StatKey;
import de.fendator.serverWrapped.model.WrappedStats;
import de.fendator.serverWrapped.util.TextFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public final class WrappedBookRenderer {
    /**
     * Decorative gold line shared by the title and outro pages, where it frames the content above
     * and below.
     */
    private static final Component ORNAMENT = Component.text("* * * * * * * *", NamedTextColor.GOLD);

    /**
     * Most awards listed by name before the rest collapse into one "+N more..." line.
     */
    private static final int MAX_BOOK_AWARDS = 8;

    /**
     * Everything is set inside editMeta, including nine pages added in the order a reader turns
     * them. The title is the season name plus " Wrapped", and the author is the player's name.
     */
    public ItemStack build(WrappedStats wrapped) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        book.editMeta(BookMeta.class, bookMeta -> {
            bookMeta.title(Component.text(wrapped.seasonName() + " Wrapped"));
            bookMeta.author(Component.text(wrapped.playerName()));
            bookMeta.setGeneration(BookMeta.Generation.ORIGINAL);
            bookMeta.addPages(
                    titlePage(wrapped),
                    playtimePage(wrapped),
                    buildingPage(wrapped),
                    adventurePage(wrapped),
                    survivalPage(wrapped),
                    oddJobsPage(wrapped),
                    achievementsPage(wrapped),
                    archetypePage(wrapped),
                    outroPage());
        });
        return book;
    }

    /**
     * Locale.ROOT keeps upper-casing independent of the server's default locale, so letters such
     * as 'i' map the same everywhere.
     */
    private Component titlePage(WrappedStats wrapped) {
        return page(
                ORNAMENT,
                Component.empty(),
                Component.text(wrapped.playerName().toUpperCase(Locale.ROOT),
                        NamedTextColor.DARK_PURPLE, TextDecoration.BOLD),
                Component.text("WRAPPED", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD),
                Component.empty(),
                Component.text(wrapped.seasonName(), NamedTextColor.GRAY),
                Component.empty(),
                ORNAMENT,
                Component.empty(),
                Component.text("(turn the page)", NamedTextColor.DARK_GRAY, TextDecoration.ITALIC));
    }

    private Component playtimePage(WrappedStats wrapped) {
        PlayerStatsSnapshot stats = wrapped.stats();
        // Days come from the hours value divided by 24; if TextFormat.hours returns 36.0, days is
        // 1.5 and the page shows "That's about 1.5".
        double days = TextFormat.hours(stats.playTimeTicks()) / 24.0;
        // The sentence is spread over four Components, so page() puts each piece on its own line.
        // Locale.US fixes the decimal point as "." in "%.1f".
        return page(
                Component.text("TIME PLAYED", NamedTextColor.BLUE, TextDecoration.BOLD),
                Component.empty(),
                Component.text(TextFormat.formatHours(stats.playTimeTicks()), NamedTextColor.DARK_BLUE),
                Component.empty(),
                Component.text(String.format(Locale.US, "That's about %.1f", days), NamedTextColor.BLACK),
                Component.text("days of your", NamedTextColor.BLACK),
                Component.text("life on this", NamedTextColor.BLACK),
                Component.text("server.", NamedTextColor.BLACK));
    }

    private Component buildingPage(WrappedStats wrapped) {
        PlayerStatsSnapshot stats = wrapped.stats();
        // List.of is copied into an ArrayList because List.of cannot be changed and the diamond
        // lines may be appended below.
        List<Component> lines = new ArrayList<>(List.of(
                Component.text("MINING & BUILDING", NamedTextColor.DARK_GREEN, TextDecoration.BOLD),
                Component.empty(),
                Component.text("Mined:", NamedTextColor.BLACK),
                Component.text(TextFormat.integer(stats.minedTotal()) + " blocks", NamedTextColor.DARK_GREEN),
                Component.text("mostly " + wrapped.topMinedMaterial(), NamedTextColor.GRAY),
                Component.empty(),
                Component.text("Placed:", NamedTextColor.BLACK),
                Component.text(TextFormat.integer(stats.placedTotal()) + " blocks", NamedTextColor.DARK_GREEN)));

        // The diamond block, a spacer plus a label and a count, is added only when the stat is
        // above zero, so players with no diamonds see no empty entry.
        if (stats.get(StatKey.DIAMONDS_MINED) > 0) {
            lines.add(Component.empty());
            lines.add(Component.text("Diamond ore:", NamedTextColor.BLACK));
            lines.add(Component.text(TextFormat.integer(stats.get(StatKey.DIAMONDS_MINED)), NamedTextColor.DARK_AQUA));
        }
        return page(lines.toArray(Component[]::new));
    }

    /**
     * Elytra distance reads the raw AVIATE_CM stat, while the foot and riding figures come from
     * snapshot helpers. The total is shown separately above them.
     */
    private Component adventurePage(WrappedStats wrapped) {
        PlayerStatsSnapshot stats = wrapped.stats();
        return page(
                Component.text("ADVENTURE", NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.empty(),
                Component.text("Traveled:", NamedTextColor.BLACK),
                Component.text(TextFormat.kilometers(stats.totalDistanceCm()), NamedTextColor.DARK_AQUA),
                Component.empty(),
                Component.text("On foot: " + TextFormat.kilometers(stats.onFootCm()), NamedTextColor.GRAY),
                Component.text("Elytra: " + TextFormat.kilometers(stats.get(StatKey.AVIATE_CM)), NamedTextColor.GRAY),
                Component.text("Riding: " + TextFormat.kilometers(stats.ridingCm()), NamedTextColor.GRAY),
                Component.empty(),
                Component.text("Jumps: " + TextFormat.integer(stats.get(StatKey.JUMPS)), NamedTextColor.GRAY));
    }

    private Component survivalPage(WrappedStats wrapped) {
        PlayerStatsSnapshot stats = wrapped.stats();
        // Same mutable-copy pattern as the building page, so the totem lines can be appended after
        // the fixed lines.
        List<Component> lines = new ArrayList<>(List.of(
                Component.text("SURVIVAL", NamedTextColor.DARK_RED, TextDecoration.BOLD),
                Component.empty(),
                Component.text("Died " + TextFormat.integer(stats.deaths()) + " times", NamedTextColor.DARK_RED),
                Component.empty(),
                Component.text("Natural predator:", NamedTextColor.BLACK),
                Component.text(TextFormat.prettyWords(wrapped.topDeathReason()), NamedTextColor.DARK_RED),
                Component.empty(),
                Component.text("Mobs defeated:", NamedTextColor.BLACK),
                Component.text(TextFormat.integer(stats.mobKills()), NamedTextColor.DARK_GREEN)));

        // Totem lines appear only for a positive count, matching the share text, which also leaves
        // totems out at zero.
        if (wrapped.totemUses() > 0) {
            lines.add(Component.empty());
            lines.add(Component.text("Totems saved you", NamedTextColor.BLACK));
            lines.add(Component.text(wrapped.totemUses() + " times", NamedTextColor.GOLD));
        }
        return page(lines.toArray(Component[]::new));
    }

    private Component oddJobsPage(WrappedStats wrapped) {
        PlayerStatsSnapshot stats = wrapped.stats();
        return page(
                Component.text("ODD JOBS", NamedTextColor.DARK_AQUA, TextDecoration.BOLD),
                Component.empty(),
                Component.text("Fish caught: " + TextFormat.integer(stats.get(StatKey.FISH_CAUGHT)), NamedTextColor.BLACK),
                Component.text("Animals bred: " + TextFormat.integer(stats.get(StatKey.ANIMALS_BRED)), NamedTextColor.BLACK),
                Component.text("Trades made: " + TextFormat.integer(stats.get(StatKey.VILLAGER_TRADES)), NamedTextColor.BLACK),
                Component.text("Items enchanted: " + TextFormat.integer(stats.get(StatKey.ITEMS_ENCHANTED)), NamedTextColor.BLACK),
                Component.text("Raids won: " + TextFormat.integer(stats.get(StatKey.RAIDS_WON)), NamedTextColor.BLACK),
                Component.text("Nights slept: " + TextFormat.integer(stats.get(StatKey.TIMES_SLEPT)), NamedTextColor.BLACK));
    }

    /**
     * The page has a header, then either a three-line "none yet" message or an "Unlocked: N" count
     * followed by award names.
     */
    private Component achievementsPage(WrappedStats wrapped) {
        List<Award> awards = wrapped.awards();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.text("ACHIEVEMENTS", NamedTextColor.GOLD, TextDecoration.BOLD));
        lines.add(Component.empty());
        if (awards.isEmpty()) {
            lines.add(Component.text("None unlocked", NamedTextColor.GRAY));
            lines.add(Component.text("yet. Plenty left", NamedTextColor.GRAY));
            lines.add(Component.text("to chase!", NamedTextColor.GRAY));
        } else {
            lines.add(Component.text("Unlocked: " + awards.size(), NamedTextColor.BLACK));
            lines.add(Component.empty());
            int shown = 0;
            for (Award award : awards) {
                // With 10 awards, the first 8 are listed, and then at shown = 8 the line "+2
                // more..." is added and the loop stops. With exactly 8 awards, the loop ends on
                // its own and no extra line appears.
                if (shown >= MAX_BOOK_AWARDS) {
                    lines.add(Component.text("+" + (awards.size() - shown) + " more...", NamedTextColor.DARK_GRAY));
                    break;
                }
                lines.add(Component.text("✦ " + award.name(), NamedTextColor.DARK_PURPLE));
                shown++;
            }
        }
        return page(lines.toArray(Component[]::new));
    }

    /**
     * Shows the archetype name and its quoted description, then the separate title string.
     */
    private Component archetypePage(WrappedStats wrapped) {
        return page(
                Component.text("YOUR TYPE", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD),
                Component.empty(),
                Component.text(wrapped.archetype().displayName(), NamedTextColor.DARK_PURPLE, TextDecoration.BOLD),
                Component.empty(),
                Component.text("\"" + wrapped.archetype().description() + "\"", NamedTextColor.GRAY, TextDecoration.ITALIC),
                Component.empty(),
                Component.text("Server title:", NamedTextColor.BLACK),
                Component.text(wrapped.title(), NamedTextColor.GOLD));
    }

    /**
     * Static closing page that points the reader to the share command. It depends on no player
     * data.
     */
    private Component outroPage() {
        return page(
                ORNAMENT,
                Component.empty(),
                Component.text("That's a wrap!", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD),
                Component.empty(),
                Component.text("Run /wrapped share", NamedTextColor.BLACK),
                Component.text("to flex this in", NamedTextColor.BLACK),
                Component.text("chat.", NamedTextColor.BLACK),
                Component.empty(),
                ORNAMENT);
    }

    /**
     * Joins the lines with newline separators only, so the page has no leading or trailing blank
     * line unless a caller passes an empty Component.
     */
    private Component page(Component... lines) {
        return Component.join(JoinConfiguration.separator(Component.newline()), lines);
    }
}
