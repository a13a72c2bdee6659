/*
 * Turns a stat snapshot, death-reason counts and totem uses into one Archetype. Most scores divide
 * a stat by a threshold, so 1.0 means the threshold was reached and 2.0 means twice it. A few
 * archetypes enter the race only when an extra condition holds, and a single pass over the EnumMap
 * then picks the winner.
 */
package de.fendator.serverWrapped.service;

import de.fendator.serverWrapped.model.Archetype;
import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.StatKey;

import java.util.EnumMap;
import java.util.Map;

/**
 * Picks one archetype from the stat profile by scoring each candidate. The highest score of at
 * least 1.0 wins; otherwise the calm default applies.
 */
public final class ArchetypeService {

    public Archetype choose(PlayerStatsSnapshot stats, Map<String, Integer> deathReasons, long totemUses) {
        Map<Archetype, Double> scores = new EnumMap<>(Archetype.class);
        int accidents = accidentDeaths(deathReasons);

        // Needs at least three accidental deaths that also make up a third or more of all deaths;
        // with 12 deaths the bar is max(1, 12 / 3) = 4, so 3 accidents fail and 4 give a score of
        // 4 / 3 ≈ 1.33.
        if (accidents >= 3 && accidents >= Math.max(1, stats.deaths() / 3)) {
            scores.put(Archetype.WALKING_INSURANCE_CLAIM, accidents / 3.0);
        }
        // Only deathless players with ten hours or more enter; the score is hours played over ten,
        // so 25 hours gives 2.5.
        if (stats.deaths() == 0 && stats.playTimeTicks() >= hoursToTicks(10)) {
            scores.put(Archetype.THE_UNKILLABLE, (double) stats.playTimeTicks() / hoursToTicks(10));
        }
        scores.put(Archetype.PROFESSIONAL_VICTIM, stats.deaths() / 20.0);
        // Blocks mined must be at least double the blocks placed; with nothing placed this always
        // holds.
        if (stats.minedTotal() >= stats.placedTotal() * 2) {
            scores.put(Archetype.CAVE_GOBLIN, stats.minedTotal() / 5000.0);
        }
        scores.put(Archetype.SLEEP_DEPRIVED_BUILDER, stats.placedTotal() / 4000.0);
        scores.put(Archetype.CERTIFIED_MENACE, stats.playerKills() / 5.0);
        scores.put(Archetype.MOB_ACCOUNTANT, stats.mobKills() / 100.0);
        scores.put(Archetype.THE_TOURIST, stats.totalDistanceCm() / 2_000_000.0);
        scores.put(Archetype.FREQUENT_FLYER, stats.get(StatKey.AVIATE_CM) / 1_000_000.0);
        scores.put(Archetype.MASTER_ANGLER, stats.get(StatKey.FISH_CAUGHT) / 100.0);
        scores.put(Archetype.ANIMAL_MATCHMAKER, stats.get(StatKey.ANIMALS_BRED) / 100.0);
        scores.put(Archetype.EMERALD_CAPITALIST, stats.get(StatKey.VILLAGER_TRADES) / 75.0);
        scores.put(Archetype.ENCHANTMENT_GREMLIN, stats.get(StatKey.ITEMS_ENCHANTED) / 50.0);
        scores.put(Archetype.VILLAGE_HERO, stats.get(StatKey.RAIDS_WON) / 3.0);
        scores.put(Archetype.PROFESSIONAL_SLEEPER, stats.get(StatKey.TIMES_SLEPT) / 100.0);
        scores.put(Archetype.SECOND_CHANCE_COLLECTOR, totemUses / 10.0);

        Archetype best = Archetype.PEACEFUL_FARMER;
        double bestScore = 0; // Peaceful Farmer is the calm default; a real archetype has to actually earn it
        for (Map.Entry<Archetype, Double> entry : scores.entrySet()) {
            // Strict > keeps the earlier archetype in EnumMap order on a tie.
            if (entry.getValue() >= 1.0 && entry.getValue() > bestScore) {
                bestScore = entry.getValue();
                best = entry.getKey();
            }
        }
        return best;
    }

    private long hoursToTicks(int hours) {
        // 72,000 ticks per hour at 20 ticks a second; the long literal makes the product a long.
        return hours * 72_000L;
    }

    /** Deaths from falls, lava, explosions and creepers. */
    private int accidentDeaths(Map<String, Integer> deathReasons) {
        int total = 0;
        for (Map.Entry<String, Integer> entry : deathReasons.entrySet()) {
            String key = entry.getKey();
            if (key.contains("FALL") || key.contains("LAVA")
                    || key.contains("EXPLOSION") || key.contains("ENTITY_ATTACK:CREEPER")) {
                total += entry.getValue();
            }
        }
        return total;
    }
}
