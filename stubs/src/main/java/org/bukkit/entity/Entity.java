// Stand-in for Paper's API (org.bukkit.entity.Entity): an entity's type and the damage that last hit it.
package org.bukkit.entity;

import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity {
    EntityType getType();

    EntityDamageEvent getLastDamageCause();

    void setLastDamageCause(EntityDamageEvent event);
}
