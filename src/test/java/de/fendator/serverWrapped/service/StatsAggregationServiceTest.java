/*
 * Tests the percentile rank shown in the wrapped summary: how the top percentage is computed from
 * a list of values, and when the summary line appears at all.
 */
package de.fendator.serverWrapped.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fendator.serverWrapped.PluginHarness;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.paper.StandInPlayer;

class StatsAggregationServiceTest extends PluginHarness {

    @Test
    void topPercentRanksByPlayersStrictlyAheadAndRoundsUp() {
        // Worked case: 9 in [9, 5, 1] has nobody strictly ahead, so rank 1 of 3 gives 33.3%,
        // rounded up to 34; 5 has one ahead, so rank 2 of 3 gives 66.7%, rounded up to 67.
        assertEquals(34, StatsAggregationService.topPercent(9, List.of(9L, 5L, 1L)));
        assertEquals(67, StatsAggregationService.topPercent(5, List.of(9L, 5L, 1L)));
        assertEquals(50, StatsAggregationService.topPercent(5, List.of(5L, 5L, 9L, 1L)), "ties share the better rank");
        assertEquals(100, StatsAggregationService.topPercent(0, List.of(3L, 2L, 0L)));
    }

    @Test
    void ranksNeedThreePlayersAndCanBeSwitchedOff() {
        // Set to 0 so that the third miner added below is counted on the next run.
        plugin.getConfig().set("leaderboard-cache-seconds", 0);
        StandInPlayer alex = miner("Alex", 500);
        miner("Bo", 100);
        assertFalse(run(alex, "wrapped").contains("top "), "two players are too few");
        miner("Cy", 900);
        assertTrue(run(alex, "wrapped").contains("You're in the top 67% of miners on this server."));
        plugin.getConfig().set("percentiles.enabled", false);
        assertFalse(run(alex, "wrapped").contains("top "));
    }
}
