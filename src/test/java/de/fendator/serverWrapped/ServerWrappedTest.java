/*
 * Checks plugin startup and shutdown end to end: the default config is written, player data is
 * flushed on a timer and saved on disable, and bStats metrics write their own config.
 */
package de.fendator.serverWrapped;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.junit.jupiter.api.Test;

import standin.paper.StandInPlayer;

class ServerWrappedTest extends PluginHarness {

    @Test
    void enablesFromPluginYmlAndFlushesAndSavesPlayerData() throws Exception {
        assertTrue(dataFile("config.yml").contains("leaderboard-size: 5"));
        StandInPlayer alex = server.join("Alex", false);
        assertTrue(run(alex, "wrapped help").contains("ServerWrapped Commands"));

        String file = "players/" + alex.getUniqueId() + ".yml";
        // Nothing is written after 399 ticks, but the file appears at tick 400. This pins the save
        // interval to 400 ticks.
        server.tick(399);
        server.awaitAsync();
        assertEquals("", dataFile(file));
        server.tick(1);
        server.awaitAsync();
        assertTrue(dataFile(file).contains("name: Alex"));

        // Only the statistic changes after the last flush, so minedTotal: 77 can only come from
        // the refresh done on disable.
        alex.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 77);
        server.stop();
        assertFalse(plugin.isEnabled());
        assertTrue(dataFile(file).contains("minedTotal: 77"), "disable refreshes online players and saves all");
    }

    @Test
    void startsBStatsUnderItsOwnSwitchedOffConfig() throws Exception {
        String bStats = Files.readString(root.toPath().resolve("plugins/bStats/config.yml"));
        assertTrue(bStats.contains("serverUuid"), "Metrics read and completed its config");
        assertTrue(bStats.contains("enabled: false"));
    }
}
