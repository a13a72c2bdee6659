/*
 * Pins AwardService.awardsFor: which awards a snapshot, death-reason counts and a totem count
 * earn, and in what order.
 */
package de.fendator.serverWrapped.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.fendator.serverWrapped.model.Award;
import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.StatKey;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AwardServiceTest {
    private final AwardService awards = new AwardService();

    private List<String> names(PlayerStatsSnapshot stats, Map<String, Integer> deathReasons, long totems) {
        return awards.awardsFor(stats, deathReasons, totems).stream().map(Award::name).toList();
    }

    @Test
    void tieredMedalsAwardOnlyTheFirstTierEarned() {
        // 100 hours earn Marathon Gamer but not The Regular, which 24 hours earn. So each tiered
        // family yields a single medal, listed in a fixed order.
        PlayerStatsSnapshot stats = new PlayerStatsSnapshot(Map.of(StatKey.PLAY_TIME_TICKS, 100 * 72_000L,
                StatKey.DEATHS, 1L, StatKey.MOB_KILLS, 499L));
        assertEquals(List.of("Marathon Gamer", "Nine Lives", "Monster Hunter"), names(stats, Map.of(), 9));
        assertEquals(List.of("The Regular", "Clutch Master"),
                names(new PlayerStatsSnapshot(Map.of(StatKey.PLAY_TIME_TICKS, 24 * 72_000L, StatKey.DEATHS, 1L)), Map.of(), 1));
    }

    @Test
    void deathReasonMedalsCountMatchingCauses() {
        // Five falls make Gravity's Favorite, lava 2 + fire tick 1 = 3 make Extra Crispy, and
        // three creeper explosions make Creeper Magnet. Four falls and two lava earn nothing.
        assertEquals(List.of("Gravity's Favorite", "Extra Crispy", "Creeper Magnet"), names(PlayerStatsSnapshot.zero(),
                Map.of("FALL", 5, "LAVA", 2, "FIRE_TICK", 1, "ENTITY_EXPLOSION:CREEPER", 3), 0));
        assertEquals(List.of(), names(PlayerStatsSnapshot.zero(), Map.of("FALL", 4, "LAVA", 2), 0));
    }

    @Test
    void untouchableNeedsFiveHoursWithoutDying() {
        // Exactly 5 × 72,000 ticks with no deaths earns Untouchable; one tick less does not.
        assertEquals(List.of("Untouchable"), names(new PlayerStatsSnapshot(Map.of(StatKey.PLAY_TIME_TICKS, 5 * 72_000L)), Map.of(), 0));
        assertEquals(List.of(), names(new PlayerStatsSnapshot(Map.of(StatKey.PLAY_TIME_TICKS, 5 * 72_000L - 1)), Map.of(), 0));
    }
}
