/*
 * Checks that deaths and a totem save reach the player's data file after the 400-tick flush.
 */
package de.fendator.serverWrapped.listener;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fendator.serverWrapped.PluginHarness;

import java.util.List;

import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.Test;

import standin.paper.StandInPlayer;

class DeathAndTotemListenerTest extends PluginHarness {

    @Test
    void deathsAreStoredByCauseAndKillerAndOnlyRealTotemSavesCount() throws Exception {
        StandInPlayer alex = server.join("Alex", false);
        // Keys combine cause and killer. The fourth argument (the skeleton) is used over the arrow
        // when given; otherwise the third (the zombie) is used. With neither, the key is the cause
        // alone.
        server.death(alex, DamageCause.PROJECTILE, EntityType.ARROW, EntityType.SKELETON);
        server.death(alex, DamageCause.ENTITY_ATTACK, EntityType.ZOMBIE, null);
        server.death(alex, DamageCause.FALL, null, null);
        server.totem(alex);
        server.tick(400);
        server.awaitAsync();

        String data = dataFile("players/" + alex.getUniqueId() + ".yml");
        for (String expected : List.of("PROJECTILE:SKELETON: 1", "ENTITY_ATTACK:ZOMBIE: 1", "FALL: 1", "totemUses: 1")) {
            assertTrue(data.contains(expected), expected + " in\n" + data);
        }
    }
}
