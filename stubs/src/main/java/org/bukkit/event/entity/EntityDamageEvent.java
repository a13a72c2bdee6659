// Stand-in for Paper's API (org.bukkit.event.entity.EntityDamageEvent): damage and its cause.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * Unlike Bukkit's event, this stub keeps no damage amount and cannot be cancelled.
 */
public class EntityDamageEvent extends EntityEvent {
    private final DamageCause cause;

    public EntityDamageEvent(Entity damagee, DamageCause cause) {
        super(damagee);
        this.cause = cause;
    }

    public DamageCause getCause() {
        return cause;
    }

    public enum DamageCause {
        CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, MELTING, LAVA,
        DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, SUICIDE, STARVATION, POISON, MAGIC, WITHER,
        FALLING_BLOCK, THORNS, DRAGON_BREATH, CUSTOM, FLY_INTO_WALL, HOT_FLOOR, CRAMMING, DRYOUT, FREEZE, SONIC_BOOM,
        KILL, WORLD_BORDER
    }
}
