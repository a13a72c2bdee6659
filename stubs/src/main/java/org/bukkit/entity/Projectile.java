// Stand-in for Paper's API (org.bukkit.entity.Projectile): a projectile and who shot it.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
