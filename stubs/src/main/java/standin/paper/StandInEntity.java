// Stand-in for a server's entities: a living entity of some type, and a projectile with its shooter.
package standin.paper;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.projectiles.ProjectileSource;

public class StandInEntity implements LivingEntity {
    private final EntityType type;
    private EntityDamageEvent lastDamageCause;

    public StandInEntity(EntityType type) {
        this.type = type;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    @Override
    public void setLastDamageCause(EntityDamageEvent event) {
        this.lastDamageCause = event;
    }

    /** A projectile (an arrow, a trident...) and whoever shot it. */
    public static final class Projectile implements org.bukkit.entity.Projectile {
        private final EntityType type;
        private final ProjectileSource shooter;

        public Projectile(EntityType type, ProjectileSource shooter) {
            this.type = type;
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }

        @Override
        public EntityType getType() {
            return type;
        }

        @Override
        public EntityDamageEvent getLastDamageCause() {
            return null;
        }

        /**
         * Ignored, so a projectile's getLastDamageCause stays null, while Bukkit entities keep the
         * event that was set.
         */
        @Override
        public void setLastDamageCause(EntityDamageEvent event) {
        }
    }
}
