// Stand-in for Paper's API (org.bukkit.event.entity.EntityResurrectEvent): a dying entity may be saved by a
// totem; the server fires it cancelled when the entity holds none.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityResurrectEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public EntityResurrectEvent(LivingEntity what) {
        super(what);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
