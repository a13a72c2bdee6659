/*
 * Pins PlayerStatsSnapshot arithmetic: per-stat subtraction and the distance totals.
 */
package de.fendator.serverWrapped.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PlayerStatsSnapshotTest {

    @Test
    void subtractClampsAtZeroAndDropsEmptyValues() {
        PlayerStatsSnapshot now = new PlayerStatsSnapshot(Map.of(StatKey.DEATHS, 5L, StatKey.MINED_TOTAL, 100L));
        PlayerStatsSnapshot baseline = new PlayerStatsSnapshot(Map.of(StatKey.DEATHS, 2L, StatKey.MINED_TOTAL, 150L, StatKey.JUMPS, 7L));
        // Deaths 5 − 2 = 3 stays. Mined 100 − 150 and jumps 0 − 7 clamp to 0 and drop out of
        // values(), yet minedTotal() still reads 0.
        PlayerStatsSnapshot season = now.subtract(baseline);
        assertEquals(Map.of(StatKey.DEATHS, 3L), season.values());
        assertEquals(0L, season.minedTotal());
    }

    @Test
    void distanceSumsEveryWayOfTravel() {
        // Powers of two make each sum unique: all seven together give 127, walk plus sprint is 1 +
        // 2 = 3, and boat, horse and minecart give 16 + 32 + 64 = 112.
        PlayerStatsSnapshot stats = new PlayerStatsSnapshot(Map.of(StatKey.WALK_CM, 1L, StatKey.SPRINT_CM, 2L,
                StatKey.SWIM_CM, 4L, StatKey.AVIATE_CM, 8L, StatKey.BOAT_CM, 16L, StatKey.HORSE_CM, 32L, StatKey.MINECART_CM, 64L));
        assertEquals(127L, stats.totalDistanceCm());
        assertEquals(3L, stats.onFootCm());
        assertEquals(112L, stats.ridingCm());
    }
}
