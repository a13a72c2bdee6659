/*
 * Exercises the season lifecycle through console and player commands. Starting a season takes
 * baseline snapshots, and cards and leaderboards then show only growth since the start. Ending a
 * season broadcasts to players and opens a recap window, and a join reminder nudges players until
 * they view the recap. The second test edits the stored season file to push the end date past that
 * window.
 */
package de.fendator.serverWrapped.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fendator.serverWrapped.PluginHarness;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

import standin.paper.StandInPlayer;

class SeasonCommandTest extends PluginHarness {

    @Test
    void seasonCountsOnlyWhatHappensBetweenStartAndEnd() {
        CommandSender console = server.getConsoleSender();
        StandInPlayer alex = miner("Alex", 1000);
        // Before any season, cards fall back to lifetime stats, and ending a season has nothing to
        // end.
        assertTrue(run(console, "wrapped season").contains("No season is active. Wrapped cards are using lifetime stats."));
        assertTrue(run(console, "wrapped season end").contains("No season is active."));
        // "Bad!" is rejected for its characters. "S1" below is accepted and reported as "s1", so
        // uppercase is lowered rather than refused.
        assertTrue(run(console, "wrapped season start Bad! Oops").contains("Season IDs may only use lowercase letters"));
        assertTrue(run(alex, "wrapped season start s1 Season One").contains("You do not have permission"));

        // One online player means one baseline snapshot.
        assertTrue(run(console, "wrapped season start S1 Season One").contains("Started season Season One and saved 1 baseline snapshots."));
        assertTrue(run(console, "wrapped season").contains("ID: s1\nServerWrapped > Name: Season One\nServerWrapped > Status: Active"));
        // From the baseline of 1000 to 1250, the season card and the mined leaderboard show 1250 −
        // 1000 = 250.
        alex.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 1250);
        String card = run(alex, "wrapped");
        assertTrue(card.contains("Season: Season One") && card.contains("You mined 250 blocks"), card);
        assertTrue(run(console, "wrapped top mined").contains("#1 Alex - 250"));

        alex.received().clear();
        assertTrue(run(console, "wrapped season end").contains("Ended season Season One. Players can view their final recap with /wrapped recap for 7 days."));
        String broadcast = String.join("\n", alex.received());
        assertTrue(broadcast.contains("✦ WRAPPED DAY ✦\nSeason One has ended — your recap is ready!"));
        assertTrue(broadcast.contains("[sound] UI_TOAST_CHALLENGE_COMPLETE"));

        // After the end, the recap stays frozen at 250, while the plain card returns to the
        // lifetime total of 5,000.
        alex.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 5000);
        String recap = run(alex, "wrapped recap");
        assertTrue(recap.contains("Season: Season One (Final)") && recap.contains("You mined 250 blocks"), recap);
        assertTrue(run(alex, "wrapped").contains("You mined 5,000 blocks"), "lifetime stats again after the season");
    }

    @Test
    void joinReminderUntilTheRecapIsSeenWithinTheWindow() throws Exception {
        CommandSender console = server.getConsoleSender();
        StandInPlayer alex = miner("Alex", 10);
        assertTrue(run(alex, "wrapped recap").contains("There is no recently ended season to recap."));
        run(console, "wrapped season start s1 Season One");
        run(console, "wrapped season end");

        // Rejoining after the season ended triggers the reminder. Nothing arrives in the first 59
        // ticks, and it shows on tick 60.
        server.quit(alex);
        server.join("Alex", false);
        alex.received().clear();
        server.tick(59);
        assertTrue(alex.received().isEmpty());
        server.tick(1);
        assertTrue(String.join("\n", alex.received()).contains("✦ Your Season One Wrapped is ready! [ Open ]"));

        // Viewing the recap marks it as seen, so the next join brings no reminder.
        run(alex, "wrapped recap");
        server.quit(alex);
        server.join("Alex", false);
        alex.received().clear();
        server.tick(60);
        assertFalse(String.join("\n", alex.received()).contains("is ready"), "the recap was seen");

        File season = new File(plugin.getDataFolder(), "seasons/s1.yml");
        // Backdating endedAt by eight days puts the season outside the seven-day recap window.
        String endedEightDaysAgo = Files.readString(season.toPath()).replaceFirst("(?m)^endedAt: .*$",
                "endedAt: '" + Instant.now().minus(Duration.ofDays(8)) + "'");
        Files.writeString(season.toPath(), endedEightDaysAgo);
        assertTrue(run(alex, "wrapped recap").contains("There is no recently ended season to recap."));
    }
}
