/*
 * Builds the chat lines of a head-to-head report for two players' WrappedStats: a header, nine
 * stat rows, a line with both archetypes, and a verdict, framed by strikethrough dividers. build
 * creates one Tally per call. Each row call pulls a long from both sides, picks a winner and adds
 * it to that tally, so verdict must run after every row to report the finished score. The header
 * shows only the left player's season name. Format turns each raw long into display text through
 * TextFormat.
 */
package de.fendator.serverWrapped.display;

import de.fendator.serverWrapped.model.StatKey;
import de.fendator.serverWrapped.model.WrappedStats;
import de.fendator.serverWrapped.util.TextFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToLongFunction;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Builds the head-to-head chat report comparing two players' Wrapped stats:
 * a row-by-row duel refereed by a running tally.
 */
public final class WrappedCompareRenderer {

    /**
     * Count of spaces that the strikethrough turns into a horizontal rule in chat.
     */
    private static final int DIVIDER_WIDTH = 58;

    public List<Component> build(WrappedStats left, WrappedStats right) {
        List<Component> lines = new ArrayList<>();
        Tally tally = new Tally();

        lines.add(divider());
        lines.add(Component.text("✦ WRAPPED HEAD-TO-HEAD ✦", NamedTextColor.GOLD, TextDecoration.BOLD));
        lines.add(Component.text(left.playerName(), NamedTextColor.AQUA, TextDecoration.BOLD)
                .append(Component.text(" vs ", NamedTextColor.GRAY))
                .append(Component.text(right.playerName(), NamedTextColor.YELLOW, TextDecoration.BOLD))
                .append(Component.text("  (" + left.seasonName() + ")", NamedTextColor.DARK_GRAY)));
        lines.add(divider());

        // Row order is display order, and each call updates the shared tally; Deaths passes
        // higherWins false so the lower count scores.
        lines.add(row("Playtime", left, right, s -> s.stats().playTimeTicks(), Format.HOURS, true, tally));
        lines.add(row("Blocks mined", left, right, s -> s.stats().minedTotal(), Format.INTEGER, true, tally));
        lines.add(row("Blocks placed", left, right, s -> s.stats().placedTotal(), Format.INTEGER, true, tally));
        lines.add(row("Distance", left, right, s -> s.stats().totalDistanceCm(), Format.KILOMETERS, true, tally));
        lines.add(row("Mob kills", left, right, s -> s.stats().mobKills(), Format.INTEGER, true, tally));
        lines.add(row("Fish caught", left, right, s -> s.stats().get(StatKey.FISH_CAUGHT), Format.INTEGER, true, tally));
        lines.add(row("Totem saves", left, right, WrappedStats::totemUses, Format.INTEGER, true, tally));
        // The achievement count is the size of the awards list, widened to long by the extractor.
        lines.add(row("Achievements", left, right, s -> s.awards().size(), Format.INTEGER, true, tally));
        lines.add(row("Deaths", left, right, s -> s.stats().deaths(), Format.INTEGER, false, tally));

        lines.add(divider());
        lines.add(Component.text(left.playerName() + ": ", NamedTextColor.AQUA)
                .append(Component.text(left.archetype().displayName(), NamedTextColor.GOLD))
                .append(Component.text("  |  ", NamedTextColor.DARK_GRAY))
                .append(Component.text(right.playerName() + ": ", NamedTextColor.YELLOW))
                .append(Component.text(right.archetype().displayName(), NamedTextColor.GOLD)));
        // Placed after all rows because it reads the tally they filled.
        lines.add(verdict(left, right, tally));
        lines.add(divider());
        return lines;
    }

    /**
     * One comparison row. Winners are bold green with a ✦; losers and ties are
     * plain gray. Rows where both values are zero have no winner.
     * {@code higherWins == false} flips the winner rule (deaths: fewest wins).
     */
    private Component row(String label,
                          WrappedStats left,
                          WrappedStats right,
                          ToLongFunction<WrappedStats> extractor,
                          Format format,
                          boolean higherWins,
                          Tally tally) {
        long leftValue = extractor.applyAsLong(left);
        long rightValue = extractor.applyAsLong(right);
        // Worked example: with higherWins true, 5 vs 3 gives compared 1 and the left side wins;
        // for deaths (higherWins false) the same numbers make the right side win; equal values
        // give 0, so neither side scores.
        int compared = Long.compare(leftValue, rightValue);
        boolean leftWins = higherWins ? compared > 0 : compared < 0;
        boolean rightWins = higherWins ? compared < 0 : compared > 0;
        if (leftValue == 0 && rightValue == 0) {
            leftWins = false;
            rightWins = false;
        }
        // At most one of the two flags is true, so each row adds at most one point.
        if (leftWins) {
            tally.leftWins++;
        } else if (rightWins) {
            tally.rightWins++;
        }

        return Component.text("▸ ", NamedTextColor.DARK_GRAY)
                .append(Component.text(label + ": ", NamedTextColor.WHITE))
                .append(value(format.apply(leftValue), leftWins))
                .append(Component.text("  vs  ", NamedTextColor.DARK_GRAY))
                .append(value(format.apply(rightValue), rightWins));
    }

    private Component value(String formatted, boolean winner) {
        if (winner) {
            return Component.text(formatted, NamedTextColor.GREEN, TextDecoration.BOLD)
                    .append(Component.text(" ✦", NamedTextColor.GOLD));
        }
        return Component.text(formatted, NamedTextColor.GRAY);
    }

    private Component verdict(WrappedStats left, WrappedStats right, Tally tally) {
        // Score reads left–right with an en dash, for example 5–3.
        String score = tally.leftWins + "–" + tally.rightWins;
        // Equal tallies, including 0–0, end in a draw message rather than naming a winner.
        if (tally.leftWins == tally.rightWins) {
            return Component.text("Verdict: ", NamedTextColor.WHITE)
                    .append(Component.text("dead even at " + score + ". Rematch next season.", NamedTextColor.GOLD));
        }
        String winner = tally.leftWins > tally.rightWins ? left.playerName() : right.playerName();
        return Component.text("Verdict: ", NamedTextColor.WHITE)
                .append(Component.text(winner, NamedTextColor.GOLD, TextDecoration.BOLD))
                .append(Component.text(" takes it, " + score + ".", NamedTextColor.WHITE));
    }

    private Component divider() {
        // Spaces carry no glyphs, so the strikethrough decoration alone draws the rule.
        return Component.text(" ".repeat(DIVIDER_WIDTH), NamedTextColor.DARK_GRAY, TextDecoration.STRIKETHROUGH);
    }

    /**
     * Maps a row's raw long to text; the switch covers every constant, so adding one requires a
     * matching case.
     */
    private enum Format {
        INTEGER,
        HOURS,
        KILOMETERS;

        String apply(long value) {
            return switch (this) {
                case INTEGER -> TextFormat.integer(value);
                case HOURS -> TextFormat.formatHours(value);
                case KILOMETERS -> TextFormat.kilometers(value);
            };
        }
    }

    /**
     * Mutable score holder that lives for a single build call and is passed to each row.
     */
    private static final class Tally {
        int leftWins;
        int rightWins;
    }
}
