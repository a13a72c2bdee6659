/*
 * Pins how ArchetypeService.choose picks an archetype from stats and death reasons. Archetypes are
 * scored and the highest wins, but Peaceful Farmer stays unless some score reaches one.
 */
package de.fendator.serverWrapped.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.fendator.serverWrapped.model.Archetype;
import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.StatKey;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ArchetypeServiceTest {
    private final ArchetypeService archetypes = new ArchetypeService();

    private static PlayerStatsSnapshot stats(Map<StatKey, Long> values) {
        return new PlayerStatsSnapshot(values);
    }

    @Test
    void aScoreMustReachOneOrTheCalmDefaultStays() {
        assertEquals(Archetype.PEACEFUL_FARMER, archetypes.choose(PlayerStatsSnapshot.zero(), Map.of(), 0));
        // Mining scores one at 5,000 blocks, so 4,999 stays Peaceful Farmer and 5,000 becomes Cave
        // Goblin.
        assertEquals(Archetype.PEACEFUL_FARMER, archetypes.choose(stats(Map.of(StatKey.MINED_TOTAL, 4_999L)), Map.of(), 0));
        assertEquals(Archetype.CAVE_GOBLIN, archetypes.choose(stats(Map.of(StatKey.MINED_TOTAL, 5_000L)), Map.of(), 0));
    }

    @Test
    void theHighestScoreWinsAndMiningNeedsTwiceThePlacing() {
        // With 6,000 mined and 300 kills, Mob Accountant outscores Cave Goblin.
        assertEquals(Archetype.MOB_ACCOUNTANT, archetypes.choose(
                stats(Map.of(StatKey.MINED_TOTAL, 6_000L, StatKey.MOB_KILLS, 300L)), Map.of(), 0));
        // 3,001 placed is more than half of 6,000 mined, so mining no longer counts and the
        // default stays.
        assertEquals(Archetype.PEACEFUL_FARMER, archetypes.choose(
                stats(Map.of(StatKey.MINED_TOTAL, 6_000L, StatKey.PLACED_TOTAL, 3_001L)), Map.of(), 0));
    }

    @Test
    void accidentDeathsMakeAnInsuranceClaimOnceThereAreThreeAndAThirdOfAllDeaths() {
        PlayerStatsSnapshot sixDeaths = stats(Map.of(StatKey.DEATHS, 6L));
        // Fall, lava and creeper make three accident deaths out of six, exactly a third. Two falls
        // of six, or three falls out of twelve deaths, fall short.
        assertEquals(Archetype.WALKING_INSURANCE_CLAIM, archetypes.choose(sixDeaths,
                Map.of("FALL", 1, "LAVA", 1, "ENTITY_ATTACK:CREEPER", 1, "ENTITY_ATTACK:ZOMBIE", 3), 0));
        assertEquals(Archetype.PEACEFUL_FARMER, archetypes.choose(sixDeaths, Map.of("FALL", 2, "ENTITY_ATTACK:ZOMBIE", 4), 0));
        assertEquals(Archetype.PEACEFUL_FARMER, archetypes.choose(stats(Map.of(StatKey.DEATHS, 12L)), Map.of("FALL", 3), 0));
    }

    @Test
    void tenDeathlessHoursMakeTheUnkillable() {
        // 720,000 ticks are 10 hours at 72,000 per hour, and a single death removes The
        // Unkillable.
        assertEquals(Archetype.THE_UNKILLABLE, archetypes.choose(stats(Map.of(StatKey.PLAY_TIME_TICKS, 720_000L)), Map.of(), 0));
        assertEquals(Archetype.PEACEFUL_FARMER, archetypes.choose(
                stats(Map.of(StatKey.PLAY_TIME_TICKS, 720_000L, StatKey.DEATHS, 1L)), Map.of(), 0));
    }
}
