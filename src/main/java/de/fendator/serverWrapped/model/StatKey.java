/*
 * Each constant ties a stat to its key in YAML snapshots and to the Bukkit Statistic constant
 * names it is read from, if any.
 */
package de.fendator.serverWrapped.model;

import java.util.List;

/**
 * The stats ServerWrapped tracks, by their YAML snapshot key.
 */
public enum StatKey {
    DEATHS("deaths", "DEATHS"),
    /**
     * The only constant naming two Statistic constants; the list keeps both in the given order.
     */
    PLAY_TIME_TICKS("playTimeTicks", "PLAY_ONE_MINUTE", "PLAY_ONE_TICK"),
    WALK_CM("walkOneCm", "WALK_ONE_CM"),
    SPRINT_CM("sprintOneCm", "SPRINT_ONE_CM"),
    SWIM_CM("swimOneCm", "SWIM_ONE_CM"),
    AVIATE_CM("aviateOneCm", "AVIATE_ONE_CM"),
    BOAT_CM("boatOneCm", "BOAT_ONE_CM"),
    HORSE_CM("horseOneCm", "HORSE_ONE_CM"),
    MINECART_CM("minecartOneCm", "MINECART_ONE_CM"),
    MOB_KILLS("mobKills", "MOB_KILLS"),
    PLAYER_KILLS("playerKills", "PLAYER_KILLS"),
    DAMAGE_TAKEN("damageTaken", "DAMAGE_TAKEN"),
    DAMAGE_DEALT("damageDealt", "DAMAGE_DEALT"),
    JUMPS("jumps", "JUMP"),
    FISH_CAUGHT("fishCaught", "FISH_CAUGHT"),
    ANIMALS_BRED("animalsBred", "ANIMALS_BRED"),
    VILLAGER_TRADES("villagerTrades", "TRADED_WITH_VILLAGER"),
    ITEMS_ENCHANTED("itemsEnchanted", "ITEM_ENCHANTED"),
    RAIDS_WON("raidsWon", "RAID_WIN"),
    TIMES_SLEPT("timesSlept", "SLEEP_IN_BED"),
    CAKE_SLICES_EATEN("cakeSlicesEaten", "CAKE_SLICES_EATEN"),
    /**
     * These last three list no Statistic name, so statisticNames() returns an empty list for them.
     */
    MINED_TOTAL("minedTotal"),
    PLACED_TOTAL("placedTotal"),
    DIAMONDS_MINED("diamondsMined");

    private final String yamlKey;
    private final List<String> statisticNames; // Bukkit Statistic constant names; empty for aggregates

    StatKey(String yamlKey, String... statisticNames) {
        this.yamlKey = yamlKey;
        // List.of copies the varargs into an immutable list and fails on a null name.
        this.statisticNames = List.of(statisticNames);
    }

    public String yamlKey() {
        return yamlKey;
    }

    public List<String> statisticNames() {
        return statisticNames;
    }
}
