/*
 * Records every player death in the data store with a reason key built from the last damage event.
 * The key is the damage cause name, plus ":" and the entity type when an entity dealt the damage.
 */
package de.fendator.serverWrapped.listener;

import de.fendator.serverWrapped.storage.PlayerDataStore;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class DeathListener implements Listener {

    private final PlayerDataStore playerDataStore;

    public DeathListener(PlayerDataStore playerDataStore) {
        this.playerDataStore = playerDataStore;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        playerDataStore.recordDeath(event.getEntity(), reasonKey(event.getEntity().getLastDamageCause()));
    }

    private String reasonKey(EntityDamageEvent damageEvent) {
        if (damageEvent == null) {
            return "UNKNOWN";
        }
        String cause = damageEvent.getCause().name();
        if (damageEvent instanceof EntityDamageByEntityEvent entityDamage) {
            Entity damager = entityDamage.getDamager();
            // A projectile is credited to the entity that shot it, e.g. an arrow from a skeleton
            // gives "PROJECTILE:SKELETON". A shooter that is not an entity falls through to the
            // projectile's own type, e.g. "PROJECTILE:ARROW".
            if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
                return cause + ":" + shooter.getType().name();
            }
            return cause + ":" + damager.getType().name();
        }
        return cause;
    }
}
