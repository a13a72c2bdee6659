package de.fendator.serverWrapped.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fendator.serverWrapped.PluginHarness;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.junit.jupiter.api.Test;

import standin.paper.StandInPlayer;

class MilestoneServiceTest extends PluginHarness {
    /**
     * Ten minutes at 20 ticks per second, the spacing between milestone checks that these tests
     * rely on.
     */
    private static final int CHECK_TICKS = 20 * 60 * 10;

    @Test
    void firstCheckOnlyTakesABaselineThenEachCheckAnnouncesOneHighestNewMilestone() {
        StandInPlayer alex = miner("Alex", 12_000);
        server.tick(CHECK_TICKS);
        assertFalse(String.join("\n", alex.received()).contains("MILESTONE"));

        alex.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 60_000);
        alex.setStatistic(Statistic.DEATHS, 150);
        // Both statistics now pass milestones, but this check announces only the mined one, at
        // 50,000 rather than the also-passed 25,000; the 100th death follows one check later.
        server.tick(CHECK_TICKS);
        String said = String.join("\n", alex.received());
        assertTrue(said.contains("✦ SERVER MILESTONE ✦\nThis server just mined its 50,000th block!"), said);
        assertFalse(said.contains("25,000th") || said.contains("death"));

        alex.received().clear();
        server.tick(CHECK_TICKS);
        assertTrue(String.join("\n", alex.received()).contains("This server just suffered its 100th death. Press F."));
        alex.received().clear();
        server.tick(CHECK_TICKS);
        assertFalse(String.join("\n", alex.received()).contains("MILESTONE"), "nothing new reached");
    }

    @Test
    void refreshTimerCachesOnlinePlayersStats() throws Exception {
        StandInPlayer alex = miner("Alex", 321);
        // Just over five minutes of ticks, then a wait for async work, so that the refresh has
        // written the player file before it is read.
        server.tick(20 * 60 * 5 + 400);
        server.awaitAsync();
        assertTrue(dataFile("players/" + alex.getUniqueId() + ".yml").contains("minedTotal: 321"));
    }

    @Test
    void ladderRunsTenTwentyFiveFifty() {
        assertEquals(-1, MilestoneService.highestMilestoneAtMost(9));
        assertEquals(10, MilestoneService.highestMilestoneAtMost(24));
        assertEquals(25, MilestoneService.highestMilestoneAtMost(49));
        assertEquals(500, MilestoneService.highestMilestoneAtMost(999));
        assertEquals(5_000_000_000_000L, MilestoneService.highestMilestoneAtMost(Long.MAX_VALUE));
    }
}
