/*
 * Builds a player's award list by testing fixed thresholds in a set order, so awards always come
 * back in the same sequence. Standalone medals go through the list-adding overload of earned.
 * Tiered families build one candidate per tier with the null-returning overload and pass them to
 * firstOf, highest tier first. Death-reason medals count entries by substring through
 * countReasons, and the caller receives an immutable copy.
 */
package de.fendator.serverWrapped.service;

import de.fendator.serverWrapped.model.Award;
import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.StatKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Silly accolades derived from a stat profile, death reasons and totem uses. Each medal is gated so
 * it only shows up when the player did the thing, and tiered medals award only the first tier earned.
 */
public final class AwardService {

    private static final long KM = 100_000L; // centimeters per kilometer
    private static final long HOUR_TICKS = 72_000L; // Minecraft ticks per hour

    public List<Award> awardsFor(PlayerStatsSnapshot stats, Map<String, Integer> deathReasons, long totemUses) {
        List<Award> awards = new ArrayList<>();

        // All tiers are evaluated before firstOf runs, and argument order sets precedence: with 30
        // hours played the marathon tier is null and only The Regular is added.
        firstOf(awards,
                earned(stats.playTimeTicks() >= 100 * HOUR_TICKS, "Marathon Gamer", "Played over 100 hours. Touch grass optional."),
                earned(stats.playTimeTicks() >= 24 * HOUR_TICKS, "The Regular", "A full day of playtime. This server is home now."));

        firstOf(awards,
                earned(stats.get(StatKey.DIAMONDS_MINED) >= 64, "Diamond Hands", "Mined a full stack of diamond ore."),
                earned(stats.get(StatKey.DIAMONDS_MINED) >= 10, "Lucky Miner", "Struck diamonds at least 10 times."));

        earned(awards, stats.minedTotal() >= 10_000, "Demolition Expert", "Broke over 10,000 blocks.");
        earned(awards, stats.placedTotal() >= 10_000, "Master Builder", "Placed over 10,000 blocks.");
        // Counts broken and placed blocks together and is independent of the two medals above, so
        // one player can earn all three.
        earned(awards, stats.minedTotal() + stats.placedTotal() >= 50_000,
                "Terraformer", "Touched over 50,000 blocks. The landscape remembers.");

        // Needs five hours of play, so a short deathless session does not qualify.
        earned(awards, stats.deaths() == 0 && stats.playTimeTicks() >= 5 * HOUR_TICKS,
                "Untouchable", "Not a single death this period.");
        firstOf(awards,
                earned(totemUses >= 9, "Nine Lives", "Saved by totems 9 or more times."),
                earned(totemUses >= 1, "Clutch Master", "A totem popped exactly when it had to."));

        earned(awards, countReasons(deathReasons, "FALL") >= 5, "Gravity's Favorite", "Died to fall damage 5+ times. It never gets old.");
        // A reason naming both LAVA and FIRE still counts once, because countReasons stops at the
        // first matching needle.
        earned(awards, countReasons(deathReasons, "LAVA", "FIRE") >= 3, "Extra Crispy", "Burned to death 3+ times.");
        // Matches CREEPER anywhere in the key, not one fixed reason format.
        earned(awards, countReasons(deathReasons, "CREEPER") >= 3, "Creeper Magnet", "Blown up by creepers 3+ times.");

        firstOf(awards,
                earned(stats.playerKills() >= 10, "Menace to Society", "10+ player kills. People log off when you log in."),
                earned(stats.playerKills() >= 1, "First Blood", "Claimed at least one player kill."));
        firstOf(awards,
                earned(stats.mobKills() >= 500, "Exterminator", "Over 500 mobs eliminated."),
                earned(stats.mobKills() >= 100, "Monster Hunter", "Over 100 mobs eliminated."));

        earned(awards, stats.damageDealt() >= 50_000, "Berserker", "Dealt a staggering amount of damage.");
        earned(awards, stats.damageTaken() >= 50_000, "Human Shield", "Absorbed a staggering amount of damage.");

        // Distances are in centimeters, so 500 * KM is 50,000,000 cm.
        earned(awards, stats.totalDistanceCm() >= 500 * KM, "Globetrotter", "Traveled over 500 km this period.");
        earned(awards, stats.get(StatKey.AVIATE_CM) >= 50 * KM, "Ace Pilot", "Flew over 50 km with an elytra.");
        earned(awards, stats.ridingCm() >= 20 * KM, "Road Tripper", "Rode over 20 km by boat, horse, or minecart.");
        earned(awards, stats.get(StatKey.SWIM_CM) >= 5 * KM, "Part-Time Fish", "Swam over 5 km.");
        earned(awards, stats.get(StatKey.JUMPS) >= 50_000, "Bunny Hopper", "Jumped over 50,000 times.");

        earned(awards, stats.get(StatKey.FISH_CAUGHT) >= 50, "Rod Enthusiast", "Caught 50+ fish.");
        earned(awards, stats.get(StatKey.ANIMALS_BRED) >= 50, "Barnyard Cupid", "Bred 50+ animals.");
        earned(awards, stats.get(StatKey.VILLAGER_TRADES) >= 50, "Shopaholic", "Traded with villagers 50+ times.");
        earned(awards, stats.get(StatKey.ITEMS_ENCHANTED) >= 25, "Bookworm", "Enchanted 25+ items.");
        earned(awards, stats.get(StatKey.RAIDS_WON) >= 1, "Hero of the Village", "Won at least one raid.");
        earned(awards, stats.get(StatKey.TIMES_SLEPT) >= 50, "Well Rested", "Slept through 50+ nights.");
        earned(awards, stats.get(StatKey.CAKE_SLICES_EATEN) >= 7, "Sweet Tooth", "Ate a whole cake's worth of slices.");

        // Immutable copy for the caller; every element is non-null because only earned awards were
        // added.
        return List.copyOf(awards);
    }

    /**
     * Overload for standalone medals: appends directly when the condition holds.
     */
    private void earned(List<Award> awards, boolean condition, String name, String description) {
        if (condition) {
            awards.add(new Award(name, description));
        }
    }

    /**
     * Overload for tiers: null marks an unearned tier for firstOf to skip.
     */
    private Award earned(boolean condition, String name, String description) {
        return condition ? new Award(name, description) : null;
    }

    /** Adds only the first (assumed most specific) non-null tier to the result. */
    private void firstOf(List<Award> awards, Award... tiers) {
        // If every tier is null, nothing is added.
        for (Award tier : tiers) {
            if (tier != null) {
                awards.add(tier);
                return;
            }
        }
    }

    /**
     * Sums each entry at most once, however many needles its key contains; an empty map gives 0.
     */
    private int countReasons(Map<String, Integer> deathReasons, String... needles) {
        int total = 0;
        for (Map.Entry<String, Integer> entry : deathReasons.entrySet()) {
            for (String needle : needles) {
                if (entry.getKey().contains(needle)) {
                    total += entry.getValue();
                    break;
                }
            }
        }
        return total;
    }
}
