// Stand-in for Paper's API (org.bukkit.entity.LivingEntity): a living entity, which can shoot projectiles.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
}
