/*
 * Drives /wrapped and its subcommands through the plugin's command handling and checks the text
 * players and the console receive. Covered are the own card, other players' cards, the book, the
 * timed reveal, sharing with its cooldown, comparisons, leaderboards, the server recap, help,
 * reload and tab completion. Stats come from statistics set on joined players and from simulated
 * deaths and totem saves.
 */
package de.fendator.serverWrapped.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fendator.serverWrapped.PluginHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.Test;

import standin.paper.StandInPlayer;

class WrappedCommandTest extends PluginHarness {

    /**
     * Reads everything the player has received so far, including messages sent on ticks outside a
     * run call.
     */
    private String joined(StandInPlayer player) {
        return String.join("\n", player.received());
    }

    private CommandSender console() {
        return server.getConsoleSender();
    }

    @Test
    void ownCardShowsStatsRankAwardsArchetypeAndFooter() {
        // 90,000 play ticks ÷ 72,000 ticks per hour = 1.25, shown as 1.3 hours. 6,000 mined stone
        // with nothing placed gives "mostly Stone" and Cave Goblin.
        StandInPlayer alex = miner("Alex", 6000);
        alex.setStatistic(Statistic.PLAY_ONE_MINUTE, 90_000);
        miner("Bo", 10);
        miner("Cy", 5);
        // One fall death and one totem save produce the death lines, the Fall predator and the
        // Clutch Master award.
        server.death(alex, DamageCause.FALL, null, null);
        server.totem(alex);

        String card = run(alex, "wrapped");
        for (String expected : List.of("ALEX'S SERVER WRAPPED", "You played for 1.3 hours.",
                "You mined 6,000 blocks, mostly Stone.", "You died 1 times. Respectable survival instincts.",
                "Top death reasons\nFall: 1", "Totems saved you 1 times.", "Your natural predator was: Fall.",
                "You're in the top 34% of most actives on this server.", "Clutch Master",
                "Your personality type: Cave Goblin.", "[ Copy for Discord ]: copy_to_clipboard ✨ Alex's Lifetime Wrapped ✨",
                "[action bar] ✦ Wrapped ready ✦")) {
            assertTrue(card.contains(expected), expected);
        }
        assertTrue(run(console(), "wrapped").contains("Only players can view their own wrapped card"));
    }

    @Test
    void anotherPlayersCardNeedsPermissionAndAKnownName() {
        // Alex joins with the flag set to true and may view others' cards; Bo, joined with false,
        // may not. The name lookup ignores case, so "bo" finds Bo.
        StandInPlayer alex = server.join("Alex", true);
        StandInPlayer bo = miner("Bo", 42);
        assertTrue(run(alex, "wrapped bo").contains("BO'S SERVER WRAPPED"));
        assertTrue(run(bo, "wrapped Alex").contains("You do not have permission to use that command."));
        assertTrue(run(alex, "wrapped Zed").contains("No stored wrapped data found for Zed."));
    }

    @Test
    void bookOpensNinePages() {
        // 120 mined stone fills the mining page, the third of nine.
        String book = run(miner("Alex", 120), "wrapped book");
        assertTrue(book.startsWith("[book] Lifetime Wrapped by Alex (ORIGINAL, 9 pages)"), book);
        assertTrue(book.contains("--- page 3 ---\nMINING & BUILDING\n\nMined:\n120 blocks\nmostly Stone"));
    }

    @Test
    void revealPlaysBeatsFiftyFiveTicksApartAndRefusesASecondShow() {
        // Beats fall 55 ticks apart: the title on tick 1, the playtime line by tick 55, nothing
        // through tick 109, then the mining line on tick 110.
        StandInPlayer alex = miner("Alex", 120);
        // The command itself replies with nothing; the reveal starts on the next tick.
        assertEquals("", run(alex, "wrapped reveal"));
        server.tick(1);
        assertTrue(joined(alex).contains("[title] ✦ Wrapped ✦ | Lifetime"));
        server.tick(54);
        assertTrue(joined(alex).contains("You played for 0.0 hours."));
        alex.received().clear();
        server.tick(54);
        assertEquals(List.of(), alex.received());
        server.tick(1);
        assertTrue(joined(alex).contains("You mined 120 blocks — mostly Stone."));
        assertTrue(run(alex, "wrapped reveal").contains("Your reveal is already playing"));

        // After 600 more ticks the reveal has finished with the archetype title and a share
        // button, and it may start again.
        server.tick(600);
        assertTrue(joined(alex).contains("[title] Peaceful Farmer | Freshly Wrapped and Barely Documented"));
        assertTrue(alex.received().get(alex.received().size() - 1).startsWith("[ ✦ Share in Chat ]"));
        assertEquals("", run(alex, "wrapped reveal"), "a finished reveal can play again");
    }

    @Test
    void shareReachesEveryoneThenWaitsForTheCooldown() {
        StandInPlayer alex = miner("Alex", 1500);
        StandInPlayer bo = server.join("Bo", false);
        // Bo and the console get the same one-line summary, in which 1500 mined shows as 1.5k.
        run(alex, "wrapped share");
        String line = "ServerWrapped > Alex's Lifetime Wrapped: 0.0h played | 1.5k mined | 0 deaths | Peaceful Farmer";
        assertTrue(joined(bo).contains(line));
        assertTrue(String.join("\n", server.getConsoleSender().received()).contains(line));
        // The config sets no webhook URL here, so no Discord notice follows the share.
        assertFalse(joined(alex).contains("Discord"), "no webhook URL is set");
        assertTrue(run(alex, "wrapped share").contains("You can share again in 60s."));

        // Config changes made in memory take effect on the next command without a reload.
        plugin.getConfig().set("share.enabled", false);
        assertTrue(run(bo, "wrapped share").contains("Wrapped sharing is disabled on this server."));
        assertTrue(run(console(), "wrapped share").contains("Only players can share"));
    }

