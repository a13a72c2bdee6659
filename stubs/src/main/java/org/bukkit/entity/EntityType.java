// Stand-in for Paper's API (org.bukkit.entity.EntityType): common entity types.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, PILLAGER, BLAZE, DROWNED, PHANTOM, WARDEN,
    ENDER_DRAGON, WITHER, COW, PIG, SHEEP, CHICKEN, VILLAGER, IRON_GOLEM, ARROW, TRIDENT, FIREBALL, SNOWBALL
}
