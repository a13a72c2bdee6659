/*
 * Checks that category lookup maps each alias, an upper-case one included, onto one canonical
 * leaderboard category. It also checks that each listed category maps to itself and that an
 * unknown word gives an empty result.
 */
package de.fendator.serverWrapped.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class LeaderboardServiceTest {
    /**
     * The four dependencies are null, so the name lookup and the category list must run without
     * touching them.
     */
    private final LeaderboardService leaderboards = new LeaderboardService(null, null, null, null);

    @Test
    void aliasesNormalizeToTheirCategoryAndEveryCategoryIsItself() {
        Map.of("DEATH", "deaths", "time", "playtime", "walk", "distance", "damage", "damage_taken", "dealt", "damage_dealt",
                "aviate", "elytra", "fishing", "fish", "breeding", "bred", "traded", "trades", "totem", "totems")
                .forEach((alias, category) -> assertEquals(Optional.of(category), leaderboards.normalizeCategory(alias)));
        leaderboards.categories().forEach(category ->
                assertEquals(Optional.of(category), leaderboards.normalizeCategory(category)));
        assertEquals(Optional.empty(), leaderboards.normalizeCategory("diamonds"));
    }
}
