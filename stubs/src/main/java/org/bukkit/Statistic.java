// Stand-in for Paper's API (org.bukkit.Statistic): the statistics the plug-in reads, with their types.
package org.bukkit;

public enum Statistic {
    DEATHS, PLAY_ONE_MINUTE, WALK_ONE_CM, SPRINT_ONE_CM, SWIM_ONE_CM, AVIATE_ONE_CM, BOAT_ONE_CM, HORSE_ONE_CM,
    MINECART_ONE_CM, MOB_KILLS, PLAYER_KILLS, DAMAGE_TAKEN, DAMAGE_DEALT, JUMP, FISH_CAUGHT, ANIMALS_BRED,
    TRADED_WITH_VILLAGER, ITEM_ENCHANTED, RAID_WIN, SLEEP_IN_BED, CAKE_SLICES_EATEN,
    MINE_BLOCK(Type.BLOCK), USE_ITEM(Type.ITEM), BREAK_ITEM(Type.ITEM), KILL_ENTITY(Type.ENTITY), ENTITY_KILLED_BY(Type.ENTITY);

    private final Type type;

    Statistic() {
        this(Type.UNTYPED);
    }

    Statistic(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        UNTYPED, ITEM, BLOCK, ENTITY
    }
}
