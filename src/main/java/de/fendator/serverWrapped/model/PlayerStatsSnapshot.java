/*
 * Immutable per-player stat counters keyed by StatKey, storing only positive values and reading
 * every missing key as zero. The constructor normalizes its input, the accessors read through that
 * zero default, and subtract derives a period's growth from an earlier baseline. Because zeros are
 * never stored, equality and hashing depend only on nonzero counters.
 */
package de.fendator.serverWrapped.model;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class PlayerStatsSnapshot {
    /**
     * Shared empty snapshot; every stat reads 0 through get.
     */
    private static final PlayerStatsSnapshot ZERO = new PlayerStatsSnapshot(Map.of());

    private final Map<StatKey, Long> values;

    public PlayerStatsSnapshot(Map<StatKey, Long> values) {
        Map<StatKey, Long> copy = new EnumMap<>(StatKey.class);
        for (Map.Entry<StatKey, Long> entry : values.entrySet()) {
            // Null, zero and negative values are dropped, so a map with explicit zeros gives a
            // snapshot equal to one that omits them.
            if (entry.getValue() != null && entry.getValue() > 0) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        this.values = Collections.unmodifiableMap(copy);
    }

    public static PlayerStatsSnapshot zero() {
        return ZERO;
    }

    public long get(StatKey key) {
        return values.getOrDefault(key, 0L);
    }

    public Map<StatKey, Long> values() {
        return values;
    }

    /** The difference `this - baseline`, clamped at zero. */
    public PlayerStatsSnapshot subtract(PlayerStatsSnapshot baseline) {
        Map<StatKey, Long> adjusted = new EnumMap<>(StatKey.class);
        // Walks every key rather than only the stored ones, so a stat present in either snapshot
        // is covered; 5 deaths now against a baseline of 8 gives max(0, -3) = 0, which the
        // constructor then drops, so a reset counter never yields a negative period value.
        for (StatKey key : StatKey.values()) {
            adjusted.put(key, Math.max(0L, get(key) - baseline.get(key)));
        }
        return new PlayerStatsSnapshot(adjusted);
    }

    public long deaths() {
        return get(StatKey.DEATHS);
    }

    public long playTimeTicks() {
        return get(StatKey.PLAY_TIME_TICKS);
    }

    public long mobKills() {
        return get(StatKey.MOB_KILLS);
    }

    public long playerKills() {
        return get(StatKey.PLAYER_KILLS);
    }

    public long damageTaken() {
        return get(StatKey.DAMAGE_TAKEN);
    }

    public long damageDealt() {
        return get(StatKey.DAMAGE_DEALT);
    }

    public long minedTotal() {
        return get(StatKey.MINED_TOTAL);
    }

    public long placedTotal() {
        return get(StatKey.PLACED_TOTAL);
    }

    /** Every tracked movement distance summed, in centimeters. */
    public long totalDistanceCm() {
        // Adds all seven distance stats; onFootCm and ridingCm are partial sums of the same keys,
        // and swimming and elytra flight are counted only here.
        return get(StatKey.WALK_CM) + get(StatKey.SPRINT_CM)
                + get(StatKey.SWIM_CM) + get(StatKey.AVIATE_CM)
                + get(StatKey.BOAT_CM) + get(StatKey.HORSE_CM)
                + get(StatKey.MINECART_CM);
    }

    public long onFootCm() {
        return get(StatKey.WALK_CM) + get(StatKey.SPRINT_CM);
    }

    public long ridingCm() {
        return get(StatKey.BOAT_CM) + get(StatKey.HORSE_CM) + get(StatKey.MINECART_CM);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerStatsSnapshot snapshot && values.equals(snapshot.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "PlayerStatsSnapshot" + values;
    }
}