    @Test
    void compareTalliesRowsIntoAVerdict() {
        // Alex wins three rows, including mined 500 to 100 and deaths 0 to 1. Placed blocks tie 0
        // to 0 and score for neither player, giving 3–0.
        StandInPlayer alex = miner("Alex", 500);
        alex.setStatistic(Statistic.PLAY_ONE_MINUTE, 72_000);
        StandInPlayer bo = miner("Bo", 100);
        server.death(bo, DamageCause.FALL, null, null);

        String duel = run(alex, "wrapped compare Bo");
        assertTrue(duel.contains("Alex vs Bo  (Lifetime)"));
        assertTrue(duel.contains("▸ Blocks mined: 500 ✦  vs  100"));
        assertTrue(duel.contains("▸ Deaths: 0 ✦  vs  1"), "fewest deaths wins");
        assertTrue(duel.contains("▸ Blocks placed: 0  vs  0"));
        assertTrue(duel.contains("Verdict: Alex takes it, 3–0."));
        // With two names, the first is the left side, so Bo vs Alex reads 0–3.
        assertTrue(run(bo, "wrapped compare Bo Alex").contains("Verdict: Alex takes it, 0–3."));

        assertTrue(run(alex, "wrapped compare").contains("Usage: /wrapped compare <player> [player]"));
        // The name match ignores case, so "alex" is recognized as the sender.
        assertTrue(run(alex, "wrapped compare alex").contains("Comparing yourself with yourself"));
        assertTrue(run(console(), "wrapped compare Bo").contains("From console, use /wrapped compare <player> <player>."));
        assertTrue(run(alex, "wrapped compare Zed").contains("No stored wrapped data found for Zed."));
    }

    @Test
    void topRanksPlayersUpToTheLeaderboardSize() {
        // A size of 2 cuts the board after Alex 300 and Cy 200, dropping Bo 100. 72,000 play ticks
        // show as 1.0 hours.
        plugin.getConfig().set("leaderboard-size", 2);
        miner("Alex", 300).setStatistic(Statistic.PLAY_ONE_MINUTE, 72_000);
        miner("Bo", 100);
        StandInPlayer cy = miner("Cy", 200);

        String board = run(cy, "wrapped top mined");
        assertTrue(board.contains("Top Mined\nServerWrapped > #1 Alex - 300\nServerWrapped > #2 Cy - 200"), board);
        assertFalse(board.contains("Bo"));
        assertTrue(run(cy, "wrapped top time").contains("#1 Alex - 1.0 hours"));
        assertTrue(run(cy, "wrapped top fish").contains("No known players have stats for this category yet."));
        assertTrue(run(cy, "wrapped top").contains("Usage: /wrapped top <deaths|playtime|mined|"));
        assertTrue(run(cy, "wrapped top nope").contains("Unknown category. Valid categories: deaths, playtime, mined,"));
    }

    @Test
    void serverRecapSumsEveryoneOrSaysThereIsNothingYet() {
        // A cache time of 0 lets the second /wrapped server see the players who joined after the
        // first call.
        plugin.getConfig().set("leaderboard-cache-seconds", 0);
        assertTrue(run(console(), "wrapped server").contains("No player stats collected yet."));
        // 144,000 ticks make 2.0 hours and 300 + 100 = 400 mined. Bo's lava death gives the single
        // death and the top cause.
        miner("Alex", 300).setStatistic(Statistic.PLAY_ONE_MINUTE, 144_000);
        StandInPlayer bo = miner("Bo", 100);
        server.death(bo, DamageCause.LAVA, null, null);

        String recap = run(console(), "wrapped server");
        for (String expected : List.of("2 players made memories together.", "Combined playtime: 2.0 hours.",
                "400 blocks mined, 0 placed.", "Together you died 1 times. Top cause: Lava.",
                "Most active: Alex. Most deaths: Bo.")) {
            assertTrue(recap.contains(expected), expected);
        }
    }

    @Test
    void helpShowsAdminLinesToAdminsReloadReadsTheFileAndTabCompletes() throws Exception {
        StandInPlayer alex = server.join("Alex", true);
        StandInPlayer bo = server.join("Bo", false);
        // The flag-true player sees the admin lines; the other player sees neither the season
        // lines nor the <player> lines.
        assertTrue(run(alex, "wrapped help").contains("/wrapped reload - reload the config"));
        String help = run(bo, "wrapped help");
        assertTrue(help.contains("/wrapped top <category>"));
        assertFalse(help.contains("/wrapped season") || help.contains("/wrapped <player>"));

        assertTrue(run(bo, "wrapped reload").contains("You do not have permission"));
        File config = new File(plugin.getDataFolder(), "config.yml");
        // The prefix is rewritten in the file on disk, so reload must read the file again; the
        // reply then carries the new [W] prefix.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replaceFirst("(?m)^prefix: .*$", "prefix: \"[W] \""));
        assertEquals("[W] Configuration reloaded.", run(alex, "wrapped reload"));

        // Completions match prefixes case-insensitively across player names and subcommands. "b"
        // gives Bo and book, top lists categories, and after compare Bo, "a" gives Alex.
        assertEquals(List.of("Bo", "book"), server.tabComplete(bo, "wrapped b"));
        assertEquals(List.of("damage_dealt", "damage_taken", "deaths", "distance"), server.tabComplete(bo, "wrapped top d"));
        assertEquals(List.of("end"), server.tabComplete(bo, "wrapped season e"));
        assertEquals(List.of("Alex"), server.tabComplete(bo, "wrapped compare Bo a"));
    }
}
